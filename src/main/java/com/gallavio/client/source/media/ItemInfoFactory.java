/*
 * Declares a factory contract that turns a storage record, a media origin string and a message
 * resolver into a list of key, value and label triples.
 */
package com.gallavio.client.source.media;

import app.messages.MessageResolver;

import com.gallavio.client.source.StorageRecord;

import java.util.List;

public interface ItemInfoFactory {

    public class ItemInfo {
        public String key;
        public String value;
        public String label;
        
        public ItemInfo(String key, String value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
    }
    
    /**
     * Each returned ItemInfo carries one key, value and label, set once through the constructor.
     */
    List<ItemInfo> create(
            StorageRecord item, 
            String mediaOrigin, 
            MessageResolver msgs);
    
}
