/*
 * Records a suggested version, given as a string or a ValueHolder, together with an optional
 * supplier, and tests whether an object matches it.
 */
package com.gallavio.client.ui;

public class VersionInfo {

    public interface VersionSupplier {
        Object get();
    }
    private Object suggestedVersion = null;
    private Object neaterVersion = null;

    private VersionInfo.VersionSupplier supplier = null;
    
    public VersionInfo(ValueHolder suggestedVersion) {
        this.suggestedVersion = suggestedVersion;
    }

    public VersionInfo(String suggestedVersion) {
        this.suggestedVersion = suggestedVersion;
    }

    /**
     * Returns this so the call can be chained directly after construction.
     */
    public VersionInfo setSupplier(VersionInfo.VersionSupplier supplier) {
        this.supplier = supplier;
        return this;
    }

    public String toString() {
        return "suggestedversion: " + (suggestedVersion) + " neaterversion: " + neaterVersion;
    }
    public Object getSuggestedVersion() {
        return this.suggestedVersion;
    }
    public VersionSupplier getSupplier() {
        return supplier;
    }
    

    /**
     * True when the object equals the suggested or neater version, and a null field never matches.
     * A ValueHolder suggestion uses its own equals, so it matches another ValueHolder with an
     * equal value, not the bare value.
     */
    public boolean matches(Object obj) {
        if(suggestedVersion!=null && suggestedVersion.equals(obj)) {
            return true;
        }
        if(neaterVersion!=null && neaterVersion.equals(obj))
            return true;
        
        return false;
    }


}
