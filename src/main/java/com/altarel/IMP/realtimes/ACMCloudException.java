package com.altarel.IMP.realtimes;

/**
 * Wraps the error that made an asset cache download from the cloud fail.
 */
public class ACMCloudException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ACMCloudException(Throwable cause)
	{
		super("Cloud asset download failed", cause);
	}
}
