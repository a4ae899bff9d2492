/*
 * Callback whose onResult does nothing here; a subclass overrides it to receive the BitmapPixels
 * result.
 */
package app.curation;

public class ResultCallback2 {
    public void onResult(BitmapPixels pixels) {
    }
}
