/*
 * A mutable float pair used both for curve knots and for computed control points.
 */
package app.filters.curve;

public class ControlPoint {

    public float x;
    public float y;

    public ControlPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
