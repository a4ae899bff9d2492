/*
 * Lets the user type one line of text over a photo preview, drag it, resize it by pinch or an
 * expand handle, set its color and font, and on confirm draw it into the full-size bitmap. After
 * resume, the first global layout creates the keyboard detector, loads the preview and starts
 * watching root layout changes, each realigning the spacer views and re-centering the text box.
 * Touches pass through onTouch and handleTouch to a scale and a move detector sharing three mode
 * flags. Position is kept as layer fractions, which map directly onto the full-size render.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.curation.BitmapUtils;
import app.curation.KeyboardDetector;
import app.editor.PhotoEditorFragment;

import com.altarel.IMP.photoeditor.filters.ColorFilterAdapter;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.photoeditor.filters.OnColorFilterSelectedListener;
import com.altarel.IMP.ui.text.DownloadedFont;
import com.altarel.IMP.ui.text.DownloadedFontsManager;
import com.altarel.IMP.ui.text.FontListAdapter;
import com.altarel.IMP.ui.text.OnFontSelectedListener;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

import bd.com.robi.mydrive.R;

public class TextEditorFragment extends PhotoEditorFragment
        implements View.OnTouchListener,
                   ViewTreeObserver.OnGlobalLayoutListener,
                   View.OnLayoutChangeListener,
                   OnColorFilterSelectedListener {
    private View progressFrame;

    private FadingProgressBar progressView;

    private ImageView imageView;

    private Bitmap sourceBitmap;

    private Bitmap previewBitmap;

    private View rootView;

    private RecyclerView filterRecycler;

    private ColorFilterAdapter filterAdapter;

    private KeyboardDetector overlayHelper;

    private EditText photoText;

    /**
     * Full-area layer. Its width and height turn drag distances into bias changes, and the text
     * box margins are computed against it.
     */
    View textLayer;

    /**
     * Box holding the text. Its FrameLayout margins and size are rewritten by positionTextLayer.
     */
    View textPositioner;

    ScaleGestureDetector scaleDetector;

    GestureDetector moveDetector;

    /**
     * Set when a global layout has run after resume and cleared on pause. setSourceImage builds
     * the preview only while it is set.
     */
    private boolean isLaidOut;

    /**
     * True from the moment a scroll passes the slop, or an expand scroll begins, until the
     * matching ACTION_UP in handleTouch. While it is set, a pinch cannot begin.
     */
    private boolean isDragging;

    /**
     * True while a pinch owns the gesture. It is reset when a single-pointer event passes
     * isSinglePointerStart.
     */
    private boolean isScaling;

    /**
     * True while the gesture began on the expand icon. In that mode vertical finger travel changes
     * the size instead of moving the text.
     */
    private boolean isExpanding;

    /**
     * Divisor applied to expand scroll distance. onCreateView replaces it with a dimension
     * resource.
     */
    private float expandingFactor = 140f;

    /**
     * Pointer id that started the drag. Moves reported for any other pointer are ignored.
     */
    private int activePointerId;

    private int photoMargin = 0;

    /**
     * Size before multiplying by the image matrix scale. Every gesture clamps it to the min/max
     * range.
     */
    private float textSize = 24f;

    /**
     * Horizontal center of the text as a fraction 0..1 of the text layer width. The same fraction
     * of the source width is used when rendering.
     */
    private float horizontalBias = 0.5f;

    private float verticalBias = 0.5f;

    float maxTextSize = 40f;

    float minTextSize = 10f;

    /**
     * Raw screen point plus the bias and size captured when a drag or expand begins. Later updates
     * are computed from these rather than accumulated per event.
     */
    private float startRawX = 0f;

    private float startRawY = 0f;

    private float startHorizontalBias = 0.5f;

    private float startVerticalBias = 0.5f;

    private float startTextSize = 1f;

    /**
     * Guards the one-time division of textSize by the display scale in setSourceImage.
     */
    private boolean isTextSizeConverted;

    /**
     * Last image offset applied to the spacer views. As stored by alignOverlayToImage, it holds
     * left and top in both corners.
     */
    private Rect imageBounds = new Rect(0, 0, 0, 0);

    /**
     * Color used for the live text and for the final render.
     */
    private ColorFilterUtils.ColorFilterOption textColorOption = ColorFilterUtils.ColorFilterOption.WHITE;

    private DownloadedFontsManager fontsManager;

    /**
     * Id of the chosen font. The dialog shows it as selected, and on confirm it is resolved to a
     * name for the broadcast event.
     */
    private int selectedFontId;

    private AlertDialog fontDialog;

    private View fontSelectionView;

    private TextView currentFontView;

    /**
     * Pixel padding added to the measured text so the box leaves room around the glyphs.
     */
    private float totalPadding;
    private float totalVerticalPadding;
    private View expandIcon;

    /**
     * Calculates new offset for overlay view based on a change in layout of the image view
     */
    private void alignOverlayToImage() {
        // The image is taken as centered in the view. Its displayed size is the intrinsic size
        // times the matrix scale, and the leftover space is split evenly. Example: a 1080-wide
        // view showing a 700-wide drawable at scale 1.0 gives width 700 and left (1080 - 700) / 2
        // = 190.
        float[] matrixValues = new float[9];
        imageView.getImageMatrix().getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];
        float scaleY = matrixValues[Matrix.MSCALE_Y];
        int width = Math.round(imageView.getDrawable().getIntrinsicWidth() * scaleX);
        int height = Math.round(imageView.getDrawable().getIntrinsicHeight() * scaleY);
        int left = (imageView.getWidth() - width) / 2;
        int top = (imageView.getHeight() - height) / 2;

        // Constraints are rebuilt only when the offset differs from the stored one. Because
        // imageBounds repeats left and top as right and bottom, an unchanged offset skips the
        // work.
        if (left != imageBounds.left || top != imageBounds.top ||
            left != imageBounds.right || top != imageBounds.bottom) {

            ConstraintSet constraints = new ConstraintSet();
            constraints.clone((ConstraintLayout) rootView);
            // The same offset goes to opposite sides, and the vertical spacers also get
            // photoMargin, so the overlay region matches the centered image.
            applyImageSpaceConstraints(constraints, left, top + photoMargin, left, top + photoMargin);
            imageBounds = new Rect(left, top, left, top);
            constraints.applyTo((ConstraintLayout) rootView);
            // Reapplies the size because the display scale may have changed with the layout.
            photoText.setTextSize(textSize * scaleX);
        }
    }

    /**
     * Start/end spacers get widths and top/bottom spacers get heights; these bound the overlay
     * region inside the constraint layout.
     */
    private void applyImageSpaceConstraints(ConstraintSet constraints, int left, int top, int right, int bottom) {
        constraints.constrainWidth(R.id.imageSpaceStart, left);
        constraints.constrainWidth(R.id.imageSpaceEnd, right);
        constraints.constrainHeight(R.id.imageSpaceTop, top);
        constraints.constrainHeight(R.id.imageSpaceBottom, bottom);
    }

    /**
     * Positions the text view from its bias and its measured bounds
     */
    private void positionTextLayer() {
        Rect bounds = measureTextBounds();

        // Margins center the box on the bias point. Example: a 1000 px layer, bias 0.5 and a 200
        // px box give left 400 and right 1000 - 200 - 400 = 400.
        int left = Math.round(
            textLayer.getWidth() * horizontalBias - (float)bounds.width() / 2f);
        int top = Math.round(
            textLayer.getHeight() * verticalBias - (float)bounds.height() / 2f);
        int right = textLayer.getWidth() - bounds.width() - left;
        int bottom = textLayer.getHeight() - bounds.height() - top;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) textPositioner.getLayoutParams();
        // Params are reassigned only when a margin changes, so a layout pass that leaves the text
        // in place does not set them again.
        if (params.leftMargin != left || params.rightMargin != right ||
            params.topMargin != top || params.bottomMargin != bottom) {

            params.leftMargin = left;
            params.topMargin = top;
            params.rightMargin = right;
            params.bottomMargin = bottom;
            params.width = bounds.width();
            params.height = bounds.height();

            textPositioner.setLayoutParams(params);
        }
    }

    /**
     * Width in pixels at the on-screen size, which is textSize times the image matrix scale,
     * converted from sp. When the text is empty the hint is measured instead, so the box still
     * fits the placeholder.
     */
    private float measureTextWidth() {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        float[] matrixValues = new float[9];

        imageView.getImageMatrix().getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];

        paint.setTextSize(spToPixels(textSize * scaleX, getContext()));
        paint.setTypeface(photoText.getTypeface());

        String text = photoText.getText().toString();
        if (!IMPUtil.isNotEmpty(text) && photoText.getHint() != null) {
            text = photoText.getHint().toString();
        }

        return paint.measureText(text);
    }

    /**
     * Line height in pixels from the font metrics, bottom minus top, at the same on-screen size
     * and typeface used for the width.
     */
    private int measureTextHeight() {
        Paint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        float[] matrixValues = new float[9];

        imageView.getImageMatrix().getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];

        paint.setTextSize(spToPixels(textSize * scaleX, getContext()));
        paint.setTypeface(photoText.getTypeface());

        Paint.FontMetrics metrics = paint.getFontMetrics();
        return Math.round(metrics.bottom - metrics.top);
    }

    /**
     * Measured text plus padding, but never smaller than the positioner's current laid-out size.
     * Since the result also becomes the positioner's size, a box already larger than its text
     * keeps its size.
     */
    private Rect measureTextBounds() {
        Rect textRect = new Rect(0, 0, 0, 0);

        int actualTextWidth = Math.round(measureTextWidth() + totalPadding);
        int actualTextHeight = Math.round(measureTextHeight() + totalVerticalPadding);

        textRect.right = Math.max(textPositioner.getWidth(), actualTextWidth);
        textRect.bottom = Math.max(textPositioner.getHeight(), actualTextHeight);
        return textRect;
    }

    /**
     * Builds the detectors that handleTouch feeds. Each size change is clamped to the min/max
     * range and reapplied through the image scale.
     */
    private void setupGestureDetectors() {
        float originalTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        float touchSlop = originalTouchSlop;

        scaleDetector =
            new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (isScaling) {
                        // Pinch multiplies the size by the per-event factor, so changes compound.
                        // Two events at 1.1 turn 20 into 24.2 before clamping.
                        textSize = Math.max(minTextSize, Math.min(maxTextSize, textSize * detector.getScaleFactor()));

                        float[] matrixValues = new float[9];
                        imageView.getImageMatrix().getValues(matrixValues);
                        float scaleX = matrixValues[Matrix.MSCALE_X];
                        photoText.setTextSize(textSize * scaleX);
                    }
                    return isScaling;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    if (!isDragging) {
                        isScaling = true;
                    }
                    return isScaling;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            });

        GestureDetector expandDetector = new GestureDetector(
            getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    float initSize = textSize;
                    // distanceY is the change since the previous event, positive when the finger
                    // moves up. The text grows by distanceY / expandingFactor of its current size.
                    float newSize = initSize * ((0f + distanceY) / expandingFactor + 1);
                    textSize = Math.max(minTextSize, Math.min(maxTextSize, newSize));

                    float[] matrixValues = new float[9];
                    imageView.getImageMatrix().getValues(matrixValues);
                    float scaleX = matrixValues[Matrix.MSCALE_X];
                    photoText.setTextSize(textSize * scaleX);
                    return super.onScroll(e1, e2, distanceX, distanceY);
                }
            });

        moveDetector = new GestureDetector(
            getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    // In expand mode, the first scroll captures the start point, bias and size. It
                    // also clears focus so the EditText does not keep the gesture.
                    if (isExpanding) {
                        if (!isDragging) {
                            isDragging = true;
                            activePointerId = e2.getPointerId(e2.getActionIndex());
                            startRawX = e1.getRawX();
                            startRawY = e1.getRawY();
                            startHorizontalBias = horizontalBias;
                            startVerticalBias = verticalBias;
                            startTextSize = textSize;

                            photoText.clearFocus();
                        }

                        // A matching e1 raw Y confirms the scroll belongs to the gesture that
                        // started the expand. Size scales from the starting size: moving up 250 px
                        // doubles it, moving down 125 px halves it, then clamping applies.
                        if (startRawY == e1.getRawY() && isDragging && activePointerId == e2.getPointerId(e2.getActionIndex())) {
                            float initSize = startTextSize;
                            float newSize = initSize * ((startRawY - e2.getRawY()) / 250f + 1);
                            textSize = Math.max(minTextSize, Math.min(maxTextSize, newSize));

                            float[] matrixValues = new float[9];
                            imageView.getImageMatrix().getValues(matrixValues);
                            float scaleX = matrixValues[Matrix.MSCALE_X];

                            photoText.setTextSize(textSize * scaleX);
                        }
                    }

                    // Plain move mode runs only when no pinch is active or in progress.
                    if (!isScaling && !scaleDetector.isInProgress() && !isExpanding) {
                        float deltaX = e1.getRawX() - e2.getRawX();
                        float deltaY = e1.getRawY() - e2.getRawY();

                        if (!isDragging && e1.getPointerCount() == 1 && e2.getPointerCount() == 1) {
                            float dragDistance = deltaX * deltaX + deltaY * deltaY;
                            // A drag starts only for single-pointer events. Its squared distance
                            // must exceed the squared touch slop and stay below 25000 times it,
                            // roughly 1 to 158 slops. With a 24 px slop that is 576 to 14,400,000
                            // squared pixels.
                            if (dragDistance > touchSlop * touchSlop && dragDistance < touchSlop * touchSlop * 25000) {
                                isDragging = true;
                                activePointerId = e2.getPointerId(e2.getActionIndex());
                                startRawX = e1.getRawX();
                                startRawY = e1.getRawY();
                                startHorizontalBias = horizontalBias;
                                startVerticalBias = verticalBias;

                                photoText.clearFocus();
                            }
                        }

                        // New position is the start bias plus finger travel over the layer size,
                        // clamped to 0..1. Example: start 0.5 on a 1000 px layer, finger 200 px
                        // right, gives 0.7. A new layout is then requested.
                        if (isDragging && activePointerId == e2.getPointerId(e2.getActionIndex())) {
                            horizontalBias = Math.max(0f,
                                                      Math.min(1f, startHorizontalBias + (e2.getRawX() - startRawX) / textLayer.getWidth()));
                            verticalBias = Math.max(0f,
                                                    Math.min(1f, startVerticalBias + (e2.getRawY() - startRawY) / textLayer.getHeight()));

                            textLayer.requestLayout();
                        }
                        // Move mode consumes the scroll even before the slop is passed. Expand
                        // mode falls through to false.
                        return true;
                    }
                    return false;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // A tap that never became a drag focuses the text and opens the keyboard.
                    if (!isDragging) {
                        photoText.requestFocus();
                        showSoftKeyboard(photoText, 0);
                        return true;
                    }
                    return super.onSingleTapUp(e);
                }
            });
    }

    /**
     * Converts sp to pixels with the display metrics, so the user's font scale applies. At a
     * scaled density of 2, 12 sp becomes 24 px.
     */
    public static float spToPixels(float sp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /**
     * Requests the soft keyboard with SHOW_FORCED for the given view and replaces the color list
     * with the font row.
     */
    public final void showSoftKeyboard(View focusedView, int flags) {
        ((InputMethodManager) getActivity().getSystemService(Context
                                                                 .INPUT_METHOD_SERVICE)).showSoftInput(focusedView, InputMethodManager.SHOW_FORCED);
        filterRecycler.setVisibility(View.GONE);
        fontSelectionView.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse of showSoftKeyboard: it hides the keyboard through the root view's window token and
     * brings back the color list.
     */
    public final void hideEditor() {
        ((InputMethodManager) getActivity().getSystemService(Context
                                                                 .INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        filterRecycler.setVisibility(View.VISIBLE);
        fontSelectionView.setVisibility(View.GONE);
    }

    /**
     * Runs after the first global layout and on each root layout change, and does nothing until a
     * drawable is shown. overlayHelper already exists by then, because the layout listener is
     * added only after onGlobalLayout creates it.
     */
    private void refreshLayout() {
        if (imageView == null || imageView.getDrawable() == null) {
            return;
        }

        if (overlayHelper.isKeyboardOpen()) {
            filterRecycler.setVisibility(View.GONE);
            fontSelectionView.setVisibility(View.VISIBLE);
        } else {
            filterRecycler.setVisibility(View.VISIBLE);
            fontSelectionView.setVisibility(View.GONE);
        }

        // Alignment runs first so the spacer constraints are current when the text box margins are
        // recomputed.
        alignOverlayToImage();
        positionTextLayer();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.photo_text_view, container, false);
        rootView.setClickable(true);

        progressFrame = rootView.findViewById(R.id.progress_frame);
        progressView = (FadingProgressBar) rootView.findViewById(R.id.progress_view);

        TextView editorTitle = (TextView) rootView.findViewById(R.id.editor_title_view);
        editorTitle.setText(R.string.colors_editor_title);

        // The default font is selected at start. Its id and name seed the dialog selection and the
        // current-font label.
        fontsManager = new DownloadedFontsManager(getContext());
        selectedFontId = fontsManager.getDefaultFont().getId();

        fontSelectionView = rootView.findViewById(R.id.rt_text_tool_font_selection);
        currentFontView = (TextView) rootView.findViewById(R.id.rt_text_tool_current_font);
        currentFontView.setText(fontsManager.getDefaultFont().getName());
        currentFontView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its list are rebuilt on each click. Nothing happens once the
                // fragment has no context.
                Context ctx = getContext();
                if (ctx == null) {
                    return;
                }
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
                View customView = getLayoutInflater().inflate(R.layout.font_selection_dialog, null);
                dialogBuilder.setView(customView);
                dialogBuilder.setTitle(ctx.getResources().getString(R.string.rt_photo_editor_fonts));

                RecyclerView fontRecycler =
                    (RecyclerView) customView.findViewById(R.id.font_selection_recycler);
                FontListAdapter fontListAdapter =
                    new FontListAdapter(fontsManager.getFonts(), ctx, selectedFontId, new OnFontSelectedListener() {
                        @Override
                        public void onFontSelected(DownloadedFont font) {
                            photoText.setTypeface(font.getTypeface());
                            // fontDialog is set from show() below, which returns before a font can
                            // be picked.
                            fontDialog.cancel();
                            selectedFontId = font.getId();
                            currentFontView.setText(font.getName());
                        }
                    });
                fontRecycler.setAdapter(fontListAdapter);
                fontRecycler.setLayoutManager(new LinearLayoutManager(ctx));
                fontDialog = dialogBuilder.show();
            }
        });

        rootView.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoEditor.onEditResultCancel();
            }
        });
        hideButtonsExceptConfirm(rootView);

        rootView.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Progress is shown and the button disabled before the render thread starts, so a
                // second tap cannot start another render.
                setProgressVisible(true);
                v.setEnabled(false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Renders at the source bitmap's full size off the UI thread. Any
                        // exception is caught and passed on with a null bitmap.
                        Bitmap updatedImage = null;
                        Exception error = null;
                        try {
                            TextPaint paint =
                                new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                            paint.setColor(ColorFilterUtils.ColorFilterOption.getSwatchColor(textColorOption
                                                                                                                     ));

                            // Ratio of source pixels to preview pixels, applied to the size so the
                            // text covers the same share of the image. Example: a 4000 px wide
                            // source shown from a 1000 px preview gives 4.
                            float scale =
                                sourceBitmap.getWidth() / (float) imageView.getDrawable
                                    ().getIntrinsicWidth();
                            float textSize = spToPixels(TextEditorFragment.this.textSize * scale, getContext());
                            paint.setTextSize(textSize);
                            paint.setTypeface(photoText.getTypeface());

                            String text = photoText.getText().toString();
                            float actualTextWidth = paint.measureText(text);

                            updatedImage =
                                Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight


                                    (), sourceBitmap.getConfig());
                            Canvas canvas = new Canvas(updatedImage);

                            canvas.drawBitmap(sourceBitmap, 0, 0, new Paint());

                            // x centers the measured text on the horizontal bias. y puts the
                            // baseline half a text size below the vertical bias point, then lifts
                            // it by half the descent. Example: a 2000 px tall source, bias 0.5 and
                            // size 100 give 1050 minus descent/2.
                            float x = sourceBitmap.getWidth() * horizontalBias - actualTextWidth / 2f;
                            float y = sourceBitmap.getHeight() * verticalBias + textSize / 2f;

                            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                            y -= fontMetrics.descent / 2f;

                            canvas.drawText(text, 0, text.length(), x, y, paint);
                        } catch (Exception ex) {
                            error = ex;
                        }

                        // Color and font name go to the broadcast event even when rendering
                        // failed. The result is delivered on the UI thread and dropped if the
                        // editor is gone by then.
                        if (photoEditor != null) {
                            photoEditor.getBroadcastEvent().setTextColor(textColorOption);
                            photoEditor.getBroadcastEvent().setTextFont(fontsManager.getFontById(selectedFontId).getName());

                            final Bitmap resultBitmap = updatedImage;
                            final Exception resultError = error;
                            photoEditor.postOnUI(new Runnable() {
                                @Override
                                public void run() {
                                    hideEditor();
                                    if (photoEditor != null) {
                                        photoEditor.onEditResult(resultBitmap, resultError);
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        });

        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        photoText = (EditText) rootView.findViewById(R.id.photo_text);
        textLayer = rootView.findViewById(R.id.text_layout_layer);
        textPositioner = rootView.findViewById(R.id.text_layout_positioning);

        setupFilterList(rootView);
        setProgressVisible(true);

        // Dimension resources override the field defaults. The paddings are rounded to whole
        // pixels.
        photoMargin = Math.round(getResources().getDimension(R.dimen.rt_photo_editor_photo_margin));
        totalPadding = Math.round(getResources().getDimension(R.dimen.rt_photo_editor_text_total_padding));
        totalVerticalPadding = Math.round(getResources().getDimension(R.dimen.rt_photo_editor_text_total_vertical_padding));
        expandingFactor = getResources().getDimension(R.dimen.rt_photo_editor_text_expanding_factor);
        maxTextSize = getResources().getDimension(R.dimen.rt_photo_editor_max_text_size);
        minTextSize = getResources().getDimension(R.dimen.rt_photo_editor_min_text_size);
        textSize = getResources().getDimension(R.dimen.Spec12pt);
        // Cleared so setSourceImage divides the fresh resource size once.
        isTextSizeConverted = false;
        expandIcon = rootView.findViewById(R.id.textExpandIcon);

        // One listener serves four views; onTouch tells them apart by identity.
        photoText.setOnTouchListener(this);
        textLayer.setOnTouchListener(this);
        imageView.setOnTouchListener(this);
        expandIcon.setOnTouchListener(this);
        setupGestureDetectors();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (fontsManager != null) {
            // Frees the fonts manager with the view that used it.
            fontsManager.release();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (filterAdapter != null) {
            // Detaches this fragment from the color adapter so no selections reach it after
            // detach.
            filterAdapter.setListener(null);
        }
    }

    /**
     * Runs on global layouts of the image view while resumed, until setSourceImage removes the
     * listener. It creates a new keyboard detector, then posts the image load to run after the
     * current pass. Only then does it start listening for root layout changes.
     */
    @Override
    public void onGlobalLayout() {
        isLaidOut = true;
        overlayHelper = new KeyboardDetector(rootView);

        if (photoEditor != null) {
            photoEditor.postOnUI(new Runnable() {
                @Override
                public void run() {
                    if (photoEditor != null) {
                        setSourceImage(photoEditor.getBitmap());

                        rootView.addOnLayoutChangeListener(TextEditorFragment.this);
                        refreshLayout();
                    }
                }
            });
        }
    }

    /**
     * Any bounds change of the root view, such as one caused by the keyboard, re-syncs the toolbar
     * rows, alignment and text position.
     */
    @Override
    public void onLayoutChange(
        View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        refreshLayout();
    }

    /**
     * Both listeners are removed so no layout callbacks reach a paused fragment. With isLaidOut
     * false, a later showBitmap only stores the bitmap.
     */
    @Override
    public void onPause() {
        super.onPause();
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        rootView.removeOnLayoutChangeListener(this);
        isLaidOut = false;
    }

    /**
     * Loading restarts on resume through onGlobalLayout.
     */
    @Override
    public void onResume() {
        super.onResume();
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * A touch on the image closes an open keyboard; otherwise it drives pinch resizing. Only the
     * text and the expand icon reach handleTouch. Other views, such as the text layer, return
     * false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (!isDragging && view == imageView) {
            if (overlayHelper.isKeyboardOpen()) {
                photoText.clearFocus();
                hideEditor();
                return true;
            } else {
                return scaleDetector.onTouchEvent(event);
            }
        }
        if (view != photoText && view != expandIcon) {
            return false;
        }
        return handleTouch(event, view);
    }

    /**
     * Returns false while the keyboard is open, leaving the touch to the EditText for normal
     * editing.
     */
    private boolean handleTouch(MotionEvent event, View draggedView) {
        int type = event.getActionMasked();

        // Clears a leftover pinch state when a single-pointer event passes isSinglePointerStart.
        if (isSinglePointerStart(event)) {
            isScaling = false;
        }

        // A new gesture starts outside expand mode. It is set again below if the expand icon is
        // touched.
        if (type == MotionEvent.ACTION_DOWN && !isDragging) {
            isExpanding = false;
        }

        // A drag or expand ends by clearing both flags before the up event reaches the move
        // detector, so that detector finishes in its idle state.
        if (!isScaling && isDragging && type == MotionEvent.ACTION_UP) {
            isDragging = false;
            isExpanding = false;
            return moveDetector.onTouchEvent(event);
        }

        if (!overlayHelper.isKeyboardOpen()) {
            if (!isDragging) {
                // When not dragging, a touch on the expand icon enters expand mode. Any other
                // touch goes to the pinch detector first.
                if (draggedView == expandIcon && !isScaling && !scaleDetector.isInProgress()) {
                    isExpanding = true;
                    moveDetector.onTouchEvent(event);
                } else {
                    scaleDetector.onTouchEvent(event);
                }
            }

            // Ongoing drags and single-pointer touches go on to the move detector. The event is
            // consumed whenever the keyboard is closed.
            if (isDragging || (!isScaling && !scaleDetector.isInProgress() && event.getPointerCount() == 1)) {
                moveDetector.onTouchEvent(event);
            }
            return true;
        }
        return false;
    }

    /**
     * With one pointer, passes events whose action bits all lie within UP, POINTER_UP or CANCEL.
     * ACTION_DOWN (0) passes each test, so a fresh one-finger touch also counts.
     */
    private boolean isSinglePointerStart(MotionEvent event) {

        return event.getPointerCount() == 1 && (hasActionFlag(event, MotionEvent.ACTION_UP) ||
                                                hasActionFlag(event, MotionEvent.ACTION_POINTER_UP) ||
                                                hasActionFlag(event, MotionEvent.ACTION_CANCEL));
    }

    /**
     * True when every bit of the action is also set in actionFlag. Example: with ACTION_CANCEL
     * (3), actions 0, 1, 2 and 3 pass.
     */
    private boolean hasActionFlag(MotionEvent event, int actionFlag) {
        return (event.getAction() | actionFlag) == actionFlag;
    }

    /**
     * Bitmaps from the editor replace the source. The preview is rebuilt only while laid out.
     */
    @Override
    public void showBitmap(Bitmap bitmap, boolean showNow) {
        setSourceImage(bitmap);
    }

    /**
     * Keeps the full-size bitmap for export and shows a preview from BitmapUtils.scaleToFit sized
     * to 70% of the view's width and height. A null bitmap is ignored. Removing the global layout
     * listener ends the onGlobalLayout loading cycle.
     */
    private void setSourceImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        sourceBitmap = bitmap;

        if (!isLaidOut) {
            return;
        }

        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        int width = (int) ((float) imageView.getWidth() * 0.7f);
        int height = (int) ((float) imageView.getHeight() * 0.7f);
        previewBitmap = BitmapUtils.scaleToFit(sourceBitmap, width, height);
        int bitmapWidth = previewBitmap.getWidth();
        int bitmapHeight = previewBitmap.getHeight();

        imageView.setImageBitmap(previewBitmap);

        float[] matrixValues = new float[9];
        imageView.getImageMatrix().getValues(matrixValues);
        float scaleX = matrixValues[Matrix.MSCALE_X];

        // The starting size from resources is divided once by the display scale. Every later
        // use multiplies by scaleX, so the text first appears at the resource size on screen. The
        // check avoids dividing by zero before the matrix is set.
        if (scaleX != 0f && !isTextSizeConverted) {
            textSize /= scaleX;
            isTextSizeConverted = true;
        }

        setProgressVisible(false);
    }

    private void setProgressVisible(boolean visible) {
        // The frame and the progress bar's show/hide animation switch together.
        progressFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            progressView.show();
        } else {
            progressView.hide();
        }
    }

    /**
     * Horizontal list of color swatches. This fragment is its listener, so a pick reaches
     * onColorFilterSelected.
     */
    private void setupFilterList(View rootView) {
        filterRecycler = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        LinearLayoutManager layout =
            new LinearLayoutManager(rootView.getContext(), RecyclerView.HORIZONTAL, false);

        filterRecycler.setLayoutManager(layout);

        filterAdapter = new ColorFilterAdapter(true);
        filterAdapter.setListener(this);
        filterRecycler.setAdapter(filterAdapter);
    }

    @Override
    public void onColorFilterSelected(ColorFilterUtils.ColorFilterOption option) {
        // Stores the option for the final render and tints the live text with its swatch color.
        textColorOption = option;
        photoText.setTextColor(ColorFilterUtils.ColorFilterOption.getSwatchColor(option));
    }
}
