/*
 * Turns tone-curve knots in 0..255 space into a 256-entry integer lookup table. toLookupTable
 * validates the input and picks a sampling method by platform level. Both methods first derive one
 * control point per knot gap by solving two tridiagonal systems. They then chain quadratic
 * segments through the knots, with straight runs from the origin and to the top corner at either
 * end. The sampled floats are pinned at both ends to the first and last knot y, then clamped and
 * rounded.
 */
package app.filters.curve;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.os.Build;
import android.view.animation.PathInterpolator;

public final class CurveBuilder {

    private static ControlPoint[] computeControlPoints(ControlPoint[] knots) {

        // There is one control point per gap between knots. With the two knots (0,0) and
        // (255,255), the point is (85,85), a third of the way along.
        int n = knots.length - 1;
        ControlPoint[] controlPoints = new ControlPoint[n];

        if(n == 1) {

            float x = (2 * knots[0].x + knots[1].x) / 3;
            float y = (2 * knots[0].y + knots[1].y) / 3;
            controlPoints[0] = new ControlPoint(x, y);

        } else {

            float[] X = new float[n];

            for(int i = 1; i < n - 1; i++) {
                X[i] = 4 * knots[i].x + 2 * knots[i + 1].x;
            }

            // The first and last rows use their own right-hand sides; solveTridiagonal uses
            // diagonals 2 and 3.5 for those rows to match.
            X[0] = knots[0].x + 2 * knots[1].x;
            X[n - 1] = (8 * knots[n - 1].x + knots[n].x) / 2;

            // For x knots 0, 128 and 255, the right-hand side is 256 and 639.5, which gives
            // control x values 42.75 and 170.5.
            float[] A = solveTridiagonal(X);

            float[] Y = new float[n];

            for(int i = 1; i < n - 1; i++) {
                Y[i] = 4 * knots[i].y + 2 * knots[i + 1].y;
            }

            Y[0] = knots[0].y + 2 * knots[1].y;
            Y[n - 1] = (8 * knots[n - 1].y + knots[n].y) / 2;

            float[] B = solveTridiagonal(Y);

            for(int i = 0; i < n; i++) {
                controlPoints[i] = new ControlPoint(A[i], B[i]);
            }
        }
        return controlPoints;
    }

    /**
     * Clamps each of the first 256 floats to 0..255 and rounds with Math.round, so 255.4 becomes
     * 255, -0.2 becomes 0 and 127.5 becomes 128.
     */
    private static int[] toByteTable(float[] floatTable) {

        int[] byteTable = new int[256];

        for (int i = 0; i < 256; i++) {
            if(floatTable[i] > 255.0f) {
                byteTable[i] = 255;
            } else if(floatTable[i] < 0) {
                byteTable[i] = 0;
            } else {
                byteTable[i] = Math.round(floatTable[i]);
            }
        }
        return byteTable;
    }

    /**
     * Off-diagonals are 1; the main diagonal is 2 on the first row, 3.5 on the last and 4
     * elsewhere. Only called with at least two rows.
     */
    private static float[] solveTridiagonal(float[] r) {

        int n = r.length;
        float[] a = new float[n];
        float[] b = new float[n];
        float bet;

        // This is a Thomas sweep: b[j] holds the elimination factor, 1 divided by the previous
        // pivot, and bet holds the updated pivot. a holds the forward-swept values, which become
        // the solution after back substitution. With two rows, a[1] = (r1 - r0/2) / 3 and a[0] =
        // r0/2 - a[1]/2.
        a[0] = r[0] / (bet = 2.0f);

        for (int j = 1; j < n; j++) {
            b[j] = 1.0f / bet;
            bet = (j < n - 1 ? 4.0f : 3.5f) - b[j];
            a[j] = (r[j] - a[j - 1]) / bet;
        }

        for (int j = 1; j < n; j++) {
            a[n - j - 1] -= b[n - j] * a[n - j];
        }

        return a;
    }

    public static int[] toLookupTable(ControlPoint[] controlPoints) {

        if (controlPoints == null) {
            throw new NullPointerException("Knots cannot be null");
        }

        if (controlPoints.length - 1 < 1) {
            throw new IllegalArgumentException("Atleast two points are required");
        }

        // PathInterpolator accepts a Path only from API 21, so older devices sample the path with
        // PathMeasure instead.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return buildCurveApi21(controlPoints);
        }

        return buildCurveLegacy(controlPoints);
    }

    private static int[] buildCurveApi21(ControlPoint[] points) {

        ControlPoint[] beziers = CurveBuilder.computeControlPoints(points);

        // Coordinates are divided by 255 because the interpolator works in the unit square. The
        // leading and trailing lines make the path reach both (0,0) and (1,1).
        Path curvePath = new Path();
        curvePath.moveTo(0, 0);
        curvePath.lineTo(points[0].x / 255.0f, points[0].y / 255.0f);
        curvePath.moveTo(points[0].x / 255.0f, points[0].y / 255.0f);

        for(int i = 1; i < points.length; i++) {

            curvePath.quadTo(
                    beziers[i - 1].x / 255.0f, beziers[i - 1].y / 255.0f,
                    points[i].x / 255.0f, points[i].y / 255.0f
            );
            curvePath.moveTo(points[i].x / 255.0f, points[i].y / 255.0f);
        }

        curvePath.lineTo(1, 1);
        curvePath.moveTo(1, 1);

        PathInterpolator interpolator = new PathInterpolator(curvePath);
        float[] lUT = new float[256];

        for (int x = 0; x < 256; x++) {

            float y = interpolator.getInterpolation(x / 255.0f);
            lUT[x] = y * 255.0f;
        }

        // explicitly set the min & max point
        lUT[0] = points[0].y;
        lUT[255] = points[points.length - 1].y;

        return toByteTable(lUT);
    }

    private static int[] buildCurveLegacy(ControlPoint[] points) {

        final float step = 0.08f;
        ControlPoint[] beziers = CurveBuilder.computeControlPoints(points);

        Path curvePath = new Path();
        curvePath.moveTo(0, 0);
        curvePath.lineTo(points[0].x, points[0].y);
        curvePath.moveTo(points[0].x, points[0].y);

        for(int i = 1; i < points.length; i++) {

            curvePath.quadTo(
                    beziers[i - 1].x, beziers[i - 1].y,
                    points[i].x, points[i].y
            );
            curvePath.moveTo(points[i].x, points[i].y);
        }

        curvePath.lineTo(255, 255);
        curvePath.moveTo(255, 255);


        float[] lUT = new float[256];
        PathMeasure measure = new PathMeasure(curvePath, false);
        int nextX = 0;

        for(int x = 0; x < lUT.length; x++) {
            // -1 marks entries that no sample reached; the fill loop below copies the previous
            // entry into them.
            lUT[x] = -1.0f;
        }

        float[] coords = new float[] {0.0f, 0.0f};

        do {

            float len = measure.getLength();

            // The curve is sampled every 0.08 units of arc length, so x advances at most 0.08 per
            // step and crosses at most one table index. Index k takes the y of the first sample
            // whose integer x exceeds k; for example, a sample at x 1.03 fills index 0.
            for(float dist = 0.0f; dist <= len; dist += step) {

                measure.getPosTan(dist, coords, null);

                if((int)coords[0] > nextX && nextX < 256) {
                    lUT[nextX] = coords[1];
                    nextX++;
                }

                if(nextX > 255) {
                    break;
                }
            }

        } while (measure.nextContour());

        // explicitly set the min point
        lUT[0] = points[0].y;

        // lUT[0] must be set before this loop, because an unfilled entry reads its left neighbour
        // and index 0 has none.
        for(int i = 0; i < 256; i++) {
            if(lUT[i] == -1.0f) {
                lUT[i] = lUT[i - 1];
            }
        }

        // explicitly set the max point
        lUT[255] = points[points.length - 1].y;

        return toByteTable(lUT);
    }
}
