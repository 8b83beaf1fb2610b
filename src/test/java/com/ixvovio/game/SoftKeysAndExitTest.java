package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** JAD_SK_PLACEMENT swaps the soft keys; Exit from the main menu asks, then ends the MIDlet. */
public class SoftKeysAndExitTest {

    @Test
    public void swappedSoftKeysAndExitWithConfirmation() throws Exception {
        start("JAD_SK_PLACEMENT: 1");
        awaitState(1);
        assertEquals(1, GameMIDletZUMA.skPlacement);
        // Exit sits on the left soft key now
        key(LEFT_SOFT);
        awaitState(0);
        assertEquals(Strings.confirmTitle, title());
        choose(Strings.confirmOptions[1]);
        assertNull("the MIDlet is destroyed", midlet.view);
        assertNull(field(GameMIDletZUMA.class, "instance"));
    }
}
