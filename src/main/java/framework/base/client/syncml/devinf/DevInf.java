/*
 * Mutable holder of device information: nine text values and three feature flags. Each one is read
 * and written through its own getter and setter, with no checks or conversion, so any value, null
 * included, is stored and returned exactly as given.
 */
package framework.base.client.syncml.devinf;

/**
 * The SyncML device information (DevInf) of a device or server: who made it, which software it
 * runs and which protocol features it supports.
 */
public class DevInf {

    /**
     * Every string field stays null until its setter is called, so readers must handle a missing
     * value.
     */
    private String verDTD;
    private String man;
    private String mod;
    private String oem;
    private String fwV;
    private String swV;
    private String hwV;
    private String devID;
    private String devTyp;
    /**
     * The flags start false, so an instance that was never filled in reports none of these
     * features.
     */
    private boolean utc;
    private boolean supportLargeObjs;
    private boolean supportNumberOfChanges;

    public String getVerDTD() {
        return verDTD;
    }

    /**
     * Setters keep no copy or history; a later call replaces the earlier value.
     */
    public void setVerDTD(String verDTD) {
        this.verDTD = verDTD;
    }

    public String getMan() {
        return man;
    }

    public void setMan(String man) {
        this.man = man;
    }

    public String getMod() {
        return mod;
    }

    public void setMod(String mod) {
        this.mod = mod;
    }

    public String getOEM() {
        return oem;
    }

    public void setOEM(String oem) {
        this.oem = oem;
    }

    public String getFwV() {
        return fwV;
    }

    public void setFwV(String fwV) {
        this.fwV = fwV;
    }

    public String getSwV() {
        return swV;
    }

    public void setSwV(String swV) {
        this.swV = swV;
    }

    public String getHwV() {
        return hwV;
    }

    public void setHwV(String hwV) {
        this.hwV = hwV;
    }

    public String getDevID() {
        return devID;
    }

    public void setDevID(String devID) {
        this.devID = devID;
    }

    public String getDevTyp() {
        return devTyp;
    }

    public void setDevTyp(String devTyp) {
        this.devTyp = devTyp;
    }

    public boolean isUTC() {
        return utc;
    }

    public void setUTC(boolean utc) {
        this.utc = utc;
    }

    public boolean isSupportLargeObjs() {
        return supportLargeObjs;
    }

    public void setSupportLargeObjs(boolean supportLargeObjs) {
        this.supportLargeObjs = supportLargeObjs;
    }

    public boolean isSupportNumberOfChanges() {
        return supportNumberOfChanges;
    }

    /**
     * No setter depends on another field, so the values can be set in any order.
     */
    public void setSupportNumberOfChanges(boolean supportNumberOfChanges) {
        this.supportNumberOfChanges = supportNumberOfChanges;
    }
}
