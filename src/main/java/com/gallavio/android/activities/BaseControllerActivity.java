package com.gallavio.android.activities;

import com.gallavio.android.controller.FullSourceViewController;

/**
 * Full source view of one media source, driven by the default full source view controller. The
 * subclass names the source.
 */
public abstract class BaseControllerActivity extends FullSourceView {

    @Override
    protected FullSourceViewController createController() {
        return new AndroidFullSourceViewController(this, controller);
    }
}
