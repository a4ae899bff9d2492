/*
 * Callback contract for family hub screens: it receives an item selection with its source, a label
 * selection, and forwarded Android activity results.
 */
package com.gallavio.client.controller;

import android.content.Intent;

import com.gallavio.client.source.Label;

import app.db.SourceContext;

import java.util.List;

public interface FamilyHubCallback {

    boolean onItemsSelected(List<Long> items, SourceContext source);

    void onLabelSelected(Label label);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
