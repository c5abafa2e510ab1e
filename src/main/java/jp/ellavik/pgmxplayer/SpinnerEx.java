/*
 * Extends Spinner with open and close notifications, and with a selection listener that fires even
 * when the same position is picked again. performClick sets an open flag and reports the opening.
 * The next time the spinner's window regains focus while that flag is set, the close is reported
 * and the flag is cleared.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

public class SpinnerEx extends Spinner {
    private static final String TAG = SpinnerEx.class.toString();

    private SpinnerExListener m_SpinnerExListener;
    private boolean m_OpenInitiated = false;
    private AdapterView.OnItemSelectedListener selectedListener = null;

    public SpinnerEx(Context context) {
        super(context);
    }

    public SpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // The listener gets a null parent and view and an id of 0, so it must rely on position
        // only.
        if(selectedListener != null) selectedListener.onItemSelected(null, null, position, 0);
    }

    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener selectedListener){
        this.selectedListener = selectedListener;
    }

    public void setSelectionWithoutListener(int position) {
        // Use this when changing the selection from code without triggering the
        // unchanged-selection listener.
        super.setSelection(position);
    }

    // スピナーがクリックされたとき
    @Override
    public boolean performClick() {
        // フラグ変更
        m_OpenInitiated = true;

        // リスナーが設定されているかどうか
        if (m_SpinnerExListener != null) {
            m_SpinnerExListener.onSpinnerOpened();
        }
        return super.performClick();
    }

    // スピナーが閉じられたとき
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Window focus returning after the popup was opened is taken as the popup closing; focus
        // changes with no prior open are ignored.
        if (hasBeenOpened() && hasWindowFocus) {
            performClosedEvent();
        }
    }

    // リスナー設定
    public void setOnSpinnerExListener(SpinnerExListener spinnerExListener) {
        m_SpinnerExListener = spinnerExListener;
    }

    // スピナークローズ時
    public void performClosedEvent() {
        m_OpenInitiated = false;

        // リスナーが設定されているかどうか
        if (m_SpinnerExListener != null) {
            m_SpinnerExListener.onSpinnerClosed();
        }
    }

    // フラグに応じた値を返す
    public boolean hasBeenOpened() {
        return m_OpenInitiated;
    }

}
