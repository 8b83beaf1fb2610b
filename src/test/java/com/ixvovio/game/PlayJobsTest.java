/*
 * Plays games through the MIDlet that Phone starts once per JVM, changing game fields under the
 * game loop's lock so each change lands between two ticks, then waiting for the program's own
 * ticks to react. The private helpers at the end do the shared steps: play starts a fresh game on
 * the first board, started skips the level intro, pushChainToHole and gameOver force a lost life
 * or the end, press sends keys under the lock, and text joins a screen's lines for substring
 * checks. Saved games and score tables persist between tests, so play starts anew when a saved
 * game is offered.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Jobs 3 to 8: new game, play, level won, life lost and game over, high scores, saved game. */
public class PlayJobsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        start("ENABLE-CHEATS: true");
    }

    @Test
    public void newGameChoosesAReachedLevelThenInstructionsThenPlay() throws Exception {
        awaitState(1);
        // State 14 is the level list; it starts on the last board reached, so Right stays at index
        // 2, the third board.
        game().worldsReached = 2; // three boards reached, kept by the game's own save (no game in progress)
        game().saveState();
        choose(Strings.newGameText);
        assertEquals(14, midlet.currentState);
        key(RIGHT);
        assertEquals("no board past the last one reached", 2, game().selectedLevel);
        assertTrue(text().startsWith("<<" + Strings.levelLabel + " 3 " + Strings.worldNames[0]));
        key(LEFT);
        assertTrue(text().startsWith("<<" + Strings.levelLabel + " 2>> "));
        key(FIRE);
        assertEquals(Strings.instructionsTitle, title());
        key(FIRE);
        // Boards are shown from 1 but worldNo counts from 0, so the second board plays as world 1.
        assertEquals("the chosen board is played", 1, started().worldNo);
        quit();
    }

    @Test
    public void playAimsSwapsFiresAndMatchesThree() throws Exception {
        LevelGame g = play();
        BallTrack track = g.tracks[0];
        TrackCamera shooter = g.shooter;
        long shortest = Long.MAX_VALUE; // every frame takes 25 ms at least, however short its update
        Thread.sleep(100);
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(1)) {
            // elapsedTime is sampled every millisecond for 500 ms to catch the shortest frame.
            shortest = Math.min(shortest, game().elapsedTime);
        }
        assertTrue("a frame of " + shortest + " ms", shortest >= 25);
        synchronized (lock()) { // no power balls, no bonus coin: only the shot decides what vanishes
            Arrays.fill(g.levelParams, 22, 26, 0);
            g.levelParams[20] = Integer.MAX_VALUE;
            g.bonusSpot = -1;
        }
        int a0 = shooter.angle;
        // hold keeps the key down until the angle changes, then releases it.
        hold(LEFT, () -> shooter.angle != a0);
        // turn gives the signed change in degrees, from -180 to 179; for 350 to 10 it gives (10 -
        // 350 + 540) % 360 - 180 = 20.
        assertTrue("Left turns one way", turn(a0, shooter.angle) > 0);
        int a1 = shooter.angle;
        hold(RIGHT, () -> shooter.angle != a1);
        assertTrue("Right turns the other way", turn(a1, shooter.angle) < 0);

        MovingSprite car = shooter.carModel, next = shooter.nextModel;
        synchronized (lock()) {
            // The next ball gets a colour from the chain that differs from the loaded one.
            next.imageRow = otherColour(track, car.imageRow);
        }
        press(UP);
        await("Up swaps", 2, () -> shooter.carModel == next && shooter.nextModel == car);
        // Key codes 50 and 53 are the keypad's 2 and 5.
        press(50);
        await("2 swaps back", 2, () -> shooter.carModel == car && shooter.nextModel == next);

        await("chain rolled in", 10, () -> !g.repaintPending);
        // bestStats[1] counts removed balls, so three gone raises it by exactly 3.
        int joined = track.ballCount, gone = g.bestStats[1], score = g.score;
        synchronized (lock()) { // aim between two joined balls of the loaded colour, other colours around
            Vehicle low = nearestPair(track), high = Vehicle.getBehind(low, false);
            int c = car.imageRow, n = g.levelParams[7];
            // With c = 1 and n = 4 colours the four balls become 2, 1, 1, 3, so only the pair and
            // the shot make three.
            recolour(g, Vehicle.getAhead(low, false), (c + 1) % n);
            recolour(g, low, c);
            recolour(g, high, c);
            recolour(g, Vehicle.getBehind(high, false), (c + 2) % n);
            // atan2 takes x first, so angle 0 points down the screen; adding 360 before % 360
            // keeps it in 0 to 359.
            int angle = (int) Math.round(Math.toDegrees(Math.atan2((low.x + high.x) / 2 - TrackCamera.cameraX,
                    (low.y + high.y) / 2 - TrackCamera.cameraY)) + 360) % 360;
            // aimAngle holds the angle with 10 fractional bits, hence the shift; firing under the
            // same lock keeps aim and shot in one gap between ticks.
            g.aimAngle = angle << 10;
            shooter.setAngle(angle);
            key(FIRE);
        }
        await("the shot joins the chain", 5, () -> track.ballCount == joined + 1);
        await("three of a colour vanish", 5, () -> g.bestStats[1] == gone + 3);
        assertTrue(g.score > score);
        await("HUD score follows", 5, () -> g.scoreSnapshot == g.score);
        // Progress is the percentage of the way from scoreBaseline to bonusThreshold: baseline 0,
        // target 1000 and score 300 give 100 - 700 * 100 / 1000 = 30.
        int progress = 100 - (g.bonusThreshold - g.score) * 100 / (g.bonusThreshold - g.scoreBaseline);
        await("HUD progress bar follows", 5, () -> g.progressShown == progress && progress > 0);
        await("reloaded", 5, () -> shooter.phase == 0 && shooter.carModel != null);
        MovingSprite loaded = shooter.carModel;
        press(53);
        await("5 fires too", 2, () -> shooter.carModel != loaded);
        quit();
    }

    @Test
    public void levelWonClearsChainShowsSummaryThenNextLevel() throws Exception {
        LevelGame g = play();
        synchronized (lock()) {
            g.addScore(g.bonusThreshold - g.score, false); // the progress target
        }
        await("chain cleared", 10, () -> g.tracks[0].ballList.size == 0 && g.tracks[0].reserveList.size == 0);
        await("level summary", 20, () -> midlet.currentState == 44);
        assertEquals(Strings.levelCompleteTitle, title());
        // The summary's score line leaves out the time bonus and the points held before the level.
        int bonus = LevelGame.scaleForRatio(g.bestStats[0], g.levelParams[19]);
        String text = text();
        assertTrue(text, text.contains(Strings.scoreLabel + (g.score - bonus - g.scoreBaseline)));
        assertTrue(text, text.contains(Strings.timeLabel + minutes(g.bestStats[0])));
        assertTrue(text, text.contains(Strings.parTimeLabel + minutes(g.levelParams[19])));
        assertTrue(text, text.contains(bonus > 0 ? Strings.timeBonusLabel + bonus : Strings.noTimeBonusText));
        // Tips are wrapped on screen, so each is collapsed to one line before the endsWith check.
        assertTrue(text, Arrays.stream(Strings.levelTips).anyMatch(tip -> text.endsWith(oneLine(tip))));
        int score = g.score;
        key(FIRE);
        await("next level", 20, () -> g.levelNo == 1 && g.state == 4);
        assertEquals(score, g.score);
        quit();
    }

    @Test
    public void chainInTheHoleCostsALifeThenGameOver() throws Exception {
        LevelGame g = play();
        Device phone = DeviceFactory.getDevice();
        List<Object> vibrations = new Vector<>();
        // The proxy records each vibrate argument and forwards every call to the real device.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] {Device.class}, (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add(args[0]);
                    }
                    return method.invoke(phone, args);
                }));
        pushChainToHole(g);
        await("life lost", 5, () -> g.state == 2);
        // The game starts with three lives; losing one shows state 2 and then restarts the same
        // level in its intro, state 4.
        assertEquals(2, g.lives);
        assertEquals("the phone vibrates", Arrays.asList(1000), vibrations);
        await("level restarts", 20, () -> g.state == 4);
        assertEquals(0, g.levelNo);
        GameMIDletZUMA.soundPlayer.setVibrationEnabled(false);
        // With vibration off the game over adds no entry, so the list keeps its single 1000.
        gameOver(started());
        GameMIDletZUMA.soundPlayer.setVibrationEnabled(true);
        DeviceFactory.setDevice(phone);
        assertEquals("no vibration when it is off", 1, vibrations.size());
        assertEquals(Strings.gameOverTitle, title());
        assertTrue(text().contains(Strings.scoreLabel + "0 "));
        key(FIRE);
        // State 30 is the score table; a score of 0 skips the name form, state 29.
        assertEquals("no name asked for a score of 0", 30, midlet.currentState);
        key(FIRE);
        awaitState(1);
    }

    @Test
    public void highScoreAsksANameAndTablesAreKept() throws Exception {
        LevelGame g = play();
        synchronized (lock()) {
            g.addScore(1234, false);
        }
        gameOver(g);
        key(FIRE);
        assertEquals(29, midlet.currentState);
        await("name form", 5, () -> current() instanceof Form);
        TextField name = (TextField) ((Form) current()).get(0);
        assertEquals(3, name.getMaxSize());
        name.setString("ABC");
        // actionCommand is the command that submits the name form.
        midlet.commandAction(midlet.actionCommand, current());
        assertEquals(30, midlet.currentState);
        assertTrue(text().startsWith(Strings.allStagesText + ">> 1. ABC 1234 "));
        for (int board = 1; board <= 12; board++) {
            key(RIGHT);
            // Table 0 shows every stage, table t shows stageNames[t - 1]; the last one has no ">>"
            // after its name.
            assertTrue(text().startsWith("<<" + Strings.stageNames[board - 1] + (board < 12 ? ">> " : " ")));
        }
        key(RIGHT);
        assertEquals("13 boards", 12, game().scoreTable);
        key(LEFT);
        assertTrue(text().startsWith("<<" + Strings.stageNames[10] + ">> 1. XXX 0 "));
        // Record 2 of "s.dat" starts with the best entry of the table for all stages.
        DataInputStream record = GameScreen.openInputStream("s.dat", 2);
        assertEquals("ABC", record.readUTF());
        assertEquals(1234, record.readInt());
        key(FIRE);
        awaitState(1);
    }

    @Test
    public void savedGameCanBeContinuedThreeTimesOrStartedAnew() throws Exception {
        LevelGame g = play();
        synchronized (lock()) {
            g.addScore(500, false);
        }
        pushChainToHole(g); // the lost life saves the game
        await("restart", 20, () -> g.state == 4);
        quit();
        // Each continue takes one restore; the last one shows restoreNotice before the
        // instructions.
        for (int restores = 3; restores > 0; restores--) {
            choose(Strings.newGameText);
            assertEquals(11, midlet.currentState);
            choose(Strings.resumeOptions[0]);
            if (restores == 1) {
                assertEquals(Strings.restoreNotice, text());
                key(FIRE);
            }
            assertEquals(22, midlet.currentState);
            key(FIRE);
            started();
            assertEquals(2, g.lives);
            assertEquals(500, g.score);
            assertEquals(restores - 1, game().restoresLeft);
            quit();
        }
        choose(Strings.newGameText);
        assertEquals("no restore left", 14, midlet.currentState);
        key(FIRE);
        key(FIRE);
        // Losing a life saves this new game over the one whose restores are spent.
        pushChainToHole(started());
        await("restart", 20, () -> g.state == 4);
        quit();
        choose(Strings.newGameText);
        // Starting anew over a saved game shows newGameNotice before the level list.
        choose(Strings.resumeOptions[1]);
        assertEquals(Strings.newGameNotice, text());
        key(FIRE);
        assertEquals(14, midlet.currentState);
        key(RIGHT_SOFT);
        choose(Strings.newGameText);
        assertEquals("the saved game was replaced", 14, midlet.currentState);
        key(RIGHT_SOFT);
        awaitState(1);
    }

    /** From the main menu: New game (anew over a saved game), the first board, instructions, play. */
    private static LevelGame play() throws Exception {
        awaitState(1);
        choose(Strings.newGameText);
        // State 11 asks whether to continue a saved game; resumeOptions[1] starts anew, and Fire
        // passes its notice.
        if (midlet.currentState == 11) {
            choose(Strings.resumeOptions[1]);
            key(FIRE);
        }
        // Left until index 0 gives the first board; the two Fires pass the level list and the
        // instructions.
        while (game().selectedLevel > 0) {
            key(LEFT);
        }
        key(FIRE);
        key(FIRE);
        return started();
    }

    /** Waits for the level intro, skips it with Fire, and waits for play with a loaded shooter. */
    private static LevelGame started() throws Exception {
        GameScreen s = game();
        LevelGame g = s.gameState;
        // A running transition timer marks the level intro, which Fire skips.
        await("level intro", 20, () -> s.state == 2 && g.state == 4 && g.transition.timer > 0);
        press(FIRE);
        // Play counts only once the shooter has a next ball and is back in phase 0, ready to fire.
        await("play", 20, () -> g.state == 1 && g.shooter.nextModel != null && g.shooter.phase == 0);
        return g;
    }

    /** Puts the chain's front ball at the end of its path; the program's tick does the rest. */
    private static void pushChainToHole(LevelGame g) throws Exception {
        synchronized (lock()) {
            BallTrack track = g.tracks[0];
            // ballList.last is the chain's front ball; placing it at pathEnd lets the next tick
            // see the chain in the hole.
            track.placeBall(track.ballList.last.item, track.pathEnd);
        }
    }

    private static void gameOver(LevelGame g) throws Exception {
        synchronized (lock()) {
            // With one life left, the next lost life ends the game.
            g.lives = 1;
        }
        pushChainToHole(g);
        await("game over", 30, () -> midlet.currentState == 44);
    }

    private static void press(int code) throws Exception {
        synchronized (lock()) {
            // In play key presses and releases at once, so holding the lock makes both reach the
            // game within one gap between ticks.
            key(code);
        }
    }

    private static void hold(int code, Check until) throws Exception {
        // The key stays down while await polls, so the game keeps turning until the condition
        // holds.
        midlet.view.keyPressed(code);
        await("key held", 5, until);
        midlet.view.keyReleased(code);
    }

    private static int turn(int from, int to) {
        return (to - from + 540) % 360 - 180;
    }

    private static int otherColour(BallTrack track, int colour) {
        // Walks the chain from ballList.first through prev and returns the first colour unlike the
        // given one.
        for (ListNode n = track.ballList.first; n != null; n = n.prev) {
            if (n.item.imageRow != colour) {
                return n.item.imageRow;
            }
        }
        throw new AssertionError("a one-colour chain");
    }

    /** The lower ball of the joined pair, with neighbours on both sides, closest to the shooter. */
    private static Vehicle nearestPair(BallTrack track) {
        Vehicle best = null;
        long bestDistance = Long.MAX_VALUE;
        for (ListNode n = track.ballList.first; n != null; n = n.prev) {
            Vehicle high = Vehicle.getBehind(n.item, true);
            // A candidate needs a joined ball behind it and neighbours ahead of and behind the
            // pair, so the test can recolour four balls.
            if (high != null && Vehicle.getAhead(n.item, false) != null && Vehicle.getBehind(high, false) != null) {
                // Coordinates carry 10 fractional bits, so a square such as 122880 * 122880
                // exceeds an int; long keeps the distance exact.
                long dx = (n.item.x + high.x) / 2 - TrackCamera.cameraX, dy = (n.item.y + high.y) / 2 - TrackCamera.cameraY;
                if (dx * dx + dy * dy < bestDistance) {
                    bestDistance = dx * dx + dy * dy;
                    best = n.item;
                }
            }
        }
        return best;
    }

    private static void recolour(LevelGame g, Vehicle ball, int colour) {
        // trackColor sees the ball leave with its old colour and come back with the new one.
        g.trackColor(ball, false);
        ball.imageRow = colour;
        g.trackColor(ball, true);
    }

    /** The text screen's lines joined again on one line. */
    private static String text() throws Exception {
        // Joining with spaces and collapsing whitespace makes wrapped lines compare as one string.
        return oneLine(String.join(" ", lines()));
    }

    private static String oneLine(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    private static String minutes(int seconds) {
        // Formats seconds as m:ss; 125 gives "2:05".
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60;
    }
}
