/*
 * Lazily fills two 256-entry tables over 8-bit levels: gamma raises each level to the power 0.4545
 * (1/2.2) as a float, invGamma to the power 2.2 as an int, both scaled to 0..255. Example: level
 * 128 maps to about 186.4 and 56.
 */
package app.curation;

public class GammaTables {
    static boolean initialized;
    static final float[] gamma = new float[256];
    static final int[] invGamma = new int[256];

    public static float[] getGamma() {
        if (!initialized) {
            initTables();
        }
        return gamma;
    }

    public static int[] getInvGamma() {
        if (!initialized) {
            initTables();
        }
        return invGamma;
    }

    private static void initTables() {
        for (int i = 0; i < 256; i++) {
            float fIdx = ((float) i) / 255.0f;
            gamma[i] = Math.min(255.0f, Math.max(0.0f, ((float) Math.pow((double) fIdx, 0.4545454680919647d)) * 255.0f));
            invGamma[i] = Math.min(255, Math.max(0, (int) (Math.pow((double) fIdx, 2.200000047683716d) * 255.0d)));
        }
        initialized = true;
    }
}
