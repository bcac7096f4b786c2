package com.mivorio.dev183678.app175554;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GDebugTest {
    @Test
    public void fd() throws Exception {
        android.content.res.AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Radio254201/radio_playlist_928533_820259_254201/station_id.wav");
        System.err.println("GDBG " + afd + " " + afd.getStartOffset() + " " + afd.getLength());
    }
}
