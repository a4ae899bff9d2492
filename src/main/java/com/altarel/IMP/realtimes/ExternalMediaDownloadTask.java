/*
 * Downloads a media item whose URL uses the rtexternal scheme by passing it to the provider that
 * ImageProviderResolver maps its URI to, writing into the task's final file. On success the task
 * is marked finished at full progress, then leaves its queue and reports completion. On any
 * exception it leaves the queue and reports failure without being marked finished.
 */
package com.altarel.IMP.realtimes;

import android.net.Uri;

import com.altarel.IMP.imagemanager.ImageProviderResolver;
import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.util.URL;

import app.curation.DownloadManager;
import app.curation.TransferListener;

public class ExternalMediaDownloadTask extends RangedDownloadTask
{
    private final long length;
    private final ExternalMediaQualityOptions qualityOptions;

    public static boolean isExternal(URL url)
    {
        return url != null && url.getScheme() != null && "rtexternal".equals(url.getScheme());
    }

    public ExternalMediaDownloadTask(URL url, URL thumbUrl, ExternalMediaQualityOptions qualityOptions)
    {
        super(url, thumbUrl);
        // -1 is passed on to the provider when the length is not known.
        length = -1;
        this.qualityOptions = qualityOptions;
    }

    public ExternalMediaDownloadTask(URL url, URL thumbUrl, long length, ExternalMediaQualityOptions qualityOptions)
    {
        super(url, thumbUrl, length);
        this.length = length;
        this.qualityOptions = qualityOptions;
    }

    @Override
    public void run()
    {
        Uri externalUri = Uri.parse(url.toString());
        // A null provider makes the call below throw inside the try, so that case also takes the
        // failure path.
        ExternalMediaProvider provider = ImageProviderResolver.providerForUri(externalUri);

        try
        {
            provider.downloadFile(externalUri, finalUrl.toFile(), length, qualityOptions);
            progress = 1.0f;
            markFinished();
            // Queue and listener are read once into locals, so the null check and the call use the
            // same reference.
            DownloadManager dm = this.queue;
            if (dm != null)
                dm.removeDownload(this);
            TransferListener tl = this.listener;
            if (tl != null)
                tl.onComplete(this);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            DownloadManager dm = this.queue;
            if (dm != null)
                dm.removeDownload(this);
            TransferListener tl = this.listener;
            if (tl != null)
                tl.onFailed(this, e);
        }
    }
}
