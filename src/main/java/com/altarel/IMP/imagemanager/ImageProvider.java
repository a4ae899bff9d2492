package com.altarel.IMP.imagemanager;

import android.content.Context;

import com.altarel.util.URL;

import java.io.IOException;

/**
 * The base for image sources: it resolves a URL into an ImageRequest, then decodes it.
 */
public abstract class ImageProvider {

	protected ImageProvider() {
		
	}
	/**
	 * Resolves, if necessary, a URL defining the image to load along with an image loading specification.
	 * @param url the url of the resource
	 * @param reqWidth the required width
	 * @param reqHeight the required height
	 * @return the produced ImageRequest instance defining the request.
	 */
	public abstract ImageRequest resolveSpec(URL url, int reqWidth, int reqHeight) throws IOException;
	
	/**
	 * Decodes and returns a bitmap in a ImageData structure defining an image according the specifications given
	 * in the ImageRequest instance.
	 * @param request the originating request
	 * @param spec the image loading specification
	 * @param context the context
	 * @return the decoded image
	 * @throws IOException
	 */
	public abstract ImageData decode(ImageRequest2 request, ImageRequest spec, Context context) throws IOException;

	/**
	 * This method is called to release any resources used by the provider. After this method returns,
	 * `decode` and `resolveSpec` should not be called.
	 */
	public void release() {
	}

	/**
	 * Indicates if the provider loads the resources remotely or not (locally means already available on disk).
	 * @return true if the resources are loaded remotely, false otherwise
	 */
	public abstract boolean isRemote();
}
