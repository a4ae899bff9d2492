/*
 * Finds storage volumes a user can browse and offers helpers for media folders on them.
 * discoverVolumes collects candidate mount points from /proc/mounts and swaps physical mount
 * points for same-named paths found among other mounts. It keeps only candidates confirmed by
 * those mounts or by /system/etc/vold.fstab, drops volumes whose top-level listing looks
 * identical, and names the rest. The other methods look up folder alias groups, create a .nomedia
 * marker in the app storage folder, persist a random per-volume identifier in a hidden file, and
 * test whether a directory is readable and non-empty.
 */
package com.altarel.util;

import android.os.Environment;

import com.altarel.IMP.configuration.AppConfigProvider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

public final class StorageHelper
{

    /**
     * This array defines allowed "home" media aliases (Downloads, Videos, etc)
     * for static media sources, grouped by kind. The order within a folder
     * group describes the lookup order, first match is used.
     */
    private static final String[][] dirAliases = {
            new String[] {
                    "Download/",
                    "Downloads/"
            },
            new String[] {
                    "Music/",
                    "Sound/",
                    "Sounds/"
            },
            new String[] {
                    "Movies/",
                    "Movie/",
                    "Videos/",
                    "Video/"
            },
            new String[] {
                    "Pictures/",
                    "Picture/",
                    "Graphics/",
                    "Images/",
            },
            new String[] {
                    "Ringtones/",
                    "Ringtone/",
                    "Music/",
                    "Sound/",
                    "Sounds/"
            },
            new String[] {
                    "DCIM/",
                    "Camera/",
                    "Cameras/"
            },
            new String[] {
                    "Camera",
                    "100MEDIA",
                    "100ANDRO"
            },
            new String[] {
                "RealTimes Uploads",
            }, };
    /**
     * Built when the class loads, so getInstance needs no locking and never returns null.
     */
    private static StorageHelper instance = new StorageHelper();

    private Map<String, File> discoverVolumes()
    {
        Map<String, File> volumeMap = new HashMap<String, File>(10);

        // sdVols holds physical mount points, sfVols holds fuse mounts and mounts layered on a
        // physical path, and virtVols holds the nominal points from vold.fstab.
        final List<String> sdVols = new ArrayList<String>(10);
        final List<String> sfVols = new ArrayList<String>(10);
        final List<String> virtVols = new ArrayList<String>(10);

        // /mnt/sdcard is seeded into both sdVols and virtVols, so it passes the filter below even
        // without a matching mount or fstab line. Every later add skips it to avoid a duplicate.
        sdVols.add("/mnt/sdcard");
        virtVols.add("/mnt/sdcard");

        /*
         * Try to get physical volumes.
         */
        Scanner scanner = null;
        try
        {
            File mountsFile = new File("/proc/mounts");
            if (mountsFile.exists())
            {
                scanner = new Scanner(mountsFile);
                while (scanner.hasNext())
                {
                    String line = scanner.nextLine();
                    String[] parts;
                    // /proc/mounts lines are space-separated as device, mount point, type and
                    // options, so parts[1] is the mount point. vold block devices are physical
                    // volumes, and fuse mounts go to sfVols.
                    if (line.startsWith("/dev/block/vold/"))
                    {
                        parts = line.split(" ");
                        if (!parts[1].equals("/mnt/sdcard"))
                            sdVols.add(parts[1]);
                    }
                    else if (line.startsWith("/dev/fuse"))
                    {
                        parts = line.split(" ");
                        if (!parts[1].equals("/mnt/sdcard"))
                            sfVols.add(parts[1]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (scanner != null)
                scanner.close();
        }

        /*
         * Try to get virtual volumes using the same root as physical ones.
         */
        scanner = null;
        try
        {
            File mountsFile = new File("/proc/mounts");
            if (mountsFile.exists())
            {
                scanner = new Scanner(mountsFile);
                while (scanner.hasNext())
                {
                    String line = scanner.nextLine();
                    // A line whose device field begins with a known physical path is a mount
                    // layered on that volume. Its own mount point is recorded as a further
                    // candidate.
                    for (String vol : sdVols)
                    {
                        if (line.startsWith(vol))
                        {
                            String[] parts = line.split(" ");
                            if (!parts[1].equals("/mnt/sdcard"))
                                sfVols.add(parts[1]);
                        }
                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (scanner != null)
                scanner.close();
        }

        /*
         * If we have virtual volumes, replace each physical volume whose
         * name matches the name of a virtual volume by that virtual volume.
         */
        if (!sfVols.isEmpty())
        {
            // Matching compares the names PathUtils.getFileName returns. If several sfVols entries
            // match, the last one in the list replaces the physical entry.
            for (int i = 0; i < sdVols.size(); i++)
            {
                final String physicalVolName =
                        PathUtils.getFileName(sdVols.get(i));
                for (String sfVol : sfVols)
                {
                    if (physicalVolName.equals(PathUtils.getFileName(sfVol)))
                    {
                        sdVols.set(i, sfVol);
                    }
                }
            }
        }

        /*
         * Now go through /system/etc/vold.fstab to list nominal volume point
         * locations. This is used to verify the volumes are user-visible
         * and usable.
         */
        scanner = null;
        try
        {
            File mountsFile = new File("/system/etc/vold.fstab");
            if (mountsFile.exists())
            {
                scanner = new Scanner(mountsFile);
                while (scanner.hasNext())
                {
                    String line = scanner.nextLine();
                    // Ignore empty and commented lines and lines not
                    // beginning with dev_mount
                    if (!(line.length() == 0)
                            && !(line.charAt(0) == '#')
                            && line.startsWith("dev_mount"))
                    {
                        // Trim line and replace tabs with spaces
                        line = line.trim();
                        String[] mount_settings = new String[3];
                        line = line.replaceAll("\t", " ");
                        // Takes the first three fields: the dev_mount keyword, the label and the
                        // mount point. Each field needs a following space; otherwise indexOf
                        // returns -1, substring throws, and the catch below ends the fstab scan.
                        for (int i = 0; i < 3; i++)
                        {
                            int index = line.indexOf(" ");
                            mount_settings[i] = line.substring(0, index);
                            line = line.substring(index + 1).trim();
                        }

                        // Ensure there is no invalid portion
                        if (mount_settings[2].contains(":"))
                        {
                            // Drops a colon suffix, so a field such as /mnt/ext:3 is compared as
                            // /mnt/ext.
                            mount_settings[2] =
                                    mount_settings[2].substring(0,
                                            mount_settings[2]
                                                    .indexOf(":"));
                        }

                        if (!mount_settings[2].equals("/mnt/sdcard"))
                            virtVols.add(mount_settings[2]);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (scanner != null)
                scanner.close();
        }

        // Keeps only physical entries confirmed by a fuse or layered mount, or by fstab. After a
        // removal, --i makes the loop re-examine the element that shifted into slot i.
        for (int i = 0; i < sdVols.size(); i++)
        {
            String curFile = sdVols.get(i);
            if (sfVols.contains(curFile) || virtVols.contains(curFile))
                continue;
            sdVols.remove(i);
            --i;
        }
        virtVols.clear();

        /*
         * Map the acceptable volumes to names.
         */
        final List<String> volumeContents = new ArrayList<String>(10);

        for (String sdVol : sdVols)
        {
            File rootDir = new File(sdVol);
            if (!rootDir.exists() || !rootDir.isDirectory())
                continue;
            // The fingerprint joins each entry's name hash and length, for example [h1:4096, h2:0,
            // ]. Two mount points exposing the same listing in the same order therefore count as
            // one volume, and only the first is kept. An unreadable listing yields [] and is
            // shared in the same way.
            File[] contentList = rootDir.listFiles();

            // Run through contents of sdcard dir and create a
            // simple hash of their names
            String nameHashList = "[";
            if (contentList != null)
            {
                for (File content : contentList)
                {
                    nameHashList += content.getName().hashCode() + ":"
                            + content.length() + ", ";
                }
            }

            nameHashList += "]";

            if (!volumeContents.contains(nameHashList))
            {
                // Names depend on how many volumes are already mapped. The first is sdCard, the
                // second externalSdCard, and the third onward sdCard_2, sdCard_3 and so on.
                String volumeStr = "sdCard_" + volumeMap.size();
                if (volumeMap.size() == 0)
                {
                    volumeStr = "sdCard";
                }
                else if (volumeMap.size() == 1)
                {
                    volumeStr = "externalSdCard";
                }
                volumeContents.add(nameHashList);
                volumeMap.put(volumeStr, rootDir);
            }
        }
        sdVols.clear();

        return volumeMap;
    }

    public static StorageHelper getInstance()
    {
        return instance;
    }

    public static File getExternalStorageDir()
    {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * A groupIndex outside 0 to 7 throws ArrayIndexOutOfBoundsException.
     */
    public String[] getDirAliases(int groupIndex)
    {
        return dirAliases[groupIndex];
    }

    /**
     * Android's media scanner skips directories that hold a .nomedia file, so files stored here
     * stay out of media listings. A failed create is only printed, and the directory is still
     * returned.
     */
    public File ensureNoMediaDir()
    {
        File nomediaDir = AppConfigProvider.getAppConfig().getStorageDirectory(true);
        File nomediaFile = new File(nomediaDir, ".nomedia");
        if (!nomediaFile.exists())
        {
            try
            {
                nomediaFile.createNewFile();
                IMPUtil.scanMediaFile(nomediaFile);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        return nomediaDir;
    }

    /**
     * Tries the aliases of the group in table order under userRoot and stops at the first one that
     * exists, so the result holds at most one directory. It is empty when userRoot or every alias
     * is missing. For example, group 2 with only Videos/ present returns userRoot/Videos.
     */
    public Collection<File> findFirstDir(File userRoot, int groupIndex)
    {
        String[] currentAliasGroup = dirAliases[groupIndex];
        List<File> result = new ArrayList<File>(8);

        if (userRoot.exists())
        {
            for (String alias : currentAliasGroup)
            {
                File testDir = new File(userRoot, alias);
                if (testDir.exists())
                {
                    result.add(testDir);
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Reparses the mount files on every call. The collection is the values view of a HashMap, so
     * its order is unspecified.
     */
    public Collection<File> getVolumes()
    {
        final Map<String, File> volumes = discoverVolumes();

        return volumes.values();
    }

    public String getVolumeId(String startDirPath)
    {
        // If volume ID was already computed and stored on external
        // storage use it
        File volIdFile = new File(startDirPath, ".rp_vol_id");
        DataInputStream is = null;
        String volId = null;

        // The id is stored in .rp_vol_id at startDirPath with writeUTF and read back with readUTF.
        // A stored value abc is returned as uuid_abc.
        if (volIdFile.exists())
        {
            try
            {
                is = new DataInputStream(new FileInputStream(volIdFile));
                volId = is.readUTF();
            }
            catch (Exception e)
            {
            }
            finally
            {
                if (is != null)
                {
                    try
                    {
                        is.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }

        // A missing or unreadable file leaves volId null, which leads to a fresh random UUID that
        // overwrites the file.
        if (volId != null)
        {
            return "uuid_" + volId;
        }
        else
        {
            // Otherwise create an id from a random UUID and store it.
            volId = UUID.randomUUID().toString();

            DataOutputStream os = null;
            try
            {
                os = new DataOutputStream(new FileOutputStream(volIdFile));
                os.writeUTF(volId);
            }
            catch (Exception e)
            {
                // Clearing the id here makes the method return null rather than an id that was
                // never saved.
                volId = null;
            }
            finally
            {
                if (os != null)
                {
                    try
                    {
                        os.close();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }

            if (volId != null)
            {
                return "uuid_" + volId;
            }
            else
            {
                return null;
            }

        }
    }

    /**
     * Rejects null, missing, non-directory, unreadable and empty directories. If list() returns
     * null, reading .length throws, and the catch treats the directory as unusable.
     */
    public boolean isUsableDir(File dir)
    {
        if (dir == null)
            return false;
        // Run a few tests on this file object to determine it is valid
        if (!dir.exists())
            return false;
        if (!dir.isDirectory())
            return false;
        if (!dir.canRead())
            return false;

        // Verify that listing works and the directory is not empty
        try
        {
            int fileCount = dir.list().length;

            if (fileCount == 0)
                return false;
        }
        catch (Exception e)
        {
            return false;
        }
        return true;
    }
}
