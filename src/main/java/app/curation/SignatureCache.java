/*
 * Keeps one serialized Signature file per media item, in a lazily created single instance. Each
 * file is named from the SHA-1 digest of the item's global persistent id in URL-safe Base64. Items
 * whose device type mask has any of the 0x8403 bits go to the local folder, and the rest go to the
 * cloud folder. setRootDir must run before any file method, because both folders are null until
 * then.
 */
package app.curation;

import android.util.Base64;

import com.altarel.IMP.configuration.PreferenceStore;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignatureCache
{
	private static SignatureCache instance = null;

	private File localDir = null;
	private File cloudDir = null;

	public static SignatureCache getInstance()
	{
		if (instance == null)
		{
			instance = new SignatureCache();
		}

		return instance;
	}

	public void setRootDir(File dir)
	{
		localDir = new File(dir, "local");
		cloudDir = new File(dir, "cloud");
		localDir.mkdirs();
		cloudDir.mkdirs();
	}

	public void clearAll()
	{
		// Only files directly inside each folder are deleted.
		for (File file : localDir.listFiles())
		{
			file.delete();
		}

		for (File file : cloudDir.listFiles())
		{
			file.delete();
		}
	}

	private File fileFor(MediaItem item) throws NoSuchAlgorithmException
	{
		File dir = (item.getDeviceTypeMask() & 0x8403) != 0 ? localDir : cloudDir;

		MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");

		messageDigest.update(item.getGlobalPersistentID().getBytes(),0,item.getGlobalPersistentID().getBytes().length);

		byte[] result = messageDigest.digest();

		// Hashing gives every id a fixed-length name of file-name-safe characters, whatever
		// characters the id itself contains.
		return new File(dir, Base64.encodeToString(result, Base64.URL_SAFE) + ".chc");
	}

	public void save(MediaItem item, Signature signature) throws Exception
	{
		// An existing file for the same item is overwritten.
		FileOutputStream fos = new FileOutputStream(fileFor(item));
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(signature);
		oos.close();
	}

	public Signature load(MediaItem item) throws Exception
	{
		FileInputStream fis = new FileInputStream(getInstance().fileFor(item));
		ObjectInputStream ois = new ObjectInputStream(fis);
		Signature result = (Signature)ois.readObject();
		ois.close();

		return result;
	}

	public int getVersion()
	{
		// When no value is stored, version 8 is reported.
		return (int)PreferenceStore.getLong("cache_version_shared_pref", 8L);
	}

	public void setVersion(int newVersion)
	{
		PreferenceStore.putLong("cache_version_shared_pref", newVersion);
	}
}
