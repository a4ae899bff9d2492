package com.altarel.realtimes.aistories;

/**
 * A tag that a {@link TagsProvider} found on a photo, with the provider's confidence in percent.
 */
public class Tag
{
	public final String name;
	public final float confidence;

	public Tag(String name, float confidence)
	{
		this.name = name;
		this.confidence = confidence;
	}
}
