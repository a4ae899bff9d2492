/*
 * Drives the plan-choosing activity under Robolectric against a TestSapiServer rule that answers
 * each request path with fixed JSON and records the paths asked. The first test checks that the
 * list shows the current plan first and then the offered plans. It then chooses premium, confirms
 * the dialog and expects the refusal text after a 402 answer. The second test marks premium with
 * an "aoc" payment type: confirming opens the payment page in a web view. That page's return URL
 * hands its transaction id back to the plan screen, which sends it to the confirm call. Two
 * helpers support both tests: plan() builds the plan JSON, and collectTexts flattens the visible
 * texts of the list into one string for the asserts.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.gallavio.folders.TestSapiServer;
import com.gallavio.ui.webview.NoCookieCallbackWebView;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The plan screen: it shows the user's current plan and the plans the server offers, and a change of plan that is not paid is refused with the reason; a mobile payment's return page confirms the change with its transaction id. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSubscriptionScreenTest {

    /**
     * A fresh server per test; answer(path, status, body) sets replies, and asked(path) and
     * requests show what the app sent.
     */
    @Rule
    public final TestSapiServer server = new TestSapiServer();

    @Test
    public void showsThePlansAndReportsAnUnpaidChange() throws Exception {
        // The current plan is "free"; the plan list offers premium first, then free as the
        // default.
        server.answer("/sapi/subscription", 200, "{\"data\":{\"subscription\":{\"plan\":\"free\",\"status\":\"active\"}}}")
                .answer("/sapi/subscription/plan", 200, "{\"data\":{\"plans\":["
                        + plan("premium", "Premium 100 GB", "9.99", false) + ","
                        + plan("free", "Free 5 GB", "0", true) + "]}}");
        // Sign-in points the app at this server before the screen is built.
        SignedInUser.signIn(server.url());

        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        AndroidChooseSubscriptionScreen screen = Robolectric.buildActivity(AndroidChooseSubscriptionScreen.class, intent).setup().get();

        ListView plans = screen.findViewById(R.id.subscriptions_list);
        // Up to 50 rounds of idling the main looper 100 ms and sleeping 50 ms, until the adapter
        // is set, that is, until the plans have loaded; running out of rounds is not asserted
        // here, so the text asserts below fail instead.
        for (int i = 0; i < 50 && plans.getAdapter() == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // ListView creates its row views only during layout, so an exact 480 by 2000 pass is
        // needed before getChildAt and collectTexts can see the rows.
        plans.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        plans.layout(0, 0, 480, 2000);
        StringBuilder shown = new StringBuilder();
        collectTexts(plans, shown);
        // Texts are joined with '|', so the current-plan header must come first and name the free
        // plan's display name.
        assertTrue(shown.toString(), shown.toString().startsWith("Current plan|Free 5 GB|"));
        assertTrue(shown.toString(), shown.toString().contains("|Premium 100 GB|"));

        // The user chooses the premium plan and confirms; the server answers that it is not paid.
        server.answer("/sapi/subscription", 402, "{\"error\":{\"code\":\"SUB-1003\",\"message\":\"payment required\"}}");
        // The first row after the header views is taken as premium, the plan the server listed
        // first.
        View premium = plans.getChildAt(plans.getHeaderViewsCount());
        premium.findViewById(R.id.subscriptions_item_available_choose).performClick();
        // Running the main looper lets the click show the confirm dialog.
        ShadowLooper.idleMainLooper();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The question names both plans by their display names, current first.
        assertEquals("Switch from Free 5 GB to Premium 100 GB?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls for a showing dialog other than the confirm one that has a message view, and keeps
        // the first such text found.
        String error = null;
        for (int i = 0; i < 50 && error == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != confirm && latest != null && latest.isShowing() && latest.findViewById(android.R.id.message) != null) {
                error = ((TextView) latest.findViewById(android.R.id.message)).getText().toString();
            }
        }
        // On failure the message lists every request path the server received.
        assertTrue(server.requests.toString(), server.asked("/sapi/subscription?save"));
        // The 402 answer with code SUB-1003 is shown as this payment text.
        assertEquals("Your plan could not be changed. Payment is required.", error);
    }

    @Test
    public void mobilePaymentReturnPageConfirmsTheChangeWithItsId() throws Exception {
        // Premium's JSON gets "paymenttype":"aoc" by replacing "{", which plan() writes only once,
        // at the start, so the field becomes the object's first member.
        server.answer("/sapi/subscription", 200, "{\"data\":{\"subscription\":{\"plan\":\"free\",\"status\":\"active\"}}}")
                .answer("/sapi/subscription/plan", 200, "{\"data\":{\"plans\":["
                        + plan("premium", "Premium 100 GB", "9.99", false).replace("{", "{\"paymenttype\":\"aoc\",") + ","
                        + plan("free", "Free 5 GB", "0", true) + "]}}")
                .answer("/sapi/aoc?getUserPaymentUrl", 200, "{\"data\":{\"userPaymentUrl\":\"https://pay.example.test/start\"}}")
                .answer("/sapi/aoc?confirmChangePlan", 200, "{\"error\":{\"code\":\"SUB-1003\",\"message\":\"payment required\"}}");
        SignedInUser.signIn(server.url());
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.CHOOSE_SUBSCRIPTION_SCREEN_ID);
        AndroidChooseSubscriptionScreen screen = Robolectric.buildActivity(AndroidChooseSubscriptionScreen.class, intent).setup().get();
        ListView plans = screen.findViewById(R.id.subscriptions_list);
        // Waits until the plans have loaded.
        TestSapiServer.waitFor(() -> plans.getAdapter() != null);
        plans.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        plans.layout(0, 0, 480, 2000);

        // The user chooses the premium plan and confirms: the payment page opens in the web view.
        plans.getChildAt(plans.getHeaderViewsCount()).findViewById(R.id.subscriptions_item_available_choose).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming starts the payment screen for a result; the test waits for it and takes its
        // intent.
        TestSapiServer.waitFor(() -> Shadows.shadowOf(screen).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult payment = Shadows.shadowOf(screen).getNextStartedActivityForResult();
        // The web view activity is built from that intent, so it loads the URL the screen put
        // there.
        NoCookieCallbackWebView web = Robolectric.buildActivity(NoCookieCallbackWebView.class, payment.intent).setup().get();
        // The WebView is taken as the first child of the activity's content view.
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // The loaded URL is the userPaymentUrl from the getUserPaymentUrl answer.
        assertEquals("https://pay.example.test/start", Shadows.shadowOf(page).getLastLoadedUrl());

        // The payment's return page carries the transaction id: the web view closes and the change is confirmed with it.
        assertTrue(Shadows.shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://pay.example.test/done?aocTransID=T-42"));
        // Returning true for the return URL and finishing the activity show that the page was
        // intercepted and the web view closed.
        assertTrue(web.isFinishing());
        // Robolectric does not route results between activities, so the web view's result code and
        // intent are handed to the plan screen by hand.
        Shadows.shadowOf(screen).receiveResult(payment.intent, Shadows.shadowOf(web).getResultCode(), Shadows.shadowOf(web).getResultIntent());
        TestSapiServer.waitFor(() -> server.asked("/sapi/aoc?confirmChangePlan"));
        // The confirm request must carry the transaction id T-42 taken from the return URL.
        assertTrue(server.requests.toString(), server.requests.stream().anyMatch(r -> r.startsWith("/sapi/aoc?confirmChangePlan") && r.contains("T-42")));
        // The server answers that it is not paid: the plan screen stays.
        assertFalse(screen.isFinishing());
    }

    /**
     * Every plan gets the same currency, quota and monthly period; price and quota are JSON
     * strings, while isDefault is written as a bare boolean.
     */
    private static String plan(String name, String displayName, String price, boolean isDefault) {
        return "{\"name\":\"" + name + "\",\"displayname\":\"" + displayName + "\",\"description\":\"" + displayName
                + "\",\"activateable\":true,\"price\":\"" + price + "\",\"currency\":\"EUR\",\"quota\":\"5368709120\","
                + "\"period\":\"month\",\"default\":" + isDefault + "}";
    }

    /**
     * Walks the view tree depth first, appending each TextView that is itself VISIBLE followed by
     * '|'; buttons are TextViews, so their labels appear too, e.g. a header "Current plan" then
     * "Free 5 GB" gives "Current plan|Free 5 GB|".
     */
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
