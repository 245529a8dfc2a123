/*
 * Robolectric tests that call StorageScanner.scan on a temporary folder and read the returned
 * JSON. They cover how extensions are taken from file names, the cap of 100 on the largest-files
 * list, a scan cancelled from its own progress listener and then reused, and a symbolic link back
 * to the root. Scanners built with a null listener run without any progress callback.
 */
package org.ixvarex.diskanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageScannerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void extensionIsTheTextAfterTheLastDotInLowerCase() throws Exception {
        write("a.tar.gz", 4);
        write(".nomedia", 3);
        write("file.", 2);
        write("SONG.MP3", 1);
        // Extensions follow the last dot and are lowercased: "a.tar.gz" gives gz and "SONG.MP3"
        // gives mp3. A leading dot as in ".nomedia" or a trailing one as in "file." gives an empty
        // extension.
        JSONArray topFiles = new StorageScanner(null).scan(folder.getRoot()).getJSONArray("topFiles");
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < topFiles.length(); i++) {
            byName.put(topFiles.getJSONObject(i).getString("name"), topFiles.getJSONObject(i));
        }
        assertEquals("gz", byName.get("a.tar.gz").getString("extension"));
        assertEquals("", byName.get(".nomedia").getString("extension"));
        assertEquals("", byName.get("file.").getString("extension"));
        assertEquals("mp3", byName.get("SONG.MP3").getString("extension"));
        assertEquals("audio", byName.get("SONG.MP3").getString("category"));
    }

    @Test
    public void onlyThe100LargestFilesAreListed() throws Exception {
        // Sizes 1 to 101 bytes, so the 1-byte file is the one left off the list.
        for (int size = 1; size <= 101; size++) {
            write(size + ".bin", size);
        }
        JSONObject result = new StorageScanner(null).scan(folder.getRoot());
        JSONArray topFiles = result.getJSONArray("topFiles");
        assertEquals(100, topFiles.length());
        assertEquals(101, topFiles.getJSONObject(0).getLong("size"));
        assertEquals(2, topFiles.getJSONObject(99).getLong("size"));
        // The count of 101 shows extension stats cover every file, not only the 100 listed.
        assertEquals(101, result.getJSONArray("extensionStats").getJSONObject(0).getInt("count"));
    }

    @Test
    public void aCancelledScanReportsWhatItHadScanned() throws Exception {
        for (int i = 0; i < 250; i++) {
            write(i + ".txt", 1);
        }
        // One-element arrays let the lambda reach the scanner and a call counter, since captured
        // locals must be effectively final.
        StorageScanner[] scanner = new StorageScanner[1];
        int[] calls = new int[1];
        scanner[0] = new StorageScanner((itemsScanned, totalBytes, currentPath, elapsedMs) -> {
            if (calls[0]++ == 0) scanner[0].cancel();
        });
        JSONObject partial = scanner[0].scan(folder.getRoot());
        assertTrue(partial.getBoolean("cancelled"));
        assertEquals(200, partial.getLong("itemsScanned"));
        // The first progress call comes at 200 items, which include the root, so 199 one-byte
        // files had been added to the tree when cancel took effect.
        assertEquals(199, partial.getJSONObject("tree").getLong("size"));

        // The same scanner scans again without reporting a cancel, so the cancel from the first
        // run does not carry over, and all 250 bytes are counted.
        JSONObject again = scanner[0].scan(folder.getRoot());
        assertFalse(again.getBoolean("cancelled"));
        assertEquals(250, again.getJSONObject("tree").getLong("size"));
    }

    @Test
    public void aLinkBackToAnAncestorIsNotFollowed() throws Exception {
        File dir = folder.newFolder("dir");
        write("dir/a.txt", 5);
        // The link points from dir back to the root, making a cycle if followed.
        Files.createSymbolicLink(new File(dir, "loop").toPath(), folder.getRoot().toPath());
        JSONObject result = new StorageScanner(null).scan(folder.getRoot());
        // Four items are the root, dir, a.txt and the link itself, which is counted but not
        // entered, so only the 5 bytes of a.txt are added.
        assertEquals(4, result.getLong("itemsScanned"));
        assertEquals(5, result.getLong("totalBytes"));
    }

    private void write(String name, int size) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), new byte[size]);
    }
}
