/*
 * Translates profile JSON key strings into ProfileProperty values, and reads JSON fields with a
 * default when they are absent or unreadable.
 */
package com.gallavio.util;

import com.gallavio.client.controller.ProfileProperty;
import com.gallavio.org.json.me.JSONException;
import com.gallavio.org.json.me.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class ProfilePropertyKeys {

  private static final Map<String, ProfileProperty.Property> propertyByKey = new HashMap<>();

  static {
    propertyByKey.put("userid", ProfileProperty.Property.USERID);
    propertyByKey.put("useremail", ProfileProperty.Property.EMAIL);
    propertyByKey.put("firstname", ProfileProperty.Property.FIRSTNAME);
    propertyByKey.put("lastname", ProfileProperty.Property.LASTNAME);
    propertyByKey.put("phonenumber", ProfileProperty.Property.PHONENUMBER);
  }

  public static ProfileProperty.Property getProperty(String key) {
    // Keys are matched exactly, case included, and any key outside the five registered ones gives
    // null.
    return propertyByKey.get(key);
  }

  public static final String getStringOrDefault(JSONObject json, String key, String defaultValue) {
    String val = defaultValue;
    // A missing key skips the read, and a present key whose value getString rejects also keeps the
    // default.
    if (json.has(key)) {
      try {
        val = json.getString(key);
      } catch (JSONException e) {
        // do nothing
      }
    }
    return val;
  }

  public static final Long getLongOrDefault(JSONObject json, String key, Long defaultValue) {
    Long val = defaultValue;
    // There is no has() check here: a missing or unreadable key surfaces as JSONException and
    // leaves the default in place.
    try {
      val = json.getLong(key);
    } catch (JSONException e) {
      // do nothing
    }
    return val;
  }
}
