package app.curation;

/**
 * Creates the transform that tone curve building reads: a luminance histogram of the pixels.
 */
public class TransformFactory {

    /**
     * The returned transform takes the number of bins as its id and returns, for each bin, the
     * count of pixels whose luminance falls into it.
     */
    public static IntArrayTransform create() {
        return new IntArrayTransform() {
            @Override
            public int[] transform(int id, int[] data) {
                return ColorHistogram.buildHistogram(data, id, true);
            }
        };
    }
}
