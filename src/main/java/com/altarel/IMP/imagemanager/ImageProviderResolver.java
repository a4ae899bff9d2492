package com.altarel.IMP.imagemanager;

import android.net.Uri;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.realtimes.sdksupport.ExternalMediaProvider;
import com.altarel.realtimes.sdksupport.ExternalMediaProviderFactory;
import com.altarel.util.URL;

public class ImageProviderResolver {

	private static ExternalMediaProviderFactory factory;

	public static void setFactory(ExternalMediaProviderFactory f) {
		factory = f;
	}

	private static ImageProvider externalProviderFor(URL url) {
		ExternalMediaProviderFactory factory = ImageProviderResolver.factory;
		Uri uri = resolveUri(url);
		if ((factory != null) && uri != null && "rtexternal".equals(uri.getScheme())) {
			ExternalMediaProvider provider = factory.imageProviderForUrl(uri);
			if (provider != null)
				return new ExternalMediaImageLoader(provider);
		}
		return null;
	}

	private static ImageProvider contentProviderFor(URL url) {
		Uri uri = resolveUri(url);
		// resolveUri may return null when a device yields no child URL, in which case this
		// provider does not apply.
		if (uri != null && "content".equals(uri.getScheme()))
			return new ContentImageLoader();

		return null;
	}

	/**
	 * Device URLs are first translated into the device's child URL, so the scheme checks see the
	 * real target.
	 */
	private static Uri resolveUri(URL url) {
		// maybe the url is a device specific uri, in which case we need to figure out
		// how to transform that into a supported type
		Device device = DeviceManager.getInstance().findDeviceByUrl(url);
		Uri uri = null;
		if (device != null)
		{
			ImageRequest request = device.createImageRequest(url, 0, 0, true);
			URL childUrl = request.getUrl();
			uri = childUrl != null ? Uri.parse(childUrl.toString()) : null;
		}
		else
			uri = Uri.parse(url.toString());
		return uri;
	}

	/**
	 * Order matters: local, content, external, then fallback. The fallback never returns null, so
	 * a provider is always found.
	 */
	public static ImageProvider providerFor(URL url) {

		// check if it's a local image
		ImageProvider provider = localProviderFor(url);
		if (provider == null) {
			provider = contentProviderFor(url);
		}

		// check if it's an external image
		if (provider == null) {
			provider = externalProviderFor(url);
		}

		// check if it's remote or something else
		if (provider == null) {
			provider = fallbackProviderFor(url);
		}

		return provider;
	}

	/**
	 * Resolves the URL of a local image
	 * <p/>
	 * <p>This supports the "file", "asset" and "media-store" schemes, resources and the "tth" scheme. Any other
	 * schemes will return null</p>
	 *
	 * @param spec The url of the requested image.
	 * @return The provider that can satisfy this request
	 */
	private static ImageProvider localProviderFor(URL spec) {
		// Local schemes are matched on the URL itself before any device translation.
		String scheme = spec.getScheme();
		if (scheme.equals("file") || scheme.equals("asset") || scheme.equals("media-store"))
			return new LocalMediaImageLoader();
		else if (spec.isResource()) {
			return new ResourceImageLoader();
		} else if (scheme.equals("tth"))
			return new VideoFrameLoader();
		else if (scheme.equals("spi"))
			return new StoryUrlBuilder();

		return null;
	}

	public static ExternalMediaProvider providerForUri(Uri uri) {
		ExternalMediaProviderFactory factory = ImageProviderResolver.factory;
		if (factory != null) {
			return factory.imageProviderForUrl(uri);
		}
		return null;
	}


	/**
	 * Returns the provider for network media, "rta" media, or any other media.
	 *
	 * @param spec The url of the media
	 * @return The provider that can satisfy this request
	 */
	private static ImageProvider fallbackProviderFor(URL spec) {
		String scheme = spec.getScheme();

		if (spec.isNetwork())
			return new HttpImageLoader();
		else if (scheme.equals("rta"))
			return new TrimmedUrlLoader();

		// Everything not network and not "rta" goes to DeviceBucketLoader.
		return new DeviceBucketLoader();
	}
}
