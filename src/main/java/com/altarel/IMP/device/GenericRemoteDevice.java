/*
 * Represents a remote device that claims gendev URLs, which wrap another URL in encoded form.
 * toGenericDeviceUrl wraps a URL and normalizeUrl unwraps it by decoding the path; resolveItem and
 * createImageRequest both go through that unwrap. Every supports method here returns false.
 */
package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;
import com.altarel.util.UrlEncoder;

import java.util.HashMap;

public class GenericRemoteDevice extends Device
{

  public GenericRemoteDevice(Context context)
  {
    super(context, 256, "GENERIC_REMOTE_DEV", "GenericRemoteDevice",
        0);
  }

  @Override
  public void resolveItem(MediaItem mediaItem, int flags,
      HashMap<MediaProperty, Object> profileOverrides, boolean trustedCaller, MetadataCallback callback)
  {
    HashMap<MediaProperty, Object> newProps = new HashMap<MediaProperty, Object>();

    URL assetUrl = mediaItem.getAssetURL();

    // Replies synchronously with a map that holds only the unwrapped asset URL; flags,
    // profileOverrides and trustedCaller do not change the result.
    newProps.put(MediaItem.assetUrl, toLocalUrl(assetUrl));

    callback.onResult(this, newProps, false, null);
  }

  @Override
  public boolean acceptsUrl(URL url)
  {
    return "gendev".equals(url.getScheme());
  }

  protected URL toLocalUrl(URL url)
  {
    return GenericRemoteDevice.normalizeUrl(url);
  }

  public static URL normalizeUrl(URL url)
  {
    return new URL(UrlDecoder.decode(url.getPath()));
  }

  public static URL toGenericDeviceUrl(URL url)
  {
    String devId = "GENERIC_REMOTE_DEV";

    // The encoded spec placed here is what normalizeUrl later decodes from getPath to recover the
    // wrapped URL.
    return new URL("gendev", devId, UrlEncoder.encode(url.getSpec()));
  }

  @Override
  public ImageRequest createImageRequest(URL url, int decodeWidth, int decodeHeight,
      boolean isComposite)
  {
    URL localUrl = toLocalUrl(url);

    // The image is requested from the unwrapped URL; decodeWidth, decodeHeight and isComposite are
    // not passed on.
    ImageRequest request = new ImageRequest(localUrl, 0, true);

    return request;
  }

  @Override
  public boolean supportsEntity(MediaEntity entity)
  {
    return false;
  }

  @Override
  protected boolean supportsVideo(MediaItem video)
  {
    return false;
  }

  @Override
  protected boolean supportsPhoto(MediaItem photo)
  {
    return false;
  }

  @Override
  protected boolean supportsAudio(MediaItem audio)
  {
    return false;
  }

}
