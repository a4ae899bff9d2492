/*
 * A serializable description of a file-type filter made of a display name, an icon id and a list
 * of extensions copied from the varargs. getExtensionsString joins them with commas, so "jpg",
 * "png" yields "jpg,png".
 */
package com.gallavio.client.controller;

import com.gallavio.util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ExtensionsFilter implements Serializable{

    private String visibleName;
    private int iconId;
    private List<String> extensions = new ArrayList<String>();

    public ExtensionsFilter(String visibleName, int iconId, String... extensions) {
        this.visibleName = visibleName;
        this.iconId = iconId;
        this.extensions.addAll(Arrays.asList(extensions));
    }

    public String getExtensionsString() {
        return StringUtils.join(extensions, ",");
    }

    public int getIconId() {
        return iconId;
    }

    public String getVisibleName() {
        return visibleName;
    }

}
