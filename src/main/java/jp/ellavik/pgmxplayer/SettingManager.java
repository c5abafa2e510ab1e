/*
 * Collects static helpers that read and reset the app's settings in the default shared
 * preferences, using the same keys the settings pages write. Seek bar values live under keys with
 * the seekbar_ prefix added by SeekBarPreference, while check and color entries use their plain
 * keys. getSubtitlesTextParams merges stored values over the defaults of a fresh
 * SubtitlesTextParams.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.ellavik.pgmxplayer.media.SubtitlesDrawer;

public class SettingManager {
    @SuppressWarnings("unused")
    private static final String TAG = SettingManager.class.toString();

    public static void clear_all(Context context) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edt = sp.edit();

        // Only the keys listed here are removed, so a new setting must have its key added here to
        // be reset.
        edt.remove("seekbar_subtitles_text_size");          // 字幕サイズ
        edt.remove("subtitles_text_color");                 // 字幕カラー
        edt.remove("check_subtitles_use_border");           // 字幕ボーダーあり
        edt.remove("seekbar_subtitles_border_size");        // 字幕ボーダー太さ
        edt.remove("subtitles_border_color");               // 字幕ボーダーカラー
        edt.remove("seekbar_subtitles_margin");             // 字幕マージン
        edt.remove("subtitles_font");                       // 字幕フォント
        edt.remove("subtitles_font_folder");                // 字幕フォントフォルダパス
        edt.remove("check_use_resume");                     // 途中再生あり
        edt.remove("check_auto_hide");                      // オンスクリーンコントローラ自動隠しあり
        edt.remove("seekbar_mc_auto_hide_seconds");         // オンスクリーンコントローラ自動隠し時間
        edt.remove("check_mc_overlapped");                  // オンスクリーンコントローラ重ね表示
        // apply writes to disk in the background, but the in-memory preferences already reflect
        // the removals when it returns, so the restarted settings page reads the defaults.
        edt.apply();
    }

    // 字幕表示情報
    public static SubtitlesDrawer.SubtitlesTextParams getSubtitlesTextParams( Context context ){
        SubtitlesDrawer.SubtitlesTextParams subtitles_text_params = new SubtitlesDrawer.SubtitlesTextParams();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Each read falls back to the field's current value, so an unset key keeps the
        // SubtitlesTextParams default.
        subtitles_text_params.text_size_per   = sp.getInt("seekbar_subtitles_text_size",subtitles_text_params.text_size_per);
        subtitles_text_params.text_color      = sp.getInt("subtitles_text_color", subtitles_text_params.text_color);
        subtitles_text_params.isUseBorder     = sp.getBoolean("check_subtitles_use_border", subtitles_text_params.isUseBorder);
        subtitles_text_params.border_size_per = sp.getInt("seekbar_subtitles_border_size", subtitles_text_params.border_size_per);
        subtitles_text_params.border_color    = sp.getInt("subtitles_border_color", subtitles_text_params.border_color);
        subtitles_text_params.margin_per      = sp.getInt("seekbar_subtitles_margin",subtitles_text_params.margin_per);
        subtitles_text_params.typeface_family = sp.getString("subtitles_font", subtitles_text_params.typeface_family);

        return subtitles_text_params;
    }

    // 途中再生フラグ
    public static boolean isUseResume( Context context ){
        return Common.GetBoolean(context, "check_use_resume", true);
    }

    // オンスクリーンコントローラ自動隠しフラグ
    public static void setMcAutoHideFlag(Context context, boolean sw){
        Common.PutBoolean(context, "check_auto_hide", sw, false);
    }

    // オンスクリーンコントローラ自動隠し時間（秒）
    public static int getMcAutoHideSeconds(Context context){
        boolean bAutoHide = Common.GetBoolean(context, "check_auto_hide", true);
        // Yields 0 whenever check_auto_hide reads false, otherwise the seconds saved by the
        // auto-hide seek bar; for example, flag on with a saved 5 gives 5, and flag off gives 0.
        return ( bAutoHide )? Common.GetInteger(context, "seekbar_mc_auto_hide_seconds", 3): 0;
    }

    // オンスクリーンコントローラ重ね表示フラグ
    public static boolean isMcOverlapped(Context context){
        return Common.GetBoolean(context, "check_mc_overlapped", true);
    }

    // 字幕用フォントパス
    public static String getSubtitlesFontFolder(Context context){
        return Common.GetString(context, "subtitles_font_folder");
    }
}
