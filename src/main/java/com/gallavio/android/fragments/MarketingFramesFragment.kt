/*
 * Runs a four-slide marketing carousel in a ViewPager with a dots indicator, and logs an analytics
 * event with the one-based slide number for each slide shown. The Next button moves forward, Back
 * moves back until the first slide, and on the last slide Next is swapped for a button that opens
 * the home screen on the gallery widget. prepare logs the first slide, and the page-change
 * listener set in onViewCreated logs every later selection and switches the two buttons.
 */
package com.gallavio.android.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import bd.com.robi.mydrive.R
import com.gallavio.analytics.AnalyticsRegistry
import com.gallavio.analytics.constants.Event
import com.gallavio.analytics.constants.ExtraKey
import com.gallavio.analytics.monitor.AnalyticsExtras
import com.gallavio.android.activities.BaseMarketingFragment
import com.gallavio.client.controller.Controller
import com.gallavio.client.controller.MainScreenController
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

class MarketingFramesFragment : BaseMarketingFragment(R.layout.fragment_marketing_frames_multiple_page) {

    /**
     * The list order is the page order, and the last index (3 here) is where onPageSelected swaps
     * Next for the gallery button.
     */
    private val slides = listOf(
            SlideItem(R.drawable.marketing_frame_carousel_1, R.string.marketing_frames_activity_multiple_page_slide_1),
            SlideItem(R.drawable.marketing_frame_carousel_2, R.string.marketing_frames_activity_multiple_page_slide_2),
            SlideItem(R.drawable.marketing_frame_carousel_3, R.string.marketing_frames_activity_multiple_page_slide_3),
            SlideItem(R.drawable.marketing_frame_carousel_4, R.string.marketing_frames_activity_multiple_page_slide_4)
    )

    /**
     * equals and hashCode compare both resource ids, so two slides with the same image and text
     * are equal.
     */
    private class SlideItem(val imageResId: Int, val textResId: Int) {
        override fun hashCode(): Int {
            var result = imageResId
            // Combines the two ids as 31 * imageResId + textResId, so ids 1 and 2 give 33.
            result = 31 * result + textResId

            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SlideItem) return false
            return imageResId == other.imageResId && textResId == other.textResId
        }

        override fun toString(): String {
            return "Slide(imageResId=$imageResId, textResId=$textResId)"
        }
    }

    /**
     * The page listener reports only later selections, so the first slide is logged here as slide
     * 1.
     */
    override fun prepare() {
        logSlideView(0)
    }

    override fun cleanUp() {
        // Nothing is held past the view: the pager and its listeners go with it.
    }

    /**
     * Past the first slide, this steps back one page with animation and returns true to consume
     * the press, and on the first slide it returns false so the press is handled elsewhere.
     */
    override fun onBackPressed(): Boolean {
        // requireView throws if this runs while the fragment has no view.
        val slidesPager = requireView().findViewById<ViewPager>(R.id.marketing_frames_slides)

        return if (slidesPager.currentItem > 0) {
            slidesPager.setCurrentItem(slidesPager.currentItem - 1, true)
            true
        } else {
            false
        }
    }

    private fun logSlideView(position: Int) {
        AnalyticsRegistry.monitor.logEventWithExtras(Event.MARKETING_FRAMES_CAROUSEL_SCREEN, AnalyticsExtras().apply {
            // Pager positions start at 0 but the logged slide starts at 1, so position 2 is logged
            // as "3".
            setString(ExtraKey.SLIDE, (position + 1).toString())
        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val slidesPager = view.findViewById<ViewPager>(R.id.marketing_frames_slides)
        slidesPager.adapter = object : PagerAdapter() {
            override fun getCount(): Int = slides.size

            // Each page's key object is the inflated view itself, so identity comparison is enough
            // here, and destroyItem can cast the key back to a View.
            override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }

            // The page is inflated without attaching and then added by hand, since the adapter
            // must add it to the container itself before returning it as the key.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val view = LayoutInflater.from(requireContext()).inflate(R.layout.fragment_marketing_frames_carousel_page,
                        container, false)
                container.addView(view)

                val slide = slides[position]
                view.findViewById<ImageView>(R.id.marketing_frames_carousel_image).setImageResource(slide.imageResId)
                view.findViewById<TextView>(R.id.marketing_frames_carousel_text).setText(slide.textResId)

                return view
            }
        }

        slidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                logSlideView(position)
                // On the last slide (position 3 of 4), Next is hidden and the gallery button
                // shown, and moving back reverses this, while the buttons on the first page come
                // from the layout because no selection event fires for it.
                if (position == slides.size - 1) {
                    view.findViewById<View>(R.id.fragment_marketing_frames_next_button).visibility = View.GONE
                    view.findViewById<View>(R.id.fragment_marketing_frames_go_to_gallery_button).visibility = View.VISIBLE
                } else {
                    view.findViewById<View>(R.id.fragment_marketing_frames_next_button).visibility = View.VISIBLE
                    view.findViewById<View>(R.id.fragment_marketing_frames_go_to_gallery_button).visibility = View.GONE
                }
            }

            // Only page selection drives logging and buttons, so scroll progress is ignored.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        val dotsIndicator = view.findViewById<DotsIndicator>(R.id.dots_indicator)
        dotsIndicator.setViewPager(slidesPager)

        view.findViewById<Button>(R.id.fragment_marketing_frames_go_to_gallery_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                logMainAction()
                // Opens the home screen with a Bundle whose EXTRA_WIDGET_ID names the gallery
                // widget.
                Controller.getInstance().uiState.showScreen(Controller.ScreenID.HOME_SCREEN_ID, Bundle().apply {
                    putSerializable("EXTRA_WIDGET_ID", MainScreenController.WidgetId.GALLERY_WIDGET)
                })
            }
        })

        view.findViewById<Button>(R.id.fragment_marketing_frames_next_button).setOnClickListener(NextButtonListener(slidesPager))
    }

    private class NextButtonListener(private val slidesPager: ViewPager) : View.OnClickListener {
        override fun onClick(v: View) {
            // Moves one page forward with animation, and on the last slide this button is hidden
            // by onPageSelected.
            slidesPager.setCurrentItem(slidesPager.currentItem + 1, true)
        }
    }

}
