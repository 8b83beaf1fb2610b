/*
 * Drives the running MIDlet through the Phone helpers and checks the rules its stored data keeps,
 * reading and writing private fields by reflection where no accessor exists. The checks cover
 * several areas: score tables place a tie below equal scores and survive a reload, and a saved
 * game reads back. Path records sample to evenly spaced points, archive entries are found by id,
 * palettes recolour the ball frames, and record ids run without gaps. Option toggles land in
 * record 3 of "s.dat". The phone is started once for the class, and each test that changes screens
 * waits for state 1 again, so later tests start from the main menu.
 */
package com.ixvovio.game;

import static com.ixvovio.game.Phone.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ResourceLoader;
import unnamed.SoundPlayer;

/** The rules the jobs rest on (records, palettes, scores, options), checked on the running MIDlet. */
public class RecordRulesTest {

    /** The path ids the 13 map headers name; they map onto path records 14..27. */
    private static final int[] PATH_IDS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 19, 29, 39, 49, 59};

    /**
     * Runs once before any test; awaitState(1) blocks until the MIDlet reaches state 1, the menu
     * every test starts from.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        start();
        awaitState(1);
    }

    @Test
    public void newScoreGoesBelowEqualScoresAndTableIsStored() throws Exception {
        String[][] names = (String[][]) field(midlet, "scoreNames");
        int[][] values = (int[][]) field(midlet, "scoreValues");
        names[4] = new String[] {"AAA", "BBB", "CCC", "DDD", "EEE"};
        values[4] = new int[] {900, 700, 500, 300, 100};
        // 500 ties CCC, so TIE goes after CCC and ahead of DDD, and EEE (100) drops off the
        // five-slot table.
        enterName(4, 500, "TIE");
        assertArrayEquals(new String[] {"AAA", "BBB", "CCC", "TIE", "DDD"}, names[4]);
        assertArrayEquals(new int[] {900, 700, 500, 500, 300}, values[4]);
        // 1000 beats every entry, so TOP goes first and DDD (300) falls off the end.
        enterName(4, 1000, "TOP");
        assertArrayEquals(new String[] {"TOP", "AAA", "BBB", "CCC", "TIE"}, names[4]);
        assertArrayEquals(new int[] {1000, 900, 700, 500, 500}, values[4]);

        // the tables read back from the record store are the ones shown
        set(midlet, "scoreNames", new String[13][5]);
        set(midlet, "scoreValues", new int[13][5]);
        // The fields now hold blank tables while names and values still point at the filled
        // arrays, so equality can only come from what loadScores read out of the record store.
        call(midlet, "loadScores");
        assertArrayEquals(names, (String[][]) field(midlet, "scoreNames"));
        assertArrayEquals(values, (int[][]) field(midlet, "scoreValues"));
    }

    @Test
    public void savedGameReadsBackAndClearedSaveIsNoGame() throws Exception {
        GameScreen game = game();
        LevelGame level = game.gameState;
        level.worldNo = 4;
        level.levelNo = 2;
        level.score = 12345;
        level.lives = 2;
        game.worldsReached = 5;
        game.restoresLeft = 2;
        assertTrue(midlet.saveGame(false));
        // Serialized with the first flag set; the test relies on readState answering false for
        // these bytes.
        byte[] cleared = game.serializeState(true, false);

        // Zeroing everything first proves the values checked next came from the stored record, not
        // from memory.
        level.worldNo = level.levelNo = level.score = level.lives = game.worldsReached = game.restoresLeft = 0;
        assertTrue("a game is saved", game.readState(GameScreen.openInputStream("s.dat", 4), true));
        assertArrayEquals(new int[] {4, 2, 12345, 2, 5, 2},
                new int[] {level.worldNo, level.levelNo, level.score, level.lives, game.worldsReached,
                        game.restoresLeft});

        assertFalse("no game in progress",
                game.readState(new DataInputStream(new ByteArrayInputStream(cleared)), true));
        // readState returned false here, yet worldsReached keeps the value read from the stored
        // game.
        assertEquals("unlocked worlds kept", 5, game.worldsReached);
    }

    @Test
    public void pathRecordsSampleToPointsOnePixelApartFromEndToEnd() throws Exception {
        GameScreen game = game();
        for (int pathId : PATH_IDS) {
            int id = imageIndex(pathId);
            // The level header's slot 26 is set to the path id before loading, because
            // loadPathPoints runs against the level's header.
            game.gameState.levelHeader[26] = pathId;
            game.loadPathPoints(pathId, 0);
            int[] p = game.getPathPoints(0);

            // Record layout as read here: an unsigned short point count, then x,y int pairs up to
            // end of stream; with a single pair, last stays equal to first.
            DataInput record = GameMIDletZUMA.loader.getDataInput(5, id);
            int count = record.readUnsignedShort();
            int[] first = {record.readInt(), record.readInt()};
            int[] last = first;
            try {
                for (;;) {
                    last = new int[] {record.readInt(), record.readInt()};
                }
            } catch (EOFException end) {
            }
            String path = "path record " + id;
            // getPathPoints returns flat x,y pairs, so half its length is the point count.
            assertEquals(path + " point count", count, p.length / 2);
            assertEquals(path + " count given to the level", count, game.gameState.pathPointCounts[0]);
            assertTrue(path + " starts at its first control point", dist(first, p[0], p[1]) < 1350);
            // the sampler takes chords of 1024..1280 as FixedMath.length measures them (to 32 units)
            for (int i = 2; i < p.length; i += 2) {
                double step = dist(new int[] {p[i - 2], p[i - 1]}, p[i], p[i + 1]);
                // The bounds 1000 and 1350 loosely bracket the 1024..1280 chord range, leaving
                // room for the length measure's 32-unit precision.
                assertTrue(path + " step " + i / 2 + " is " + step, step > 1000 && step < 1350);
            }
            assertTrue(path + " ends at its last control point",
                    dist(last, p[p.length - 2], p[p.length - 1]) < 1350);
        }
    }

    @Test
    public void archiveEntriesReadInAnyOrder() throws Exception {
        // the test resources 1.rpk (the index) and 2.rpk ("AAABBCCCC") hold data ids 1 to 3
        for (int id = 1; id <= 3; id++) {
            // Flag 64 on data ids 1 to 3 sends them to the test archive; the loader is built after
            // this so it sees the flags, and the finally block sets them back to 0.
            Strings.RESOURCE_FLAGS[64 + id] = 64;
        }
        try {
            ResourceLoader loader = new ResourceLoader(midlet, midlet.view);
            // Reading id 3 first, then 1, then 2 shows each entry is located by its id, not by the
            // stream's current position.
            assertEquals("CCCC", entry(loader, 3, 4));
            assertEquals("AAA", entry(loader, 1, 3));
            assertEquals("BB", entry(loader, 2, 2));
        } finally {
            for (int id = 1; id <= 3; id++) {
                Strings.RESOURCE_FLAGS[64 + id] = 0;
            }
        }
    }

    private static String entry(ResourceLoader loader, int id, int size) throws Exception {
        byte[] bytes = new byte[size];
        // readFully throws EOFException if the entry holds fewer than size bytes.
        loader.getDataInput(5, id).readFully(bytes);
        return new String(bytes, "US-ASCII");
    }

    /** A broken patch can leave an image that never finishes decoding, hence the timeout. */
    @Test(timeout = 30000)
    public void palettesRecolourEveryBallFrameAndKeepTransparency() throws Exception {
        ResourceLoader loader = GameMIDletZUMA.loader;
        for (int frame = 26; frame <= 31; frame++) {
            int[][] colourings = new int[6][];
            for (int palette = 0; palette <= 5; palette++) {
                // Each palette is compared with every lower-numbered one: alpha must match pixel
                // for pixel, and at least one opaque pixel must change colour. The loop bound uses
                // palette 0's pixel count, so every palette of a frame is taken to have the same
                // size.
                colourings[palette] = pixels(loader.getImage(frame, palette));
                for (int other = 0; other < palette; other++) {
                    int changed = 0;
                    for (int i = 0; i < colourings[0].length; i++) {
                        int a = colourings[other][i], b = colourings[palette][i];
                        assertEquals("alpha of frame " + frame, a >>> 24, b >>> 24);
                        changed += (a >>> 24) != 0 && a != b ? 1 : 0;
                    }
                    assertTrue("frame " + frame + " palettes " + other + " and " + palette + " differ", changed > 0);
                }
            }
        }
    }

    @Test
    public void recordIdRangesAreContiguousAndDisjoint() throws Exception {
        int[] gridSizes = (int[]) field(GameScreen.class, "gridSizes");
        // Path records begin at 14; each claim demands the next id in sequence, so the 14 path ids
        // take 14..27 and map header 1 must then be 28.
        int next = 14;
        for (int pathId : PATH_IDS) {
            next = claim("path " + pathId, next, imageIndex(pathId));
        }
        for (int map = 1; map <= 13; map++) {
            next = claim("map header " + map, next, GameScreen.getTileOffset(map));
        }
        for (int world = 1; world <= 13; world++) {
            int id = GameScreen.getEffectOffset(world);
            next = claim("world list " + world, next, id);
            DataInput list = GameMIDletZUMA.loader.getDataInput(5, id);
            // The list's first int is skipped; the second must equal that world's level count in
            // gridSizes.
            list.readInt();
            assertEquals("levels listed for world " + world, gridSizes[world - 1], list.readInt());
        }
        for (int world = 1; world <= 13; world++) {
            for (int level = 1; level <= gridSizes[world - 1]; level++) {
                next = claim("world " + world + " level " + level, next, GameScreen.getPathIndex(world, level));
            }
        }
        for (int n = 1; n <= 30; n++) {
            next = claim("stage level " + n, next, GameScreen.getHudOffset(n));
        }
        for (int n = 1; n <= 24; n++) {
            next = claim("two-path stage level " + n, next, GameScreen.getPickupOffset(n));
        }
        // The chain must end exactly at the archive's record count, so no id is left unused past
        // the last group.
        assertEquals("every record id is used", Strings.RESOURCE_COUNTS[5], next);
    }

    @Test
    public void optionsToggleAtOnceBackRevertsSelectKeepsAndRecordFollows() throws Exception {
        SoundPlayer sound = GameMIDletZUMA.soundPlayer;
        boolean music = (Boolean) field(sound, "musicEnabled");
        boolean vibration = (Boolean) field(sound, "vibrationEnabled");
        choose(Strings.optionsText);
        key(FIRE); // music, applied and stored at once
        assertSettings(!music, vibration);
        key(LEFT_SOFT); // Select leaves and keeps the change
        awaitState(1);
        assertSettings(!music, vibration);

        choose(Strings.optionsText);
        // This FIRE toggles music back to its original value; DOWN then FIRE toggles vibration.
        key(FIRE);
        key(DOWN);
        key(FIRE); // vibration
        assertSettings(music, !vibration);
        key(RIGHT_SOFT); // Back restores the settings found on entering
        awaitState(1);
        assertSettings(!music, vibration);

        choose(Strings.optionsText);
        // Toggles music back and keeps it with Select, leaving both settings as they were before
        // the test.
        key(FIRE);
        key(LEFT_SOFT);
        awaitState(1);
        assertSettings(music, vibration);
    }

    /** Enters a name for a score as the game does after play, and returns to the main menu. */
    private static void enterName(int table, int score, String name) throws Exception {
        // The score and target table are set on the game screen before entering state 29, which
        // takes the name from nameField.
        game().scoreTable = table;
        game().savedScore = score;
        midlet.setState(29);
        ((TextField) field(midlet, "nameField")).setString(name);
        // Sends actionCommand as if the player confirmed the name; state 30 and then the menu
        // screen show the updated table, and FIRE leaves it.
        midlet.commandAction(midlet.actionCommand, current());
        awaitState(30);
        await("score table shown", 5, () -> current() == menu());
        key(FIRE);
        awaitState(1);
    }

    private static void assertSettings(boolean music, boolean vibration) throws Exception {
        SoundPlayer sound = GameMIDletZUMA.soundPlayer;
        assertEquals("music", music, field(sound, "musicEnabled"));
        assertEquals("vibration", vibration, field(sound, "vibrationEnabled"));
        // Record 3 of "s.dat" holds one byte per setting, 1 for on and 0 for off, music first.
        assertArrayEquals("record 3", new byte[] {(byte) (music ? 1 : 0), (byte) (vibration ? 1 : 0)},
                GameScreen.readRecord("s.dat", 3));
    }

    private static int claim(String what, int expected, int id) {
        assertEquals(what, expected, id);
        // Returning id + 1 makes the next claim expect the id right after this one.
        return id + 1;
    }

    private static int imageIndex(int pathId) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod("getImageIndex", int.class);
        m.setAccessible(true);
        // getImageIndex is static and private, so it is invoked with a null receiver after
        // setAccessible.
        return (Integer) m.invoke(null, pathId);
    }

    private static double dist(int[] a, int x, int y) {
        return Math.hypot(a[0] - x, a[1] - y);
    }

    private static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        // Scan length equals the width, so rows are packed back to back in the array.
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    private static void set(Object owner, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, not at inherited fields.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    private static void call(Object owner, String name) throws Exception {
        // Only no-argument methods are found, since no parameter types are given.
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(owner);
    }
}
