/*
 * Builds the onboarding activity twice from the same intent. The first instance must show four
 * carousel pages and a visible "Sign up" primary button, whose click opens the terms screen with
 * signup_on_accept set and finishes the onboarding. The second instance's "Sign in" secondary
 * button must open the login screen.
 */
package com.gallavio.android.activities.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import bd.com.robi.mydrive.R;

import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;
import com.gallavio.android.activities.NextScreen;
import com.gallavio.android.activities.ScreenTestSupport;
import com.gallavio.client.controller.Controller;
import com.google.android.material.button.MaterialButton;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The onboarding: it shows its four highlights; sign up leads to the terms to accept, sign in to the login screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    @Test
    public void showsTheHighlightsAndSignsIn() throws InterruptedException {
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.ONBOARDING_SCREEN_ID);
        OnboardingActivity screen = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        // Runs, within one second of looper time, the work posted during setup before the views
        // are checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        ViewPager carousel = screen.findViewById(R.id.onboarding_carousel_view);
        // The carousel's adapter must hold exactly four pages.
        assertEquals(4, carousel.getAdapter().getCount());
        MaterialButton primary = screen.findViewById(R.id.onboarding_signin_primary_action_button);
        assertEquals("Sign up", primary.getText().toString());
        assertEquals(View.VISIBLE, primary.getVisibility());

        // Clears activity starts queued during setup, so the next screen read after the click is
        // the click's own.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        primary.performClick();
        Intent next = NextScreen.of(screen);
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), next.getComponent().getClassName());
        // The terms screen reads this extra to decide that accepting leads to sign up.
        assertTrue(next.getBooleanExtra("signup_on_accept", false));
        // The onboarding finishes itself when it moves on.
        assertTrue(screen.isFinishing());

        // A new instance, because the first is already finishing.
        OnboardingActivity again = Robolectric.buildActivity(OnboardingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MaterialButton secondary = again.findViewById(R.id.onboarding_signin_secondary_action_button);
        assertEquals("Sign in", secondary.getText().toString());
        secondary.performClick();
        next = NextScreen.of(again);
        // Sign in goes straight to the login screen, without the terms screen.
        assertEquals(AndroidLoginScreen.class.getName(), next.getComponent().getClassName());
    }
}
