/*
 * Tests a movie's session around the file browser. Leaving a movie midway adds Resume to the
 * long-press menu: Resume starts at the time left at, Play starts over, and turning off
 * check_use_resume removes the item. The Info dialog lists the path and tags, and the list shows
 * the cover art. A view intent plays a file at once. A crash while playing restarts the app on the
 * browser with a message naming the file, shown only once.
 */
package jp.ellavik.pgmxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MovieSessionTest extends AppTestBase {

    @Test
    public void leavingMidwayOffersResumeWhichStartsThereUnlessPlayedFromTheStartOrTurnedOff() throws IOException {
        copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        PlayPgmxActivity activity = launch(null);
        ListView list = activity.findViewById(R.id.listView);
        // Plays the first row, which is the only file.
        list.performItemClick(list.getChildAt(0), 0, 0);
        run(1000);
        // Plays until the shown time reaches 00:02 or 3 s pass (30 rounds of 100 ms); mm:ss
        // strings compare correctly as text.
        for (int i = 0; i < 30 && shownTime().compareTo("00:02") < 0; i++) run(100);
        // Paused so the time read next is the one left at.
        controllerView(R.id.mc_pause).performClick();
        run(100);
        String left = shownTime();
        back();

        // Resume appears second, after leaving the movie midway.
        assertEquals(List.of("Play", "Resume", "Info", "Delete"), menu());
        pick("Resume");
        run(500);
        assertEquals(left, shownTime());
        back();

        menu();
        pick("Play");
        run(300);
        String fromStart = shownTime();
        // Play starts over, so after 300 ms its time is earlier than the time left at.
        assertTrue(fromStart + " < " + left, fromStart.compareTo(left) < 0);
        back();

        // commit writes synchronously, so the next menu already sees the setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_use_resume", false).commit();
        assertEquals(List.of("Play", "Info", "Delete"), menu());
    }

    @Test
    public void infoDialogShowsPathAndTagsAndTheListShowsTheCoverArt() throws IOException {
        File movie = copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        PlayPgmxActivity activity = launch(null);
        run(1000);
        ImageView thumbnail = ((ListView) activity.findViewById(R.id.listView)).getChildAt(0).findViewById(R.id.fileImage);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        // The cover bitmap must match the image view's size exactly.
        assertEquals(thumbnail.getWidth() + "x" + thumbnail.getHeight(), bitmap.getWidth() + "x" + bitmap.getHeight());

        menu();
        pick("Info");
        List<String> texts = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Dialog texts in view order: title, path, tags read from the file, then the Close button.
        assertEquals(List.of("File information", movie.getPath(), "Test Movie", "A Small Sample", "Test Artist", "(c) Test", "A four second test movie", "Made with ffmpeg", "Close"), texts);
    }

    @Test
    public void aViewIntentFromAnotherAppPlaysTheFileAtOnce() throws IOException {
        File movie = copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        launch(movie);
        assertTrue(shown() instanceof PlayMovieFragment);
        String before = shownTime();
        // 2.5 s of playing must advance the shown time.
        run(2500);
        String after = shownTime();
        assertTrue(before + " < " + after, before.compareTo(after) < 0);
    }

    @Test
    public void aCrashWhilePlayingRestartsWithTheMessageOnceAndWithoutTheFile() throws IOException {
        File movie = copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        // The app's handler hands the exception on to the default handler it found, which must not end the test.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Swallows the exception the app's handler passes on.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        try {
            launch(movie);
            run(500);
            // Calls the handler the app installed, as an uncaught exception on this thread would.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("test crash"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The crashed activity's process would end here; its pause still releases the movie.
        assertTrue(controller.get().isFinishing());
        controller.pause();
        // Starts the activity that the crash handler queued.
        controller = Robolectric.buildActivity(PlayPgmxActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        run(300);
        assertTrue(shown() instanceof FilerFragment);
        // The restart shows the browser rather than the movie, with a toast naming the file that
        // was playing.
        assertEquals(app.getString(R.string.native_crash, movie.getPath()), ShadowToast.getTextOfLatestToast());

        controller.pause().stop().destroy();
        ShadowToast.reset();
        // A later normal start shows no toast.
        launch(null);
        assertTrue(shown() instanceof FilerFragment);
        assertNull(ShadowToast.getLatestToast());
    }

    private void back() {
        key(KeyEvent.KEYCODE_BACK);
        run(300);
    }

    /** The items of the first file's long-press menu. */
    private List<String> menu() {
        ListView list = controller.get().findViewById(R.id.listView);
        // Calls the long-click listener directly for row 0, then collects the dialog's items.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < dialog.getListView().getCount(); i++) items.add(dialog.getListView().getItemAtPosition(i).toString());
        return items;
    }

    private void pick(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            // Clicks the item whose text matches.
            if (dialog.getListView().getItemAtPosition(i).toString().equals(item)) shadowOf(dialog).clickOnItem(i);
        }
        run(300);
    }
}
