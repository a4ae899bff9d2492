/*
 * A mutable holder for one service's flags, URLs, names, type lists and permission list, filled
 * through setters and read through getters. Most list fields start null. Each add method creates
 * its list on first use and skips duplicates, and getPermissions, getMimeTypes and
 * getExcludedItems also create an empty Vector when the list is null. getSupportedTypes,
 * getAllowedTypes and getExcludedTypes return null until something is set or added. The permission
 * list drives containsAny and hasPermission, and getDisplayName prefers a looked-up string from
 * the controller's core services over the stored name.
 */
package com.gallavio.client.services;

import com.gallavio.client.controller.Controller;
import com.gallavio.util.StringUtils;

import java.util.Enumeration;
import java.util.Vector;

public class ServiceInfo {

    /**
     * The key returned by getServiceKey and also the suffix in the display-name lookup; it stays
     * null until setServiceKey runs.
     */
    private String serviceKey = null;
    private boolean required;
    private boolean enabled;
    private String iconUrl;
    private String url;
    private String displayName = null;
    private String accountName = null;
    private boolean autoStart;
    private Vector<String> allowedTypes;
    private Vector<String> excludedTypes;
    private String category;
    private Vector<String> supportedTypes;
    private Vector<String> mimeTypes;
    private boolean visibleInMenu;
    private boolean hidden;
    private boolean localOnly;
    private String description;
    private boolean ready;
    private String authority;
    /**
     * Starts as an empty Vector, but setPermissions may replace it with null, so hasPermission,
     * addPermission and getPermissions each check for null.
     */
    private Vector<String> permissions = new Vector<String>();
    private Vector<String> excludedItems;
    /**
     * Stays 0 until setLastSyncTime is called; nothing here reads it except the getter.
     */
    private long lastSyncTime = 0;

    public ServiceInfo() {
    }

    public String getAccountName() {
        return accountName;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getDisplayName() {
        // With no controller instance, or no usable lookup result, the stored displayName is
        // returned, and that is null until set.
        Controller controller = Controller.getInstance();
        if (controller != null) {
            // The lookup uses the base key plus the service key. A blank result is not used, nor
            // is one equal to "service_display_name__" plus the key or to the bare base key. For
            // key "mail", a result of "service_display_name__mail" falls through to displayName.
            String key = controller.getCoreServices().lookupKey("service_display_name", serviceKey);
            if (StringUtils.isNotBlank(key) && !key.equals("service_display_name__" + serviceKey) && !key.equals("service_display_name")) {
                return key;
            }
        }
        return displayName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public boolean isReady() {
        return ready;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Unlike getMimeTypes, returns null until setSupportedTypes or addSupportedType has run.
     */
    public Vector<String> getSupportedTypes() {
        return supportedTypes;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public String getDescription() {
        return description;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public boolean isVisibleInMenu() {
        return visibleInMenu;
    }

    public Vector<String> getAllowedTypes() {
        return allowedTypes;
    }

    public Vector<String> getExcludedTypes() {
        return excludedTypes;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isLocalOnly() {
        return localOnly;
    }

    /**
     * Each entry of wanted is tested against the permission list through hasPermission, and the
     * loop stops at the first match. An empty vector gives false, and a null argument throws
     * NullPointerException at elements().
     */
    public boolean containsAny(Vector<String> wanted) {
        Enumeration<String> types = wanted.elements();
        while (types.hasMoreElements()) {
            String mt = types.nextElement();
            if (this.hasPermission(mt)) {
                return true;
            }
        }
        return false;
    }

    public void setMimeTypes(Vector<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }

    /**
     * Recreates the list if setPermissions left it null and skips duplicates, so adding "read"
     * twice leaves one entry.
     */
    public void addPermission(String permission) {
        if(permissions == null) {
            permissions = new Vector();
        }
        if (!permissions.contains(permission)) {
            permissions.add(permission);
        }
    }

    /**
     * Stores the given reference itself, so later changes by the caller show through; null is
     * accepted.
     */
    public void setPermissions(Vector<String> permissions) {
        this.permissions = permissions;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setAllowedTypes(Vector<String> allowedTypes) {
        this.allowedTypes = allowedTypes;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isRequired() {
        return required;
    }

    public String getAuthority() {
        return authority;
    }

    /**
     * Never returns null: a null list is replaced by a new empty Vector, which is kept for later
     * calls.
     */
    public Vector<String> getPermissions() {
        if(permissions == null) {
            permissions = new Vector();
        }
        return permissions;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public long getLastSyncTime() {
        return this.lastSyncTime;
    }

    public Vector<String> getMimeTypes() {
        if (mimeTypes == null) {
            mimeTypes = new Vector();
        }
        return mimeTypes;
    }

    /**
     * Follows the same create-then-skip-duplicates rule as addPermission, as do addAllowedType,
     * addExcludedType, addMimeType and addExcludedItem.
     */
    public void addSupportedType(String stype) {
        if (this.supportedTypes == null) {
            this.supportedTypes = new Vector();
        }
        if (!this.supportedTypes.contains(stype)) {
            this.supportedTypes.add(stype);
        }
    }

    public void addAllowedType(String allowedType) {
        if(this.allowedTypes == null) {
            this.allowedTypes = new Vector();
        }
        if(!this.allowedTypes.contains(allowedType)){
            this.allowedTypes.add(allowedType);
        }
    }

    public void addExcludedType(String excludedType) {
        if(this.excludedTypes == null) {
            this.excludedTypes = new Vector();
        }
        if(!this.excludedTypes.contains(excludedType)){
            this.excludedTypes.add(excludedType);
        }
    }

    public void addMimeType(String mimeType) {
        if (this.mimeTypes == null) {
            this.mimeTypes = new Vector();
        }
        if (!this.mimeTypes.contains(mimeType)) {
            this.mimeTypes.add(mimeType);
        }
    }

    public void addExcludedItem(String excludedItem) {
        if (this.excludedItems == null) {
            this.excludedItems = new Vector();
        }
        if (!this.excludedItems.contains(excludedItem)){
            this.excludedItems.add(excludedItem);
        }
    }

    public void setExcludedItems(Vector<String> excludedItems) {
        this.excludedItems = excludedItems;
    }

    public Vector<String> getExcludedItems() {
        if (this.excludedItems == null) {
            this.excludedItems = new Vector();
        }
        return this.excludedItems;
    }

    public String getCategory() {
        return this.category;
    }

    public void setSupportedTypes(Vector<String> supportedTypes) {
        this.supportedTypes = supportedTypes;
    }

    public void setVisibleInMenu(boolean visibleInMenu) {
        this.visibleInMenu = visibleInMenu;
    } 

    public void setLastSyncTime (long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setLocalOnly(boolean localOnly) {
        this.localOnly = localOnly;
    }

    public void setExcludedTypes(Vector<String> excludedTypes) {
        this.excludedTypes = excludedTypes;
    }

    /**
     * False when the list is null; otherwise Vector.contains matches by equals, so string
     * comparison is case-sensitive.
     */
    public boolean hasPermission(String permission) {
        return permissions != null && permissions.contains(permission);
    }
        
}
