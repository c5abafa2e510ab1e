/*
 * Robolectric tests drive the player's menus on the test disc: disc() copies the disc, its images
 * and its movies into STORAGE, launch opens it, and keys, taps and swipes go to the shown
 * fragment's views. Results are read back off the screen. page() finds the current
 * PlayMenuFragment among the parent fragment's children, and pixel() samples one of its image
 * layers in the menu's 160x90 coordinates. menu() and movie() poll in runs of 50 ms, at most 100
 * times, before they fail. Two tests use no disc and check ZoomableImageView and QueueWorkerThread
 * directly.
 */
package jp.ellavik.pgmxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The disc of src/test/resources/pgmx: the top menu's pages "top" (buttons main, locked,
 * subtitles, pages in a 2x2 grid, and corner, small, below its middle) and "pages" (a looping motion menu), the track menu "scenes",
 * plain colour images.
 */
public class PlayMenuTest extends AppTestBase {
    /**
     * Opaque ARGB colours that pixel() results are compared with exactly: three backgrounds and
     * three button states.
     */
    static final int TOP = 0xFF000080, PAGES = 0xFF008000, SCENES = 0xFF800080, NORMAL = 0xFF808080, SELECTED = 0xFFFFFF00, ACTIVATED = 0xFFFF0000;

    /** The disc and the movie file its movies play, copied into the storage. */
    static File disc() throws IOException {
        // The images and motion.mkv are copied beside disc.pgmx under the listed names, keeping
        // the folder layout of the resources.
        for (String name : new String[] {"disc.pgmx", "cover.png", "top-background.png", "pages-background.png", "scenes-background.png",
                "normal.png", "selected.png", "activated.png", "motion.mkv", "subtitle1.png", "subtitle2.png"}) {
            copyResource("pgmx/" + name, new File(STORAGE, "pgmx/" + name));
        }
        copyResource("media/movie.mkv", new File(STORAGE, "media/movie.mkv"));
        return new File(STORAGE, "pgmx/disc.pgmx");
    }

    ViewPagerEx pager() {
        return shown().getView().findViewById(R.id.pager);
    }

    View page() {
        // The current page is the child PlayMenuFragment whose IsCurrentPage is true. A null list,
        // before any child is attached, counts as empty, and null is then returned, which menu()
        // checks before it reads pixels.
        List<Fragment> pages = shown().getChildFragmentManager().getFragments();
        for (Fragment f : pages == null ? List.<Fragment>of() : pages) {
            if (f instanceof PlayMenuFragment && ((PlayMenuFragment) f).IsCurrentPage()) return f.getView();
        }
        return null;
    }

    /** The colour at a point of the menu (160x90) in the current page's layer, 0 where it has none. */
    int pixel(int layer, int x, int y) {
        ImageView view = page().findViewById(layer);
        // A layer without a BitmapDrawable reads as 0, the same as a transparent pixel, and that
        // is how an absent button is asserted.
        Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
        // Menu points are scaled to the bitmap by integer division; e.g. on a 320x180 bitmap, (40,
        // 22) reads pixel (80, 44).
        return bitmap == null ? 0 : bitmap.getPixel(x * bitmap.getWidth() / 160, y * bitmap.getHeight() / 90);
    }

    /** A tap at a point of the menu, which the page shows fitted to its width. */
    void tap(int x, int y) {
        View touch = page().findViewById(R.id.touchView);
        // The menu is fitted to the view's width and centred vertically; e.g. a 320x360 view gives
        // scale 2, a menu 180 px tall and a 90 px band above it, so (120, 67) lands at (240, 224).
        float scale = touch.getWidth() / 160f;
        float viewX = x * scale, viewY = (touch.getHeight() - 90 * scale) / 2 + y * scale;
        long time = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, viewX, viewY, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, viewX, viewY, 0));
    }

    @Test
    public void aMenuShowsItsBackgroundAndButtonsWithTheSelectedOne() throws IOException {
        launch(disc());
        run(1000);

        assertTrue(shown() instanceof PlayMenuParentFragment);
        // (80, 45) is the middle of the menu, between the four grid buttons, so the background
        // shows there and the button layer reads 0.
        assertEquals(TOP, pixel(R.id.backgroundImage, 80, 45));
        assertEquals(NORMAL, pixel(R.id.menuObjectImage, 40, 22));
        assertEquals(NORMAL, pixel(R.id.menuObjectImage, 120, 67));
        assertEquals(0, pixel(R.id.menuObjectImage, 80, 45));
        // In touch mode the selection shows once a key is used; nothing lies above the first button.
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(SELECTED, pixel(R.id.menuObjectImage, 40, 22));
        // main, top-left, is SELECTED while its neighbours stay NORMAL.
        assertEquals(NORMAL, pixel(R.id.menuObjectImage, 120, 22));
        assertEquals(NORMAL, pixel(R.id.menuObjectImage, 40, 67));
    }

    @Test
    public void aZoomableImageMapsAPointBackToTheImageThatItDrawsStretched() {
        ZoomableImageView view = new ZoomableImageView(app, null);
        view.setImageBitmap(Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
        // Stretched twice as wide, 320x90 is fitted to the 250 pixel width: 250x70.3 from y 14.8.
        view.setAspectRatio(2f);
        view.measure(View.MeasureSpec.makeMeasureSpec(250, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 250, 100);
        // The fitted image's top-left in the view, at y = (100 - 70.3) / 2 = 14.84, must map back
        // to the bitmap's (0, 0) within half a pixel.
        PointF corner = view.getPosFromScaledPos(new PointF(0, 14.84f));
        assertEquals(0, corner.x, 0.5);
        assertEquals(0, corner.y, 0.5);
    }

    @Test
    public void aStoppedMenuWorkerStillRunsTheQueuedWorkThatMustNotBeDropped() throws InterruptedException {
        // Every work is queued before the thread starts, so the first is already running when
        // thread_stop is called and the rest are still waiting.
        QueueWorkerThread worker = new QueueWorkerThread();
        List<String> done = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch started = new CountDownLatch(1), stopped = new CountDownLatch(1);
        worker.works_offer(work(false, () -> {
            started.countDown();
            try {
                stopped.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            done.add("first");
        }));
        worker.works_offer(work(false, () -> done.add("second")));
        // This is the one work whose canStop is true, and it must be skipped after the stop while
        // the works around it still run.
        worker.works_offer(work(true, () -> done.add("droppable")));
        worker.works_offer(work(false, () -> done.add("third")));
        worker.thread_start();
        started.await();
        worker.thread_stop();
        stopped.countDown();
        // Gives the worker up to about a second, 100 sleeps of 10 ms, to drain the queue and
        // report isStop.
        for (int i = 0; i < 100 && !worker.isStop(); i++) Thread.sleep(10);
        // The list is compared in order, so the kept works must also run in the order they were
        // offered.
        assertEquals(List.of("first", "second", "third"), done);
    }

    static QueueWorkerThread.IWork work(boolean canStop, Runnable runnable) {
        return new QueueWorkerThread.IWork() {
            public boolean canStop() {
                return canStop;
            }

            public void work() {
                runnable.run();
            }
        };
    }

    @Test
    public void directionKeysMoveTheSelectionAndEnterActivatesTheButton() throws IOException {
        launch(disc());
        run(1000);

        // corner lies nearer than locked, but mainly down.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(SELECTED, pixel(R.id.menuObjectImage, 120, 22));
        assertEquals(NORMAL, pixel(R.id.menuObjectImage, 40, 22));
        // corner, at (80, 84) below the grid, stays NORMAL, so the right key passed over it.
        assertEquals(NORMAL, pixel(R.id.menuObjectImage, 80, 84));
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(SELECTED, pixel(R.id.menuObjectImage, 120, 67));
        key(KeyEvent.KEYCODE_ENTER);
        assertEquals(ACTIVATED, pixel(R.id.menuObjectImage, 120, 67));

        run(1000);
        // pages is the pager's second item, index 1, and its background is read at (80, 10), near
        // the top middle.
        assertEquals(1, pager().getCurrentItem());
        assertEquals(PAGES, pixel(R.id.backgroundImage, 80, 10));
    }

    @Test
    public void aTapOnAButtonDoesItsActionAndATapBesideEveryButtonNothing() throws IOException {
        launch(disc());
        run(1000);

        // (120, 67) is the pages button, so the tap turns the pager to index 1, as ENTER on it
        // did.
        tap(120, 67);
        run(1000);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(PAGES, pixel(R.id.backgroundImage, 80, 10));

        Fragment shown = shown();
        // (80, 10) on the pages page lies outside every button; the same fragment still shown and
        // the pager unmoved show that the tap did nothing.
        tap(80, 10);
        run(1000);
        assertSame(shown, shown());
        assertEquals(1, pager().getCurrentItem());
    }

    @Test
    public void siblingPagesAreSwipedAndTurnedWithL1R1AndTheFileListMarksThem() throws IOException {
        // disc() is called only for its copies. The file browser then lists disc.pgmx next to
        // solo.pgmx, a disc with a single menu holding one button.
        disc();
        Files.write(new File(STORAGE, "pgmx/solo.pgmx").toPath(),
                "pgmx-standin 1\nmenu solo 160 90\n  image background top-background.png\n  button only 10 10 60 25 exit\nstart menu solo\n".getBytes());
        PlayPgmxActivity activity = launch(null);
        open("pgmx");
        ListView list = activity.findViewById(R.id.listView);
        List<String> disc = texts(row(list, "disc.pgmx"));
        // The row's texts are the failure message. disc.pgmx, whose top menu has two pages, must
        // show "Menu: yes" without the no-swipe note, and solo.pgmx must carry that note.
        assertTrue(disc.toString(), disc.contains("Menu: yes") && !disc.contains(activity.getString(R.string.fileinfo_menu_noswipe)));
        assertTrue(texts(row(list, "solo.pgmx")).contains(activity.getString(R.string.fileinfo_menu_noswipe)));

        open("disc.pgmx");
        run(1000);
        assertEquals(2, pager().getAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        key(KeyEvent.KEYCODE_BUTTON_R1);
        run(500);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(PAGES, pixel(R.id.backgroundImage, 80, 10));
        key(KeyEvent.KEYCODE_BUTTON_L1);
        run(500);
        assertEquals(0, pager().getCurrentItem());
        assertEquals(TOP, pixel(R.id.backgroundImage, 80, 10));

        // A drag from right to left, from 90 % to 10 % of the width, turns forward to page 1.
        swipe(pager(), 0.9f, 0.1f);
        run(500);
        assertEquals(1, pager().getCurrentItem());
    }

    View row(ListView list, String name) {
        // Only children that are laid out are searched, so the row must be on screen; a miss fails
        // with the list's texts.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) return list.getChildAt(i);
        }
        throw new AssertionError(name + " not in " + texts(list));
    }

    /** A quick horizontal drag across the middle of the view, from and to fractions of its width. */
    static void swipe(View view, float from, float to) {
        // Sends DOWN at from, ten MOVE events 10 ms apart in equal steps, then UP at to after 110
        // ms; e.g. from 0.9 to 0.1 on a 1000 px view moves through 820, 740 ... 100.
        long time = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        for (int i = 1; i <= 10; i++) {
            float x = view.getWidth() * (from + (to - from) * i / 10);
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
    }

    @Test
    public void aMotionMenuPlaysBehindTheButtonsLoopsAndHighlightsFromItsTime() throws IOException {
        launch(disc());
        run(1000);
        key(KeyEvent.KEYCODE_BUTTON_R1);

        PlayMenuParentFragment menu = (PlayMenuParentFragment) shown();
        // Waits up to 100 runs of 50 ms for the still background to stop being VISIBLE, since it
        // must be hidden once the motion plays.
        for (int i = 0; i < 100 && page().findViewById(R.id.backgroundImage).getVisibility() == View.VISIBLE; i++) run(50);
        boolean before = false, after = false, looped = false;
        int last = 0;
        // Samples every 50 ms for 120 steps, about 6 s, taking the player's time and the button
        // layer at (40, 44).
        for (int i = 0; i < 120; i++) {
            run(50);
            int position = menu.getMediaPlayerCurrentPosition();
            int button = pixel(R.id.menuObjectImage, 40, 44);
            // Between 0.7 and 1 s no button is drawn yet, and from 1.7 s it is NORMAL; samples
            // from 1 to 1.7 s are not checked.
            if (position >= 700 && position < 1000) {
                assertEquals(0, button);
                before = true;
            } else if (position >= 1700) {
                assertEquals(NORMAL, button);
                after = true;
            }
            // A loop shows as the time dropping more than 1 s below the last sample, e.g. 2900
            // then 100; a smaller drop does not count.
            looped |= position < last - 1000;
            last = position;
        }
        assertEquals(View.INVISIBLE, page().findViewById(R.id.backgroundImage).getVisibility());
        assertTrue(before && after && looped);
    }

    @Test
    public void backReturnsToTheFileBrowserAndAComebackShowsTheLastPage() throws IOException {
        launch(disc());
        run(1000);
        key(KeyEvent.KEYCODE_BUTTON_R1);
        run(500);
        // The activity is paused, stopped and destroyed while page 1 is shown, and the next
        // launch(null), given no file, must bring the disc back at that page.
        controller.pause().stop().destroy();

        launch(null);
        run(1000);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(PAGES, pixel(R.id.backgroundImage, 80, 10));

        // After a jump to another set of pages, the comeback shows that set.
        key(KeyEvent.KEYCODE_BUTTON_L1);
        run(500);
        // Two downs from main and then ENTER pick a button whose action opens the track menu
        // scenes.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        menu(SCENES);
        // BACK from a menu goes to the file browser, and reopening disc.pgmx from there must show
        // scenes, the set last seen, not top.
        key(KeyEvent.KEYCODE_BACK);
        run(500);
        assertTrue(shown() instanceof FilerFragment);
        open("pgmx");
        open("disc.pgmx");
        menu(SCENES);
    }

    /** Waits for the movie screen to take a tap that brings up its buttons and controller. */
    PlayMovieFragment movie() {
        for (int i = 0; i < 100; i++) {
            Fragment movie = shown();
            boolean ready = movie instanceof PlayMovieFragment && movie.getView() != null;
            if (ready) movie.getView().findViewById(R.id.touchView).performClick();
            run(50);
            if (ready && movie.getView().findViewById(R.id.buttonsView).getVisibility() == View.VISIBLE) return (PlayMovieFragment) movie;
        }
        throw new AssertionError(shown() + " is no movie");
    }

    /** Waits for the menu page with that background. */
    void menu(int background) {
        // Waits up to 100 runs of 50 ms for a shown PlayMenuParentFragment whose current page has
        // that background at (80, 10). page() is checked first so that pixel() has a view to read.
        for (int i = 0; i < 100 && !(shown() instanceof PlayMenuParentFragment && page() != null && pixel(R.id.backgroundImage, 80, 10) == background); i++) run(50);
        assertEquals(background, pixel(R.id.backgroundImage, 80, 10));
    }

    @Test
    public void menuButtonsPlayMoviesFromTheirChapterAndTheMoviesLeadBackToTheMenus() throws IOException {
        launch(disc());
        menu(TOP);
        key(KeyEvent.KEYCODE_ENTER);
        movie();
        String time = shownTime(); // chapter 2 starts at 1.5 s
        // shownTime is compared as text; "mm:ss" strings of equal width sort like times, so
        // "00:01" or later means at least a second in.
        assertTrue(time, time.compareTo("00:01") >= 0);
        menu(TOP);

        key(KeyEvent.KEYCODE_ENTER);
        // jumpTrackMenu among the movie's buttons goes to scenes, whose first button plays a movie
        // that offers jumpTopMenu back to top.
        movie().getView().findViewById(R.id.jumpTrackMenu).performClick();
        menu(SCENES);
        key(KeyEvent.KEYCODE_ENTER);
        movie().getView().findViewById(R.id.jumpTopMenu).performClick();
        menu(TOP);

        // Right then ENTER picks locked, whose movie must refuse pause and seek: a tap leaves
        // pause unchecked, and a drag to 95 % leaves the bar below 90 %.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        key(KeyEvent.KEYCODE_ENTER);
        movie();
        ToggleButton pause = (ToggleButton) controllerView(R.id.mc_pause);
        // The bar is found by the platform's id name mediacontroller_progress, which has no public
        // android.R.id constant.
        SeekBar seekBar = (SeekBar) controllerView(Resources.getSystem().getIdentifier("mediacontroller_progress", "id", "android"));
        long now = SystemClock.uptimeMillis();
        pause.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pause.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        swipe(seekBar, 0.1f, 0.95f);
        run(100);
        assertFalse(pause.isChecked());
        assertTrue(seekBar.getProgress() + " of " + seekBar.getMax(), seekBar.getProgress() < seekBar.getMax() * 9 / 10);
    }

    @Test
    public void aPictureSubtitleTrackIsOfferedAndItsPicturesDrawnAtTheirTimes() throws IOException {
        launch(disc());
        menu(TOP);
        // Down from main picks subtitles, whose movie has a picture subtitle track as its last
        // spinner entry.
        key(KeyEvent.KEYCODE_DPAD_DOWN);
        key(KeyEvent.KEYCODE_ENTER);
        PlayMovieFragment movie = movie();

        Spinner subtitles = movie.getView().findViewById(R.id.selectSubtitles);
        int track = subtitles.getAdapter().getCount() - 1;
        // Robolectric's setSelection(int) tells the listener once more than a device does.
        subtitles.setSelection(track, false);
        View item = subtitles.getAdapter().getDropDownView(track, null, subtitles);
        assertEquals(R.drawable.sub_format_icon_picture, shadowOf(((ImageView) item.findViewById(R.id.subtitles_type_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(List.of("Subtitles 3 : English"), texts(item));

        ImageView picture = movie.getView().findViewById(R.id.subtitlesImage);
        boolean first = false, redrawn = false, second = false;
        Bitmap firstBitmap = null;
        for (int i = 0; i < 100 && shown() == movie; i++) {
            run(50);
            Bitmap bitmap = picture.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) picture.getDrawable()).getBitmap() : null;
            // One point is read, in the middle column at 78/90 of the height; e.g. a 160x90 bitmap
            // is read at (80, 78), and no bitmap counts as 0.
            int colour = bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() * 78 / 90);
            if (!first && colour == 0xFFFFFFFF) {
                // A new size has the picture drawn again.
                firstBitmap = bitmap;
                // The size is halved only once, at the first sample of the first colour; redrawn
                // then needs a different Bitmap object that still shows that colour before the
                // second colour appears.
                picture.measure(View.MeasureSpec.makeMeasureSpec(picture.getWidth() / 2, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(picture.getHeight() / 2, View.MeasureSpec.EXACTLY));
            }
            first |= colour == 0xFFFFFFFF;
            redrawn |= first && !second && bitmap != firstBitmap && colour == 0xFFFFFFFF;
            second |= first && colour == 0xFF00FFFF;
        }
        assertTrue(first && redrawn && second);
    }
}
