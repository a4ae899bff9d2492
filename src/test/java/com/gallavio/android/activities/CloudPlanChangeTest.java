package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import server.Store;

/**
 * Against the cloud server's stand-in: the plan screen shows the user's plan and the plans that the
 * stand-in offers; a change to the paid plan is refused as not paid, and the user keeps the plan.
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

        // The user chooses the paid plan and confirms: the stand-in answers that it is not paid.
        plans.getChildAt(plans.getHeaderViewsCount()).findViewById(R.id.subscriptions_item_available_choose).performClick();
        assertEquals("Switch from Free 5 GB to Premium 100 GB?", shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(ScreenTestSupport.waitFor(() -> "Your plan could not be changed. Payment is required.".equals(shownMessage())));
    }
}
