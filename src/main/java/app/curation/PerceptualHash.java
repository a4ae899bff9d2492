/*
 * Builds a 64-bit perceptual hash of a bitmap. The bitmap is drawn desaturated onto a 32x32
 * canvas, and its gray values go through a 2D discrete cosine transform. Each coefficient in the
 * top-left 8x8 block, apart from [0][0], gives one bit: 1 when it exceeds their mean. That yields
 * 63 bits, so the last bit of the 8 bytes stays 0. The cosine table is built once per instance and
 * reused by every dct call.
 */
package app.curation;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class PerceptualHash {
    private double[][] cosineTable;
    
    public PerceptualHash() {
        initCosineTable();
    }
    
    private Bitmap toGrayscale32(Bitmap original) {
        Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        
        Canvas c = new Canvas(bitmap);
        Paint paint = new Paint();
        
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        
        paint.setColorFilter(f);
        
        // The source is drawn at its own size at the origin, so only its top-left 32x32 pixels
        // reach the canvas; PhotoSignature scales to 32x32 first.
        c.drawBitmap(original, 0, 0, paint);
        
        return bitmap;
    }
    
    public byte[] computeHash(Bitmap original) throws Exception {
        Bitmap grayscale32 = toGrayscale32(original);
        
        double[][] pixels = new double[32][32];
        // pixels is indexed [x][y], matching how the cosine table is applied in dct.
        for (int i = 0; i < grayscale32.getWidth(); i++) {
            for (int j = 0; j < grayscale32.getHeight(); j++) {
                pixels[i][j] = getPixelGray(grayscale32, i, j);
            }
        }
        double[][] dctArray = dct(pixels);
        
        double average = 0.0;
        for (int i=0; i<8; i++) {
            for (int j=0; j<8; j++) {
                if (!(i == 0 && j == 0)) {
                    double d = dctArray[i][j];
                    average += d;
                }
            }
        }
        
        // 63 is the 64 coefficients of the 8x8 block minus the [0][0] term, which holds only the
        // overall brightness.
        average = average / 63.0;
        
        int bitNum = 0;
        byte[] hash = new byte[8];
        for (int i=0; i<8; i++) {
            for (int j=0; j<8; j++) {
                if (!(i == 0 && j == 0)) {
                    if (dctArray[i][j] > average) {
                        // Bits are packed most significant first: bitNum 9 goes to byte 1, bit 6,
                        // mask 0x40.
                        int byteOff = bitNum / 8;
                        int bitOff = 7 - (bitNum % 8);
                        hash[byteOff] = (byte) (hash[byteOff] | (1 << bitOff));
                    } else {
                        int byteOff = bitNum / 8;
                        int bitOff = 7 - (bitNum % 8);
                        hash[byteOff] = (byte) (hash[byteOff] & ~(1 << bitOff));
                    }
                    
                    bitNum += 1;
                }
            }
        }
        
        return hash;
    }
    
    /**
     * After desaturation red, green and blue are equal, so the low byte (blue) is the gray level,
     * 0 to 255.
     */
    private int getPixelGray(Bitmap bitmap, int x, int y) {
        int pix = bitmap.getPixel(x, y);
        
        return ((pix) & 0xFF);
    }
    
    private void initCosineTable() {
        cosineTable = new double[32][32];
        
        for (int x = 0; x<32; x++) {
            for (int y=0; y<32; y++) {
                // Entry [x][y] is cos((2x+1)·y·π/64), the DCT-II basis value for sample x and
                // frequency y with N = 32.
                cosineTable[x][y] = Math.cos(((2.0*x+1.0)/64.0) * y * Math.PI);
            }
        }
    }
    
    private double[][] dct(double pixels[][]) {
        double[][] result = new double[32][32];
        
        // Direct four-level loop, about a million multiply-adds per hash.
        for (int u=0; u<32; u++) {
            for (int v=0; v<32; v++) {
                double sum = 0.0;
                
                for (int i=0; i<32; i++) {
                    for (int j=0; j<32; j++) {
                        sum = sum + cosineTable[i][u] * cosineTable[j][v] * pixels[i][j];
                    }
                }
                
                // The scale 2/32 times c(u)·c(v), with c(0) = 1/√2, makes the transform
                // orthonormal.
                sum = sum * ((normalizationFactor(u) * normalizationFactor(v)) * 2.0 / 32.0);
                
                result[u][v] = sum;
            }
        }
        
        return result;
    }
    
    private double normalizationFactor(int x) {
        return x == 0 ? 1.0 / Math.sqrt(2.0) : 1.0;
    }
}
