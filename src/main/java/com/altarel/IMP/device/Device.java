package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import app.curation.TransferManager;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A place media lives in: a storage volume, the app's own storage or a remote service. A device
 * has a type bit (1 primary volume, 2 removable volume, 8 cloud, 64 featured tracks cloud, 128
 * carrier cloud, 256 generic remote, 1024 sticker sandbox, 16384 transient app storage, 32768
 * app sandbox), a key that library items name it by, and a state: 0 disconnected, 1 idle, 2
 * connecting, 3 connected. State and refresh changes are posted as "dev.state.change" (with the
 * old state) and "dev.refreshingStateDidChange", the device being the source.
 */
public abstract class Device implements Closeable
{
  /**
   * Called when a connect finishes; a null error means success.
   */
  public interface ErrorListener
  {
    void onError(Device device, Exception error);
  }

  /**
   * Receives the properties a device resolved for an item, the asset URL among them.
   */
  public interface MetadataCallback
  {
    void onResult(Device device, HashMap<MediaProperty, Object> metadata, boolean fromCache, Exception error);
  }

  /**
   * Receives the properties of a download and its result code.
   */
  public interface ProgressCallback
  {
    void onProgress(Device device, HashMap<MediaProperty, Object> properties, boolean complete, int resultCode, Exception error);
  }

  /**
   * Called once a request on an entity is answered; a null reason means success.
   */
  public interface FailureListener
  {
    void onFailure(Device device, Exception reason);
  }

  private final Context context;
  private final int type;
  private final String key;
  private final String name;
  private final boolean local;

  private int state;
  private boolean refreshing;
  private final HashMap<String, Object> properties = new HashMap<String, Object>();

  /**
   * @param local 1 when the device keeps its files on this handset, 0 for a remote device
   */
  protected Device(Context context, int type, String key, String name, int local)
  {
    this.context = context;
    this.type = type;
    this.key = key;
    this.name = name;
    this.local = local != 0;
  }

  public final Context getContext()
  {
    return context;
  }

  public final int getType()
  {
    return type;
  }

  public final String getKey()
  {
    return key;
  }

  public final String getName()
  {
    return name;
  }

  // ------------------------------------------------------------------------
  // | State

  public synchronized int getState()
  {
    return state;
  }

  protected void setState(int newState)
  {
    int oldState;
    synchronized (this)
    {
      oldState = state;
      if (oldState == newState)
        return;
      state = newState;
    }
    NotificationCenter.getInstance().postNotification("dev.state.change", Integer.valueOf(oldState), this);
  }

  public boolean isAvailable()
  {
    return getState() == 3;
  }

  public synchronized boolean isRefreshing()
  {
    return refreshing;
  }

  protected void setRefreshing(boolean refreshing)
  {
    synchronized (this)
    {
      if (this.refreshing == refreshing)
        return;
      this.refreshing = refreshing;
    }
    NotificationCenter.getInstance().postNotification("dev.refreshingStateDidChange", null, this);
  }

  /**
   * Told when the media types that a screen shows from this device change; subclasses rescan.
   */
  public void onTypeChanged(int newtype)
  {
  }

  // ------------------------------------------------------------------------
  // | Properties

  public void setProperty(Object value, String property)
  {
    synchronized (properties)
    {
      properties.put(property, value);
    }
    onPropertyChanged(value, property);
  }

  public Object getProperty(String property)
  {
    synchronized (properties)
    {
      return properties.get(property);
    }
  }

  protected void onPropertyChanged(Object value, String property)
  {
  }

  // ------------------------------------------------------------------------
  // | Media support

  public abstract boolean supportsEntity(MediaEntity entity);

  protected abstract boolean supportsPhoto(MediaItem item);

  protected abstract boolean supportsVideo(MediaItem item);

  protected abstract boolean supportsAudio(MediaItem item);

  /**
   * Whether an item of this kind can be transferred to this device.
   */
  public boolean supportsItem(MediaItem item)
  {
    if (item.isPhoto())
      return supportsPhoto(item);
    if (item.isVideo())
      return supportsVideo(item);
    if (item.isAudio())
      return supportsAudio(item);
    return false;
  }

  public boolean acceptsUrl(URL url)
  {
    return false;
  }

  /**
   * Whether a failed request with this status is worth a refresh and one more try.
   */
  public boolean shouldRetryForStatus(int status)
  {
    return false;
  }

  public boolean isRemoteUrl(URL url)
  {
    String scheme = url.getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
  }

  /**
   * Kilobits per second that media of this device can be read at.
   */
  public int getBitrate()
  {
    return local ? 20000 : 1900;
  }

  /**
   * The server a remote device talks to; null when it has no fixed server.
   */
  public URL getEndpoint()
  {
    return null;
  }

  /**
   * The login session of a cloud device; the devices here need none.
   */
  public Object getSession()
  {
    return null;
  }

  public Map<String, String> getHeaders(URL url)
  {
    return new HashMap<String, String>();
  }

  public void refresh() throws IOException
  {
  }

  public File getStorageDirectory(boolean create)
  {
    return null;
  }

  /**
   * Checks whether the items can be added to the device.
   */
  public boolean canAddItems(List<MediaItem> items)
  {
    return false;
  }

  // ------------------------------------------------------------------------
  // | Requests

  public ImageRequest createImageRequest(URL url, int width, int height, boolean disableSampling)
  {
    return new ImageRequest(url, 0, true);
  }

  /**
   * Resolves the properties the device serves an item with; a device that holds the file itself
   * hands back the item's asset URL.
   */
  public void resolveItem(MediaItem item, int flags, HashMap<MediaProperty, Object> modifiers, boolean trustedCaller, MetadataCallback callback)
  {
    HashMap<MediaProperty, Object> values = new HashMap<MediaProperty, Object>();
    values.put(MediaItem.assetUrl, item.getAssetURL());
    callback.onResult(this, values, false, null);
  }

  /**
   * Like resolveItem, for requests that may wait behind others.
   */
  public void queueResolveItem(MediaItem item, int flags, HashMap<MediaProperty, Object> modifiers, boolean trustedCaller, MetadataCallback callback)
  {
    resolveItem(item, flags, modifiers, trustedCaller, callback);
  }

  public void downloadItem(MediaItem item, int downloadType, boolean embed, ProgressCallback callback)
  {
    HashMap<MediaProperty, Object> values = new HashMap<MediaProperty, Object>();
    values.put(MediaItem.assetUrl, item.getAssetURL());
    callback.onProgress(this, values, true, 0, null);
  }

  public Transfer createTransfer(MediaItem item) throws NotEnoughStorageException
  {
    return TransferManager.getInstance().findOrCreateTransfer(this, item);
  }

  /**
   * Withdraws a shared entity; only a cloud device shares, so others refuse.
   */
  public void unshareEntity(MediaEntity entity, FailureListener listener)
  {
    if (listener != null)
      listener.onFailure(this, new UnsupportedOperationException(name + " does not share"));
  }

  @Override
  public void close() throws IOException
  {
  }

  // ------------------------------------------------------------------------
  // | Helpers

  public static String getTypeName(int type)
  {
    switch (type)
    {
      case 1:
        return "primary storage";
      case 2:
        return "removable storage";
      case 8:
        return "cloud";
      case 64:
        return "featured tracks";
      case 128:
        return "carrier cloud";
      case 256:
        return "generic remote";
      case 1024:
        return "sticker sandbox";
      case 16384:
        return "transient";
      case 32768:
        return "app sandbox";
      default:
        return "unknown";
    }
  }

  /**
   * Photos are fetched as images; videos from a remote device (types 8, 128, 256) come as
   * cloud MP4s; anything else is a plain download.
   */
  public static Transfer.RequestType resolveRequestType(int deviceFlags, int mediaType)
  {
    if ((mediaType & 0x10000) != 0)
      return Transfer.RequestType.DOWNLOAD_PHOTO;
    if ((mediaType & 0xff00) != 0 && (deviceFlags & 0x188) != 0)
      return Transfer.RequestType.DOWNLOAD_CLOUD_MP4;
    return Transfer.RequestType.DOWNLOAD;
  }
}
