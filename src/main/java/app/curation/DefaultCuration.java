/*
 * Passes the transform to the parent and calls both `GammaTables` getters during construction,
 * discarding their results.
 */
package app.curation;

public class DefaultCuration extends ToneCurveBuilder {

    public DefaultCuration(IntArrayTransform transform) {
        super(transform);
        GammaTables.getGamma();
        GammaTables.getInvGamma();
    }
}
