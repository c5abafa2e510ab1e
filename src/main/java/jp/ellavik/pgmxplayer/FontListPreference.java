/*
 * Fills a list preference with subtitle fonts: the four built-in typefaces first, then each .ttf
 * or .otf file directly inside the configured font folder. Each value is the string
 * SubtitlesTextParams builds from either a typeface or a file path. The choices are built at
 * construction and again each time the dialog opens, so a changed folder shows up without
 * recreating the preference. The summary shows the chosen font file's name, or else the built-in
 * entry's label.
 */
package jp.ellavik.pgmxplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.ellavik.pgmxplayer.media.SubtitlesDrawer.SubtitlesTextParams;

/**
 * The subtitle font choice: the four built-in typefaces and the font files in the folder chosen
 * under subtitles_font_folder.
 */
public class FontListPreference extends ListPreference {
    /**
     * TYPEFACES and TYPEFACE_NAMES are parallel arrays: index i of one labels index i of the
     * other.
     */
    private static final Typeface[] TYPEFACES = {Typeface.DEFAULT, Typeface.SERIF, Typeface.SANS_SERIF, Typeface.MONOSPACE};
    private static final String[] TYPEFACE_NAMES = {"Default", "Serif", "Sans serif", "Monospace"};

    public FontListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadEntries();
    }

    // 選択肢を作り直す (フォントフォルダが変わっている場合があるため)
    private void loadEntries() {
        ArrayList<String> entries = new ArrayList<String>();
        ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < TYPEFACES.length; i++) {
            entries.add(TYPEFACE_NAMES[i]);
            values.add(SubtitlesTextParams.getTypefaceFamilyString(TYPEFACES[i], null));
        }
        String folder = SettingManager.getSubtitlesFontFolder(getContext());
        // A null folder setting, or a path that listFiles cannot list (it then returns null),
        // leaves only the four built-ins.
        File[] files = (folder != null) ? new File(folder).listFiles() : null;
        if (files != null) {
            for (File file : files) {
                // Lower-cased with Locale.ROOT so "FONT.TTF" also matches whatever the device
                // locale is; the entry keeps the name as written.
                String name = file.getName().toLowerCase(Locale.ROOT);
                if (file.isFile() && (name.endsWith(".ttf") || name.endsWith(".otf"))) {
                    entries.add(file.getName());
                    values.add(SubtitlesTextParams.getTypefaceFamilyString(null, file.getPath()));
                }
            }
        }
        setEntries(entries.toArray(new String[0]));
        setEntryValues(values.toArray(new String[0]));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        loadEntries();
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public CharSequence getSummary() {
        SubtitlesTextParams params = new SubtitlesTextParams();
        params.typeface_family = getValue();
        // A params object holding only the stored value is asked for a file name; a non-null
        // result is shown in place of the entry label.
        String fileName = params.getTypefaceFileName();
        return (fileName != null) ? fileName : getEntry();
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        // notifyChanged refreshes the shown summary, which getSummary derives from the value just
        // set.
        notifyChanged();
    }
}
