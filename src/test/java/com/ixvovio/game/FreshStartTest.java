package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The start's branches on a fresh phone: a record-store entry whose store was never installed, a
 * phone pause that lands inside the intro's step to the next image, and the shooter's first aim.
 */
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

    @Test
    public void phonePauseInsideAnIntroStepThenResumeReplaysTheIntro() throws Exception {
        await("the first intro image", 20, () -> midlet.view.state == 1 && midlet.introStep == 0);
        // pauseApp's first step lands just before the intro moves on, its second inside that step
        midlet.isPaused = true;
        await("the step to the next image", 10, () -> midlet.introStep == 1);
        assertTrue("pauseApp returns", returns(midlet::pauseApp));
        assertTrue(GameCanvas.isPaused());
        assertTrue("startApp returns", returns(midlet::startApp));
        assertEquals("the intro starts again from its first image", 0, midlet.introStep);
        awaitState(1);
        assertEquals(3, midlet.introStep);
    }

    @Test
    public void newShooterDrawsItsMarkerAheadAtAngleZero() throws Exception {
        await("the game", 20, () -> game() != null);
        TrackCamera shooter = new TrackCamera(game()); // as the first game builds it, at angle 0
        shooter.setPosition(120 << 10, 160 << 10);
        assertEquals("50 px below the shooter", (160 + 50) << 10, field(shooter, "markerY"));
        assertEquals(120 << 10, field(shooter, "markerX"));
    }

    private static boolean returns(Runnable call) throws InterruptedException {
        Thread t = new Thread(call);
        t.setDaemon(true);
        t.start();
        t.join(5000);
        return !t.isAlive();
    }
}
