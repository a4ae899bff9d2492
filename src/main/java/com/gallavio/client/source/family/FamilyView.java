/*
 * Declares a media page view for family items that can also flush.
 */
package com.gallavio.client.source.family;

import com.gallavio.client.ui.view.MediaPageView;

public interface FamilyView extends MediaPageView {
    void flush();
}
