/*
 * Callback contract that receives a label when one is selected.
 */
package com.gallavio.client.ui;

import com.gallavio.client.source.Label;

public interface LabelListener {

    public void onLabelSelected(Label selectedTag);
}
