/*
 * Shows a dialog with a numeric label beside a seek bar and stores the chosen integer in the
 * default shared preferences, under the preference key prefixed with SEEKBAR_PREFIX. The bar works
 * in offset units: its progress runs from 0 to max minus min, and getProgressValue adds min back.
 * Callers should therefore call setRange before the dialog opens. onCreateDialogView builds the
 * bar, label and key handling each time the dialog opens, and onDialogClosed writes the value,
 * then notifies any change listener with the new Integer.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/*
 * プリファレンス用 SeekBar パーツ
 */
public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = SeekBarPreference.class.toString();
    private static final String ANDROIDNS = "http://schemas.android.com/apk/res/android";
    private static final String FORMAT = "%3d ";
    /**
     * Public so readers of the stored values can build the same key; SettingManager uses literal
     * keys such as seekbar_subtitles_margin that follow it.
     */
    public static final String SEEKBAR_PREFIX = "seekbar_";
    private static final int LAYOUT_PADDING = 10;

    private SharedPreferences sp;
    private Context mContext;
    private SeekBar bar;
    private TextView text;
    private int min = 0;
    private int max = 100;
    private int interval = 5;
    private int defaultValue = -1;

    // コンストラクタ
    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Read as a plain integer attribute and used by getValue when nothing is stored yet;
        // without android:defaultValue the fallback is 0.
        defaultValue = attrs.getAttributeIntValue(ANDROIDNS, "defaultValue", 0);
    }

    /*
     * SeekBar 範囲設定
     */
    public boolean setRange(int min, int max, int interval) {
        // Returns true only when min is below max, and an interval of zero or less keeps the
        // previous step. A rejected range still lets a valid interval through. Example:
        // setRange(1, 10, 1) stores 1 and 10, and an open bar gets a maximum of 9.
        boolean ret = false;
        if (min < max) {
            this.min = min;
            this.max = max;

            if (bar != null) {
                int currentValue = bar.getProgress();
                bar.setMax(max - min);
                bar.setProgress(currentValue - min);
            }
            ret = true;
        }
        if (interval > 0) {
            this.interval = interval;
        }
        return ret;
    }

    /*
     * SeekBar状態変化通知
     */
    @Override
    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // The label shows min plus progress, so with min 1 a progress of 2 displays "  3 "; the
        // three-digit padding and the monospace face keep the label width fixed while dragging.
        text.setText(String.format(FORMAT, getProgressValue()));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
        text.setText(String.format(FORMAT, getProgressValue()));
    }

    /*
     * 【overide】ダイアログ View作成
     */
    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setPadding(LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING);

        bar = new SeekBar(mContext);
        setRange(min, max, interval);
        // Converts the stored value back to progress; for min 1 and a stored 3 the bar starts at
        // 2.
        bar.setProgress(getValue() - min);

        // フォーカス問題対策
        bar.setId(R.id.dummyFocus);
        // Pointing left and right focus at the bar itself keeps D-pad left and right on the bar,
        // so they change its value instead of moving focus out of the dialog.
        bar.setNextFocusLeftId(bar.getId());
        bar.setNextFocusRightId(bar.getId());

        // SeekBarとしての、フォーカスリング外観
        bar.setBackgroundResource(R.drawable.iconbutton_press_selector_focus_only);

        LinearLayout rowLayout = new LinearLayout(mContext);
        rowLayout.setPadding(LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING, LAYOUT_PADDING);
        rowLayout.setOrientation(LinearLayout.HORIZONTAL);

        text = new TextView(mContext);
        // The label must exist before the listener is set below, because onProgressChanged
        // writes to it.
        text.setText(String.format(FORMAT, getProgressValue()));
        text.setTypeface(Typeface.MONOSPACE);
        text.setTextSize(18f);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
        rowLayout.addView(text, params);

        rowLayout.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(rowLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        bar.setOnSeekBarChangeListener(this);

        // キーボード操作対応
        setSeekBarKeyInputInterval(bar, interval);

        return layout;
    }

    /*
     * キーボード（十字キー）によるSeekBar操作対応。
     * インターバル単位での移動に対応
     */
    public void setSeekBarKeyInputInterval(final SeekBar seekbar, final int interval) {
        // The first D-pad press moves the bar by 1. A repeated ACTION_DOWN with no ACTION_UP in
        // between, as while the key is held, switches the step to interval before the bar handles
        // the event. With interval 5, holding right moves 1, then 5 per repeat, and releasing the
        // key resets the step to 1.
        seekbar.setKeyProgressIncrement(1);

        seekbar.setOnKeyListener(new SeekBar.OnKeyListener() {
            private boolean bDown = false;

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    switch (event.getAction()) {
                        case KeyEvent.ACTION_DOWN:
                            if (bDown == true) {
                                seekbar.setKeyProgressIncrement(interval);
                            }
                            bDown = true;
                            // Returning false leaves the event to the SeekBar, which applies the
                            // increment just set.
                            return false;

                        case KeyEvent.ACTION_UP:
                            seekbar.setKeyProgressIncrement(1);
                            bDown = false;
                            return false;

                        default:
                            return false;
                    }
                }
                return false;
            }
        });
    }

    /*
     * 【overide】ダイアログ内SeekBar自身のView設定完了時コールバック
     */
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
    }

    /*
     * 【overide】ダイアログClose
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Only a positive close saves. The value is stored before the listener is called, and
            // the listener's return value is ignored, so the fragments' summary update always
            // follows the store.
            int currentValue = getProgressValue();

            setValue(currentValue);
            if (getOnPreferenceChangeListener() != null) {
                // リスナ登録があれば、通知
                getOnPreferenceChangeListener().onPreferenceChange(this, currentValue);
            }
        }
    }

    /*
     * SeekBar値から、設定値を取得
     */
    private int getProgressValue() {
        return bar.getProgress() + min;
    }

    private void setValue(int value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(SEEKBAR_PREFIX + getKey(), value);
        // commit writes synchronously, so getValue called right after the dialog closes sees the
        // new value.
        editor.commit();
    }

    public int getValue() {
        return sp.getInt(SEEKBAR_PREFIX + getKey(), defaultValue);
    }
}
