package jp.ellavik.pgmxplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FilerTest extends AppTestBase {

    @Test
    public void startListsFoldersAndMediaFilesOfTheStorageRoot() throws IOException {
        new File(STORAGE, "Movies").mkdir();
        copyResource("media/movie.mkv", new File(STORAGE, "movie.mkv"));
        new File(STORAGE, "disc.pgmx").createNewFile();
        new File(STORAGE, "notes.txt").createNewFile();

        PlayPgmxActivity activity = launch(null);

        assertTrue(shown() instanceof FilerFragment);
        ListView list = activity.findViewById(R.id.listView);
        List<String> texts = texts(list);
        assertTrue(texts.toString(), texts.contains("Movies") && texts.contains("movie.mkv") && texts.contains("disc.pgmx"));
        assertEquals(3, list.getAdapter().getCount());
    }
}
