package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.FixedMath;

/**
 * The scoring rules of play, called on the running level's own objects: a level is started through
 * the menus and paused, then a chain is laid on its track with the program's own methods.
 */
public class ScoringRulesTest {
    static final int U = 1024; // one path point

    @BeforeClass
    public static void startLevel() throws Exception {
        start("ENABLE-CHEATS: true");
        awaitState(1);
        play(Strings.newGameText, 0);
    }

    @Test
    public void threeOfAColourVanishAndScoreTwoDoNot() throws Exception {
        LevelGame g = paused();
        Vehicle[] c = lay(new int[] {200, 215, 230, 245, 260}, 0, 1, 1, 1, 2);
        int score = g.score;
        assertTrue(track().resolveMatch(c[2]));
        assertEquals("3 balls at 10 each", score + 30, g.score);
        assertDying(c, false, true, true, true, false);

        c = lay(new int[] {200, 215, 230, 245}, 0, 1, 1, 2);
        score = g.score;
        assertFalse(track().resolveMatch(c[1]));
        assertEquals(score, g.score);
        assertDying(c, false, false, false, false);

        // the third ball of the colour stands apart, past a gap: the run is only two
        c = lay(new int[] {200, 215, 250}, 1, 1, 1);
        assertFalse(track().resolveMatch(c[1]));
        assertEquals(score, g.score);
        assertDying(c, false, false, false);
    }

    @Test
    public void comboAddsHundredPerLevelAndChainOfFiveShotsAddsBonus() throws Exception {
        LevelGame g = paused();
        int combos = g.bestStats[4];
        // combo level 1: the ball behind a closed gap, as the game marks it when a match leaves
        // one colour on both sides
        assertEquals("combo level 1: 3*10 + 100", 130, matchScore(1, 0));
        assertEquals(combos + 1, g.bestStats[4]);
        assertEquals("fourth shot in a row: no chain bonus yet", 30, matchScore(0, 4));
        assertEquals("fifth shot in a row: +100", 130, matchScore(0, 5));
        int roundCombo = g.roundCombo;
        assertEquals("seventh shot in a row: +100 + 2*10", 150, matchScore(0, 7));
        assertEquals(roundCombo + 120, g.roundCombo);
        assertEquals("a combo takes the place of the chain bonus", 130, matchScore(1, 7));
    }

    @Test
    public void shotThroughGapsEarnsGapPoints() throws Exception {
        LevelGame g = paused();
        int off = BallTrack.scoreOffset, range = g.gapScoreRange, gaps = g.bestStats[3];
        // points fall from 500 for a gap up to scoreOffset to 0 at scoreOffset + gapScoreRange
        assertEquals(30 + 500, shootThroughGaps(off));
        assertEquals(gaps + 1, g.bestStats[3]);
        // 3/5 and 4/5 of the way down: the narrower gap decides (200), times the 2 gaps passed
        assertEquals(30 + 2 * 200, shootThroughGaps(off + range * 3 / 5, off + range * 4 / 5));
    }

    @Test
    public void extraLifeEvery50000Points() throws Exception {
        LevelGame g = paused();
        g.score = 49990;
        int lives = g.lives, shown = g.scoreSnapshot;
        g.addScore(9, true);
        assertEquals(lives, g.lives);
        g.addScore(1, true);
        assertEquals("50000 reached", lives + 1, g.lives);
        assertEquals("the HUD score is left for the label", shown, g.scoreSnapshot);
        g.addScore(-50000, false);
        assertEquals(50000, g.score);
        g.addScore(100000, false);
        assertEquals("two more marks passed", lives + 3, g.lives);
        assertEquals(150000, g.scoreSnapshot);
        g.practiceMode = true;
        g.addScore(50000, false);
        g.practiceMode = false;
        assertEquals("no extra life in practice", lives + 3, g.lives);
    }

    @Test
    public void powerBallsBombSlowAimAndReverse() throws Exception {
        LevelGame g = paused();
        BallTrack t = track();
        // the bomb takes the balls within its blast with it, not those farther off
        Vehicle[] c = lay(new int[] {150, 215, 230, 245, 310}, 0, 1, 2, 3, 4);
        Vehicle.queueEffect(c[2], (byte) 0, false);
        t.destroyBall(c[2]);
        assertDying(c, false, true, true, true, false);

        t.slowdownTimer = t.stunTimer = g.bonusTicks = 0;
        c = lay(new int[] {200, 260, 320}, 0, 1, 2);
        for (int power = 1; power <= 3; power++) {
            Vehicle.queueEffect(c[power - 1], (byte) power, false);
            t.destroyBall(c[power - 1]);
        }
        assertEquals("slow", 800, t.slowdownTimer);
        assertEquals("aim", 2000, g.bonusTicks);
        assertEquals("reverse", 150, t.stunTimer);
    }

    @Test
    public void overtimeParametersComeWhenAFrameStepsPastTheirMark() throws Exception {
        LevelGame g = paused();
        int score = g.score;
        synchronized (lock()) {
            g.score = g.bonusThreshold + 1; // past the target of an overtime level...
            g.hintTimer = g.elapsedTicks - 2998; // ...2998 ticks ago
            g.levelParams[22] = 0;
            game().elapsedTime = 60; // one frame of six logic steps
            game().tick();
            g.score = score;
        }
        assertEquals("overtime parameters set", 500, g.levelParams[22]);
    }

    @Test
    public void vectorSetKeepsZAndCrossFollowsTheRightHandRule() {
        int[] x = FixedMath.set(new int[3], 1024, 0, 0);
        int[] y = FixedMath.set(new int[3], 0, 1024, 0);
        int[] z = FixedMath.set(new int[3], 0, 0, 1024);
        assertEquals(1024, z[2]);
        assertArrayEquals(x, FixedMath.cross(new int[3], y, z));
        assertArrayEquals(y, FixedMath.cross(new int[3], z, x));
        assertArrayEquals(z, FixedMath.cross(new int[3], x, y));
    }

    @Test
    public void timeBonusWithinParTimeOnly() throws Exception {
        assertEquals(25100, LevelGame.scaleForRatio(0, 60));
        assertEquals(12600, LevelGame.scaleForRatio(30, 60));
        assertEquals(100, LevelGame.scaleForRatio(60, 60));
        assertEquals(0, LevelGame.scaleForRatio(61, 60));
    }

    /** Lays A B B B C, gives the middle ball the combo level, sets the shots-in-a-row count. */
    private static int matchScore(int combo, int shotsInARow) throws Exception {
        LevelGame g = game().gameState;
        Vehicle[] c = lay(new int[] {200, 215, 230, 245, 260}, 0, 1, 1, 1, 2);
        Vehicle.setCombo(c[2], combo, 0);
        g.shotsInARow = shotsInARow;
        int score = g.score;
        assertTrue(track().resolveMatch(c[2]));
        return g.score - score;
    }

    /**
     * Lays A B B, then a ball above each gap; a B shot crosses the path in each gap (every 15th
     * path point from 1 is a crossing point), then hits the top B and merges. Returns the points.
     */
    private static int shootThroughGaps(int... gaps) throws Exception {
        int[] at = new int[3 + gaps.length];
        int[] colours = new int[at.length];
        at[0] = 200 * U;
        at[1] = 215 * U;
        at[2] = 230 * U;
        colours[1] = colours[2] = 1;
        for (int i = 0; i < gaps.length; i++) {
            at[3 + i] = at[2 + i] + gaps[i];
            colours[3 + i] = 2 + i;
        }
        BallTrack t = track();
        layAt(at, colours);
        MovingSprite shot = game().allocBullet();
        shot.imageRow = 1;
        for (int i = 0; i < gaps.length; i++) {
            int point = (at[2 + i] + 20 * U) / (15 * U) * 15 + 1; // a crossing point inside the gap
            assertTrue(point * U < at[3 + i]);
            t.placeBall(shot, point * U);
            assertTrue("gap recorded", t.assignPathTarget(shot));
        }
        t.placeBall(shot, at[2]);
        assertTrue("the shot hits the chain", t.seekTarget(shot));
        int score = game().gameState.score;
        for (int i = 0; i < 100 && t.shotList.size > 0; i++) {
            t.updateSprites();
        }
        assertEquals("the shot joined the chain", 0, t.shotList.size);
        assertEquals("a matching shot counts one in a row", 1, game().gameState.shotsInARow);
        return game().gameState.score - score;
    }

    private static Vehicle[] lay(int[] points, int... colours) throws Exception {
        int[] at = new int[points.length];
        for (int i = 0; i < at.length; i++) {
            at[i] = points[i] * U;
        }
        return layAt(at, colours);
    }

    /** Clears the track and lays balls at these headings, back to front; touching balls join. */
    private static Vehicle[] layAt(int[] at, int[] colours) throws Exception {
        BallTrack t = track();
        t.clear();
        game().gameState.shotsInARow = 0; // no shots in a row before
        Vehicle[] balls = new Vehicle[at.length];
        for (int i = 0; i < at.length; i++) {
            balls[i] = game().allocBubble();
            balls[i].imageRow = colours[i];
            t.placeBall(balls[i], at[i]);
            Vehicle.stepBackward(balls[i], t.ballList);
            game().gameState.trackColor(balls[i], true);
            Vehicle.updateCollision(balls[i], 2560); // the reach the game gives a joining ball
        }
        return balls;
    }

    private static void assertDying(Vehicle[] balls, boolean... dying) {
        for (int i = 0; i < balls.length; i++) {
            assertEquals("ball " + i + " dying", dying[i], balls[i].state > 0);
        }
    }

    private static BallTrack track() throws Exception {
        return game().gameState.tracks[0];
    }

    /** Pauses play through the Menu soft key, so the level's loop stops, and returns the level. */
    private static LevelGame paused() throws Exception {
        if (midlet.currentState == 44) {
            key(FIRE); // a level summary left open: on to the next level
        }
        if (midlet.currentState != 25) {
            await("play", 30, () -> current() instanceof GameCanvas && game().gameState.state == 1);
            key(LEFT_SOFT);
            awaitState(25);
        }
        synchronized (lock()) {
            return game().gameState; // the loop's last pass has ended
        }
    }
}
