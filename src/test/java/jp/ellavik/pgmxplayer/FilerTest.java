/*
 * Tests the file browser on a freshly filled storage folder. The start lists folders and media
 * files but leaves out other files. Folders are entered, then left by crumb, the back key and the
 * storage button, and the refresh button picks up new files. Search lists media under the roots,
 * then filters by a keyword. A long press offers Play, Info and Delete, and Delete asks before
 * removing the file. The first test also checks that the activity's uncaught-exception handler is
 * installed once and restored at destroy.
 */
package jp.ellavik.pgmxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FilerTest extends AppTestBase {

    @Test
    public void startListsFoldersAndMediaFilesOfTheStorageRoot() throws IOException {
        new File(STORAGE, "Movies").mkdir();
        copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        new File(STORAGE, "disc.pgmx").createNewFile();
        new File(STORAGE, "notes.txt").createNewFile();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();

        PlayPgmxActivity activity = launch(null);

        assertTrue(shown() instanceof FilerFragment);
        ListView list = activity.findViewById(R.id.listView);
        List<String> texts = texts(list);
        assertTrue(texts.toString(), texts.contains("Movies") && texts.contains("movie.mkv") && texts.contains("disc.pgmx"));
        // Exactly three rows: the folder, the movie and the pgmx file; notes.txt is left out.
        assertEquals(3, list.getAdapter().getCount());

        // The activity's crash handler is installed once and put back at destroy.
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        // A second intent to the running activity must not install another handler.
        controller.newIntent(new Intent(app, PlayPgmxActivity.class));
        assertSame(installed, Thread.getDefaultUncaughtExceptionHandler());
        controller.pause().stop().destroy();
        // Cleared so tearDownActivity does not destroy the activity a second time.
        controller = null;
        assertSame(before, Thread.getDefaultUncaughtExceptionHandler());
    }

    @Test
    public void browseEntersFoldersAndGoesBackByCrumbBackKeyAndStorageButton() throws IOException {
        new File(STORAGE, "Movies/Kids").mkdirs();
        new File(STORAGE, "Movies/Kids/cartoon.mkv").createNewFile();
        launch(null);

        open("Movies");
        open("Kids");
        assertEquals(List.of("cartoon.mkv"), names());
        List<String> crumbs = texts(controller.get().findViewById(R.id.pathLayout));
        // Only the last two crumbs are compared; the ones before them come from the storage path.
        assertEquals(List.of(" > Movies", " > Kids"), crumbs.subList(crumbs.size() - 2, crumbs.size()));

        LinearLayout path = controller.get().findViewById(R.id.pathLayout);
        TextView last = (TextView) ((LinearLayout) path.getChildAt(path.getChildCount() - 1)).getChildAt(0);
        // The last crumb's text must fit within the path scroll view's width.
        assertTrue(controller.get().findViewById(R.id.pathScrollView).getWidth() >= last.getPaint().measureText(last.getText().toString()));
        // Clicking the second-to-last crumb, Movies, lists that folder, whose only entry is Kids.
        path.getChildAt(path.getChildCount() - 2).performClick();
        run(300);
        assertEquals(List.of("Kids"), names());

        // Back from Movies lists the storage root.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(300);
        assertEquals(List.of("Movies"), names());

        new File(STORAGE, "new.mkv").createNewFile();
        // The refresh button picks up new.mkv, which was made after the listing.
        controller.get().findViewById(R.id.btnUpdate).performClick();
        run(300);
        assertEquals(List.of("Movies", "new.mkv"), names());

        open("Movies");
        // The storage button goes from inside Movies back to the root.
        controller.get().findViewById(R.id.btnStrage).performClick();
        run(300);
        assertEquals(List.of("Movies", "new.mkv"), names());
    }

    @Test
    public void searchListsMediaUnderTheRootsThenOnlyFilesMatchingTheKeyword() throws IOException {
        new File(STORAGE, "a/b").mkdirs();
        new File(STORAGE, "a/b/zqxAlpha.mkv").createNewFile();
        new File(STORAGE, "zqxBeta.pgmx").createNewFile();
        new File(STORAGE, "zqxGamma.txt").createNewFile();
        launch(null);

        // The first tap searches without asking for a keyword.
        controller.get().findViewById(R.id.btnSearch).performClick();
        run(1000);
        // The roots may hold more media than these files, so only containment is checked.
        assertTrue(names().containsAll(List.of("zqxAlpha.mkv", "zqxBeta.pgmx")));
        assertFalse(names().contains("zqxGamma.txt"));

        controller.get().findViewById(R.id.btnSearch).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // OK stays disabled until the keyword box has text.
        assertFalse(ok.isEnabled());
        ((EditText) dialog.findViewById(R.id.dialog_edittext)).setText("ALPHA");
        assertTrue(ok.isEnabled());
        ok.performClick();
        run(1000);
        // Matching ignores case: ALPHA finds zqxAlpha.mkv.
        assertTrue(names().contains("zqxAlpha.mkv"));
        assertFalse(names().contains("zqxBeta.pgmx"));
        assertEquals(List.of(" > Search results : ALPHA"), texts(controller.get().findViewById(R.id.pathLayout)));

        // The first back returns to the unfiltered results, and the second returns to the root
        // folder.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(1000);
        assertTrue(names().containsAll(List.of("zqxAlpha.mkv", "zqxBeta.pgmx")));

        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        run(300);
        assertEquals(List.of("a", "zqxBeta.pgmx"), names());

        // A search that fails part way can be started again.
        FileSearch search = new FileSearch();
        // A callback that throws on a path ends the search with that exception. The same
        // FileSearch then runs again with a null callback and returns only the matching file.
        assertThrows(IllegalStateException.class, () -> search.execute(List.of(STORAGE.getPath()), "", path -> {
            throw new IllegalStateException(path);
        }));
        assertEquals(List.of(new File(STORAGE, "zqxBeta.pgmx")), search.execute(List.of(STORAGE.getPath()), "zqxBeta", null));
    }

    @Test
    public void longPressOnAFileOffersPlayInfoAndDeleteWhichAsksFirst() throws IOException {
        File movie = copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        new File(STORAGE, "other.mkv").createNewFile();
        launch(null);

        ListView list = controller.get().findViewById(R.id.listView);
        shadowOf(list).findItemContainingText("movie.mkv").performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) items.add(menu.getListView().getItemAtPosition(i).toString());
        assertEquals(List.of("Play", "Info", "Delete"), items);

        // Item 2 is Delete, which asks first, so the file still exists until the positive button
        // is pressed.
        shadowOf(menu).clickOnItem(2);
        run(100);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete movie.mkv?", shadowOf(ask).getMessage().toString());
        assertTrue(movie.exists());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        assertFalse(movie.exists());
        // The list is refreshed after the deletion.
        assertEquals(List.of("other.mkv"), names());
    }

    private List<String> names() {
        ListView list = controller.get().findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        // Rows hold File objects; only their names are compared.
        for (int i = 0; i < list.getCount(); i++) names.add(((File) list.getItemAtPosition(i)).getName());
        return names;
    }
}
