package jp.ellavik.pgmxplayer;

import android.view.KeyEvent;

/**
 * Calls that the activity hands on to the fragment it shows.
 */
public interface IPgmxFragment {

    // フラグメントを外す前に呼ばれる
    public void onRemoveFragment();

    /**
     * Same contract as the Activity methods of these names: true means the event was consumed.
     */
    public boolean dispatchKeyEvent(KeyEvent event);

    public boolean onKeyDown(int keyCode, KeyEvent event);

    public void onWindowFocusChanged(boolean hasFocus);
}
