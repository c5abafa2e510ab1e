package jp.ellavik.pgmxplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as the start does, on a storage folder that every test fills anew: one fixed
 * path for each checkout, since Common.ROOT_PATH is read once, and at the top, since search also
 * walks the first folder of that path.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * The hex hash of the working directory keeps separate checkouts apart, while every test in
     * one run gets the same path.
     */
    static final File STORAGE = new File("/pgmxplayer-test-storage-" + Integer.toHexString(new File("").getAbsolutePath().hashCode()));

    Application app;
    ActivityController<PlayPgmxActivity> controller;

    @Before
    public void setUpStorage() throws IOException {
        // Clears whatever an earlier test or an aborted run left behind.
        deleteTree(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        app = RuntimeEnvironment.getApplication();
        // Granted up front so the app's storage access does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setUpMedia();
    }

    /**
     * What Robolectric's media stand-ins lack (the start uses it too): its decoders' input buffers
     * (512 bytes) must hold a key frame or a whole AAC frame, and its AudioTrack takes data at
     * once, where a real one takes the 1024 samples of each AAC frame (handed through undecoded)
     * in their playing time, which paces the movie's clock.
     */
    static void setUpMedia() {
        // The lambda copies input to output unchanged; the 65536-byte buffers hold a key frame or
        // an AAC frame where 512 would not.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                // The playing time of one AAC frame, e.g. 1024 * 1000 / 48000 = 21 ms at 48 kHz.
                Thread.sleep(1024 * 1000L / format.getSampleRate());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @After
    public void tearDownActivity() {
        // Null when a test has already destroyed the activity itself.
        if (controller != null) controller.pause().stop().destroy();
        // Gives the worker threads time to wind down before the next test clears the storage.
        run(200);
    }

    PlayPgmxActivity launch(File file) {
        Intent intent = new Intent(app, PlayPgmxActivity.class);
        // Without a file the app starts as from the launcher; with one, it gets a view intent as
        // another app would send.
        if (file != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("file://" + file.getPath()));
        controller = Robolectric.buildActivity(PlayPgmxActivity.class, intent).setup();
        run(300);
        return controller.get();
    }

    /** Keeps the main looper running while the worker threads work. */
    static void run(long millis) {
        // Advances the looper clock by 10 ms and sleeps 10 ms of real time, so worker threads keep
        // pace with the main looper; millis rounds up to a multiple of 10, and 0 does nothing.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the app until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before each 50 ms step; it fails after about 15 s of app time.
        for (int t = 0; !condition.getAsBoolean(); t += 50) {
            if (t > 15000) throw new AssertionError("timed out waiting for " + what);
            run(50);
        }
    }

    void key(int keyCode) {
        // Both down and up, as a real key press sends them.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Taps the row of the file list that shows the name. */
    void open(String name) {
        ListView list = controller.get().findViewById(R.id.listView);
        View row = shadowOf(list).findItemContainingText(name);
        list.performItemClick(row, list.getPositionForView(row), 0);
        run(500);
    }

    Fragment shown() {
        return controller.get().getSupportFragmentManager().findFragmentByTag("my_fragment");
    }

    /** A view of the movie controller, which a tap on the movie brings up in a window of its own. */
    View controllerView(int id) {
        controller.get().findViewById(R.id.touchView).performClick();
        run(50);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(controller.get().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (root.findViewById(id) != null) return root.findViewById(id);
        }
        return null;
    }

    String shownTime() {
        // "time_current" is the platform MediaController's id, so it is looked up in system
        // resources rather than R.
        return ((TextView) controllerView(Resources.getSystem().getIdentifier("time_current", "id", "android"))).getText().toString();
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden subtrees add nothing; texts come in depth-first order and empty texts are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    static File copyResource(String name, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        // The resource name is taken from the classpath root; a missing resource gives a null
        // stream and Files.copy throws.
        try (InputStream in = AppTestBase.class.getResourceAsStream("/" + name)) {
            Files.copy(in, dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return dest;
    }

    static void deleteTree(File file) {
        // listFiles returns null for plain files and missing paths, which ends the recursion; a
        // failed delete is ignored.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
