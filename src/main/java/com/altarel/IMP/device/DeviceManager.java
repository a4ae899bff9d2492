/*
 * Keeps a reference-counted singleton that owns the device workers and the devices they report.
 * init builds the manager on the first call and only counts later calls; release counts down and,
 * at zero, shuts the manager down outside the class lock. setDiscovering starts or stops every
 * worker. Each device a worker reports arrives in onDeviceChanged, which adds it to both devices
 * and devicesById by replacing them with copies and then posts a notification. The lookup methods
 * filter the current list by type bits, state, URL, name or path.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.util.Pair;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.AppConfigProvider;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import app.curation.LocalDevice;
import app.curation.MountMonitor;
import app.curation.RtaCloudDevice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class DeviceManager implements DeviceNotifier.DeviceListener
{
  /**
   * Holds every notifier created in the constructor; setDiscovering starts or stops them as a
   * group, and shutdown closes them.
   */
  private ArrayList<DeviceNotifier> workers = new ArrayList<DeviceNotifier>();
  private boolean started;

  /**
   * Counts init calls not yet matched by release; the instance exists only while this is above
   * zero.
   */
  private static volatile int refCount;
  private static DeviceManager instance;

  private boolean scanning;

  /**
   * Add and remove replace this list with a new one instead of editing it; shutdown is the only
   * place that clears it in place.
   */
  private ArrayList<Device> devices = new ArrayList<Device>();

  /**
   * Maps Device.getKey() to the device and is kept in step with devices; onDeviceChanged uses it
   * to drop a key it already has.
   */
  private HashMap<String, Device> devicesById = new HashMap<String, Device>();

  public static void start(Context context)
  {
    init(context, false);

  }

  public static DeviceManager getInstance()
  {
    return instance;
  }

  /**
   * Pairs every LocalDevice matching mask 33795 with its root's canonical path, or the absolute
   * path if canonicalisation throws. The list is sorted longest path first, so
   * findFileDeviceForPath meets a nested root before its ancestors.
   */
  private ArrayList<android.util.Pair<String, Device>> getSortedFileDevices()
  {
    ArrayList<Device> devices = DeviceManager.getInstance().getDevicesByFlags(33795);

    ArrayList<android.util.Pair<String, Device>> pairs = new ArrayList<android.util.Pair<String, Device>>();
    for (Device device : devices)
    {
      if (!(device instanceof LocalDevice)) continue;

      LocalDevice file_device = (LocalDevice) device;

      File f = file_device.getRoot();
      String path;
      try
      {
        path = f.getCanonicalPath();
      }
      catch (Exception e)
      {
        path = f.getAbsolutePath();
      }

      pairs.add(new Pair(path, (Device) device));
    }

    // make sure if nested devices exist, we
    // get the more specific one first
    Collections.sort(pairs, new Comparator<android.util.Pair<String, Device>>()
    {
      @Override
      public int compare(android.util.Pair<String, Device> e1, android.util.Pair<String, Device> e2)
      {
        // descendent comes first in order.
        return e2.first.length() - e1.first.length();
      }
    });

    return pairs;
  }

  /**
   * Each device gets its own DeviceTask with this manager as listener, and the mount monitor
   * reports to it too. Nothing is reported until setDiscovering(true) starts the workers.
   */
  private DeviceManager(Context context, boolean disableAutoConnect)
  {
    super();

    // create AppSandboxdevice
    Device device = new AppSandboxDevice(context);
    DeviceTask worker = new DeviceTask(context, device);
    worker.setListener(this);
    workers.add(worker);

    device = new AppTransientDevice(context);
    worker = new DeviceTask(context, device);
    worker.setListener(this);
    workers.add(worker);

    device = new SandboxDevice(context);
    worker = new DeviceTask(context, device);
    worker.setListener(this);
    workers.add(worker);

    DeviceNotifier monitor = new MountMonitor(context);
    monitor.setListener(this);
    workers.add(monitor);

    device = new RtaCloudDevice(context);
    worker = new DeviceTask(context, device);
    worker.setListener(this);
    workers.add(worker);

    AppConfig conf = AppConfigProvider.getAppConfig();

    // The optional device and the generic remote device get their auto-connect property set to the
    // inverse of disableAutoConnect.
    if (conf.isVerizonDeviceEnabled() == true)
    {
      device = new VerizonDevice(context);
      device.setProperty(!disableAutoConnect, "dev.prop.autoconnect");
      worker = new DeviceTask(context, device);
      worker.setListener(this);
      workers.add(worker);
    }
    
    device = new GenericRemoteDevice(context);
    device.setProperty(!disableAutoConnect, "dev.prop.autoconnect");
    worker = new DeviceTask(context, device);
    worker.setListener(this);
    workers.add(worker);
  }

  /**
   * Under the lock it stops discovery, then snapshots and empties both lists. Outside the lock it
   * detaches and closes each worker and each device, ignoring individual failures so the remaining
   * items still close. The device cache is cleared last.
   */
  private void shutdown()
  {
    ArrayList<DeviceNotifier> workers = null;
    ArrayList<Device> devices = null;

    synchronized (this)
    {
      setDiscovering(false);
      started = false;

      workers = new ArrayList<DeviceNotifier>(this.workers);
      devices = new ArrayList<Device>(this.devices);

      this.workers.clear();
      this.devices.clear();
    }

    for (DeviceNotifier worker : workers)
    {
      try
      {
        worker.setListener(null);
        worker.close();
      }
      catch (Exception e)
      {
      }
    }

    for (Device device : devices)
    {
      try
      {
        device.close();
      }
      catch (Exception e)
      {
      }
    }
    DeviceCache.clearCache();
  }

  /**
   * Keeps devices whose type shares a bit with deviceMask and whose state is 3. For example, mask
   * 256 matches a type-256 device only once its state is 3.
   */
  public synchronized ArrayList<Device> getReadyDevices(int deviceMask)
  {
    ArrayList<Device> list = new ArrayList<Device>(devices.size());

    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if (((device.getType() & deviceMask) != 0) && device.getState() == 3)
      {
        list.add(device);
      }
    }

    return list;
  }

  public synchronized Device findDeviceByFlags(int flags)
  {
    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if ((device.getType() & flags) != 0)
      {
        return device;
      }
    }

    return null;
  }

  /**
   * Only the first call, made when the count is 0, builds the manager, and it uses the application
   * context; later calls ignore both arguments and only raise the count.
   */
  public static synchronized void init(Context context, boolean disableAutoConnect)
  {
    if (refCount == 0)
    {
      instance = new DeviceManager(context.getApplicationContext(), disableAutoConnect);
    }

    refCount++;
  }

  public synchronized ArrayList<Device> getDevicesByFlags(int deviceMask)
  {
    ArrayList<Device> list = new ArrayList<Device>(devices.size());

    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if ((device.getType() & deviceMask) != 0)
      {
        list.add(device);
      }
    }

    return list;
  }

  /**
   * Returns the first root, longest first, that equals the canonical path or is a directory prefix
   * of it. With roots /sdcard and /sdcard/DCIM, the path /sdcard/DCIM/a.jpg matches /sdcard/DCIM.
   * It returns null when nothing matches and throws IOException if canonicalisation fails.
   */
  public synchronized LocalDevice findFileDeviceForPath(String path) throws IOException
  {
    ArrayList<android.util.Pair<String, Device>> pairs = getSortedFileDevices();

    String canonicalPath = new File(path).getCanonicalPath();
    for (android.util.Pair<String, Device> pair : pairs)
    {
      // Appending the separator keeps /sdcard/DCIM2 from matching the root /sdcard/DCIM; a root
      // that already ends in the separator, such as /, is used unchanged.
      if (canonicalPath.equals(pair.first) || canonicalPath.startsWith(pair.first.endsWith(File.separator) ? pair.first : pair.first + File.separator))
      {
        return (LocalDevice) pair.second;
      }
    }

    return null;

  }

  /**
   * Uses an exact type match on 16384, unlike the mask tests elsewhere, so a device with extra
   * type bits set is skipped.
   */
  public synchronized Device getLocalDevice()
  {
    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if (device.getType() == 16384)
      {
        return device;
      }
    }

    return null;
  }

  /**
   * name is the receiver of equals, so it must be non-null.
   */
  public synchronized LocalDevice findFileDeviceByName(String name)
  {
    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if ((device.getType() & 0x8403) != 0 && device instanceof LocalDevice)
      {
        LocalDevice fileDevice = (LocalDevice) device;
        if (name.equals(fileDevice.getFsId()))
        {
          return fileDevice;
        }
      }
    }

    return null;
  }

  public synchronized Device getDeviceById(String deviceId)
  {
    return devicesById.get(deviceId);
  }

  /**
   * Counts down under the class lock and, at zero or below, detaches the singleton and resets the
   * count to zero. shutdown then runs outside that lock, so closing workers does not hold up init.
   */
  public static void release()
  {
    DeviceManager instance = null;
    synchronized (DeviceManager.class)
    {
      refCount--;

      if (refCount <= 0)
      {
        instance = DeviceManager.instance == null ? null : DeviceManager.instance;

        refCount = 0;
        DeviceManager.instance = null;
      }
    }

    if (instance != null)
    {
      try
      {
        instance.shutdown();
      }
      catch (Exception e)
      {
      }
    }
  }

  public synchronized ArrayList<String> getReadyDeviceIds(int deviceMask)
  {
    ArrayList<String> list = new ArrayList<String>(devices.size());

    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if (((device.getType() & deviceMask) != 0) && device.getState() == 3)
      {
        list.add(device.getKey());
      }
    }

    return list;
  }

  public synchronized Device getNetworkDevice()
  {
    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if (device.getType() == 32768)
      {
        return (Device) device;
      }
    }

    return null;
  }

  /**
   * The first device, in discovery order, whose acceptsUrl says yes wins; for example, a gendev
   * URL goes to the generic remote device unless an earlier device claims it.
   */
  public synchronized Device findDeviceByUrl(URL url)
  {
    Iterator<Device> iter = devices.iterator();
    while (iter.hasNext())
    {
      Device device = iter.next();
      if (device.acceptsUrl(url))
      {
        return device;
      }
    }

    return null;
  }

  /**
   * Builds a new list without the device, matched by identity, and a copied map without its key,
   * then swaps both in. A null device is ignored.
   */
  public void removeDevice(DeviceNotifier provider, Device device)
  {
    if (device == null) return;

    synchronized (this)
    {
      ArrayList<Device> newDevices = new ArrayList<Device>(devices.size());
      Iterator<Device> iterator = devices.iterator();
      while (iterator.hasNext())
      {
        Device d = iterator.next();
        if (d != device)
        {
          newDevices.add(d);
        }
      }
      this.devices = newDevices;

      HashMap<String, Device> newDevicesById = new HashMap<String, Device>(devicesById);
      newDevicesById.remove(device.getKey());

      this.devicesById = newDevicesById;
    }
  }

  /**
   * Under the lock it flips the flag and copies the workers only when the value changes; it then
   * calls start or stop on each copy. A repeated call with the same value does nothing.
   */
  public void setDiscovering(boolean scanning)
  {
    ArrayList<DeviceNotifier> syncWorkers = null;

    synchronized (this)
    {
      if (this.scanning != scanning)
      {
        this.scanning = scanning;
        syncWorkers = new ArrayList<DeviceNotifier>(workers);
      }
    }

    if (syncWorkers != null)
    {
      for (DeviceNotifier worker : syncWorkers)
      {
        if (scanning)
        {
          worker.start();
        }
        else
        {
          worker.stop();
        }
      }
    }
  }

  /**
   * Ignores a report while neither scanning nor started is set, and ignores a key that is already
   * present. Otherwise it extends copies of both collections and, after the lock is released,
   * posts devman.didDiscoverDevice with the device under userInfo key device.
   */
  @Override
  public void onDeviceChanged(DeviceNotifier worker, Device device)
  {
    String uid;

    synchronized (this)
    {
      if (!scanning && !started) return;

      uid = device.getKey();

      // A device reported twice is stored once and announced once.
      if (getDeviceById(uid) != null) return;

      ArrayList<Device> newDevices = new ArrayList<Device>(devices);
      newDevices.add(device);

      HashMap<String, Device> newDevicesById = new HashMap<String, Device>(devicesById);
      newDevicesById.put(uid, device);

      devices = newDevices;
      devicesById = newDevicesById;
    }

    HashMap<String, Object> userInfo = new HashMap<String, Object>();

    userInfo.put("device", device);

    NotificationCenter.getInstance().postNotification("devman.didDiscoverDevice", userInfo, this);
  }
}
