/*
 * Lays out a SourceHolderViewPager at 400 by 300 with an adapter of three plain views. It then
 * checks that a jump to page 1 without animation both sets the current item and moves the scroll
 * position.
 */
package com.gallavio.android.activities.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The card deck pager, which listens to its own page changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SourceHolderViewPagerTest {

    @Test
    public void turningToTheNextCardScrollsThePager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built from code with no attributes.
        SourceHolderViewPager pager = new SourceHolderViewPager(activity, null);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself, so a view belongs to a page only
                // when it is that same object.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                // The page is added to the container, since the pager lays out only the children
                // it holds.
                container.addView(page);
                return page;
            }
        });
        activity.setContentView(pager);
        // Measured and laid out by hand to give the pager a width; ViewPager scrolls by page
        // width, so with a width of 0, page 1's scroll would stay at 0 and the last assertion
        // could not pass.
        pager.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        pager.layout(0, 0, 400, 300);

        // Passing false jumps without smooth scrolling, so the scroll position is final at once.
        pager.setCurrentItem(1, false);

        assertEquals(1, pager.getCurrentItem());
        assertTrue(pager.getScrollX() > 0);
    }
}
