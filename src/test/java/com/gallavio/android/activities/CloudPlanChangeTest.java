package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.ui.webview.NoCookieCallbackWebView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/**
 * Against the cloud server's stand-in: the plan screen shows the user's plan and the plans that the
 * stand-in offers; the paid plan is paid by the mobile payment (aoc): its payment page opens, and its
 * way back to the app brings the transaction's confirmation, which the stand-in refuses as not paid.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudPlanChangeTest {

    @Rule
    public final CloudServerRule cloud = new CloudServerRule();

    /** The message of the dialog shown last, or "". */
    private static String shownMessage() {
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView message = latest == null || !latest.isShowing() ? null : latest.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void planChangeIsRefusedAsUnpaid() throws Exception {
        cloud.account().termsAccepted = true;
        cloud.signIn(Store.USER, Store.PASSWORD);
        AndroidChooseSubscriptionScreen screen = Robolectric.buildActivity(AndroidChooseSubscriptionScreen.class,
                ScreenTestSupport.screenIntent(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID)).setup().get();
        ListView plans = screen.findViewById(R.id.subscriptions_list);
        assertTrue(ScreenTestSupport.waitFor(() -> plans.getAdapter() != null));
        plans.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        plans.layout(0, 0, 480, 2000);
        StringBuilder shown = new StringBuilder();
        ScreenTestSupport.collectTexts(plans, shown);
        assertTrue(shown.toString(), shown.toString().contains("Free 5 GB") && shown.toString().contains("Premium 100 GB"));

        // The user chooses the paid plan and confirms: its payment page opens in the app's web view.
        plans.getChildAt(plans.getHeaderViewsCount()).findViewById(R.id.subscriptions_item_available_choose).performClick();
        assertEquals("Switch from Free 5 GB to Premium 100 GB?", shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivityForResult() != null));
        ShadowActivity.IntentForResult payment = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        NoCookieCallbackWebView web = Robolectric.buildActivity(NoCookieCallbackWebView.class, payment.intent).setup().get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        String html;
        try (InputStream in = new URL(Shadows.shadowOf(page).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(html, html.contains("<h1>Premium 100 GB</h1><p>99 BDT a month</p><p>No payment can be made here.</p>"));

        // The user follows the page's way back: the web view closes, and the plan screen confirms the
        // change with the transaction; the stand-in refuses it as not paid (402), and the plan stays.
        Matcher back = Pattern.compile("href=\"([^\"]*aocTransID=[^\"]*)\"").matcher(html);
        assertTrue(html, back.find());
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back.group(1)));
        assertTrue(web.isFinishing());
        Shadows.shadowOf(screen).receiveResult(payment.intent, Shadows.shadowOf(web).getResultCode(), Shadows.shadowOf(web).getResultIntent());
        // The app tells the refusal (HTTP 402) as its check of the change failing.
        assertTrue(ScreenTestSupport.waitFor(() -> "No connection. Please check your network and try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.isFinishing());
    }
}
