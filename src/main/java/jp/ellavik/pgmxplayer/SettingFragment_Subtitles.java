/*
 * Builds the subtitle settings page from R.layout.setting_subtitles and sets up three percentage
 * seek bars whose summaries follow the saved value. When the configuration changes, it walks the
 * whole preference tree and asks every ColorPickerPreference to rebuild its dialog views. As on
 * the main page, the activity result defaults to RESULT_CANCELED.
 */
package jp.ellavik.pgmxplayer;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.util.Log;

/*
 * 字幕設定画面用フラグメント
 */
public class SettingFragment_Subtitles extends PreferenceFragment {
    private static final String TAG = SettingFragment_Subtitles.class.toString();
    private static final String FORMAT = "%3d %%";

    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SettingFragment_Subtitles.onCreate called");

        super.onCreate(savedInstanceState);
        final Activity activity = getActivity();

        addPreferencesFromResource(R.layout.setting_subtitles);

        // 字幕テキストサイズ
        initSeekBarPreference( "subtitles_text_size", FORMAT, 1, 50, 2);

        // 字幕ボーダーサイズ
        initSeekBarPreference( "subtitles_border_size", FORMAT, 1, 100, 5);

        // 字幕マージン
        initSeekBarPreference( "subtitles_margin", FORMAT, 0, 20, 1);

        activity.setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onDestroyView() {
        if( dialog!=null ){
            if( dialog.isShowing() ){
                dialog.dismiss();
                dialog = null;
            }
        }
        super.onDestroyView();
    }

    /*
     * SeekBar Preference初期化
     */
    private void initSeekBarPreference(String key, final String format, int min, int max, int interval){
        final SeekBarPreference seekbar = (SeekBarPreference)findPreference(key);
        seekbar.setRange(min, max, interval);
        // The summary is set from the stored value now, since the change listener fires only after
        // a positive dialog close.
        seekbar.setSummary(String.format(format, seekbar.getValue()));

        // SeekBar 値変更通知
        seekbar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                seekbar.setSummary(String.format(format, newValue));
                return true;
            }
        });
    }

    /*
     * 画面回転
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d(TAG, "SettingFragment_Subtitles.onConfigurationChanged called");
        super.onConfigurationChanged(newConfig);

        redrawColorPickerDialog( getPreferenceScreen() );
    }

    /*
     * ColorPicker再描画処理
     */
	private void redrawColorPickerDialog(PreferenceGroup group) {
		// Recursion reaches preferences nested inside categories or sub-screens; any other
		// preference type is skipped.
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference pref = group.getPreference(i);

			if (pref instanceof ColorPickerPreference) {
				((ColorPickerPreference)pref).redrawDialogViews();
            }else if (pref instanceof PreferenceGroup) {
				redrawColorPickerDialog((PreferenceGroup) pref);
			}
		}
	}
}
