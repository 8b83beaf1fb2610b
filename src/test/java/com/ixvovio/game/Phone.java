package com.ixvovio.game;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless host (system class loader, so
 * the tests see the same classes), and drives it by its commands and keys as a user would.
 */
final class Phone {
    static GameMIDletZUMA midlet;

    /** Starts the MIDlet with the given JAD lines and waits for the main menu. */
    static synchronized GameMIDletZUMA start(String... jadLines) throws Exception {
        if (midlet == null) {
            File jad = File.createTempFile("phone", ".jad");
            jad.deleteOnExit();
            FileWriter w = new FileWriter(jad);
            w.write("MIDlet-Name: test\nMIDlet-Vendor: test\nMIDlet-Version: 1.0.0\n"
                    + "MIDlet-1: test,,com.ixvovio.game.GameMIDletZUMA\n");
            for (String line : jadLines) {
                w.write(line + "\n");
            }
            w.close();
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320",
                    "com.ixvovio.game.GameMIDletZUMA", "--propertiesjad", jad.getPath()});
            midlet = (GameMIDletZUMA) MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }

    /** Waits until the condition holds, or fails after the given seconds. */
    static void await(String what, double seconds, Check check) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                GameScreen g = game();
                throw new AssertionError("timed out waiting for " + what + " (screen " + midlet.currentState
                        + (g == null ? ")" : ", game state " + g.state + ", level state " + g.gameState.state
                        + ", dialog " + g.showingDialog + ", pending screen " + g.gameState.pendingScreen + ")"));
            }
            Thread.sleep(20);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void awaitState(int state) throws Exception {
        await("state " + state, 60, () -> midlet.currentState == state);
    }

    static GameScreen game() throws Exception {
        return (GameScreen) field(midlet, "game");
    }

    /** The game loop's lock: what is done under it reaches the game between two ticks. */
    static Object lock() throws Exception {
        return field(game(), "syncLock");
    }

    static GameCanvas2 menu() throws Exception {
        return (GameCanvas2) field(midlet, "gameScreen");
    }

    /** The title and the text or highlighted entry of the current menu or text screen. */
    static String title() throws Exception {
        return (String) field(menu(), "title");
    }

    static String[] lines() throws Exception {
        return (String[]) field(menu(), "lines");
    }

    /** From the main menu through a list screen's choices and the instructions into play. */
    static LevelGame play(String mode, int... picks) throws Exception {
        choose(mode);
        if (midlet.currentState == 11) {
            // a game is saved: start anew, past the notice that it will be replaced
            choose(Strings.resumeOptions[1]);
            key(FIRE);
        }
        for (int pick : picks) {
            for (int i = 0; i < pick; i++) {
                key(DOWN);
            }
            key(FIRE);
        }
        awaitState(22);
        key(FIRE);
        await("play", 60, () -> game().state == 2 && game().gameState.state == 1);
        return game().gameState;
    }

    /** Menu soft key, Quit, Yes: from play back to the main menu. */
    static void quit() throws Exception {
        GameScreen s = game();
        await("play that takes the Menu key", 60, () -> s.state == 2 && !s.showingDialog
                && s.gameState.pendingScreen == 0);
        key(LEFT_SOFT);
        awaitState(25);
        choose(Strings.quitText);
        awaitState(0);
        choose(Strings.confirmOptions[1]);
        awaitState(1);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Presses and releases a key on the screen of the current state, as the phone's keypad does. */
    static void key(int code) throws Exception {
        if (midlet.currentState != 24) {
            menu().keyPressed(code);
        } else {
            midlet.view.keyPressed(code);
            midlet.view.keyReleased(code);
        }
    }

    /** Highlights the entry with this label on the current list screen and presses Fire. */
    static void choose(String label) throws Exception {
        GameCanvas2 list = menu();
        for (int i = 0; i < 32 && !label.equals(list.getCurrentLine()); i++) {
            key(i < 16 ? DOWN : UP);
        }
        if (!label.equals(list.getCurrentLine())) {
            throw new AssertionError("no entry " + label);
        }
        key(FIRE);
    }

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
}
