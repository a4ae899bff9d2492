/*
 * Keeps the animation editor's state for its fragments and runs the slow work off the main thread.
 * setAnimationRequest has to be called first, because most methods read the request and it creates
 * the bitmap loader from the request's frame size. saveAnimation also needs setOptions to have
 * been called. Loading, filtering and export are handed to one single-thread executor. Their
 * results come back through LiveData values that are posted from that thread. onCleared ends the
 * executor.
 */
package com.altarel.IMP.animation;

import android.app.Application;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.stickeredphotoeditor.OverlayList;
import com.altarel.util.RtLogger;

import app.curation.FileErrorCallback;
import app.curation.GifExporter;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * State of the animation editor, shared by its fragments: the request (photos, speed,
 * repetition), the stickers, the filter, the decoded frames and the busy and saving flags.
 * Frames are decoded, filtered and exported on a background thread.
 */
public class AnimationEditorViewModel extends AndroidViewModel
{
    /**
     * Because there is only one thread, tasks from loadFrames and applyFilter run one at a time in
     * the order they were submitted. A filter change therefore never interleaves with a frame
     * load.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private AnimationRequest request;
    private AnimationEditorOptions options;
    private FrameBitmapLoader bitmapLoader;
    private final OverlayList editorLayout = new OverlayList();

    /**
     * busy and saving are changed with setValue, so their setters must be called on the main
     * thread. The frame and filter values further down are posted from the background thread.
     */
    private final MutableLiveData<Boolean> busy = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> saving = new MutableLiveData<>(false);
    private final MutableLiveData<Boolean> bitmapLoadingFailed = new MutableLiveData<>(false);
    private final MutableLiveData<Bitmap> previewBitmap = new MutableLiveData<>();
    private final MutableLiveData<Boolean> framesLoaded = new MutableLiveData<>(false);
    private final MutableLiveData<AnimationRepetitionType> repetitionType = new MutableLiveData<>(AnimationRepetitionType.LOOP);
    private final MutableLiveData<RealTimesFilter> filterSelection = new MutableLiveData<>(RealTimesFilter.ORIGINAL);
    /**
     * This has no value until the first applyFilter task has finished.
     */
    private final MutableLiveData<RealTimesFilter> filterPreview = new MutableLiveData<>();

    public AnimationEditorViewModel(@NonNull Application application)
    {
        super(application);
    }

    public void setAnimationRequest(AnimationRequest request)
    {
        this.request = request;
        // A new request discards the previous loader along with any filter that was set on it.
        this.bitmapLoader = new FrameBitmapLoader(getApplication(), request.getAnimationSize());
    }

    public void setOptions(AnimationEditorOptions options)
    {
        this.options = options;
    }

    public Size getImageSize()
    {
        return request.getAnimationSize();
    }

    public OverlayList getEditorLayout()
    {
        return editorLayout;
    }

    public FrameBitmapLoader getBitmapLoader()
    {
        return bitmapLoader;
    }

    public List<Uri> getFrameUris()
    {
        // This always asks for the GIF sequence: one pass with no repeat count. For example,
        // photos A, B, C with bounce give A, B, C, B.
        return request.getFrameUris(AnimationExportType.GIF);
    }

    public int getFrameRate()
    {
        return request.getFrameRate();
    }

    public void setFrameRate(int frameRate)
    {
        // The rate is written into the request, so a later export uses it. No range is checked
        // here.
        request.setFrameRate(frameRate);
    }

    public LiveData<AnimationRepetitionType> getRepetitionType()
    {
        return repetitionType;
    }

    public void setRepetitionType(AnimationRepetitionType type)
    {
        // The request is updated so that export follows the change, and the LiveData tells
        // observers.
        request.setRepetitionType(type);
        repetitionType.setValue(type);
    }

    public MutableLiveData<Boolean> getBusy()
    {
        return busy;
    }

    public void setBusy(boolean isBusy)
    {
        busy.setValue(isBusy);
    }

    public LiveData<Boolean> getSavingState()
    {
        return saving;
    }

    public void setSaving(boolean isSaving)
    {
        saving.setValue(isSaving);
    }

    public LiveData<Boolean> getBitmapLoadingFailed()
    {
        return bitmapLoadingFailed;
    }

    public LiveData<Bitmap> getPreviewBitmap()
    {
        return previewBitmap;
    }

    public LiveData<Boolean> getFramesLoaded()
    {
        return framesLoaded;
    }

    public LiveData<RealTimesFilter> getFilterSelection()
    {
        return filterSelection;
    }

    public LiveData<RealTimesFilter> getFilterPreview()
    {
        return filterPreview;
    }

    /**
     * Decodes every photo with the current filter; the first one is shown as soon as it is
     * ready, and framesLoaded turns true when all are. A photo that can't be read reports a
     * loading failure.
     */
    public void loadFrames()
    {
        // The list is read on the calling thread before the task is queued.
        final List<Uri> uris = request.getPhotoUris();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < uris.size(); i++)
                {
                    Bitmap bitmap = bitmapLoader.loadBitmap(uris.get(i));
                    // The first unreadable photo stops the loop. Later photos are not loaded and
                    // framesLoaded stays false.
                    if (bitmap == null)
                    {
                        RtLogger.error("AnimationEditor", "Can't load frame " + uris.get(i));
                        bitmapLoadingFailed.postValue(true);
                        return;
                    }
                    // Only the first photo is posted as the preview, as soon as it is decoded.
                    if (i == 0)
                        previewBitmap.postValue(bitmap);
                }
                framesLoaded.postValue(true);
            }
        });
    }

    /**
     * Selects the filter at once and reports it in filterPreview once every frame carries it.
     */
    public void applyFilter(final RealTimesFilter filter)
    {
        // The selection updates at once on the caller's thread. filterPreview only follows after
        // every photo has been decoded again.
        filterSelection.setValue(filter);
        final List<Uri> uris = request.getPhotoUris();
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The filter is set inside the task, so a load queued earlier still finishes with
                // the old filter.
                bitmapLoader.setFilter(filter);
                for (Uri uri : uris)
                {
                    bitmapLoader.loadBitmap(uri);
                }
                filterPreview.postValue(filter);
            }
        });
    }

    /**
     * Renders the frames with the stickers into a file of the save folder and reports the file,
     * and the error when saving failed; saving is then over.
     */
    public void saveAnimation(final FileErrorCallback callback)
    {
        // Without a save folder the app's cache directory is used.
        File dir = new File(options.getSaveDir() != null ? options.getSaveDir() : getApplication().getCacheDir().getAbsolutePath());
        dir.mkdirs();

        // Any type other than GIF ends at once. The callback gets a .mp4 path that nothing writes,
        // together with an UnsupportedOperationException, and saving is cleared synchronously.
        if (options.getExportType() != AnimationExportType.GIF)
        {
            File file = new File(dir, "animation_" + System.currentTimeMillis() + ".mp4");
            saving.setValue(false);
            callback.onFinished(file, new UnsupportedOperationException("Saving an animation as a video is not available"));
            return;
        }

        // The current time in milliseconds makes each file name distinct between saves.
        final File file = new File(dir, "animation_" + System.currentTimeMillis() + ".gif");
        // The renderer gets a new OverlayList built from the editor's stickers, plus the same
        // bitmap loader the preview uses.
        FrameRenderer renderer = new FrameRenderer(getApplication(), bitmapLoader, new OverlayList(editorLayout));
        new GifExporter(renderer, executor).renderAsync(request, file, new FileErrorCallback()
        {
            @Override
            public void onFinished(File renderedFile, Throwable error)
            {
                // postValue is used because this callback may arrive off the main thread. Saving
                // is cleared before the caller's callback runs.
                saving.postValue(false);
                callback.onFinished(renderedFile, error);
            }
        });
    }

    @Override
    protected void onCleared()
    {
        super.onCleared();
        // shutdown lets already queued tasks finish but accepts no new ones.
        executor.shutdown();
    }
}
