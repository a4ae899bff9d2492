/*
 * Feeds a ViewPager with one page per slide, taking the page count and each page's content from
 * CarouselSlides. Each page is inflated, added to the container and returned as its own key, so
 * isViewFromObject compares by identity and destroyItem removes that same view.
 */
package com.gallavio.android.controller.carousel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import bd.com.robi.mydrive.R;

public class CarouselPagerAdapter extends PagerAdapter {

    private CarouselSlides slides;
    private Context context;

    public CarouselPagerAdapter (Context context, CarouselSlides slides) {
        this.context = context;
        this.slides = slides;
    }

    @Override
    public int getCount() {
        // Reads the slide-count integer resource on each call.
        return slides.getSlideCount();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, so the next line adds it explicitly, because instantiateItem
        // must add the page to the container itself.
        View layout = inflater.inflate(R.layout.fra_carousel_page, container, false);

        container.addView(layout);

        CarouselSlides.Slide slide = slides.getSlide(position);

        // When a partial background exists, the slide's background and image fields are not
        // applied at all, even if they are set.
        if (slide.partialBackground != null) {
            // A partial background replaces the slide image and hides the top area
            layout.findViewById(R.id.carousel_slide_image).setVisibility(View.GONE);

            ImageView partialBg = layout.findViewById(R.id.carousel_slide_partial_background);
            partialBg.setVisibility(View.VISIBLE);
            partialBg.setImageDrawable(slide.partialBackground);

            layout.findViewById(R.id.hidden_welcome_screen_top).setVisibility(View.GONE);
        } else {

            if (slide.background != null) {
                ImageView bgImageView = (ImageView)layout.findViewById(R.id.carousel_page_background);
                bgImageView.setImageDrawable(slide.background);
            }

            if (slide.image != null) {
                ImageView pageImageView = (ImageView)layout.findViewById(R.id.carousel_slide_image);
                pageImageView.setImageDrawable(slide.image);
            }
        }

        // A null title or message leaves whatever text the layout defines, rather than clearing
        // it.
        if (slide.title != null) {
            TextView titleTextView = (TextView)layout.findViewById(R.id.carousel_slide_title);
            titleTextView.setText(slide.title);
        }

        if (slide.message != null) {
            TextView messageTextView = (TextView)layout.findViewById(R.id.carousel_slide_message);
            messageTextView.setText(slide.message);
        }


        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
