/*
 * Serves a fixed file from a local JDK HttpServer and downloads it with HttpFileDownload. The
 * listener cancels the download from its first progress callback. The test then checks that the
 * listener saw exactly one failure, with the message "canceled", and no completion.
 */
package app.curation;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.altarel.util.URL;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A file download that the user cancels while it runs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpFileDownloadTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cancelledDownloadIsReportedOnceAndNotCompleted() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress() when the
        // source URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", exchange -> {
            // The body is 40000 zero bytes, and its length is declared in the response headers.
            byte[] body = new byte[40000];
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String src = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
            HttpFileDownload download = new HttpFileDownload(new URL(src), URL.fromFile(new File(tmp.getRoot(), "out")));
            final List<String> calls = new ArrayList<>();
            download.setListener(new TransferListener() {
                @Override
                public void onProgress(DownloadTask task) {
                    // Marking the task finished while data is still arriving is how the test
                    // cancels mid-transfer.
                    task.markFinished();   // the user cancels
                }

                @Override
                public void onComplete(DownloadTask task) {
                    calls.add("complete");
                }

                @Override
                public void onFailed(DownloadTask task, Exception e) {
                    calls.add("failed: " + (e == null ? null : e.getMessage()));
                }
            });
            // The test relies on run() making its listener calls before it returns, since the
            // assertion follows directly.
            download.run();
            // A second failure, or a completion after the cancel, would appear as an extra entry
            // in this string.
            assertEquals("[failed: canceled]", calls.toString());
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
