/*
 * Opens the about screen from a navigator-style intent and lays out its list so every row is
 * built. It then flattens each row's texts into one string and compares the rows with the expected
 * entries. Clicking the fifth row must start the open-source licences activity.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import bd.com.robi.mydrive.R;

import com.gallavio.client.controller.Controller;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The about screen: it shows the version, copyright, terms, privacy and licences, and the licences row opens their list. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsTheEntriesAndOpensTheLicences() {
        Intent intent = ScreenTestSupport.screenIntent(Controller.ScreenID.ABOUT_SCREEN_ID);
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        RecyclerView list = screen.findViewById(R.id.about_list_view);
        // An exact size of 480 by 2000 is tall enough for all five rows to be laid out, so
        // getChildCount reaches each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            ScreenTestSupport.collectTexts(list.getChildAt(i), row);
            // collectTexts joins texts with bars; the "Built on" part, whose number changes from
            // build to build, and any trailing bars are cut off so the rows compare stably.
            rows.add(row.toString().replaceAll("\\|Built on \\d+\\|$", "").replaceAll("\\|+$", ""));
        }
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals("About MyDrive", screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("MyDrive version " + Controller.getInstance().getCustomization().getVersion(),
                "© " + year + " MyDrive|All rights reserved.", "Terms and conditions", "Privacy policy", "Open source licenses"), rows);

        // Index 4 is the licences row, the last of the five.
        list.getChildAt(4).performClick();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(OssLicensesMenuActivity.class.getName(), next.getComponent().getClassName());
    }
}
