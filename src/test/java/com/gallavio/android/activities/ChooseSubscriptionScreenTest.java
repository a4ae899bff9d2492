package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The plan screen: it shows the user's current plan and the plans the server offers, and a change of plan that is not paid is refused with the reason. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSubscriptionScreenTest {

    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void showsThePlansAndReportsAnUnpaidChange() throws Exception {
        server.answer("/sapi/subscription", 200, "{\"data\":{\"subscription\":{\"plan\":\"free\",\"status\":\"active\"}}}")
                .answer("/sapi/subscription/plan", 200, "{\"data\":{\"plans\":["
                        + plan("premium", "Premium 100 GB", "9.99", false) + ","
                        + plan("free", "Free 5 GB", "0", true) + "]}}");
        SignedInUser.signIn(server.url());

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        AndroidChooseSubscriptionScreen screen = Robolectric.buildActivity(AndroidChooseSubscriptionScreen.class, intent).setup().get();

        ListView plans = screen.findViewById(R.id.subscriptions_list);
        for (int i = 0; i < 50 && plans.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        plans.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        plans.layout(0, 0, 480, 2000);
        StringBuilder shown = new StringBuilder();
        collectTexts(plans, shown);
        assertTrue(shown.toString(), shown.toString().startsWith("Current plan|Free 5 GB|"));
        assertTrue(shown.toString(), shown.toString().contains("|Premium 100 GB|"));

        // The user chooses the premium plan and confirms; the server answers that it is not paid.
        server.answer("/sapi/subscription", 402, "{\"error\":{\"code\":\"SUB-1003\",\"message\":\"payment required\"}}");
        View premium = plans.getChildAt(plans.getHeaderViewsCount());
        premium.findViewById(R.id.subscriptions_item_available_choose).performClick();
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Switch from Free 5 GB to Premium 100 GB?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String error = null;
        for (int i = 0; i < 50 && error == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != confirm && latest != null && latest.isShowing() && latest.findViewById(android.R.id.message) != null) {
                error = ((TextView) latest.findViewById(android.R.id.message)).getText().toString();
            }
        }
        assertTrue(server.requests.toString(), server.asked("/sapi/subscription?save"));
        assertEquals("Your plan could not be changed. Payment is required.", error);
    }

    private static String plan(String name, String displayName, String price, boolean isDefault) {
        return "{\"name\":\"" + name + "\",\"displayname\":\"" + displayName + "\",\"description\":\"" + displayName
                + "\",\"activateable\":true,\"price\":\"" + price + "\",\"currency\":\"EUR\",\"quota\":\"5368709120\","
                + "\"period\":\"month\",\"default\":" + isDefault + "}";
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
