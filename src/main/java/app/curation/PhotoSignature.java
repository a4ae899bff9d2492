/*
 * Scales a bitmap to 32x32 and wraps its perceptual hash in a Signature; if hashing throws, the
 * error is logged and null is returned.
 */
package app.curation;

import android.graphics.Bitmap;

import com.altarel.realtimes.Signature;
import com.altarel.util.RtLogger;

public class PhotoSignature {

    /**
     * A single static instance, so the cosine table is built only once.
     */
    private static PerceptualHash pHashCalculator = new PerceptualHash();
    
    private Bitmap bitmap;
    
    public PhotoSignature(Bitmap original) {
        // 32x32 bitmap
        this.bitmap = Bitmap.createScaledBitmap(original, 32, 32, false);
    }
    
    public Signature computeSignature() {
        
        try {
            byte[] pHash = pHashCalculator.computeHash(bitmap);
            
            return new Signature(pHash);
        } catch (Exception e) {
            RtLogger.errorWithThrowable("RP-PhotoCuration", "Unable to obtain phash.", e);
        }
        
        return null;
    }
    
}
