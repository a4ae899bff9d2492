package com.altarel.IMP.stickers.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Result of a JSON query to get stickers
 */
class StickersResultJson
{
	@SerializedName("categories")
	public List<StickerCategoryJson> categories;

	/**
	 * Stored as the cache expiry and compared against currentTimeMillis.
	 */
	@SerializedName("expiryDate")
	public long expiryDate;
}
