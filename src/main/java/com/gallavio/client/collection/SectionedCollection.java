package com.gallavio.client.collection;

import java.util.List;

/**
 * A view model in case the associated collection provides some context information 
 * about the grouping when sorted.
 * <p>This means that the collection <b>must be sorted</b> to benefit of this information.</p>
 * The data is to be accessed contextually to the method call.
 */
public interface SectionedCollection {
    
    /**
     * Each key is paired with the label to show for that group of the sorted collection.
     */
    public static class Section2 {
        
        public final String key;
        
        public final String label;
        
        public Section2(String key, String label) {
            this.key = key;
            this.label = label;
        }
    }
    
    /**
     * @return a list of key-label values associated with the currently sorted list 
     */
    public List<Section2> getSections();
    
    /**
     * The title of the sectioned view.
     */
    public String getTitle();
}
