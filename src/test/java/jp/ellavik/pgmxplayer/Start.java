/*
 * Runs PlayPgmxActivity once inside Robolectric from the command line and reports what it shows.
 * main passes its arguments to the test through system properties, runs it under JUnit and exits 1
 * after printing failure traces. The test points external storage at the given folder, launches
 * the activity and lets it run. It then prints the fragment, the texts and the latest toast, and
 * saves the drawn window as a PNG.
 */
package jp.ellavik.pgmxplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start: PlayPgmxActivity under Robolectric, the host here.
 * Start STORAGE [FILE]: STORAGE is the device's storage; FILE is opened as another app would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        // args[0] is required: with no arguments this throws ArrayIndexOutOfBoundsException before
        // any test runs. System properties are the only way to reach the test, because JUnitCore
        // builds the Start instance itself.
        System.setProperty("start.storage", args[0]);
        if (args.length > 1) System.setProperty("start.file", args[1]);
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("start.storage")));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppTestBase.setUpMedia();
        Intent intent = new Intent(app, PlayPgmxActivity.class);
        String file = System.getProperty("start.file");
        if (file != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("file://" + file));
        PlayPgmxActivity activity = Robolectric.buildActivity(PlayPgmxActivity.class, intent).setup().get();
        // Each round moves the paused main looper 20 ms forward and lets background threads run
        // about as long in real time, so 300 rounds give about 6 seconds of both.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        System.out.println("fragment: " + activity.getSupportFragmentManager().findFragmentByTag("my_fragment"));
        View root = activity.getWindow().getDecorView();
        for (String text : AppTestBase.texts(root)) System.out.println("text: " + text);
        if (ShadowToast.getTextOfLatestToast() != null) System.out.println("message: " + ShadowToast.getTextOfLatestToast());
        // A zero width or height, when the decor view was never laid out, makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window saved to target/start.png");
    }
}
