/*
 * Holds one chapter's identifier, time, index and title as public mutable fields. toString turns
 * it into a display label: the title if it is non-empty, otherwise defaultNamePrefix followed by
 * index.
 */
package jp.ellavik.pgmxplayerlib;

/**
 * チャプタ情報を保持定義するためのクラス。
 *
 * <p>チャプタ情報保持のために公開メンバ変数だけを実装している</p>
 */
public class ChapterInfo {

    private static final String TAG = ChapterInfo.class.toString();

    /**
     * 識別IDを表す。
     */
    public long ID;

    /**
     * 再生時間を表す。
     */
    public long time;

    /**
     * チャプタ ID を表す。
     */
    public long index;

    /**
     * チャプタタイトルを表す。
     */
    public String title;

    /**
     * タイトル未指定の場合に使用されるデフォルトのタイトル名を表す。
     */
    public String defaultNamePrefix = "chapter";

    /**
     * 現在のインスタンスの文字列表現を返す。
     *
     * @return String 現在のインスタンスの文字列表現。
     */
    @Override
    public String toString() {
        String ret;
        // A null or empty title falls back to the prefix. For example, with no title and index 3
        // the label is "chapter3".
        if (title != null && title.length() > 0) {
            ret = title;
        } else {
            ret = defaultNamePrefix + index;
        }

        return ret;
    }

}
