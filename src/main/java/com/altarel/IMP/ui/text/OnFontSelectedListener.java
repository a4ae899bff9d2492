/*
 * Callback through which a font list row reports the font the user tapped.
 */
package com.altarel.IMP.ui.text;

public interface OnFontSelectedListener {
    void onFontSelected(DownloadedFont font);
}
