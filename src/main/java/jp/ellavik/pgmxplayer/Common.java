/*
 * Static helpers shared by the player: toast messages posted onto one handler, typed reads and
 * writes of the default SharedPreferences with byte arrays kept as Base64 strings, creation of
 * pgmxNavigator instances that restore a saved resume position, MediaFormat lookups that tolerate
 * missing keys, bitmap downsampling, a single-choice list dialog, language-code mapping and the
 * write-storage runtime permission. The toast and dialog helpers keep the last object they made in
 * static fields, so each new message or dialog replaces the tracked one. Most writers, and the
 * byte-array and parsing readers, catch and print exceptions and fall back to a default value
 * instead of failing.
 */
package jp.ellavik.pgmxplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;

import jp.ellavik.pgmxplayerlib.pgmxNavigator;

public class Common {
	private static final String TAG = Common.class.toString();
	/**
	 * Created with the looper of the thread that first loads Common, so every message helper runs
	 * its toast work on that one thread and access to the toast field is serialized.
	 */
	private static final Handler handler = new Handler();

	public static final String SEARCH_MEDIA = "?__SEARCH_MEDIA__";

	public static interface OnSimpleStringItemClickListener {
		void OnClick();
	}

	/**
	 * Pairs a row label with its action; ArrayAdapter shows an item's toString as the row text, so
	 * str is what the user sees.
	 */
	public static class SelectDialogItem {
		public String str = null;
		public OnSimpleStringItemClickListener listener = null;

		public SelectDialogItem(String s, OnSimpleStringItemClickListener l) {
			str = s;
			listener = l;
		}

		public String toString() {
			return str;
		}
	}

	public static interface OnSimpleStringClickListener<T> {
		void OnClick(int which, T item);
	}

	/**
	 * Passing this as the listener to SimpleStringSelectDialog with a list of SelectDialogItem
	 * runs the chosen item's own action; items with a null listener do nothing.
	 */
	public static class OnSimpleStringClickListenerImpl implements OnSimpleStringClickListener<SelectDialogItem>{
		@Override
		public void OnClick(int which, SelectDialogItem item) {
			if(item.listener != null) item.listener.OnClick();
		}
	}

	/**
	 * Computed once when the class is initialized; it becomes an empty string when there is no
	 * storage directory.
	 */
	public static final String ROOT_PATH = GetRootPath();
	public static File getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory();
	}
	private static String GetRootPath() {
		File f = getExternalStorageDirectory();
		String result = f != null ? f.getAbsolutePath() : "";
		return result != null ? result.trim() : "";
	}

	/**
	 * Holds the last toast shown so that CancelMsg can hide it and a new message replaces it
	 * instead of waiting behind it.
	 */
	private static Toast toast = null;
	public static void CancelMsg() {
		if(toast != null) {
			toast.cancel();
			toast = null;
		}
	}
	/**
	 * The work is posted to the handler so callers on any thread can use it.
	 */
	public static void DispMsg(final Context context, final String msg) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CancelMsg();
				toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	public static void DispMsg(Context context, int resId) {
		DispMsg(context, resId, Toast.LENGTH_LONG);
	}
	public static void DispMsg(final Context context, final int resId, final int duration) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CancelMsg();
				toast = Toast.makeText(context, resId, duration);
				toast.show();
			}
		});
	}
	/**
	 * The text is the exception's toString followed by its message, and toString already contains
	 * the message, so it usually appears twice, e.g. "java.io.IOException: x:x".
	 */
	public static void DispErrorMsg(final Context context, final Exception e) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				CancelMsg();
				toast = Toast.makeText(context, e.toString() + ":" + e.getMessage(), Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	/**
	 * Splits the text into pieces of at most 2000 characters, e.g. 4500 characters log as 0-2000,
	 * 2000-4000 and 4000-4500; an empty string logs nothing.
	 */
	public static void LogAll(String tag, String str) {
		for(int i=0; i<str.length(); i+=2000) {
			Log.d(tag, str.substring(i, i+Math.min(2000, str.length()-i)));
		}
	}

	public static boolean GetBoolean(Context context, String key) {
		return GetBoolean(context, key, false);
	}
	public static boolean GetBoolean(Context context, String key, boolean default_value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(key, default_value);
	}
	public static int GetInteger(Context context, String key) {
		return GetInteger(context, key, 0);
	}
	public static int GetInteger(Context context, String key, int default_value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(key, default_value);
	}
	public static long GetLong(Context context, String key) {
		return GetLong(context, key, 0);
	}
	public static long GetLong(Context context, String key, long default_value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong(key, default_value);
	}
	public static String GetString(Context context, String key) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(key, null);
	}
	/**
	 * Returns null when the key is absent or the stored text is not valid Base64.
	 */
	public static byte[] GetByteArray(Context context, String key) {
		Log.d(TAG, "GetByteArray : " + key);
		byte[] result = null;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String str = sp.getString(key, null);
			if (str != null) {
				result = Base64.decode(str, Base64.DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns 0 when the key is absent, since parseInt(null) throws, and also for text that is not
	 * a number.
	 */
	public static int GetIntegerFromString(Context context, String key) {
		int result = 0;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String str = sp.getString(key, null);
			result = Integer.parseInt(str);
		} catch (Exception e) {}
		return result;
	}
	/**
	 * With now set, commit writes synchronously on the calling thread; otherwise apply updates
	 * memory at once and writes to disk in the background.
	 */
	public static void PutString(Context context, String key, String value, boolean now) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			if (now) {
				editor.commit();
			} else {
				editor.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void PutInteger(Context context, String key, int value) {
		PutInteger(context, key, value, false);
	}
	public static void PutInteger(Context context, String key, int value, boolean now) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(key, value);
			if (now) {
				editor.commit();
			} else {
				editor.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Unlike the other writers this one always uses apply.
	 */
	public static void PutLong(Context context, String key, long value) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, value);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void PutBoolean(Context context, String key, boolean value) {
		PutBoolean(context, key, value, false);
	}
	public static void PutBoolean(Context context, String key, boolean value, boolean now) {
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean(key, value);
			if (now) {
				editor.commit();
			} else {
				editor.apply();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * A null array stores a null string, which the editor treats as removing the key;
	 * Base64.DEFAULT matches the decoding in GetByteArray.
	 */
	public static void PutByteArray(Context context, String key, byte[] array) {
		Log.d(TAG, "PutByteArray : " + key);
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();
			String str = null;
			if (array != null) str = Base64.encodeToString(array, Base64.DEFAULT);
			editor.putString(key, str);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Batches several writes into one editor, and nothing is saved until commit or apply is
	 * called. Built with write false, the editor stays null, so any Put, commit or apply throws a
	 * NullPointerException that is caught and printed, and nothing is written.
	 */
	public static class SharedPreferencesEx {
		private SharedPreferences sp = null;
		SharedPreferences.Editor editor = null;

		public SharedPreferencesEx(Context context, boolean write) {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			if (write) {
				editor = sp.edit();
			}
		}
		public boolean GetBoolean(String key) {
			return GetBoolean(key, false);
		}
		public boolean GetBoolean(String key, boolean default_value) {
			return sp.getBoolean(key, default_value);
		}
		/**
		 * Unlike the static helpers there is no overload that takes a default; a missing key reads
		 * as 0 or null.
		 */
		public int GetInteger(String key) {
			return sp.getInt(key, 0);
		}
		public long GetLong(String key) {
			return sp.getLong(key, 0);
		}
		public String GetString(String key) {
			return sp.getString(key, null);
		}
		public byte[] GetByteArray(String key) {
			Log.d(TAG, "GetByteArray : " + key);
			byte[] result = null;
			try {
				String str = GetString(key);
				if (str != null) {
					result = Base64.decode(str, Base64.DEFAULT);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		public int GetIntegerFromString(String key) {
			int result = 0;
			try {
				String str = GetString(key);
				result = Integer.parseInt(str);
			} catch (Exception e) {}
			return result;
		}
		public void PutString(String key, String value) {
			try {
				editor.putString(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void PutInteger(String key, int value) {
			try {
				editor.putInt(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void PutLong(String key, long value) {
			try {
				editor.putLong(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void PutBoolean(String key, boolean value) {
			try {
				editor.putBoolean(key, value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void PutByteArray(String key, byte[] array) {
			Log.d(TAG, "PutByteArray : " + key);
			try {
				String str = null;
				if (array != null) {
					str = Base64.encodeToString(array, Base64.DEFAULT);
				}
				editor.putString(key, str);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void commit() {
			try {
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void apply() {
			try {
				editor.apply();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Prepares the data source by default.
	 */
	public static pgmxNavigator createCurrentNavigatorInstance(Context context, String path) {
		return createCurrentNavigatorInstance(context, path, true);
	}
	/**
	 * Returns null for a null path, any exception, or a resume that the navigator rejects; in each
	 * of these cases the temporary instance is released so it is not leaked. A file with no
	 * resume info is accepted as is.
	 */
	public static pgmxNavigator createCurrentNavigatorInstance(Context context, String path, boolean do_prepare) {
		pgmxNavigator current_navigator = null;
		pgmxNavigator current_navigator_temp = null;
		try {
			current_navigator_temp = new pgmxNavigator();
			if (path != null) {
				current_navigator_temp.setDataSource(path, do_prepare);
				ResumeManager resumeManager = new ResumeManager(context, path);
				// Resume is called only when saved resume info exists; a file without it is
				// accepted as soon as the source is set.
				if(resumeManager.isResume() == false || current_navigator_temp.Resume(resumeManager.getResumeInfo()) == true) {
					current_navigator = current_navigator_temp;
				} else {
					current_navigator_temp.release();
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		if (current_navigator == null && current_navigator_temp != null) {
			current_navigator_temp.release();
		}
		return current_navigator;
	}
	/**
	 * Wraps GetCloneInstance and returns null instead of letting its exception escape.
	 */
	public static pgmxNavigator copyNavigatorInstance(long handle) {
		pgmxNavigator instance = null;
		try {
			instance = pgmxNavigator.GetCloneInstance(handle);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return instance;
	}

	/**
	 * These three return null or 0 when the key is missing or the stored type does not match, so a
	 * stored zero can't be told apart from a missing key.
	 */
	public static String getString_safe(MediaFormat format, String name) {
		String result = null;
		try {
			result = format.getString(name);
		} catch (Exception e) {
		}
		return result;
	}
	public static long getLong_safe(MediaFormat format, String name) {
		long result = 0;
		try {
			result = format.getLong(name);
		} catch (Exception e) {
		}
		return result;
	}
	public static int getInteger_safe(MediaFormat format, String name) {
		int result = 0;
		try {
			result = format.getInteger(name);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * The file is named from the index under a test1 folder in external storage, e.g. 7 gives
	 * 0007.dat; that folder is not created here. It reads length bytes from the buffer's current
	 * position and moves the position past them, and a short buffer throws an exception that is
	 * caught and printed.
	 */
	public static void writeByteFile(int i, ByteBuffer byteBuffer, int length) {
		String filename = String.format("%s/test1/%04d.dat", getExternalStorageDirectory(), i);
		FileOutputStream output = null;
		try {
			output = new FileOutputStream(filename);
			byte[] tempbuffer = new byte[length];
			byteBuffer.get(tempbuffer);
			output.write(tempbuffer, 0, length);
			output.flush();
			output.close();
			Log.d("Common", "writeByteFile - " + filename);
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(output != null) try { output.close(); } catch(Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * The dump stops after the byte at index 201, so at most 202 bytes are printed, while the
	 * header still gives the full length.
	 */
	public static void log_bytearray(String TAG, byte[] array) {
		String str = "test:length = " + array.length + "\n";
		for(int i=0; i<array.length; i++) {
			str += String.format(" %02X", array[i]);
			if(200 < i) break;
		}
		Log.d(TAG, str);
	}
	/**
	 * Decodes bounds first to pick a sample size without allocating the full image. A decoder may
	 * round the sample size down to a power of two, so the sample is the smallest power of two
	 * above the truncated ratio, which keeps the result at or below maxSize. E.g. 2500x1000 with
	 * maxSize 1000: 2500/1000=2, so inSampleSize 4. maxSize must be positive or the division fails.
	 */
	public static Bitmap getBitmap(byte[] jpeg,int maxSize) {
		Log.d(TAG, "Common.getBitmap called");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
		int width  = opts.outWidth;
		int height = opts.outHeight;
		if(maxSize < Math.max(width, height)) {
			int sample = Math.max(width, height) / maxSize;
			opts.inSampleSize = Integer.highestOneBit(sample) << 1;
		}
		opts.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
		Log.d(TAG, "Common.getBitmap end");
		return bitmap;
	}

	/**
	 * Holds the most recent dialog built by SimpleStringSelectDialog; its row click closes
	 * whatever this field holds at that moment.
	 */
	protected static AlertDialog alertDialog = null;
	public static <T> AlertDialog SimpleStringSelectDialog(Context context, CharSequence title, List<T> listItems, int initValue, final OnSimpleStringClickListener<T> listener, final DialogInterface.OnCancelListener cancelListener) {
		// Each row uses the selectlist_row layout and shows the item's toString.
		final ArrayAdapter<T> adapter = new ArrayAdapter<T>(context, R.layout.selectlist_row);
		for(T item : listItems) adapter.add(item);

		AlertDialog.Builder ab = new AlertDialog.Builder(context);
		// initValue marks the row that starts checked, and -1 checks none; a tap reports the
		// position and item, then closes the dialog.
		ab.setSingleChoiceItems(adapter, initValue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int position) {
				T it = adapter.getItem(position);
				if(listener != null) listener.OnClick(position, it);
				alertDialog.dismiss();
			}
		});
		// The button closes the dialog by itself; it passes the same cancelListener so the button
		// and the back key are handled the same way.
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				if(cancelListener != null) cancelListener.onCancel(dialog);
			}
		});
		if(title != null) ab.setTitle(title);
		if(cancelListener != null) ab.setOnCancelListener(cancelListener);
		alertDialog = ab.create();
		alertDialog.show();
		return alertDialog;
	}

	// Maps ISO 639-2/B language codes to their ISO 639-2/T equivalents.
	private static final HashMap<String, String> btotlist = new HashMap<String, String>() {
		{
			put("alb", "sqi");
			put("arm", "hye");
			put("baq", "eus");
			put("bur", "mya");
			put("chi", "zho");
			put("cze", "ces");
			put("dut", "nld");
			put("fre", "fra");
			put("geo", "kat");
			put("ger", "deu");
			put("gre", "ell");
			put("ice", "isl");
			put("mac", "mkd");
			put("mao", "mri");
			put("may", "msa");
			put("per", "fas");
			put("rum", "ron");
			put("slo", "slk");
			put("tib", "bod");
			put("wel", "cym");
		}
	};
	/**
	 * For example "ger" becomes "deu"; codes not in the table, including codes that are already in
	 * T form, and null come back unchanged.
	 */
	public static String getISO639_2_T(String ISO639_2_B) {
		if(ISO639_2_B != null && btotlist.containsKey(ISO639_2_B) == true) {
			return btotlist.get(ISO639_2_B);
		} else {
			return ISO639_2_B;
		}
	}

	/**
	 * Returns true only when a request was sent, and the result then arrives in the fragment's
	 * onRequestPermissionsResult with requestCode. False means the permission is already granted
	 * or the device is below API 23, where it is granted at install.
	 */
	public static boolean requestPermissionWriteExternalStorage(Fragment fragment, int requestCode) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if(ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				fragment.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return true;
			}
		}
		return false;
	}
	/**
	 * Checks only the first entry equal to name. It returns false for null arrays, arrays of
	 * different lengths, a name that is absent, or empty arrays from a request that was
	 * interrupted.
	 */
	public static boolean checkRequestPermissionsResult(String name, String permissions[], int[] grantResults) {
		if(permissions != null && grantResults != null && permissions.length == grantResults.length) {
			for(int i = 0; i < permissions.length; i++) {
				if(name.equals(permissions[i])) {
					return grantResults[i] == PackageManager.PERMISSION_GRANTED;
				}
			}
		}
		return false;
	}
	public static boolean checkRequestPermissionsWriteExternalStorageResult(String permissions[], int[] grantResults) {
		return checkRequestPermissionsResult(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions, grantResults);
	}
}
