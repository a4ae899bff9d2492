package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.altarel.IMP.imagemanager.ImageData;
import com.altarel.IMP.imagemanager.ImageOptions;
import com.altarel.IMP.imagemanager.ImageRequest2;
import com.altarel.IMP.imagemanager.ImageRequestListener;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.util.URL;
import bd.com.robi.mydrive.R;

import java.lang.ref.SoftReference;

/**
 * Displays an image, either local or from a remote URL.
 * 
 * Optionally displays a border and applies a mask.
 * 
 * Optionally displays a placeholder if the image is not available yet.
 * 
 * Optionally displays a badge.
 */
public class ImageView extends View implements ImageRequestListener, OnActionListener, ValueAnimator.AnimatorUpdateListener, Animator.AnimatorListener
{
    /**
     * Content is scaled to fill the entire view along both axes.
     */
    public static final int CONTENT_MODE_SCALE_AXIS_TO_FILL = 0;
    
    /**
     * Content is scaled uniformly until it fills the view.
     */
    public static final int CONTENT_MODE_SCALE_ASPECT_FILL = 1;
    
    /**
     * Content is scaled uniformly until it fits the view. This is the default
     * content mode.
     */
    public static final int CONTENT_MODE_SCALE_ASPECT_FIT = 2;
    
    /**
     * Content is centered in the view vertically and horizontally.
     */
    public static final int CONTENT_MODE_CENTER = 3;
    
    /**
     * Content is centered horizontally and positioned at the top.
     */
    public static final int CONTENT_MODE_CENTER_TOP = 4;

    /**
     * Content is centered horizontally and positioned at the bottom.
     */
    public static final int CONTENT_MODE_CENTER_BOTTOM = 5;

    /**
     * Content is centered vertically and positioned at the left.
     */
    public static final int CONTENT_MODE_CENTER_LEFT = 6;

    /**
     * Content is centered vertically and positioned at the right.
     */
    public static final int CONTENT_MODE_CENTER_RIGHT = 7;

    /**
     * Content is positioned at the top left.
     */
    public static final int CONTENT_MODE_TOP_LEFT = 8;

    /**
     * Content is positioned at the top right.
     */
    public static final int CONTENT_MODE_TOP_RIGHT = 9;

    /**
     * Content is positioned at the bottom left.
     */
    public static final int CONTENT_MODE_BOTTOM_LEFT = 10;

    /**
     * Content is positioned at the bottom right.
     */
    public static final int CONTENT_MODE_BOTTOM_RIGHT = 11;

    private static Paint borderPaint;
    private static Paint fillPaint;
    
    private SoftReference<ImageData> contentRef; // reference to cached content image
    private ImageData contentImage;
    private URL imageURL;
    private ImageRequest2 imageRequest;
    private boolean loadFailed;
    private ImageData placeholderImage;
    private int placeholderBackgroundColor;
    private byte contentMode;
    private byte placeholderContentMode;
    private byte maskType;
    private float borderWidth;
    private int borderColor;
    private Bitmap badge;
    private int badgeLocation;
    private ImageOptions imageRequestOptions;
    private Paint maskPaint;
    private ValueAnimator fadeAnimator;
    private float fadeProgress;
    private byte retryCount;
    private Matrix contentMatrix;
    private Matrix placeholderMatrix;
    
    /**
     * Initializes an image view.
     * @param context A valid context.
     */
    public ImageView(Context context)
    {
        this(context, null);
    }
    
    /**
     * Initializes an image view.
     * @param context A valid context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public ImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow()
    {
        reset();
        
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onConfigurationChanged(Configuration newConfig)
    {
        reset();
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        reset();
    }
    
    /*
     * Returns the content image if it is still referenced, or null.
     */
    private ImageData getContentImage()
    {
        SoftReference<ImageData> ref = contentRef;
        
        if (ref != null)
        {
            ImageData content = ref.get();
            
            if (content != null)
            {
                return content;
            }
        }
        
        return null;
    }
    
    /**
     * Gets the underlying image for the badge badge.
     * @return A bitmap instance.
     */
    public Bitmap getBadge()
    {
        return badge;
    }
    
    /**
     * Gets the badge position.
     * @return One of BADGE_LOCATION_TOP_LEFT (default), BADGE_LOCATION_TOP_RIGHT,
     * BADGE_LOCATION_BOTTOM_RIGHT, BADGE_LOCATION_BOTTOM_LEFT or BADGE_LOCATION_CENTER.
     */
    public int getBadgeLocation()
    {
        return badgeLocation;
    }
    
    /**
     * Gets the color that is used to draw the image border.
     */
    public int getBorderColor()
    {
        return borderColor;
    }
    
    /**
     * Gets the width of the image border.
     */
    public float getBorderWidth()
    {
        return borderWidth;
    }
    
    /**
     * Gets a value indicating how the image is scaled when it redrawn. The
     * default is CONTENT_MODE_SCALE_ASPECT_FIT.
     */
    public int getContentMode()
    {
        return contentMode;
    }
    
    /**
     * Gets the underlying image, or null.
     */
    public Bitmap getImage()
    {
        return (contentImage != null ? contentImage.getBitmap() : null);
    }
    
    /**
     * Gets the image request options that are used on requests for new content.
     */
    public ImageOptions getImageRequestOptions()
    {
        return imageRequestOptions;
    }
    
    /**
     * Gets the image URL.
     */
    public URL getImageURL()
    {
        return imageURL;
    }
    
    /**
     * Gets the mask type. The default is MASK_NONE.
     */
    public int getMaskType()
    {
        return maskType;
    }

    /**
     * Gets the color that is used to fill the background of the view where
     * placeholder is drawn. Default is 0 (no color).
     */
    public int getPlaceholderBackgroundColor()
    {
        return placeholderBackgroundColor;
    }
    
    /**
     * Gets a value indicating how the placeholder is scaled when it is
     * redrawn. The default is CONTENT_MODE_SCALE_ASPECT_FILL.
     */
    public int getPlaceholderContentMode()
    {
        return placeholderContentMode;
    }
    
    /**
     * Gets the placeholder image.
     */
    public Bitmap getPlaceholderImage()
    {
        return (placeholderImage != null ? placeholderImage.getBitmap() : null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.altarel.IMP.imagemanager.ImageRequestListener#imageRequestDidComplete(com.altarel.IMP.imagemanager.ImageRequest2, com.altarel.IMP.imagemanager.ImageData, java.lang.Throwable)
     */
    public void imageRequestDidComplete(final ImageRequest2 request, final ImageData result, final Throwable error)
    {
        post(new Runnable()
        {
            public void run()
            {
                // Only the request this view is still waiting for is applied. A completion for a
                // request that was cancelled or replaced finds imageRequest changed and is
                // dropped. The work is posted so that view state is only changed on the UI thread.
                if (imageRequest == request)
                {
                    imageRequest = null;
                    // The result is held through a soft reference only, so the memory can be
                    // reclaimed. If it is, the next draw finds no content and issues a fresh
                    // request.
                    contentRef = (result != null ? new SoftReference<ImageData>(result) : null);
                    // A failed load blocks further automatic requests in onDraw. This stops a
                    // failing URL from being requested on every frame. It is cleared only when the
                    // URL is set again, which also covers the same URL after a failure.
                    loadFailed = (error != null);
                    clearContentMatrix();
                    
                    // if content is loaded, fade it in unless requests were already repeated during a fade
                    if (result != null)
                    {
                        // retryCount counts requests issued while a fade was running. If any were
                        // made, the content is shown at once instead of starting another fade.
                        // This keeps an image that is repeatedly reloaded mid-fade from flickering
                        // through fade after fade.
                        if (retryCount >= 1)
                        {
                            // reset the counter and draw without the animation
                            retryCount = 0;
                            
                            cancelFadeAnimation();
                            invalidate();
                        }
                        else
                        {
                            startFadeAnimation();
                        }
                    }
                    else
                    {
                        // On failure or an empty result there is nothing to fade in. Any running
                        // fade is stopped so the placeholder is drawn at full alpha.
                        cancelFadeAnimation();
                        invalidate();
                    }
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationEnd(android.animation.Animator)
     */
    public void onAnimationEnd(Animator animation)
    {
        // Dropping the animator here is what ends the cross-fade. Once fadeAnimator is null,
        // onDraw uses full content alpha and stops drawing the placeholder underneath.
        cancelFadeAnimation(); // assign null to animator
    }
    
    /*
     * (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationCancel(android.animation.Animator)
     */
    public void onAnimationCancel(Animator animation)
    {
        // do nothing
    }
    
    /*
     * (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationRepeat(android.animation.Animator)
     */
    public void onAnimationRepeat(Animator animation)
    {
        // do nothing
    }
    
    /*
     * (non-Javadoc)
     * @see android.animation.ValueAnimator.AnimatorUpdateListener#onAnimationUpdate(android.animation.ValueAnimator)
     */
    public void onAnimationUpdate(ValueAnimator animation)
    {
        // The animated value runs from 0 to 1 and is read as the content alpha factor in onDraw.
        fadeProgress = (Float) animation.getAnimatedValue();
        
        invalidate();
    }
    
    /*
     * (non-Javadoc)
     * @see android.animation.Animator.AnimatorListener#onAnimationStart(android.animation.Animator)
     */
    public void onAnimationStart(Animator animation)
    {
        // do nothing
    }
    
    /*
     * (non-Javadoc)
     * @see com.altarel.IMP.ui.view.OnActionListener#cancelImageLoading()
     */
    public void cancelImageLoading()
    {
        ImageRequest2 request = imageRequest;
        
        // cancel content request, if existing
        if (request != null)
        {
            // State is cleared before the manager is asked to cancel. Any completion that still
            // arrives then fails the identity check in imageRequestDidComplete and is ignored.
            imageRequest = null;
            contentRef = null;
            loadFailed = false;
            clearContentMatrix();
            cancelFadeAnimation();
            invalidate();
            
            ImageManager.getInstance().cancelRequest(request);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onDraw(android.graphics.Canvas)
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int width =  Math.max(getWidth() - paddingLeft - getPaddingRight(), 0);
        int height =  Math.max(getHeight() - paddingTop - getPaddingBottom(), 0);
        // During a fade the content and placeholder alphas always add up to 255. For example,
        // progress 0.5 gives content 127 and placeholder 128. With no fade running, both are fully
        // opaque.
        int contentAlpha = (fadeAnimator != null ? (int) (255.0f * fadeProgress) : 255);
        int placeholderAlpha = (fadeAnimator != null ? 255 - contentAlpha : 255);
        // Only the alpha byte is tested. A color with zero alpha, such as the default 0, counts as
        // no background, whatever its RGB bits are.
        boolean fillPlaceholderBackground = ((placeholderBackgroundColor & 0xff000000) != 0);
        
        // if no content image is available, request it and hook to callback to be notified when it's been loaded
        // we check the imageRequest in addition to contentImage because we only want one request at a time
        ImageData content = getContentImage();

        // A request is started only when there is a URL, no live content, no outstanding request
        // and no earlier failure. This keeps at most one request in flight per view.
        if ((imageURL != null) && (content == null) && (imageRequest == null) && !loadFailed)
        {
            // The padded inner size is passed so the image manager can return or produce an image
            // scaled for this view.
            content = requestImage(imageURL, width, height, contentMode);
            // The result may be null when the image is not cached. The soft reference then holds
            // nothing, and the pending imageRequest stops the next draw from asking again.
            contentRef = new SoftReference<ImageData>(content);
        }
        
        // if drawn content is still the place holder (because it is not loaded or because a content
        // image existed, but is being faded in), also draw place holder
        if (((content == null) || (fadeAnimator != null)) && ((placeholderImage != null) || fillPlaceholderBackground))
        {
            // fill background with placeholder background, if set
            if (fillPlaceholderBackground)
            {
                maskPaint.setColor(placeholderBackgroundColor);
                drawRect(canvas, maskPaint, paddingLeft, paddingTop, paddingLeft + width, paddingTop + height);
            }
            
            // draw place holder, if set
            if (placeholderImage != null)
            {
                // The placeholder matrix is cached. It is rebuilt only after
                // clearPlaceholderMatrix, which runs when the placeholder image, its mode or
                // the layout changes.
                updatePlaceholderMatrix(placeholderImage, paddingLeft, paddingTop, width, height);
                drawScaledBitmap(placeholderImage.getBitmap(), placeholderMatrix, placeholderAlpha, canvas);
            }
        }
        
        // draw content image
        if ((content != null) || ((fadeAnimator != null) && (content != null)))
        {
            // The content matrix is cached and rebuilt lazily. Every change of content, mode or
            // layout clears it first.
            updateContentMatrix(content, paddingLeft, paddingTop, width, height);
            drawScaledBitmap(content.getBitmap(), contentMatrix, contentAlpha, canvas);
        }
        
        // draw border
        if (borderWidth > 0)
        {
            borderPaint.setStrokeWidth(borderWidth);
            borderPaint.setColor(borderColor);
            // The border is drawn over the whole view, padding included, because drawMask uses
            // getWidth and getHeight rather than the padded area.
            drawMask(canvas, borderPaint, maskType);
        }
        
        // draw badge
        if (badge != null)
        {
            int badgeWidth = badge.getWidth();
            int badgeHeight = badge.getHeight();
            float badgeX = paddingLeft;
            float badgeY = paddingTop;
            
            // Badge positions are computed inside the padding. For example, with width 100 and a
            // badge 20 wide, CENTER places it at paddingLeft + 40. Unknown values fall back to the
            // top-left default.
            switch (badgeLocation)
            {
                case BADGE_LOCATION_BOTTOM_LEFT:
                {
                    badgeY = paddingTop + height - badgeHeight;
                    break;
                }

                case BADGE_LOCATION_BOTTOM_RIGHT:
                {
                    badgeX = paddingLeft + width - badgeWidth;
                    badgeY = paddingTop + height - badgeHeight;
                    break;
                }

                case BADGE_LOCATION_CENTER:
                {
                    badgeX = paddingLeft + (width - badgeWidth) / 2;
                    badgeY = paddingTop + (height - badgeHeight) / 2;
                    break;
                }
                
                case BADGE_LOCATION_TOP_LEFT:
                {
                    // no op
                    break;
                }
                
                case BADGE_LOCATION_TOP_RIGHT:
                {
                    badgeX = paddingLeft + width - badgeWidth;
                    break;
                }
            }
            
            // The badge uses the content alpha, so it fades in together with the content image.
            drawBitmapAt(badge, badgeX, badgeY, contentAlpha, canvas);
        }
    }
    
    /*
     * (non-Javadoc)
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // A changed layout changes the target rectangle, so the cached content and placeholder
        // matrices must be recomputed.
        if (changed)
        {
            clearContentMatrix();
            clearPlaceholderMatrix();
            invalidate();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSize;
        int height = heightSize;
        
        // For a non-exact spec the view asks for the natural display size of the content plus
        // padding. It is raised to the suggested minimum and capped by an AT_MOST limit. Without
        // loaded content, only padding and the minimum count.
        if (widthMode != MeasureSpec.EXACTLY)
        {
            ImageData content = getContentImage();
            width = 0;
            
            if (content != null)
            {
                width += content.getDisplayWidth();
            }
            
            width += getPaddingLeft() + getPaddingRight();
            width = Math.max(width, getSuggestedMinimumWidth());
            
            if (widthMode == MeasureSpec.AT_MOST)
            {
                width = Math.min(width, widthSize);
            }
        }
        
        if (heightMode != MeasureSpec.EXACTLY)
        {
            ImageData content = getContentImage();
            height = 0;
            
            if (content != null)
            {
                height += content.getDisplayHeight();
            }
            
            height += getPaddingTop() + getPaddingBottom();
            height = Math.max(height, getSuggestedMinimumHeight());
            
            if (heightMode == MeasureSpec.AT_MOST)
            {
                height = Math.min(height, heightSize);
            }
        }

        
        setMeasuredDimension(width, height);
    }
    
    /**
     * Sets the badge bitmap. Performs a retaining assignment.
     * @param bitmap A bitmap instance.
     */
    public void setBadge(Bitmap bitmap)
    {
        // Only a reference compare is made, so setting the same bitmap again does not invalidate.
        if (bitmap != badge)
        {
            badge = bitmap;
            
            invalidate();
        }
    }
    
    /**
     * Sets the resource id for a bitmap to use as a badge.
     * @param resourceId A resource id for a valid bitmap.
     */
    public void setBadge(int resourceId)
    {
        // A resource id of 0 clears the badge instead of decoding.
        setBadge(resourceId != 0 ? BitmapFactory.decodeResource(getResources(), resourceId) : null);
    }
    
    /**
     * Sets the badge position.
     * @param location One of BADGE_LOCATION_TOP_LEFT (default), BADGE_LOCATION_TOP_RIGHT,
     * BADGE_LOCATION_BOTTOM_RIGHT, BADGE_LOCATION_BOTTOM_LEFT or BADGE_LOCATION_CENTER.
     */
    public void setBadgeLocation(int location)
    {
        // Only the five BADGE_LOCATION constants, 0 to 4, are accepted.
        if ((location < BADGE_LOCATION_TOP_LEFT) || (location > BADGE_LOCATION_CENTER))
        {
            throw new IllegalArgumentException();
        }
        
        if (location != badgeLocation)
        {
            badgeLocation = location;
            
            invalidate();
        }
    }
    
    /**
     * Sets the border color.
     */
    public void setBorderColor(int color)
    {
        if (borderColor != color)
        {
            borderColor = color;
            
            invalidate();
        }
    }
    
    /**
     * Sets the border width. Default is 0 (no border is drawn).
     */
    public void setBorderWidth(float width)
    {
        if (borderWidth != width)
        {
            borderWidth = width;
            
            invalidate();
        }
    }
    
    /**
     * Sets the border width, given a value measured in dips.
     */
    public void setBorderWidthDips(float width)
    {
        setBorderWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics()));
    }
    
    /**
     * Sets the content mode, which determines how drawn image is scaled.
     */
    public void setContentMode(int mode)
    {
        // Only the twelve CONTENT_MODE constants, 0 to 11, are accepted.
        if ((mode < CONTENT_MODE_SCALE_AXIS_TO_FILL) || (mode > CONTENT_MODE_BOTTOM_RIGHT))
        {
            throw new IllegalArgumentException();
        }
        
        if (contentMode != mode)
        {
            // contentMode is stored as a byte, which holds every valid mode value.
            contentMode = (byte) mode;
            
            clearContentMatrix();
            invalidate();
        }
    }
    
    /**
     * Sets the image. Sets the imageURL property to null.
     */
    public void setImage(Bitmap bitmap)
    {
        // onAction runs first so that an outstanding URL request cannot later replace the bitmap
        // set here.
        if (getImage() != bitmap)
        {
            cancelImageLoading();
            // contentImage keeps a strong reference to a locally set bitmap. This way the soft
            // reference alone cannot lose it, unlike content loaded from a URL.
            contentImage = (bitmap != null ? new ImageData(bitmap) : null);
            contentRef = new SoftReference<ImageData>(contentImage);
            imageURL = null;
            loadFailed = false;
            retryCount = 0;
            
            cancelFadeAnimation();
            clearContentMatrix();
            invalidate();
        }
    }
    
    /**
     * Sets the resource id for a bitmap to use as the content image. Sets
     * the imageURL property to null.
     * @param resourceId A resource id for a valid bitmap.
     */
    public void setImageResource(int resourceId)
    {
        setImage(BitmapFactory.decodeResource(getResources(), resourceId));
    }
    
    /**
     * Sets the URL for a remote content image. If there is an image download
     * in progress, it is cancelled. If the URL is the same as the existing
     * URL, however, nothing happens unless the previous load failed. Performs
     * a retaining assignment.
     */
    public void setImageURL(URL url)
    {
        // The same URL object is reloaded only after a failed load. Otherwise a repeated call does
        // nothing. The comparison is by reference, not by equals.
        if ((imageURL != url) || ((imageURL == url) && loadFailed))
        {
            cancelImageLoading();
            imageURL = url;
            contentRef = null;
            // Dropping contentImage releases any locally set bitmap, so the view shows the URL
            // image or the placeholder.
            contentImage = null;
            loadFailed = false;
            retryCount = 0;
            
            cancelFadeAnimation();
            clearContentMatrix();
            invalidate();
        }
    }
    
    /**
     * Sets the image bitmap mask type. Default is MASK_NONE.
     */
    public void setMaskType(int type)
    {
        if (maskType != type)
        {
            maskType = (byte) type;
            
            invalidate();
        }
    }
    
    /**
     * Sets the color that is used to fill the background of the view where
     * placeholder is drawn. Default is 0 (no color).
     */
    public void setPlaceholderBackgroundColor(int color)
    {
        if (placeholderBackgroundColor != color)
        {
            placeholderBackgroundColor = color;
            
            // Any running fade is stopped, so the new background is drawn fully without a partial
            // cross-fade.
            cancelFadeAnimation();
            invalidate();
        }
    }
    
    /**
     * Sets the placeholder content mode, which determines how drawn image
     * is scaled.
     */
    public void setPlaceholderContentMode(int mode)
    {
        if ((mode < CONTENT_MODE_SCALE_AXIS_TO_FILL) || (mode > CONTENT_MODE_BOTTOM_RIGHT))
        {
            throw new IllegalArgumentException();
        }
        
        if (placeholderContentMode != mode)
        {
            placeholderContentMode = (byte) mode;
            clearPlaceholderMatrix();
            invalidate();
        }
    }

    /**
     * Sets the bitmap to use as a place holder image. Performs retaining
     * assignment.
     */
    public void setPlaceholderImage(Bitmap bitmap)
    {
        if (getPlaceholderImage() != bitmap)
        {
            // A null bitmap removes the placeholder. Otherwise it is wrapped so it can be
            // positioned with the same matrix logic as content.
            placeholderImage = (bitmap != null ? new ImageData(bitmap) : null);
            
            cancelFadeAnimation();
            clearPlaceholderMatrix();
            invalidate();
        }
    }
    
    /**
     * Sets the resource id for a bitmap to use as a placeholder image.
     * @param resourceId A resource id for a valid bitmap.
     */
    public void setPlaceholderImage(int resourceId)
    {
        setPlaceholderImage(resourceId != 0 ? BitmapFactory.decodeResource(getResources(), resourceId) : null);
    }
    
    /**
     * Initializes an image view.
     * @param context A valid context.
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyle The default style to apply to this view. If 0, no style will be applied (beyond
     * what is included in the theme). This may either be an attribute resource, whose value will be
     * retrieved from the current theme, or an explicit style resource.
     */
    public ImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        // The border and fill paints are static and shared by all instances. The first constructed
        // view creates them, and onDraw changes the border paint's width and color before each
        // use.
        if (fillPaint == null)
        {
            borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setColor(0xffffffff);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setStrokeWidth(0); // hairline
            fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(0xffffffff);
            fillPaint.setStyle(Paint.Style.FILL);
        }
        
        // These defaults apply before XML attributes, and each attribute falls back to the value
        // set here.
        placeholderBackgroundColor = 0x00000000;
        contentMode = CONTENT_MODE_SCALE_ASPECT_FIT;
        placeholderContentMode = CONTENT_MODE_SCALE_ASPECT_FILL;
        maskType = MASK_NONE;
        borderWidth = 0;
        borderColor = 0xffffffff;
        imageRequestOptions = new ImageOptions();
        imageRequestOptions.setQuality(10);
        imageRequestOptions.setMode(0);
        imageRequestOptions.setSampleSize(1);
        imageRequestOptions.setRotate(false);
        
        // This paint is reused for the placeholder background, bitmaps and badge. Its color and
        // alpha are reset before each use.
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        maskPaint.setStyle(Paint.Style.FILL);
        maskPaint.setColor(0x00000000);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        
        setWillNotCacheDrawing(true);
        setDrawingCacheEnabled(false); // since we do all the drawing, we won't need caching in the parent class
        
        if (attrs != null)
        {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ImageView);
            
            try
            {
                maskType = (byte) array.getInt(R.styleable.ImageView_maskType, maskType);
                contentMode = (byte) array.getInt(R.styleable.ImageView_contentMode, contentMode);
                placeholderBackgroundColor = array.getColor(R.styleable.ImageView_placeholderBackgroundColor, placeholderBackgroundColor);
                // The border width from XML is rounded to whole pixels by getDimensionPixelSize.
                // The Java setters accept fractional widths.
                borderWidth = array.getDimensionPixelSize(R.styleable.ImageView_iv_borderWidth, (int) borderWidth);
                borderColor = array.getColor(R.styleable.ImageView_iv_borderColor, borderColor);
                
                int placeholderImageId = array.getResourceId(R.styleable.ImageView_placeholderImage, 0);
                
                if (placeholderImageId != 0)
                {
                    placeholderImage = new ImageData(BitmapFactory.decodeResource(getResources(), placeholderImageId));
                }
                
                int badgeId = array.getResourceId(R.styleable.ImageView_badge, 0);
                
                if (badgeId != 0)
                {
                    badge = BitmapFactory.decodeResource(getResources(), badgeId);
                }
                
                // some of the attributes relevant to images are defined Android-wide
                int systemImage = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0);
                
                if (systemImage != 0)
                {
                    // setImageResource sets imageURL to null, so the content given through src is
                    // a local bitmap.
                    setImageResource(systemImage);
                }
            }
            finally
            {
                // The typed array is recycled even if reading an attribute throws.
                array.recycle();
            }
        }
    }

    /*
     * Computes a transform matrix for the given transform rectangle
     * and content mode, and where the content resides within a given
     * encompassing rectangle.
     */
    private void computeImageMatrix(final int imageContentMode, final int x, final int y, final int width, final int height, final ImageData image, Matrix matrix)
    {
        // The bounds start as the raw image size. They are mapped through the matrix built so far,
        // which may already include scaling or rotation.
        RectF bounds = new RectF(0, 0, image.getWidth(), image.getHeight());
        float transX = x;
        float transY = y;
        
        // After mapping, a 90-degree orientation swaps width and height. For example, a 400x300
        // image rotated this way is placed as 300x400.
        matrix.mapRect(bounds); // get bounds but watch out for orientation which may swap width & height
        
        float imageWidth = bounds.width();
        float imageHeight = bounds.height();
        
        switch (imageContentMode)
        {                    
            case CONTENT_MODE_BOTTOM_LEFT:
            {
                transY = y + height - imageHeight;
                break;
            }

            case CONTENT_MODE_BOTTOM_RIGHT:
            {
                transX = x + width - imageWidth;
                transY = y + height - imageHeight;
                break;
            }

            // Scaling modes and CENTER use the centering translation. With width 100 and a mapped
            // image 60 wide, transX is x + 20.
            default:
            {
                // scaling modes and CONTENT_MODE_CENTER are centered
                transX = x + (width - imageWidth) / 2;
                transY = y + (height - imageHeight) / 2;
                break;
            }

            case CONTENT_MODE_CENTER_TOP:
            {
                transX = x + (width - imageWidth) / 2;
                transY = y;
                break;
            }

            case CONTENT_MODE_CENTER_BOTTOM:
            {
                transX = x + (width - imageWidth) / 2;
                transY = y + height - imageHeight;
                break;
            }

            case CONTENT_MODE_CENTER_LEFT:
            {
                transX = x;
                transY = y + (height - imageHeight) / 2;
                break;
            }

            case CONTENT_MODE_CENTER_RIGHT:
            {
                transX = x + width - imageWidth;
                transY = y + (height - imageHeight) / 2;
                break;
            }

            case CONTENT_MODE_TOP_LEFT:
            {
                // corresponds to no translation, so no op...
                break;
            }

            case CONTENT_MODE_TOP_RIGHT:
            {
                transX = x + width - imageWidth;
                break;
            }
        }
        
        // The translation is applied after scale and orientation, so the offsets are in view
        // coordinates.
        matrix.postTranslate(transX, transY);
    }
    
    /*
     * Cancels an ongoing fade operation.
     */
    private void cancelFadeAnimation()
    {
        // The listeners are removed before the animator is dropped. A cancelled animator then
        // cannot call back into this view.
        if (fadeAnimator != null)
        {
            fadeAnimator.cancel();
            fadeAnimator.removeListener(this);
            fadeAnimator.removeUpdateListener(this);
            
            fadeAnimator = null;
        }
    }
    
    /*
     * Clears the cached content transform matrix, which is computed lazily on draws.
     */
    private void clearContentMatrix()
    {
        contentMatrix = null;
    }
    
    /*
     * Clears the cached placeholder transform matrix, which is computed lazily on draws.
     */
    private void clearPlaceholderMatrix()
    {
        placeholderMatrix = null;
    }
    
    /*
     * Draws the given bitmap at the given position, with the given alpha.
     */
    private void drawBitmapAt(Bitmap image, float x, float y, int alpha, Canvas canvas)
    {
        try
        {
            // A recycled bitmap cannot be drawn, so it is skipped rather than drawn.
            if (!image.isRecycled())
            {
                maskPaint.setAlpha(alpha);
                canvas.drawBitmap(image, x, y, maskPaint);
            }
        }
        catch (Exception e)
        {
            // the bitmap may be recycled while drawing; the draw is skipped then
        }
    }
    
    /*
     * Draws the given bitmap with the given transform matrix, using the specified
     * alpha level.
     */
    private void drawScaledBitmap(Bitmap image, Matrix matrix, int alpha, Canvas canvas)
    {
        try
        {
            if (!image.isRecycled())
            {
                if (maskType == MASK_CIRCLE)
                {
                    // With the circle mask, a masked copy is created on every draw call.
                    image = applyCircleMask(image);
                }

                maskPaint.setAlpha(alpha);

                canvas.drawBitmap(image, matrix, maskPaint);
            }
        }
        catch (Exception e)
        {
            // the bitmap may be recycled while drawing; the draw is skipped then
        }
    }
    
    /*
     * Draws the specified mask of the specified width.
     */
    protected void drawMask(Canvas canvas, Paint paint, int maskType)
    {
        int width = getWidth();
        int height = getHeight();
        
        switch (maskType)
        {
            case MASK_NONE:
            {
                canvas.drawRect(0, 0, width, height, paint);
                break;
            }
            
            case MASK_CIRCLE:
            {
                // Half the stroke width is inset so a stroked circle stays inside the view. For
                // example, a 100x100 view with a 4 px stroke gives radius 48 around center 50.
                float inset = (float) paint.getStrokeWidth() / 2.0f;
                float centerX = width / 2;
                float centerY = height / 2;
                float maxRadius = Math.min(centerX - inset, centerY - inset);
                
                canvas.drawCircle(centerX, centerY, maxRadius, paint);
                break;
            }
        }
    }
    
    /*
     * Fills the given rectangle; subclasses may override to implement custom drawing.
     */
    protected void drawRect(Canvas canvas, Paint paint, int left, int top, int right, int bottom)
    {       
        canvas.drawRect(left, top, right, bottom, paint);
    }

    /*
     * Applies circle mask to given input bitmap. Returns corresponding bitmap.
     */
    private Bitmap applyCircleMask(Bitmap target)
    {
        // The output has the source size and ARGB_8888, so the area outside the circle can be
        // fully transparent.
        Bitmap output = Bitmap.createBitmap(target.getWidth(), target.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, target.getWidth(), target.getHeight());
       
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        // The radius is half the width only, so the circle fits a square image or one taller than
        // it is wide.
        canvas.drawCircle(target.getWidth() / 2, target.getHeight() / 2, target.getWidth() / 2, paint);
        // SRC_IN keeps the source pixels only where the circle was drawn. The circle's gray color
        // never appears in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(target, rect, rect, paint);

        return output;
    }

    /*
     * Asks image manager for cached image, and if not available, sets up request.
     */
    private ImageData requestImage(URL url, int width, int height, int contentMode)
    {
        int scaleMode;
        
        // View content modes are mapped to the manager's scale modes. The same numbers 0, 1 and 2
        // are passed to getTransformMatrix in the matrix update methods.
        switch (contentMode)
        {
            case CONTENT_MODE_SCALE_AXIS_TO_FILL:
            {
                scaleMode = 0;
                break;
            }
            
            case CONTENT_MODE_SCALE_ASPECT_FILL:
            {
                scaleMode = 1;
                break;
            }
            
            case CONTENT_MODE_SCALE_ASPECT_FIT:
            {
                scaleMode = 2;
                break;
            }
            
            default:
            {
                // unscaled modes request the image in its own size
                width = -1;
                height = -1;
                scaleMode = 1;
                break;
            }
        }
        
        ImageManager imageManager = ImageManager.getInstance();
        ImageData result = imageManager.getCachedImage(url, width, height, 3);
        
        if (result == null)
        {
            // count requests made while a fade is running
            if (fadeAnimator != null)
            {
                // The counter is capped at Byte.MAX_VALUE so it cannot wrap to a negative value in
                // the byte field.
                retryCount = (byte) Math.min(retryCount + 1, Byte.MAX_VALUE);
            }
            
            // This view is the listener, so imageRequestDidComplete delivers the result. The
            // returned request is kept to match the callback and to allow cancelling.
            imageRequest = imageManager.requestImage(url, width, height, scaleMode, imageRequestOptions, this);
        }
        else
        {
            // A cache hit gives new content at once, so the matrix from any earlier content must
            // not be reused.
            clearContentMatrix();
        }
        
        return result;
    }

    /*
     * Resets drawable such that it starts to draw from scratch.
     */
    private void reset()
    {
        // Only URL content is reset. A locally set bitmap is kept across detach, size and
        // configuration changes, because it could not be requested again.
        if (imageURL != null)
        {
            cancelImageLoading(); // cancels ongoing content image load if applicable, among other things
            cancelFadeAnimation();
            clearContentMatrix();
            
            // Dropping the soft reference makes the next draw request the image again, sized to
            // the current dimensions.
            contentRef = null;
        }
    }
    
    /*
     * Starts the fade-in animation.
     */
    private void startFadeAnimation()
    {
        // The fade runs from 0 to 1 over 350 ms. This view receives each frame update and the end
        // event that clears the animator.
        fadeAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        fadeAnimator.setDuration(350);
        fadeAnimator.addUpdateListener(this);
        fadeAnimator.addListener(this);
        fadeAnimator.start();
    }
    
    /**
     * Updates the matrix for scaling the content image to the fit the view.
     */
    private void updateContentMatrix(ImageData image, int x, int y, int width, int height)
    {
        if (contentMatrix == null)
        {
            switch (contentMode)
            {
                case CONTENT_MODE_SCALE_ASPECT_FIT:
                {
                    // Mode 2 matches aspect fit, 1 aspect fill and 0 axis fill, the same numbering
                    // used in requestImage.
                    contentMatrix = image.getTransformMatrix(width, height, 2);
                    break;
                }
                
                case CONTENT_MODE_SCALE_ASPECT_FILL:
                {
                    contentMatrix = image.getTransformMatrix(width, height, 1);
                    break;
                }
                
                case CONTENT_MODE_SCALE_AXIS_TO_FILL:
                {
                    contentMatrix = image.getTransformMatrix(width, height, 0);
                    break;
                }
                
                default:
                {
                    // Unscaled modes keep only the image orientation. computeImageMatrix then adds
                    // the positioning offset.
                    contentMatrix = image.getOrientationMatrix();
                    break;
                }
            }
            
            computeImageMatrix(contentMode, x, y, width, height, image, contentMatrix);
        }
    }
    
    /**
     * Updates the matrix for scaling the placholder image to fit the view.
     */
    private void updatePlaceholderMatrix(ImageData image, int x, int y, int width, int height)
    {
        if (placeholderMatrix == null)
        {
            switch (placeholderContentMode)
            {
                case CONTENT_MODE_SCALE_ASPECT_FIT:
                {
                    placeholderMatrix = image.getTransformMatrix(width, height, 2);
                    break;
                }
                
                case CONTENT_MODE_SCALE_ASPECT_FILL:
                {
                    placeholderMatrix = image.getTransformMatrix(width, height, 1);
                    break;
                }
                
                case CONTENT_MODE_SCALE_AXIS_TO_FILL:
                {
                    placeholderMatrix = image.getTransformMatrix(width, height, 0);
                    break;
                }
                
                default:
                {
                    placeholderMatrix = image.getOrientationMatrix();
                    break;
                }
            }
            
            computeImageMatrix(placeholderContentMode, x, y, width, height, image, placeholderMatrix);
        }
    }
    
    /**
     * Constant for no mask.
     */
    public static final int MASK_NONE = 0;

    /**
     * Constant for circle mask.
     */
    public static final int MASK_CIRCLE = 1;
    
    /**
     * Constant for top left badge.
     */
    public static final int BADGE_LOCATION_TOP_LEFT = 0;
    
    /**
     * Constant for top right badge.
     */
    public static final int BADGE_LOCATION_TOP_RIGHT = 1;

    /**
     * Constant for bottom right badge.
     */
    public static final int BADGE_LOCATION_BOTTOM_RIGHT = 2;
    
    /**
     * Constant for bottom left badge.
     */
    public static final int BADGE_LOCATION_BOTTOM_LEFT = 3;
    
    /**
     * Constant for centered badge.
     */
    public static final int BADGE_LOCATION_CENTER = 4;
}
