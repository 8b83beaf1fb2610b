package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** The start's error path: a resource that fails to load shows the error screen, and its Exit ends the MIDlet. */
public class StartErrorTest {

    @Test
    public void failedLoadShowsErrorScreenWithExit() throws Exception {
        // a resource table that counts one palette more than it has flags for breaks the preload
        Strings.RESOURCE_COUNTS[6]++;
        start();
        awaitState(35);
        assertEquals(Strings.noticeTitle, title());
        assertTrue(Strings.unknownErrorText.startsWith(lines()[0]));
        assertSame(field(midlet, "backCommand"), field(midlet.view, "softKeyRight"));
        key(RIGHT_SOFT);
        assertNull("Exit ends the MIDlet", midlet.view);
        assertNull(field(GameMIDletZUMA.class, "instance"));
    }
}
