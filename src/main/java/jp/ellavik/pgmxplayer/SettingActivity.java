/*
 * Hosts one preference fragment as the whole content of the screen, chosen from the integer
 * page_id extra. R.layout.setting_subtitles selects the subtitle page, and any other value or a
 * missing extra (0) gives the main settings page. Every key and touch event passes through the
 * dispatch overrides before normal dispatch. They record whether input last came from touch and,
 * on the subtitle page, pass that to ColorPickerPreference through its static flag.
 */
package jp.ellavik.pgmxplayer;

import afzkl.development.colorpickerview.preference.ColorPickerPreference;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SettingActivity extends Activity {
    private static final String TAG = SettingActivity.class.toString();

    public static final int REQUEST_CODE_SETTING = 1001;
    public static final int REQUEST_CODE_SETTING_SUBTITLES = 1002;

    private boolean bInputTap = true;
    private PreferenceFragment fragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "SettingActivity.onCreate called");

        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(R.style.NoAnimationTheme);
        super.onCreate(savedInstanceState);

        // Intent情報から、表示するFragmentを決定
        Intent intent = getIntent();
        int page_id = intent.getIntExtra("page_id", 0);
        if (page_id == R.layout.setting_subtitles ) {
            fragment = new SettingFragment_Subtitles();
        }
        Log.d(TAG, "SettingActivity.onCreate called page_id = "+ String.format("%1$x", page_id));

        // 依存Fragment生成
        if (fragment == null) {
            fragment = new SettingFragment();
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // replace puts the fragment directly into the content root, so no layout file is inflated
        // for this screen.
        transaction.replace(android.R.id.content, fragment);
        transaction.commit();
    }

    /*
     * キー入力
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        bInputTap = false;
        if( fragment instanceof SettingFragment_Subtitles ){
            ColorPickerPreference.setInputTapFlag(false);
        }
        return super.dispatchKeyEvent(event);
    }

    /*
     * タッチイベント
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        bInputTap = true;
        if( fragment instanceof SettingFragment_Subtitles ){
	        ColorPickerPreference.setInputTapFlag(true);
        }
        return super.dispatchTouchEvent(event);
    }
}
