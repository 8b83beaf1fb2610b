/*
 * Runs one level of a ball-chain shooting game. beginLevel resets the per-level counters and picks
 * the next level or world. It then calls loadLevel, which reads header and parameter records from
 * the resource loader and scales them in finalizeStats, and it primes every BallTrack with reserve
 * balls and a starting speed. During play, onKey turns the shooter or swaps and fires balls,
 * updateAim traces the aiming guide against the tracks, and updateTimers runs the flash and the
 * bonus spot. assignShots keeps the shooter loaded with colors still counted by trackColor, and
 * checkLevelEnd either calls endRound or starts the life-loss transition. paint draws the HUD,
 * then the board or the transition scene that matches state, and the view and transition objects
 * are handed this instance as gameState in beginLevel.
 */
package com.ixvovio.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FixedMath;

public final class LevelGame {
    GameScreen host;
    /**
     * Row 0 is the HUD origin that paint offsets every HUD figure from. The whole array is the
     * clip handed to GameScreen.drawClipped.
     */
    int[][] hudBounds;
    /**
     * Row 0 is the board's screen origin, added to every board coordinate when drawing. Row 1 is
     * the width and height used for the board clip in paint.
     */
    int[][] viewBounds;
    int boardX;
    int boardY;
    /**
     * Divisor that finalizeStats, setAiming and the starting-speed formula use to convert raw
     * level values, so it must not be zero when a level loads.
     */
    int zoomScale;
    BallTrack[] tracks;
    EffectManager view;
    StageController transition;
    int trackCount;
    /**
     * World list filled only outside stage mode: entry 1 is the number of levels, then from entry
     * 2 come eight pairs whose first value selects a header record.
     */
    private int[] levelInfo;
    /**
     * Header layout: 0 map id, 2 and 3 shooter position, 4 number of bonus spots, then five slots
     * per spot from 5 (x, y, and one progress threshold per path), 25 track count, 26 and 27 path
     * ids, and three values per path from 28, whose first two are the hole center.
     */
    int[] levelHeader;
    /**
     * Scaled level parameters. Among those used here are 0 path start, 1 base speed, 2 intro
     * distance, 4 reserve balls, 7 color count, 12 fall speed, 13 bonus window, 14 stun time, 17
     * shooter speed, 20 bonus-spot interval and 27 fast-mode flag.
     */
    int[] levelParams;
    /**
     * Point count per path. It is passed to BallTrack.loadPath and setPath, and this class only
     * reads it.
     */
    int[] pathPointCounts;
    /**
     * Index into the header's spot table while a bonus spot is showing, and -1 when none is.
     */
    int bonusSpot;
    private int pickedIndex;
    /**
     * spinFrame cycles 0 to 3 and picks the spot image. spinTicks gathers frameDelta toward the
     * next frame. nextBonusTime is the tick at which a showing spot expires, and also the base for
     * timing the next roll.
     */
    private int spinFrame;
    private int spinTicks;
    private int nextBonusTime;
    int flashX;
    int flashY;
    /**
     * Zero means no flash is drawn. Any other value counts up by frameDelta and is cleared once it
     * passes 40.
     */
    int flashTimer;
    int score;
    /**
     * The score the HUD draws. addScore can leave it behind score when asked to.
     */
    int scoreSnapshot;
    int lives;
    int elapsedTicks;
    int frameDelta;
    int clockMillis;
    /**
     * Values set here are 1 for play, 2 after a lost life, 3 after a finished level and 4 while a
     * level starts. paint draws the play board only in 1 and the transition scenes in 2 to 4.
     */
    int state;
    int pendingShots;
    int hintTimer;
    int lastScoreTick;
    int bonusCounter;
    private int[][] guidePoints;
    int[] menuSelection;
    /**
     * aimingActive and inputLocked are set together by setAiming, and updateAim works only while
     * both are true.
     */
    boolean aimingActive;
    boolean inputLocked;
    int bonusThreshold;
    int scoreBaseline;
    int startLevel;
    int startWorld;
    int progressShown;
    int progressActual;
    int progressBlink;
    int livesBlink;
    int bonusTicks;
    int shotsInARow;
    int roundCombo;
    // per-match scratch for BallTrack.resolveMatch, reset there on every match
    int destroyed;
    int sumX;
    int sumY;
    int combo;
    int comboScore;
    int chainCount;
    /**
     * True when levelParams[27] is 1. It is set in beginLevel.
     */
    boolean fastMode;
    boolean sceneDone;
    boolean repaintPending;
    private boolean pendingRedraw;
    boolean practiceMode;
    int savedLevel;
    int worldIndex;
    /**
     * isPlaying reports whether this is 1. beginLevel sets it for a new game from savedLevel, and
     * resetCounters clears it.
     */
    private int playState;
    private int stageIndex;
    /**
     * Nine-entry stat records, with bestStats for the current level and savedStats for the running
     * total. Entry 0 holds seconds, while entries 5 and 6 and entries 7 and 8 are kept as pairs by
     * mergeStats.
     */
    int[] bestStats;
    int[] savedStats;
    String hudText;
    int cooldown;
    int chainLength;
    int bulletCount;
    int maxChain;
    int extraCount;
    Vehicle[] pellets;
    int ticksInLevel;
    /**
     * Number of balls of each of six colors, indexed by a ball's imageRow. colorTotal counts how
     * many of these entries are nonzero.
     */
    private int[] colorCounts;
    int colorTotal;
    /**
     * Balls in flight. They are walked from first along prev links, as with every list in this
     * class.
     */
    ListNode projectileList;
    TrackCamera shooter;
    int worldNo;
    int levelNo;
    /**
     * Aim angle in degrees with ten fraction bits. The shooter receives aimAngle >> 10.
     */
    int aimAngle;
    int pendingScreen;
    /**
     * paint treats any nonzero low byte as a full HUD redraw, drawing the frame and all three
     * figures, and then sets the mask to zero. beginLevel sets it to 255.
     */
    int dirtyMask;
    int gapScoreRange;
    private int[] levelEntry;
    private int[] aimPoint;
    private int[] leftRay;
    private int[] rightRay;
    private int[] aimDir;
    private int[] targetPoint;
    private int[] aimDistance;
    int tickAccumulator;
    /**
     * Scratch rectangle reused for each HUD figure: row 0 is its origin and row 1 its size.
     */
    private int[][] drawRect;

    /**
     * Allocates the fixed-size buffers and keeps host. The tracks slots, shooter, view and
     * transition stay unset here, yet beginLevel dereferences all of them, so they must be filled
     * before it runs.
     */
    public LevelGame(GameScreen host)
    {
        this.hudBounds = new int[2][2];
        this.viewBounds = new int[2][2];
        this.tracks = new BallTrack[2];
        this.levelInfo = new int[19];
        this.levelHeader = new int[35];
        this.levelParams = new int[29];
        this.pathPointCounts = new int[14];
        this.guidePoints = new int[4][2];
        this.menuSelection = new int[3];
        this.bestStats = new int[9];
        this.savedStats = new int[9];
        this.pellets = new Vehicle[175];
        this.colorCounts = new int[6];
        this.projectileList = new ListNode();
        this.levelEntry = new int[2];
        this.aimPoint = new int[3];
        this.leftRay = new int[3];
        this.rightRay = new int[3];
        this.aimDir = new int[3];
        this.targetPoint = new int[3];
        this.aimDistance = new int[1];
        this.tickAccumulator = 0;
        this.drawRect = new int[2][2];
        this.host = host;
    }

    final boolean isPlaying()
    {
        if(this.playState == 1)
            return true;
        else
            return false;
    }

    /**
     * Zeroes all nine entries and sets entry 5 to -1, so that in mergeStats any recorded value of
     * 0 or more wins over an empty record.
     */
    private static void resetStats(int stats[])
    {
        for(int i = 0; i < 9; i++)
            stats[i] = 0;

        stats[5] = -1;
    }

    /**
     * Adds entries 0 to 4. It replaces the 5 and 6 pair when entry 5 is higher, or equal with a
     * higher 6: totals {3, 10} against added {3, 12} takes the added pair. The 7 and 8 pair is
     * replaced only on a strictly higher 7.
     */
    private static void mergeStats(int totals[], int added[])
    {
        totals[0] += added[0];
        totals[1] += added[1];
        totals[2] += added[2];
        totals[4] += added[4];
        totals[3] += added[3];
        if(added[5] > totals[5] || added[5] == totals[5] && added[6] > totals[6])
        {
            totals[5] = added[5];
            totals[6] = added[6];
        }
        if(added[7] > totals[7])
        {
            totals[7] = added[7];
            totals[8] = added[8];
        }
    }

    /**
     * Puts the mode counters back to a fresh state, so isPlaying becomes false and worldIndex and
     * stageIndex start at 0.
     */
    public final void resetCounters()
    {
        this.savedLevel = 0;
        this.playState = 0;
        this.worldIndex = 0;
        this.stageIndex = 0;
    }

    /**
     * In stage mode this is true on every seventh level while worldIndex is below 3, for
     * example at levelNo 6 and 13. Otherwise it is true on the last level of the world's list.
     */
    final boolean shouldAdvanceWorld()
    {
        boolean advance = false;
        if(this.host.stageMode)
        {
            // At worldIndex 3 stage mode never advances, and loadLevel folds all later levels into
            // that world.
            if(worldIndex < 3 && (levelNo + 1) % 7 == 0)
                advance = true;
        }
        else
        if(levelNo >= levelInfo[1] - 1)
            advance = true;
        return advance;
    }

    /**
     * Amounts of 0 or less are ignored. Crossing 50000-point marks adds one life per mark, so
     * 49900 to 150100 adds three. With keepHudScore set, the HUD figure in scoreSnapshot is left
     * unchanged.
     */
    final void addScore(int points, boolean keepHudScore)
    {
        if(points <= 0)
            return;
        int oldScore = score;
        score += points;
        int oldMarks;
        int newMarks;
        // one extra life for every 50000 points passed
        if((oldMarks = oldScore / 50000) < (newMarks = score / 50000) && !this.practiceMode)
        {
            // Practice mode earns no lives. livesBlink is set to 150, and paint hides the lives
            // figure according to bit 4 of it.
            lives += newMarks - oldMarks;
            livesBlink = 150;
        }
        if(!keepHudScore)
            scoreSnapshot = score;
    }

    /**
     * Records the run in bestStats[7] and its roundCombo in [8] only when the run is strictly
     * longer than the best, then clears both counters for the next run.
     */
    final void flushRoundScore()
    {
        if(shotsInARow > bestStats[7])
        {
            bestStats[7] = shotsInARow;
            bestStats[8] = roundCombo;
        }
        shotsInARow = 0;
        roundCombo = 0;
    }

    /**
     * Takes the next link before handing each sprite to host.freeBullet, then resets the list
     * header so it is empty afterwards.
     */
    final void releaseProjectiles()
    {
        ListNode nextNode;
        for(ListNode node = projectileList.first; node != null; node = nextNode)
        {
            MovingSprite projectile = (MovingSprite)node.item;
            nextNode = node.prev;
            host.freeBullet(projectile);
        }

        ListNode.reset(projectileList);
    }

    /**
     * Fills levelHeader and levelParams from two resource records and loads the points of each
     * path. If a read throws, the entries already read keep their new values, the rest keep the
     * previous level's values, and finalizeStats and loadPath still run.
     */
    private void loadLevel()
    {
        int colorCount;
        if(this.host.stageMode)
        {
            // This empty loop only caps colorCount at 6. For example, levelNo 21 gives 4 + 3 = 7,
            // which becomes 6.
            for(colorCount = 4 + levelNo / 7; colorCount > 6; colorCount--);
            try
            {
                // Stage mode picks the header record by savedLevel, not by levelNo.
                DataInputStream input = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getTileOffset(savedLevel));
                levelHeader[0] = input.readInt();
                host.pendingText = input.readUTF();
                // The title read from the stream is replaced at once by Strings.levelNames indexed
                // by map id, so the map id must be 1 or more.
                host.pendingText = Strings.levelNames[levelHeader[0] - 1];
                levelHeader[2] = input.readInt();
                levelHeader[3] = input.readInt();
                levelHeader[4] = input.readInt();
                // Each of the four spots takes five slots but only four are read: x, y, and one
                // threshold per path. Slot 9 + 5 * spot is left as it was.
                for(int spot = 0; spot < 4; spot++)
                {
                    levelHeader[5 + spot * 5] = input.readInt();
                    levelHeader[6 + spot * 5] = input.readInt();
                    for(int path = 0; path < 2; path++)
                        levelHeader[7 + spot * 5 + path] = input.readInt();

                }

                levelHeader[25] = input.readInt();
                for(int path = 0; path < 2; path++)
                    levelHeader[path + 26] = input.readInt();

                for(int path = 0; path < 2; path++)
                {
                    levelHeader[28 + path * 3] = input.readInt();
                    levelHeader[29 + path * 3] = input.readInt();
                    levelHeader[30 + path * 3] = input.readInt();
                }

                input.close();
                // Points are loaded only for the first trackCount paths. tracks has two slots, so
                // a header count above 2 would run past it.
                trackCount = levelHeader[25];
                for(int path = 0; path < trackCount; path++)
                    host.loadPathPoints(levelHeader[path + 26], path);

                int paramsId;
                // Two-track levels use their own parameter table capped at level 24, single-track
                // levels one capped at 30. A single-track levelNo of 40 loads the record for 30.
                if(levelHeader[25] > 1)
                    paramsId = GameScreen.getPickupOffset(Math.min(levelNo + 1, 24));
                else
                    paramsId = GameScreen.getHudOffset(Math.min(levelNo + 1, 30));
                input = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, paramsId);
                levelParams[0] = input.readInt();
                levelParams[1] = input.readInt();
                levelParams[2] = input.readInt();
                levelParams[3] = input.readInt();
                levelParams[4] = input.readInt();
                levelParams[5] = input.readInt();
                levelParams[6] = input.readInt();
                levelParams[7] = input.readInt();
                levelParams[8] = input.readInt();
                levelParams[9] = input.readInt();
                levelParams[10] = input.readInt();
                levelParams[11] = input.readInt();
                levelParams[12] = input.readInt();
                levelParams[13] = input.readInt();
                // Entry 14 is stored at half its file value, so 300 becomes 150. endRound uses it
                // as a stun time.
                levelParams[14] = input.readInt() / 2;
                levelParams[15] = input.readInt();
                levelParams[16] = input.readInt();
                levelParams[17] = input.readInt();
                levelParams[18] = input.readInt();
                levelParams[19] = input.readInt();
                levelParams[20] = input.readInt();
                levelParams[21] = input.readInt();
                // Entries 22 to 25 are scaled by two thirds, shifting before dividing: 300 becomes
                // 600 / 3 = 200.
                for(int power = 0; power < 4; power++)
                    levelParams[power + 22] = (input.readInt() << 1) / 3;

                levelParams[27] = input.readByte();
                levelParams[28] = input.readByte();
                input.close();
            }
            catch(Exception ignored) { }
            // finalizeStats must run before loadPath, because each track receives the already
            // scaled parameters.
            finalizeStats(levelParams, levelHeader, zoomScale);
            for(int path = 0; path < trackCount; path++)
                tracks[path].loadPath(pathPointCounts[path], levelParams, path);

            // Example: levelNo 30 gives world 4 and stage 2, which the loop turns into world 3 and
            // stage 9, so the HUD shows stage 10.
            int world = levelNo / 7;
            int stage = levelNo % 7;
            // levels past the fourth world all count as stages of the last one
            while(world > 3) 
            {
                world--;
                stage += 7;
            }
            worldIndex = world;
            stageIndex = stage;
            // This runs after finalizeStats, so the bonus is not scaled by it: 10 per step of
            // colorCount above 4, so colorCount = 6 adds 20.
            levelParams[19] += (colorCount - 4) * 10;
        }
        else
        {
            try
            {
                DataInputStream listInput = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getEffectOffset(worldNo + 1));
                levelInfo[0] = listInput.readInt();
                levelInfo[1] = listInput.readInt();
                for(int entry = 0; entry < 8; entry++)
                {
                    levelInfo[2 + (entry << 1)] = listInput.readInt();
                    levelInfo[3 + (entry << 1)] = listInput.readInt();
                }

                // Clamps levelNo to the world's last level and writes it back: a list of 5 levels
                // with levelNo 7 gives 4. Only eight pairs are read, so the index must stay below
                // 8.
                levelNo = Math.min(levelInfo[1] - 1, levelNo);
                levelEntry[0] = levelInfo[2 + (levelNo << 1)];
                levelEntry[1] = levelInfo[2 + (levelNo << 1) + 1];
                listInput.close();
                DataInputStream headerInput = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getTileOffset(levelEntry[0]));
                levelHeader[0] = headerInput.readInt();
                host.pendingText = headerInput.readUTF();
                host.pendingText = Strings.levelNames[levelEntry[0] - 1];
                levelHeader[2] = headerInput.readInt();
                levelHeader[3] = headerInput.readInt();
                levelHeader[4] = headerInput.readInt();
                for(int spot = 0; spot < 4; spot++)
                {
                    levelHeader[5 + spot * 5] = headerInput.readInt();
                    levelHeader[6 + spot * 5] = headerInput.readInt();
                    for(int path = 0; path < 2; path++)
                        levelHeader[7 + spot * 5 + path] = headerInput.readInt();

                }

                levelHeader[25] = headerInput.readInt();
                for(int path = 0; path < 2; path++)
                    levelHeader[path + 26] = headerInput.readInt();

                for(int path = 0; path < 2; path++)
                {
                    levelHeader[28 + path * 3] = headerInput.readInt();
                    levelHeader[29 + path * 3] = headerInput.readInt();
                    levelHeader[30 + path * 3] = headerInput.readInt();
                }

                headerInput.close();
                trackCount = levelHeader[25];
                for(int path = 0; path < trackCount; path++)
                    host.loadPathPoints(levelHeader[path + 26], path);

                // Parameter records are found by world and level number, both counted from 1.
                DataInputStream paramsInput = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getPathIndex(worldNo + 1, levelNo + 1));
                levelParams[0] = paramsInput.readInt();
                levelParams[1] = paramsInput.readInt();
                levelParams[2] = paramsInput.readInt();
                levelParams[3] = paramsInput.readInt();
                levelParams[4] = paramsInput.readInt();
                levelParams[5] = paramsInput.readInt();
                levelParams[6] = paramsInput.readInt();
                levelParams[7] = paramsInput.readInt();
                levelParams[8] = paramsInput.readInt();
                levelParams[9] = paramsInput.readInt();
                levelParams[10] = paramsInput.readInt();
                levelParams[11] = paramsInput.readInt();
                levelParams[12] = paramsInput.readInt();
                levelParams[13] = paramsInput.readInt();
                levelParams[14] = paramsInput.readInt() / 2;
                levelParams[15] = paramsInput.readInt();
                levelParams[16] = paramsInput.readInt();
                levelParams[17] = paramsInput.readInt();
                levelParams[18] = paramsInput.readInt();
                levelParams[19] = paramsInput.readInt();
                levelParams[20] = paramsInput.readInt();
                levelParams[21] = paramsInput.readInt();
                for(int power = 0; power < 4; power++)
                    levelParams[power + 22] = (paramsInput.readInt() << 1) / 3;

                levelParams[27] = paramsInput.readByte();
                levelParams[28] = paramsInput.readByte();
                paramsInput.close();
            }
            catch(Exception ignored) { }
            finalizeStats(levelParams, levelHeader, zoomScale);
            for(int path = 0; path < trackCount; path++)
                tracks[path].loadPath(pathPointCounts[path], levelParams, path);

            // Worlds 0 to 2 use 4 colors, worlds 3 to 5 use 5, and later worlds reach 6 after the
            // cap below. This branch adds no bonus to levelParams[19].
            colorCount = 4 + worldNo / 3;
        }
        if(colorCount > 6)
            colorCount = 6;
        // The color count read from the file is always replaced by the computed one.
        levelParams[7] = colorCount;
    }

    /**
     * While aiming, the shooter speed becomes 10485760 / zoomScale, which is 10240 at a zoom of
     * 1024. Switching off also clears bonusTicks and restores the level's shooter speed from
     * levelParams[17], so a level must be loaded first.
     */
    final void setAiming(boolean active)
    {
        aimingActive = active;
        inputLocked = active;
        if(active)
            shooter.speed = 10485760 / zoomScale;
        else
        {
            bonusTicks = 0;
            shooter.speed = levelParams[17];
        }
    }

    final void beginLevel(boolean newGame, boolean replay)
    {
        // serviceRepaints blocks until the pending paint has run, so the dialog is on screen
        // before the slow level load starts.
        host.showingDialog = true;
        host.displayable.repaint();
        host.displayable.serviceRepaints();
        GameScreen.firstDraw = true;
        elapsedTicks = 0;
        frameDelta = 0;
        clockMillis = 0;
        view.clearAll();
        releaseProjectiles();
        // A new game resets the running totals and score, takes world and level from the start
        // values, and gives 3 lives, or 1 in practice mode.
        if(newGame)
        {
            resetStats(savedStats);
            score = 0;
            scoreSnapshot = score;
            progressShown = 0;
            pendingShots = 0;
            worldNo = startWorld;
            levelNo = startLevel;
            lives = practiceMode ? 1 :  3;
            playState = savedLevel > 0 ? 1 : 0;
            shooter.discardNext();
        }
        // Per-level stats start empty for every level, including replays.
        resetStats(bestStats);
        inputLocked = false;
        aimingActive = false;
        FixedMath.zero(menuSelection);
        // replay reloads the current level as it is. Otherwise a finished level moves on to the
        // next level, or to the next world.
        if(!replay)
        {
            if(newGame)
            {
                // This runs before loadLevel, so pendingShots is taken from whatever levelParams
                // held at that moment.
                if(isPlaying())
                    pendingShots = levelParams[21];
            }
            else
            if(!isPlaying() && shouldAdvanceWorld())
            {
                worldNo++;
                levelNo = 0;
            } else
            {
                levelNo++;
            }
        }
        // setAiming(false) reads levelParams[17], so it has to come after loadLevel.
        loadLevel();
        setAiming(false);
        // Converts the shooter's angle in whole degrees to the fixed-point aimAngle, and the
        // header position to ten fraction bits.
        aimAngle = shooter.angle << 10;
        shooter.setPosition(levelHeader[2] << 10, levelHeader[3] << 10);
        shooter.discardNext();
        clearColorCounts();
        view.gameState = this;
        for(int path = 0; path < trackCount; path++)
        {
            BallTrack track = tracks[path];
            track.nextWarningTick = 0;
            // These time stamps are set far behind the current time: the mark 1000000 below
            // elapsedTicks * 10, and each power slot 1000 ticks back.
            track.lastWarningMark = BallTrack.gameState.elapsedTicks * 10 - 1000000;
            track.lastHitPos = 0;
            for(int slot = 0; slot < 4; slot++)
                track.lastPowerTicks[slot] = BallTrack.gameState.elapsedTicks - 1000;

            track.dangerLevel = 0;
            // The track is cleared before the reserve is refilled. When levelParams[4] is 0 it
            // still receives 10 reserve balls, while ballCount takes the raw 0.
            track.clear();
            int reserveCount;
            if((reserveCount = track.levelParams[4]) == 0)
                reserveCount = 10;
            for(int added = 0; added < reserveCount; added++)
                track.addReserveBall();

            track.dropDelay = 0;
            track.slowdownTimer = 0;
            track.stunTimer = 0;
            track.ballCount = track.levelParams[4];
            track.isStopped = false;
            track.targetPos = 0;
            track.pulledBack = false;
            track.fallSpeed = track.levelParams[12];
            track.currentSpeed = 0;
            track.progressValue = 0;
            int introDistance = BallTrack.gameState.practiceMode ? BallTrack.practiceIntroDistance : track.levelParams[2];
            int pathLength;
            // Equals pathLength * introDistance / 102400, with each factor shifted first to keep
            // the product small. A pathLength of 1024000 and an introDistance of 20480 give
            // 204800, a fifth of the path.
            int rollDistance = (((pathLength = track.pathLength) >> 5) * (introDistance >> 5)) / 100;
            // targetPos was set to 0 just above, so the else branch computes the starting speed.
            if(track.targetPos > 0 && (rollDistance -= (track.targetPos << 10) / pathLength) <= 0)
            {
                track.currentSpeed = track.levelParams[1];
            } else
            {
                // solve the quadratic for the starting speed in fixed point
                int linearTerm = 20480 + track.levelParams[1];
                // The discriminant is linearTerm squared over 1024 plus 80 * rollDistance. Each
                // factor of the square is shifted right by 5 first so the product stays within int
                // range. The root is then shifted back and the sum halved.
                int root = (-linearTerm + (FixedMath.sqrt(((linearTerm >> 5) * linearTerm >> 5) - ((rollDistance * -20) << 2)) << 5)) >> 1;
                int speedScale = BallTrack.gameState.levelHeader[25] <= 1 ? 665 : 614;
                // 0x1200000 / zoomScale is 18432 when zoomScale is 1024.
                int extraSpeed = root + 0x1200000 / BallTrack.gameState.zoomScale;
                // (extraSpeed * 102) >> 10 is about a tenth of extraSpeed. It is then scaled by 665
                // or 614 out of 1024, in the same way finalizeStats scales speeds.
                track.currentSpeed = track.levelParams[1] + ((((extraSpeed * 102) >> 10) * speedScale) / 1024);
            }
        }

        // A window of 0 sets the threshold to 0, and updateTimers rolls for spots only while score
        // is below it, so no spots appear. Practice mode always allows 1000 more points.
        int bonusWindow = levelParams[13];
        fastMode = levelParams[27] == 1;
        if(bonusWindow > 0)
            bonusThreshold = score + bonusWindow;
        else
            bonusThreshold = 0;
        if(practiceMode)
            bonusThreshold = score + 1000;
        // Stage mode shows the world name and stage number. Otherwise the HUD shows world and
        // level numbers counted from 1.
        if(host.stageMode)
            hudText = (new StringBuffer()).append(Strings.worldNames[worldIndex]).append(" ").append(stageIndex + 1).toString();
        else
            hudText = (new StringBuffer()).append(Strings.worldLabel).append(" ").append(worldNo + 1).append(" - ").append(Strings.levelLabel).append(levelNo + 1).toString();
        sceneDone = false;
        scoreBaseline = score;
        progressActual = 0;
        bonusSpot = -1;
        spinFrame = 0;
        spinTicks = 0;
        nextBonusTime = 0;
        flashX = 0;
        flashY = 0;
        flashTimer = 0;
        progressBlink = 0;
        bonusTicks = 0;
        livesBlink = 0;
        shotsInARow = 0;
        roundCombo = 0;
        hintTimer = 0;
        pendingRedraw = false;
        // State 4 and a full dirtyMask make the next paint redraw the whole HUD while the
        // transition starts.
        state = 4;
        dirtyMask = 255;
        ticksInLevel = 0;
        transition.gameState = this;
        transition.startStage(newGame);
        host.showingDialog = false;
        host.displayable.addCommand(host.midlet.menuCommand);
    }

    final void tickScoreDisplay(int sound)
    {
        int now;
        if((now = elapsedTicks * 10) - lastScoreTick > 250)
        {
            lastScoreTick = now;
            GameMIDletZUMA.playSound(8);
        }
    }

    /**
     * Returns 0 once seconds passes parSeconds. Otherwise the result falls linearly from 25100 at
     * seconds = 0 to 100 at seconds = parSeconds, so half of parSeconds gives 12600. parSeconds
     * must not be zero while seconds <= parSeconds.
     */
    static int scaleForRatio(int seconds, int parSeconds)
    {
        if(seconds > parSeconds)
            return 0;
        else
            return (1000 - (seconds * 1000) / parSeconds) * 25000 / 1000 + 100;
    }

    /**
     * Practice mode never stops. It loads the next level's parameters into the running tracks,
     * swaps their paths, and pays for the empty part of each track. Otherwise the level is scored,
     * cleared and handed to the transition in state 3.
     */
    final void endRound()
    {
        if(practiceMode)
        {
            // If a spot is showing, bonusSpot is set back to pickedIndex after the reload.
            int keptSpot = bonusSpot >= 0 ? pickedIndex : -1;
            levelNo++;
            loadLevel();
            if(keptSpot >= 0)
                bonusSpot = keptSpot;
            hudText = (new StringBuffer()).append(Strings.worldNames[worldIndex]).append(" ").append(stageIndex + 1).append(" ").toString();
            view.addText(hudText);
            view.flushTexts(boardX, boardY, 0xffffff, 0, 0, 150);
            for(int path = 0; path < trackCount; path++)
            {
                BallTrack track = tracks[path];
                // Tracks more than half full are stunned for the new level's stun time.
                if(track.progressPercent() > 50)
                    track.stunTimer = track.levelParams[14];
                track.setPath(BallTrack.gameEngine.getPathPoints(path), pathPointCounts[path]);
                track.levelParams = levelParams;
                // A level start of 0 or less would put pathStart at or past the end, so it is
                // pulled back to pathLength - 1024.
                track.pathStart = track.pathLength - levelParams[0];
                if(track.pathStart >= track.pathLength)
                    track.pathStart = track.pathLength - 1024;
                // Pays 100 points per unfilled percent: a track 30 percent full adds 7000. Passing
                // true leaves the HUD figure unchanged.
                addScore((100 - tracks[path].progressPercent()) * 100, true);
            }

            scoreBaseline = score;
            // Practice mode allows 1250 more points before bonus spots stop.
            bonusThreshold = score + 1250;
            return;
        }
        progressActual = 100;
        progressShown = 100;
        flushRoundScore();
        // Time is recorded in whole seconds from clockMillis before the level stats are added to
        // the totals.
        bestStats[0] = clockMillis / 1000;
        mergeStats(savedStats, bestStats);
        setAiming(false);
        for(int path = 0; path < trackCount; path++)
            tracks[path].clear();

        releaseProjectiles();
        // When startAnimation(false) returns false, the queued next ball is discarded instead.
        if(!shooter.startAnimation(false))
            shooter.discardNext();
        state = 3;
        transition.layoutStages();
        elapsedTicks = 0;
        frameDelta = 0;
    }

    final void assignShots()
    {
        // With no colors on the board there is nothing to pick from, so the shooter keeps its
        // balls.
        if(colorTotal == 0)
            return;
        MovingSprite current;
        // A loaded ball whose color has left the board is repainted with a color still present.
        // The same check follows for the next ball.
        if((current = shooter.carModel) != null && !isColorTracked(current))
        {
            int color = chooseColor();
            if(shooter.carModel != null)
                shooter.carModel.imageRow = color;
        }
        MovingSprite next;
        if((next = shooter.nextModel) != null && !isColorTracked(next))
        {
            int color = chooseColor();
            if(shooter.nextModel != null)
                shooter.nextModel.imageRow = color;
        }
        // keep loading until both shooter slots hold a ball
        while(!(shooter.nextModel != null && shooter.carModel != null))
        {
            int color = chooseColor();
            MovingSprite ball;
            if((ball = shooter.game.allocBullet()) != null)
            {
                ball.imageRow = color;
                Vehicle.queueEffect(ball, (byte)4, false);
                shooter.advance();
                shooter.nextModel = ball;
                shooter.phase = 2;
                shooter.phaseTime = 0;
                shooter.updatePoints();
            }
        }
    }

    final void checkLevelEnd()
    {
        // No decision is made while balls are in flight or the shooter is in phase 1.
        if(projectileList.size > 0 || shooter.phase == 1)
            return;
        int clearedCount;
        BallTrack track;
        // Counts the leading tracks whose chain and reserve are both empty. The count reaches
        // trackCount only when every track is empty, including when trackCount is 0.
        for(clearedCount = 0; clearedCount < trackCount && (track = tracks[clearedCount]).ballList.size == 0 && track.reserveList.size == 0; clearedCount++);

        if(clearedCount == trackCount)
        {
            endRound();
            return;
        }
        int lostPath;
        for(lostPath = 0; lostPath < trackCount; lostPath++)
        {
            boolean pathLost;
checkPath:
            {
                BallTrack checkedTrack;
                // A track can be lost only if it has no fading balls, still holds balls, has no
                // shots traveling on it and is not stunned.
                if(!(checkedTrack = tracks[lostPath]).hasFadingBalls && checkedTrack.ballList.size != 0 && checkedTrack.shotList.size <= 0 && checkedTrack.stunTimer <= 0)
                {
                    Vehicle ball;
                    // The last node of ballList is the ball compared with pathEnd.
                    if((ball = checkedTrack.ballList.last.item).heading >= checkedTrack.pathEnd)
                    {
                        // the chain has reached the end; it is lost unless a ball is still moving back
                        for(; ball != null; ball = Vehicle.getAhead(ball, true))
                            if(ball.pullSpeed > 0)
                            {
                                pathLost = false;
                                break checkPath;
                            }

                        pathLost = true;
                    } else
                    {
                        pathLost = false;
                    }
                } else
                {
                    pathLost = false;
                }
            }
            if(pathLost)
                break;
        }

        // A lost track ends the level: stats are banked and cleared, shots are freed and every
        // ball gets a pull speed before the transition starts.
        if(lostPath != trackCount)
        {
            flushRoundScore();
            bestStats[0] = clockMillis / 1000;
            mergeStats(savedStats, bestStats);
            resetStats(bestStats);
            releaseProjectiles();
            if(!shooter.startAnimation(false))
                shooter.discardNext();
            for(int path = 0; path < trackCount; path++)
            {
                BallTrack stoppedTrack = tracks[path];
                for(ListNode node = stoppedTrack.shotList.first; node != null;)
                {
                    MovingSprite shot = (MovingSprite)node.item;
                    node = node.prev;
                    BallTrack.freeSprite(shot);
                }

                for(ListNode node = stoppedTrack.ballList.first; node != null;)
                {
                    Vehicle ball = node.item;
                    node = node.prev;
                    // Pull speed is currentSpeed / 256, so a currentSpeed of 2048 gives 8.
                    ball.pullSpeed = (stoppedTrack.currentSpeed << 2) >> 10;
                }

            }

            GameMIDletZUMA.soundPlayer.vibrate(1000);
            state = 2;
            elapsedTicks = 0;
            frameDelta = 0;
            // paint shows lives - 1 but adds one back in state 2, so after this decrement the HUD
            // figure stays the same while the loss plays.
            lives--;
            transition.restart();
            transition.stageLength = 0;
            transition.timer = 0;
            transition.phase = 6;
            // Phase 6 starts with stageLength and timer at 0, and spinStartAngle is kept so paint
            // can spin the shooter from the angle it had.
            transition.spinStartAngle = transition.gameState.shooter.angle;
            transition.gameState.pendingScreen = 5;
        }
    }

    /**
     * Casts two parallel rays from either side of the muzzle along the aim, takes a ball hit from
     * the track searches, and builds a four-corner guide in pixels for paint.
     */
    final void updateAim()
    {
        if(inputLocked && aimingActive)
        {
            Vehicle nearest = null;
            // The angle 90 degrees off the aim gives the sideways offset of the two rays.
            int sideAngle = shooter.angle - 90;
            int sin = shooter.lookupTrig(true, sideAngle);
            int cos = shooter.lookupTrig(false, sideAngle);
            int sideX = sin << 3;
            int sideY = cos << 3;
            // The muzzle point lies half the width of image 1 from the camera along the aim.
            int muzzleOffset = (host.imageWidths[1] >> 1) << 10;
            FixedMath.set(aimPoint, TrackCamera.cameraX + ((muzzleOffset * cos) >> 10), TrackCamera.cameraY - ((muzzleOffset * sin) >> 10), 0);
            FixedMath.set(leftRay, aimPoint[0] - sideX, aimPoint[1] - sideY, 0);
            FixedMath.set(rightRay, aimPoint[0] + sideX, aimPoint[1] + sideY, 0);
            FixedMath.set(aimDir, cos, -sin, 0);
            // Starts at 1000 with ten fraction bits. The same one-element array goes to every
            // search, and afterwards it holds the distance used for targetPoint.
            aimDistance[0] = 0xfa000;
            for(int path = 0; path < trackCount; path++)
            {
                Vehicle hit;
                if((hit = tracks[path].findNearestBall(leftRay, aimDir, aimDistance)) != null)
                    nearest = hit;
            }

            // nearest ends as the last non-null hit, and the right-ray searches run last.
            for(int path = 0; path < trackCount; path++)
            {
                Vehicle hit;
                if((hit = tracks[path].findNearestBall(rightRay, aimDir, aimDistance)) != null)
                    nearest = hit;
            }

            // With no hit the guide is 100 units long: 100 << 20 divided by an aimDir length of
            // 1024 gives 102400, which is 100 with ten fraction bits.
            if(nearest == null)
                aimDistance[0] = (100 * 0x100000) / FixedMath.length(aimDir);
            targetPoint[0] = aimPoint[0] + ((aimDir[0] * aimDistance[0]) >> 10);
            targetPoint[1] = aimPoint[1] + ((aimDir[1] * aimDistance[0]) >> 10);
            targetPoint[2] = 0;
            aimingActive = true;
            int halfSideX = sideX >> 1;
            int halfSideY = sideY >> 1;
            // Addition binds tighter than shift, so each corner is (sum) >> 10. The muzzle corners
            // sit half a side offset inward, which is four times sin and cos.
            guidePoints[0][0] = leftRay[0] + halfSideX >> 10;
            guidePoints[0][1] = leftRay[1] + halfSideY >> 10;
            guidePoints[1][0] = rightRay[0] - halfSideX >> 10;
            guidePoints[1][1] = rightRay[1] - halfSideY >> 10;
            // The target corners are offset by sin and cos alone, a quarter of the muzzle
            // half-width, so the guide narrows toward the target.
            guidePoints[2][0] = targetPoint[0] + sin >> 10;
            guidePoints[2][1] = targetPoint[1] + cos >> 10;
            guidePoints[3][0] = targetPoint[0] - sin >> 10;
            guidePoints[3][1] = targetPoint[1] - cos >> 10;
        }
    }

    final void updateTimers()
    {
        if(flashTimer != 0)
        {
            flashTimer += frameDelta;
            if(flashTimer > 40)
                flashTimer = 0;
        }
        if(bonusSpot >= 0)
        {
            spinTicks += frameDelta;
            // Subtracting 50 keeps the remainder: a delta of 120 advances one frame and leaves 70,
            // so the next call advances again.
            if(spinTicks >= 50)
            {
                spinTicks -= 50;
                spinFrame++;
                if(spinFrame >= 4)
                    spinFrame = 0;
            }
            // A spot lasts 1000 ticks from its appearance. Expiry plays sound 14 and ends the
            // update.
            if(elapsedTicks > nextBonusTime)
            {
                GameMIDletZUMA.playSound(14);
                bonusSpot = -1;
                return;
            }
        } else
        if(score < bonusThreshold && levelHeader[4] > 0 && elapsedTicks - nextBonusTime > levelParams[20] && GameScreen.randomInt(levelParams[20]) == 0)
        {
            // Tries twice as many picks as there are spots, for example 6 for 3. A pick is dropped
            // when a path has a nonzero threshold and is filled below it: threshold 40 with
            // progress 25 rejects the spot.
            int tries = levelHeader[4] << 1;
            for(int attempt = 0; attempt < tries; attempt++)
            {
                pickedIndex = GameScreen.randomInt(levelHeader[4]);
                bonusSpot = pickedIndex;
                for(int path = 0; path < trackCount; path++)
                    if(levelHeader[7 + bonusSpot * 5 + path] != 0 && tracks[path].progressPercent() < levelHeader[7 + bonusSpot * 5 + path])
                    {
                        bonusSpot = -1;
                        break;
                    }

                if(bonusSpot >= 0)
                {
                    GameMIDletZUMA.playSound(13);
                    nextBonusTime = elapsedTicks + 1000;
                    spinFrame = 0;
                    spinTicks = 0;
                    // Four sparkles at 0, 36, 72 and 108 degrees, offset around the spot center
                    // with a random size scaled by zoom.
                    for(int sparkle = 0; sparkle < 4; sparkle++)
                    {
                        int angle;
                        int cos = FixedMath.cos(angle = sparkle * 360 / 10);
                        int sin = FixedMath.sin(angle);
                        view.addEffect((levelHeader[5 + bonusSpot * 5] << 10) + (cos << 2), (levelHeader[6 + bonusSpot * 5] << 10) + (sin << 2), 0, 256, 2, 0, (GameScreen.randomInt(5) * zoomScale) >> 10);
                    }

                    break;
                }
            }

        }
    }

    /**
     * Draws a non-negative value digit by digit from the font strip, one image width plus a
     * one-pixel gap apart. For 305 the divisors 100, 10 and 1 give the digits 3, 0 and 5.
     */
    private void drawNumber(Graphics graphics, int value, int bounds[][], int x, int y, boolean rightAligned)
    {
        int digitCount = 1;
        for(int rest = value; rest > 9; rest /= 10)
            digitCount++;

        // right-aligned: shift left by the width of all digits
        if(rightAligned)
            x -= (host.imageWidths[7] + 1) * digitCount;
        for(int place = digitCount - 1; place >= 0; place--)
        {
            int divisor = 1;
            for(int i = 0; i < place; i++)
                divisor *= 10;

            // Each digit selects its glyph at x = digit * width in the font image.
            int digit = value / divisor;
            value %= divisor;
            int digitX = x + (host.imageWidths[7] + 1) * (digitCount - place - 1);
            GameScreen.drawClipped(graphics, host.fontImage, bounds, digitX, 0, host.imageWidths[7], host.imageHeights[7], digit * host.imageWidths[7], 0);
        }

    }

    final void drawProjectiles(Graphics graphics)
    {
        for(ListNode node = projectileList.first; node != null;)
        {
            MovingSprite projectile = (MovingSprite)node.item;
            node = node.prev;
            MovingSprite.paint(graphics, projectile, viewBounds);
        }

    }

    final void drawPathHoles(Graphics graphics)
    {
        int imageWidth = host.imageWidths[2];
        int imageHeight = host.imageHeights[2];
        // Each path has an image chosen by its danger level, centered on header entries
        // 28 + 3 * path and 29 + 3 * path.
        for(int path = 0; path < trackCount; path++)
            graphics.drawImage(host.bubbleImages[tracks[path].dangerLevel], (levelHeader[28 + path * 3] - (imageWidth >> 1)) + viewBounds[0][0], (levelHeader[28 + path * 3 + 1] - (imageHeight >> 1)) + viewBounds[0][1], Graphics.TOP | Graphics.LEFT);

    }

    /**
     * The whole draw sits in a try block, so an exception ends this frame's drawing without
     * reaching the caller.
     */
    final void paint(Graphics graphics)
    {
        try
        {
            Image hudFrame = host.frameImage;
            if((dirtyMask & 0xff) != 0)
                graphics.drawImage(hudFrame, hudBounds[0][0], hudBounds[0][1], Graphics.TOP | Graphics.LEFT);
            if((dirtyMask & 0xff) != 0 || (dirtyMask & 2) != 0)
            {
                if((dirtyMask & 0xff) == 0)
                    GameScreen.drawClipped(graphics, hudFrame, hudBounds, 60, 7, 20, 6, 60, 7);
                // In state 2 one life is added back, matching the decrement in checkLevelEnd.
                int shownLives = lives - 1;
                if(state == 2)
                    shownLives++;
                // The lives figure is hidden whenever bit 4 of livesBlink is set.
                if((livesBlink >> 4 & 1) == 0)
                {
                    drawRect[0][0] = hudBounds[0][0] + 60;
                    drawRect[0][1] = hudBounds[0][1] + 7;
                    drawRect[1][0] = 20;
                    drawRect[1][1] = 6;
                    drawNumber(graphics, shownLives, drawRect, 0, 0, false);
                }
            }
            if((dirtyMask & 0xff) != 0 || (dirtyMask & 4) != 0)
            {
                if((dirtyMask & 0xff) == 0)
                    GameScreen.drawClipped(graphics, hudFrame, hudBounds, 180, 7, 46, 6, 180, 7);
                drawRect[0][0] = hudBounds[0][0] + 180;
                drawRect[0][1] = hudBounds[0][1] + 7;
                drawRect[1][0] = 46;
                drawRect[1][1] = 6;
                // Passing the area width as x with right alignment makes the score end at the
                // right edge of its 46-pixel area.
                drawNumber(graphics, scoreSnapshot, drawRect, drawRect[1][0], 0, true);
            }
            if((dirtyMask & 0xff) != 0 || (dirtyMask & 1) != 0)
            {
                if((dirtyMask & 0xff) == 0)
                    GameScreen.drawClipped(graphics, hudFrame, hudBounds, 83, 4, 73, 6, 83, 4);
                int shownProgress = progressShown;
                if((progressBlink >> 5 & 1) != 0)
                    shownProgress = 0;
                // Black covers the unfilled part of the bar, growing left from x + 156. At 40
                // percent it is 43 pixels wide. Bit 5 of progressBlink covers the whole bar.
                drawRect[1][0] = (73 * (100 - shownProgress)) / 100;
                drawRect[1][1] = 6;
                drawRect[0][0] = (hudBounds[0][0] + 156) - drawRect[1][0];
                drawRect[0][1] = hudBounds[0][1] + 4;
                if(drawRect[1][0] > 0)
                {
                    // The clip changed here is replaced below by the board clip.
                    graphics.setClip(drawRect[0][0], drawRect[0][1], drawRect[1][0], drawRect[1][1]);
                    graphics.setColor(0);
                    graphics.fillRect(drawRect[0][0], drawRect[0][1], drawRect[1][0], drawRect[1][1]);
                }
            }
            // The mask is cleared only after the HUD is drawn, so later requests start from zero.
            dirtyMask = 0;
            graphics.setClip(viewBounds[0][0], viewBounds[0][1], viewBounds[1][0], viewBounds[1][1]);
            switch(state)
            {
            // Drawing order in play: background, holes, aim guide, chains, bonus spot, flash,
            // shooter, then balls in flight.
            case 1:
                drawBoard(graphics);
                drawPathHoles(graphics);
                if(aimingActive)
                {
                    // Guide points are in board pixels, so the HUD height from image 0 is added to
                    // each y. Three edges plus a closing edge form the quad.
                    int hudHeight = host.imageHeights[0];
                    graphics.setColor(0xff00);
                    for(int corner = 0; corner < 3; corner++)
                        graphics.drawLine(guidePoints[corner][0], guidePoints[corner][1] + hudHeight, guidePoints[corner + 1][0], guidePoints[corner + 1][1] + hudHeight);

                    graphics.drawLine(guidePoints[0][0], guidePoints[0][1] + hudHeight, guidePoints[3][0], guidePoints[3][1] + hudHeight);
                }
                // Chains are not drawn while the game is paused.
                if(!GameCanvas.paused)
                {
                    for(int path = 0; path < trackCount; path++)
                        tracks[path].draw(graphics);

                }
                if(bonusSpot >= 0)
                {
                    int spotWidth = host.imageWidths[3];
                    int spotHeight = host.imageHeights[3];
                    // The bonus spot uses shooterImages[spinFrame], and the flash uses entry 4 of
                    // the same array.
                    graphics.drawImage(host.shooterImages[spinFrame], (levelHeader[5 + bonusSpot * 5] - (spotWidth >> 1)) + viewBounds[0][0], (levelHeader[6 + bonusSpot * 5] - (spotHeight >> 1)) + viewBounds[0][1], Graphics.TOP | Graphics.LEFT);
                }
                if(flashTimer != 0)
                {
                    int flashWidth = host.imageWidths[3];
                    int flashHeight = host.imageHeights[3];
                    graphics.drawImage(host.shooterImages[4], (flashX - (flashWidth >> 1)) + viewBounds[0][0], (flashY - (flashHeight >> 1)) + viewBounds[0][1], Graphics.TOP | Graphics.LEFT);
                }
                shooter.draw(graphics, viewBounds, !inputLocked);
                drawProjectiles(graphics);
                break;
            case 2:
            case 3:
            case 4:
                switch(transition.phase)
                {
                default:
                    transition.gameState.drawBoard(graphics);
                    transition.gameState.drawPathHoles(graphics);
                    transition.drawLabels(graphics);
                    transition.gameState.view.drawEffects(0, graphics);
                    transition.drawPlayer(graphics);
                    transition.gameState.view.drawEffects(1, graphics);
                    break;

                case 1:
                    transition.gameState.drawBoard(graphics);
                    transition.gameState.drawPathHoles(graphics);
                    for(int layer = 0; layer < 2; layer++)
                        transition.gameState.view.drawEffects(layer, graphics);

                    transition.gameState.shooter.draw(graphics, transition.gameState.viewBounds, false);
                    transition.drawLabels(graphics);
                    break;

                case 6:
                    transition.gameState.drawBoard(graphics);
                    transition.gameState.drawPathHoles(graphics);
                    if(!GameCanvas.paused)
                    {
                        for(int path = 0; path < transition.gameState.trackCount; path++)
                            transition.gameState.tracks[path].draw(graphics);

                    }
                    transition.gameState.drawProjectiles(graphics);
                    // the shooter spins and vanishes near the end of the stage
                    if(transition.stageLength == 0 || transition.stageLength - transition.timer > 200)
                    {
                        // The spin grows with the square of timer: timer 10 adds 100 degrees and
                        // timer 20 adds 400, which is 40 once wrapped. setAngle leaves the shooter
                        // at that angle.
                        transition.gameState.shooter.setAngle((transition.spinStartAngle + transition.timer * transition.timer) % 360);
                        transition.gameState.shooter.draw(graphics, transition.gameState.viewBounds, false);
                    }
                    transition.gameState.view.drawEffects(1, graphics);
                    transition.drawLabels(graphics);
                    break;

                case 3:
                    transition.gameState.drawBoard(graphics);
                    transition.gameState.drawPathHoles(graphics);
                    transition.drawMessage(graphics);
                    transition.drawLabels(graphics);
                    transition.gameState.view.drawEffects(0, graphics);
                    transition.drawPlayer(graphics);
                    transition.gameState.view.drawEffects(1, graphics);
                    break;

                case 5:
                    // Once canAdvance is set, worldNo + 1 is below 13 and timer has reached 100,
                    // the board is no longer drawn.
                    if(!transition.canAdvance || transition.gameState.worldNo + 1 >= 13 || transition.timer < 100)
                    {
                        transition.gameState.drawBoard(graphics);
                        transition.gameState.drawPathHoles(graphics);
                    }
                    if(transition.worldComplete && transition.timer < 100)
                        transition.drawMessage(graphics);
                    transition.drawLabels(graphics);
                    transition.gameState.view.drawEffects(0, graphics);
                    transition.drawPlayer(graphics);
                    transition.gameState.view.drawEffects(1, graphics);
                    break;

                case 4:
                    graphics.setColor(0);
                    // The fill covers the canvas size but is still limited by the board clip set
                    // above.
                    graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                    break;
                }
                break;
            default:
                break;
            }
            view.drawEffects(2, graphics);
            int explosionWidth = view.engine.imageWidths[4];
            int explosionHeight = view.engine.imageHeights[4];
            // Particles with a negative entry 2 are skipped. Entries 0 and 1 are the fixed-point
            // center and entry 3 the image index.
            for(ListNode2 node = view.particles.firstChild; node != null;)
            {
                int particle[] = node.values;
                node = node.nextSibling;
                if(particle[2] >= 0)
                    graphics.drawImage(view.engine.explosionImages[particle[3]], (particle[0] >> 10) - (explosionWidth >> 1) + view.gameState.viewBounds[0][0], (particle[1] >> 10) - (explosionHeight >> 1) + view.gameState.viewBounds[0][1], Graphics.TOP | Graphics.LEFT);
            }

            for(ListNode2 node = view.labels.firstChild; node != null;)
            {
                int label[] = node.values;
                node = node.nextSibling;
                // Each label is drawn with its color in entry 3 and its text from
                // engine.labels[entry 7], inside the board clip, and the previous clip is restored
                // afterwards.
                if(label[2] >= 0)
                {
                    int clipX = graphics.getClipX();
                    int clipY = graphics.getClipY();
                    int clipWidth = graphics.getClipWidth();
                    int clipHeight = graphics.getClipHeight();
                    graphics.setClip(view.gameState.viewBounds[0][0], view.gameState.viewBounds[0][1], view.gameState.viewBounds[1][0], view.gameState.viewBounds[1][1]);
                    graphics.setFont(EffectManager.font);
                    graphics.setColor(label[3]);
                    graphics.drawString(view.engine.labels[label[7]], label[0] >> 10, label[1] >> 10, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
            }

        }
        catch(Exception ignored) { }
    }

    final void drawBoard(Graphics graphics)
    {
        int mapId = levelHeader[0];
        
        // The map id in levelHeader[0] selects the background drawn at the board origin.
        host.drawBackground(graphics, mapId, viewBounds[0][0], viewBounds[0][1]);
    }

    final void onKey(int pressed, int held, int released, int elapsedMillis)
    {
        // debug keys: finish the level or jump to the last level of the world
        if(GameMIDletZUMA.cheatsEnabled && (state == 4 || state == 1))
        {
            if((pressed & 0x10000) != 0)
            {
                if(state == 4)
                    view.clearAll();
                transition.onKeyEvent(16);
                endRound();
                return;
            }
            if((pressed & 0x8000) != 0)
            {
                if(state == 4)
                    view.clearAll();
                if(host.stageMode)
                    levelNo = (worldIndex + 1) * 7 - 1;
                else
                    levelNo = levelInfo[1] - 1;
                transition.onKeyEvent(16);
                endRound();
                return;
            }
        }
        if(state == 1)
        {
            if((pressed & 0x41) != 0)
            {
                // Swapping works only in shooter phase 0 with both slots loaded. Balls of the same
                // color are not swapped and play no sound.
                if(shooter.phase == 0)
                {
                    if(shooter.carModel == null || shooter.nextModel == null)
                        return;
                    // swap the current and the next ball
                    if(shooter.carModel.imageRow != shooter.nextModel.imageRow)
                    {
                        GameMIDletZUMA.playSound(38);
                        MovingSprite current = shooter.carModel;
                        shooter.carModel = shooter.nextModel;
                        shooter.nextModel = current;
                        shooter.updatePoints();
                    }
                }
                return;
            }
            if((pressed & 0x210) != 0)
            {
                // Firing is blocked as soon as any track's progress reaches its end.
                for(int path = 0; path < trackCount; path++)
                {
                    BallTrack track;
                    if(!((track = tracks[path]).progressValue < track.pathEnd))
                        return;
                }

                if(shooter.startAnimation(true))
                    GameMIDletZUMA.playSound(10);
                return;
            }
        } else
        {
            // Outside play every key goes to the transition, and turning below still applies
            // because nothing returns here.
            transition.onKeyEvent(pressed);
        }
        // Turning is scaled by elapsedMillis: 0x15400 is 85 << 10, so elapsedMillis = 1000 turns
        // 85 degrees.
        if((pressed & 0x104) != 0 || (held & 0x104) != 0)
            aimAngle += (elapsedMillis * 0x15400) / 1000;
        if((pressed & 0x408) != 0 || (held & 0x408) != 0)
            aimAngle -= (elapsedMillis * 0x15400) / 1000;
        // A press on these keys turns the aim by 180 degrees, since 0x2d000 is 180 << 10.
        if((pressed & 0x1002) != 0)
            aimAngle += 0x2d000;
        // keep the fixed-point angle within 0..360 degrees
        while(aimAngle < 0) 
            aimAngle += 0x5a000;
        while(aimAngle >= 0x5a000) 
            aimAngle -= 0x5a000;
        // The shooter is updated only when the whole-degree angle changes.
        if(aimAngle >> 10 != shooter.angle)
            shooter.setAngle(aimAngle >> 10);
    }

    /**
     * Keeps colorTotal equal to the number of colors with a nonzero count. Removing a ball that
     * was never added would make the count negative.
     */
    final void trackColor(Vehicle ball, boolean added)
    {
        int color = ball.imageRow;
        if(added)
        {
            if(colorCounts[color] == 0)
                colorTotal++;
            colorCounts[color]++;
        } else
        if(--colorCounts[color] == 0)
            colorTotal--;
    }

    final void clearColorCounts()
    {
        for(int i = 0; i < 6; i++)
            colorCounts[i] = 0;

        colorTotal = 0;
    }

    /**
     * True while at least one ball of this ball's color is counted on the board.
     */
    private boolean isColorTracked(Vehicle ball)
    {
        int color = ball.imageRow;
        if(colorCounts[color] != 0)
            return true;
        else
            return false;
    }

    private int chooseColor()
    {
        int color = 0;
        if(colorTotal > 0)
        {
            // Picks the nth color that is present. For counts {0,3,0,2,0,0}, nth = 1 stops at 3.
            // The walk never goes past 5, and with no colors it returns 0.
            for(int nth = GameScreen.randomInt(colorTotal); color < 5 && (colorCounts[color] == 0 || nth > 0); color++)
                if(colorCounts[color] > 0)
                    nth--;

        }
        return color;
    }

    /**
     * Scales raw level values: distances and speeds are divided by zoom, the speeds in 1, 11, 12
     * and 16 are then scaled by 665 or 614 out of 1024, and the bonus in 19 is raised by about
     * 1.75. Entry 17 is divided by zoom only. zoom must not be zero.
     */
    private static void finalizeStats(int params[], int header[], int zoom)
    {
        if(params[19] == 0)
            params[19] = (((35 * params[13]) / 1000) * header[25] + 4) / 5 * 5;
        if(params[9] != 0)
            params[8] = (params[1] << 10) / params[9];
        params[0] = (params[0] << 10) / (((zoom * 100) / 100));
        params[2] = (params[2] << 10) / (((zoom * 100) / 100));
        params[10] = (params[10] << 10) / (((zoom * 100) / 100));
        params[1] = (params[1] << 10) / (zoom);
        params[11] = (params[11] << 10) / (zoom);
        params[12] = (params[12] << 10) / (zoom);
        params[16] = (params[16] << 10) / (zoom);
        params[17] = (params[17] << 10) / (zoom);
        params[8] = Math.max(1024, params[8] >> 1);
        int speedScale = header[25] <= 1 ? 665 : 614;
        // Example: a base speed of 100 at zoom 1024 stays 100, then becomes 64 with one track or
        // 59 with two.
        params[1] = (params[1] * speedScale) >> 10;
        params[16] = (params[16] * speedScale) >> 10;
        params[11] = (params[11] * speedScale) >> 10;
        params[12] = (params[12] * speedScale) >> 10;
        params[19] += params[19] >> 2;
        params[19] = (params[19] * 140) / 100;
    }
}
