package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.List;

/**
 * Serializable wrapper for a list of media items. Unlike the other proxies, it rejects any version
 * it does not know.
 */
public class PhotoCollageProxy implements Serializable {
	
	List<MediaItemProxy> mItems;

	public PhotoCollageProxy(List<MediaItemProxy> items) {
		// The list is stored as given, not copied, so the caller and this object share it.
		mItems = items;
	}

	//-------------------------------------------------------------------------
    // Serializable implementation
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Descrialize this instance.
     * @param stream Stream to read data from.
     * @throws ClassNotFoundException 
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        int version = stream.readInt();
        switch (version) {
        case 1:
            readItems(stream);
            break;
            
        default:
            // UnsupportedClassVersionError is an Error, not an IOException, so callers catching
            // only IOException will not catch it.
            throw new UnsupportedClassVersionError();
        }
    }
    
    /**
     * Serialize this instance.
     * @param stream Stream to write data to.
     * @throws IOException
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeInt(1);
        writeItems(stream);
    }
    
    //-------------------------------------------------------------------------
    
    public List<MediaItemProxy> getItems() {
		return mItems;
    }
    
    /**
     * Reads the fields from the specified stream.
     * @param stream
     * @throws IOException
     */
    private void readItems(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    	// Unchecked cast: the element types are not verified here, so a wrong element type only
    	// fails later when an element is used.
    	mItems = (List<MediaItemProxy>) stream.readObject();
    }
    
    /**
     * Writes the fields to the specified stream.
     * @param stream
     * @throws IOException 
     */
    private void writeItems(ObjectOutputStream stream) throws IOException {
        stream.writeObject(mItems);
    }

	
}
