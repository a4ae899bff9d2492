package app.curation;

import com.altarel.IMP.device.Device.MetadataCallback;
import android.content.Context;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceException;
import com.altarel.IMP.featuredtracks.AuthUtils;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.NetworkStateReceiver;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RtaCloudDevice extends Device {

    /**
     * Guards reconThread in startRecon and stopRecon, and serialises toLocalUrl.
     */
    private final Object lock = new Object();
    /**
     * Read from the app config at construction; acceptsUrl compares only its host.
     */
    private final URL baseUrl;

    /**
     * The running recon thread, or null once stopped.
     */
    private ReconThread reconThread;

    public RtaCloudDevice( Context context ) {
        super( context, 64, "RTACloud", "RTACloud", 0 );
        baseUrl = new URL(AppConfigProvider.getAppConfig().getCloudBaseUrl());
    }

    //
    // Helpers
    //

    private URL toLocalUrl( URL url ) throws DeviceException {

        synchronized (lock) {
            if (url.getScheme().compareTo("rta") == 0) {
                return new URL(url.toString().substring(15));
            }
            return url;
        }
    }

    /**
     * Any DeviceException from toLocalUrl propagates, and callers pass it to their callback.
     */
    private HashMap<MediaProperty, Object> buildProperties(MediaItem item) throws DeviceException {
        URL localUrl = toLocalUrl(item.getAssetURL());
        HashMap<MediaProperty, Object> properties = new HashMap<MediaProperty, Object>(1);
        properties.put(MediaItem.assetUrl, localUrl);
        return properties;
    }

    //
    // Device implementation
    //

    public void startRecon( Map<String,Object> properties, ErrorListener listener ) {
        synchronized (lock) {
            // One-time legacy cleanup guarded by a preference flag. The flag is set before the
            // delete runs, so a failed delete is not retried. The expiry is reset to 0 so the
            // recon thread syncs at once on its first pass.
            if ( ! PreferenceStore.getBoolean("rta.cleaned.legacy.tracks", false) ) {
                PreferenceStore.putBoolean("rta.cleaned.legacy.tracks", true);
                PreferenceStore.putLong("rta.rec.expiry-date", 0);

                // clean up !!
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Deletes every library entity whose device id is RTACloud on its own
                            // thread, which startRecon does not wait for; errors are only printed.
                            MediaLibrary ml = MediaLibrary.getInstance();

                            MediaPropertyPredicate deviceId =
                                    new MediaPropertyPredicate("RTACloud", MediaEntity.PROPERTY_DEVICE_ID, 0);

                            MediaQuery query = new MediaQuery(0);
                            query.addPredicate(deviceId);

                            ml.deleteEntities(query);
                        }
                        catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            // A thread started earlier is shut down first, so only one recon thread runs.
            if ( reconThread != null ) {
                reconThread.shutdown();
            }
            reconThread = new ReconThread();
            reconThread.start();
        }

        // State and listener are updated after the lock is released; the listener gets a null
        // error once recon is started.
        setState(3);

        if ( listener != null ) {
            listener.onError(this, null);
        }
    }

    @Override
    public boolean acceptsUrl( URL url ) {
        // Scheme, port and path are ignored: any URL on the base host is accepted.
        return url.getHost().compareTo(baseUrl.getHost()) == 0;
    }

    @Override
    public void close() throws IOException {
        // The recon thread is stopped here without a state change, unlike stopRecon.
        super.close();
        if ( reconThread != null ) {
            reconThread.shutdown();
            reconThread = null;
        }
    }

    public void stopRecon() {
        synchronized (lock) {
            if ( reconThread != null ) {
                reconThread.shutdown();
                reconThread = null;
            }
        }
        setState(0);
    }

    @Override
    public Map<String,String> getHeaders( URL url ) {
        Map<String, String> headers = new HashMap<String, String>();
        // A fresh token is built on every call.
        headers.put("X-RSL-AUTHORIZATION", AuthUtils.createAuthToken());
        return headers;
    }

    @Override
    protected void onPropertyChanged( Object value, String key ) {
        if (key.equals( "dev.prop.enabled" )) {
            // Any value other than Boolean.TRUE stops recon; startRecon gets no properties and no
            // listener.
            if (value == Boolean.TRUE) {
                startRecon(null, null);
            } else {
                stopRecon();
            }
        }
    }

    @Override
    public void downloadItem( MediaItem item, int downloadType, boolean embed, ProgressCallback callback ) {
        // Nothing happens without a callback; otherwise it gets either the local-URL properties or
        // the exception.
        if ( callback != null ) {
            DeviceException exception = null;
            HashMap<MediaProperty, Object> properties = null;
            try {
                properties = buildProperties(item);
            }
            catch ( DeviceException e ) {
                exception = e;
            }

            callback.onProgress(this, properties, false, 2, exception);
        }
    }

    @Override
    public void resolveItem( MediaItem item, int uploadType, HashMap<MediaProperty, Object> metadata, boolean allowDuplicate, MetadataCallback callback ) {
        if ( callback != null ) {
            DeviceException exception = null;
            HashMap<MediaProperty, Object> properties = null;
            try {
                properties = buildProperties(item);
            }
            catch ( DeviceException e ) {
                exception = e;
            }
            callback.onResult(this, properties, false, exception);
        }
    }

    @Override
    public ImageRequest createImageRequest( URL url, int width, int height, boolean transform ) {
        try {
            // The DeviceException is wrapped because this override declares no checked exceptions.
            return new ImageRequest(toLocalUrl(url), 0, true);
        }
        catch ( DeviceException e ) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected boolean supportsAudio( MediaItem item ) {
        return false;
    }

    @Override
    public boolean supportsEntity( MediaEntity entity ) {
        return false;
    }

    @Override
    protected boolean supportsPhoto( MediaItem item ) {
        return false;
    }

    @Override
    public boolean shouldRetryForStatus( int status ) {
        // Status 403 is the only one worth a retry.
        return status == 403;
    }

    @Override
    protected boolean supportsVideo( MediaItem item ) {
        return false;
    }

    @Override
    public void refresh() throws IOException {
        // no-op
    }

    //
    // ReconThread class
    //

    private final class ReconThread extends Thread {

        public ReconThread() {
            setName("rta-recon");
        }

        /**
         * A final list and a one-element array let the anonymous callback store its results, which
         * are read once collectItems returns. The stored expiry is moved 5 minutes (300000 ms)
         * earlier and floored at 0: 1,000,000 becomes 700,000, and 200,000 becomes 0.
         */
        private void syncRecentItems() throws IOException, AbortedException {
            final List<MediaItem> items = new ArrayList<MediaItem>();
            final long[] expiry = {0};
            AsyncItemLoader loader = new AsyncItemLoader();
            loader.collectItems(new AsyncItemLoader.LoadCallback() {
                @Override
                public void onItemsLoaded( List<MediaItem> downloads, long expiryDate ) {
                    expiry[0] = expiryDate;
                    items.addAll(downloads);
                }
            });

            MediaLibrary ml = MediaLibrary.getInstance();
            ml.reconcileNestedRelationships("RTACloud", items, null, null, 4, null);

            // set the new expiry date
            PreferenceStore.putLong("rta.rec.expiry-date", Math.max(expiry[0] - 300000, 0));
        }

        /**
         * Only interrupts: a sleeping thread exits at once, while a sync in progress runs on until
         * the loop checks isInterrupted.
         */
        public void shutdown() {
            interrupt();
        }

        @Override
        public void run() {
            // On the first pass, and after each successful sync, the wait lasts until the stored
            // expiry time, or is zero if that time has passed; for example, an expiry two hours
            // ahead gives a two-hour sleep. Otherwise the wait is one day when a network is
            // connected and one hour when not.
            long waitTime = 0;
            boolean first = true;
            while ( ! isInterrupted() ) {
                if ( first ) {
                    long expiry = PreferenceStore.getLong("rta.rec.expiry-date", 0);
                    long now = System.currentTimeMillis();
                    if ( expiry > now ) {
                        waitTime = expiry - now;
                    }
                    else {
                        waitTime = 0;
                    }
                    first = false;
                }
                else if ( NetworkStateReceiver.isNetworkConnected(getContext()) ) {
                    waitTime = 1000 * 60 * 60 * 24; // 1 day;
                }
                else {
                    waitTime = 1000 * 60 * 60; // 1 hr;
                }

                if ( waitTime > 0 ) {
                    try {
                        Thread.sleep(waitTime);
                    }
                    catch ( InterruptedException ignore ) {
                        // Catching InterruptedException clears the flag, so the loop is left here
                        // explicitly instead of relying on isInterrupted.
                        break;
                    }
                }

                // A failed sync leaves first false, so the next wait is the one-day or one-hour
                // interval.
                try {
                    syncRecentItems();
                    // after a successful sync, wait for the stored expiry date again
                    first = true;
                }
                catch ( Exception ignore ) {

                }
            }
        }
    }
}
