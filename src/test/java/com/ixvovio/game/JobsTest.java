/*
 * Drives the one running MIDlet, started by Phone with cheats on, through each menu job: loading
 * and intro, menu keys, help, the pause menu and a phone pause, level summaries, practice, stage
 * play and the cheat keys. Every test expects to begin on the main menu, state 1, and the @After
 * step brings it back there, quitting first if play (state 24) is still on screen. All tests share
 * one game, so they read its live fields rather than resetting it.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ResourceLoader;

/** One short test for each menu job the program offers, driven through the running MIDlet. */
public class JobsTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // Phone builds the MIDlet only when none exists yet in this JVM, so this JAD line is
        // applied only if this class starts the phone first.
        start("ENABLE-CHEATS: true");
        awaitState(1);
    }

    /** Each test ends back at the main menu, quitting a game it started. */
    @After
    public void backToMainMenu() throws Exception {
        // Quitting from play goes through the Menu soft key, the pause menu and the Yes of the
        // confirm screen.
        if (midlet.currentState == 24) {
            quit();
        }
        awaitState(1);
    }

    @Test
    public void startShowsLoadingIntroAndMainMenu() throws Exception {
        // startPhone has already waited for the main menu, so loading must have counted every
        // resource by now.
        assertEquals(ResourceLoader.progress.total, ResourceLoader.progress.loaded);
        assertEquals("all three intro images shown", 3, midlet.introStep);
        await("the menu on screen", 10, () -> current() == menu());
        assertEquals(Strings.mainMenuTitle, title());
    }

    @Test
    public void menusMoveWithUpDownAndChooseWithFireOrSoftKeys() throws Exception {
        assertEquals(Strings.mainMenuItems[0], menu().getCurrentLine());
        key(DOWN);
        key(DOWN);
        assertEquals(Strings.mainMenuItems[2], menu().getCurrentLine());
        key(UP);
        assertEquals(Strings.mainMenuItems[1], menu().getCurrentLine());
        // choose steps down up to 16 times and then up, so it finds About wherever it sits in the
        // list.
        choose(Strings.aboutTitle);
        awaitState(9);
        assertEquals(Strings.aboutTitle, title());
        // The screen wraps the text into lines, so only the first line is checked, as a prefix of
        // the whole text.
        assertTrue(Strings.aboutText.startsWith(lines()[0]));
        key(LEFT_SOFT);
        awaitState(1);
        // the right soft key of the main menu is Exit, which asks first; "no" stays
        key(RIGHT_SOFT);
        // State 0 is the confirm screen; choosing confirmOptions[0] leaves the main menu in place
        // for @After.
        awaitState(0);
        assertEquals(Strings.confirmTitle, title());
        choose(Strings.confirmOptions[0]);
    }

    @Test
    public void helpShowsItsTopicsAndTexts() throws Exception {
        choose(Strings.helpTitle);
        // State 66 is the topic list and 67 a topic's text; Down then Fire opens topic 1, and the
        // right soft key steps back once to the list and once to the main menu.
        awaitState(66);
        assertArrayEquals(Strings.helpTopics, lines());
        key(DOWN);
        key(FIRE);
        awaitState(67);
        assertEquals(Strings.helpTopics[1], title());
        assertTrue(Strings.helpTexts[1].startsWith(lines()[0]));
        key(RIGHT_SOFT);
        awaitState(66);
        key(RIGHT_SOFT);
    }

    @Test
    public void pauseMenuAndPhonePauseStopAndResumePlay() throws Exception {
        // A pick of 0 takes the first entry of the level list; play then passes the instructions
        // (state 22) and waits for play.
        LevelGame level = play(Strings.newGameText, 0);
        key(LEFT_SOFT);
        awaitState(25);
        assertTrue(GameCanvas.isPaused());
        assertArrayEquals(Strings.pauseMenuItems, lines());
        choose(Strings.instructionsTitle);
        awaitState(22);
        assertTrue(Strings.instructionsText.startsWith(lines()[0]));
        key(FIRE);
        awaitState(25);
        choose(Strings.resumeText);
        awaitState(24);
        assertFalse(GameCanvas.isPaused());
        int ticks = level.elapsedTicks;
        await("play goes on", 10, () -> level.elapsedTicks > ticks);

        // pauseApp is called as the phone would call it; it shows the pause menu, and startApp
        // alone does not resume, which is why Resume is chosen after it.
        midlet.pauseApp();
        awaitState(25);
        int frozen = level.elapsedTicks;
        Thread.sleep(300);
        assertEquals("no tick while paused", frozen, level.elapsedTicks);
        midlet.startApp();
        choose(Strings.resumeText);
        await("play resumes", 10, () -> level.elapsedTicks > frozen);
    }

    @Test
    public void phonePauseOnALevelSummaryKeepsIt() throws Exception {
        LevelGame level = play(Strings.newGameText, 0);
        synchronized (lock()) {
            // Raising the score exactly to bonusThreshold ends the level; doing it under the lock
            // lands it between two ticks.
            level.addScore(level.bonusThreshold - level.score, false);
        }
        awaitState(44);
        midlet.pauseApp();
        midlet.startApp();
        assertEquals("the summary stays", 44, midlet.currentState);
        key(FIRE);
        await("next level plays", 30, () -> level.levelNo == 1 && level.state == 1);
    }

    @Test
    public void practicePlaysLevelAfterLevelInOneRun() throws Exception {
        // Picks 2 and 1 mean two Downs and Fire on the first list, then one Down and Fire on the
        // second, which gives the third stage's board.
        LevelGame level = play(Strings.practiceText, 2, 1);
        assertTrue(level.practiceMode);
        assertEquals("third stage's board", 3, level.levelHeader[0]);
        int levelNo = level.levelNo;
        synchronized (lock()) {
            level.addScore(level.bonusThreshold - level.score, false);
        }
        // In practice the next level follows without a summary screen, so the MIDlet stays in
        // play.
        await("next level", 20, () -> level.levelNo == levelNo + 1);
        assertEquals("the run goes on in play", 1, level.state);
        assertEquals(24, midlet.currentState);
    }

    @Test
    public void playStageRunsTheStagesLevels() throws Exception {
        LevelGame level = play(Strings.playStageText, 1, 0);
        assertFalse(level.practiceMode);
        assertEquals(2, level.levelHeader[0]);
        int levelNo = level.levelNo;
        synchronized (lock()) {
            level.addScore(level.bonusThreshold - level.score, false);
        }
        awaitState(44);
        assertEquals("level summary", 8, game().state);
        assertEquals(Strings.levelCompleteTitle, title());
        key(FIRE);
        await("next level plays", 30, () -> level.levelNo == levelNo + 1 && level.state == 1);
        // Stage play keeps the same board for the next level.
        assertEquals(2, level.levelHeader[0]);
    }

    @Test
    public void cheatKeysFinishTheLevelOrJumpToTheLast() throws Exception {
        LevelGame level = play(Strings.newGameText, 0);
        assertTrue(GameMIDletZUMA.cheatsEnabled);
        // levelInfo[1] is the temple's level count, so minus one is the index of its last level.
        int last = ((int[]) field(level, "levelInfo"))[1] - 1;
        // '#' jumps to the last level and '*' finishes the current one; each ends on the summary,
        // state 44, and Fire leaves it.
        key('#');
        await("last level of the temple", 10, () -> level.levelNo == last);
        awaitState(44);
        assertEquals("level summary", 8, game().state);
        key(FIRE);
        await("next world", 30, () -> level.worldNo == 1 && level.levelNo == 0 && level.state == 1);
        key('*');
        awaitState(44);
        assertEquals("level summary", 8, game().state);
        key(FIRE);
    }
}
