/*
 * Builds a plain-text share intent from text resolved by a ShareContentProvider. getIntent waits
 * for the text, moves to the computation scheduler and builds an ACTION_SEND intent. When
 * DocsAppChecker reports the docs app installed, an intent for a copy-to-clipboard activity is
 * attached as an extra chooser option. Absent text yields an empty result.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.gallavio.functional.OptionalValue;
import com.gallavio.platform.AndroidDocsAppChecker;
import com.gallavio.platform.DocsAppChecker;

import app.share.media.ShareContentProvider;
import app.share.ShareIntentOptions;

import io.reactivex.Single;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

public class TextIntentProvider implements ShareIntentProvider {

    private final ShareContentProvider textSource;
    private final Context context;
    private final DocsAppChecker platformInfo;

    protected TextIntentProvider(ShareContentProvider textSource,
                                 Context context,
                                 DocsAppChecker platformInfo) {
        this.textSource = textSource;
        this.context = context;
        this.platformInfo = platformInfo;
    }

    /**
     * create binds an AndroidDocsAppChecker to the given context, while the protected constructor
     * accepts any checker.
     */
    public static TextIntentProvider create(ShareContentProvider textSource, Context context) {
        return new TextIntentProvider(textSource, context, new AndroidDocsAppChecker(context));
    }

    @Override
    public Single<OptionalValue<ShareIntentOptions>> getIntent() {
        return textSource.resolve()
                .observeOn(Schedulers.computation())
                .map(this::buildIntent);
    }

    private OptionalValue<ShareIntentOptions> buildIntent(OptionalValue<String> textToBeShared) {

        if (!textToBeShared.isPresent()) {
            return OptionalValue.empty();
        }

        final Intent mainIntent = new Intent();
        mainIntent.setAction(Intent.ACTION_SEND);
        // The text is set both as "sms_body", which SMS apps read, and as EXTRA_TEXT for other
        // targets.
        mainIntent.putExtra("sms_body", textToBeShared.get());
        mainIntent.putExtra(Intent.EXTRA_TEXT, textToBeShared.get());
        mainIntent.setType("text/plain");

        //options
        if (platformInfo.isDocsAppInstalled()) {
            // An explicit intent to ShareCopyToClipboardActivity that carries the text as its data
            // URI.
            Intent clipBoardIntent = new Intent(context, ShareCopyToClipboardActivity.class);
            clipBoardIntent.setData(Uri.parse(textToBeShared.get()));

            final List<Intent> extraIntents = Collections.singletonList(clipBoardIntent);
            return OptionalValue.of(new ShareIntentOptions(mainIntent, extraIntents));
        }

        return OptionalValue.of(new ShareIntentOptions(mainIntent));
    }

}
