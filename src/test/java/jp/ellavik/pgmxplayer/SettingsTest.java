/*
 * Robolectric tests open the settings screen from the main activity's settings button and change
 * preferences through their list rows and dialogs. They then read the results back with
 * SettingManager and ResumeManager. A preference is found by its title in the activity's list and
 * clicked through the list's shadow, and its dialog is taken as the latest AlertDialog. The
 * subtitles page is a second SettingActivity, started from the intent the main page sends.
 */
package jp.ellavik.pgmxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import jp.ellavik.pgmxplayer.media.SubtitlesDrawer.SubtitlesTextParams;

public class SettingsTest extends AppTestBase {

    @Test
    public void settingsButtonOpensTheSettingsWhoseMainPageSavesWhereSettingManagerReads() {
        // The resume flag is set before the settings open, so that Clear resume data has something
        // to clear.
        ResumeManager resume = new ResumeManager(app, new File(STORAGE, "movie.mkv").getPath());
        resume.setMovieResumeFlag(true);
        Activity settings = openSettings();

        assertEquals("ver." + BuildConfig.VERSION_NAME + "\nCopyright (C) the authors", preference(settings, "Version").getSummary());
        // The delay is one second above the bar's progress: progress 4 saves 5 s, shown as " 5
        // sec".
        seek(settings, "Controller hide delay", 4);
        assertEquals(5, SettingManager.getMcAutoHideSeconds(app));
        assertEquals(" 5 sec", preference(settings, "Controller hide delay").getSummary());
        // Turning auto hide off reads back as a delay of 0 s.
        click(settings, "Hide the controller automatically");
        assertEquals(0, SettingManager.getMcAutoHideSeconds(app));
        click(settings, "Resume playback");
        assertFalse(SettingManager.isUseResume(app));

        // ok presses the confirmation's positive button, after which the flag is cleared and a
        // toast confirms it.
        ok(click(settings, "Clear resume data"));
        assertFalse(resume.isMovieResume());
        assertEquals("Resume data cleared.", ShadowToast.getTextOfLatestToast());

        // Reset brings back resume on and a 3 s delay, then finishes the settings and starts
        // SettingActivity anew.
        ok(click(settings, "Reset settings"));
        assertTrue(SettingManager.isUseResume(app));
        assertEquals(3, SettingManager.getMcAutoHideSeconds(app));
        assertTrue(settings.isFinishing());
        assertEquals(SettingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subtitlesPageSavesSizesColoursAndFontWhereSettingManagerReads() throws IOException {
        File font = copyResource("fonts/AndroidClock.ttf", new File(STORAGE, "fonts/clock.ttf"));
        Activity main = openSettings();
        click(main, "Subtitles");
        Activity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Sizes are saved one above the bar's progress: text 10 gives 11 and border 20 gives 21,
        // while margin 7 stays 7.
        seek(settings, "Text size", 10);
        // Border starts on, so this click turns it off before its size is set.
        click(settings, "Border");
        seek(settings, "Border size", 20);
        seek(settings, "Margin", 7);
        swatch(settings, "Text colour", 3);
        swatch(settings, "Border colour", 2);
        AlertDialog folders = click(settings, "Font folder");
        ListView list = folders.findViewById(R.id.fileselect_list);
        // Picks the row containing "fonts", the folder clock.ttf was copied into, as the font
        // folder.
        shadowOf(list).clickFirstItemContainingText("fonts");
        ok(folders);
        AlertDialog fonts = click(settings, "Font");
        // Four built-in families come first, then the folder's font files by name. Picking index 4
        // saves clock.ttf by its full path and shows its name as the summary.
        assertEquals("[Default, Serif, Sans serif, Monospace, clock.ttf]", Arrays.toString(shadowOf(fonts).getItems()));
        shadowOf(fonts).clickOnItem(4);
        run(100);

        SubtitlesTextParams params = SettingManager.getSubtitlesTextParams(app);
        assertEquals(11, params.text_size_per);
        assertFalse(params.isUseBorder);
        assertEquals(21, params.border_size_per);
        assertEquals(7, params.margin_per);
        assertEquals(Color.YELLOW, params.text_color);
        assertEquals(Color.RED, params.border_color);
        assertEquals(font.getParent(), SettingManager.getSubtitlesFontFolder(app));
        assertEquals(font.getPath(), params.typeface_family);
        assertEquals("clock.ttf", preference(settings, "Font").getSummary());
    }

    private Activity openSettings() {
        Activity activity = launch(null);
        activity.findViewById(R.id.btnSetting).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    private static int position(ListView list, String title) {
        // Scans rows from 0 until a title matches by content; contentEquals compares the String
        // with the CharSequence title.
        for (int i = 0; ; i++) if (title.contentEquals(((Preference) list.getItemAtPosition(i)).getTitle())) return i;
    }

    private static Preference preference(Activity settings, String title) {
        ListView list = settings.findViewById(android.R.id.list);
        return (Preference) list.getItemAtPosition(position(list, title));
    }

    /** Taps the preference titled so and gives the dialog it opened. */
    private static AlertDialog click(Activity settings, String title) {
        ListView list = settings.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(position(list, title));
        run(100);
        // Gives the latest AlertDialog, which for a dialog preference is the one this click
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
    }

    private static void seek(Activity settings, String title, int progress) {
        AlertDialog dialog = click(settings, title);
        ((SeekBar) dialog.findViewById(R.id.dummyFocus)).setProgress(progress);
        ok(dialog);
    }

    /** Picks the colour picker's swatch at index (white, black, red, yellow ...). */
    private static void swatch(Activity settings, String title, int index) {
        AlertDialog dialog = click(settings, title);
        // The swatches are the children of the second child of the first view inside the custom
        // frame, in the order given above.
        ViewGroup frame = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(1)).getChildAt(index).performClick();
        ok(dialog);
    }
}
