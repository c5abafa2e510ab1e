/*
 * Builds the main settings page from R.layout.setting and wires up its entries. These are a
 * version summary, a seek bar for the controller auto-hide seconds, and a link that opens the
 * subtitle page in a new SettingActivity. Two confirm dialogs clear saved resume data or reset
 * settings. The activity result starts as RESULT_CANCELED and becomes RESULT_OK only when one of
 * the dialogs' OK buttons runs. After a reset, the activity is restarted with the same intent so
 * every entry is rebuilt from the cleared preferences, and the last dialog shown is kept so it can
 * be dismissed when the view goes away.
 */
package jp.ellavik.pgmxplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

/*
 * メイン設定画面用フラグメント
 */
public class SettingFragment extends PreferenceFragment {
    private static final String TAG = SettingFragment.class.toString();
    private static final String FORMAT = "%3d %%";

    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SettingFragment.onCreate called");

        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();
        final Context appContext = activity.getApplicationContext();

        addPreferencesFromResource(R.layout.setting);

        // バージョン表示
        PreferenceScreen screen = (PreferenceScreen)findPreference("app_version");
        String disp = "ver." + getVersionName(activity) + "\n" + getString(R.string.setting_app_copyright);
        screen.setSummary(disp);

        // 自動隠し時間
        initSeekBarPreference( "mc_auto_hide_seconds", "%2d " + getString(R.string.setting_seconds), 1, 10, 1);

        // 字幕設定画面表示
        Preference subtitlesSetting = findPreference("subtitles_setting");
        subtitlesSetting.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // 字幕設定画面を開く
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                intent.putExtra("page_id", R.layout.setting_subtitles);
                startActivity(intent);
                // Returning false lets the preference's default click handling run as well.
                return false;
            }
        });

        // 途中再生データの全削除
        Preference clear_resume_datas = findPreference("clear_resume_datas");
        clear_resume_datas.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Kept in the field so onDestroyView can dismiss it if it is still showing.
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.setting_clear_resume_datas_dialog_title)
                    .setMessage(R.string.setting_clear_resume_datas_dialog_message)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ResumeManager.clear_all(appContext);
                                Common.DispMsg(appContext, R.string.setting_clear_resume_datas_execute);
                                activity.setResult(Activity.RESULT_OK);
                            }
                        }
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                return false;
            }
        });

        // 設定情報初期化
        Preference reset_setting = findPreference("reset_setting");
        reset_setting.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                dialog = new AlertDialog.Builder(activity)
                    .setTitle(R.string.setting_reset_setting_dialog_title)
                    .setMessage(R.string.setting_reset_setting_dialog_message)
                    .setPositiveButton(android.R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingManager.clear_all(appContext);
                                // The result is set before the restart, because finish hands the
                                // result to the caller.
                                activity.setResult(Activity.RESULT_OK);
                                redraw();
                                Common.DispMsg(appContext, R.string.setting_reset_setting_execute);
                            }
                        }
                    )
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                return false;
            }
        });

        // Runs during creation, before any click, so it is the default result; the OK buttons
        // later overwrite it.
        activity.setResult(Activity.RESULT_CANCELED);
    }

    /*
     * Activity 再起動
     */
    private void redraw() {
        final Activity activity = getActivity();

        Intent intent = activity.getIntent();
        // Transitions are disabled both before finish and before the restart, and the intent
        // carries FLAG_ACTIVITY_NO_ANIMATION, so the rebuild appears in place. Reusing the same
        // intent keeps its page_id extra.
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }

    @Override
    public void onDestroyView() {
        // Dismissing before super.onDestroyView stops a visible dialog from outliving the screen
        // when the view is torn down.
        if( dialog!=null ){
            if( dialog.isShowing() ){
                dialog.dismiss();
                dialog = null;
            }
        }
        super.onDestroyView();
    }

    private static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        // An empty string is returned when the package cannot be found; the exception is only
        // printed.
        String versionName = "";

        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /*
     * SeekBar Preference初期化
     */
    private void initSeekBarPreference(String key, final String format, int min, int max, int interval){
        // The key must name a SeekBarPreference in the loaded XML, since the result is cast and
        // used directly. setRange runs before the dialog is ever opened, so the bar is built with
        // this range.
        final SeekBarPreference seekbar = (SeekBarPreference)findPreference(key);
        seekbar.setRange(min, max, interval);
        seekbar.setSummary(String.format(format, seekbar.getValue()));

        // SeekBar 値変更通知
        seekbar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the Integer passed by SeekBarPreference.onDialogClosed, which does
                // not check the returned true.
                seekbar.setSummary(String.format(format, newValue));
                return true;
            }
        });
    }

    /*
     * 画面回転通知
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "SettingFragment.onConfigurationChanged called");
        super.onConfigurationChanged(newConfig);
    }
}
