/*
 * Hosts the drawing step of the photo editor, where the user marks up the current picture with
 * pens, blur or shapes, in a chosen colour. The editor's bitmap arrives through showBitmap or,
 * after the first layout pass, through onGlobalLayout. Both routes reach updatePreview, which
 * builds a scaled preview and tells markupView where the picture sits on screen. Tool buttons, the
 * size slider and the colour list all go through applyPenStyle to configure markupView. Confirm
 * renders the drawing onto a full-resolution bitmap on a background thread and hands it back to
 * the editor on the UI thread. The undo and redo buttons track markupView's history through the
 * listener callback.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.curation.BitmapUtils;
import app.editor.PhotoEditorFragment;

import com.altarel.IMP.eventtracker.PhotoEditorEvent;
import com.altarel.IMP.photoeditor.filters.ColorFilterAdapter;
import com.altarel.IMP.photoeditor.filters.ColorFilterUtils;
import com.altarel.IMP.photoeditor.filters.OnColorFilterSelectedListener;
import com.altarel.IMP.photoeditor.markup.MarkupToolType;
import com.altarel.IMP.photoeditor.markup.MarkupView;
import com.altarel.widget.FadingProgressBar;

import bd.com.robi.mydrive.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The fragment is its own listener three times over: for layout passes (registered in onResume),
 * for colour picks (given to the adapter) and for undo/redo state (given to markupView).
 */
public class MarkupFragment extends PhotoEditorFragment
                            implements ViewTreeObserver.OnGlobalLayoutListener, OnColorFilterSelectedListener, MarkupView.UndoRedoListener
{
    private View progressFrame;
    private FadingProgressBar progressView;
    private ImageView imageView;
    
    // The full-resolution bitmap being edited
    private Bitmap sourceBitmap;

    // A smaller copy of the bitmap used for display purpose
    private Bitmap previewBitmap;
    
    // Whether we have already laid out controls
    private boolean layoutReady;
    
    /**
     * The current pen colour, combined with penAlpha in colorWithAlpha; it starts as WHITE and
     * onColorFilterSelected replaces it.
     */
    private ColorFilterUtils.ColorFilterOption colorFilterOption = ColorFilterUtils.ColorFilterOption.WHITE;
    private RecyclerView filterList;
    private ColorFilterAdapter filterAdapter;
    private MarkupView  markupView;
    /**
     * Stroke width for the active tool; each tool button resets it to a preset, and the slider can
     * override it afterwards.
     */
    private int penSize = 3;
    private int penAlpha = (int) (1.0 * 255);        // alpha chanel
    private SeekBar sizeSeekBar;
    private ImageButton undoButton;
    private ImageButton redoButton;
    /**
     * applyPenStyle configures whichever tool this field names, so it must be assigned before that
     * method is called.
     */
    private MarkupToolType toolType = MarkupToolType.SOLID;
    /**
     * Filled in onCreateView so that selectTool can mark only the active tool's button as
     * selected.
     */
    private Map<MarkupToolType, ImageButton> toolButtons;

    /**
     * Counts tool, undo and redo clicks; these are handed to the editor's broadcast event when the
     * edit is confirmed.
     */
    private PhotoEditorEvent.MarkupCounts eventTracker = new PhotoEditorEvent.MarkupCounts();
    /**
     * Called once during setup and again from onStateChanged, so the buttons follow markupView's
     * history.
     */
    private void updateUndoRedoButtons()
    {
        undoButton.setEnabled(markupView.canUndo());
        redoButton.setEnabled(markupView.canRedo());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View returnValue = inflater.inflate(R.layout.markup_view, container, false);

        // Make sure nobody clicks through this view
        returnValue.setClickable(true);
        progressFrame = returnValue.findViewById(R.id.progress_frame);
        progressView = returnValue.findViewById(R.id.progress_view);
        markupView = returnValue.findViewById(R.id.markup_drawing_canvase);

        // Hook up the cancel button
        returnValue.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Simply, cancel!
                photoEditor.onEditResultCancel();
            }
        });

        hideButtonsExceptConfirm(returnValue);

        // Confirm ...
        returnValue.findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The progress overlay is shown and the button disabled before the work starts, so
                // further taps on confirm do nothing; nothing here re-enables it.
                setProgressVisible(true);
                v.setEnabled(false);
                // Full-resolution rendering runs off the UI thread; the bitmap or exception comes
                // back through postOnUI.
                Thread saveThread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Bitmap bitmap = null;
                        Exception exception = null;

                        try{
                            // Takes the region from (0,0) to the source's full width and height as
                            // the surface the drawing is rendered onto.
                            bitmap = BitmapUtils.cropRegion(sourceBitmap,
                                    0,
                                    0,
                                    sourceBitmap.getWidth(),
                                    sourceBitmap.getHeight());
                            bitmap = setDrawingBitmap(bitmap);
                        }
                        catch (Exception e){
                            // A failure in either step is kept and forwarded to onEditResult,
                            // along with whatever bitmap had been assigned by then.
                            exception = e;
                        }

                        // photoEditor is checked before use here and checked again inside the
                        // posted runnable, on the UI thread.
                        if(photoEditor != null){
                            photoEditor.getBroadcastEvent().addMarkupCounts(eventTracker);

                            final Bitmap finalBitmap = bitmap;
                            final Exception finalException = exception;
                            photoEditor.postOnUI(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(photoEditor != null){
                                        photoEditor.onEditResult(finalBitmap, finalException);
                                    }
                                }
                            });
                        }
                    }
                });
                saveThread.start();
            }
        });

        this.imageView = (ImageView) returnValue.findViewById(R.id.imageView);

        setupFilterList(returnValue);

        // Stays visible until updatePreview has set up the preview and clip rectangle.
        setProgressVisible(true);

        // Size slider
        View sizeView = returnValue.findViewById(R.id.size_slider);
        sizeSeekBar = (SeekBar)sizeView.findViewById(R.id.seek_bar);

        TextView penSizeText = (TextView)sizeView.findViewById(R.id.type_text);
        penSizeText.setText(R.string.collage_borders_editor_size);

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only drags by the user change the pen; the programmatic setProgress in
                // selectTool reports fromUser as false and is ignored.
                if(fromUser){

                    // The slider progress is used directly as the pen width, with a floor of 1.
                    // Example: progress 7 gives width 7 and progress 0 gives width 1.
                    // selectTool writes penSize straight into the slider, so after picking a tool
                    // the slider shows the stroke width it represents.
                    penSize = Math.max(1, progress);

                    applyPenStyle(penSize, colorFilterOption, penAlpha);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {

            }
        });

        // 初始化各个画笔类型的响应事件
        ImageButton penType1Button = (ImageButton)returnValue.findViewById(R.id.pen_type_1);
        ImageButton penType2Button = (ImageButton)returnValue.findViewById(R.id.pen_type_2);
        ImageButton penTypeBlurButton = (ImageButton)returnValue.findViewById(R.id.pen_type_blur);
        ImageButton toolRectangle = (ImageButton)returnValue.findViewById(R.id.tool_shape_rectangle);
        ImageButton toolCircle = (ImageButton)returnValue.findViewById(R.id.tool_shape_circle);

        toolButtons = new HashMap<>();
        toolButtons.put(MarkupToolType.SOLID, penType1Button);
        toolButtons.put(MarkupToolType.TRANSPARENT, penType2Button);
        toolButtons.put(MarkupToolType.BLUR, penTypeBlurButton);
        toolButtons.put(MarkupToolType.SQUARE, toolRectangle);
        toolButtons.put(MarkupToolType.CIRCLE, toolCircle);

        // Matches the SOLID default of toolType; selectTool at the end of this method applies that
        // tool fully.
        penType1Button.setSelected(true);
        penType1Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tool button writes its preset before selectTool, because selectTool reads
                // both fields. The presets are: solid 3 and opaque, transparent 12 at half alpha
                // ((int)(0.5*255) is 127), blur 20 and opaque, shapes 8 and opaque.
                penSize = 3;
                penAlpha = (int) (1.0 * 255); 
                selectTool(MarkupToolType.SOLID);
                eventTracker.incrementPenRegularCount();
            }
        });

        penType2Button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                penSize = 12;
                penAlpha = (int) (0.5 * 255);
                selectTool(MarkupToolType.TRANSPARENT);
                eventTracker.incrementPenTransparentCount();
            }
        });

        penTypeBlurButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                penSize = 20;
                penAlpha = (int) (1.0 * 255);
                selectTool(MarkupToolType.BLUR);
                eventTracker.incrementPenBlurCount();
            }
        });

        toolRectangle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                penSize = 8;
                penAlpha = (int) (1.0 * 255);
                selectTool(MarkupToolType.SQUARE);
                eventTracker.incrementShapeSquareCount();
            }
        });

        toolCircle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                penSize = 8;
                penAlpha = (int) (1.0 * 255);
                selectTool(MarkupToolType.CIRCLE);
                eventTracker.incrementShapeCircleCount();
            }
        });

        undoButton = (ImageButton)returnValue.findViewById(R.id.btn_undo);
        redoButton = (ImageButton)returnValue.findViewById(R.id.btn_redo);
        // Registers for markupView's state callbacks; the call that follows sets the initial
        // enabled state before anything is drawn.
        markupView.setUndoRedoStateChangeHandler(this);
        updateUndoRedoButtons();

        undoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                markupView.undo();
                eventTracker.incrementUndoCount();
            }
        });

        redoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                markupView.redo();
                eventTracker.incrementRedoCount();
            }
        });

        // Applies the SOLID preset as the starting configuration, pushing size 3 to the slider and
        // the opaque white colour to markupView.
        selectTool(MarkupToolType.SOLID);
        markupView.setResizeIcon(getResources().getDrawable(R.drawable.icn_expand));
        markupView.setRotateIcon(getResources().getDrawable(R.drawable.icn_rotate));
        return returnValue;
    }

    @Override
    public void onDetach()
    {
        // Detaching drops both registrations, so the adapter and markupView no longer call back
        // into this fragment.
        super.onDetach();

        // Pointless to send out color changes...
        if (filterAdapter != null) {
            filterAdapter.setListener(null);
        }

        if(markupView != null){
            markupView.setUndoRedoStateChangeHandler(null);
        }
    }

    @Override
    public void onGlobalLayout()
    {
        // Fires on every layout pass while registered. It marks the layout ready and leaves the
        // preview to a posted runnable that pulls the editor's current bitmap. Once updatePreview
        // gets a non-null bitmap it removes this listener, so the listener stays off until
        // onResume adds it again.
        layoutReady = true;

        if (photoEditor != null) {
            photoEditor.postOnUI(new Runnable()
            {
                @Override
                public void run()
                {
                    if (photoEditor != null) {
                        updatePreview(photoEditor.getBitmap());
                    }
                }
            });
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Clearing layoutReady means bitmaps that arrive while paused are only stored; after
        // onResume, the next layout pass builds the preview.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        layoutReady = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
    }

    // Shows or hides the progress overlay.
    // This method must be called from the UI thread.
    private void setProgressVisible(boolean enabled)
    {
        progressFrame.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (enabled) {
            progressView.show();
        } else {
            progressView.hide();
        }
    }

    // Called by the photoEditor to let us know the state of bitmap changing
    @Override
    public void showBitmap(Bitmap bitmap, boolean hires)
    {
        // Before the first layout pass this only stores the bitmap, and onGlobalLayout builds the
        // preview later.
        updatePreview(bitmap);
    }

    // Stores the bitmap and, once the layout is ready, updates the preview
    private void updatePreview(Bitmap bitmap)
    {
        // A null bitmap is ignored, leaving the previous source and preview in place.
        if (bitmap == null) {
            return;
        }

        this.sourceBitmap = bitmap;

        // Scaling needs the view's measured size, so before layout the bitmap is only stored.
        if(!layoutReady){
            return;
        }

        // Removing the listener here means the preview is built once per resumed period, not on
        // every later layout pass.
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // The preview is capped at 70% of the view in each dimension; for example, a 1000x800 view
        // gives a limit of 700x560.
        int maxWidth = (int) (0.7f * (float)imageView.getWidth());
        int maxHeight = (int) (0.7f * (float)imageView.getHeight());

        // Fit the scaled down picture into this
        this.previewBitmap = BitmapUtils.scaleToFit(sourceBitmap, maxWidth, maxHeight);

        // Give the markup view both the preview and the full-resolution bitmap
        markupView.setRepresentativeBitmap(previewBitmap);
        markupView.setHiResBitmap(sourceBitmap);

        int width = previewBitmap.getWidth();
        int height = previewBitmap.getHeight();

        imageView.setImageBitmap(previewBitmap);

        // The usable area is the view size minus padding on each side.
        int usableWidth = - imageView.getPaddingLeft() - imageView.getPaddingRight() + imageView.getWidth();
        int usableHeight = -imageView.getPaddingTop() - imageView.getPaddingBottom() + imageView.getHeight();

        int actualWidth;
        int actualHeight;

        // Finds where an aspect-preserving fit of the preview would sit, centred in the padded
        // area. If either height is zero, both sizes become 0 and the rectangle shrinks to the
        // centre.
        if(height > 0 && usableHeight > 0){
            // Can we be width bound?
            if((float)(width)/(float)(height) > (float)(usableWidth) / (float)(usableHeight)){
                actualWidth = usableWidth;
                actualHeight = Math.round(actualWidth / ((float)width/(float)height));
            }
            else{
                actualHeight = usableHeight;
                actualWidth = Math.round(actualHeight * ((float)width / (float)height));
            }
        }
        else{
            actualWidth = 0;
            actualHeight = 0;
        }

        // Worked example: a 1000x800 view with no padding and a 700x350 preview. The ratio 2
        // exceeds 1.25, so the fit is bound by width and becomes 1000x500. That gives left 0, top
        // 150, right 1000 and bottom 650.
        final int left = (usableWidth - actualWidth) / 2 + imageView.getPaddingLeft();
        final int top = (usableHeight - actualHeight) / 2 + imageView.getPaddingTop();
        final int right = imageView.getWidth() - ((usableWidth - actualWidth) / 2) - imageView.getPaddingRight();
        final int bottom = imageView.getHeight() - ((usableHeight - actualHeight) / 2) - imageView.getPaddingBottom();

        Rect clipRect = new Rect(left, top, right, bottom);

        // The progress overlay is hidden only here, so a null bitmap or a call before layout
        // leaves it showing.
        markupView.setClipRect(clipRect);
        setProgressVisible(false);
    }

    private void applyPenStyle(int size, ColorFilterUtils.ColorFilterOption color, int alpha)
    {
        // Sends the ARGB colour and width to markupView for the tool currently held in toolType.
        int colorWithAlpha = colorWithAlpha(color, alpha);
        markupView.configureTool(toolType, colorWithAlpha, size);
    }

    private void selectTool(MarkupToolType type){
        // Shows the preset width on the slider; because this is programmatic, the slider listener
        // does not reapply it.
        sizeSeekBar.setProgress(penSize);

        this.toolType = type;
        if(toolButtons != null){
            for(MarkupToolType t : MarkupToolType.values()){
                ImageButton button = toolButtons.get(t);

                if(button != null){
                    button.setSelected(t == type);
                }
            }
        }

        applyPenStyle(penSize, colorFilterOption, penAlpha);

        markupView.setToolType(toolType);
    }

    // Returns the color with alpha applied for the provided color and filter.
    private static int colorWithAlpha(ColorFilterUtils.ColorFilterOption option, int alpha)
    {
        // The alpha is shifted into the top byte of an ARGB int; for example, alpha 127 with RED
        // gives 0x7FFF0033. Paired options share a colour, and any option not listed throws.
        switch (option) {
            case WHITE:
            case NONE:
                return (0x00FFFFFF | (alpha << 24));

            case BLACK:
            case BLACK_AND_WHITE:
                return (0x00000000 | (alpha << 24));

            case RED:
                return (0x00FF0033 | (alpha << 24));

            case YELLOW:
                return (0x00FFAA00 | (alpha << 24));

            case GREEN:
                return (0x007ED321 | (alpha << 24));

            case BLUE:
                return (0x000088FF | (alpha << 24));

            case PURPLE:
                return (0x009013FE | (alpha << 24));

            case PINK:
                return (0x00FF00BC | (alpha << 24));

            default:
                throw new IllegalArgumentException("Illegal option");
        }
    }

    // Actually serialize our drawing to bitmap.
    // By the time we get called the progress bar must certainly be visible
    private Bitmap setDrawingBitmap(Bitmap bitmap)
    {
        // Runs on the save thread; it returns the same bitmap object it received, after
        // markupView.renderAll has been applied to it.
        markupView.renderAll(bitmap);
        return bitmap;
    }

    @Override
    public void onColorFilterSelected(ColorFilterUtils.ColorFilterOption option)
    {
        // Stored so that later tool changes and slider moves reuse the colour, then applied at
        // once to the current tool.
        this.colorFilterOption = option;

        applyPenStyle(penSize, option, penAlpha);
    }

    @Override
    protected void hideButtonsExceptConfirm(View parent)
    {
        // No Rotate/Flip/Left right...etc buttons
    }

    /**
     * Invoked through the undo/redo listener registered with markupView.
     */
    @Override
    public void onStateChanged(){
        updateUndoRedoButtons();
    }

    private void setupFilterList(View view)
    {
        // Create the list
        filterList = (RecyclerView) view.findViewById(R.id.recyclerView);
        filterList.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // The list scrolls horizontally, and picks are reported to onColorFilterSelected through
        // the listener set here.
        filterAdapter = new ColorFilterAdapter(true);
        filterAdapter.setListener(this);
        filterList.setAdapter(filterAdapter);
    }
}
