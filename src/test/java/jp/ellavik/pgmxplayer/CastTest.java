/*
 * Tests casting to a route chosen from the file browser's route button, with the second screen
 * read through the presentation service's media view. Connecting shows a progress dialog, then a
 * standby view. A disc menu is drawn on the second screen and follows keys and taps made on the
 * phone. A movie's video goes to the presentation's surface while the phone shows cast
 * information. Disconnecting stops the service and hands the movie back to the phone's own
 * surface, where it keeps playing.
 */
package jp.ellavik.pgmxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaRouteSelector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;

import jp.ellavik.pgmxplayer.cast.PresentationService;
import jp.ellavik.pgmxplayer.media.MyMediaPlayer2;

/** Casting to the MediaRouter stand-in's device "Second Screen", whose screen is a virtual display here. */
public class CastTest extends AppTestBase {

    /** Picks the device from the file browser's route button. */
    void chooseDevice() {
        controller.get().findViewById(R.id.mediaRouteButton).performClick();
        // Takes the first item of the route chooser dialog as the device.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    void connect() {
        launch(null);
        chooseDevice();
        // 1.5 s is enough for the connecting dialog to go and the standby screen to appear, as the
        // first test checks.
        run(1500);
    }

    /** A view of the second screen. */
    static View screen(int id) {
        return PresentationService.getInstance().getMediaView().getRootView().findViewById(id);
    }

    static Bitmap bitmap(View view) {
        ImageView image = (ImageView) view;
        // Null while the image holds no bitmap, so callers can wait until one arrives.
        return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** The colour at a point of the 160x90 menu on the second screen, 0 where it shows none. */
    static int pixel(int id, int x, int y) {
        Bitmap bitmap = bitmap(screen(id));
        // Scales menu coordinates to the bitmap's size: on a 320x180 bitmap, point (120, 22) reads
        // pixel (240, 44).
        return bitmap == null ? 0 : bitmap.getPixel(x * bitmap.getWidth() / 160, y * bitmap.getHeight() / 90);
    }

    @Test
    public void choosingTheDeviceShowsTheConnectingDialogThenTheStandbyScreen() {
        PlayPgmxActivity activity = launch(null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mediaRouteButton).getVisibility());
        chooseDevice();
        // Only 100 ms, so the progress dialog is checked before connecting ends.
        run(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_TAG");
        assertTrue(dialog.getDialog().isShowing());
        assertTrue(CastRemoteDisplayLocalService.getInstance() instanceof PresentationService);

        run(1500);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_TAG"));
        assertEquals(View.VISIBLE, screen(R.id.standbyView).getVisibility());
    }

    @Test
    public void aMenuShowsOnTheSecondScreenWithTheSelectionFollowingKeysAndTaps() throws IOException {
        // The disc and the colour constants TOP, NORMAL, SELECTED and PAGES come from
        // PlayMenuTest.
        PlayMenuTest.disc();
        connect();
        open("pgmx");
        open("disc.pgmx");
        run(1000);
        assertEquals(View.GONE, screen(R.id.standbyView).getVisibility());
        // Checks the page at its centre and a button's normal colour at (120, 22) before any key
        // is pressed.
        assertEquals(PlayMenuTest.TOP, pixel(R.id.overlappedImage, 80, 45));
        assertEquals(PlayMenuTest.NORMAL, pixel(R.id.menuObjectImage, 120, 22));

        // One right press moves the selection onto that button.
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(PlayMenuTest.SELECTED, pixel(R.id.menuObjectImage, 120, 22));

        // A tap on the bottom right button selects it on the second screen too, then shows the page it leads to.
        View touch = controller.get().findViewById(R.id.touchView);
        // Maps menu point (120, 67) onto the touch view, taken as showing the 160x90 menu at full
        // width and centred vertically. For a 1600x1000 view, scale is 10, x is 1200 and y is
        // (1000-900)/2+670=720.
        float scale = touch.getWidth() / 160f;
        float x = 120 * scale, y = (touch.getHeight() - 90 * scale) / 2 + 67 * scale;
        long time = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // The selection shows on the second screen at touch down, before release.
        assertEquals(PlayMenuTest.SELECTED, pixel(R.id.menuObjectImage, 120, 67));
        touch.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        run(300);
        // After release, the page the button leads to is shown; its colour is checked near the top
        // centre.
        assertEquals(PlayMenuTest.PAGES, pixel(R.id.overlappedImage, 80, 10));
    }

    /** The player of the movie shown; the host's decoder draws nothing, so where its output goes is asked of it. */
    MyMediaPlayer2 player() {
        // Reads the fragment's private field mp by reflection.
        return ReflectionHelpers.getField(shown(), "mp");
    }

    /** The indicator image on the second screen, 0 while it is hidden. */
    static int indicator() {
        ImageView image = (ImageView) screen(R.id.playIndicatorImage);
        // Compares the resource id the drawable was made from, since the images themselves are not
        // compared.
        return image.isShown() ? shadowOf(image.getDrawable()).getCreatedFromResId() : 0;
    }

    void playMovie() throws IOException {
        copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        connect();
        open("movie.mkv");
    }

    @Test
    public void aMovieGoesToTheSecondScreenAndThePhoneShowsTheCastInformation() throws IOException {
        playMovie();
        View phone = shown().getView();
        assertEquals(app.getString(R.string.cast_information, "Second Screen"), ((TextView) phone.findViewById(R.id.castText)).getText().toString());
        assertTrue(phone.findViewById(R.id.castText).isShown() && phone.findViewById(R.id.castThumbnailImage).isShown());
        // The first picture reaches the second screen asynchronously, so the test waits for it.
        waitFor("the second screen's picture", () -> bitmap(screen(R.id.overlappedImage)) != null);
        assertNotNull(bitmap(screen(R.id.overlappedImage)));
        // The phone's subtitle image stays empty while casting.
        assertNull(bitmap(phone.findViewById(R.id.subtitlesImage)));
        assertTrue(screen(R.id.videoView).isShown());
        // The player's output surface is the presentation's, not the phone's.
        assertTrue(player().IsSameSurface(PresentationService.getInstance().getVideoSurfaceHolder()));

        // Each controllerView call taps the movie first to bring up the controller. The first
        // pause tap shows the pause indicator and the second shows the play indicator.
        controllerView(R.id.mc_pause).performClick();
        run(100);
        assertEquals(R.drawable.pause_indicator, indicator());
        controllerView(R.id.mc_pause).performClick();
        run(100);
        assertEquals(R.drawable.play_indicator, indicator());
    }

    @Test
    public void disconnectStopsTheServiceAndTheMovieOfAMenuPlaysOnOnThePhone() throws IOException {
        PlayMenuTest.disc();
        connect();
        open("pgmx");
        open("disc.pgmx");
        run(1000);
        // Enter on the menu's initial selection starts its movie.
        key(KeyEvent.KEYCODE_ENTER);
        waitFor("the movie on the second screen", () -> shown() instanceof PlayMovieFragment && player() != null && player().IsSameSurface(PresentationService.getInstance().getVideoSurfaceHolder()));
        assertTrue(shown().getView().findViewById(R.id.castText).isShown());

        // The system's cast control, which offers to disconnect while the movie plays.
        MediaRouteButton button = new MediaRouteButton(controller.get());
        // A route button carrying the app's cast category opens the route controller dialog; its
        // positive button disconnects.
        button.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory(CastMediaControlIntent.categoryForCast(app.getString(R.string.app_id))).build());
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // The service instance is gone after disconnecting.
        assertNull(CastRemoteDisplayLocalService.getInstance());
        View phone = shown().getView();
        assertFalse(phone.findViewById(R.id.castText).isShown());
        assertTrue(player().IsSameSurface(((SurfaceView) phone.findViewById(R.id.videoView)).getHolder()));
        // Two readings a second apart must differ, which shows the movie plays on after moving to
        // the phone.
        String time = shownTime();
        run(1000);
        assertNotEquals(time, shownTime());
    }
}
