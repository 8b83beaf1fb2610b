package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start's branches on a fresh phone: a record-store entry whose store was never installed. */
public class FreshStartTest {

    @BeforeClass
    public static void startWithAnUninstalledStoreEntry() throws Exception {
        Strings.RESOURCE_FLAGS[64] = 1; // data id 0 in store "res5", without flag 16: not installed
        start();
    }

    @Test
    public void loadingEndsDespiteAnUninstalledStoreEntry() throws Exception {
        await("the intro after loading", 20, () -> midlet.view.state == 1 || midlet.currentState == 1);
    }
}
