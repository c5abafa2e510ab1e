/*
 * Callbacks SpinnerEx invokes when its popup is opened and later closed.
 */
package jp.ellavik.pgmxplayer;

import java.util.EventListener;

public interface SpinnerExListener extends EventListener {

    // スピナーを開いた時で発動
    public void onSpinnerOpened();

    // スピナーを閉じた時に発動
    public void onSpinnerClosed();
}
