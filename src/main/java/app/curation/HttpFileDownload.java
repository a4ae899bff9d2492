/*
 * Runs one HTTP transfer on the calling thread. It opens url with the shared headers, follows at
 * most one 301/302/303 hop, then streams the body into the file named by finalUrl's path, starting
 * at resumeOffset. While reading it updates bytesReceived, progress and the linked transfer's
 * start offset, and calls onProgress. The cancel, HTTP-failure and success paths each remove the
 * download from queue before calling the listener.
 */
package app.curation;

import android.util.Base64;

import com.altarel.util.RtLogger;
import com.altarel.util.URL;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.HashMap;

/**
 * Downloads a URL into a local file, resuming from resumeOffset through a Range header and reporting
 * progress, completion and failure to the listener.
 */
public class HttpFileDownload extends DownloadTransfer
{
    /**
     * Kept as a field so the finally block in run can close it on any exit, including the early
     * cancel return.
     */
    InputStream inputStream = null;
    OutputStream outputStream = null;
    /**
     * Replaced when a redirect is followed; the finally block disconnects whichever connection it
     * holds last.
     */
    HttpURLConnection connection = null;
    
    protected HttpFileDownload() {
        super();
    }
    
    /**
     * baseUrl goes to setUrl and url to setFinalUrl; run writes to the file at finalUrl's path.
     */
    public HttpFileDownload(URL baseUrl, URL url) {
        super();
        this.setUrl(baseUrl);
        this.setFinalUrl(url);
    }
    
    
    @Override
    public void markFinished() {
        super.markFinished();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void enqueue() {
        this.queue.enqueue(this);
    }

    /**
     * The listener is copied into a local so the null check and the call see the same object. The
     * call is skipped once finished, and any exception it throws is swallowed so it cannot abort
     * the read loop.
     */
    protected void notifyProgress(){
        TransferListener callBack = listener;
        if(callBack != null && !isFinished()){
            try {
                callBack.onProgress(this);
            }
            catch (Exception e){

            }
        }
    }

    @Override
    public void run()
    {
        try
        {
            String filePath = finalUrl.getPath();
            RandomAccessFile outputStream = new RandomAccessFile(filePath, "rw");
            // Writing starts at resumeOffset so bytes already on disk are kept when a transfer resumes.
            outputStream.seek(this.resumeOffset);
            long sentBytes = this.resumeOffset;

            // Each read fills at most 16 KB of this buffer.
            byte[] buffer = new byte[16384];
            this.connection = (HttpURLConnection) new URL(this.url.toString()).openConnection();
            this.applyHeaders(this.headers, this.connection);
            this.connection.connect();

            int responseCode = this.connection.getResponseCode();
            // Any non-200 code is a redirect candidate here, but only 301, 302 and 303 are
            // followed, and only one hop.
            boolean redirect = responseCode != HttpURLConnection.HTTP_OK;
            if(redirect && (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_SEE_OTHER)){
                // The second request gets the same headers, including any Range, plus the first
                // response's Set-Cookie value sent back as Cookie.
                String newUrl = this.connection.getHeaderField("Location");
                String cookies = this.connection.getHeaderField("Set-Cookie");
                this.connection = (HttpURLConnection) new URL(newUrl).openConnection();
                this.applyHeaders(this.headers, this.connection);
                this.connection.setRequestProperty("Cookie", cookies);
                // getResponseCode connects implicitly, so this connection needs no explicit
                // connect call.
                responseCode = this.connection.getResponseCode();
            }
            if(responseCode != HttpURLConnection.HTTP_OK) {
                String url = this.url != null && this.url.toString() != null ? this.url.toString() : "(null url)";
                url = ("rta://RTACloud/" + Base64.encodeToString(url.getBytes(),Base64.DEFAULT));
                RtLogger.error("RP-Transfer", "Url: " + url.toString() + " code: " + responseCode+ " msg: " + this.connection.getResponseMessage());
            }
            // This is -1 when the server sends no length, in which case progress is pinned at 1.0
            // below.
            int contentLength = this.connection.getContentLength();
            this.setContentLength(contentLength);
            this.inputStream = this.connection.getInputStream();

            int count;
            // A chunk is read before the state is checked, so the chunk read when isFinished() or
            // isRunning() turns true is dropped unwritten.
            while ((count = this.inputStream.read(buffer)) != -1 && !isFinished() && !isRunning()) {
                // Called before the write, so the listener sees the counts from the previous
                // chunk.
                notifyProgress();
                outputStream.write(buffer, 0, count);

                sentBytes += count;
                this.bytesReceived += count;
                // Keeps the linked transfer's start offset equal to the bytes on disk,
                // resumeOffset included.
                if(this.transfer != null)
                    this.transfer.setStartOffset(sentBytes);
                // With resumeOffset 1000, 500 bytes read and getTotalBytes() 3000, progress is
                // 1500 / 3000 = 0.5.
                if(contentLength > 0)
                    this.progress = (float) sentBytes / (float) this.getTotalBytes();
                else
                    this.progress = 1.0f;
            }
            // When the loop was stopped by state rather than end of stream, the listener gets
            // onFailed with a "canceled" exception and run returns without the normal
            // completion steps below.
            if(isFinished() || isRunning()){
                try{outputStream.close();}catch (Exception e){}
                try{this.inputStream.close();}catch (Exception e){}
                this.queue.removeDownload(this);
                TransferListener callBack = this.listener;
                if(callBack != null) {
                    callBack.onFailed(this, new Exception("canceled"));
                }
                return;
            }

            this.errorCode = this.connection.getResponseCode();
            String errorMessage = this.connection.getResponseMessage();
            RtLogger.debug("RP-Transfer", describe("downloaded " + sentBytes + " bytes"));
            outputStream.close();
            this.inputStream.close();
            // Codes above 200 other than 206 count as failure; 206 is the normal reply to a Range
            // request.
            if(this.errorCode > HttpURLConnection.HTTP_OK && this.errorCode != HttpURLConnection.HTTP_PARTIAL){
                RtLogger.debug("RP-Transfer", describe("FileDownload response code = " + this.errorCode));
                RtLogger.debug("RP-Transfer", describe("Download response message = " + errorMessage));
                this.queue.removeDownload(this);
                TransferListener callBack = this.listener;
                if(callBack != null) {
                    // A null exception marks an HTTP status failure, unlike the thrown exceptions
                    // passed on in the catch block.
                    callBack.onFailed(this, null);
                }
            }else {
                this.queue.removeDownload(this);
                TransferListener callBack = this.listener;
                if (callBack != null) {
                    callBack.onComplete(this);
                }
            }
        }
        catch (Exception e)
        {
            // Catches anything from opening the file through the listener calls, so if onComplete
            // throws, the same listener also gets onFailed here. Only this onFailed call is
            // guarded against listener exceptions.
            RtLogger.errorWithThrowable("RP-Transfer", describe("FileDownload error: "), e);
            this.queue.removeDownload(this);
            TransferListener callBack = this.listener;
            if (callBack != null) {
                try {
                    callBack.onFailed(this, e);
                }
                catch (Exception ex){}
            }
        }
        finally{
            try{
                if (this.outputStream != null) {
                    this.outputStream.close();
                }
                if (this.inputStream != null) {
                    this.inputStream.close();
                }
            }catch (IOException se) {}
            // The connection is dropped on every exit from run, including the cancel return.
            if (this.connection != null) {
                this.connection.disconnect();
            }
        }
    }

    /**
     * Used for both the first request and the redirect hop, so both carry the Range header.
     */
    @Override
    protected void applyHeaders(HashMap<String, String> headers, URLConnection connection){
        super.applyHeaders(headers, connection);
        // A Range header is added only when resuming, asking for everything from resumeOffset to the
        // end.
        if(resumeOffset > 0){
            // With resumeOffset 4096 this sends bytes=4096-.
            connection.setRequestProperty("Range","bytes=" + resumeOffset + "-");
        }
    }

}
