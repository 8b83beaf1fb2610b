/*
 * Drives the in-game part of the program through a numbered state field, which chooses between
 * loading, play and the text screens shown after a level, a world or a whole game. setState only
 * records a request, and enterState acts on it at the next tick or in leaveTextScreen: it loads
 * resources on the first entry to state 12, builds result texts or hands control to the midlet. In
 * state 2, tick advances the LevelGame under syncLock in steps of 10 units of frame time, at most
 * six per frame, moving the shooter, effects, bullets and every ball chain before acting on
 * gameState.pendingScreen. Fixed pools of balls, bullets and int records are filled once in
 * loadResources and reused through the alloc and free methods. Progress is kept in record stores
 * through serializeState, readState and the record helpers.
 */
package com.ixvovio.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

import unnamed.FixedMath;
import unnamed.ResourceLoader;

public final class GameScreen {

    // === Game state fields ===
    public long startTime;
    /**
     * The last frame's time as handed in. tick casts it to int, adds it to the LevelGame step
     * accumulator and clock, and passes it to onKey. resetInput zeroes it.
     */
    public long elapsedTime;
    public int frameCount;
    /**
     * savedWorld, savedLevel and savedLives copy what serializeState last wrote under marker 42,
     * or what readState last read with restore set; readState also pushes them into gameState.
     */
    private int savedWorld;
    private int savedLevel;
    /**
     * Also set from gameState.score when pendingScreen 3 or 4 is handled. On entering state 5 it
     * is checked against scoreTable to choose between the midlet's high-score screen and the other
     * end screen.
     */
    public int savedScore;
    private int savedLives;
    /**
     * Stored as the last field of a marker-42 record; serializeState sets it to its advancing
     * argument.
     */
    public boolean isResuming;
    /**
     * serializeState sets this to 3 whenever it is called with advancing true. When not advancing
     * and it is 0 or below, the record is written with marker 41 and no game to resume.
     */
    public int restoresLeft;
    /**
     * Limits the level picker: getLevelInfo shows the right arrow only while selectedLevel is
     * below min(worldsReached, 11). State 10 picks allUnlockedTexts once it exceeds 13. It rises
     * on pendingScreen 3 outside stageMode and, when advancing, in serializeState.
     */
    public int worldsReached;

    /**
     * Made in the constructor, but its shooter, chains, view and stage controller are only built
     * in loadResources, so play depends on state 12 having run first.
     */
    LevelGame gameState;
    /**
     * Cleared after the first loadResources call in state 12, so images and pools load once and
     * later entries to state 12 only call startPlay.
     */
    private boolean needsLoad = true;
    /**
     * Zero-based level used by getLevelInfo, which also derives the world name from it.
     */
    int selectedLevel;
    /**
     * When set, no pendingScreen result saves through the midlet or writes s.dat. Leaving the
     * end-of-game state 5 then goes straight to midlet state 1 unless isDemo is also set.
     */
    boolean stageMode;
    boolean isPractice;
    boolean isDemo;
    int stageChoice;
    int levelChoice;
    /**
     * Copied into scoreTable on entering state 5, and scoreTable is then passed with savedScore to
     * the midlet's high-score check.
     */
    int nextScoreTable;
    int scoreTable;
    /**
     * Set when the level summary (state 8) is closed; while true, paint ends each frame on a black
     * screen with the loading text.
     */
    boolean showingDialog = false;
    private boolean repaintPending = false;
    /**
     * After the next paint in state 2, 8 or 9 it sets dirtyMask to 255, so the following frame
     * redraws every HUD part, and then clears itself.
     */
    boolean needsRedraw = false;

    // === Object references ===
    public GameCanvas displayable;

    /**
     * Number of levels per world, read by getPathIndex, which sums the entries of the worlds
     * before the one asked for.
     */
    private static int[] gridSizes = {5, 5, 5, 6, 6, 6, 7, 7, 7, 7, 7, 7, 1};
    /**
     * [0] holds the origin and [1] the width and height, filled by setDisplayable. loadResources
     * copies the width and height into the HUD and view bounds, so setDisplayable must run first.
     */
    public int[][] screenBounds;
    public GameMIDletZUMA midlet;
    /**
     * Held by tick for the whole play update and the key clearing; the repaint runs only after it
     * is released.
     */
    private Object syncLock = new Object();
    static boolean soundFlag = false;
    /**
     * Shared by all instances. drawBackground loads it only while firstDraw is true and otherwise
     * draws the same image again.
     */
    private static Image backgroundImage;
    /**
     * Sampled path points, one slot per image index from 14 to 27, filled by loadPathPoints.
     */
    private int[][] levelData = new int[14][];
    /**
     * Control points read in loadPathPoints: 160 ints hold 80 (x, y) pairs.
     */
    private int[] controlPoints = new int[160];
    /**
     * Point count of the path most recently requested in loadPathPoints, taken from the stream
     * header or from the cached array length, then copied into gameState.pathPointCounts.
     */
    private int pointCount = 0;
    /**
     * While true, the next drawBackground call loads the image for its index and sets this back to
     * false.
     */
    public static boolean firstDraw = true;
    /**
     * Loader index of the current background. 0 means none has been loaded yet, so the first load
     * discards nothing.
     */
    private int lastImageIndex = 0;
    /**
     * The state before the last recorded request. enterState compares it with state to tell a real
     * change from a repeat, and paint checks it for 10 and 11 while a dialog shows.
     */
    private int previousState;
    public int state;
    /**
     * Set by setState and consumed at the top of tick, which calls enterState once and clears the
     * flag before the frame's work.
     */
    private boolean stateChanged;
    /**
     * Key masks gathered since the last play frame. pressedKeys and releasedKeys are cleared after
     * each play update, heldKeys is not; resetInput and entry to state 2 clear all three.
     */
    int pressedKeys;
    int heldKeys;
    int releasedKeys;
    private int menuIndex;
    // scratch points for the curve evaluation in computeCurve
    private static int[] curveA = new int[2];
    private static int[] curveB = new int[2];
    private static int[] curveC = new int[2];
    private static int[] curveD = new int[2];
    private static int[] curveE = new int[2];
    private static int[] curveF = new int[2];
    private static int[] curveG = new int[2];
    private static int[] curveH = new int[2];
    private static int[] curveI = new int[2];
    private static int[] curveJ = new int[2];
    private static int[] curveK = new int[2];
    private static int[] curveL = new int[2];
    private static int[] curveM = new int[2];
    public static final int[] colors = { 16711680, 16379392, 63744, 255, 13762793, 14408667 };
    public String pendingText = null;
    /**
     * One node per bubbleData record: node i is paired with bubbleData[i], and freeBubbleData
     * finds it through the index kept in data[7]. ballNodes, effectNodes and pickupNodes pair with
     * their own records the same way.
     */
    ListNode2[] bubbleNodes = new ListNode2[175];
    ListNode2[] ballNodes = new ListNode2[125];
    ListNode2[] effectNodes = new ListNode2[50];
    String[] labels = new String[50];
    ListNode2[] pickupNodes = new ListNode2[50];
    char[] charBuffer = new char[50];
    /**
     * Sizes per image group: 0 frame, 1 numberImages, 2 bubbles, 3 shooter, 4 explosions, 5 path
     * images, 6 tiles, and 7 one tenth of the font image's width. loadResources fills them from
     * the first image of each group.
     */
    public int[] imageWidths = new int[8];
    public int[] imageHeights = new int[8];
    public Image[] numberImages = new Image[16];
    public Image[] bubbleImages = new Image[5];
    public Image[] shooterImages = new Image[5];
    public Image[] pathImages = new Image[6];
    public Image[] explosionImages = new Image[5];
    public Image frameImage;
    public Image fontImage;
    /**
     * Indexed [palette][frame]: six recoloured copies of each of six loader images, made in
     * loadResources.
     */
    public Image[][] tileImages = new Image[6][6];
    /**
     * Fixed pools made in loadResources: 175 balls, 10 bullets, and int records of 175×8, 125×5,
     * 50×8 and 50×6. Nothing here grows them.
     */
    private Vehicle[] bubbles;
    private MovingSprite[] bullets;
    private int[][] bubbleData;
    private int[][] ballData;
    private int[][] effectData;
    private int[][] pickupData;
    /**
     * Free lists for the pools above: alloc takes from the front, and free resets the object and
     * puts it back.
     */
    private ListNode bubblePool = new ListNode();
    private ListNode bulletPool = new ListNode();
    private ListNode2 bubbleDataList = new ListNode2();
    private ListNode2 ballDataList = new ListNode2();
    private ListNode2 effectDataList = new ListNode2();
    private ListNode2 pickupDataList = new ListNode2();
    /**
     * Incremented before each allocBubble passes it to Vehicle.setKind, so after loadResources
     * sets it to 0 balls are numbered 1, 2, 3 and on.
     */
    private int idCounter;
    /**
     * Created on the first randomInt call and seeded from the system clock.
     */
    private static Random random;

    static {
        int[] paleColors = {16763080, 16777160, 13172680, 13158655, 16763135, 16777215};
        random = null;
    }

    // === Constructor ===
    public GameScreen(GameMIDletZUMA midlet) {
        // Only the game object and the empty bounds array are made here; images, pools and the
        // LevelGame parts wait for loadResources in state 12.
        this.midlet = midlet;
        screenBounds = new int[2][2];
        gameState = new LevelGame(this);
    }

    // === Methods ===

    private void loadResources() {
        // Runs from enterState in state 12, once, because of needsLoad. Images come from the
        // shared loader by fixed index, and the loader's source copies are released once
        // recoloured. Sizes are recorded, every pool is filled, and the LevelGame parts are built,
        // reset and given the zoom-dependent speeds. screenBounds must already hold the canvas
        // size.
        ResourceLoader loader = GameMIDletZUMA.loader;
        frameImage = loader.getImage(6);
        fontImage = loader.getImage(63);
        // Loader indices used: 47 to 62 for numberImages, 32 to 36 for bubbles, 37 to 41 for the
        // shooter, 42 to 46 for explosions, 7 to 12 for path images and 26 to 31 as the tile
        // sources.
        for (int i = 0; i < 16; i++) {
            numberImages[i] = loader.getImage(i + 47);
        }
        for (int i = 0; i < 5; i++) {
            bubbleImages[i] = loader.getImage(i + 32);
        }
        for (int i = 0; i < 5; i++) {
            shooterImages[i] = loader.getImage(i + 37);
        }
        for (int i = 0; i < 5; i++) {
            explosionImages[i] = loader.getImage(i + 42);
        }
        for (int i = 0; i < 6; i++) {
            pathImages[i] = loader.getImage(i + 7);
        }
        for (int frame = 0; frame < 6; frame++) {
            for (int palette = 0; palette < 6; palette++) {
                // Each palette's recoloured copy is made before the source image is discarded.
                tileImages[palette][frame] = loader.getImage(frame + 26, palette);
            }
            loader.discard(1, frame + 26);
        }
        // Releases loader group 6 entries 0 to 5 once all 36 tile copies exist.
        for (int i = 0; i < 6; i++) {
            loader.discard(6, i);
        }
        imageWidths[0] = frameImage.getWidth();
        imageHeights[0] = frameImage.getHeight();
        // The font image is split into ten equal cells across, so the width of one cell is stored.
        imageWidths[7] = fontImage.getWidth() / 10;
        imageHeights[7] = fontImage.getHeight();
        imageWidths[1] = numberImages[0].getWidth();
        imageHeights[1] = numberImages[0].getHeight();
        imageWidths[2] = bubbleImages[0].getWidth();
        imageHeights[2] = bubbleImages[0].getHeight();
        imageWidths[3] = shooterImages[0].getWidth();
        imageHeights[3] = shooterImages[0].getHeight();
        imageWidths[4] = explosionImages[0].getWidth();
        imageHeights[4] = explosionImages[0].getHeight();
        imageWidths[5] = pathImages[0].getWidth();
        imageHeights[5] = pathImages[0].getHeight();
        imageWidths[6] = tileImages[0][0].getWidth();
        imageHeights[6] = tileImages[0][0].getHeight();

        // object pools
        bubbles = new Vehicle[175];
        bullets = new MovingSprite[10];
        // The pool index sits in the last slot of each record: [7] for bubble and effect records,
        // [4] for ball records and [5] for pickup records. Those are the slots the free methods
        // read, so the widths and those slots must change together.
        bubbleData = new int[175][8];
        ballData = new int[125][5];
        effectData = new int[50][8];
        pickupData = new int[50][6];
        for (int i = 0; i < 175; i++) {
            bubbles[i] = new Vehicle();
        }
        for (int i = 0; i < 10; i++) {
            bullets[i] = new MovingSprite();
        }
        for (int i = 0; i < 175; i++) {
            bubbleNodes[i] = new ListNode2();
        }
        for (int i = 0; i < 125; i++) {
            ballNodes[i] = new ListNode2();
        }
        for (int i = 0; i < 50; i++) {
            effectNodes[i] = new ListNode2();
        }
        for (int i = 0; i < 50; i++) {
            pickupNodes[i] = new ListNode2();
        }
        for (int i = 0; i < 175; i++) {
            Vehicle.reset(bubbles[i]);
        }
        for (int i = 0; i < 10; i++) {
            MovingSprite.reset(bullets[i]);
        }
        // the last slot of each data record holds its own pool index
        for (int i = 0; i < 175; i++) {
            for (int j = 0; j < 8; j++) {
                if (j != 7) {
                    bubbleData[i][j] = 0;
                } else {
                    bubbleData[i][j] = i;
                }
            }
        }
        for (int i = 0; i < 125; i++) {
            for (int j = 0; j < 5; j++) {
                if (j != 4) {
                    ballData[i][j] = 0;
                } else {
                    ballData[i][j] = i;
                }
            }
        }
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 8; j++) {
                if (j != 7) {
                    effectData[i][j] = 0;
                } else {
                    effectData[i][j] = i;
                }
            }
        }
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 6; j++) {
                if (j != 5) {
                    pickupData[i][j] = 0;
                } else {
                    pickupData[i][j] = i;
                }
            }
        }
        // All six free lists are emptied before any object is pushed, then every ball, bullet and
        // record is added, so the pools start full with 175, 10, 175, 125, 50 and 50 entries.
        ListNode.reset(bubblePool);
        ListNode.reset(bulletPool);
        ListNode2.reset(bubbleDataList);
        ListNode2.reset(ballDataList);
        ListNode2.reset(effectDataList);
        ListNode2.reset(pickupDataList);
        for (int i = 0; i < 175; i++) {
            Vehicle.stepForward(bubbles[i], bubblePool);
        }
        for (int i = 0; i < 10; i++) {
            Vehicle.stepForward(bullets[i], bulletPool);
        }
        for (int i = 0; i < 175; i++) {
            ListNode2.insertFirst(bubbleDataList, bubbleNodes[i], bubbleData[i]);
        }
        for (int i = 0; i < 125; i++) {
            ListNode2.insertFirst(ballDataList, ballNodes[i], ballData[i]);
        }
        for (int i = 0; i < 50; i++) {
            ListNode2.insertFirst(effectDataList, effectNodes[i], effectData[i]);
        }
        for (int i = 0; i < 50; i++) {
            ListNode2.insertFirst(pickupDataList, pickupNodes[i], pickupData[i]);
        }
        idCounter = 0;

        // The shooter, the two chains, the effect view and the stage controller are built against
        // game.host. The two static fonts are assigned before EffectManager and StageController
        // are created.
        LevelGame game = gameState;
        game.shooter = new TrackCamera(game.host);
        for (int i = 0; i < 2; i++) {
            game.tracks[i] = new BallTrack(game.host);
        }
        StageController.font = GameCanvas.defaultFont;
        EffectManager.font = GameCanvas.defaultFont;
        game.view = new EffectManager(game.host);
        game.transition = new StageController(game.host);
        game.shooter.reset();
        for (int i = 0; i < 2; i++) {
            game.tracks[i].clear();
        }
        game.transition.reset();
        game.view.reset();

        // Initialize screen bounds, view bounds, board size, zoom scale and gap score range
        game.hudBounds[0][0] = 0;
        game.hudBounds[0][1] = 0;
        game.hudBounds[1][0] = game.host.screenBounds[1][0];
        game.hudBounds[1][1] = game.host.imageHeights[0];
        game.viewBounds[0][0] = 0;
        game.viewBounds[1][0] = game.host.screenBounds[1][0];
        game.viewBounds[0][1] = game.hudBounds[1][1];
        game.viewBounds[1][1] = game.host.screenBounds[1][1] - game.hudBounds[1][1];
        // View width and height in 10-bit fixed point, used as the far edges when tick decides a
        // bullet has left the board. Example: a view 240 wide gives boardX 245760.
        game.boardX = game.viewBounds[1][0] << 10;
        game.boardY = game.viewBounds[1][1] << 10;
        // zoomScale is FixedMath.sqrt of a constant, shifted 10 bits, over FixedMath.sqrt of the
        // view's squared diagonal, so a smaller view gives a larger value. Every distance and
        // speed derived below, and many in tick, is divided by it, so it must not be zero.
        game.zoomScale = (FixedMath.sqrt(640000) << 10)
                / FixedMath.sqrt(game.viewBounds[1][0] * game.viewBounds[1][0]
                        + game.viewBounds[1][1] * game.viewBounds[1][1])
                * 100 / 100;
        // The run state is cleared for a new game: score and its display, world and level, three
        // lives, no pending shots, game.state 0, and dirtyMask 255 so the first paint draws the
        // whole HUD.
        game.score = 0;
        game.scoreSnapshot = 0;
        game.worldNo = 0;
        game.levelNo = 0;
        game.lastScoreTick = 0;
        game.bonusCounter = 0;
        game.startLevel = 0;
        game.startWorld = 0;
        game.scoreBaseline = 0;
        game.lives = 3;
        game.pendingShots = 0;
        game.state = 0;
        game.inputLocked = false;
        game.aimingActive = false;
        FixedMath.zero(game.menuSelection);
        game.resetCounters();
        game.releaseProjectiles();
        for (int i = 0; i < 2; i++) {
            game.tracks[i].clear();
        }
        game.view.reset();
        game.transition.reset();
        game.shooter.reset();
        game.trackCount = 0;
        game.practiceMode = false;
        game.ticksInLevel = 0;
        game.clearColorCounts();
        game.aimAngle = 0;
        game.pendingScreen = 0;
        game.dirtyMask = 255;
        // Example: zoomScale 2048 gives gapScoreRange 153600.
        game.gapScoreRange = 314572800 / game.zoomScale;

        // chain speeds depend on the zoom of the playing field
        BallTrack.gameState = game;
        // A levelHeader[25] above 1 selects the lower base 614, which makes every chain speed
        // below about 8% smaller than with 665.
        int speedBase = BallTrack.gameState.levelHeader[25] > 1 ? 614 : 665;
        // Each speed is speedBase times a factor over 1024, moved into 10-bit fixed point and
        // divided by zoomScale. It is held at 1 or more so no chain speed rounds to zero. Example
        // with base 665 and zoom 2048: reverseStep 332, pushSpeed 498, minPushSpeed 166,
        // ballKick 9, ballAccel 1.
        BallTrack.reverseStep = Math.max(1, (speedBase * 1024 / 1024 << 10) / game.zoomScale);
        BallTrack.pushSpeed = Math.max(1, (speedBase * 1536 / 1024 << 10) / game.zoomScale);
        // ballDecel with base 665 and zoom 2048: 665 × 102 / 1024 is 66, shifting gives 67584, and
        // over 2048 that is 33. tick also uses it as the tolerance that ends the intro roll.
        BallTrack.ballDecel = Math.max(1, (speedBase * 102 / 1024 << 10) / game.zoomScale);
        BallTrack.minPushSpeed = Math.max(1, (speedBase * 512 / 1024 << 10) / game.zoomScale);
        BallTrack.ballKick = Math.max(1, (speedBase * 30 / 1024 << 10) / game.zoomScale);
        BallTrack.ballAccel = Math.max(1, (speedBase * 5 / 1024 << 10) / game.zoomScale);
        // Example at zoom 2048: practiceIntroDistance 32768, scoreOffset 25600.
        BallTrack.practiceIntroDistance = 67108864 / game.zoomScale;
        BallTrack.scoreOffset = 52428800 / game.zoomScale;
        // Vehicle gets the tile size and half of it as statics, and bindGame hands it this screen
        // once the pools and sizes are in place.
        Vehicle.tileWidth = imageWidths[6];
        Vehicle.tileHeight = imageHeights[6];
        Vehicle.viewX = Vehicle.tileWidth >> 1;
        Vehicle.viewY = Vehicle.tileHeight >> 1;
        Vehicle.bindGame(this);
    }

    /**
     * Sets screenBounds to the canvas size at origin 0, 0. It has to run before state 12 loads
     * resources, because the HUD and view bounds and zoomScale are derived from these values then.
     */
    public final void setDisplayable(GameCanvas canvas) {
        this.displayable = canvas;
        screenBounds[0][0] = 0;
        screenBounds[0][1] = 0;
        screenBounds[1][0] = GameCanvas.canvasWidth;
        screenBounds[1][1] = GameCanvas.canvasHeight;
    }

    /**
     * Clears the frame counter, the frame time and all key masks, so the next tick adds no time
     * from before and sees no earlier keys.
     */
    public final void resetInput() {
        frameCount = 0;
        elapsedTime = 0L;
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Pauses the game on the canvas, then switches the midlet to its text state 44 with this body
     * and title.
     */
    private void showText(String text, boolean modal, String title) {
        displayable.pauseGame();
        midlet.setStateWithTexts(44, text, false, title);
    }

    /**
     * Called once per frame. A pending setState is entered first, then only state 2 does work: the
     * simulation under syncLock, onKey, the pendingScreen switch and a repaint. State 12 becomes a
     * request for state 2 and returns without repainting. Any exception inside the play block ends
     * that frame's update without a report.
     */
    public final void tick() {
        // Entry happens here rather than in setState, so a state set during this frame's play
        // update is entered at the start of the next tick.
        if (stateChanged) {
            enterState();
            stateChanged = false;
        }
        switch (state) {
            case 2:
                synchronized (syncLock) {
                    // Frame time is read once as an int and used both for the step accumulator and
                    // for clockMillis.
                    int elapsed = (int) elapsedTime;
                    try {
                        LevelGame game = gameState;
                        // Simulation runs only while pendingScreen is 0. Any other value freezes
                        // the level until the switch below or leaveTextScreen clears it.
                        if (game.pendingScreen == 0) {
                            // Time builds up in tickAccumulator until it reaches 10. frameDelta
                            // then becomes accumulator / 10, capped at 6, and the remainder is
                            // dropped. Example: 47 gives 4 steps and 7 is lost; 90 gives 6. Below
                            // 10, only clockMillis moves, and only in game.state 1.
                            game.tickAccumulator += elapsed;
                            if (game.tickAccumulator < 10) {
                                if (game.state == 1) {
                                    game.clockMillis += elapsed;
                                }
                            } else {
                                game.frameDelta = Math.min(game.tickAccumulator / 10, 6);
                                game.tickAccumulator = 0;
                                game.elapsedTicks += game.frameDelta;

                                // shooter recoil and reload
                                TrackCamera shooter = game.shooter;
                                // countdown drives the camera: above 20 it is left alone, from 20
                                // down to 15 it moves from prevX/prevY to lookX/lookY, and from 15
                                // down to 0 it moves back to prev. Example: countdown 10 puts it
                                // two thirds of the way from prev toward look; at 0 or below it
                                // rests on prev.
                                if (shooter.countdown > 0) {
                                    shooter.countdown -= game.frameDelta;
                                    if (shooter.countdown <= 20) {
                                        if (shooter.countdown <= 0) {
                                            TrackCamera.cameraX = shooter.prevX;
                                            TrackCamera.cameraY = shooter.prevY;
                                        } else if (shooter.countdown < 15) {
                                            TrackCamera.cameraX = shooter.prevX
                                                    + (shooter.lookX - shooter.prevX) * shooter.countdown / 15;
                                            TrackCamera.cameraY = shooter.prevY
                                                    + (shooter.lookY - shooter.prevY) * shooter.countdown / 15;
                                        } else {
                                            int recoilStep = shooter.countdown - 15;
                                            TrackCamera.cameraX = shooter.lookX
                                                    + (shooter.prevX - shooter.lookX) * recoilStep / 5;
                                            TrackCamera.cameraY = shooter.lookY
                                                    + (shooter.prevY - shooter.lookY) * recoilStep / 5;
                                        }
                                    }
                                }
                                // fadeTimer counts down by the frame's steps and may end below 0.
                                if (shooter.fadeTimer > 0) {
                                    shooter.fadeTimer -= game.frameDelta;
                                }
                                // While firing (phase 1) phaseTime rises 153 per step, otherwise
                                // 71. Past 614, which is 5 steps when firing, carModel is moved
                                // once per frame. The shot is released in the play update when
                                // phaseTime reaches the 1024 cap, after 7 steps.
                                if (shooter.phase == 1) {
                                    shooter.phaseTime += game.frameDelta * 15300 / 100;
                                    if (shooter.phaseTime > 614) {
                                        MovingSprite.step(shooter.carModel);
                                    }
                                } else {
                                    shooter.phaseTime += game.frameDelta * 7100 / 100;
                                }
                                // phase 2 goes back to 0 only when phaseTime is full.
                                if (shooter.phaseTime > 1024) {
                                    shooter.phaseTime = 1024;
                                    if (shooter.phase == 2) {
                                        shooter.phase = 0;
                                    }
                                }
                                // updatePoints runs after phase and phaseTime are settled for this
                                // frame.
                                shooter.updatePoints();

                                // effects, particles and labels
                                EffectManager view = game.view;
                                // Effect arrays (effectLists) hold [0],[1] position, [2],[3]
                                // velocity, [4] age (negative means not started), [5] animation
                                // frame and [6] lifetime. They are freed back to the bubble data
                                // pool, so they must come from allocBubbleData.
                                for (int list = 0; list < 3; list++) {
                                    // Three effect lists are walked. The next node is read before
                                    // the record may be freed, because freeing unlinks its node.
                                    ListNode2 effectNode = view.effectLists[list].firstChild;
                                    while (effectNode != null) {
                                        int[] effect = effectNode.values;
                                        effectNode = effectNode.nextSibling;
                                        effect[4] += game.frameDelta;
                                        if (effect[4] >= 0) {
                                            if (effect[4] >= effect[6]) {
                                                view.engine.freeBubbleData(effect);
                                                continue;
                                            }
                                            effect[0] += (effect[2] * game.frameDelta << 10) / view.gameState.zoomScale;
                                            effect[1] += (effect[3] * game.frameDelta << 10) / view.gameState.zoomScale;
                                            // The frame is age × 6 / lifetime, 0 up to 5 while the
                                            // effect lives. Example: age 10 of lifetime 30 gives
                                            // frame 2.
                                            effect[5] = effect[4] * 6 / effect[6];
                                        }
                                    }
                                }
                                // Particles (explosion sprites) come from the ball data pool. [2] is
                                // the age, and the particle is freed at 100. [3] is a frame from 0 to
                                // 4, so age 50 gives 2.
                                ListNode2 particleNode = view.particles.firstChild;
                                while (particleNode != null) {
                                    int[] particle = particleNode.values;
                                    particleNode = particleNode.nextSibling;
                                    particle[2] += game.frameDelta;
                                    if (particle[2] >= 0) {
                                        if (particle[2] >= 100) {
                                            view.engine.freeBallData(particle);
                                            continue;
                                        }
                                        particle[3] = particle[2] * 5 / 100;
                                    }
                                }
                                // rising score labels; their points are added once they start
                                ListNode2 textNode = view.labels.firstChild;
                                // Labels come from the effect data pool. [6] is the lifetime,
                                // and [1] rises by 1024 × 1024 / zoomScale per step.
                                while (textNode != null) {
                                    int[] scoreText = textNode.values;
                                    textNode = textNode.nextSibling;
                                    scoreText[2] += game.frameDelta;
                                    // [5] is zeroed right after addScore, so a label pays its
                                    // points once, on the first step its age is above 0.
                                    if (scoreText[2] > 0 && scoreText[5] > 0) {
                                        view.gameState.addScore(scoreText[5], true);
                                        scoreText[5] = 0;
                                    }
                                    if (scoreText[2] >= 0) {
                                        // Labels are freed only once age is past the lifetime, one
                                        // step later than effects, which are freed when age equals
                                        // their lifetime.
                                        if (scoreText[2] > scoreText[6]) {
                                            view.engine.freeEffectData(scoreText);
                                            continue;
                                        }
                                        scoreText[1] -= (game.frameDelta * 1024 << 10) / view.gameState.zoomScale;
                                    }
                                }

                                // game.state picks the phase: 1 is live play, while 2, 3 and 4
                                // hand the steps to the stage controller. 2 and 3 set the midlet's
                                // transitionActive flag; 1 and 4 clear it.
                                switch (game.state) {
                                    case 1: {
                                        GameMIDletZUMA.transitionActive = false;
                                        // During play the clock gets the whole frame time, not
                                        // only the part that became steps.
                                        game.clockMillis += elapsed;
                                        MovingSprite fired;
                                        // A shot leaves the shooter only once firing progress has
                                        // reached 1024. carModel is cleared so the same bullet
                                        // cannot be fired twice.
                                        if (shooter.phase == 1 && shooter.phaseTime >= 1024) {
                                            fired = shooter.carModel;
                                            shooter.carModel = null;
                                            shooter.phase = 0;
                                        } else {
                                            fired = null;
                                        }
                                        if (fired != null) {
                                            // The released bullet joins projectileList, and
                                            // assignShots runs at once.
                                            Vehicle.stepBackward(fired, game.projectileList);
                                            game.assignShots();
                                        }
                                        // Bullets move one step at a time, frameDelta times, with
                                        // the bonus, chain and bounds tests after every step, so
                                        // at 6 steps per frame each in-between position is still
                                        // tested.
                                        for (int step = 0; step < game.frameDelta; step++) {
                                            ListNode flightNode = game.projectileList.first;
                                            bulletLoop: while (flightNode != null) {
                                                MovingSprite bullet = (MovingSprite) flightNode.item;
                                                // The next node is read before the bullet can be
                                                // freed, since freeBullet unlinks it.
                                                flightNode = flightNode.prev;
                                                if (bullet != null) {
                                                    MovingSprite.step(bullet);
                                                    // bonusSpot selects a five-int entry in levelHeader
                                                    // whose [5] and [6] are the spot's x and y in whole
                                                    // units; -1 means no spot. A hit needs the bullet
                                                    // inside a 17920 box and then a circle: with both
                                                    // offsets shifted down 5, 313600 is 560 squared, so
                                                    // the radius is 560 × 32 = 17920, or 17.5 units.
                                                    if (game.bonusSpot >= 0) {
                                                        int dx = bullet.x
                                                                - (game.levelHeader[5 + game.bonusSpot * 5] << 10);
                                                        int dy = bullet.y
                                                                - (game.levelHeader[6 + game.bonusSpot * 5] << 10);
                                                        if (Math.abs(dx) < 17920 && Math.abs(dy) < 17920) {
                                                            int scaledX = dx >> 5;
                                                            int scaledY = dy >> 5;
                                                            if (scaledX * scaledX + scaledY * scaledY < 313600) {
                                                                game.bestStats[2]++;
                                                                // The bonus is the level's score range in whole
                                                                // steps of 600, times 100, with a floor of 200 in
                                                                // practice and 500 otherwise. Example: a range of
                                                                // 6000 gives 1000; a range of 1800 gives 300, raised
                                                                // to 500 outside practice.
                                                                int bonus = (game.bonusThreshold - game.scoreBaseline)
                                                                        / 600 * 100;
                                                                if (game.practiceMode) {
                                                                    if (bonus < 200) {
                                                                        bonus = 200;
                                                                    }
                                                                } else if (bonus < 500) {
                                                                    bonus = 500;
                                                                }
                                                                game.view.addText(Strings.bonusPrefix + bonus);
                                                                game.view.flushTexts(
                                                                        game.levelHeader[5 + game.bonusSpot * 5] << 10,
                                                                        game.levelHeader[6 + game.bonusSpot * 5] << 10,
                                                                        16776960, 0, 0, 100);
                                                                game.addScore(bonus, true);
                                                                GameMIDletZUMA.playSound(15);
                                                                game.flashTimer = 1;
                                                                game.flashX = game.levelHeader[5 + game.bonusSpot * 5];
                                                                game.flashY = game.levelHeader[6 + game.bonusSpot * 5];
                                                                // Ten rays at angles 0, 36, …, 324 start 16 times
                                                                // the FixedMath.cos/sin values out from the spot and
                                                                // move at twice them. Each gets a random 0 to 4,
                                                                // scaled by zoomScale, as its last argument.
                                                                for (int ray = 0; ray < 10; ray++) {
                                                                    int angle = ray * 360 / 10;
                                                                    int cos = FixedMath.cos(angle);
                                                                    int sin = FixedMath.sin(angle);
                                                                    game.view.addEffect(
                                                                            (game.levelHeader[5 + game.bonusSpot * 5] << 10)
                                                                                    + (cos << 4),
                                                                            (game.levelHeader[6 + game.bonusSpot * 5] << 10)
                                                                                    + (sin << 4),
                                                                            cos << 1, sin << 1, 2, 0,
                                                                            randomInt(5) * game.zoomScale >> 10);
                                                                }
                                                                // Clearing bonusSpot means the spot can be hit once.
                                                                // The bullet is freed, and the loop goes on with the
                                                                // next bullet.
                                                                game.bonusSpot = -1;
                                                                game.host.freeBullet(bullet);
                                                                continue;
                                                            }
                                                        }
                                                    }
                                                    // The first chain whose seekTarget returns true
                                                    // keeps the bullet, which then skips path targeting
                                                    // and the bounds test for this step.
                                                    for (int chainIndex = 0; chainIndex < game.trackCount; chainIndex++) {
                                                        if (game.tracks[chainIndex].seekTarget(bullet)) {
                                                            continue bulletLoop;
                                                        }
                                                    }
                                                    // A bullet no chain caught is offered to every
                                                    // chain's assignPathTarget before the bounds test.
                                                    for (int chainIndex = 0; chainIndex < game.trackCount; chainIndex++) {
                                                        game.tracks[chainIndex].assignPathTarget(bullet);
                                                    }
                                                    // A bullet stays while x and y are non-negative and
                                                    // no more than 7680 (7.5 units) past the board's far
                                                    // edges. Leaving flushes the round score
                                                    // (flushRoundScore) and frees the bullet.
                                                    if (bullet.x >= 0 && bullet.y >= 0
                                                            && bullet.x - 7680 <= game.boardX
                                                            && bullet.y - 7680 <= game.boardY) {
                                                        continue;
                                                    }
                                                    // the bullet left the board
                                                    game.flushRoundScore();
                                                    game.host.freeBullet(bullet);
                                                }
                                            }
                                            // feed reserve balls into each chain
                                            for (int chainIndex = 0; chainIndex < game.trackCount; chainIndex++) {
                                                feed: {
                                                    BallTrack field = game.tracks[chainIndex];
                                                    // An empty reserveList gets a new reserve ball
                                                    // only when levelParams[4] is 0 and the chain is
                                                    // not stopped.
                                                    if (field.reserveList.size == 0) {
                                                        if (field.levelParams[4] != 0 || field.isStopped) {
                                                            break feed;
                                                        }
                                                        field.addReserveBall();
                                                    }
                                                    ListNode queued;
                                                    // The first reserve ball is placed at heading 1024.
                                                    // If it would sit past, or within reach of, the
                                                    // first (back) ball of ballList, it waits.
                                                    // Otherwise it becomes the first ball, updateCollision
                                                    // sets its joined flags with a reach of 2560 plus
                                                    // currentSpeed, and pullSpeed, pushCount, gapPoints
                                                    // and combo are cleared. Leaving the block still runs
                                                    // moveForward, pushBack and updateSprites.
                                                    if ((queued = field.reserveList.first) != null) {
                                                        Vehicle newBall = queued.item;
                                                        field.placeBall(newBall, 1024);
                                                        if (field.ballList.size > 0) {
                                                            Vehicle headBall = field.ballList.first.item;
                                                            if (newBall.heading > headBall.heading
                                                                    || Vehicle.isInRange(newBall, headBall, 0)) {
                                                                break feed;
                                                            }
                                                        }
                                                        BallTrack.gameState.trackColor(newBall, true);
                                                        Vehicle.resetNode(newBall);
                                                        Vehicle.stepForward(newBall, field.ballList);
                                                        Vehicle.updateCollision(newBall, 2560 + field.currentSpeed);
                                                        newBall.pushCount = 0;
                                                        newBall.pullSpeed = 0;
                                                        Vehicle.setGapPoints(newBall, 0, (byte) 0);
                                                        Vehicle.setCombo(newBall, 0, 0);
                                                    }
                                                }
                                                game.tracks[chainIndex].moveForward();
                                                game.tracks[chainIndex].pushBack();
                                                game.tracks[chainIndex].updateSprites();
                                            }
                                        }
                                        // This per-chain pass runs once per frame after all steps,
                                        // so its timers, fades and power-up rolls move by the
                                        // whole frameDelta at once.
                                        for (int chainIndex = 0; chainIndex < game.trackCount; chainIndex++) {
                                            BallTrack field = game.tracks[chainIndex];
                                            // While progressValue is below scoreOffset, dropDelay,
                                            // stunTimer and slowdownTimer end at once. These
                                            // timers never go negative, and currentSpeed is reset
                                            // when dropDelay ends.
                                            boolean nearEnd = field.progressValue < BallTrack.scoreOffset;
                                            if (field.dropDelay > 0) {
                                                field.dropDelay -= game.frameDelta;
                                                if (nearEnd || field.dropDelay < 0) {
                                                    field.dropDelay = 0;
                                                }
                                                if (field.dropDelay <= 0) {
                                                    field.currentSpeed = 0;
                                                }
                                            }
                                            if (field.stunTimer > 0) {
                                                field.stunTimer -= game.frameDelta;
                                                if (nearEnd || field.stunTimer < 0) {
                                                    field.stunTimer = 0;
                                                }
                                            }
                                            if (field.slowdownTimer > 0) {
                                                field.slowdownTimer -= game.frameDelta;
                                                if (nearEnd || field.slowdownTimer < 0) {
                                                    field.slowdownTimer = 0;
                                                }
                                            }

                                            // balls rolled back off the start of the path
                                            ListNode exitNode = field.ballList.first;
                                            // Balls are taken from first (the back) until one has
                                            // heading 1024 or more. Non-fading ones (state 0) are
                                            // passed to trackColor with false. Each goes back to
                                            // the first place of reserveList if it was not fading
                                            // and the chain is not stopped, otherwise it is freed.
                                            while (exitNode != null) {
                                                Vehicle exitBall = exitNode.item;
                                                exitNode = exitNode.prev;
                                                if (exitBall.heading >= 1024) {
                                                    break;
                                                }
                                                BallTrack.freeSprite(exitBall.model);
                                                Vehicle.resetNode(exitBall);
                                                if (exitBall.state == 0) {
                                                    BallTrack.gameState.trackColor(exitBall, false);
                                                }
                                                if (exitBall.state == 0 && !field.isStopped) {
                                                    Vehicle.stepForward(exitBall, field.reserveList);
                                                    continue;
                                                }
                                                BallTrack.gameEngine.freeBubble(exitBall);
                                            }

                                            // Every ball, then every bullet in this chain's
                                            // shotList, gets Vehicle.tick with the frame's steps.
                                            ListNode advanceNode = field.ballList.first;
                                            while (advanceNode != null) {
                                                Vehicle advanceBall = advanceNode.item;
                                                advanceNode = advanceNode.prev;
                                                Vehicle.tick(advanceBall, game.frameDelta);
                                            }
                                            ListNode bulletNode = field.shotList.first;
                                            while (bulletNode != null) {
                                                MovingSprite chainBullet = (MovingSprite) bulletNode.item;
                                                bulletNode = bulletNode.prev;
                                                Vehicle.tick(chainBullet, game.frameDelta);
                                            }

                                            // close gaps in the chain
                                            Vehicle moved = null;
                                            ListNode gapNode = field.ballList.first;
                                            while (gapNode != null) {
                                                Vehicle gapBall;
                                                int pull;
                                                // A ball with pullSpeed above 0 starts a pull. It and
                                                // the balls above it, up to and including the first
                                                // one whose flags[0] is false, move back by
                                                // pullSpeed << 7 units this frame. Example: pullSpeed
                                                // 10 pulls 1280. pullSpeed then grows by frameDelta,
                                                // so the pull gets faster each frame until the run
                                                // joins.
                                                if ((pull = (gapBall = gapNode.item).pullSpeed) > 0) {
                                                    while (gapNode != null) {
                                                        moved = gapNode.item;
                                                        gapNode = gapNode.prev;
                                                        moved.pullSpeed = 0;
                                                        field.placeBall(moved, moved.heading - (pull << 7));
                                                        MovingSprite attached;
                                                        // A bullet riding on a moved ball is re-inserted at
                                                        // the ball findTarget picks. Its startX/startY are
                                                        // set to its current x/y, so the next sweep does
                                                        // not span the jump.
                                                        if ((attached = moved.model) != null) {
                                                            Vehicle target;
                                                            if ((target = MovingSprite.findTarget(attached)) != null) {
                                                                field.slideAlong(target, attached, false, 0);
                                                            }
                                                            attached.startX = attached.x;
                                                            attached.startY = attached.y;
                                                        }
                                                        if (!moved.flags[0]) {
                                                            break;
                                                        }
                                                    }
                                                    // last is the final ball moved: the first one with
                                                    // flags[0] false, or the last ball in the list if
                                                    // none was false.
                                                    Vehicle last = moved;
                                                    gapBall.pullSpeed = pull + game.frameDelta;
                                                    Vehicle ahead;
                                                    if ((ahead = Vehicle.getAhead(gapBall, false)) != null) {
                                                        boolean joined = false;
                                                        // The join happens once the lower neighbour from
                                                        // Vehicle.getAhead lies above gapBall.heading - 15360
                                                        // (15.0 in 10-bit fixed point). That neighbour is
                                                        // then placed exactly 15360 below the gap ball.
                                                        int limit = gapBall.heading - 15360;
                                                        if (ahead.heading > limit) {
                                                            field.placeBall(ahead, limit);
                                                            joined = true;
                                                        }
                                                        if (joined) {
                                                            // A join calls tickScoreDisplay(8), marks the
                                                            // neighbour as joined in flags[0] and ends the pull.
                                                            // When resolveMatch finds no match, gapBall's combo
                                                            // is reset, which ends the combo chain there.
                                                            BallTrack.gameState.tickScoreDisplay(8);
                                                            ahead.flags[0] = true;
                                                            gapBall.pullSpeed = 0;
                                                            if (!field.resolveMatch(gapBall)) {
                                                                Vehicle.setCombo(gapBall, 0, 0);
                                                            }
                                                            // The push (pushCount) is only set when the
                                                            // last moved ball has none running, so repeated
                                                            // joins do not restart it. Its pushStep is
                                                            // combo times pushSpeed, never below
                                                            // minPushSpeed, so combo 0 gives
                                                            // minPushSpeed.
                                                            if (last.pushCount <= 0) {
                                                                last.pushCount = 30;
                                                                int speed;
                                                                if ((speed = gapBall.combo * BallTrack.pushSpeed) <= BallTrack.minPushSpeed) {
                                                                    speed = BallTrack.minPushSpeed;
                                                                }
                                                                last.pushStep = speed;
                                                            }
                                                            // Walk down (getAhead) from the last moved ball
                                                            // clearing flags[1]; each clear also flushes the
                                                            // round score. The walk stops at the end of the
                                                            // list, or at the first ball with a pullSpeed
                                                            // once connection has been broken.
                                                            boolean contiguous = true;
                                                            Vehicle current = last;
                                                            while (current != null) {
                                                                if (current.flags[1]) {
                                                                    current.flags[1] = false;
                                                                    BallTrack.gameState.flushRoundScore();
                                                                    Vehicle.setGapPoints(current, 0, (byte) 0);
                                                                }
                                                                if ((current = Vehicle.getAhead(current, false)) == null) {
                                                                    break;
                                                                }
                                                                if (!current.flags[0]) {
                                                                    contiguous = false;
                                                                }
                                                                if (!contiguous && current.pullSpeed != 0) {
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                        continue;
                                                    }
                                                    // With no neighbour there is nothing to join, so
                                                    // pullSpeed is dropped rather than pulling forever.
                                                    gapBall.pullSpeed = 0;
                                                    continue;
                                                }
                                                // Only a ball without a pull advances gapNode by one
                                                // here; a pull has already left gapNode just past
                                                // the run it moved.
                                                gapNode = gapNode.prev;
                                            }

                                            // fading (matched) balls
                                            Vehicle firstBall = null;
                                            // Recomputed each frame from scratch: true if any ball
                                            // began this pass with a state above 0.
                                            field.hasFadingBalls = false;
                                            ListNode fadeNode = field.ballList.first;
                                            while (fadeNode != null) {
                                                Vehicle fadeBall = fadeNode.item;
                                                fadeNode = fadeNode.prev;
                                                if (firstBall == null) {
                                                    firstBall = fadeBall;
                                                }
                                                int fade;
                                                if ((fade = fadeBall.state) > 0) {
                                                    field.hasFadingBalls = true;
                                                }
                                                // A ball is removed once state reaches 15. Fading
                                                // starts when state is set above 0, and it then
                                                // grows by frameDelta per frame.
                                                if (fade >= 15) {
                                                    Vehicle behind = Vehicle.getBehind(fadeBall, false);
                                                    Vehicle front = Vehicle.getAhead(fadeBall, false);
                                                    // If the balls on both sides of the removed one
                                                    // share a colour (imageRow) and the one behind (the
                                                    // higher one) is not fading, it gets pullSpeed 10 and
                                                    // a combo one higher. That starts the pull above and
                                                    // lets matches chain.
                                                    if (behind != null && behind.state == 0 && front != null
                                                            && behind.imageRow == front.imageRow) {
                                                        behind.pullSpeed = 10;
                                                        Vehicle.setCombo(behind, fadeBall.combo + 1, fadeBall.comboScore);
                                                    }
                                                    // Removing the first ball of the list resets
                                                    // currentSpeed and holds the chain (dropDelay) for at
                                                    // least 40 steps.
                                                    if (fadeBall == firstBall) {
                                                        field.currentSpeed = 0;
                                                        if (field.dropDelay < 40) {
                                                            field.dropDelay = 40;
                                                        }
                                                    }
                                                    field.removeBall(fadeBall);
                                                    continue;
                                                }
                                                if (fade > 0) {
                                                    // Fading grows by the frame's steps, so a ball set
                                                    // to state 1 reaches 15 after 14 steps and is
                                                    // removed on the frame after that.
                                                    Vehicle.setState(fadeBall, fade + game.frameDelta);
                                                }
                                            }

                                            // random power-ups
                                            if (field.ballList.size != 0) {
                                                int now = BallTrack.gameState.elapsedTicks;
                                                // Slots 0 to 3 take their intervals from
                                                // levelParams[22..25]. A slot fires with chance
                                                // frameDelta / interval per frame, and no sooner than
                                                // interval ticks after its last use
                                                // (lastPowerTicks).
                                                // Example: interval 500 with 2 steps gives 2 in 500.
                                                // Only a ball whose effects[0] and effects[1] are both
                                                // 4 takes the power-up.
                                                for (int slot = 0; slot < 4; slot++) {
                                                    int interval;
                                                    if ((interval = field.levelParams[slot + 22]) > 0
                                                            && randomInt(interval) < game.frameDelta
                                                            && now - field.lastPowerTicks[slot] > interval) {
                                                        byte powerUp = (byte) slot;
                                                        int skip = randomInt(field.ballList.size);
                                                        ListNode pick = field.ballList.first;
                                                        while (skip > 0) {
                                                            skip--;
                                                            pick = pick.prev;
                                                        }
                                                        Vehicle picked;
                                                        if ((picked = pick.item).effects[0] == 4 && picked.effects[1] == 4) {
                                                            Vehicle.queueEffect(picked, powerUp, true);
                                                        }
                                                        // The time is recorded even when the picked ball
                                                        // was not eligible, so a miss still waits a full
                                                        // interval.
                                                        field.lastPowerTicks[slot] = now;
                                                    }
                                                }
                                            }
                                            ListNode tailNode;
                                            // updateProgress gets the last (front) ball's heading,
                                            // or 0 when the chain is empty.
                                            if ((tailNode = field.ballList.last) != null) {
                                                field.updateProgress(tailNode.item.heading);
                                            } else {
                                                field.updateProgress(0);
                                            }
                                        }
                                        // The level end is checked only after every chain has
                                        // moved and scored this frame.
                                        game.checkLevelEnd();
                                        if (game.repaintPending) {
                                            boolean rolling = false;
                                            for (int chainIndex = 0; chainIndex < game.trackCount; chainIndex++) {
                                                BallTrack field = game.tracks[chainIndex];
                                                // The intro roll (repaintPending) ends when every
                                                // chain has currentSpeed within ballDecel of
                                                // levelParams[1], and after 500 ticks at most.
                                                if (!(field.currentSpeed - field.levelParams[1] < BallTrack.ballDecel)) {
                                                    rolling = true;
                                                }
                                            }
                                            if (!rolling || game.elapsedTicks > 500) {
                                                game.repaintPending = false;
                                            }
                                        }
                                        // The target fires only once the progress bar shows 100
                                        // (progressShown) and the score has reached
                                        // bonusThreshold. Outside practice, sceneDone keeps it from
                                        // firing again.
                                        if (!game.sceneDone && game.progressShown == 100
                                                && game.score >= game.bonusThreshold) {
                                            game.progressBlink = 224;
                                            GameMIDletZUMA.playSound(39);
                                            if (game.practiceMode) {
                                                game.endRound();
                                            } else {
                                                game.sceneDone = true;
                                                for (int chainIndex = 0; chainIndex < game.trackCount; chainIndex++) {
                                                    game.tracks[chainIndex].stop(true);
                                                    if (!game.fastMode) {
                                                        game.tracks[chainIndex].explodeAll();
                                                    }
                                                }
                                            }
                                            if (!game.fastMode) {
                                                GameMIDletZUMA.playSound(12);
                                            }
                                        }
                                        int range;
                                        // progressActual is the share of the score range reached,
                                        // in whole percent. Example: a range of 1000 with 250 left
                                        // gives 75. With a range of 0 or less it is left
                                        // unchanged.
                                        if ((range = game.bonusThreshold - game.scoreBaseline) > 0) {
                                            int left;
                                            if ((left = game.bonusThreshold - game.score) < 0) {
                                                left = 0;
                                                // When levelParams[27] is 2, passing the target
                                                // records elapsedTicks in hintTimer, and from 3000
                                                // ticks later the level parameters are overwritten.
                                                if (game.hintTimer == 0) {
                                                    if (game.levelParams[27] == 2) {
                                                        game.hintTimer = game.elapsedTicks;
                                                    }
                                                } else if (game.elapsedTicks - game.hintTimer >= 3000) {
                                                    game.levelParams[22] = 500;
                                                    game.levelParams[23] = 0;
                                                    game.levelParams[24] = 0;
                                                    game.levelParams[25] = 0;
                                                    game.levelParams[11] = 1;
                                                }
                                            }
                                            game.progressActual = 100 - left * 100 / range;
                                        }
                                        // Timers update every play frame; assignShots also runs
                                        // here, but only once elapsedTicks is past 50.
                                        game.updateTimers();
                                        if (game.elapsedTicks > 50) {
                                            game.assignShots();
                                        }
                                        break;
                                    }
                                    case 2:
                                        GameMIDletZUMA.transitionActive = true;
                                        game.transition.update(game.frameDelta);
                                        break;
                                    case 3:
                                        GameMIDletZUMA.transitionActive = true;
                                        game.transition.update(game.frameDelta);
                                        break;
                                    case 4:
                                        GameMIDletZUMA.transitionActive = false;
                                        game.transition.update(game.frameDelta);
                                        break;
                                    default:
                                        break;
                                }
                                // updateAim runs after the phase switch whenever input is locked.
                                if (game.inputLocked) {
                                    game.updateAim();
                                }
                                // animate the displayed score towards the real one
                                if (game.scoreSnapshot != game.score) {
                                    // dirtyMask bits are 4 for the score, 1 for the progress bar
                                    // and 2 for lives; 255 redraws everything.
                                    game.dirtyMask |= 4;
                                    if (game.scoreSnapshot < game.score) {
                                        // The displayed score climbs by frameDelta × (2 +
                                        // difference / 50) and never overshoots; a drop shows at
                                        // once. Example: 1000 behind with 3 steps adds 66.
                                        game.scoreSnapshot += game.frameDelta * (2 + (game.score - game.scoreSnapshot) / 50);
                                    }
                                    if (game.scoreSnapshot > game.score) {
                                        game.scoreSnapshot = game.score;
                                    }
                                }
                                // The shown progress moves one point per step toward
                                // progressActual and stops on it. Example: shown 70, actual 75 and
                                // 3 steps give 73.
                                if (game.progressShown != game.progressActual) {
                                    game.dirtyMask |= 1;
                                    if (game.progressShown > game.progressActual) {
                                        game.progressShown = Math.max(game.progressShown - game.frameDelta, game.progressActual);
                                    } else {
                                        game.progressShown = Math.min(game.progressShown + game.frameDelta, game.progressActual);
                                    }
                                }
                                // Each blink counts down by steps and stops at 0, and keeps its
                                // HUD part dirty while it runs: the progress bar for
                                // progressBlink, lives for livesBlink.
                                if (game.progressBlink > 0) {
                                    game.dirtyMask |= 1;
                                    game.progressBlink -= game.frameDelta;
                                    if (game.progressBlink <= 0) {
                                        game.progressBlink = 0;
                                    }
                                }
                                if (game.livesBlink > 0) {
                                    game.dirtyMask |= 2;
                                    game.livesBlink -= game.frameDelta;
                                    if (game.livesBlink <= 0) {
                                        game.livesBlink = 0;
                                    }
                                }
                                // When bonusTicks runs out it is held at 0 and aiming is switched
                                // off through setAiming(false).
                                if (game.bonusTicks > 0) {
                                    game.bonusTicks -= game.frameDelta;
                                    if (game.bonusTicks <= 0) {
                                        game.bonusTicks = 0;
                                        game.setAiming(false);
                                    }
                                }
                            }
                        }
                        // onKey runs on every state-2 frame, even when pendingScreen has stopped
                        // the simulation, and gets the raw frame time.
                        gameState.onKey(pressedKeys, heldKeys, releasedKeys, (int) elapsedTime);
                        int screen;
                        // pendingScreen results: 1 finishes a level, 2 shows the world-complete
                        // text, 3 and 4 go to the game-over text after storing the state, and 5
                        // saves and resumes at once.
                        switch (screen = gameState.pendingScreen) {
                            case 1: {
                                // The time bonus compares bestStats[0] with the par time in
                                // levelParams[19] and is added with addScore(..., false). The
                                // level summary in state 8 subtracts the same value to show the
                                // points earned before it.
                                int timeBonus = LevelGame.scaleForRatio(gameState.bestStats[0], gameState.levelParams[19]);
                                gameState.addScore(timeBonus, false);
                                // A failed save outside stageMode shows the save-failed text
                                // (state 7) first; closing it moves on to the level summary in
                                // state 8.
                                if (!stageMode && !midlet.saveGame(true)) {
                                    setState(7);
                                    break;
                                }
                                setState(8);
                                break;
                            }
                            case 2:
                                setState(10);
                                break;
                            case 3:
                            case 4: {
                                // Cases 1 to 4 leave pendingScreen set, so the level stays frozen
                                // until leaveTextScreen clears it.
                                savedScore = gameState.score;
                                // Only screen 3 raises worldsReached and saves through the midlet.
                                // Both 3 and 4 store the state unless stageMode is set.
                                if (screen == 3 && !stageMode) {
                                    worldsReached++;
                                    midlet.saveGame(false);
                                }
                                if (!stageMode) {
                                    saveState();
                                }
                                setState(9);
                                break;
                            }
                            case 5: {
                                if (!stageMode) {
                                    midlet.saveGame(false);
                                }
                                // Only case 5 clears pendingScreen here, so play carries on from
                                // the next frame.
                                gameState.pendingScreen = 0;
                                break;
                            }
                            default:
                                break;
                        }
                    } catch (Exception ignored) {
                    }
                    // These are cleared even if the update threw, so a tap is used once; heldKeys is
                    // kept.
                    pressedKeys = 0;
                    releasedKeys = 0;
                }
                // The repaint happens after syncLock is released, once per state-2 frame.
                displayable.repaint();
                displayable.serviceRepaints();
                break;
            // enterState has already loaded resources on the first visit and called startPlay. The
            // request for state 2 is entered at the next tick.
            case 12:
                setState(2);
                return;
            default:
                break;
        }
    }

    /**
     * Called when a text screen is closed. Returns 24 when the next state is play (2), after
     * clearing pendingScreen; otherwise returns -1 and enters the new state here, so its text
     * appears at once. Transitions: 7 to 8, 8 and 11 back to play, 9 to the end-of-game state 5,
     * and 10 to the world intro 11 or straight to play.
     */
    public final int leaveTextScreen() {
        int result = -1;
        switch (state) {
            case 7:
                setState(8);
                break;
            // Closing the level summary sets showingDialog and stops the sound player, then
            // carries on exactly as for state 11.
            case 8:
                showingDialog = true;
                GameMIDletZUMA.soundPlayer.stop();
                // falls through
            case 11:
                gameState.pendingScreen = 0;
                setState(2);
                result = 24;
                break;
            case 9:
                gameState.pendingScreen = 0;
                setState(5);
                break;
            case 10: {
                // worldNo / 3 is the world, so worldNo 0 to 8 give worlds 0 to 2 and show an
                // intro; worldNo 9 or more resumes play directly.
                int world = gameState.worldNo / 3;
                if (world < 3) {
                    setState(11);
                    break;
                }
                gameState.pendingScreen = 0;
                setState(2);
                result = 24;
                break;
            }
            default:
                break;
        }
        if (result == -1) {
            enterState();
        }
        return result;
    }

    /**
     * Records a state for the next enterState. A repeat of a request still pending is ignored, so
     * previousState keeps the last entered state. A different request before entry makes the
     * pending state the previous one. With nothing pending, asking for the current state makes
     * previousState equal state, and enterState treats that as no change.
     */
    public final void setState(int newState) {
        if (!stateChanged || newState != state) {
            previousState = state;
            state = newState;
            stateChanged = true;
        }
    }

    private void enterState() {
        // entered is false when the same state was requested again; the text screens then skip
        // rebuilding and showing their text.
        boolean entered = state != previousState;
        switch (state) {
            case 2:
                // Keys held across a text screen are dropped on return to play. If the midlet has
                // a skip request, it is cleared and the menu command runs instead.
                pressedKeys = 0;
                heldKeys = 0;
                releasedKeys = 0;
                if (GameMIDletZUMA.skipRequested) {
                    GameMIDletZUMA.skipRequested = false;
                    midlet.commandAction(midlet.menuCommand, displayable);
                    return;
                }
                break;
            // The game has ended: scoreTable takes nextScoreTable, and the midlet is moved to the
            // next screen from here.
            case 5: {
                menuIndex = 0;
                displayable.reset();
                switch (menuIndex) {
                    case 1:
                        midlet.setState(1);
                        return;
                    default:
                        scoreTable = nextScoreTable;
                        // The demo-free stageMode case goes straight to screen 1. Otherwise a
                        // qualifying score opens screen 29, and any other score screen 30.
                        if (stageMode && !isDemo) {
                            midlet.setState(1);
                            return;
                        }
                        if (midlet.isHighScore(savedScore, scoreTable)) {
                            midlet.setState(29);
                            return;
                        }
                        midlet.setState(30);
                        return;
                }
            }
            // Shown only on a real change into state 7, which follows a failed saveGame(true).
            case 7:
                if (entered) {
                    showText(Strings.saveFailedText, false, Strings.saveFailedTitle);
                    return;
                }
                break;
            case 8:
                if (entered) {
                    String text = "";
                    int[] stats = gameState.bestStats;
                    int playSeconds = stats[0];
                    int parSeconds = gameState.levelParams[19];
                    int timeBonus = LevelGame.scaleForRatio(playSeconds, parSeconds);
                    // The score line is the level's gain without the time bonus: score minus
                    // scoreBaseline minus timeBonus. Times print as minutes and zero-padded
                    // seconds, so 125 seconds reads 2:05; stats[5] is shown plus one.
                    text = text + Strings.scoreLabel + (gameState.score - gameState.scoreBaseline - timeBonus) + "\n";
                    text = text + Strings.stat4Label + stats[4] + "\n";
                    text = text + Strings.stat2Label + stats[2] + "\n";
                    text = text + Strings.stat3Label + stats[3] + "\n";
                    text = text + Strings.stat7Label + stats[7] + "\n";
                    text = text + Strings.stat5Label + (stats[5] + 1) + "\n\n";
                    text = text + Strings.timeLabel + playSeconds / 60 + ":" + (playSeconds % 60 < 10 ? "0" : "")
                            + playSeconds % 60 + "\n";
                    text = text + Strings.parTimeLabel + parSeconds / 60 + ":" + (parSeconds % 60 < 10 ? "0" : "")
                            + parSeconds % 60 + "\n";
                    if (timeBonus > 0) {
                        text = text + Strings.timeBonusLabel + timeBonus + "\n\n";
                    } else {
                        text = text + Strings.noTimeBonusText + "\n\n";
                    }
                    text = text + Strings.levelTips[randomInt(Strings.levelTips.length)];
                    showText(text, false, Strings.levelCompleteTitle);
                    return;
                }
                break;
            case 9:
                if (entered) {
                    String text = "";
                    // Unlike state 8, the totals come from savedStats, the score is the whole
                    // game's, and the closing line is one of the first eight gameOverMessages.
                    int[] stats = gameState.savedStats;
                    int playSeconds = stats[0];
                    text = text + Strings.scoreLabel + gameState.score + "\n";
                    text = text + Strings.stat4Label + stats[4] + "\n";
                    text = text + Strings.stat2Label + stats[2] + "\n";
                    text = text + Strings.stat3Label + stats[3] + "\n";
                    text = text + Strings.stat7Label + stats[7] + "\n";
                    text = text + Strings.stat5Label + (stats[5] + 1) + "\n\n";
                    text = text + Strings.gameTimeLabel + playSeconds / 60 + ":" + (playSeconds % 60 < 10 ? "0" : "")
                            + playSeconds % 60 + "\n\n";
                    text = text + Strings.gameOverMessages[randomInt(8)];
                    showText(text, false, Strings.gameOverTitle);
                    return;
                }
                break;
            case 10:
                if (entered) {
                    String text = "";
                    // The text is worldCompleteTexts for worldNo / 3, then allUnlockedTexts once
                    // worldsReached exceeds 13, or worldEndTexts before that. World 3 also gets
                    // finalText under a second header.
                    int world = gameState.worldNo / 3;
                    text = text + Strings.sectionHeader + "\n";
                    text = text + Strings.worldCompleteTexts[world] + "\n\n";
                    text = text + Strings.nextHeader + "\n";
                    if (worldsReached > 13) {
                        text = text + Strings.allUnlockedTexts[world];
                    } else {
                        text = text + Strings.worldEndTexts[world];
                    }
                    switch (world) {
                        case 3:
                            text = text + "\n\n" + Strings.sectionHeader + "\n" + Strings.finalText;
                            break;
                        default:
                            break;
                    }
                    showText(text, false, Strings.worldCompleteTitle);
                    return;
                }
                break;
            case 11:
                if (entered) {
                    showText(Strings.worldIntroTexts[gameState.worldNo / 3], false, Strings.worldIntroTitle);
                    return;
                }
                break;
            case 12:
                // Entering state 12 loads images and pools the first time only, then starts play
                // through the midlet; tick then requests state 2.
                if (needsLoad) {
                    loadResources();
                    needsLoad = false;
                }
                midlet.startPlay();
                return;
            default:
                break;
        }
    }

    /**
     * Builds the level-picker text: the one-based level number between optional arrows, then a
     * blank line, the world name, another blank line and the level name.
     */
    public final String getLevelInfo() {
        String text = "" + (selectedLevel > 0 ? "<<" : "     ");
        text = text + Strings.levelLabel + " " + (selectedLevel + 1);
        // Arrows appear only when a neighbour level exists: left above level 0, right below
        // min(worldsReached, 11), so at most 12 levels are offered. Spaces keep the width when an
        // arrow is hidden.
        text = text + (selectedLevel < Math.min(worldsReached, 11) ? ">>" : "     ");
        // The 12 levels are split evenly among worldNames. Example: with 4 names each world spans
        // 3 levels, so selectedLevel 7 shows name 2.
        text = text + "\n\n" + Strings.worldNames[selectedLevel / (12 / Strings.worldNames.length)];
        text = text + "\n\n" + Strings.levelNames[selectedLevel];
        return text;
    }

    /**
     * Returns the cached flat array, with x at even and y at odd positions, for the path id stored
     * at levelHeader[index + 26].
     */
    public final int[] getPathPoints(int index) {
        // levelHeader[index + 26] holds a path id. That path must already have been loaded by
        // loadPathPoints, or the cache slot is null.
        return levelData[getImageIndex(gameState.levelHeader[index + 26]) - 14];
    }

    /**
     * Loads and samples a path once and caches the points by image index; later calls reuse the
     * cache. Either way, gameState.pathPointCounts[slot] gets the point count.
     */
    public final void loadPathPoints(int pathId, int slot) {
        // getImageIndex turns the path id into a loader index from 14 up, and subtracting 14 gives
        // the cache slot. Example: path 12 maps to index 16 and slot 2.
        int imageIndex = getImageIndex(pathId);
        int dataIndex = imageIndex - 14;
        int controlCount = 0;
        // Only an empty slot is read from the loader; a filled one just reports its length.
        if (levelData[dataIndex] == null) {
            DataInputStream stream = (DataInputStream) GameMIDletZUMA.loader.getDataInput(5, imageIndex);
            try {
                // The first unsigned short is the number of output points, so levelData holds
                // pointCount (x, y) pairs. The ints after it are control pairs, at most 80 of
                // which fit controlPoints.
                pointCount = stream.readUnsignedShort();
                levelData[dataIndex] = new int[pointCount << 1];
                // control points are read until the stream ends
                while (true) {
                    // Reading stops only by an exception, normally the end of the stream, and the
                    // sampling then runs in the catch block. A pair cut short is dropped, since
                    // controlCount grows only after both ints are read.
                    controlPoints[controlCount] = stream.readInt();
                    controlPoints[controlCount + 1] = stream.readInt();
                    controlCount += 2;
                }
            } catch (Exception e) {
                // The stream is closed first, and a failure to close is ignored.
                try {
                    stream.close();
                } catch (Exception ignored) {
                }
                // sample the curve at points 1024 units apart
                int[] points = levelData[dataIndex];
                int[] previous = new int[2];
                int[] current = new int[2];
                int[] delta = new int[2];
                // Positions along the curve are 10-bit fixed point: pos >> 10 is the control pair
                // index, and pos minus FixedMath.alignDown(pos) is the fraction passed to
                // computeCurve. Sampling starts at pair 3, since computeCurve reads three pairs
                // back.
                int controlPairs = controlCount / 2;
                int written = 0;
                // With fewer than four control pairs nothing is written, and the cached array
                // stays filled with zeros.
                if (controlPoints != null && controlPairs >= 4) {
                    // The curve at position 3072 (pair 3) becomes previous, the start of the
                    // distance measure, but is not stored as a point.
                    int start = 3072;
                    computeCurve(previous, controlCount, controlPoints, 3, 3072 - FixedMath.alignDown(3072));
                    int end;
                    // Each outer round looks for the next sample 1024 units from the last one,
                    // starting where the previous round ended.
                    for (; start < controlPairs << 10; start = end) {
                        int dist = 0;
                        end = start;
                        // Moves forward a whole pair at a time, clamped to the last pair, until
                        // the straight distance from previous reaches 1024 or the curve ends.
                        for (; dist < 1024 && end < controlPairs << 10; dist = FixedMath.length(delta)) {
                            end += 1024;
                            if (end > controlPairs << 10) {
                                end = controlPairs << 10;
                            }
                            computeCurve(current, controlCount, controlPoints, end >> 10, end - FixedMath.alignDown(end));
                            FixedMath.subtract(delta, current, previous);
                        }
                        // If the end is reached without 1024 of distance, no final point is
                        // written, and the outer loop stops because end is at the limit.
                        if (dist >= 1024) {
                            // binary search for the position at the wanted distance
                            int stepSize = end - start >> 1;
                            int pos = start + stepSize;
                            while (stepSize > 0) {
                                stepSize >>= 1;
                                computeCurve(current, controlCount, controlPoints, pos >> 10, pos - FixedMath.alignDown(pos));
                                FixedMath.subtract(delta, current, previous);
                                int length;
                                if ((length = FixedMath.length(delta)) > 1024 && length - 1024 < 256
                                        || length > 1024 && length - 1024 < 256) {
                                    break;
                                }
                                if (length > 1024) {
                                    pos -= stepSize;
                                    continue;
                                }
                                pos += stepSize;
                            }
                            computeCurve(current, controlCount, controlPoints, pos >> 10, pos - FixedMath.alignDown(pos));
                            // The accepted point is stored and becomes previous, and end = pos
                            // makes the next round start from it.
                            points[written << 1] = current[0];
                            points[(written << 1) + 1] = current[1];
                            written++;
                            previous[0] = current[0];
                            previous[1] = current[1];
                            end = pos;
                        }
                    }
                }
                // The loader's raw data for this path is released after sampling, even when
                // nothing could be read.
                GameMIDletZUMA.loader.discard(5, imageIndex);
            }
        } else {
            // A cached path reports half its array length, which is the header count it was
            // created with.
            pointCount = levelData[dataIndex].length / 2;
        }
        gameState.pathPointCounts[slot] = pointCount;
    }

    /**
     * Chooses what to draw by state: the loading text while state 12 loads, the dialog case while
     * showingDialog is set, the level in states 2, 8 and 9, and a black screen in 10 and 11. Other
     * states draw nothing.
     */
    public final void paint(Graphics g) {
        // State 12 shows only the loading text, centred on black, while enterState loads the
        // resources.
        if (state == 12) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            g.setColor(0xFF0000);
            g.drawString(Strings.loadingText, GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight >> 1, Graphics.TOP | Graphics.HCENTER);
        } else if (showingDialog) {
            // The level is painted and then covered by a black fill, so what shows is the loading
            // text, raised half the menu font's height above the middle.
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            if (previousState == 11 || previousState == 10) {
                g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                repaintPending = false;
            }
            gameState.paint(g);
            GameCanvas2.menuFont.stringWidth(Strings.loadingText);
            int fontHeight = GameCanvas2.menuFont.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
            g.setColor(0xFF0000);
            g.drawString(Strings.loadingText, GameCanvas.canvasWidth >> 1, (GameCanvas.canvasHeight >> 1) - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
        } else if (state == 2 || state == 9 || state == 8) {
            gameState.paint(g);
            // The game is drawn before dirtyMask is set to 255, so the full HUD redraw happens on
            // the next paint, not this one.
            if (needsRedraw) {
                gameState.dirtyMask = 255;
                needsRedraw = false;
            }
        } else if (state == 10 || state == 11) {
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
        }
    }

    public final void drawBackground(Graphics g, int index, int x, int y) {
        // The image index is the argument plus 12, and it is fetched only on the first call after
        // firstDraw is set. Later calls ignore index and draw the cached image at x, y.
        if (firstDraw) {
            firstDraw = false;
            int imageIndex = index + 12;
            // The old background is discarded from loader group 1 only if one was loaded (index
            // above 0) and it differs from the new one.
            if (lastImageIndex > 0 && lastImageIndex != imageIndex) {
                GameMIDletZUMA.loader.discard(1, lastImageIndex);
            }
            lastImageIndex = imageIndex;
            backgroundImage = GameMIDletZUMA.loader.getImage(imageIndex);
        }
        g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Writes record 4 of s.dat with clear true, so the record keeps only worldsReached,
     * restoresLeft and marker 41, 12 bytes in all.
     */
    public final void saveState() {
        writeRecord("s.dat", 4, serializeState(true, false));
    }

    /**
     * The record layout is worldsReached, restoresLeft and a marker. Marker 42 adds the score, 9
     * stats, world, level, game lives and the resume flag. readState reads in the same order, so the two must
     * change together.
     */
    public final byte[] serializeState(boolean clear, boolean advancing) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // savedWorld is taken even for a cleared record, because the advance test compares it
            // with worldsReached.
            savedWorld = gameState.worldNo;
            // When advancing, worldsReached rises by one only if world + 1 exceeds it.
            if (advancing && gameState.shouldAdvanceWorld() && savedWorld + 1 > worldsReached) {
                worldsReached++;
            }
            out.writeInt(worldsReached);
            // Advancing refills restoresLeft to 3 and also skips the check below that would force
            // marker 41.
            if (advancing) {
                restoresLeft = 3;
            }
            out.writeInt(restoresLeft);
            // With no game left to resume (restoresLeft or game lives at 0 or below), marker 41 is
            // written even when clear was false.
            if (!advancing && (restoresLeft <= 0 || gameState.lives <= 0)) {
                clear = true;
            }
            // 41 marks a save without a game in progress, 42 one with
            if (clear) {
                out.writeInt(41);
            } else {
                out.writeInt(42);
                // Under marker 42 the saved fields are refreshed from gameState before writing, so
                // they match the bytes. Sizes: 12 bytes for marker 41, and 65 for marker 42:
                // twelve header bytes, then the score, nine stats, world, level and lives as ints,
                // and one boolean.
                savedLevel = gameState.levelNo;
                savedScore = gameState.score;
                savedLives = gameState.lives;
                isResuming = advancing;
                out.writeInt(savedScore);
                int[] stats = gameState.savedStats;
                for (int i = 0; i < 9; i++) {
                    out.writeInt(stats[i]);
                }
                out.writeInt(savedWorld);
                out.writeInt(savedLevel);
                out.writeInt(savedLives);
                out.writeBoolean(isResuming);
            }
        } catch (IOException ignored) {
        } finally {
            // Closing the DataOutputStream flushes it into the byte array. This happens in
            // finally, before toByteArray reads the bytes.
            closeOutputStream(out);
        }
        // If writing stopped early, the bytes written so far are returned.
        return bytes.toByteArray();
    }

    /**
     * Close helpers that swallow any failure, so cleanup in a finally block does not throw.
     */
    private static void closeOutputStream(OutputStream stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }

    private static void closeStream(InputStream stream) {
        try {
            stream.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * worldsReached and restoresLeft are overwritten before the marker is checked, even when no
     * game follows or restore is false. Returns true for marker 42 whatever restore is, and false
     * when the record ends early. The stream is always closed.
     */
    public final boolean readState(DataInputStream in, boolean restore) {
        // found becomes true only after the marker reads 42 and, with restore set, every following
        // field has been read.
        boolean found = false;
        try {
            worldsReached = in.readInt();
            restoresLeft = in.readInt();
            int marker = in.readInt();
            // Without restore, the bytes after the marker are left unread; the stream is closed
            // anyway.
            if (marker == 42) {
                if (restore) {
                    savedScore = in.readInt();
                    int[] stats = gameState.savedStats;
                    for (int i = 0; i < 9; i++) {
                        stats[i] = in.readInt();
                    }
                    savedWorld = in.readInt();
                    savedLevel = in.readInt();
                    savedLives = in.readInt();
                    isResuming = in.readBoolean();
                    gameState.worldNo = savedWorld;
                    gameState.levelNo = savedLevel;
                    // The saved score is passed to addScore with false rather than assigned to
                    // gameState.score directly.
                    gameState.addScore(savedScore, false);
                    gameState.lives = savedLives;
                    for (int i = 0; i < 9; i++) {
                        gameState.savedStats[i] = stats[i];
                    }
                }
                found = true;
            }
        } catch (IOException e) {
            // An early end of the record (EOFException is an IOException) returns false, because
            // found is set only after the last read. Other exception kinds are not caught here.
            return found;
        } finally {
            closeStream(in);
        }
        return found;
    }

    // Evaluates the path curve around control point `index` at fraction `t` (fixed point, 10 bits).
    private static void computeCurve(int[] out, int count, int[] controls, int index, int t) {
        int offset;
        // An index whose pair offset is count + 2 or more leaves out unchanged. loadPathPoints
        // only passes indices of 3 and above, since the reads go three pairs back.
        if ((offset = index << 1) >= count + 2) {
            return;
        }
        // The control polygon around the pair is cut at thirds (341 and 682 of 1024) into six
        // points, which are blended with t and with halves (512) down to one. At t 0 the result is
        // the midpoint of curveA and curveC, and at t 1024 it is the midpoint of curveD and
        // curveF. The next index starts at exactly that point when t is 0, so adjacent spans join.
        interpolate(curveA, controls[offset - 6], controls[offset - 5], controls[offset - 4], controls[offset - 3], 682);
        curveB[0] = controls[offset - 4];
        curveB[1] = controls[offset - 3];
        interpolate(curveC, controls[offset - 4], controls[offset - 3], controls[offset - 2], controls[offset - 1], 341);
        interpolate(curveD, controls[offset - 4], controls[offset - 3], controls[offset - 2], controls[offset - 1], 682);
        curveE[0] = controls[offset - 2];
        curveE[1] = controls[offset - 1];
        interpolate(curveF, controls[offset - 2], controls[offset - 1], controls[offset], controls[offset + 1], 341);
        interpolate(curveG, curveA[0], curveA[1], curveB[0], curveB[1], t);
        interpolate(curveH, curveC[0], curveC[1], curveD[0], curveD[1], t);
        interpolate(curveI, curveE[0], curveE[1], curveF[0], curveF[1], t);
        interpolate(curveL, curveG[0], curveG[1], curveH[0], curveH[1], 512);
        interpolate(curveM, curveH[0], curveH[1], curveI[0], curveI[1], 512);
        interpolate(curveJ, curveL[0], curveL[1], curveH[0], curveH[1], t);
        interpolate(curveK, curveH[0], curveH[1], curveM[0], curveM[1], t);
        interpolate(out, curveJ[0], curveJ[1], curveK[0], curveK[1], t);
    }

    private static void interpolate(int[] out, int x0, int y0, int x1, int y1, int t) {
        // Linear blend with t in 1024ths: t 512 between 0 and 100 gives 50, and t 341 gives 33.
        // The shift rounds toward negative infinity, so going from 100 down to 0 at t 341 gives
        // 66.
        out[0] = x0 + (t * (x1 - x0) >> 10);
        out[1] = y0 + (t * (y1 - y0) >> 10);
    }

    public static final void drawClipped(Graphics g, Image image, int[][] bounds, int x, int y, int width, int height,
            int srcX, int srcY) {
        // The caller's clip is saved first and restored at the end in every case, including a null
        // image or an empty window.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        if (image != null) {
            // A negative x or y trims the window's left or top and moves the source start by the
            // same amount. Example: x -5, width 20, srcX 0 become x 0, width 15, srcX 5.
            if (x < 0) {
                width += x;
                srcX -= x;
                x = 0;
            }
            if (y < 0) {
                height += y;
                srcY -= y;
                y = 0;
            }
            // The window is then cut to the size held in bounds[1] and to the image's own size. x
            // and y stay relative to bounds[0], which is added only when drawing.
            if (x + width > bounds[1][0]) {
                width = bounds[1][0] - x;
            }
            if (y + height > bounds[1][1]) {
                height = bounds[1][1] - y;
            }
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            if (srcX + width > imageWidth) {
                width = imageWidth - srcX;
            }
            if (srcY + height > imageHeight) {
                height = imageHeight - srcY;
            }
            // The clip is narrowed to the window, and the image is placed so that srcX, srcY lands
            // on the window's corner; only that part of the image is painted.
            if (width > 0 && height > 0) {
                g.setClip(bounds[0][0] + x, bounds[0][1] + y, width, height);
                g.drawImage(image, bounds[0][0] + x - srcX, bounds[0][1] + y - srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static int getImageIndex(int id) {
        // Adds the ones digit, the tens and 13, plus one more when the tens are above 5 and
        // another when they are above 9. Examples: id 12 gives 16, id 63 gives 23.
        int index = 13 + id % 10;
        int tens = id / 10;
        int result = index + tens;
        if (tens > 5) {
            result++;
        }
        if (tens > 9) {
            result++;
        }
        return result;
    }

    public static final int getTileOffset(int index) {
        return index + 27;
    }

    public static final int getEffectOffset(int index) {
        return index + 40;
    }

    public static final int getPathIndex(int world, int level) {
        // Paths start at loader index 54, and each world's levels follow those of the world
        // before; both arguments are one-based. Example: world 3, level 2 gives 54 + 5 + 5 + 2 − 1
        // = 65.
        int index = 54;
        for (int i = 0; i < world - 1; i++) {
            index += gridSizes[i];
        }
        return index + level - 1;
    }

    public static final int getHudOffset(int index) {
        // index is one-based here: index 1 gives 130.
        return index + 130 - 1;
    }

    public static final int getPickupOffset(int index) {
        return index + 160 - 1;
    }

    final Vehicle allocBubble() {
        Vehicle ball = null;
        ListNode node;
        // Takes the front ball of the free list, if there is one, and numbers it with the next
        // idCounter value through setKind before returning it.
        if ((node = ListNode.removeFirst(bubblePool)) != null) {
            ball = node.item;
        }
        Vehicle.setKind(ball, ++idCounter);
        return ball;
    }

    public final void freeBubble(Vehicle ball) {
        if (ball != null) {
            // resetNode unlinks the ball from the list that holds it, reset clears it, and
            // stepForward returns it to the pool. A null ball is ignored.
            Vehicle.resetNode(ball);
            Vehicle.reset(ball);
            Vehicle.stepForward(ball, bubblePool);
        }
    }

    final MovingSprite allocBullet() {
        MovingSprite bullet = null;
        ListNode node;
        // Returns null when removeFirst yields no node, as when all 10 bullets are out, so callers
        // must check the result.
        if ((node = ListNode.removeFirst(bulletPool)) != null) {
            bullet = (MovingSprite) node.item;
        }
        return bullet;
    }

    public final void freeBullet(MovingSprite bullet) {
        if (bullet != null) {
            Vehicle.resetNode(bullet);
            // Bullets go through Vehicle's list calls like balls: unlink, reset, then back into
            // the bullet pool.
            MovingSprite.reset(bullet);
            Vehicle.stepForward(bullet, bulletPool);
        }
    }

    final int[] allocBubbleData() {
        int[] data = null;
        ListNode2 node;
        // Records are handed out as plain int arrays. The holder also holds the pool index in [7]
        // and must leave it intact, since freeing depends on it.
        if ((node = ListNode2.removeFirstChild(bubbleDataList)) != null) {
            data = node.values;
        }
        return data;
    }

    public final void freeBubbleData(int[] data) {
        if (data != null) {
            // data[7] names the record's own node, which is unlinked from any list it sits in.
            // Every other slot is zeroed, and the node goes back to the front of the pool. A
            // record from another pool would free the wrong node.
            ListNode2.unlink(bubbleNodes[data[7]]);
            for (int i = 0; i < 8; i++) {
                if (i != 7) {
                    data[i] = 0;
                }
            }
            ListNode2.insertFirst(bubbleDataList, bubbleNodes[data[7]], data);
        }
    }

    final int[] allocBallData() {
        int[] data = null;
        ListNode2 node;
        if ((node = ListNode2.removeFirstChild(ballDataList)) != null) {
            data = node.values;
        }
        return data;
    }

    public final void freeBallData(int[] data) {
        if (data != null) {
            // Ball records are five ints wide and keep their index in [4]; tick frees particles
            // from this pool at age 100.
            ListNode2.unlink(ballNodes[data[4]]);
            for (int i = 0; i < 5; i++) {
                if (i != 4) {
                    data[i] = 0;
                }
            }
            ListNode2.insertFirst(ballDataList, ballNodes[data[4]], data);
        }
    }

    final int[] allocEffectData() {
        int[] data = null;
        ListNode2 node;
        if ((node = ListNode2.removeFirstChild(effectDataList)) != null) {
            data = node.values;
        }
        return data;
    }

    public final void freeEffectData(int[] data) {
        if (data != null) {
            // Effect records are eight wide, like bubble records, and keep their index in [7];
            // tick frees the rising score labels here.
            ListNode2.unlink(effectNodes[data[7]]);
            for (int i = 0; i < 8; i++) {
                if (i != 7) {
                    data[i] = 0;
                }
            }
            ListNode2.insertFirst(effectDataList, effectNodes[data[7]], data);
        }
    }

    final int[] allocPickupData() {
        int[] data = null;
        ListNode2 node;
        if ((node = ListNode2.removeFirstChild(pickupDataList)) != null) {
            data = node.values;
        }
        return data;
    }

    public final void freePickupData(int[] data) {
        if (data != null) {
            // Pickup records are six wide, with their index in [5].
            ListNode2.unlink(pickupNodes[data[5]]);
            for (int i = 0; i < 6; i++) {
                if (i != 5) {
                    data[i] = 0;
                }
            }
            ListNode2.insertFirst(pickupDataList, pickupNodes[data[5]], data);
        }
    }

    public static int randomInt(int bound) {
        // The generator is created on the first call and seeded from the clock. bound must be
        // above 0, since % by 0 throws ArithmeticException.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        return Math.abs(random.nextInt()) % bound;
    }

    public static boolean writeRecord(String name, int recordId, byte[] data) {
        boolean ok = true;
        RecordStore store = null;
        try {
            // The store is created if missing. RMS record ids start at 1, so the loop adds
            // one-byte filler records until recordId exists, and then setRecord replaces it.
            // Example: recordId 4 on a new store adds records 1 to 4 first.
            store = RecordStore.openRecordStore(name, true);
            byte[] filler = {0};
            while (store.getNumRecords() < recordId) {
                store.addRecord(filler, 0, filler.length);
            }
            store.setRecord(recordId, data, 0, data.length);
        } catch (Exception e) {
            // Any failure, including one while closing the store, gives false, and the store is
            // closed whenever it was opened.
            ok = false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
                ok = false;
            }
        }
        return ok;
    }

    public static byte[] readRecord(String name, int recordId) {
        byte[] data = null;
        RecordStore store = null;
        try {
            // The buffer is sized from getRecordSize and filled from getRecord. A missing store is
            // created empty here, and a missing record or any other error returns null.
            data = new byte[(store = RecordStore.openRecordStore(name, true)).getRecordSize(recordId)];
            System.arraycopy(store.getRecord(recordId), 0, data, 0, data.length);
        } catch (InvalidRecordIDException ignored) {
        } catch (Exception ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
        return data;
    }

    public static void deleteRecord(String name) {
        try {
            // Errors, including a store that does not exist, are ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception ignored) {
        }
    }

    public static DataInputStream openInputStream(String name, int recordId) {
        DataInputStream stream = null;
        byte[] data;
        // Null when the record cannot be read; otherwise the stream wraps the bytes read, and
        // readState closes it.
        if ((data = readRecord(name, recordId)) != null) {
            stream = new DataInputStream(new ByteArrayInputStream(data));
        }
        return stream;
    }

    public static int getRecordStoreSize(String name) {
        int size = -1;
        try {
            // Opening with false does not create the store, so a missing store gives -1. Otherwise
            // the result is the space the store reports as still available.
            RecordStore store = RecordStore.openRecordStore(name, false);
            size = store.getSizeAvailable();
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
        return size;
    }
}
