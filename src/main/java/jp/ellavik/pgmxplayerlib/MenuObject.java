/*
 * Holds one menu button as public fields with no behavior: its rectangle, whether the user can
 * select it, the action identifier it triggers, and three bitmaps for its normal, cursor-over and
 * activated looks. Callers fill and read these fields directly.
 */
package jp.ellavik.pgmxplayerlib;

import android.graphics.Bitmap;

/**
 * メニューボタン情報を保持するためのクラス。
 *
 * <p>メニューボタン情報保持のために公開インスタンス変数だけを実装している</p>
 */
public class MenuObject {

    private static final String TAG = MenuObject.class.toString();

    /**
     * 識別 IDを表す。
     */
    public String ID;

    /**
     * ユーザ選択可能か
     */
    public boolean UserSelectable;

    /**
     * X座標。
     */
    public int x;

    /**
     * Y座標。
     */
    public int y;

    /**
     * 横幅。
     */
    public int width;

    /**
     * 縦幅。
     */
    public int height;

    /**
     * 実行するアクションの ID
     */
    public String onPressActionId;

    /**
     * ボタン上にカーソルが乗っていないときのボタン画像
     */
    public Bitmap normalImage;

    /**
     * ボタン上にカーソルが乗っているときのボタン画像
     */
    public Bitmap selectedImage;

    /**
     * ボタンが選択状態にあるとき (=ボタンが活性化しているとき、あるいはボタン決定の瞬間)のボタン画像
     */
    public Bitmap activatedImage;

}
