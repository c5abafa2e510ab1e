/*
 * Saves playback-resume and UI state through the Common preference helpers. The static methods
 * handle values shared across files, such as the filer path, search keyword, current file path,
 * root path, crash message, repeat flag and system bar height. Each instance scopes its keys to
 * one media file: init builds key from RESUME_PREFIX plus an MD5 hex digest of the path, and every
 * instance accessor appends a field name to key. The one-argument constructor takes the path that
 * putPath stored last. write and clear update several per-file fields in one batch, and clear_all
 * removes every prefixed key from the default SharedPreferences.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import jp.ellavik.pgmxplayerlib.pgmxNavigator;

//
// ロード、セーブ処理
//
public class ResumeManager
{
	private static final String TAG = ResumeManager.class.toString();

	//----------------------------------------------------------------------------
	// 共通データ
	public static final String RESUME_PREFIX = "RESUME_DATA_";

	private Context context = null;
	/**
	 * Null when no path was given; otherwise the prefix plus the path digest, and the same path
	 * always yields the same key, so saved state survives across instances.
	 */
	private String key = null;

	// リジューム情報をクリア
	public static void clear_all(Context context)
	{
		// Collects the names from getAll and queues the removal of every key that contains
		// RESUME_PREFIX anywhere, on one editor. That editor is committed asynchronously by apply.
		// Any exception is printed and the method returns without removing anything further.
		try
		{
			// リジューム情報の一括削除
			SharedPreferences prefs_main = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor edit = prefs_main.edit();
			Map<String, ?> maps = prefs_main.getAll();
			for (String key : maps.keySet())
			{
				if (key.contains(RESUME_PREFIX))
				{
					edit.remove(key);
				}
			}
			edit.apply();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/////////////////////////////////////////////////////////////////////////////
	// ファイラーパス

	public static String getFilerPath(Context context)
	{
		return Common.GetString(context, "filer_path");
	}

	public static void putFilerPath(Context context, String path)
	{
		Common.PutString(context, "filer_path", path, true);
	}

	/////////////////////////////////////////////////////////////////////////////
	// サーチキーワード

	public static String getSearchKeyword(Context context)
	{
		return Common.GetString(context, "filer_search_keyword");
	}

	public static void putSearchKeyword(Context context, String keyword)
	{
		Common.PutString(context, "filer_search_keyword", keyword, true);
	}

	/////////////////////////////////////////////////////////////////////////////
	// ファイルパス

	public static String getPath(Context context)
	{
		// The stored value is read twice, once for the log line and once for the result.
		Log.d(TAG, "ResumeManager.getPath " + Common.GetString(context, "path"));
		return Common.GetString(context, "path");
	}

	public static void putPath(Context context, String path)
	{
		Log.d(TAG, "ResumeManager.putPath " + path);
		Common.PutString(context, "path", path, true);
	}

	public static String getRootPath(Context context)
	{
		return Common.GetString(context, "root_path");
	}

	public static void putRootPath(Context context, String rootPath)
	{
		Common.PutString(context, "root_path", rootPath, true);
	}

	public static String getDispCrashMessage(Context context)
	{
		return Common.GetString(context, "disp_message");
	}

	public static void putDispCrashMessage(Context context, String message, boolean disp)
	{
		Common.PutString(context, "disp_message", message, disp);
		Log.d(TAG, "putDispCrashMessage " + message);
	}

	public static boolean getRepeatFlag(Context context)
	{
		return Common.GetBoolean(context, "repeat_flag");
	}

	public static void putRepeatFlag(Context context, boolean value)
	{
		Common.PutBoolean(context, "repeat_flag", value);
	}

	public static void setNativeCrashInfo(Context context, boolean disp)
	{
		// Fills the native_crash string resource with the current file path and stores the result
		// as the crash message; when no path is stored, nothing is written.
		String path = getPath(context);
		if (path != null)
		{
			Log.d(TAG, String.format(context.getString(R.string.native_crash), path));
			putDispCrashMessage(context,
				String.format(context.getString(R.string.native_crash), path), disp);
		}
	}

	public static void clearNativeCrashInfo(Context context)
	{
		// Clearing stores a null message, with false passed as the disp argument.
		putDispCrashMessage(context, null, false);
	}

	public static int getSystemBarHeight(Context context)
	{
		return Common.GetInteger(context, "resume_system_bar_height");
	}

	public static void putSystemBarHeight(Context context, int height)
	{
		Common.PutInteger(context, "resume_system_bar_height", height);
	}

	//----------------------------------------------------------------------------

	// コンストラクタ
	public ResumeManager(Context context)
	{
		// 現在のファイル情報を引き継ぐ
		String path = getPath(context);
		// Takes its key from the path last saved by putPath, so it addresses the file currently
		// recorded; if none is stored, key stays null.
		this.init(context, path);
	}

	public ResumeManager(Context context, String path)
	{
		this.init(context, path);
	}

	// 初期化
	private void init(Context context, String path)
	{
		this.context = context;
		if (path != null)
		{
			this.key = RESUME_PREFIX + md5(path);
		}
	}

	//----------------------------------------------------------------------------
	// メニュー動画

	// メニュー動画再生時、続きから見るの続きが存在するか
	public boolean isMovieResume()
	{
		return Common.GetBoolean(this.context, this.key + "movie_resume_flag");
	}

	public void setMovieResumeFlag(boolean bResume)
	{
		Common.PutBoolean(this.context, this.key + "movie_resume_flag", bResume);
	}

	// リジューム情報取得

	public byte[] getResumeInfo()
	{
		return Common.GetByteArray(this.context, this.key + "resume_info");
	}

	public long getChapterTime()
	{
		return Common.GetLong(this.context, this.key + "resume_chapter_time");
	}

	public long getChapterId()
	{
		return Common.GetLong(this.context, this.key + "resume_chapter_id");
	}

	//メインメニューの続きから再生のデータ保持
	public void write(pgmxNavigator navigator)
	{
		Log.d(TAG, "ResumeManager.write called");
		// Nothing is saved unless a path produced a key and a navigator was supplied.
		if (this.key != null && navigator != null)
		{
			// The blob, chapter time, chapter ID and both flags are gathered on one
			// SharedPreferencesEx and written by the single apply at the end.
			Common.SharedPreferencesEx prefs = new Common.SharedPreferencesEx(this.context, true);

			prefs.PutByteArray(this.key + "resume_info",
				navigator.CreateResumeStateInfo());

			prefs.PutLong(this.key + "resume_chapter_time",
				navigator.GetCurrentChapterTime());

			prefs.PutLong(this.key + "resume_chapter_id",
				navigator.GetCurrentChapterID());

			// Saving new navigator state resets both the movie and the menu resume flags to false,
			// so any caller that needs them set must do so after write.
			prefs.PutBoolean(this.key + "movie_resume_flag", false);
			prefs.PutBoolean(this.key + "menu_resume_flag",  false);

			prefs.apply();
		}
		Log.d(TAG, "ResumeManager.write end");
	}

	public void clear()
	{
		Log.d(TAG, "ResumeManager.clear called");
		// Resets the same fields that write sets, plus resume_movie_id; the position, track
		// indices, menu cache, icon and video size entries stay as they are.
		if (this.key != null)
		{
			Common.SharedPreferencesEx prefs = new Common.SharedPreferencesEx(this.context, true);

			// isResume tests resume_info for null, so this entry decides whether the file is
			// treated as having a resume point.
			prefs.PutByteArray(this.key + "resume_info",           null);

			prefs.PutLong(this.key + "resume_chapter_time", 0);
			prefs.PutLong(this.key + "resume_chapter_id",   0);
			prefs.PutString(this.key + "resume_movie_id",   null);
			prefs.PutBoolean(this.key + "movie_resume_flag", false);
			prefs.PutBoolean(this.key + "menu_resume_flag",  false);

			prefs.apply();
		}
		Log.d(TAG, "ResumeManager.clear end");
	}

	//---------------------------------------------------------------------------

	private String md5(String in)
	{
		// Digests in.getBytes(), which uses the platform default charset, and builds the hex
		// string one byte at a time; if MD5 is unavailable, the stack trace is printed and null is
		// returned.
		MessageDigest digest;
		String out = null;
		try
		{
			digest = MessageDigest.getInstance("MD5");
			digest.update(in.getBytes());
			byte[] digestBytes = digest.digest();

			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digestBytes.length; i++)
			{
				// The mask maps a signed byte into 0 to 255 before conversion: byte -16 becomes
				// 240 and appends "f0", while byte 10 appends just "a".
				sb.append(Integer.toHexString(0xFF & digestBytes[i]));
			}
			out = sb.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return out;
	}

	public boolean isResume()
	{
		// True whenever a resume_info blob is stored for this file, whatever the two resume flags
		// hold.
		return (Common.GetByteArray(this.context, this.key + "resume_info") != null);
	}

	public String getMovieId()
	{
		return Common.GetString(this.context, this.key + "resume_movie_id");
	}

	public void putMovieId(String movieId)
	{
		Common.PutString(this.context, this.key + "resume_movie_id", movieId, false);
	}

	public int getMoviePos()
	{
		return Common.GetInteger(this.context, this.key + "resume_pos");
	}

	public void putMoviePos(int pos)
	{
		Common.PutInteger(this.context, this.key + "resume_pos", pos);
	}

	public boolean getIsPlaying()
	{
		return Common.GetBoolean(this.context, this.key + "resume_isplaying");
	}

	public void putIsPlaying(boolean isPlaying)
	{
		Common.PutBoolean(this.context, this.key + "resume_isplaying", isPlaying);
	}

	public int getAudioIndex()
	{
		return Common.GetInteger(this.context, this.key + "resume_audio_index");
	}

	public void putAudioIndex(int index)
	{
		Common.PutInteger(this.context, this.key + "resume_audio_index", index);
	}

	public int getSubtitlesIndex()
	{
		return Common.GetInteger(this.context, this.key + "resume_subtitles_index");
	}

	public void putSubtitlesIndex(int index)
	{
		Common.PutInteger(this.context, this.key + "resume_subtitles_index", index);
	}

	//----------------------------------------------------------------------------
	// メニュー

	// メニュー状態で再生を終了した場合は、メニュー状態からの再開場所の保存作業
	// をする。メニューコマンドを動作させて、そのメニュー動画を再生中の状態で保存
	// された場合、再度そのファイルで再生時に見る場所も同じにしたい
	public boolean isMenuResume()
	{
		return Common.GetBoolean(this.context, this.key + "menu_resume_flag");
	}

	// メニュー再生から復帰時にそれがメニュー状態かを表すフラグ
	public void setMenuResumeFlag(boolean menuResume)
	{
		Log.d(TAG, "ResumeManager.setMenuResumeFlag " + menuResume);
		Common.PutBoolean(this.context, this.key + "menu_resume_flag", menuResume);
	}

	// メニュー情報がキャッシュされているか
	public boolean getMenuInfoCached()
	{
		return Common.GetBoolean(this.context, this.key + "menu_info_cached");
	}

	// メニュー情報が有効か
	public void setMenuInfoCached(boolean value)
	{
		Common.PutBoolean(this.context, this.key + "menu_info_cached", value);
	}

	// メニューが存在するか
	public boolean getMenuExists()
	{
		return Common.GetBoolean(this.context, this.key + "menu_info_exists");
	}

	//メニューが存在するか
	public void setMenuExists(boolean value)
	{
		Common.PutBoolean(this.context, this.key + "menu_info_exists", value);
	}

	// スワイプ
	public boolean getMenuSwipe()
	{
		return Common.GetBoolean(this.context, this.key + "menu_info_swipe");
	}

	// スワイプ
	public void setMenuSwipe(boolean swipe)
	{
		Common.PutBoolean(this.context, this.key + "menu_info_swipe", swipe);
	}

	//----------------------------------------------------------------------------
	// メニュー再開

	public int getMenuCurrentPage()
	{
		return Common.GetInteger(this.context, this.key + "resume_menu_current_page");
	}

	public void putMenuCurrentPage(int pageNo)
	{
		Common.PutInteger(this.context, this.key + "resume_menu_current_page", pageNo);
	}

	public void putIconImage(Bitmap image)
	{
		// PNG is lossless, so the quality value 100 has no effect; a null image throws
		// NullPointerException here.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] bytes = stream.toByteArray();
		Common.PutByteArray(this.context, this.key + "resume_icon_image", bytes);
	}

	public Bitmap getIconImage()
	{
		// Returns null when no bytes are stored, when decodeByteArray cannot decode them, or when
		// an exception is caught.
		Bitmap bitmap = null;
		try
		{
			byte[] bytes = Common.GetByteArray(this.context, this.key + "resume_icon_image");
			if (bytes != null)
			{
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return bitmap;
	}

	public boolean getNoIconImageFlag()
	{
		return Common.GetBoolean(this.context, this.key + "resume_no_icon_image_flag");
	}

	public void setNoIconImageFlag(boolean value)
	{
		Common.PutBoolean(this.context, this.key + "resume_no_icon_image_flag", value);
	}

	public boolean getAudioIconImageFlag()
	{
		return Common.GetBoolean(this.context, this.key + "resume_audio_icon_image_flag");
	}

	public void setAudioIconImageFlag(boolean value)
	{
		Common.PutBoolean(this.context, this.key + "resume_audio_icon_image_flag", value);
	}

	// ビデオサイズ
	public int getVideoWidth()
	{
		return Common.GetInteger(this.context, this.key + "resume_video_width");
	}

	public void putVideoWidth(int width)
	{
		Common.PutInteger(this.context, this.key + "resume_video_width", width);
	}

	public int getVideoHeight()
	{
		return Common.GetInteger(this.context, this.key + "resume_video_height");
	}

	public void putVideoHeight(int height)
	{
		Common.PutInteger(this.context, this.key + "resume_video_height", height);
	}

	public int getMotionMenuPos()
	{
		// The stored position is read twice, once for the log line and once for the result.
		Log.d(TAG, "ResumeManager.getMotionMenuPos " + Common.GetInteger(this.context, this.key + "resume_motion_menu_pos"));
		return Common.GetInteger(this.context, this.key + "resume_motion_menu_pos");
	}

	public void putMotionMenuPos(int pos)
	{
		Log.d(TAG, "ResumeManager.putMotionMenuPos " + pos);
		Common.PutInteger(this.context, this.key + "resume_motion_menu_pos", pos, true);
	}
}
