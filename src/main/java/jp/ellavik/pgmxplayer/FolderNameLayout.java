/*
 * A path-bar crumb: a horizontal layout holding one text view that reads " > " and a folder name,
 * and that reports its folder path to the listener when clicked. The click does nothing until both
 * a path and a listener are set, so a crumb given only a name acts as a plain label.
 */
package jp.ellavik.pgmxplayer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One crumb of the file browser's path bar.
 */
public class FolderNameLayout extends LinearLayout {
    private final TextView textView;
    private String folderPath = null;
    private FolderNameLayoutListener listener = null;

    public FolderNameLayout(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setText(" > ");
        addView(textView);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null && folderPath != null) {
                    listener.onClickFolder(folderPath);
                }
            }
        });
    }

    public void SetFolderName(String name) {
        textView.setText(" > " + name);
    }

    public void SetFolderPath(String path) {
        folderPath = path;
        // Only a crumb given a path becomes focusable, so key navigation can reach it.
        setFocusable(true);
    }

    public void setFolderNameLayoutListener(FolderNameLayoutListener listener) {
        this.listener = listener;
    }
}
