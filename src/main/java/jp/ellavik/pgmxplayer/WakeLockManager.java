/*
 * Keeps the device awake on request by holding a wake lock, when one is set, and by setting the
 * keep-screen-on flag of the attached view.
 */
package jp.ellavik.pgmxplayer;

import android.os.PowerManager;
import android.util.Log;
import android.view.View;

public class WakeLockManager {
    private static final String TAG = WakeLockManager.class.toString();

    private PowerManager.WakeLock mWakeLock = null;     // ウェイクロックオブジェクト
    private boolean mStayAwake = false;    // スリープ移行禁止フラグ

    private View view = null;

    public void setView(View view){
        this.view = view;
    }

    /*
     * スリープ禁止設定
     */
    public void stayAwake(boolean awake) {
        Log.d(TAG, "stayAwake awake = "+ awake);

        // Acquire and release run only when the held state must change, so repeated calls with the
        // same value do not stack acquisitions.
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    /*
     * スリープ禁止有無
     */
    public void updateSurfaceScreenOn() {
        if (view != null) {
            view.setKeepScreenOn(mStayAwake);
        }
    }
}
