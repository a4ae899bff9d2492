/*
 * An overlay holding one sticker, saved as the sticker's name and restored by looking that name up
 * in StickerRegistry.
 */
package com.altarel.IMP.stickeredphotoeditor;

import com.altarel.IMP.activity.photocollageeditor.StickerRegistry;
import com.altarel.realtimes.Sticker;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class StickerOverlay extends StickeredPhotoOverlay
{
	private Sticker sticker;
	
	private String storedName = "";
	
	public StickerOverlay(Sticker sticker) 
	{
		super();
		
		this.sticker = sticker;
	}
	
	// StickeredPhotoOverlay
	
	@Override
	void writeState(ObjectOutput out) throws IOException 
	{
		super.writeState(out);
		
		// Written after the base state, matching the read order in the ObjectInput constructor;
		// storedName keeps a restored name writable when the lookup produced no sticker.
		out.writeUTF(sticker != null ? sticker.getName() : storedName);
	}
	
	@Override
	public Type getType()
	{
		return Type.STICKER;
	}

	public Sticker getSticker()
	{
		return sticker;
	}
	
	// Creation and destruction.
	StickerOverlay(ObjectInput in) throws IOException
	{
		super(in);

		String stickerName = in.readUTF();
		storedName = stickerName;
		
		sticker = StickerRegistry.findSticker(stickerName);
	}
}
