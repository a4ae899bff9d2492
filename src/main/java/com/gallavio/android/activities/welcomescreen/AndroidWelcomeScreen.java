/*
 * Hosts the welcome screen: a full-screen activity with a swipeable slide carousel, a dot
 * indicator and a lower control area whose layout and behaviour come from a WelcomeScreenHandler
 * chosen by auth type. onCreate must inflate the handler's controls before it builds the carousel,
 * because the carousel step restyles a view inside those controls. Activity results are forwarded
 * to the handler. Tapping the logo repeatedly opens a dialog that uploads logs through LogSender,
 * and SendLogResultListener reports when the upload completes.
 */
package com.gallavio.android.activities.welcomescreen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import app.messages.MessageResolver;

import com.gallavio.analytics.constants.Event;
import com.gallavio.analytics.AnalyticsTracker;
import com.gallavio.android.activities.ScreenBasicFragmentActivity;
import com.gallavio.android.controller.carousel.CarouselPagerAdapter;
import com.gallavio.android.controller.carousel.CarouselSlides;
import com.gallavio.android.ViewUtils;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.LogSender;
import com.gallavio.client.ui.OptionScreen;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformLocator;
import com.gallavio.platform.font.FontUtils;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

/**
 * The Welcome screen of the application.
 *
 */
public class AndroidWelcomeScreen extends ScreenBasicFragmentActivity implements OptionScreen {

    /**
     * Set in setupControls during onCreate; owns the inflated control views and receives the
     * activity results this screen gets.
     */
    private WelcomeScreenHandler screenHandler;
    /**
     * Assigned at the end of onCreate; the logo click listener reads it only when it builds the
     * dialog, after onCreate has returned.
     */
    private MessageResolver strings;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check skips forwarding if a result arrives while no handler has been created.
        if (screenHandler != null) {
            screenHandler.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Overlay the action bar
        supportRequestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        
        // Inflate the content view
        setContentView(R.layout.actwelcomescreen);

        // Must run before setupCarousel, which looks up welcomescreen_second_action inside the
        // controls inflated here.
        setupControls();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        setupCarousel();

         strings = Controller.getInstance().getCoreServices();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs in onPostCreate, after onCreate has set this toolbar as the support action bar.
        FontUtils.applyToolbarFont((Toolbar) findViewById(R.id.toolbar), this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Keep the status bar hidden
        View decorView = getWindow().getDecorView();
        // Reapplied on each focus change because the system can clear these flags, for example
        // when a dialog takes focus; the sticky flag lets a swipe reveal the bars only briefly.
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    //--------------------------------------------------------------- Private
    private void setupCarousel() {
        CarouselSlides carouselSlides = new CarouselSlides(getApplicationContext());

        ViewPager viewPager = findViewById(R.id.carousel_view);
        viewPager.setAdapter(new CarouselPagerAdapter(this, carouselSlides));
        viewPager.addOnPageChangeListener(new WelcomeSwipeListener());

        DotsIndicator dotsIndicator = findViewById(R.id.dots_indicator);
        dotsIndicator.setViewPager(viewPager);

        View welcomeScreenTopShadow = findViewById(R.id.welcome_screen_top_shadow);
        // The top shadow is made visible only for slides with a partial background; otherwise it
        // keeps the visibility set in the layout.
        if (carouselSlides.hasPartialBackground()) {
            welcomeScreenTopShadow.setVisibility(View.VISIBLE);
        }


        if (carouselSlides.hasPartialBackground()) {
            TextView secondaryAction = findViewById(R.id.welcomescreen_second_action);
            if (secondaryAction != null) {
                secondaryAction.setTextColor(Color.BLACK);
                // Switches the secondary action to black text with a white shadow of radius 3 dp,
                // converted to pixels for this display.
                secondaryAction.setShadowLayer(ViewUtils.dpToPx(3, this), 0, 0, Color.WHITE);
            }
        }

        setupEasterEgg();
    }

    private void setupControls() {
        screenHandler = WelcomeScreenHandler.create(this);

        ViewStub stub = (ViewStub) findViewById(R.id.welcome_screen_controls_stub);
        stub.setLayoutResource(screenHandler.getLayoutId());
        View inflated = stub.inflate();

        screenHandler.setupView(inflated);
    }

    /**
     * Easter Egg: Tap the Logo few times to show an 'Send Log' Dialog.
     */
    private void setupEasterEgg() {
        final View logo = findViewById(R.id.welcome_screen_logo);
        logo.setOnClickListener(new View.OnClickListener() {
            // Kept in the listener, so it persists across taps: it counts from 10 down to -1 over
            // 11 taps, and the 12th tap resets it to 10 and opens the dialog.
            int _sendLogCountDown = 10; // tappings to show the dialog

            @Override
            public void onClick(View logoView) {
                if (_sendLogCountDown >= 0) {
                    _sendLogCountDown--;
                } else {
                    _sendLogCountDown = 10; // reset

                    DialogManager.AlertDialogParams params = new DialogManager.AlertDialogParams();
                    // Not cancelable, so the dialog closes only through one of its two buttons.
                    params.cancelable = false;
                    params.message = strings.lookup("send_log_easter_egg_message");
                    params.positiveButton = strings.lookup("send_log_easter_egg_positive_action");
                    params.negativeButton = strings.lookup("send_log_easter_egg_negative_action");
                    // Only the positive button starts the upload; its outcome goes to
                    // SendLogResultListener.
                    params.positiveAction = () -> new LogSender(Controller.getInstance()).send(
                            new SendLogResultListener(this));

                    PlatformLocator.getScheduler().showAlertDialog(AndroidWelcomeScreen.this, params);
                }
            }
        });
    }

    @Override
    public Controller.ScreenID getScreenId() {
        return Controller.ScreenID.WELCOME_SCREEN_ID;
    }

    @Override
    public Activity getActivity2() {
        return this;
    }

    /**
     * Static, so it holds no reference to the activity; it only records an analytics event for
     * each newly selected slide.
     */
    private static class WelcomeSwipeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int i) {
            AnalyticsTracker.track(Event.WELCOME_SCREEN_SWIPE);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // nothing to do
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // nothing to do
        }
    }
}
