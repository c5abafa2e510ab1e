/*
 * Robolectric tests play media/movie.mkv through the file browser and check the movie screen and
 * its media controller. playMovie turns off the controller's auto hide before launch. controller()
 * finds the controller as a view of the activity's window manager, and position() turns its seek
 * bar into milliseconds. The view helpers read from whatever fragment is shown, so they hold only
 * while the movie screen is up. One test parses a hand-built subtitle unit with SubtitlesData and
 * needs no activity.
 */
package jp.ellavik.pgmxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.ellavik.pgmxplayerlib.SubtitlesData;
import jp.ellavik.pgmxplayerlib.mkvDecode;

/** media/movie.mkv: 4064 ms; chapters at 0, 1.5 and 3 s; subtitle cues 0.564-1.864 s and 2.264-3.564 s. */
public class PlayMovieTest extends AppTestBase {
    /**
     * Set by playMovie or by a test's own launch; controller() reads this activity's window
     * manager, so it must be set before any controller lookup.
     */
    PlayPgmxActivity activity;

    /** Taps the movie in the file list and waits until it plays, its controller kept shown. */
    void playMovie() throws IOException {
        // The movie sits alone at the top of STORAGE, where it is expected as the list's first
        // row.
        copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        // commit writes at once, so the setting is in place before launch.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_auto_hide", false).commit();
        activity = launch(null);
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        waitForPlay();
    }

    void waitForPlay() {
        waitFor("the movie to play", () -> shown() instanceof PlayMovieFragment && shown().getView() != null
                && view(R.id.loadingView).getVisibility() == View.GONE && controller() != null);
    }

    View controller() {
        // The controller is the window-level view that contains mc_pause, and this gives null
        // until it is attached.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view.findViewById(R.id.mc_pause) != null) return view;
        }
        return null;
    }

    void click(int id) {
        controller().findViewById(id).performClick();
    }

    SeekBar seekBar() {
        // The progress id names a container whose first child is the SeekBar.
        return (SeekBar) ((ViewGroup) controller().findViewById(R.id.mc_mediacontroller_progress)).getChildAt(0);
    }

    /** Taps the screen, which has the controller read the position anew, and reads its seek bar, in ms. */
    int position() {
        view(R.id.touchView).performClick();
        // Idling the main looper runs the work the tap posted before the bar is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The code takes the bar's range as 0..1000 over the 4064 ms movie; e.g. progress 369
        // gives 369 * 4064 / 1000 = 1499 ms, rounded down.
        return seekBar().getProgress() * 4064 / 1000;
    }

    View view(int id) {
        return shown().getView().findViewById(id);
    }

    Bitmap subtitle() {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view(R.id.subtitlesImage)).getDrawable();
        return drawable != null ? drawable.getBitmap() : null;
    }

    static List<String> dropDownTexts(Spinner spinner) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each entry's texts are joined by spaces, so an entry whose second text is empty ends
            // in a space, as "No Audio " does.
            texts.add(String.join(" ", texts(spinner.getAdapter().getDropDownView(i, null, spinner))));
        }
        return texts;
    }

    static void assertBetween(int min, int max, int actual) {
        assertTrue(actual + " not in " + min + ".." + max, min <= actual && actual <= max);
    }

    @Test
    public void tapOnAMoviePlaysItWithPauseSeekAndBack() throws IOException {
        playMovie();
        click(R.id.mc_pause);
        // The audio already queued, up to 200 ms of it, still plays and moves the time.
        run(1000);
        // Two readings a second apart must match once the queued audio has played out.
        int paused = position();
        run(1000);
        assertEquals(paused, position());

        // a touch on the bar's thumb takes hold of it, so the touch is away from it
        float part = paused < 2000 ? 0.75f : 0.25f;
        SeekBar bar = seekBar();
        // x is that fraction of the track between the paddings; e.g. a 200 px bar with 10 px
        // padding on each side and part 0.75 gives 10 + 180 * 0.75 = 145.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * part;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        int seeked = position();
        // Allows 15 ms either side of the tapped fraction; e.g. part 0.75 gives 3048, so
        // 3033..3063.
        assertBetween((int) (4064 * part) - 15, (int) (4064 * part) + 15, seeked);

        click(R.id.mc_pause);
        run(1000);
        assertTrue(position() > seeked + 300);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor("the file browser", () -> shown() instanceof FilerFragment);
    }

    @Test
    public void chapterListAndButtonsMoveToChapters() throws IOException {
        playMovie();
        Spinner chapters = (Spinner) view(R.id.selectChapter);
        assertEquals(Arrays.asList("Opening 00:00", "Middle 00:01", "Ending 00:03"), dropDownTexts(chapters));

        click(R.id.mc_pause);
        run(500);
        // a pick in the list's popup selects the item so
        chapters.setSelection(0);
        // Chapters start at 0, 1.5 and 3 s, and each check allows up to 10 ms after the start and,
        // past the first, 5 ms before it.
        assertBetween(0, 10, position());
        click(R.id.mc_next);
        assertBetween(1495, 1510, position());
        click(R.id.mc_next);
        assertBetween(2995, 3010, position());
        click(R.id.mc_prev);
        assertBetween(1495, 1510, position());
        chapters.setSelection(2);
        assertBetween(2995, 3010, position());
        assertEquals("Ending", chapters.getSelectedItem().toString());
    }

    @Test
    public void trackListsOfferLanguagesAndSubtitlesAreDrawnAtTheirTime() throws IOException {
        // Yellow text with no border, so a drawn cue must contain pixels that are exactly
        // Color.YELLOW.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("subtitles_text_color", Color.YELLOW).putBoolean("check_subtitles_use_border", false).commit();
        playMovie();
        assertEquals(Arrays.asList("No Audio ", "Audio 1 : Japanese", "Audio 2 : English"), dropDownTexts((Spinner) view(R.id.selectAudio)));
        assertEquals(Arrays.asList("No Subtitles ", "Subtitles 1 : Japanese", "Subtitles 2 : English"),
                dropDownTexts((Spinner) view(R.id.selectSubtitles)));

        // Waits past any cue shown at the start, then for the first cue, due at 0.564 s. The
        // bounds 464 and, later, 1764 allow 100 ms of slack before the cue's start and its end.
        waitFor("no cue", () -> subtitle() == null);
        waitFor("a cue", () -> subtitle() != null);
        assertTrue(position() >= 464);
        Bitmap bitmap = subtitle();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        assertTrue(Arrays.stream(pixels).anyMatch(pixel -> pixel == Color.YELLOW));
        waitFor("the cue's end", () -> subtitle() == null);
        assertTrue(position() >= 1764);
    }

    @Test
    public void aMovieWhoseFirstTrackIsASubtitleTrackPlaysItsVideo() throws IOException {
        // The file's first track is a subtitle track, and onlyAndioIndicatorView must stay GONE,
        // so the video is still found and played.
        File movie = copyResource("media/subtitles-first.mkv", new File(STORAGE, "subtitles-first.mkv"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("check_auto_hide", false).commit();
        activity = launch(movie);
        waitForPlay();
        assertEquals(View.GONE, view(R.id.onlyAndioIndicatorView).getVisibility());
    }

    @Test
    public void aSubtitleUnitKeepsTimesFromTwoToThe31Ticks() {
        // The unit is 34 header bytes followed by the text. The PTS is read from offset 18 and the
        // duration from 26, so byte 3 of the PTS sets bit 31 and byte 4 of the duration sets bit
        // 32, and both must come back as positive longs.
        byte[] unit = new byte[34 + 2];
        unit[18 + 3] = (byte) 0x80; // PTS 2^31, little-endian
        unit[26 + 4] = 1;           // duration 2^32
        unit[34] = 'h';
        unit[35] = 'i';
        SubtitlesData data = new SubtitlesData();
        assertTrue(data.parse(unit, mkvDecode.TMPEG_ElementaryStreamType.MPEG_ElementaryStreamType_TextSubtitle));
        assertEquals(1L << 31, data.iPTS);
        assertEquals(1L << 32, data.iDuration);
        assertEquals("hi", data.text);
    }

    @Test
    public void endShowsCompletionScreenUnlessRepeatIsOn() throws IOException {
        playMovie();
        ((Spinner) view(R.id.selectChapter)).setSelection(2);
        waitFor("the completion screen", () -> view(R.id.completeMovieView).getVisibility() == View.VISIBLE);

        Fragment ended = shown();
        view(R.id.btnReplayMovie).performClick();
        waitFor("a new movie screen", () -> shown() != ended);
        waitForPlay();
        assertEquals(View.GONE, view(R.id.completeMovieView).getVisibility());

        // With repeat on, the movie must run past 3.5 s and start again below 1 s with no
        // completion screen; the next click turns repeat off.
        click(R.id.mc_repeat);
        ((Spinner) view(R.id.selectChapter)).setSelection(2);
        waitFor("the end", () -> position() > 3500);
        waitFor("the start again", () -> position() < 1000);
        assertEquals(View.GONE, view(R.id.completeMovieView).getVisibility());

        click(R.id.mc_repeat);
        ((Spinner) view(R.id.selectChapter)).setSelection(2);
        waitFor("the completion screen", () -> view(R.id.completeMovieView).getVisibility() == View.VISIBLE);
        view(R.id.btnReturnFiler).performClick();
        waitFor("the file browser", () -> shown() instanceof FilerFragment);
    }
}
