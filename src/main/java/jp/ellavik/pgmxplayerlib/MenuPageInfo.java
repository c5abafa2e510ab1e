/*
 * Holds one menu page's identifier, highlight start time, display duration and loop flag as plain
 * public fields, with no logic or validation.
 */
package jp.ellavik.pgmxplayerlib;

/**
 * メニュー情報を保持するためのクラス。
 * <p/>
 * <p>メニュー情報保持のために公開インスタンス変数だけを実装している</p>
 */
public class MenuPageInfo {

    private static final String TAG = MenuPageInfo.class.toString();

    /**
     * 識別 IDを表す。
     */
    public String ID;

    /**
     * 現在選択されているメニューボタンのハイライト開始時間を表す。
     */
    public long highlightStartTime;

    /**
     * 現在のページのメニュー表示時間。
     */
    public long duration;

    /**
     * メニュー項目は折返し可能か (?)
     */
    public boolean isLoop;

}
