/*
 * Presents a directory tree on local storage as a Device. connect registers the root with the
 * media scanner and subscribes to scanner notifications, and disconnect undoes both; while
 * connected, the refreshing flag follows scans. State 3 is the connected state: connect sets it,
 * and disconnect and isScanRequest check for it. The supports methods filter items by device type
 * mask bits, and importItem moves a file into the tree and records it in the media library while
 * the scanner is suspended.
 */
package app.curation;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Build;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalDevice extends Device implements NotificationObserver
{
	private File root;
	private String fsId;
	private boolean readOnly;

	public LocalDevice(Context context, int type, String fsId, File root, boolean readOnly) throws IOException
	{
		super(context, type, "local://dev/" + fsId, Build.MODEL, 1);

		this.root = root;
		this.fsId = fsId;
		this.readOnly = readOnly;

		// Auto-connect is on from construction, so connectIfEnabled connects as soon as the
		// enabled property becomes TRUE.
		setProperty(Boolean.TRUE, "dev.prop.autoconnect");
	}

	private void connectIfEnabled()
	{
		int state = getState();

		// Connects only from a state of 1 or lower, and only when both properties hold the
		// Boolean.TRUE instance; null or any other value counts as off.
		if (state <= 1)
		{
			Device device = this;
			boolean isEnabled = device.getProperty("dev.prop.enabled") == Boolean.TRUE;
			boolean isAutoConnectEnabled = device.getProperty("dev.prop.autoconnect") == Boolean.TRUE;

			if (isEnabled && isAutoConnectEnabled)
			{
				connect((HashMap<String, Object>) null, (Device.ErrorListener) null);
			}
		}
	}

	@Override
	public File getStorageDirectory(boolean create)
	{
		String[] aliases = StorageHelper.getInstance().getDirAliases(0);
		File result = null;

		// Keeps the first alias directory that already exists under root, or null if none does.
		for (int ii = 0; ii < aliases.length; ++ii)
		{
			result = new File(root, aliases[ii]);

			if (result.exists())
			{
				break;
			}

			result = null;
		}

		if (create)
		{
			//  if doesn't exist, create primary
			File d = new File(root, aliases[0]);

			// mkdirs returns false when the primary directory already exists or cannot be made; in
			// either case the result of the search above is kept.
			if (d.mkdirs())
			{
				result = d;
			}
		}

		return result;
	}

	@Override
	public boolean supportsPhoto(MediaItem item)
	{
		final int mask = item.getDeviceTypeMask();

		// An item is supported only when none of the 0x08403 bits are set and at least one bit for
		// its kind is; video is also refused on read-only volumes.
		return 0 == (mask & 0x08403) && 0 != (mask & 0x208);
	}

	@Override
	public boolean supportsVideo(MediaItem item)
	{
		final int mask = item.getDeviceTypeMask();

		return 0 == (mask & 0x08403) && 0 != (mask & 8) && !readOnly;
	}

	@Override
	protected boolean supportsAudio(MediaItem item)
	{
		final int mask = item.getDeviceTypeMask();

		return 0 == (mask & 0x08403) && 0 != (mask & 0x40);
	}

	@Override
	public boolean supportsEntity(MediaEntity entity)
	{
		return false;
	}

	@Override
	protected void onPropertyChanged(Object value, String property)
	{
		if (property.equals("dev.prop.enabled"))
		{
			boolean isEnabled = value == Boolean.TRUE;

			if (isEnabled)
				connectIfEnabled();
			else
				disconnect();
		}
	}

	@Override
	public boolean canAddItems(List<MediaItem> items)
	{
		long size = 0;

		for (MediaItem item : items)
		{
			size += item.getFileSize();
		}

		// The sum of all file sizes must be strictly below the free space, so an empty list passes
		// unless free space is 0.
		return size < root.getFreeSpace();
	}

	@Override
	public void close() throws IOException
	{
		super.close();

		disconnect();
	}

	@Override
	public Transfer createTransfer(MediaItem item) throws NotEnoughStorageException
	{
		long size = item.getFileSize();
		long free = root.getFreeSpace();

		// The exception carries the shortfall: a 500-byte item with 200 bytes free reports 300.
		if (size > free)
		{
			throw new NotEnoughStorageException(size - free);
		}

		return TransferManager.getInstance().findOrCreateTransfer(this, item);
	}

	@Override
	public void handleNotification(String notification, Object sender, Object info)
	{
		if (notification == "scanner.will.scan")
		{
			// Refreshing is toggled only for scans of type 0 or 1 while the device is connected.
			if (isScanRequest(sender))
			{
				setRefreshing(true);
			}
		}
		else if (notification == "scanner.did.scan")
		{
			if (isScanRequest(sender))
			{
				setRefreshing(false);
			}
		}
	}

	private boolean isScanRequest(Object param)
	{
		if (param instanceof Map)
		{
			Map map = (Map)param;
			Integer scanType = (Integer)map.get("scan.type");

			if (scanType != null &&
					(scanType == 0 || scanType == 1) &&
					getState() == 3)
			{
				return true;
			}
		}

		return false;
	}

	public void connect(HashMap<String, Object> params, ErrorListener listener)
	{
		if (getState() == 3)
		{
			return;
		}

		// The state is set before observers and the scanner root are added, so a second call stops
		// at the check above. A failure in registerRoot does not undo the connected state.
		setState(3);

		NotificationCenter.getInstance().addObserver(this, "scanner.will.scan");
		NotificationCenter.getInstance().addObserver(this, "scanner.did.scan");

		try
		{
			MediaScanner.getInstance().registerRoot(getKey(), root);
		}
		catch (Exception e)
		{
		}

		if (listener != null)
		{
			// The listener, if given, is called with a null error once setup finishes.
			listener.onError(this, null);
		}
	}

	public void disconnect()
	{
		if (getState() != 3)
		{
			return;
		}

		// Refreshing is cleared before leaving state 3 because isScanRequest ignores notifications
		// in any other state, so a later did-scan notification could no longer clear it.
		setRefreshing(false);

		setState(0);

		try
		{
			MediaScanner.getInstance().unregisterRoot(getKey());
		}
		catch (Exception e)
		{
		}

		NotificationCenter.getInstance().removeObserver(this, "scanner.will.scan");
		NotificationCenter.getInstance().removeObserver(this, "scanner.did.scan");
	}

	public final File getRoot()
	{
		return root;
	}

	public final String getFsId()
	{
		return fsId;
	}

	@Override
	public String toString()
	{
		try
		{
			return "<id: " + getKey() +
					"\ntype: " + getTypeName(getType()) +
					"\npath: " + root.getCanonicalPath() +
					"\nfsid: " + fsId + "\n>";
		}
		catch (IOException e) { }
		return "";
	}

	@Override
	public void onTypeChanged(int newtype)
	{
		if (newtype == 1)
		{
			MediaScanner.getInstance().requestFullScan2(null);
		}
	}

	public void importItem(MediaItem item, File from) throws IOException
	{
		MediaLibrary library = MediaLibrary.getInstance();
		String deviceId = getKey();
		String foreignLocation = item.getAssetURL().toFile().getCanonicalPath();

		// The scanner stays suspended for the whole import and is resumed in finally, even when
		// the move fails.
		MediaScanner.getInstance().suspend();

		try
		{
			// prepare new item
			String persistentId = (from != null) ?
					MediaScanner.getInstance().toScannerUri(foreignLocation) :
					item.getPersistentID();

			// With a source file, the persistent id comes from the target path, and matching
			// entries are deleted only after the move succeeds. Without a source file, entries
			// with the item's own id are replaced at once.
			List items = library.executeBlockingQuery(MediaQuery.forPersistentAndDeviceId(persistentId, deviceId));

			if (from == null && !items.isEmpty())
			{
				library.deleteEntities(items);
			}

			item.setDeviceID(deviceId);
			item.setPersistentID(persistentId);
			item.setLocalFileLocation(MediaScanner.getInstance().countPathItems(foreignLocation, false));

			// sync the item's group tag
			MediaEntity tag = MediaScanner.getInstance().getMediaItemGroup(foreignLocation);

			if (tag != null)
			{
				ArrayList<String> tags = new ArrayList<>();
				tags.add(tag.getPersistentID());
				item.setTagList(tags);
			}

			List<MediaItem> addedItems = new ArrayList<>();
			addedItems.add(item);

			List<MediaEntity> addEntityList = null;

			if (tag != null)
			{
				addEntityList = new ArrayList<>();
				addEntityList.add(tag);
			}

			if (from != null)
			{
				File to = new File(foreignLocation);
				// An existing target file is set aside first because renameTo may fail onto an
				// existing file; it is put back if the move fails.
				File backup = null;
				if (to.exists())
				{
					backup = new File(to.getPath() + ".bak");
					if (backup.exists() || !to.renameTo(backup))
						backup = null;
				}

				// On success, the backup is dropped, old entries for the path are removed and the
				// item is reconciled into the library. On failure, the previous file is restored,
				// the new item is deleted from the library and an IOException is thrown.
				if (from.renameTo(to))
				{
					if (backup != null)
						backup.delete();

					if (!items.isEmpty())
					{
						library.deleteEntities(items);
					}

					try
					{
						// An AbortedException from reconcile is dropped, so the import still
						// completes.
						library.reconcileChangesForDevice(deviceId, null, addedItems, null, addEntityList, null,
								2, null);
					}
					catch (AbortedException e)
					{
					}
					// Tells Android's media store about the file now at the target path.
					MediaScannerConnection.scanFile(getContext(), new String[]{foreignLocation}, null, null);
				}
				else
				{
					if (backup != null)
						backup.renameTo(to);

					library.deleteEntities(addedItems);

					throw new IOException("can't move to: " + foreignLocation);
				}
			}
			else
			{
				try
				{
					library.reconcileChangesForDevice(deviceId, null, addedItems, null, addEntityList, null,
							2, null);
				}
				catch (AbortedException e)
				{
				}
			}
		}
		finally
		{
			MediaScanner.getInstance().resume();
		}
	}
}
