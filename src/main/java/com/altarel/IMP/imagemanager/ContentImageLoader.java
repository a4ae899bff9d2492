/*
 * Plans and performs the decoding of images reached through an Android ContentResolver.
 * resolveSpec maps a device-backed URL to its direct URL. It then reads the EXIF orientation and
 * the pixel bounds from two separately opened streams, picks a power-of-two sample size for the
 * requested size, and packs sample size and orientation into one int spec. decode later unpacks
 * that spec, reopens the content URI and decodes the bitmap at that sample size.
 */
package com.altarel.IMP.imagemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.AppSession;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContentImageLoader extends ImageProvider
{
    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * Decodes only the header because inJustDecodeBounds is set, so no pixel memory is allocated
     * for the size probe.
     */
    private static Point readImageBounds(ContentResolver contentResolver, Uri uri) throws IOException {
        InputStream is = contentResolver.openInputStream(uri);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);

            return new Point(options.outWidth, options.outHeight);
        }
        finally{
            is.close();
        }
    }

    /**
     * For a URL owned by a known device, the device's direct URL, asked for with zero width and
     * height, replaces the original in both the parsed Uri and the returned request, so decode
     * opens that one.
     */
    @Override
    public ImageRequest resolveSpec(URL url, int requestWidth, int requestHeight)
        throws IOException {
        Uri uri = null;
        URL requestUrl = url;
        Device device = DeviceManager.getInstance().findDeviceByUrl(url);

        if (device != null) {
            URL directUrl = device.createImageRequest(url, 0, 0, true).getUrl();

            if (directUrl != null) {
                uri = Uri.parse(directUrl.toString());
                requestUrl = directUrl;
            }
        } else
            uri = Uri.parse(url.toString());

        // Only reached when a device returned no direct URL.
        if (uri == null)
            throw new FileNotFoundException(url.toString());

        ContentResolver contentResolver = AppSession.getInstance().getContentResolver();
        int orientation = readExifOrientation(contentResolver, uri);
        Point imgDim = readOrientedSize(uri, contentResolver, orientation);
        int imgWidth = imgDim.x;
        int imgHeight = imgDim.y;
        // Example: a 4000x3000 image with orientation 6 is treated as 3000x4000; a 500x500 request
        // gives max(6, 8) = 8, so steps is 8 and the request is not cacheable.
        int steps = computeSampleSize(requestWidth, requestHeight, imgWidth, imgHeight);
        return createDescriptor(requestUrl, orientation, steps, steps == 1);
    }

    private Point readOrientedSize(
            Uri uri,
            ContentResolver contentResolver,
            int orientation
    )
            throws IOException {

        Point imgDim = readImageBounds(contentResolver, uri);
        int imgWidth = imgDim.x;
        int imgHeight = imgDim.y;

        // EXIF values 5 to 8 describe transposed or quarter-turn rotations, so the shown image has
        // stored width and height swapped.
        if (orientation >= 5 && orientation <= 8) {
            int temp = imgWidth;

            imgWidth = imgHeight;
            imgHeight = temp;
        }

        return new Point(imgWidth, imgHeight);
    }

    /**
     * Returns the smallest power of two not below the larger whole-number size ratio; a zero or
     * negative requested side means no downsampling. Example: 1000x1000 into 300x300 gives ratio
     * 3, so steps goes 1, 2, 4.
     */
    private int computeSampleSize(int requestWidth, int requestHeight, int imgWidth, int imgHeight) {
        int steps = 1;

        if (requestWidth > 0 && requestHeight > 0) {
            int maxSteps = Math.max(imgWidth / requestWidth, imgHeight / requestHeight);

            while (steps < maxSteps)
                steps *= 2;
        }

        return steps;
    }

    private ImageRequest createDescriptor(
            URL url, int orientation, int steps, boolean cacheable) {
        // Bits 0-7 hold the sample size, capped at 64 when above 127, and bits 8-11 the
        // orientation; steps 4 with orientation 6 gives 0x604.
        int spec = ((steps > 0x7F ? 64 : steps) & 0xFF) << 0 | (orientation & 0xF) << 8;
        return new ImageRequest(url, spec, cacheable);
    }

    @Override
    public ImageData decode(ImageRequest2 dataRequest, ImageRequest request, Context context)
            throws IOException
    {
        URL imgUrl = request.getUrl();
        int spec = request.getSampleSize();

        // Steps never exceeds 64 when packed, so the byte cast keeps it positive.
        byte steps = (byte) (spec >>> 0 & 0xFF);
        byte orientation = (byte) (spec >>> 8 & 0xF);

        // A fresh Options object takes only dither, pixel config and quality preference from the
        // caller, keeping other caller settings out of this decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.Options dataRequestOptions = dataRequest.getDecodeOptions();

        options.inDither = dataRequestOptions.inDither;
        options.inPreferredConfig = dataRequestOptions.inPreferredConfig;
        options.inPreferQualityOverSpeed = dataRequestOptions.inPreferQualityOverSpeed;
        options.inSampleSize = steps;

        // file open / get bitmap
        Uri imageUri = Uri.parse(imgUrl.toString());
        // The stream opened here is closed before this method returns.
        InputStream is = context.getContentResolver().openInputStream(imageUri);

        try {
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);

            if (bitmap == null)
                throw new FileNotFoundException(imgUrl.toString());

            // Cacheable only at full size, matching the flag set in resolveSpec.
            return new ImageData(bitmap, orientation, steps == 1, spec);
        }
        finally{
            is.close();
        }
    }

    /**
     * A missing Orientation tag yields 1, and a stored 0 is also turned into 1, so callers never
     * see 0.
     */
    private static int readExifOrientation(ContentResolver contentResolver, Uri uri) throws IOException {
        InputStream is = contentResolver.openInputStream(uri);

        try {
            int orientation = new androidx.exifinterface.media.ExifInterface(is).getAttributeInt("Orientation", 1);

            return (orientation != 0) ? orientation : 1;
        }
        finally{
            is.close();
        }
    }
}
