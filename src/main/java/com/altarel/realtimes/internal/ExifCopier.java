/*
 * Copies a fixed set of EXIF attributes, by tag name, from one androidx ExifInterface into the
 * image file at a given path and saves them there. copyExifTo builds three static tag-name lists,
 * opens the target file, copies each listed tag the source has as a string, and writes the file
 * once at the end. The lists are chosen by API level on the first call, and later calls reuse
 * them.
 */
package com.altarel.realtimes.internal;

import android.os.Build;

import java.io.IOException;

public class ExifCopier
{
    /**
     * Returns the ExifInterface opened on path after saving, or null when opening or saving throws
     * IOException. Tags absent from inputExif leave the target's own values untouched.
     */
    public static androidx.exifinterface.media.ExifInterface copyExifTo(String path, androidx.exifinterface.media.ExifInterface inputExif)
    {
        androidx.exifinterface.media.ExifInterface outExif = null;

        try
        {
            // Must run before the copyTags calls, which iterate static arrays that stay null until
            // this fills them.
            initTagLists();
            outExif = new androidx.exifinterface.media.ExifInterface(path);
            copyTags(outExif, inputExif, stringTags);
            copyTags(outExif, inputExif, imageTags);
            copyTags(outExif, inputExif, rationalTags);
            // Writes all copied attributes to the file in one pass; without it the setAttribute
            // changes would stay in memory only.
            outExif.saveAttributes();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return outExif;
    }

    /**
     * Reads each tag as a string and sets that string on the target, so rational and integer
     * values pass through their string form rather than typed getters.
     */
    private static void copyTags(androidx.exifinterface.media.ExifInterface outExif, androidx.exifinterface.media.ExifInterface inputExif, String[] tags)
    {
        for (String tag : tags)
        {
            String attr = inputExif.getAttribute(tag);
            // A null result means the source lacks the tag; skipping it leaves the target's value
            // for that tag unchanged.
            if (attr != null)
            {
                // An exception from setAttribute is swallowed per tag, so one value the target
                // rejects does not stop the rest from copying.
                try
                {
                    outExif.setAttribute(tag, attr);
                }
                catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Fills the three tag arrays once, guarded by tagsReady. The split into string, rational and
     * image tags only decides which copyTags pass handles a tag, since every pass copies through
     * strings.
     */
    private static void initTagLists()
    {
        if (tagsReady)
            return;
        // On Android N (API 24) and later the longer lists are used. Each older list below is the
        // leading part of the matching newer one, so both levels copy the same core tags such as
        // date, GPS position, make, model and orientation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            stringTags = new String[]
                    {
                            "DateTime",
                            "GPSDateStamp",
                            "GPSLatitudeRef",
                            "GPSLongitudeRef",
                            "GPSProcessingMethod",
                            "GPSTimeStamp",
                            "Model",
                            "Make",
                            "Artist",
                            "Copyright",
                            "DateTimeOriginal",
                            "DateTimeDigitized",
                            "DeviceSettingDescription",
                            "ExifVersion",
                            "FileSource",
                            "GPSDestBearingRef",
                            "GPSDestDistanceRef",
                            "GPSDestLatitudeRef",
                            "GPSDestLongitudeRef",
                            "GPSImgDirectionRef",
                            "GPSMapDatum",
                            "GPSMeasureMode",
                            "GPSSatellites",
                            "GPSSpeedRef",
                            "GPSStatus",
                            "GPSTrackRef",
                            "GPSVersionID",
                            "ImageDescription",
                            "InteroperabilityIndex",
                            "MakerNote",
                            "OECF",
                            "SceneType",
                            "Software",
                            "UserComment"
                    };
            rationalTags = new String[]
                    {
                            "FocalLength",
                            "GPSLatitude",
                            "GPSLongitude",
                            "ApertureValue",
                            "BrightnessValue",
                            "CompressedBitsPerPixel",
                            "ExposureIndex",
                            "FlashEnergy",
                            "GPSDestBearing",
                            "GPSDestDistance",
                            "GPSDestLatitude",
                            "GPSDestLongitude",
                            "GPSDOP",
                            "GPSImgDirection",
                            "GPSSpeed",
                            "GPSTrack",
                            "MaxApertureValue",
                            "ReferenceBlackWhite",
                            "ShutterSpeedValue",
                            "WhitePoint",
                            "XResolution",
                            "YResolution"
                    };
            imageTags = new String[]
                    {
                            "Flash",
                            "ImageLength",
                            "ImageWidth",
                            "Orientation",
                            "WhiteBalance",
                            "ColorSpace",
                            "Compression",
                            "Contrast",
                            "DNGVersion",
                            "ExposureMode",
                            "ExposureProgram",
                            "GPSDifferential",
                            "LightSource",
                            "PixelXDimension",
                            "PixelYDimension",
                            "SamplesPerPixel",
                            "Saturation",
                            "Sharpness",
                            "TransferFunction"
                    };
        }
        else
        {
            stringTags = new String[]
                    {
                            "DateTime",
                            "GPSDateStamp",
                            "GPSLatitudeRef",
                            "GPSLongitudeRef",
                            "GPSProcessingMethod",
                            "GPSTimeStamp",
                            "Model",
                            "Make"
                    };
            rationalTags = new String[]
                    {
                            "FocalLength",
                            "GPSLatitude",
                            "GPSLongitude"
                    };
            imageTags = new String[]
                    {
                            "Flash",
                            "ImageLength",
                            "ImageWidth",
                            "Orientation",
                            "WhiteBalance"
                    };
        }
        // Set last, so later calls skip rebuilding only once all three arrays are assigned.
        tagsReady = true;
    }

    private static String[] stringTags;
    private static String[] rationalTags;
    private static String[] imageTags;
    private static boolean tagsReady;
}
