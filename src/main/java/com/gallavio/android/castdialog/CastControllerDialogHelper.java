package com.gallavio.android.castdialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bd.com.robi.mydrive.R;

import com.gallavio.android.TintHelper;
import com.gallavio.client.controller.Cast;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This helper adds a playPauseView, a titleView and a subTitleView. 
 * It automatically loads the iconView with the correct drawables.
 * Optionally you can set the text using updateText()
 */

public class CastControllerDialogHelper<T extends Dialog & CastDialogHost> {

    /**
     * The dialog is both the view host and the source of the CastSession; the helper keeps no
     * session of its own.
     */
    private final T dialog;

    public CastControllerDialogHelper(T dialog) {
        this.dialog = dialog;
    }

    private void hideTitleDivider() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The platform dialog title divider is looked up by name in the "android" package;
                // getIdentifier returns 0 when absent, so findViewById yields null and the divider
                // is left alone.
                int titleDividerResourceId = dialog.getContext().getResources().getIdentifier("titleDivider", "id", "android");
                View titleDivider = dialog.findViewById(titleDividerResourceId);
                if (titleDivider != null) {
                    AppLogger.debug(TAG, "hiding title divider");
                    titleDivider.setVisibility(View.GONE);
                } else {
                    AppLogger.debug(TAG, "title divider not found, unable to hide it");
                }
            }
        });
    }

    private void hideTitle() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // Same lookup as for the divider, for the platform dialog title view.
                int titleResourceId = dialog.getContext().getResources().getIdentifier("title", "id", "android");
                View title = dialog.findViewById(titleResourceId);
                if (title != null) {
                    AppLogger.debug(TAG, "hiding title ");
                    title.setVisibility(View.GONE);
                } else {
                    AppLogger.debug(TAG, "title not found, unable to hide it");
                }
            }
        });
    }


    /**
     * Call this to begin listening.
     * The helper attaches a listener to the {@link CastSession}
     *
     * @param context context to attach the session to.
     */
    public void onCreate(Context context) {
        AppLogger.debug(TAG, "onCreate");
        // attach must run before the listener is added, and loadIcons must run before any play or
        // pause icon is set.
        CastSession session = dialog.getSession();
        session.attach(context);
        loadIcons();

        // The listener is kept in a field so stopListening can remove the same instance.
        session.addListener(castListener = createCastListener(session));
    }

    private static final String TAG = "CastControllerDialogHelper";

    private ImageView playPauseView;
    private View iconContainer;
    private View textContainer;

    private TextView titleView;
    private TextView subTitleView;
    ImageView iconView;
    private TextView emptyView;
    private ProgressBar progressBar;

    private Cast.CastListener castListener;
    BitmapLoadTask artTask;

    private Uri artUri;

    private Drawable pauseIcon;
    private Drawable playIcon;

    /**
     * Show an empty message, hiding the play/pause view
     */
    public void showEmptyMessage()  {
        // Passing true hides the icon, text and play/pause views and shows the localized empty
        // message instead.
        updateMediaInfo(true, Controller.getInstance().getLocalization().lookup("chromecast_no_media_info"));
    }

    public void hidePlayButton()  {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                playPauseView.setVisibility(View.INVISIBLE);
            }
        });
        setProgressVisible(false);
    }

    public void showMediaInfo()  {
        updateMediaInfo(false, Controller.getInstance().getLocalization().lookup("chromecast_no_media_info"));
    }

    public void hideMediaInfo()  {
        updateMediaInfo(true, Controller.getInstance().getLocalization().lookup("chromecast_no_media_info"));
    }

    public void showPlayIcon()  {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                playPauseView.setImageDrawable(playIcon);
            }
        });
        setPlayPauseVisible(true);
    }

    public void hidePlayControls()  {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                playPauseView.setVisibility(View.INVISIBLE);
            }
        });
        setProgressVisible(false);
    }

    public void showPauseIcon()  {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                playPauseView.setImageDrawable(pauseIcon);
                // Unlike showPlayIcon, setPlayPauseVisible is called from inside the UI runnable, so
                // its own runnable is posted one step later.
                setPlayPauseVisible(true);
            }
        });
    }

    /**
     * Call this to stop listening.
     */
    public void stopListening() {
        AppLogger.debug(TAG, "onStop");
        CastSession session = dialog.getSession();
        if (session != null) {
            session.removeListener(castListener);
        }
        // Copied to a local so the cancel acts on the task read once, even if the field is reset
        // meanwhile.
        AsyncTask artTaskLocal = artTask;
        if (artTaskLocal != null) {
            // Cancelling with interruption stops a pending download; onPostExecute is then not
            // called, so the field is cleared here.
            artTaskLocal.cancel(true);
            this.artTask = null;
        }
    }

    // lets the art task post its result to the UI thread
    static void runOnUiThread(CastControllerDialogHelper helper, Runnable runnable) {
        helper.runOnUi(runnable);
    }

    /**
     * Load the icons for pause and play. Tint the icons according to the accent color.
     */
    private void loadIcons() {
        int accentTextAndIcon = this.getAccentColor();
        ColorFilter colorFilter = TintHelper.createColorFilter(accentTextAndIcon);
        pauseIcon = dialog.getContext().getResources().getDrawable(R.drawable.chromecast_ic_media_route_controller_pause);
        // Both icons share one filter, so play and pause always carry the same accent tint.
        pauseIcon.setColorFilter(colorFilter);
        playIcon = dialog.getContext().getResources().getDrawable(R.drawable.chromecast_ic_media_route_controller_play);
        playIcon.setColorFilter(colorFilter);

    }

    /**
     * Creates the listeners for the play/pause action
     */
    private void setupPlayPauseClick() {
        playPauseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every click disconnects the session; the icon then shows pause if the session
                // reports disconnected, play otherwise.
                dialog.getSession().disconnect();
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        CastSession session = dialog.getSession();
                        if (!session.isConnected()) {
                            playPauseView.setImageDrawable(pauseIcon);
                        }
                        else {
                            playPauseView.setImageDrawable(playIcon);
                        }
                    }
                });
            }
        });
    }

    /**
     * Create a listener to listen to the Chromecast state
     */
    private Cast.CastListener createCastListener(final CastSession session) {
        return new Cast.CastListener() {

            @Override
            public void onDisconnect() {
            }

            @Override
            public void onRefresh(boolean applicationStopFailure) {
            }

            @Override
            public void onMetadataUpdated() {
                // On connect the host refreshes first, then receives the current media state.
                dialog.refresh();
                int state = session.getState();
                dialog.setMediaState(state);
            }

            @Override
            public void onStatusUpdated() {
                int state = session.getState();
                dialog.setMediaState(state);
            }
        };
    }

    /**
     * Get the current theme accent color
     *
     * @return the accent color
     */
    private int getAccentColor() {
        Context context = dialog.getContext();
        Resources r = context.getResources();
        return r.getColor(R.color.custom_accent);
    }

    /**
     * Inflate the MediaRouteControllerDialog
     *
     * @return the dialogmediaroute.xml view
     */
    public View createView() {

        // The views are looked up before hideTitle and the other runnables that use them are
        // posted.
        View rootView = dialog.getLayoutInflater().inflate(R.layout.dialogmediaroute, null);

        iconView = rootView.findViewById(R.id.iconView);
        iconContainer = rootView.findViewById(R.id.iconContainer);
        textContainer = rootView.findViewById(R.id.textContainer);
        playPauseView = rootView.findViewById(R.id.playPauseView);
        titleView = rootView.findViewById(R.id.titleView);
        subTitleView = rootView.findViewById(R.id.subTitleView);
        progressBar = rootView.findViewById(R.id.loadingView);
        emptyView = rootView.findViewById(R.id.emptyView);

        // hideTitle and hideTitleDivider do nothing when the dialog has no owner activity, because
        // runOnUi drops the runnable.
        hideTitle();


        hideTitleDivider();
        dialog.refresh();
        final CastSession session = dialog.getSession();
        int state = session.getState();


        dialog.setMediaState(state);
        setupPlayPauseClick();
        return rootView;
    }

    /**
     * Update the dialogmediaroute.xml UI to reflect the new url, title and subtitle
     *
     * @param title the title
     * @param subTitle the subtitle
     * @param art the art to load
     */
    public void updateText(final String title, final String subTitle, final Uri art) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // update the text immediately
                titleView.setText(title);
                subTitleView.setText(subTitle);
                updateArt(art);
            }
        });
    }

    /**
     * Show the route icon and start loading the art when it changed
     *
     * @param art the art to load
     */
    public void updateArt(Uri art) {
        // The icon resource is read on the calling thread; -1 means no icon, so the view is
        // cleared.
        final int iconResource = dialog.getIconResource(dialog.getSession().getRouteId());
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (iconResource == -1) {
                    iconView.setImageDrawable(null);
                }
                else {
                    iconView.setImageResource(iconResource);
                }
            }
        });


        // An unchanged art Uri starts no new download, so repeated updateText calls with the same
        // art reuse the current bitmap.
        if (artUri != null && artUri.equals(art)) {
            return;
        }
        artUri = art;
        // A null art is still stored, so a later non-null Uri always counts as a change.
        if (artUri == null) {
            return;
        }

        AsyncTask artTaskLocal = artTask;
        // Only the newest download may finish; an older task is cancelled so it cannot overwrite
        // newer art.
        if (artTaskLocal != null) {
                artTaskLocal.cancel(true);
        }

        artTask = new ArtLoadTask<T>(this);
        artTask.execute(artUri);

    }

    private void updateMediaInfo(final boolean loading, final String emptyMessage) {
        runOnUi(new Runnable() {
            @Override
            public void run() {

                // the media info is hidden while the empty message is shown
                final int showIcon = loading ? View.GONE : View.VISIBLE;
                iconView.setVisibility(showIcon);
                iconContainer.setVisibility(showIcon);
                textContainer.setVisibility(showIcon);

                emptyView.setText(emptyMessage);
                emptyView.setVisibility(loading ? View.VISIBLE : View.GONE);
                // playPauseView is only hidden here, never shown; showing it is left to
                // setPlayPauseVisible.
                if (loading)
                    playPauseView.setVisibility(showIcon);
            }
        });
    }

    public void showBuffering() {
        setPlayPauseVisible(false);
    }

    private void setPlayPauseVisible(final boolean visible) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                int vis = visible ? View.VISIBLE : View.INVISIBLE;
                playPauseView.setVisibility(vis);
                setProgressVisible(!visible);
            }
        });

    }

    private void setProgressVisible(final boolean visible) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Every UI change goes through the owner activity; without one the runnable is dropped
     * silently, not run.
     */
    private void runOnUi(Runnable runnable) {
        Activity activity = dialog.getOwnerActivity();
        if (activity == null) {
            AppLogger.debug(TAG, "unable to find owner activity, not running the ui manipulation runnable");
            return;
        }
        activity.runOnUiThread(runnable);

    }

    /**
     * Inner class, so each task reaches the helper's dialog; a width or height of 0 turns scaling
     * off.
     */
    abstract class BitmapLoadTask extends AsyncTask<Uri, Void, Bitmap> {
        private final int targetWidth;
        private final int targetHeight;

        public BitmapLoadTask() {
            this(0, 0);
        }

        public BitmapLoadTask(int targetWidth, int targetHeight) {
            this.targetWidth = targetWidth;
            this.targetHeight = targetHeight;
        }

        /**
         * Execute this task on the thread pool executor.
         *
         * @param art art Uri
         */
        public void execute(Uri art) {
            // The thread pool executor lets several loads run in parallel rather than queueing on
            // the serial executor.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, art);
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            if (params.length != 1) return null;
            if (params[0] == null) return null;

            // With no route icon (-1) no download is tried and the result is null, which clears
            // the icon view.
            int fallbackIcon = dialog.getIconResource(dialog.getSession().getRouteId());

            if (fallbackIcon == -1) return null;
            URL url;
            try {
                url = new URL(params[0].toString());
            } catch (MalformedURLException e) {
                return null;
            }

            Bitmap bm = null;
            HttpURLConnection urlConnection = null;
            try {
                urlConnection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                urlConnection.setDoInput(true);
                // Any status other than 200, redirects included, shows the route icon instead of
                // the art.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    // HTTP URL connection failed; use the fallback icon
                    bm = BitmapFactory.decodeResource(dialog.getContext().getResources(), fallbackIcon);
                } else {
                    InputStream stream = new BufferedInputStream(urlConnection.getInputStream());
                    bm = BitmapFactory.decodeStream(stream);
                }

                // scale the bitmap?
                if (targetWidth > 0 && targetHeight > 0) {
                    bm = scaleBitmap(bm);
                }
            } catch (IOException e) {
                // connection failed; use the fallback icon
                bm = BitmapFactory.decodeResource(dialog.getContext().getResources(), fallbackIcon);
                if (targetWidth > 0 && targetHeight > 0) {
                    bm = scaleBitmap(bm);
                }
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return bm;
        }

        private Bitmap scaleBitmap(Bitmap bm)
        {
            // Example: a 400x200 bitmap into 100x100 gives scale min(0.25, 0.5) = 0.25 and a
            // 100x50 result, keeping the aspect ratio.
            int widthDifference = bm.getWidth() - targetWidth;
            int heightDifference = bm.getHeight() - targetHeight;
            float scale;
            int scaledWidth;
            int scaledHeight;

            if (widthDifference == 0 && heightDifference == 0) return bm;

            // When both dimensions are at or below the target, scale is at least 1, so a small
            // bitmap is enlarged to fit: 50x25 into 100x100 gives scale 2 and 100x50.
            if (widthDifference <= 0 && heightDifference <= 0)
            {
                // Bitmap dimens are both <= the specified dimens; use the smaller ratio of
                // specified dimen to bitmap dimen
                scale = Math.min((float)targetWidth / (float)bm.getWidth(),
                        (float)targetHeight / (float)bm.getHeight());

                // Specify a scaled bitmap as close to the specified dimens as possible
                scaledWidth = (int)(bm.getWidth() * scale + 0.5f);
                scaledHeight = (int)(bm.getHeight() * scale + 0.5f);
            }
            else
            // At least one bitmap dimen is larger than the specified dimen
            {
                // Use the smaller ratio of specified dimen to bitmap dimen
                scale = Math.min((float)targetWidth / (float)bm.getWidth(),
                        (float)targetHeight / (float)bm.getHeight());

                // Specify a scaled bitmap as close to the specified dimens as possible
                scaledWidth = (int)(bm.getWidth() * scale + 0.5f);
                scaledHeight = (int)(bm.getHeight() * scale + 0.5f);
            }

            // specify a scaled bitmap
            return Bitmap.createScaledBitmap(bm, scaledWidth, scaledHeight, false);
        }
    }
}
