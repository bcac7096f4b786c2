/*
 * Checks Playlist on its own, without a screen: how next and previous move through repeat, shuffle
 * and expand modes, a PlaylistStore cancelled before open, and PLS and M3U parsing in
 * PlaylistExpander. The list helper builds lists of remote items for the movement tests.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the radio lists rest on: moving through a list, the list file, fetched lists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static Playlist list(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "title");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://127.0.0.1:1/" + i;
            types[i] = "remote";
        }
        return expander.expand(files, files, files, types).toPlaylist();
    }

    @Test
    public void nextAndPreviousFollowRepeatAndAdvanceModes() {
        Playlist p = list(3);
        // On a new list a manual next lands on track 0.
        assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
        assertEquals(1, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(2, p.next(Playlist.AdvanceType.AUTOMATIC));
        // the list ends after its last track, but a manual next wraps
        assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
        // The automatic next that returned -1 left the current index on the last track.
        assertEquals(2, p.getCurrentIndex());
        assertEquals(0, p.next(Playlist.AdvanceType.MANUAL));
        // Without repeat, previous at track 0 stays at 0; with ALL_TRACKS it wraps to the last
        // track, 2, and an automatic next wraps back to 0.
        assertEquals(0, p.previous());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, p.previous());
        assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on an automatic next, yet a manual next still moves on.
        assertEquals(0, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(1, p.next(Playlist.AdvanceType.MANUAL));
        // With expandMode MANUAL an automatic next returns -1, and an empty list gives -1 even for
        // a manual next.
        p.expandMode = Playlist.ExpandMode.MANUAL;
        assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(-1, list(0).next(Playlist.AdvanceType.MANUAL));
    }

    @Test
    public void shufflePlaysEachTrackOncePerRoundAndGoesBackTheSameWay() {
        // Five tracks from track 2: four automatic nexts must give four unplayed indexes, then -1
        // ends the round; previous then walks path[3] back to path[0], the reverse order.
        Playlist p = list(5);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.setCurrentIndex(2);
        int[] path = new int[5];
        path[0] = 2;
        Set<Integer> seen = new HashSet<>();
        seen.add(2);
        for (int i = 1; i < 5; i++) {
            path[i] = p.next(Playlist.AdvanceType.AUTOMATIC);
            assertTrue("played twice: " + path[i], seen.add(path[i]));
        }
        assertEquals(-1, p.next(Playlist.AdvanceType.AUTOMATIC));
        for (int i = 3; i >= 0; i--)
            assertEquals(path[i], p.previous());
        // With ALL_TRACKS a fifth automatic next starts a new round instead of returning -1.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        for (int i = 0; i < 4; i++)
            assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC) >= 0);
        assertTrue(p.next(Playlist.AdvanceType.AUTOMATIC) >= 0);
    }

    /**
     * The file exists and holds a list, yet a store set to CANCELLED before open leaves timestamp
     * at 0, and read returns null without throwing.
     */
    @Test
    public void aStoreCancelledBeforeItOpensReadsNothingAndDoesNotThrow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        new Playlist.PlaylistStore(list(2)).write(context, "rules.json");
        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        cancelled.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        cancelled.open(context, "rules.json");
        assertEquals(0, cancelled.timestamp);
        assertNull(cancelled.read(context));
    }

    @Test
    public void expanderParsesPlsAndM3u() throws Exception {
        // Entries follow their number, not their place: File2 is written first but is item 1. Item
        // 0, with Length1=-1, is a live stream; item 1 has no title or description, so takes the
        // defaults Entry and Text, and resolves b.mp3 against the list's folder.
        List<AudioItem> pls = Playlist.PlaylistExpander.parse("\n[playlist]\r\nFile2=b.mp3\r\n"
                + "Length2=30\r\nFile1=http://host/live\r\nTitle1=Live\r\nLength1=-1\r\n"
                + "NumberOfEntries=2\r\n", "http://127.0.0.1:8754/lists/x.pls", "Entry", "Text");
        assertEquals(2, pls.size());
        assertEquals("http://host/live", pls.get(0).location);
        assertEquals("Live", pls.get(0).title);
        assertTrue(pls.get(0).type.isLiveStream());
        assertEquals("http://127.0.0.1:8754/lists/b.mp3", pls.get(1).location);
        assertEquals("Entry", pls.get(1).title);
        assertEquals(AudioItem.Type.REMOTE, pls.get(1).type);
        assertEquals("Text", pls.get(1).description);

        List<AudioItem> m3u = Playlist.PlaylistExpander.parse("#EXTM3U\n#EXTINF:120,Song\n"
                + "../files/song.mp3\n# note\n\nhttp://host/stream\n", "http://h/lists/y.m3u", "E", null);
        assertEquals(2, m3u.size());
        assertEquals("http://h/files/song.mp3", m3u.get(0).location);
        assertEquals("Song", m3u.get(0).title);
        assertTrue(m3u.get(0).isDownloadable());
        assertTrue(m3u.get(1).type.isLiveStream());
        assertEquals("E", m3u.get(1).title);
    }
}
