/*
 * Checks the rules of AudioCacheMap on its own, with no service running. The tests cover how
 * generateFilename derives and numbers names, how getPath resolves a key to a file in the map's
 * directory, and how merge reconciles two maps. Each test builds its maps directly and writes real
 * files only where a rule depends on what is on disk.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules of AudioCacheMap: file names in the cache directory, paths and merging. */
@RunWith(RobolectricTestRunner.class)
public class CacheMapRulesTest {

    @Test
    public void generateFilenameTakesTheLastSegmentAndNumbersNamesInUse() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The expected names show that the query and fragment are dropped, that a space or a
        // parenthesis becomes '_', and that a URL whose last segment is empty gets "audio".
        assertEquals("show.wav", map.generateFilename("http://h/a/show.wav?x=1#top"));
        assertEquals("my_show_1_.mp3", map.generateFilename("http://h/my show(1).mp3"));
        assertEquals("audio", map.generateFilename("http://h/"));

        map.setFilename("http://h/a/show.wav", "show.wav");
        // A key that already holds a name gets it back. Another URL with the same last segment is
        // numbered "show-1.wav", and once a file of that name exists on disk, the next one is
        // "show-2.wav".
        assertEquals("show.wav", map.generateFilename("http://h/a/show.wav"));
        assertEquals("show-1.wav", map.generateFilename("http://other/show.wav"));
        File dir = new File(map.getDirectory());
        dir.mkdirs();
        assertTrue(new File(dir, "show-1.wav").createNewFile());
        assertEquals("show-2.wav", map.generateFilename("http://other/show.wav"));

        // A known key is joined to the directory, an unknown text that is not a URL is taken as a
        // file name, and an unknown URL gives "".
        assertEquals(new File(dir, "show.wav").getAbsolutePath(), map.getPath("http://h/a/show.wav"));
        assertEquals(new File(dir, "x.wav").getAbsolutePath(), map.getPath("x.wav"));
        assertEquals("", map.getPath("http://h/unknown.wav"));
    }

    @Test
    public void mergeTakesTheNewerItemsButKeepsDownloadsAndDeletesAReplacedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // The listener records the key and success of each file deletion that merge makes, so the
        // later check proves that only b's old file was removed.
        AudioCacheMap mine = new AudioCacheMap((key, path, success) -> deleted.add(key + " " + success));
        AudioCacheMap theirs = new AudioCacheMap(null);
        // There are four cases: a is downloaded here but only queued there, b is downloaded on
        // both sides under different names, c has a different status on each side, and d exists
        // only there.
        mine.recordDownload("a", "a.wav");
        theirs.setStatus("a", CacheItem.CacheItemStatus.QUEUED);
        mine.recordDownload("b", "b.wav");
        theirs.recordDownload("b", "b-1.wav");
        mine.setStatus("c", CacheItem.CacheItemStatus.ERROR);
        theirs.setStatus("c", CacheItem.CacheItemStatus.QUEUED);
        theirs.setStatus("d", CacheItem.CacheItemStatus.PAUSED);
        File b = new File(mine.getPath("b"));
        b.getParentFile().mkdirs();
        assertTrue(b.createNewFile());

        // After the merge, a keeps its download and file name, b takes the other side's name and
        // its old file is deleted, and c and d take the other side's statuses.
        mine.merge(theirs);
        assertTrue(mine.isDownloaded("a"));
        assertEquals("a.wav", mine.getItem("a").fileName);
        assertEquals("b-1.wav", mine.getItem("b").fileName);
        assertFalse(b.exists());
        assertEquals(Collections.singletonList("b true"), deleted);
        assertEquals(CacheItem.CacheItemStatus.QUEUED, mine.getStatus("c"));
        assertEquals(CacheItem.CacheItemStatus.PAUSED, mine.getStatus("d"));
    }
}
