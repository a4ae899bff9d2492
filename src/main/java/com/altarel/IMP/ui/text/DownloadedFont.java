/*
 * Describes one downloadable font: a provider query, a resource id used as its lookup key, a
 * display name, and the Typeface and error code that a font request fills in later. The entry
 * counts as loaded only when a typeface is stored and no failure code was set.
 */
package com.altarel.IMP.ui.text;

import android.graphics.Typeface;

public class DownloadedFont {

    private final int id;
    private final String name;
    private String query;
    private Typeface typeface;
    private int loadState;

    public DownloadedFont(String query, int id, String name) {
        this.id = id;
        this.name = name;
        this.query = query;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    public int getId() {
        return id;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isBold() {
        return name.contains("Bold");
    }

    public boolean isLoaded() {
        // a load state of 0 means no request failure was reported
        return typeface != null && (loadState == 0);
    }

    public boolean isItalic() {
        return name.contains("Italic");
    }

    /**
     * The style comes from words in the name. "Roboto Bold Italic" contains both words and gets
     * BOLD_ITALIC, "Montserrat Bold" gets BOLD, and any other name keeps the typeface as received.
     */
    public void setTypeface(Typeface typeface) {
        if (isBold() && isItalic()) {
            typeface = Typeface.create(typeface, Typeface.BOLD_ITALIC);
        } else if (isBold()) {
            typeface = Typeface.create(typeface, Typeface.BOLD);
        } else if (isItalic()) {
            typeface = Typeface.create(typeface, Typeface.ITALIC);
        }
        this.typeface = typeface;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
    }

}
