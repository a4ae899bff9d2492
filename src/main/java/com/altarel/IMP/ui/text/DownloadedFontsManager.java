/*
 * Owns an app-wide font list. It builds the catalogue from FontResolver, takes the Roboto entry as
 * the default, and in the constructor sends one asynchronous provider request per font on its own
 * HandlerThread. Each request's callback writes the typeface or error code into the same
 * DownloadedFont objects that getFonts returns, on that background thread, so entries become
 * loaded over time. release stops the thread and drops pending work.
 */
package com.altarel.IMP.ui.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.provider.FontsContractCompat;

import java.util.ArrayList;

public class DownloadedFontsManager {

    private HandlerThread fontThread;
    private Handler handler;
    private final ArrayList<DownloadedFont> fonts;
    private final DownloadedFont defaultFont;

    /**
     * Binds the callback to one list entry, so the result lands on the object callers already hold
     * rather than on a fresh copy.
     */
    private FontsContractCompat.FontRequestCallback createCallback(DownloadedFont font) {
        return new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int error) {
                font.setLoadState(error);
            }

            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                font.setTypeface(typeface);
            }
        };
    }

    public DownloadedFontsManager(Context context) {
        fonts = FontResolver.buildFontList();
        defaultFont = FontResolver.findDefaultFont(fonts);
        fontThread = new HandlerThread("download-fonts");
        fontThread.start();
        handler = new Handler(fontThread.getLooper());
        for (DownloadedFont font : fonts) {
            FontsContractCompat.requestFont(context, FontResolver.buildRequest(font), createCallback(font), handler);
        }
    }

    public DownloadedFont getDefaultFont() {
        return defaultFont;
    }

    public ArrayList<DownloadedFont> getFonts() {
        return fonts;
    }

    public DownloadedFont getFontById(int id) {
        return FontResolver.findFontByIdOrDefault(fonts, id, defaultFont);
    }

    /**
     * Setting the handler to null makes a second call do nothing. Results posted after the looper
     * quits are not delivered, so fonts still unloaded at this point stay unloaded.
     */
    public void release() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler.getLooper().quitSafely();
            handler = null;
            fontThread = null;
        }
    }
}
