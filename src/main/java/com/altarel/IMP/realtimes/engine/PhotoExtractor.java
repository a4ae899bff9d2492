/*
 * Decodes a photo from either an asset or a file into a bitmap that is subsampled toward a target
 * size, records its displayed width, height and EXIF orientation, and uploads it as an OpenGL ES
 * texture reported to a TextureListener. preallocateBitmap can size one bitmap for the largest
 * photo on a visual track, so that later loads decode into it through inBitmap when canReuseBitmap
 * allows. The bitmap field is shared by loading, uploading, cropping and release, so a load must
 * come before uploadTexture or cropAndSave. Static helpers compute subsampling factors, fit or
 * fill scales and extreme aspect checks.
 */
package com.altarel.IMP.realtimes.engine;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.util.RtLogger;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoExtractor
{
	/**
	 * Called by uploadTexture with the new texture name.
	 */
	public interface TextureListener {
		public void onTextureLoaded(int textureID);
	}

	public enum Scaling
	{
		aspectFit,
		aspectFill
	}

	private Bitmap bitmap;
	private int width;
	private int height;
	private int orientation;
	/**
	 * Stays -1 until uploadTexture succeeds.
	 */
	private int textureId = -1;
	private TextureListener listener;
	/**
	 * If either target dimension is -1, decodeBitmap skips the bounds pass and subsampling and
	 * decodes at full size.
	 */
	private int targetWidth;
	private int targetHeight;

	/** Guards reading asset data into memory. */
	private final Object lock = new Object();

	public PhotoExtractor(int targetWidth, int targetHeight, TextureListener listener)
	{
		this.targetWidth = targetWidth;
		this.targetHeight = targetHeight;
		this.listener = listener;
	}

	/**
	 * Estimates the decoded size of each photo section using the same sampling as decodeBitmap,
	 * with one extra pixel per side as slack, and allocates an ARGB_8888 bitmap for the largest
	 * one. For example, a 4000x3000 photo sampled by 4 gives 1001x751. If the track has no photo
	 * sections, nothing is allocated.
	 */
	public void preallocateBitmap(VisualTrack track, int textureWidthIn, int textureHeightIn)
	{
		int maxPixels = 0;
		int maxWidth = 0;
		int maxHeight = 0;
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		for(TrackSection trackSection : track.getSections())
		{
			if(trackSection instanceof PhotoTrackSection)
			{
				VisualTrackSection vts = (PhotoTrackSection)trackSection;

				int inSampleSize = calculateInSampleSize(vts.getWidth(), vts.getHeight(),
						textureWidthIn, textureHeightIn);

				int currentPixels = (vts.getWidth()/inSampleSize + 1)*(vts.getHeight()/inSampleSize + 1);
				if(currentPixels > maxPixels)
				{
					maxPixels = currentPixels;
					maxWidth = vts.getWidth()/inSampleSize + 1;
					maxHeight = vts.getHeight()/inSampleSize +  1;
				}
			}
		}
		if(maxPixels == 0)
		{
			RtLogger.warn("RP-RT-Engine", "No images detected on visual track " + track.getLayer() + ". Will not preallocate image space");
		}
		else
		{
			RtLogger.debug("RP-RT-Engine", "Largest image on visual track " + track.getLayer()
					+ " is w=" + maxWidth + " h=" + maxHeight + " size=" + maxPixels*4);
			RtLogger.debug("RP-RT-Engine", "Allocating interim bitmap for the first time");
			bitmap = Bitmap.createBitmap(maxWidth, maxHeight, bitmapConfig);
		}
	}

	public int getHeight() {
		return height;
	}

	public int getOrientation()
	{
		return orientation;
	}

	public int getWidth() {
		return width;
	}

	public void releaseInterimBitmap()
	{
		if(bitmap != null && !bitmap.isRecycled())
		{
			RtLogger.debug("RP-RT-Engine", "Releasing interim bitmap");
			bitmap.recycle();
			bitmap = null;
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		releaseInterimBitmap();
		super.finalize();
	}

	private static int readExifOrientation(String imagePath)
	{
		// Defaults to 1 (normal). An orientation of 0, which means undefined, is also mapped to 1,
		// and a read error is logged and returns 1.
		int orientation = 1;
		try
		{
			ExifInterface ei = new ExifInterface(imagePath);
			orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if(orientation == 0)
			{
				orientation = 1;
			}
		}
		catch(IOException e)
		{
			RtLogger.errorWithThrowable("RP-RT-Engine", "Unable to get image exif orientation", e);
		}
		return orientation;
	}

	public static boolean isExtremeAspectRatio(int w, int h)
	{
		// Integer halving means a side must be more than twice the other. For example, 3000x1000
		// counts as extreme because 1500 > 1000, but 2000x1000 does not.
		return w/2 > h || h/2 > w;
	}


	public void loadEmptyBitmap(int width, int height)
	{
		RtLogger.warn("RP-RT-Engine", "Loading empty bitmap...");
		Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
		if(bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		// Any earlier bitmap is recycled first, so a preallocated bitmap cannot be reused after
		// this call.
		bitmap = Bitmap.createBitmap(width, height, bitmapConfig);

		RtLogger.debug("RP-RT-Engine", "Loading photo complete");
	}

	/**
	 * Exactly one of asset or filePath should be given. Passing both throws.
	 */
	public void loadPhoto(AssetFileDescriptor asset, String filePath)
	{
		if(asset != null && filePath != null)
			throw new RuntimeException("Bitmap can be loaded either as asset or as file");

		if(asset != null)
			RtLogger.info("RP-RT-Engine", "Loading photo from asset " + asset.getFileDescriptor());
		else
			RtLogger.info("RP-RT-Engine", "Loading photo from " + filePath);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;

		int orientation = 1;
		// Only files have their EXIF orientation read. Assets keep orientation 1.
		if(asset == null)
			orientation = getExifOrientation(filePath);

		try
		{
			// decodeBitmap sets width and height to the original image size, and the code below
			// replaces them with the decoded size.
			bitmap = decodeBitmap(asset, filePath, options, targetWidth, targetHeight);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			bitmap = null;
		}

		// A decode that returned null or threw (the exception is printed) ends in a
		// RuntimeException.
		if(bitmap == null) {
			throw new RuntimeException("Failed to load image: " + filePath);
		}

		// For orientations that rotate by 90 degrees, width and height are swapped
		if(orientation == ExifInterface.ORIENTATION_ROTATE_90   ||
		   orientation == ExifInterface.ORIENTATION_ROTATE_270  ||
		   orientation == ExifInterface.ORIENTATION_TRANSVERSE  ||
		   orientation == ExifInterface.ORIENTATION_TRANSPOSE)
		{
			this.height = bitmap.getWidth();
			this.width = bitmap.getHeight();
		}
		else
		{
			this.width = bitmap.getWidth();
			this.height = bitmap.getHeight();
		}

		RtLogger.debug("RP-RT-Engine", "Image orientation detected = " + orientation);
		this.orientation = orientation;

		RtLogger.info("RP-RT-Engine", "(Scaled) texture size (w/h):" + width + "  " + height);

		RtLogger.debug("RP-RT-Engine", "Loading photo complete");
	}

	/** Provide EITHER asset or file path, not BOTH! */
	private Bitmap decodeBitmap(AssetFileDescriptor asset, String filePath,
	                            BitmapFactory.Options options, int width, int height) throws IOException
	{
		int assetLen = 0;
		byte assetBuffer[] = null;
		// The whole asset is read into memory under the lock, so it can be decoded twice: once for
		// bounds and once for pixels.
		synchronized(lock)
		{
			if(asset != null)
			{
				assetLen = (int)asset.getLength();
				assetBuffer = new byte[assetLen];
				DataInputStream dis = new DataInputStream(asset.createInputStream());
				dis.readFully(assetBuffer);
			}
		}

		if(width != -1 && height != -1)
		{
			// First decode with inJustDecodeBounds=true to check dimensions
			options.inJustDecodeBounds = true;
			options.inMutable = true;
			if(asset != null)
				BitmapFactory.decodeByteArray(assetBuffer, 0, assetLen, options);
			else
				BitmapFactory.decodeFile(filePath, options);

			this.width = options.outWidth;
			this.height = options.outHeight;
			RtLogger.info("RP-RT-Engine", "Original image size (w/h):" + this.width + "  " + this.height);

			// Adjust subsampling to scaled texture size, to read image efficiently
			options.inSampleSize = calculateInSampleSize(this.width, this.height, width, height);
			RtLogger.info("RP-RT-Engine", "Loading image with subsampling factor = " + options.inSampleSize);

			// Decoding into the existing bitmap avoids a new allocation when its allocation is
			// large enough.
			if(canReuseBitmap(bitmap, options))
			{
				RtLogger.debug("RP-RT-Engine", "Loading image using inBitmap (reusing previous allocation)");
				options.inBitmap = bitmap;
			}
			else
			{
				RtLogger.warn("RP-RT-Engine", "Loading image into newly allocated object");
				options.inBitmap =  null;
			}
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
		}

		try
		{
			if(asset != null)
			{
				return BitmapFactory.decodeByteArray(assetBuffer, 0, assetLen, options);
			}
			else
			{
				return BitmapFactory.decodeFile(filePath, options);
			}
		}
		catch(OutOfMemoryError e)
		{
			// Retry once with doubled subsampling
			options.inSampleSize *= 2;
			RtLogger.error("RP-RT-Engine", "WARNING! We're out of memory! Trying to downsample image and load it again. New inSampleSize=" + options.inSampleSize);
			if(asset != null)
			{
				return BitmapFactory.decodeByteArray(assetBuffer, 0, assetLen, options);
			}
			else
			{
				return BitmapFactory.decodeFile(filePath, options);
			}
		}
	}

	private static int calculateInSampleSize(int width, int height, int reqWidthIn, int reqHeightIn)
	{
		// Targets are enlarged by 1.55 before comparing, so images are kept larger than the
		// target. The factor doubles until both sides fit, with sides compared crosswise when the
		// image and target orientations differ. For example, a 1280x720 target becomes 1984x1116,
		// and a 4000x3000 photo goes through 2, where 2000 is still above 1984, and stops at 4,
		// giving 1000x750.
		final float ASPECT_BOOST_NUM = 1.55f;
		final int reqWidth = (int)((float)reqWidthIn*ASPECT_BOOST_NUM);
		final int reqHeight = (int)((float)reqHeightIn*ASPECT_BOOST_NUM);
		final long targetPixels = reqWidth*reqHeight;

		boolean targetPortrait = reqHeight > reqWidth;
		boolean imagePortrait = height > width;

		int inSampleSize = 1;
		if(height > reqHeight || width > reqWidth)
		{
			long currentPixels = width*height;
			final boolean oddBall = isExtremeAspectRatio(width, height);

			if(imagePortrait == targetPortrait)
			{
				while((height / inSampleSize) > reqHeight || (width / inSampleSize) > reqWidth)
				{
					inSampleSize *= 2;
					currentPixels /= 4;

					// For extreme aspect ratios, the loop stops once the quarter-per-step pixel
					// estimate falls below the target pixel count, which can leave one side larger
					// than required.
					if(oddBall && currentPixels < targetPixels)
					{
						// This photo is an odd ball with extreme aspect ratio, abort rescaling early!
						break;
					}
				}
			}
			else
			{
				while((height / inSampleSize) > reqWidth || (width / inSampleSize) > reqHeight)
				{
					inSampleSize *= 2;
					currentPixels /= 4;

					if(oddBall && currentPixels < targetPixels)
					{
						// This photo is an odd ball with extreme aspect ratio, abort rescaling early!
						break;
					}
				}
			}
		}
		RtLogger.debug("RP-RT-Engine", "Calculated inSampleSize: " +
				inSampleSize + " Meaning loaded image will be: " + width/inSampleSize + " x " + height/inSampleSize);
		return inSampleSize;
	}

	/**
	 * Fit takes the smaller ratio and fill the larger. For example, 4000x3000 into 1920x1080 gives
	 * ratios 0.48 and 0.36, so fit returns 0.36 and fill returns 0.48.
	 */
	public static float computeScale(Scaling scaling, int origWidth, int origHeight, int targetWidth, int targetHeight)
	{
		float wScale = (float)targetWidth / (float)origWidth;
		float hScale = (float)targetHeight / (float)origHeight;
		if(scaling == Scaling.aspectFit)
		{
			return Math.min(wScale, hScale);
		}
		else if(scaling == Scaling.aspectFill)
		{
			return Math.max(wScale, hScale);
		}
		else
		{
			throw new RuntimeException("Scaling type not supported!");
		}
	}

	/**
	 * This must run on a thread with a current GL context, after a bitmap has been loaded. It uses
	 * linear filtering and clamp-to-edge wrapping, uploads mip level 0, stores the texture name
	 * and notifies the listener.
	 */
	public void uploadTexture()
	{
		RtLogger.debug("RP-RT-Engine","Applying bitmap to texture..");

		// Create a new texture for the bitmap, and bind it to the texture
		final int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);

		if (textures[0] != 0)
		{
			// Bind to the texture in OpenGL
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);

			// Set filtering
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// Set wrapping
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

			// Load the bitmap into the bound texture.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		}

		if (textures[0] == 0)
		{
			// A texture name of 0 means glGenTextures produced no texture.
			throw new RuntimeException("Error loading texture.");
		}
		else
		{
			textureId = textures[0];

			if(listener != null)
				listener.onTextureLoaded(textureId);

			RtLogger.debug("RP-RT-Engine", "Loading photo into texture complete. Texture index=" + textureId);
		}
	}

	public static void deleteTexture(int textureId)
	{
		RtLogger.debug("RP-RT-Engine", "Unloading photo form texture. Texture index=" + textureId);
		final int[] textureHandleArray = new int[1];
		textureHandleArray[0] = textureId;
		// Static, so any texture name can be deleted, not just the one this instance created.
		GLES20.glDeleteTextures(1, textureHandleArray, 0);
	}

	/**
	 * The EXIF orientation tag written afterwards comes from the orientation field.
	 */
	public void cropAndSave(String originalPathIn, float aspectRatio)
	{
		// Crop the bitmap around its center by the given ratio and save it as JPEG
		if(bitmap == null)
		{
			return;
		}
		int srcOffsetX = 0;
		int srcOffsetY = 0;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		// For example, a 4000x3000 bitmap with ratio 1.0 keeps width 3000 and starts at x = 500.
		// The crop size is clamped to the bitmap so the offset never goes negative.
		if(width > height)
		{
			// Landscape: crop the width
			width = (int)(height * aspectRatio);

			if(width > bitmap.getWidth())
				width = bitmap.getWidth();

			srcOffsetX = (bitmap.getWidth() - width) / 2;
		}
		else
		{
			// Portrait: crop the height
			height = (int)(width * aspectRatio);

			if(height > bitmap.getHeight())
				height = bitmap.getHeight();

			srcOffsetY = (bitmap.getHeight() - height) / 2;
		}

		BufferedOutputStream stream = null;
		try
		{
			// The bitmap field is replaced by the cropped copy, so later uploads use the crop.
			bitmap = Bitmap.createBitmap(bitmap, srcOffsetX, srcOffsetY, width, height);
			stream = new BufferedOutputStream(new FileOutputStream(originalPathIn));
			// Written as a quality-90 JPEG. A file that cannot be opened is skipped silently, and
			// the EXIF step still runs.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
		}
		catch(FileNotFoundException e)
		{

		}
		finally
		{
			if(stream != null)
			{
				try
				{
					stream.close();
				}
				catch(IOException e)
				{
				}
			}
		}

		try
		{
			ExifInterface exif;
			exif = new ExifInterface(originalPathIn);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(this.orientation));
			exif.saveAttributes();

		} catch(IOException e) {
			e.printStackTrace();
		}
	}

	public static int getExifOrientation(String path)
	{
		return readExifOrientation(path);
	}

	static boolean canReuseBitmap(Bitmap destBitmap, BitmapFactory.Options opts) {
		// A missing bitmap, or one with no config, is never reused.
		if (destBitmap == null) {
			return false;
		}

		if(destBitmap.getConfig() == null) {
			return false;
		}

		if (Build.VERSION.SDK_INT >= 19) {
			// From Android 4.4 (KitKat) onward we can re-use if the byte size of
			// the new bitmap is smaller than the reusable bitmap candidate
			// allocation byte count.
			int newByteCount = opts.outWidth / opts.inSampleSize * (opts.outHeight / opts.inSampleSize)
					* bytesPerPixel(destBitmap.getConfig());
			// For example, 4000x3000 sampled by 4 with ARGB_8888 needs 1000*750*4 = 3,000,000
			// bytes, which must fit in the existing allocation.
			RtLogger.debug("RP-RT-Engine", "New bitmap byteCount=" + newByteCount + " currently allocated=" + destBitmap.getAllocationByteCount());
			return newByteCount <= destBitmap.getAllocationByteCount();
		}
		else
		{
			// On earlier versions, the dimensions must match exactly and the inSampleSize must be 1
			return destBitmap.getWidth() == opts.outWidth && destBitmap.getHeight() == opts.outHeight && opts.inSampleSize == 1;
		}
	}

	/**
	 * @return Byte size of a bitmap pixel
	 */
	static int bytesPerPixel(Bitmap.Config config) {
		// Any other config, including null, falls back to 1 byte.
		if (config == Bitmap.Config.ARGB_8888) {
			return 4;
		}
		else if (config == Bitmap.Config.RGB_565) {
			return 2;
		}
		else if (config == Bitmap.Config.ARGB_4444) {
			return 2;
		}
		else if (config == Bitmap.Config.ALPHA_8) {
			return 1;
		}
		else {
			return 1;
		}
	}

}
