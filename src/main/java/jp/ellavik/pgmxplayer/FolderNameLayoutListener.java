package jp.ellavik.pgmxplayer;

import java.util.EventListener;

/**
 * Click on one crumb of the path bar.
 */
public interface FolderNameLayoutListener extends EventListener {

    // パスをクリックした時に発動
    public void onClickFolder(String folderPath);
}
