/*
 * Checks StreamResult.parse on a Shoutcast status line: six numbers then the song title, read from
 * inside the page body or from a bare line. Lines with too few fields, a non-numeric number, an
 * unclosed tag or null give null.
 */
package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules for a Shoutcast 7.html status line. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastLineTest {

    @Test
    public void readsTheSevenFieldsInsideTheBody() {
        // The title keeps its own commas and loses surrounding spaces, giving "A, B & C - Song".
        StreamResult r = StreamResult.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY> 5, 1,7,20,4,96,A, B & C - Song \n</body></html>");
        assertEquals(5, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(7, r.peakListeners);
        assertEquals(20, r.maxListeners);
        assertEquals(4, r.uniqueListeners);
        assertEquals(96, r.bitrate);
        assertEquals("A, B & C - Song", r.getSongTitle());
        // An empty seventh field gives an empty title, not null.
        assertEquals("", StreamResult.parse("0,0,0,0,0,0,").getSongTitle());
        assertEquals(2, StreamResult.parse("2,1,3,4,5,6,x").currentListeners);
    }

    @Test
    public void rejectsShortGarbledAndNonNumericLines() {
        assertNull(StreamResult.parse("<html><body>1,1,2,3,4,128</body></html>"));
        assertNull(StreamResult.parse("<html><body>1,one,2,3,4,128,Song</body></html>"));
        assertNull(StreamResult.parse("<html><body"));
        assertNull(StreamResult.parse(null));
    }
}
