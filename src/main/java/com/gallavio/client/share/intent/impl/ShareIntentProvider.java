/*
 * A common source of a deferred share intent; an empty OptionalValue means there is nothing to
 * share.
 */
package com.gallavio.client.share.intent.impl;

import com.gallavio.functional.OptionalValue;

import app.share.ShareIntentOptions;

import io.reactivex.Single;

public interface ShareIntentProvider {
    Single<OptionalValue<ShareIntentOptions>> getIntent();
}
