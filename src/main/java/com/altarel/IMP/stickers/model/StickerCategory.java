/*
 * A serialisable category record holding an id, a name, a modification time and sticker ids,
 * compared by value on all four fields.
 */
package com.altarel.IMP.stickers.model;

import java.io.Serializable;
import java.util.ArrayList;

public final class StickerCategory implements Serializable
{
	public final int                id;
	public final String             name;
	public final long               modDate;
	public final ArrayList<Integer> stickerIds;

	public StickerCategory(int id, String name, long modDate, ArrayList<Integer> stickerIds)
	{
		this.id = id;
		this.name = name;
		this.modDate = modDate;
		// The list is copied, so later changes to the caller's list do not reach this category.
		this.stickerIds = new ArrayList<Integer>(stickerIds);
	}

	@Override
	public boolean equals(Object objSrc)
	{
		if (this == objSrc)
		{
			return true;
		}

		if (objSrc == null || StickerCategory.class != objSrc.getClass())
		{
			return false;
		}

		StickerCategory obj = StickerCategory.class.cast(objSrc);

		return id == obj.id && modDate == obj.modDate && name.equals(obj.name) && stickerIds.equals(obj.stickerIds);
	}

	@Override
	public int hashCode()
	{
		int result = id;
		result = 31 * result + name.hashCode();
		// Folds the high and low 32 bits of modDate together, the same mix Long.hashCode uses, so
		// equal categories hash alike.
		result = 31 * result + (int)(modDate ^ (modDate >>> 32));
		result = 31 * result + stickerIds.hashCode();
		return result;
	}
}
