package com.gallavio.client.ui;

import android.content.Context;

/**
 * A screen that also gives its Android context, for the parts built around it that need one.
 */
public interface Screen extends ScreenContext {

    Context getContext();
}
