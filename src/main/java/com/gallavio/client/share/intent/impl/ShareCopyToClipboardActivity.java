package com.gallavio.client.share.intent.impl;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.gallavio.platform.PlatformLocator;

/**
 * Chooser option that copies the shared text to the clipboard. The text comes as the intent data,
 * as TextIntentProvider puts it there; the activity shows nothing and finishes at once.
 */
public class ShareCopyToClipboardActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri text = getIntent().getData();
        if (text != null) {
            PlatformLocator.register(text.toString());
        }
        finish();
    }
}
