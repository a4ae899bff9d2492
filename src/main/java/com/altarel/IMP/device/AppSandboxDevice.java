package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's own media storage: edited photos, collages and downloads that are kept out of the
 * public volumes. It connects as soon as it is enabled.
 */
public class AppSandboxDevice extends AutoConnectingDevice
{
  public AppSandboxDevice(Context context)
  {
    super(context, 32768, "app_sandbox");
  }

  @Override
  public File getStorageDirectory(boolean create)
  {
    return AppConfigProvider.getAppConfig().getStorageDirectory(create);
  }

  @Override
  protected boolean supportsPhoto(MediaItem item)
  {
    return true;
  }

  @Override
  protected boolean supportsVideo(MediaItem item)
  {
    return true;
  }

  /**
   * Moves the downloaded file into the sandbox storage and adds the item to the library as an
   * item of this device, replacing an earlier copy of it.
   */
  public void importItem(MediaItem item, File from) throws IOException
  {
    File dir = getStorageDirectory(true);
    if (dir == null)
      throw new IOException("no sandbox storage");

    File to = new File(dir, from.getName());
    File backup = null;
    if (to.exists())
    {
      backup = new File(to.getPath() + ".bak");
      if (backup.exists() || !to.renameTo(backup))
        backup = null;
    }

    if (!from.renameTo(to))
    {
      if (backup != null)
        backup.renameTo(to);
      throw new IOException("can't move to: " + to.getAbsolutePath());
    }
    if (backup != null)
      backup.delete();

    String persistentId = "sbx:/" + to.getCanonicalPath();
    MediaLibrary library = MediaLibrary.getInstance();

    List<?> earlier = library.executeBlockingQuery(MediaQuery.forPersistentAndDeviceId(persistentId, getKey()));
    if (!earlier.isEmpty())
      library.deleteEntities(new ArrayList<MediaEntity>((List<MediaEntity>) earlier));

    item.setDeviceID(getKey());
    item.setPersistentID(persistentId);
    item.setAssetURL(URL.fromFile(to));

    List<MediaItem> items = new ArrayList<MediaItem>();
    items.add(item);
    try
    {
      library.reconcileChangesForDevice(getKey(), null, items, null, null, null, 2, null);
    }
    catch (AbortedException e)
    {
    }
  }
}
