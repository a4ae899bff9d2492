package com.gallavio.android.castdialog;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import bd.com.robi.mydrive.R;
import com.gallavio.android.cast.chromecast.ChromecastController;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The casting dialog's art: a bitmap is scaled to fit the size it is loaded for. */
@RunWith(RobolectricTestRunner.class)
public class CastControllerDialogHelperTest {

    /** A dialog whose route shows the stop icon. */
    static class Host extends Dialog implements CastDialogHost {
        Host(Context context) {
            super(context);
        }

        @Override public CastSession getSession() { return ChromecastController.getInstance(); }
        @Override public void setMediaState(int state) { }
        @Override public void refresh() { }
        @Override public int getIconResource(int routeId) { return R.drawable.ic_stop_black; }
    }

    @Test
    public void artSmallerThanTheTargetIsEnlargedToFitIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap icon = BitmapFactory.decodeResource(app.getResources(), R.drawable.ic_stop_black);
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        CastControllerDialogHelper<Host> helper = new CastControllerDialogHelper<>(new Host(app));
        // the art cannot be fetched, so the route icon is loaded for twice its width, four times its height
        Bitmap art = helper.new BitmapLoadTask(icon.getWidth() * 2, icon.getHeight() * 4) { }
                .doInBackground(Uri.parse("http://127.0.0.1:" + port + "/art.png"));

        assertEquals(icon.getWidth() * 2, art.getWidth());
        assertEquals(icon.getHeight() * 2, art.getHeight());
    }
}
