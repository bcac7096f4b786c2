package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mivorio.standin.ShoutcastRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules for a Shoutcast 7.html status line and the statuses of a failed lookup. */
@RunWith(RobolectricTestRunner.class)
public class ShoutcastLineTest {

    @Test
    public void readsTheSevenFieldsInsideTheBody() {
        StreamResult r = StreamResult.parse(
                "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY> 5, 1,7,20,4,96,A, B & C - Song \n</body></html>");
        assertEquals(5, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(7, r.peakListeners);
        assertEquals(20, r.maxListeners);
        assertEquals(4, r.uniqueListeners);
        assertEquals(96, r.bitrate);
        assertEquals("A, B & C - Song", r.getSongTitle());
        assertEquals("", StreamResult.parse("0,0,0,0,0,0,").getSongTitle());
        assertEquals(2, StreamResult.parse("2,1,3,4,5,6,x").currentListeners);
    }

    @Test
    public void rejectsShortGarbledAndNonNumericLines() {
        assertNull(StreamResult.parse("<html><body>1,1,2,3,4,128</body></html>"));
        assertNull(StreamResult.parse("<html><body></body></html>"));
        assertNull(StreamResult.parse("<html><body>Server busy, try again, later</body></html>"));
        assertNull(StreamResult.parse("<html><body>1,one,2,3,4,128,Song</body></html>"));
        assertNull(StreamResult.parse("<html><body>1,1,2,3,4,12.8,Song</body></html>"));
        assertNull(StreamResult.parse("<html><body"));
        assertNull(StreamResult.parse(null));
    }

    @Test
    public void failedLookupTellsWhy() throws Exception {
        Host.setUp();
        assertEquals(ShoutcastInfoTask.STATUS_UNREACHABLE, failure("http://127.0.0.1:9/"));
        ShoutcastRoutes.setStatusLine(ShoutcastRoutes.RADIO254201_PORT, "Server busy");
        try {
            assertEquals(ShoutcastInfoTask.STATUS_NO_STATUS_LINE, failure("http://127.0.0.1:8762/"));
        } finally {
            ShoutcastRoutes.reset();
        }
    }

    private static int failure(String streamUrl) {
        int[] status = {0};
        new ShoutcastInfoTask(new TrackInfoTask.ResolveCallback() {
            @Override
            public void onResolved(StreamResult result) {
                status[0] = 1;
            }

            @Override
            public void onFailure(String url, int why) {
                assertEquals(streamUrl, url);
                status[0] = why;
            }
        }).execute(streamUrl);
        Host.waitUntil("the lookup", 10_000, () -> status[0] != 0);
        return status[0];
    }
}
