/*
 * Factory methods that each build a new photofilters Filter from fixed tone-curve knots in 0..255
 * space, some followed by brightness and contrast sub-filters. Every curve starts at (0,0) and
 * ends at (255,255), with x increasing. ToneCurveSubFilter takes the master, red, green and blue
 * arrays in that order, with null in each slot given no curve.
 */
package app.filters.presets;

import com.zomato.photofilters.imageprocessors.Filter;
import com.zomato.photofilters.imageprocessors.subfilters.ContrastSubFilter;
import com.zomato.photofilters.imageprocessors.subfilters.ToneCurveSubFilter;

import app.filters.curve.ControlPoint;

public final class FilterPresets {

    public static Filter createRetroFilter() {

        // All the master knots sit below the diagonal (80 maps to 43), darkening the mids. The
        // red, green and blue curves sit above it, lifting each channel.
        ControlPoint[] master = {
                new ControlPoint(0, 0),
                new ControlPoint(80, 43),
                new ControlPoint(149, 102),
                new ControlPoint(201, 173),
                new ControlPoint(255, 255)
        };

        ControlPoint[] red = {
                new ControlPoint(0, 0),
                new ControlPoint(125, 147),
                new ControlPoint(177, 199),
                new ControlPoint(213, 228),
                new ControlPoint(255, 255)
        };

        ControlPoint[] green = {
                new ControlPoint(0, 0),
                new ControlPoint(57, 76),
                new ControlPoint(103, 130),
                new ControlPoint(167, 192),
                new ControlPoint(211, 229),
                new ControlPoint(255, 255)
        };

        ControlPoint[] blue = {
                new ControlPoint(0, 0),
                new ControlPoint(38, 62),
                new ControlPoint(75, 112),
                new ControlPoint(116, 158),
                new ControlPoint(171, 204),
                new ControlPoint(212, 233),
                new ControlPoint(255, 255)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(master, red, green, blue));
        return filter;
    }

    public static Filter createSoftGlowFilter() {

        // The red curve is S-shaped: below the diagonal up to 170 (86 maps to 34) and above it
        // from 200 (225 maps to 242).
        ControlPoint[] red = {
                new ControlPoint(0, 0),
                new ControlPoint(86, 34),
                new ControlPoint(117, 41),
                new ControlPoint(146, 80),
                new ControlPoint(170, 151),
                new ControlPoint(200, 214),
                new ControlPoint(225, 242),
                new ControlPoint(255, 255)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(null, red, null, null));
        filter.addSubFilter(new com.zomato.photofilters.imageprocessors.subfilters.BrightnessSubFilter(30));
        filter.addSubFilter(new ContrastSubFilter(1.0f));
        return filter;
    }

    public static Filter createBlueFadeFilter() {

        // A single knot below the diagonal (165 maps to 114) pulls blue down through the midtones.
        ControlPoint[] blue = {
                new ControlPoint(0, 0),
                new ControlPoint(165, 114),
                new ControlPoint(255, 255)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(null, null, null, blue));
        return filter;
    }

    public static Filter createCrossProcessFilter() {

        // The master curve dips (174 maps to 109), while green and blue rise above the diagonal.
        // Red rises in the shadows (70 maps to 114) but falls below the diagonal by 157 (which
        // maps to 145).
        ControlPoint[] master = {
                new ControlPoint(0, 0),
                new ControlPoint(174, 109),
                new ControlPoint(255, 255)
        };

        ControlPoint[] red = {
                new ControlPoint(0, 0),
                new ControlPoint(70, 114),
                new ControlPoint(157, 145),
                new ControlPoint(255, 255)
        };

        ControlPoint[] green = {
                new ControlPoint(0, 0),
                new ControlPoint(109, 138),
                new ControlPoint(255, 255)
        };

        ControlPoint[] blue = {
                new ControlPoint(0, 0),
                new ControlPoint(113, 152),
                new ControlPoint(255, 255)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(master, red, green, blue));
        return filter;
    }

    public static Filter createContrastFilter() {

        // This is an S-curve on the master channel only: below the diagonal up to 100 (69 maps to
        // 23) and above it from 150 (207 maps to 233).
        ControlPoint[] master = {
                new ControlPoint(0, 0),
                new ControlPoint(34, 6),
                new ControlPoint(69, 23),
                new ControlPoint(100, 58),
                new ControlPoint(150, 154),
                new ControlPoint(176, 196),
                new ControlPoint(207, 233),
                new ControlPoint(255, 255)
        };

        Filter filter = new Filter();
        filter.addSubFilter(new ToneCurveSubFilter(master, null, null, null));
        return filter;
    }
}
