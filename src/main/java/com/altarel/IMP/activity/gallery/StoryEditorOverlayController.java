/*
 * Fades three story-editor overlay views (header, config and controls) in and out together, and
 * passes system-bar flags to a NavigationBarVisibilityController once each fade ends. The three
 * setters must supply the views before any show or hide runs. After cleanup, every entry point and
 * every pending animation callback returns early. setOverlayMode chooses the behaviour,
 * toggleOverlay acts only in TOGGLE mode, and a timed hide is posted on mDelayedHandler only while
 * the mode is AUTO_HIDE.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;

public class StoryEditorOverlayController {
	private static final int OVERLAY_TIMEOUT = 1500;
	private static final int OVERLAY_TIMEOUT_INFINITE = -1;
	private static final long OVERLAY_ANIMATION_DURATION = 250L;

	private StoryEditorConfigView mConfigView;
	private StoryEditorControlsView mControlsView;
	private StoryEditorHeaderView mHeaderView;
	private boolean mIsDestroyed;
	/**
	 * Starts true, so the first showOverlay skips the fade-in. It becomes true only when a fade-in
	 * ends and false only when a fade-out ends.
	 */
	private boolean mIsVisible = true;
	/**
	 * Last timeout given to showOverlay, reused when the navigation bar reappears.
	 */
	private int mCurrentOverlayTimeOut = OVERLAY_TIMEOUT;
	private final Handler mDelayedHandler;
	private NavigationBarVisibilityController mNavBarVisibilityController;
	private Handler mNavigationBarVisibilityHandler;
	public enum Mode
	{
		LOCKED,
		AUTO_HIDE,
		TOGGLE,
		TRANSIENT,
	};
	private Mode mOverlayMode = Mode.LOCKED;

	public StoryEditorOverlayController(final NavigationBarVisibilityController visibilityController)
	{
		mNavBarVisibilityController = visibilityController;
		mDelayedHandler = new Handler();
		mNavigationBarVisibilityHandler = new Handler();
	}

	public void cleanup()
	{
		mIsDestroyed = true;
		mDelayedHandler.removeCallbacksAndMessages(null);
		mNavBarVisibilityController = null;
		mNavigationBarVisibilityHandler = null;
		mHeaderView = null;
		mConfigView = null;
		mControlsView = null;
	}

	private void hideOverlay()
	{
		if (mIsDestroyed || ! mIsVisible)
			return;
		// Only the header's animation carries the listener, so hiding the views, clearing
		// mIsVisible and setting the bar flags all wait for that one fade.
		mControlsView.animate().alpha(0.0f).setDuration(OVERLAY_ANIMATION_DURATION);
		mConfigView.animate().alpha(0.0f).setDuration(OVERLAY_ANIMATION_DURATION);
		mHeaderView.animate().alpha(0.0f).setDuration(OVERLAY_ANIMATION_DURATION).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {}

			@Override
			public void onAnimationCancel(Animator animation) {}

			@Override
			public void onAnimationRepeat(Animator animation) {}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (mIsDestroyed)
					return;
				mHeaderView.setVisibility(View.GONE);
				mConfigView.setVisibility(View.GONE);
				mControlsView.setVisibility(View.GONE);
				mDelayedHandler.removeCallbacksAndMessages(null);
				mIsVisible = false;
				// immersive sticky: system bars hidden, layout behind them
				mNavBarVisibilityController.setNavBarVisibility(3847);
			}
		});
	}

	void onNavBarDidShow()
	{
		if (mIsVisible || mIsDestroyed)
			return;
		// Repeated bar appearances collapse into a single re-show, 50 ms after the last one.
		mNavigationBarVisibilityHandler.removeCallbacksAndMessages(null);
		mNavigationBarVisibilityHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (! mIsDestroyed)
					showOverlay(mCurrentOverlayTimeOut, true);
			}
		}, 50);
	}

	void onNavBarDidHide() {}

	void setConfigView(StoryEditorConfigView configView)
	{
		mConfigView = configView;
	}

	void setControlsView(StoryEditorControlsView controlsView)
	{
		mControlsView = controlsView;
	}

	void setHeaderView(StoryEditorHeaderView headerView)
	{
		mHeaderView = headerView;
	}

	void setOverlayMode(Mode mode)
	{
		switch (mode)
		{
			default:
			case TOGGLE:
			{
				mDelayedHandler.removeCallbacksAndMessages(null);
				showOverlay(OVERLAY_TIMEOUT_INFINITE, true);
				mOverlayMode = Mode.TOGGLE;
				break;
			}
			case LOCKED:
			{
				mOverlayMode = mode;
				showOverlay(OVERLAY_TIMEOUT_INFINITE, true);
				break;
			}
			case TRANSIENT:
			{
				mDelayedHandler.removeCallbacksAndMessages(null);
				break;
			}
			case AUTO_HIDE:
			{
				// AUTO_HIDE holds only during this showOverlay call, which posts a hide after 1500
				// ms. The mode then becomes TOGGLE, and the posted runnable checks only for
				// LOCKED, so the overlay still hides.
				mOverlayMode = mode;
				showOverlay(OVERLAY_TIMEOUT, true);
				mOverlayMode = Mode.TOGGLE;
				break;
			}
		}
	}

	private void showOverlay(int timeOut, boolean isAnimated)
	{
		if (mIsDestroyed)
			return;
		if (! mIsVisible)
		{
			// A non-animated show still runs the animator, at 1 ms, so the same end listener sets
			// mIsVisible and the bar flags.
			long animDuration = isAnimated ? OVERLAY_ANIMATION_DURATION : 1;
			mHeaderView.setVisibility(View.VISIBLE);
			mConfigView.setVisibility(View.VISIBLE);
			mControlsView.setVisibility(View.VISIBLE);
			mControlsView.animate().alpha(1.0f).setDuration(animDuration);
			mConfigView.animate().alpha(1.0f).setDuration(animDuration);
			mHeaderView.animate().alpha(1.0f).setDuration(animDuration).setListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {}

				@Override
				public void onAnimationCancel(Animator animation) {}

				@Override
				public void onAnimationRepeat(Animator animation) {}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (mIsDestroyed)
						return;
					mIsVisible = true;
					// layout behind the system bars, keeping them shown
					mNavBarVisibilityController.setNavBarVisibility(1793);
				}
			});
		}
		mCurrentOverlayTimeOut = timeOut;
		// Runs even when the overlay is already visible, so each call cancels the pending hide and
		// an AUTO_HIDE call restarts the delay from now.
		mDelayedHandler.removeCallbacksAndMessages(null);
		if (mOverlayMode == Mode.AUTO_HIDE)
		{
			mDelayedHandler.removeCallbacksAndMessages(null);
			mDelayedHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mOverlayMode != Mode.LOCKED)
						hideOverlay();
				}
			}, mCurrentOverlayTimeOut);
		}
	}

	void toggleOverlay()
	{
		if (mIsDestroyed || mOverlayMode != Mode.TOGGLE)
			return;
		// mIsVisible changes only after a fade ends, so a toggle during a fade-in calls
		// showOverlay again rather than hiding.
		if (mIsVisible)
			hideOverlay();
		else
			showOverlay(OVERLAY_TIMEOUT_INFINITE, true);
	}
}
