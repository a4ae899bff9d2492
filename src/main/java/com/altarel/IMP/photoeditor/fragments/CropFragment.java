/*
 * Shows the editor's current bitmap in a crop view, with a horizontal list of aspect-ratio
 * choices, and returns the cropped bitmap to the editor host. The image arrives either through a
 * posted setImage call or through showBitmap. setImage loads the crop view and builds a fresh
 * ratio adapter whose clicks come back through onRatioSelected. Crop-view callbacks toggle the
 * progress overlay and the confirm button. Confirm crops asynchronously and hands the result to
 * the host on the UI thread.
 */
package com.altarel.IMP.photoeditor.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.photoeditor.crop.AspectRatioAdapter;
import com.altarel.IMP.photoeditor.crop.CropImageView;
import com.altarel.widget.FadingProgressBar;

import app.editor.PhotoEditorFragment;
import bd.com.robi.mydrive.R;

/**
 * Acts as the crop view's strategy listener and the ratio adapter's selection listener, so both
 * widgets report back into this one fragment.
 */
public class CropFragment
        extends PhotoEditorFragment
        implements CropImageView.StrategyChangeListener,
        AspectRatioAdapter.OnRatioSelectedListener {

    private CropImageView cropView;
    private RecyclerView optionsList;
    private AspectRatioAdapter aspectAdapter;
    private View progressFrame;
    private FadingProgressBar progressView;
    private View confirmButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.photo_crop_view, container, false);

        // A clickable root consumes taps on its empty areas, so they do not fall through to views
        // underneath the editor panel.
        view.setClickable(true);

        progressFrame = view.findViewById(R.id.progress_frame);
        progressView = (FadingProgressBar) view.findViewById(R.id.progress_view);

        cropView = (CropImageView) view.findViewById(R.id.crop_view);
        cropView.setStrategyChangeListener(this);

        optionsList = (RecyclerView) view.findViewById(R.id.selection_options_list);
        optionsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The overlay stays up until setImage finishes or the crop view reports a ready selection.
        setProgressVisible(true);

        TextView title = (TextView) view.findViewById(R.id.editor_title_view);
        title.setText(R.string.crop_editor_title);

        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoEditor.onEditResultCancel();
            }
        });

        hideButtonsExceptConfirm(view);

        confirmButton = view.findViewById(R.id.confirm_button);
        // The confirm button starts enabled, but onStrategyChanged disables it until the next
        // onSelectionChanged.
        confirmButton.setEnabled(true);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no selection is ready, the click does nothing and the progress overlay is not
                // shown.
                if (cropView.isSelectionReady()) {
                    setProgressVisible(true);
                    cropView.cropAsync(new CropImageView.BitmapCallback() {
                        @Override
                        public void onCropped(final Bitmap bitmap, final Exception error) {
                            if (photoEditor != null) {
                                // The crop result is always delivered through postOnUI, so
                                // onEditResult runs on the UI thread. photoEditor is checked again
                                // when the runnable runs because the host reference may be gone by
                                // then.
                                photoEditor.postOnUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (photoEditor != null) {
                                            photoEditor.onEditResult(bitmap, error);
                                        }
                                    }
                                });

                            }

                        }
                    });

                }

            }
        });


        // Loading is deferred to the view's message queue, so the crop view and list exist and are
        // attached before the bitmap is set.
        view.post(new Runnable() {
            @Override
            public void run() {
                setImage(photoEditor.getBitmap());
            }
        });

        return view;
    }

    @Override
    public void showBitmap(Bitmap bitmap, boolean animate) {
        setImage(bitmap);
    }

    @Override
    public void onSelectionChanged() {
        // A settled selection ends the busy state started by onStrategyChanged and allows
        // confirming again.
        setProgressVisible(false);
        confirmButton.setEnabled(true);
    }

    @Override
    public void onStrategyChanged() {
        setProgressVisible(true);
        confirmButton.setEnabled(false);
    }

    @Override
    public void onRatioSelected(float ratio, String description) {
        // The chosen ratio goes straight to the crop view. The description is also recorded on the
        // host's broadcast event, but only while a host is attached.
        cropView.setAspectRatio(ratio);

        if (photoEditor != null) {
            photoEditor.getBroadcastEvent().setCropFormat(description);
        }

    }

    // Package level  methods ----------------------------------------------------------------------------------------------------------------------

    void setImage(Bitmap bitmap) {
        // A null bitmap leaves the previous image, adapter and progress state untouched.
        if (bitmap == null) {
            return;
        }

        // The float cast avoids integer division. For example, 4000x3000 gives 1.333, whereas int
        // division would give 1.
        float aspectRatio = bitmap.getWidth() / (float) bitmap.getHeight();
        float sizeDP = 25;
        float density = getResources().getDisplayMetrics().density;
        // This is a 25 dp item size converted to pixels. At density 2.0 it becomes 50 px.
        int targetSize = (int) (sizeDP * density);

        cropView.setImageBitmap(bitmap);

        // A new adapter is built for every image, so the ratio list always reflects the current
        // bitmap's own proportions.
        aspectAdapter = new AspectRatioAdapter();
        aspectAdapter.setAspectRatio(aspectRatio);
        aspectAdapter.setTargetSize(targetSize);
        aspectAdapter.setListener(this);

        optionsList.setAdapter(aspectAdapter);

        setProgressVisible(false);
    }

    // Private methods -----------------------------------------------------------------------------------------------------------------------------

    private void setProgressVisible(boolean visible) {
        // GONE removes the overlay from layout entirely. The bar's own show and hide are called
        // alongside it.
        progressFrame.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (visible) {
            progressView.show();

        } else {
            progressView.hide();

        }

    }

}
