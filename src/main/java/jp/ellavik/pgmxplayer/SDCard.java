/*
 * Looks for the mount path of a secondary storage volume. getMount_sd tries three sources in order
 * and keeps the first non-null result: environment variables, then entries from vold.fstab that
 * /proc/mounts confirms, then /proc/mounts entries linked to an .android_secure directory.
 * getMount_sd catches any exception, including the RuntimeException thrown when /proc/mounts
 * cannot be opened, and then returns null.
 */
package jp.ellavik.pgmxplayer;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SDCard
{
	private static final String TAG = SDCard.class.toString();

	public static String getMount_sd()
	{
		String ret = null;
		try
		{
			ret = getMount_sd_from_env();
			if (ret == null)
				ret = getMount_sd_from_config();
			if (ret == null)
				ret = getMount_sd_from_proc();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public static String getMount_sd_from_env ()
	{
		String ret = null;
		try
		{
			final String internal = Common.getExternalStorageDirectory().getAbsolutePath();
			String[] keys = new String[]{"EXTERNAL_STORAGE2","EXTERNAL_SD_STORAGE","EXTERNAL_USB_STORAGE","EXTERNAL_ALT_STORAGE","INTERNAL_STORAGE","EXTERNAL_STORAGE_ALL","SECOND_VOLUME_STORAGE","THIRD_VOLUME_STORAGE","SECONDARY_STORAGE","EXTERNAL_REMOVABLE_SDCARD",};
			for(int i=0; i<keys.length; i++)
			{
				String value = System.getenv(keys[i]);
				// Names are tried in array order; the first value that is set, is not exactly the
				// primary external storage path and exists on disk wins.
				if (value != null && (internal.compareTo(value) != 0) && (new File(value).exists()))
				{
					return value;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return ret;
	}

	public static String getMount_sd_from_proc ()
	{
		Scanner scanner = null;
		try
		{
			File file = new File("/proc/mounts");
			scanner = new Scanner(new FileInputStream(file));

			String path = null;
			while (scanner != null && scanner.hasNextLine())
			{
				try
				{
					String line = scanner.nextLine();
					Log.d(TAG, line);
					// The second space-separated field is the mount point: "dev /mnt/sdcard vfat
					// rw" gives "/mnt/sdcard".
					String[] tokens = line.split(" ");
					String mount = tokens[1];
					if (mount.contains(File.separator + ".android_secure"))
					{
						// A mount such as "/mnt/sdcard/.android_secure" yields its parent
						// "/mnt/sdcard".
						path = mount.replace(File.separator + ".android_secure", "");
						break;
					}
					else
					{
						File f = new File(mount + File.separator + ".android_secure");
						if (f.exists())
						{
							path = mount;
							break;
						}
					}
				}catch (Exception e)
				{
					// A malformed line, for example one with no second field, is printed and
					// skipped, and scanning continues.
					e.printStackTrace();
				}
			}
			return path;
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			if (scanner != null)
			{
				scanner.close();
			}
		}
	}

	public static String getMount_sd_from_config ()
	{
		List<String> mounts = new ArrayList<String>();
		Scanner scanner = null;
		try
		{
			try
			{
				File file = new File("/system/etc/vold.fstab");
				// A missing file leaves scanner null, so the loop is skipped and the list stays
				// empty.
				if (file.exists())
				{
					scanner = new Scanner(new FileInputStream(file));
				}

				while (scanner != null && scanner.hasNextLine())
				{
					String line = scanner.nextLine();
					if (line.startsWith("dev_mount") || line.startsWith("fuse_mount"))
					{
						String str = line.replaceAll("\t", " ");
						String[] part = str.split(" ");
						// Tabs become spaces and the third token is the mount point: "dev_mount
						// sdcard /mnt/sdcard auto" gives "/mnt/sdcard"; repeats are kept once.
						String mount = part[2];
						if (!mounts.contains(mount))
						{
							mounts.add(mount);
						}
					}
				}
			}
			catch (FileNotFoundException e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				if (scanner != null)
				{
					scanner.close();
				}
			}

			String rm = null;
			// On API 9 and later, the primary storage path is dropped when that storage is not
			// removable, so only other volumes remain.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && !Environment.isExternalStorageRemovable() )
			{
				rm = Common.getExternalStorageDirectory().getPath();
				mounts.remove(rm);
			}

			for (int i=0; i<mounts.size();i++)
			{
				if(!isMounted(mounts.get(i)))
				{
					// Stepping i back after a removal keeps the loop on the element that moved
					// into that slot.
					mounts.remove(i--);
				}
			}
			String path = null;
			if(mounts.size() > 0)
				path = mounts.get(0);
			return path;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public static boolean isMounted(final String path)
	{
		Scanner scanner = null;
		boolean isMount = false;
		try
		{
			File file = new File("/proc/mounts");
			scanner = new Scanner(new FileInputStream(file));
			while (scanner.hasNextLine())
			{
				String line = scanner.nextLine();
				Log.d(TAG, line);
				// A plain substring test, true as soon as any line of /proc/mounts contains the
				// path.
				if (line.contains(path))
				{
					isMount = true;
					break;
				}
			}
		}
		catch (FileNotFoundException e)
		{
			throw new RuntimeException(e);
		}
		finally
		{
			if (scanner != null)
			{
				scanner.close();
			}
		}
		return isMount;
	}
}
