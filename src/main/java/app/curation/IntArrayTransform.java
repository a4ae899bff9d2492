/*
 * Declares a mapping from an integer id and an int array to an int array.
 */
package app.curation;

public interface IntArrayTransform {
    public int[] transform(int id, int[] data);
}
