/*
 * Names a user role. Roles are built from JSON by fromJson and compared by name alone. DEFAULT
 * uses the name of KnownUserRole.NoQuota with an empty description.
 */
package com.gallavio.client.account;

import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.profile.model.KnownUserRole;
import com.gallavio.util.StringUtils;

@Deprecated
public class UserRole {
    public static UserRole DEFAULT = new UserRole(KnownUserRole.NoQuota.getUserRole().getName(), "");
    private String name;

    public UserRole(String name, String description) {
        setName(name);
        setDescription(description);
    }

    /**
     * Both name and description are read with getString, although only the name is kept.
     */
    public static UserRole fromJson(JSONObject json) throws JSONException {
        String name = json.getString("name");
        String description = json.getString("description");
        return new UserRole(name, description);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        // The description is not stored.
    }

    @Override
    public boolean equals(Object o) {
        // Also rejects null, because null is not an instance of UserRole. Two roles with the same
        // name are equal no matter which description each was built with.
        if(!(o instanceof UserRole)) {
            return false;
        }
        UserRole newUserRole = (UserRole)o;
        return StringUtils.equalsNullSafe(this.getName(), newUserRole.getName());
    }

    public String getName() {
        return name;
    }
}
