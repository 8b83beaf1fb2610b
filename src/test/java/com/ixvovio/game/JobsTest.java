package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ResourceLoader;

/** One short test for each job the program offers, driven through the running MIDlet. */
public class JobsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start("ENABLE-CHEATS: true");
    }

    @Test
    public void startShowsLoadingIntroAndMainMenu() throws Exception {
        awaitState(1);
        assertEquals(ResourceLoader.progress.total, ResourceLoader.progress.loaded);
        assertEquals("all three intro images shown", 3, midlet.counter);
        assertSame(menu(), current());
        assertEquals(Strings.mainMenuItems[0], menu().getCurrentLine());
    }
}
