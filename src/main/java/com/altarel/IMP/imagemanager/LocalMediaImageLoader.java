/*
 * Resolves and decodes images from local storage: plain files, asset URLs naming a path or a media
 * id, and media-store URLs. resolveSpec dispatches on the scheme and returns an ImageRequest whose
 * int spec packs sample size, orientation, asset type and a search-by-id flag. In decode, a
 * positive sample size reads the file at that sampling, while a negative one selects a MediaStore
 * micro or mini thumbnail or, for albums, the album art. buildAssetUrl and buildAssetUrlFromId
 * create the asset URLs that resolveSpec reads back.
 */
package com.altarel.IMP.imagemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.provider.MediaStore;

import app.curation.MimeTypes;
import com.altarel.util.URL;
import com.altarel.util.UrlEncoder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

final class LocalMediaImageLoader extends ImageProvider
{
    @Override
    public boolean isRemote() {
        return false;
    }

    /**
     * Videos never carry size or orientation; images get any missing size or orientation read from
     * the file, so later resolves can take them from the URL.
     */
    static URL buildAssetUrl(String path, int width, int height, int orientation) throws IOException {
        String assetType;

        // Any type code other than 1 or 2 is reported as an IOException carrying the path.
        switch (MimeTypes.getTypeFromExtension(path)) {
            case 1: // video
                assetType = "video";
                width = -1;
                height = -1;
                orientation = -1;
                break;

            case 2: // image
                assetType = "image";

                if (width < 0 || height < 0) {
                    Point size = readImageSize(path);

                    width = size.x;
                    height = size.y;
                }

                if (orientation < 1) {
                    orientation = readOrientation(path);
                }
                break;

            default:
                throw new IOException(path);
        }

        String spec = "asset://" + assetType + "?p=" + UrlEncoder.encode(path);

        // Negative sizes and orientations below 1 are left out, so readers fall back to their
        // defaults.
        if (width >= 0 && height >= 0) {
            spec += "&w=" + width + "&h=" + height;
        }

        if (orientation >= 1) {
            spec += "&o=" + orientation;
        }

        return new URL(spec);
    }

    private static Point readImageSize(String path) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Media-store URLs always become a mini thumbnail looked up by the id parameter; the second
     * path character 'v' selects video, anything else image. Degrees other than 90, 180 or 270
     * become orientation 1.
     */
    private ImageRequest loadMediaStoreImage(URL url, int width, int height) throws IOException {
        boolean video = url.getPath().charAt(1) == 'v';
        int orientation = url.getIntQueryParameter("o", 0);

        // map rotation in degrees to the EXIF orientation value
        switch (orientation) {
            case 90:
                orientation = 6;
                break;
            case 180:
                orientation = 3;
                break;
            case 270:
                orientation = 8;
                break;
            default:
                orientation = 1;
                break;
        }

        return createDescriptor(url, true, video ? 1 : 0, orientation, -2, false);
    }

    /**
     * Example: a 4000x3000 file with orientation 6 is treated as 3000x4000; a 750x1000 request
     * gives max(4, 4) = 4, so steps is 4 and not cacheable. A request equal to the oriented size,
     * or one with a non-positive side, decodes at full size and is cacheable.
     */
    public ImageRequest loadFileImage(URL url, int requestWidth, int requestHeight) throws IOException {
        String path = url.getPath();
        int orientation = readOrientation(path);
        Point imgDim = readImageSize(path);
        int imgWidth = imgDim.x;
        int imgHeight = imgDim.y;

        if (orientation >= 5 && orientation <= 8) {
            int temp = imgWidth;

            imgWidth = imgHeight;
            imgHeight = temp;
        }

        if (requestWidth > 0 && requestHeight > 0 && (requestWidth != imgWidth || requestHeight != imgHeight)) {
            int maxSteps = Math.max(imgWidth / requestWidth, imgHeight / requestHeight);
            int steps;

            // The work is in the loop header: steps climbs to the smallest power of two not below
            // maxSteps.
            for (steps = 1; steps < maxSteps; steps *= 2) {
            }

            return createDescriptor(url, false, 0, orientation, steps, steps == 1);
        } else
            return createDescriptor(url, false, 0, orientation, 1, true);
    }

    /**
     * Width, height and orientation come from the URL when present and from the file otherwise; -1
     * marks each as missing.
     */
    public ImageRequest loadAssetImage(URL url, int requestWidth, int requestHeight) throws IOException {
        String path = url.getQueryParameter("p");
        int imgWidth = url.getIntQueryParameter("w", -1);
        int imgHeight = url.getIntQueryParameter("h", -1);
        int orientation = url.getIntQueryParameter("o", -1);

        if (imgWidth == -1 || imgHeight == -1) {
            Point size = readImageSize(path);

            imgWidth = size.x;
            imgHeight = size.y;
        }

        if (orientation == -1)
            orientation = readOrientation(path);

        if (orientation >= 5 && orientation <= 8) {
            int temp = imgWidth;

            imgWidth = imgHeight;
            imgHeight = temp;
        }

        if (requestWidth < 0 || requestHeight < 0 || (requestWidth == imgWidth && requestHeight == imgHeight))
            return createDescriptor(url, false, 0, orientation, 1, true);

        int steps;

        // Requests up to 768x576 use MediaStore thumbnails rather than the file: micro (-1) when
        // both sides are at most 96, mini (-2) otherwise. Example: 80x80 gives -1, 200x150 gives
        // -2, and 1024x768 on a 4096x3072 image gives steps 4.
        if (requestWidth <= 768 && requestHeight <= 576) {
            if (requestWidth <= 96 && requestHeight <= 96)
                steps = -1; // micro thumbnail
            else
                steps = -2; // mini thumbnail
        } else {
            int maxSteps = Math.max(imgWidth / requestWidth, imgHeight / requestHeight);

            for (steps = 1; steps < maxSteps; steps *= 2) {
            }
        }

        return createDescriptor(url, false, 0, orientation, steps, steps == 1);
    }

    /**
     * Maps 0 to album, 1 to video and 2 to image; the URL carries only the id, so resolveSpec
     * treats it as a search by id.
     */
    static URL buildAssetUrlFromId(long id, int assetType) throws IOException {
        String assetTypeStr;

        switch (assetType) {
            case 0:
                assetTypeStr = "album";
                break;

            case 1:
                assetTypeStr = "video";
                break;

            case 2:
                assetTypeStr = "image";
                break;

            default:
                throw new IOException(Long.toString(id));
        }

        return new URL("asset://" + assetTypeStr + "?id=" + id);
    }

    /**
     * Reads EXIF from the file path; a missing tag gives 1, and a stored 0 also becomes 1.
     */
    private static int readOrientation(String path) throws IOException {
        int orientation = new androidx.exifinterface.media.ExifInterface(path).getAttributeInt("Orientation", 1);

        return (orientation != 0) ? orientation : 1;
    }

    /**
     * Returns 0 for image, 1 for video and 2 for album; these codes go into bits 12-15 of the spec
     * and choose the branch in loadMediaStoreThumbnail.
     */
    private static int getAssetType(URL url) throws MalformedURLException {
        String type = url.getHost();

        if (type.equals("image"))
            return 0;
        else if (type.equals("video"))
            return 1;
        else if (type.equals("album"))
            return 2;
        else
            throw new MalformedURLException(url.toString());
    }

    /**
     * Unpacks createDescriptor's spec with the low byte as a signed value. A step of -1 selects
     * the micro kind and any other negative the mini kind; albums ignore kind.
     */
    private ImageData loadMediaStoreThumbnail(ImageRequest requestSpec, BitmapFactory.Options options, Context context) throws IOException {
        Uri contentUri;
        long id;
        Bitmap img = null;
        URL url = requestSpec.getUrl();
        int spec = requestSpec.getSampleSize();
        int steps = (byte) (spec >>> 0 & 0xFF);
        byte orientation = (byte) (spec >>> 8 & 0xF);
        byte assetType = (byte) (spec >>> 12 & 0xF);
        boolean searchById = ((spec & (0x1 << 16)) != 0);
        ContentResolver contentResolver = context.getContentResolver();
        int kind;

        switch (assetType) {
            case 0: // image
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                kind = (steps != -1) ? MediaStore.Images.Thumbnails.MINI_KIND : MediaStore.Images.Thumbnails.MICRO_KIND;
                break;

            case 1: // video
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                kind = (steps != -1) ? MediaStore.Video.Thumbnails.MINI_KIND : MediaStore.Video.Thumbnails.MICRO_KIND;
                break;

            case 2: // album
                contentUri = null;
                kind = -1;
                break;

            default:
                throw new FileNotFoundException();
        }

        // With the id flag set, the id comes from the URL's id parameter; otherwise the p path is
        // matched in MediaStore. -1 from either means not found.
        if (searchById)
            id = requestSpec.getUrl().getIntQueryParameter("id", -1);
        else
            id = queryMediaId(url.getQueryParameter("p"), contentUri, contentResolver);

        if (id == -1)
            throw new FileNotFoundException();

        // get thumbnail
        switch (assetType) {
            case 0:
                img = MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id, kind, options);
                break;

            case 1:
                img = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id, kind, options);
                break;

            case 2:
                img = getAlbumArt(contentResolver, id, kind, options);
                break;
        }

        if (img == null)
            throw new FileNotFoundException(url.toString());

        // Thumbnails are never marked cacheable.
        return new ImageData(img, orientation, false, spec);
    }

    /**
     * Only media-store, asset and file schemes are handled; any other scheme is reported as not
     * found.
     */
    @Override
    public ImageRequest resolveSpec(URL url, int requestWidth, int requestHeight) throws IOException {
        String scheme = url.getScheme();

        if (scheme.equals("media-store"))
            return loadMediaStoreImage(url, requestWidth, requestHeight);

        if (scheme.equals("asset")) {
            int assetType = getAssetType(url);
            boolean searchById = url.getQueryParameter("id") != null;

            // images not looked up by id are decoded from their file
            if (assetType != 1 && assetType != 2 && !searchById)
                return loadAssetImage(url, requestWidth, requestHeight);
            else
                return createAssetDescriptor(url, requestWidth, requestHeight, assetType, searchById);
        }

        if (scheme.equals("file"))
            return loadFileImage(url, requestWidth, requestHeight);

        throw new FileNotFoundException(url.toString());
    }

    /**
     * Images and videos get micro (-1) only when both requested sides lie in 0..96, otherwise mini
     * (-2); albums get -3, and orientation is fixed at 1.
     */
    private ImageRequest createAssetDescriptor(URL url, int requestWidth, int requestHeight, int assetType, boolean searchById)
        throws IOException {
        int steps;

        switch (assetType) {
            case 0:
            case 1:
                if (requestWidth < 0 || requestHeight < 0 || requestWidth > 96 || requestHeight > 96)
                    steps = -2;
                else
                    steps = -1;
                break;

            case 2:
                steps = -3;
                break;

            default:
                throw new IllegalArgumentException();
        }

        return createDescriptor(url, searchById, assetType, 1, steps, false);
    }

    /**
     * Layout: bits 0-7 sample size, 8-11 orientation, 12-15 asset type, bit 16 search by id.
     * Example: search by id, video, orientation 1 and steps -2 give 0x10000 | 0x1000 | 0x100 |
     * 0xFE = 0x111FE.
     */
    private ImageRequest createDescriptor(URL url, boolean searchById, int assetType, int orientation, int steps, boolean cacheable)
    {
        // Step values above 127 are capped at 64 so they fit the signed byte. Negative values stay
        // negative once read back as a signed byte, which is how decode tells thumbnails apart.
        int spec = ((searchById) ? (0x1 << 16) : 0) | ((steps > 0x7F ? 64 : steps) & 0xFF) << 0 | (orientation & 0xF) << 8 | (assetType & 0xF) << 12;

        return new ImageRequest(url, spec, cacheable);
    }

    /**
     * The sign of the low spec byte picks the path: -1, -2 and -3 lead to thumbnails or album art,
     * positive values to a file decode, and 0 is reported as not found.
     */
    @Override
    public ImageData decode(ImageRequest2 dataRequest, ImageRequest requestSpec, Context context) throws IOException {
        BitmapFactory.Options options = dataRequest.getDecodeOptions();
        byte steps = (byte) (requestSpec.getSampleSize() >>> 0 & 0xff);

        // thumbnail
        if (steps < 0)
            return loadMediaStoreThumbnail(requestSpec, options, context);

        // other
        if (steps > 0)
            return decodeFileImage(requestSpec, options, context);

        // unknown
        throw new FileNotFoundException(requestSpec.getUrl().toString());
    }

    /**
     * Looks the album up by id and decodes the file named in its album_art column; no row or no
     * path gives null, which the caller turns into FileNotFoundException.
     */
    private Bitmap getAlbumArt(ContentResolver contentResolver, long id, int size, BitmapFactory.Options options) {
        Cursor cursor = contentResolver.query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[] { "_id", "album_art" },
                "_id=?", new String[]{ String.valueOf(id) }, null);
        Bitmap img = null;
        String filePath;

        try {
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(cursor.getColumnIndex("album_art"));
                img = (filePath != null) ? BitmapFactory.decodeFile(filePath, options) : null;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return img;
    }

    /**
     * Finds the MediaStore row whose _data equals the path; no cursor, no row or a failure while
     * reading leaves -1.
     */
    private int queryMediaId(String path, Uri contentUri, ContentResolver contentResolver) {
        String[] projections = { "_id" };
        String selections = "_data=?";
        String[] args = { path };
        Cursor cursor = contentResolver.query(contentUri, projections, selections, args, null);
        int id = -1;

        if (cursor != null) {
            try {
                if (cursor.moveToFirst())
                    id = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            catch(Exception e) {
                // not found; keep -1
            } finally {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * File URLs use their path and asset URLs their p parameter. Only dither, config and quality
     * preference come from the caller's options, and the sample size comes from the spec; the
     * result is cacheable only at full size.
     */
    private ImageData decodeFileImage(ImageRequest requestSpec, BitmapFactory.Options options, Context context)
            throws IOException
    {
        URL url = requestSpec.getUrl();
        String path = url.isFile() ? url.getPath() : url.getQueryParameter("p");
        int spec = requestSpec.getSampleSize();
        byte steps = (byte) (spec >>> 0 & 0xFF);
        byte orientation = (byte) (spec >>> 8 & 0xF);
        BitmapFactory.Options iterationOptions = new BitmapFactory.Options();

        iterationOptions.inDither = options.inDither;
        iterationOptions.inPreferredConfig = options.inPreferredConfig;
        iterationOptions.inPreferQualityOverSpeed = options.inPreferQualityOverSpeed;
        iterationOptions.inSampleSize = steps;

        // get bitmap
        Bitmap img = BitmapFactory.decodeFile(path, iterationOptions);

        if (img == null)
            throw new FileNotFoundException(url.toString());

        return new ImageData(img, orientation, steps == 1, spec);
    }
}
