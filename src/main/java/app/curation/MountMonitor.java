/*
 * Turns storage mount and removal broadcasts into LocalDevice lifecycle events. start announces a
 * type 1 device for the primary external storage and a type 2 device for each other volume. Later
 * mount broadcasts add type 2 devices, and removal broadcasts disconnect, close and remove the
 * matching device. A volume without an id that is still usable becomes a read-only device named
 * "ro_extSdCard". Both receivers run on a private HandlerThread that close stops.
 */
package app.curation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.DeviceNotifier;
import com.altarel.util.RtLogger;
import com.altarel.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;

public class MountMonitor extends DeviceNotifier
{
	private HandlerThread receiverThread;

	private BroadcastReceiver mountReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The intent data holds the mount point as a file URI, and its path is used to locate
			// the volume.
			if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
			{
				handleMounted(intent.getData().getPath());
			}
		}
	};

	private BroadcastReceiver unmountReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (Intent.ACTION_MEDIA_REMOVED.equals(action) ||
					Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action))
			{
				try
				{
					// Any failure during teardown is dropped, so the receiver always returns
					// normally.
					handleUnmounted(intent.getData().getPath());
				}
				catch (Exception e) { }
			}
		}
	};

	private void handleUnmounted(String path)
	{
		RtLogger.info("RP-MediaScanner", "onUnmounted(" + path + ")");

		LocalDevice device = null;
		try
		{
			// An I/O error in the lookup leaves device null, and the broadcast is then ignored.
			device = DeviceManager.getInstance().findFileDeviceForPath(path);
		}
		catch (IOException e) { }

		if (device != null)
		{
			try
			{
				File root = device.getRoot();
				String fsId = device.getFsId();

				RtLogger.debug("RP-MediaScanner", "unmounting device: " + fsId + ", root: " + root.getCanonicalPath());

				// Disconnecting first releases the scanner root and the observers. The disconnect
				// inside close then returns early, because the state is no longer 3.
				device.disconnect();

				try
				{
					device.close();
				}
				catch (Exception e) { }

				DeviceManager.getInstance().removeDevice(this, device);

				RtLogger.debug("RP-MediaScanner", "unmounted device: " + fsId + ", root: " + root.getCanonicalPath());
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void handleMounted(String path)
	{
		Context context = getContext();

		RtLogger.info("RP-MediaScanner", "onMounted(" + path + ")");
		String exroot = null;

		try
		{
			exroot = StorageHelper.getExternalStorageDir().getCanonicalPath();
		}
		catch (Exception e)
		{
			// If the primary path cannot be resolved, exroot stays null and every mounted path is
			// handled as another volume.
			e.printStackTrace();
		}

		try
		{
			File root = new File(path);
			String canRoot = root.getCanonicalPath();
			boolean readonly = false;

			// The primary external storage is created in start, so only other volumes are handled
			// here.
			if (!canRoot.equalsIgnoreCase(exroot))
			{
				String volumeId = StorageHelper.getInstance().getVolumeId(canRoot);

				if (volumeId == null)
				{
					if (StorageHelper.getInstance().isUsableDir(root))
					{
						readonly = true;
						volumeId = "ro_extSdCard";
					}
					else
					{
						return;
					}
				}

				// A device already registered under this id ends handling, so a volume added by
				// start or by an earlier broadcast is not announced twice.
				Device pDev = DeviceManager.getInstance().findFileDeviceByName(volumeId);
				if (pDev != null)
				{ // we already have this device (already mounted)
					return;
				}

				Device device = new LocalDevice(context, 2, volumeId, root, readonly);
				device.setProperty(Boolean.TRUE, "dev.prop.enabled");

				notifyDevice(device);

				RtLogger.debug("RP-MediaScanner", "mounted device: " + volumeId + ", root: " + root.getCanonicalPath());
			}
		}
		catch (Exception e) { }
	}

	public MountMonitor(Context context)
	{
		super(context);

		receiverThread = new HandlerThread("local_dev_dis");
		receiverThread.start();
		// Passing this handler makes both receivers run on receiverThread rather than on the main
		// thread.
		Handler receiverHandler = new Handler(receiverThread.getLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry file: URIs, and a filter without a data scheme matches only
		// intents without data, so the scheme is needed.
		filter.addDataScheme("file");

		context.registerReceiver(mountReceiver, new IntentFilter(filter), null, receiverHandler);

		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addDataScheme("file");

		context.registerReceiver(unmountReceiver, new IntentFilter(filter), null, receiverHandler);
	}

	@Override
	public void start()
	{
		Context context = getContext();

		StorageHelper storageHelper = StorageHelper.getInstance();
		Collection<File> externalRoots = storageHelper.getVolumes();

		HashSet<String> volumeIds = new HashSet<String>();

		File exdir = StorageHelper.getExternalStorageDir();
		String exroot = null;

		try
		{
			exroot = exdir.getCanonicalPath();

			String volumeId = storageHelper.getVolumeId(exroot);
			Device device = new LocalDevice(context, 1, volumeId, exdir, false);
			device.setProperty(Boolean.TRUE, "dev.prop.enabled");

			notifyDevice(device);

			// Recording the primary volume's id stops the loop below from announcing it again
			// under another path.
			volumeIds.add(volumeId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		for (File root : externalRoots)
		{
			try
			{
				String path = root.getCanonicalPath();

				if (path.equalsIgnoreCase(exroot))
					continue;

				String volumeId = StorageHelper.getInstance().getVolumeId(path);	// removable storage
				boolean readonly = false;

				if (volumeId == null)
				{
					if (StorageHelper.getInstance().isUsableDir(root))
					{
						readonly = true;
						volumeId = "ro_extSdCard";
					}
					else
					{
						continue;
					}
				}

				if (volumeIds.contains(volumeId))
				{
					continue;
				}

				Device device = new LocalDevice(context, 2, volumeId, root, readonly);
				device.setProperty(Boolean.TRUE, "dev.prop.enabled");

				notifyDevice(device);

				volumeIds.add(volumeId);
			}
			catch (Exception e) { }
		}
	}

	@Override
	public void close() throws IOException
	{
		// Receivers are unregistered before the thread quits, so no broadcast is handed to a
		// stopped looper.
		getContext().unregisterReceiver(mountReceiver);

		getContext().unregisterReceiver(unmountReceiver);

		receiverThread.quit();
		receiverThread = null;

		super.close();
	}
}
