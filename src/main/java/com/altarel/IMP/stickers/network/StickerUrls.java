/*
 * Builds sticker URLs from the stickers base URL, which is read once from the app config when the
 * class loads.
 */
package com.altarel.IMP.stickers.network;

import com.altarel.IMP.configuration.AppConfigProvider;

public final class StickerUrls
{
	private static String baseUrl;

	static
	{
		baseUrl = AppConfigProvider.getAppConfig().getStickersUrl();
	}

	public static String getBaseUrl()
	{
		return baseUrl;
	}

	public static String getAllStickersUrl()
	{
		return getBaseUrl() + "/all";
	}

	public static String buildStickerUrl(int offset, int index)
	{
		StringBuilder builder = new StringBuilder();
		builder.append("rts://");
		builder.append(offset);
		builder.append("/");
		builder.append(index);
		return builder.toString();
	}

}
