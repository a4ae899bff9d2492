/*
 * Gson binding for one category in the stickers service response, converted into the
 * StickerCategory model by toStickerCategory.
 */
package com.altarel.IMP.stickers.network;

import com.google.gson.annotations.SerializedName;
import com.altarel.IMP.stickers.model.StickerCategory;

import java.util.ArrayList;

final class StickerCategoryJson
{
	@SerializedName("id")
	public int id;

	@SerializedName("name")
	public String name;

	@SerializedName("modDate")
	public long modDate;

	@SerializedName("validStickerIds")
	public ArrayList<Integer> stickerIds;

	public StickerCategoryJson(int id, String name, long modDate, ArrayList<Integer> stickerIds1)
	{
		this.id = id;
		this.name = name;
		this.modDate = modDate;
		this.stickerIds = new ArrayList<Integer>(stickerIds1);
	}

	public static StickerCategory toStickerCategory(StickerCategoryJson other)
	{
		// StickerCategory copies the id list again, so the model does not share this object's
		// list.
		return new StickerCategory(other.id, other.name, other.modDate, other.stickerIds);
	}
}
