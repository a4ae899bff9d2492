/*
 * Static catalogue and loader for provider fonts. Every call to buildFontList creates a new list
 * of DownloadedFont objects. The lookup helpers resolve an id to an entry and fall back to the
 * Roboto entry, or to the first entry. Fonts can be fetched asynchronously on a one-off
 * HandlerThread or synchronously on the calling thread. Both fetch paths work on fresh entries
 * from buildFontList, so the typefaces they load are not shared with lists held elsewhere, such as
 * the one in DownloadedFontsManager.
 */
package com.altarel.IMP.ui.text;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import bd.com.robi.mydrive.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FontResolver {

    /**
     * Receives the font when its request ends, on the request's background thread, whether it
     * succeeded or failed. Callers check isLoaded to tell which.
     */
    public interface FontLoadCallback {
        void onFontLoaded(DownloadedFont font);
    }

    public static int getDefaultFontId() {
        return R.font.roboto;
    }

    /**
     * A null list throws NullPointerException and an empty list throws IllegalArgumentException.
     * If no entry carries the Roboto id, the first entry is returned.
     */
    public static DownloadedFont findDefaultFont(List<DownloadedFont> fonts) {
        if (Objects.requireNonNull(fonts).size() == 0) {
            throw new IllegalArgumentException("List of fonts is empty!");
        }
        return findFontByIdOrDefault(fonts, getDefaultFontId(), fonts.get(0));
    }

    /**
     * Any id not in the list gives the default. With the built-in catalogue, an unknown id returns
     * the "Roboto" entry.
     */
    public static DownloadedFont findFontById(List<DownloadedFont> fonts, int id) {
        return findFontByIdOrDefault(fonts, id, findDefaultFont(fonts));
    }

    /**
     * A linear scan. With duplicate ids the earliest entry wins, and if defaultFont is null a miss
     * returns null.
     */
    public static DownloadedFont findFontByIdOrDefault(List<DownloadedFont> fonts, int id,
            DownloadedFont defaultFont) {
        return fonts.stream()
                .filter((DownloadedFont f) -> matchesId(id, f))
                .findFirst()
                .orElse(defaultFont);
    }

    private static boolean matchesId(int id, DownloadedFont f) {
        return f.getId() == id;
    }

    /**
     * Gives the position of id in a freshly built catalogue; for example, R.font.roboto_bold gives
     * 1. An unknown id also gives 0, the same as Roboto, so a caller cannot tell a miss from the
     * first entry.
     */
    public static int indexOfFontId(int id) {
        int index = 0;
        for (DownloadedFont f : buildFontList()) {
            if (f.getId() == id) {
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Points the request at the Google Play services font provider. The query string is passed
     * through from the entry, and the certificate array is used to verify the provider's
     * signature.
     */
    static FontRequest buildRequest(DownloadedFont font) {
        return new FontRequest("com.google.android.gms.fonts", // authority
                "com.google.android.gms", // package
                font.getQuery(), // query
                R.array.com_google_android_gms_fonts_certs); // certs
    }

    /**
     * Order matters here. indexOfFontId and getFontIdAt work by position in this list, and Roboto
     * at index 0 is also the last fallback in findDefaultFont. Names that contain Bold or Italic
     * also decide how DownloadedFont styles the fetched typeface.
     */
    static ArrayList<DownloadedFont> buildFontList() {
        ArrayList<DownloadedFont> fonts = new ArrayList<>();
        fonts.add(new DownloadedFont("name=Roboto", R.font.roboto, "Roboto"));
        fonts.add(new DownloadedFont("name=Roboto&weight=700", R.font.roboto_bold, "Roboto Bold"));
        fonts.add(new DownloadedFont("name=Roboto&italic=1", R.font.roboto_italic, "Roboto Italic"));
        fonts.add(new DownloadedFont("name=Roboto&weight=700&italic=1", R.font.roboto_bold_italic, "Roboto Bold Italic"));

        fonts.add(new DownloadedFont("name=Montserrat&weight=400", R.font.montserrat, "Montserrat"));
        fonts.add(new DownloadedFont("name=Montserrat&weight=700", R.font.montserrat_bold, "Montserrat Bold"));
        fonts.add(new DownloadedFont("name=Open Sans", R.font.open_sans, "Open Sans"));
        fonts.add(new DownloadedFont("name=Open Sans&weight=700", R.font.open_sans_bold, "Open Sans Bold"));
        fonts.add(new DownloadedFont("name=Alegreya", R.font.alegreya, "Alegreya"));
        fonts.add(new DownloadedFont("name=Arima Madurai", R.font.arima_madurai, "Arima Madurai"));
        fonts.add(new DownloadedFont("name=Atma", R.font.atma, "Atma"));
        fonts.add(new DownloadedFont("name=Bangers", R.font.bangers, "Bangers"));
        fonts.add(new DownloadedFont("name=Black Ops One", R.font.black_ops_one, "Black Ops One"));
        fonts.add(new DownloadedFont("name=Changa", R.font.changa, "Changa"));
        fonts.add(new DownloadedFont("name=Eater", R.font.eater, "Eater"));
        fonts.add(new DownloadedFont("name=Hanalei", R.font.hanalei, "Hanalei"));
        fonts.add(new DownloadedFont("name=Inknut Antiqua", R.font.inknut_antiqua, "Inknut Antiqua"));
        fonts.add(new DownloadedFont("name=Italianno", R.font.italianno, "Italianno"));
        fonts.add(new DownloadedFont("name=MedievalSharp", R.font.medievalsharp, "MedievalSharp"));
        fonts.add(new DownloadedFont("name=Merriweather", R.font.merriweather, "Merriweather"));
        fonts.add(new DownloadedFont("name=Mitr", R.font.mitr, "Mitr"));
        fonts.add(new DownloadedFont("name=Montserrat Alternates", R.font.montserrat_alternates, "Montserrat Alternates"));
        fonts.add(new DownloadedFont("name=Oswald", R.font.oswald, "Oswald"));
        fonts.add(new DownloadedFont("name=Pridi", R.font.pridi, "Pridi"));
        fonts.add(new DownloadedFont("name=Princess Sofia", R.font.princess_sofia, "Princess Sofia"));
        fonts.add(new DownloadedFont("name=Raleway", R.font.raleway, "Raleway"));
        fonts.add(new DownloadedFont("name=Ribeye", R.font.ribeye, "Ribeye"));
        fonts.add(new DownloadedFont("name=Ribeye Marrow", R.font.ribeye_marrow, "Ribeye Marrow"));
        fonts.add(new DownloadedFont("name=Roboto Mono", R.font.roboto_mono, "Roboto Mono"));
        fonts.add(new DownloadedFont("name=Sacramento", R.font.sacramento, "Sacramento"));
        fonts.add(new DownloadedFont("name=Vollkorn", R.font.vollkorn, "Vollkorn"));
        return fonts;
    }

    /**
     * Starts a new HandlerThread on each call. Whichever callback fires records the outcome on the
     * font, hands the font to the caller on that thread, then quits the thread so it does not
     * linger. An unknown id downloads the default font.
     */
    public static void downloadFontAsync(Context context, int id, FontLoadCallback callback) {
        DownloadedFont font = findFontById(buildFontList(), id);
        HandlerThread fontThread = new HandlerThread("download-font-async");
        fontThread.start();
        Handler handler = new Handler(fontThread.getLooper());
        FontsContractCompat.FontRequestCallback requestCallback = new FontsContractCompat.FontRequestCallback() {
            @Override
            public void onTypefaceRequestFailed(int i) {
                font.setLoadState(i);
                callback.onFontLoaded(font);
                fontThread.quitSafely();
            }

            @Override
            public void onTypefaceRetrieved(Typeface typeface) {
                font.setTypeface(typeface);
                callback.onFontLoaded(font);
                fontThread.quitSafely();
            }
        };
        FontsContractCompat.requestFont(context, FontResolver.buildRequest(font), requestCallback, handler);
    }

    /**
     * Blocks the calling thread while the provider is queried. It returns null when the provider
     * package is not found or the result has no font entries; otherwise it returns the entry with
     * its styled typeface.
     */
    public static DownloadedFont loadFont(Context context, int id) {
        DownloadedFont font = findFontById(buildFontList(), id);
        try {
            final FontsContractCompat.FontFamilyResult result = FontsContractCompat.fetchFonts(context, null, buildRequest(font));
            final FontsContractCompat.FontInfo[] blobs = result.getFonts();
            if (blobs != null && blobs.length > 0) {
                font.setTypeface(FontsContractCompat.buildTypeface(context, null, result.getFonts()));
                return font;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The inverse of indexOfFontId: position 1 gives R.font.roboto_bold, and any position outside
     * the list returns 0.
     */
    public static int getFontIdAt(int position) {
        ArrayList<DownloadedFont> fonts = FontResolver.buildFontList();
        if (position >= 0 && position < fonts.size()) {
            return fonts.get(position).getId();
        }
        return 0;
    }
}
