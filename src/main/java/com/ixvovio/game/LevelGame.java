package com.ixvovio.game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FixedMath;

/**
 * Keeps the state of one level in play. It loads level records, resets the paths, tracks aiming
 * and bonus timers, and paints the HUD and the board.
 */
public final class LevelGame {
    GameScreen host;
    int[][] hudBounds;
    int[][] viewBounds;
    int boardX;
    int boardY;
    int zoomScale;
    BallTrack[] balls;
    EffectManager view;
    StageController transition;
    int ballCount;
    private int[] levelInfo;
    int[] levelHeader;
    int[] levelParams;
    int[] ballSpeeds;
    int hoverIndex;
    private int pickedIndex;
    private int spinFrame;
    private int spinTicks;
    private int nextBonusTime;
    int cursorX;
    int cursorY;
    int flashTimer;
    int score;
    int scoreSnapshot;
    int lives;
    int elapsedTicks;
    int frameDelta;
    int clockMillis;
    int state;
    int pendingShots;
    int hintTimer;
    int lastScoreTick;
    int bonusCounter;
    private int[][] pathPoints;
    int[] menuSelection;
    boolean aimingActive;
    boolean inputLocked;
    int bonusThreshold;
    int scoreBaseline;
    int startLevel;
    int startWorld;
    int progressTarget;
    int progressMeter;
    int flags;
    int bonusRemaining;
    int bonusTicks;
    int roundScore;
    int roundCombo;
    // per-match scratch for BallTrack.resolveMatch, reset there on every match
    int destroyed;
    int sumX;
    int sumY;
    int combo;
    int comboScore;
    int chainCount;
    boolean fastMode;
    boolean sceneDone;
    boolean repaintPending;
    private boolean pendingRedraw;
    boolean practiceMode;
    int savedLevel;
    int worldIndex;
    private int playState;
    private int stageIndex;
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
    private int[] colorCounts;
    int colorTotal;
    ListNode projectileList;
    TrackCamera shooter;
    int worldNo;
    int levelNo;
    int aimAngle;
    int pendingScreen;
    int dirtyMask;
    int shieldTimer;
    private int[] currentSpot;
    private int[] aimPoint;
    private int[] leftRay;
    private int[] rightRay;
    private int[] aimDir;
    private int[] targetPoint;
    private int[] scaleBox;
    int introTicks;
    private int[][] drawRect;

    /**
     * The array sizes are fixed by the record layouts. levelHeader holds 35 entries (indices up to
     * 33 used), levelParams holds 29, and colorCounts has one entry per ball color, 0 to 5.
     */
    public LevelGame(GameScreen host)
    {
        this.hudBounds = new int[2][2];
        this.viewBounds = new int[2][2];
        this.balls = new BallTrack[2];
        this.levelInfo = new int[19];
        this.levelHeader = new int[35];
        this.levelParams = new int[29];
        this.ballSpeeds = new int[14];
        this.pathPoints = new int[4][2];
        this.menuSelection = new int[3];
        this.bestStats = new int[9];
        this.savedStats = new int[9];
        this.pellets = new Vehicle[175];
        this.colorCounts = new int[6];
        this.projectileList = new ListNode();
        this.currentSpot = new int[2];
        this.aimPoint = new int[3];
        this.leftRay = new int[3];
        this.rightRay = new int[3];
        this.aimDir = new int[3];
        this.targetPoint = new int[3];
        this.scaleBox = new int[1];
        this.introTicks = 0;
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
     * Index 5 starts at -1 so that any merged value of 0 or more replaces it in mergeStats.
     */
    private static void resetStats(int gp[])
    {
        for(int i = 0; i < 9; i++)
            gp[i] = 0;

        gp[5] = -1;
    }

    /**
     * Indices 0 to 4 are summed. The pair at 5 and 6 comes from whichever side has the higher
     * index 5, with a tie broken by index 6. The pair at 7 and 8 is replaced only by a strictly
     * higher index 7.
     */
    private static void mergeStats(int gp1[], int gp2[])
    {
        gp1[0] += gp2[0];
        gp1[1] += gp2[1];
        gp1[2] += gp2[2];
        gp1[4] += gp2[4];
        gp1[3] += gp2[3];
        if(gp2[5] > gp1[5] || gp2[5] == gp1[5] && gp2[6] > gp1[6])
        {
            gp1[5] = gp2[5];
            gp1[6] = gp2[6];
        }
        if(gp2[7] > gp1[7])
        {
            gp1[7] = gp2[7];
            gp1[8] = gp2[8];
        }
    }

    public final void resetCounters()
    {
        this.savedLevel = 0;
        this.playState = 0;
        this.worldIndex = 0;
        this.stageIndex = 0;
    }

    /**
     * In skipPrompt mode this is true on every seventh level while worldIndex is below 3, for
     * example at levelNo 6 and 13. Otherwise it is true on the last level of the world's list.
     */
    final boolean shouldAdvanceWorld()
    {
        boolean flag = false;
        LevelGame levelgame = this;
        if(this.host.skipPrompt)
        {
            if(worldIndex < 3 && (levelNo + 1) % 7 == 0)
                flag = true;
        }
        else
        if(levelNo >= levelInfo[1] - 1)
            flag = true;
        return flag;
    }

    /**
     * Amounts of 0 or less are ignored. Crossing 50000-point marks adds one life per mark, so
     * 49900 to 150100 adds three. With flag set, the HUD figure in scoreSnapshot is left
     * unchanged.
     */
    final void addScore(int i, boolean flag)
    {
        if(i <= 0)
            return;
        int j = score;
        score += i;
        int k;
        int l;
        // one extra life for every 50000 points passed
        if((k = j / 50000) < (l = score / 50000) && !this.practiceMode)
        {
            lives += l - k;
            bonusRemaining = 150;
        }
        if(!flag)
            scoreSnapshot = score;
    }

    final void flushRoundScore()
    {
        // Only a strictly better round replaces the stored best.
        if(roundScore > bestStats[7])
        {
            bestStats[7] = roundScore;
            bestStats[8] = roundCombo;
        }
        roundScore = 0;
        roundCombo = 0;
    }

    final void releaseProjectiles()
    {
        ListNode listnode;
        for(ListNode listnode1 = projectileList.first; listnode1 != null; listnode1 = listnode)
        {
            MovingSprite movingsprite = (MovingSprite)listnode1.item;
            // The following node is taken before the sprite is handed back, so the walk does not
            // depend on the freed node.
            listnode = listnode1.prev;
            host.freeBullet(movingsprite);
        }

        ListNode.reset(projectileList);
    }

    private void loadLevel()
    {
        LevelGame levelgame = this;
        Object obj = null;
        int i;
        if(this.host.skipPrompt)
        {
            // This empty loop only caps i at 6. For example, levelNo 21 gives 4 + 3 = 7, which
            // becomes 6.
            for(i = 4 + levelNo / 7; i > 6; i--);
            try
            {
                // The reads below must follow the record's field order exactly. The header fills
                // indices 0 and 2 to 33. Index 1 and every fifth slot from 9 on are never written.
                DataInputStream datainputstream = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getTileOffset(savedLevel));
                levelHeader[0] = datainputstream.readInt();
                host.pendingText = datainputstream.readUTF();
                // The name read from the record only advances the stream. The displayed name comes
                // from the string table.
                host.pendingText = Strings.levelNames[levelHeader[0] - 1];
                levelHeader[2] = datainputstream.readInt();
                levelHeader[3] = datainputstream.readInt();
                levelHeader[4] = datainputstream.readInt();
                // Each of the four bonus spots takes five slots: a position at 5 and 6, then
                // per-path progress limits at 7 and 8, which updateTimers checks.
                for(int j = 0; j < 4; j++)
                {
                    levelHeader[5 + j * 5] = datainputstream.readInt();
                    levelHeader[6 + j * 5] = datainputstream.readInt();
                    for(int k = 0; k < 2; k++)
                        levelHeader[7 + j * 5 + k] = datainputstream.readInt();

                }

                levelHeader[25] = datainputstream.readInt();
                for(int l = 0; l < 2; l++)
                    levelHeader[l + 26] = datainputstream.readInt();

                for(int i1 = 0; i1 < 2; i1++)
                {
                    levelHeader[28 + i1 * 3] = datainputstream.readInt();
                    levelHeader[29 + i1 * 3] = datainputstream.readInt();
                    levelHeader[30 + i1 * 3] = datainputstream.readInt();
                }

                datainputstream.close();
                ballCount = levelHeader[25];
                for(int j1 = 0; j1 < ballCount; j1++)
                    host.loadLevel(levelHeader[j1 + 26], j1);

                int k1;
                // Levels with more than one path take their parameters from a different table,
                // capped at level 24 instead of 30.
                if(levelHeader[25] > 1)
                    k1 = GameScreen.getPickupOffset(Math.min(levelNo + 1, 24));
                else
                    k1 = GameScreen.getHudOffset(Math.min(levelNo + 1, 30));
                datainputstream = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, k1);
                levelParams[0] = datainputstream.readInt();
                levelParams[1] = datainputstream.readInt();
                levelParams[2] = datainputstream.readInt();
                levelParams[3] = datainputstream.readInt();
                levelParams[4] = datainputstream.readInt();
                levelParams[5] = datainputstream.readInt();
                levelParams[6] = datainputstream.readInt();
                levelParams[7] = datainputstream.readInt();
                levelParams[8] = datainputstream.readInt();
                levelParams[9] = datainputstream.readInt();
                levelParams[10] = datainputstream.readInt();
                levelParams[11] = datainputstream.readInt();
                levelParams[12] = datainputstream.readInt();
                levelParams[13] = datainputstream.readInt();
                // The stored value is halved on load.
                levelParams[14] = datainputstream.readInt() / 2;
                levelParams[15] = datainputstream.readInt();
                levelParams[16] = datainputstream.readInt();
                levelParams[17] = datainputstream.readInt();
                levelParams[18] = datainputstream.readInt();
                levelParams[19] = datainputstream.readInt();
                levelParams[20] = datainputstream.readInt();
                levelParams[21] = datainputstream.readInt();
                // These four values are scaled to two thirds. For example, 300 becomes 600 / 3 =
                // 200.
                for(int l1 = 0; l1 < 4; l1++)
                    levelParams[l1 + 22] = (datainputstream.readInt() << 1) / 3;

                // The last two fields are single bytes. A 1 at index 27 turns on fastMode in
                // beginLevel.
                levelParams[27] = datainputstream.readByte();
                levelParams[28] = datainputstream.readByte();
                datainputstream.close();
            }
            catch(Exception _ex) { }
            // Header index 25 must already be loaded, because the default for index 19 depends on
            // the path count. The paths are set up only after the values are converted.
            finalizeStats(levelParams, levelHeader, zoomScale);
            for(int i2 = 0; i2 < ballCount; i2++)
                balls[i2].loadPath(ballSpeeds[i2], levelParams, i2);

            // Worked example: levelNo 30 gives world 4 stage 2, which the loop turns into world 3
            // stage 9.
            int j2 = levelNo / 7;
            int i3 = levelNo % 7;
            // levels past the fourth world all count as stages of the last one
            while(j2 > 3) 
            {
                j2--;
                i3 += 7;
            }
            worldIndex = j2;
            stageIndex = i3;
            // This runs after finalizeStats, so the bonus is not scaled by it: 10 per step of i
            // above 4, so i = 6 adds 20.
            levelParams[19] += (i - 4) * 10;
        }
        else
        {
            try
            {
                DataInputStream datainputstream1 = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getEffectOffset(worldNo + 1));
                levelInfo[0] = datainputstream1.readInt();
                levelInfo[1] = datainputstream1.readInt();
                for(int j3 = 0; j3 < 8; j3++)
                {
                    levelInfo[2 + (j3 << 1)] = datainputstream1.readInt();
                    levelInfo[3 + (j3 << 1)] = datainputstream1.readInt();
                }

                // A level number past the end of this world's list is pulled back to its last
                // entry.
                levelNo = Math.min(levelInfo[1] - 1, levelNo);
                currentSpot[0] = levelInfo[2 + (levelNo << 1)];
                currentSpot[1] = levelInfo[2 + (levelNo << 1) + 1];
                datainputstream1.close();
                DataInputStream datainputstream2 = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getTileOffset(currentSpot[0]));
                levelHeader[0] = datainputstream2.readInt();
                host.pendingText = datainputstream2.readUTF();
                host.pendingText = Strings.levelNames[currentSpot[0] - 1];
                levelHeader[2] = datainputstream2.readInt();
                levelHeader[3] = datainputstream2.readInt();
                levelHeader[4] = datainputstream2.readInt();
                for(int k3 = 0; k3 < 4; k3++)
                {
                    levelHeader[5 + k3 * 5] = datainputstream2.readInt();
                    levelHeader[6 + k3 * 5] = datainputstream2.readInt();
                    for(int l3 = 0; l3 < 2; l3++)
                        levelHeader[7 + k3 * 5 + l3] = datainputstream2.readInt();

                }

                levelHeader[25] = datainputstream2.readInt();
                for(int i4 = 0; i4 < 2; i4++)
                    levelHeader[i4 + 26] = datainputstream2.readInt();

                for(int j4 = 0; j4 < 2; j4++)
                {
                    levelHeader[28 + j4 * 3] = datainputstream2.readInt();
                    levelHeader[29 + j4 * 3] = datainputstream2.readInt();
                    levelHeader[30 + j4 * 3] = datainputstream2.readInt();
                }

                datainputstream2.close();
                ballCount = levelHeader[25];
                for(int k4 = 0; k4 < ballCount; k4++)
                    host.loadLevel(levelHeader[k4 + 26], k4);

                DataInputStream datainputstream3 = (DataInputStream)GameMIDletZUMA.loader.getDataInput(5, GameScreen.getPathIndex(worldNo + 1, levelNo + 1));
                levelParams[0] = datainputstream3.readInt();
                levelParams[1] = datainputstream3.readInt();
                levelParams[2] = datainputstream3.readInt();
                levelParams[3] = datainputstream3.readInt();
                levelParams[4] = datainputstream3.readInt();
                levelParams[5] = datainputstream3.readInt();
                levelParams[6] = datainputstream3.readInt();
                levelParams[7] = datainputstream3.readInt();
                levelParams[8] = datainputstream3.readInt();
                levelParams[9] = datainputstream3.readInt();
                levelParams[10] = datainputstream3.readInt();
                levelParams[11] = datainputstream3.readInt();
                levelParams[12] = datainputstream3.readInt();
                levelParams[13] = datainputstream3.readInt();
                levelParams[14] = datainputstream3.readInt() / 2;
                levelParams[15] = datainputstream3.readInt();
                levelParams[16] = datainputstream3.readInt();
                levelParams[17] = datainputstream3.readInt();
                levelParams[18] = datainputstream3.readInt();
                levelParams[19] = datainputstream3.readInt();
                levelParams[20] = datainputstream3.readInt();
                levelParams[21] = datainputstream3.readInt();
                for(int l4 = 0; l4 < 4; l4++)
                    levelParams[l4 + 22] = (datainputstream3.readInt() << 1) / 3;

                levelParams[27] = datainputstream3.readByte();
                levelParams[28] = datainputstream3.readByte();
                datainputstream3.close();
            }
            catch(Exception _ex) { }
            finalizeStats(levelParams, levelHeader, zoomScale);
            for(int i5 = 0; i5 < ballCount; i5++)
                balls[i5].loadPath(ballSpeeds[i5], levelParams, i5);

            // One step every three worlds, capped below. For example, worldNo 7 gives 6, and
            // worldNo 9 gives 7, which is then capped to 6.
            i = 4 + worldNo / 3;
        }
        // Index 7 is overwritten after finalizeStats, so the value read from the record never
        // survives.
        if(i > 6)
            i = 6;
        levelParams[7] = i;
    }

    final void setAiming(boolean flag)
    {
        aimingActive = flag;
        inputLocked = flag;
        // 10485760 is 10240 << 10. At a zoom scale of 1024 this gives a speed of 10240.
        if(flag)
            shooter.speed = 10485760 / zoomScale;
        else
        {
            bonusTicks = 0;
            // levelParams[17] has already been converted by finalizeStats.
            shooter.speed = levelParams[17];
        }
    }

    final void beginLevel(boolean flag, boolean flag1)
    {
        // The dialog is shown and painted at once, before the slow record loading that follows.
        host.showingDialog = true;
        ((Canvas)host.displayable).repaint();
        ((Canvas)host.displayable).serviceRepaints();
        GameScreen.firstDraw = true;
        elapsedTicks = 0;
        frameDelta = 0;
        clockMillis = 0;
        view.clearAll();
        releaseProjectiles();
        if(flag)
        {
            resetStats(savedStats);
            score = 0;
            scoreSnapshot = score;
            progressTarget = 0;
            pendingShots = 0;
            worldNo = startWorld;
            levelNo = startLevel;
            lives = practiceMode ? 1 :  3;
            // A new game starts in play mode only when savedLevel is above zero.
            playState = savedLevel > 0 ? 1 : 0;
            shooter.discardNext();
        }
        resetStats(bestStats);
        inputLocked = false;
        aimingActive = false;
        FixedMath.zero(menuSelection);
        // flag1 reloads the current level as it is. Otherwise a finished level moves on to the
        // next level, or to the next world.
        if(!flag1)
        {
            if(flag)
            {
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
        loadLevel();
        setAiming(false);
        // The aim angle is kept in degrees << 10, so the rotation keys can add fractions of a
        // degree.
        aimAngle = shooter.angle << 10;
        // Header entries 2 and 3 hold the shooter position and are moved to 10-bit fixed point
        // here.
        shooter.setPosition(levelHeader[2] << 10, levelHeader[3] << 10);
        shooter.discardNext();
        clearColorCounts();
        EffectManager effectmanager = view;
        effectmanager.camera = this;
        for(int i = 0; i < ballCount; i++)
        {
            BallTrack playfield = balls[i];
            playfield.nextEventScore = 0;
            LevelGame levelgame;
            // The marks start well in the past: 1000000 below the current elapsedTicks * 10, and
            // 1000 ticks before now for the scratch values.
            playfield.lastScoreMark = (levelgame = BallTrack.gameState).elapsedTicks * 10 - 1000000;
            playfield.lastHitPos = 0;
            for(int j = 0; j < 4; j++)
                playfield.scratchInts[j] = BallTrack.gameState.elapsedTicks - 1000;

            playfield.dangerLevel = 0;
            playfield.clear();
            int k;
            // A ball count of zero at index 4 still prepares 10 balls.
            if((k = playfield.levelParams[4]) == 0)
                k = 10;
            for(int l = 0; l < k; l++)
                playfield.addReserveBall();

            playfield.dropDelay = 0;
            playfield.slowdownTimer = 0;
            playfield.stunTimer = 0;
            playfield.ballCount = playfield.levelParams[4];
            playfield.isStopped = false;
            playfield.targetPos = 0;
            playfield.endReached = false;
            playfield.fallSpeed = playfield.levelParams[12];
            playfield.currentSpeed = 0;
            playfield.progressValue = 0;
            int i1 = BallTrack.gameState.practiceMode ? BallTrack.spareC : playfield.levelParams[2];
            int l1;
            // Both factors are shifted right by 5 before multiplying to keep the product within
            // int range. For example, 409600 and 51200 give 12800 * 1600 / 100 = 204800.
            int i2 = (((l1 = playfield.pathLength) >> 5) * (i1 >> 5)) / 100;
            if(playfield.targetPos > 0 && (i2 -= (playfield.targetPos << 10) / l1) <= 0)
            {
                playfield.currentSpeed = playfield.levelParams[1];
            } else
            {
                // solve the quadratic for the starting speed in fixed point
                int j2 = 20480 + playfield.levelParams[1];
                // The discriminant is j2 squared over 1024 plus 80 * i2. Each factor of the square
                // is shifted right by 5 first so the product stays within int range. The root is
                // then shifted back and the sum halved.
                int k2 = (-j2 + (FixedMath.sqrt(((j2 >> 5) * j2 >> 5) - ((i2 * -20) << 2)) << 5)) >> 1;
                int l2 = BallTrack.gameState.levelHeader[25] <= 1 ? 665 : 614;
                // 0x1200000 is 18432 << 10, so dividing by the zoom scale gives a fixed-point
                // value that shrinks as the zoom grows.
                int i3 = k2 + 0x1200000 / BallTrack.gameState.zoomScale;
                // (i3 * 102) >> 10 is about a tenth of i3. It is then scaled by 665 or 614 out of
                // 1024, in the same way finalizeStats scales speeds.
                playfield.currentSpeed = playfield.levelParams[1] + ((((i3 * 102) >> 10) * l2) / 1024);
            }
        }

        // A zero or negative amount sets the threshold to 0. Since the score is never negative,
        // updateTimers then never spawns a bonus.
        int i2 = levelParams[13];
        fastMode = levelParams[27] == 1;
        if(i2 > 0)
            bonusThreshold = score + i2;
        else
            bonusThreshold = 0;
        // Practice mode always allows bonuses for the next 1000 points.
        if(practiceMode)
            bonusThreshold = score + 1000;
        if(host.skipPrompt)
            hudText = (new StringBuffer()).append(Strings.worldNames[worldIndex]).append(" ").append(stageIndex + 1).toString();
        else
            hudText = (new StringBuffer()).append(Strings.worldLabel).append(" ").append(worldNo + 1).append(" - ").append(Strings.levelLabel).append(levelNo + 1).toString();
        sceneDone = false;
        scoreBaseline = score;
        progressMeter = 0;
        hoverIndex = -1;
        spinFrame = 0;
        spinTicks = 0;
        nextBonusTime = 0;
        cursorX = 0;
        cursorY = 0;
        flashTimer = 0;
        flags = 0;
        bonusTicks = 0;
        bonusRemaining = 0;
        roundScore = 0;
        roundCombo = 0;
        hintTimer = 0;
        pendingRedraw = false;
        // States 2, 3 and 4 are drawn through the stage controller in paint. State 1 is normal
        // play.
        state = 4;
        // All HUD parts are redrawn on the first paint.
        dirtyMask = 255;
        ticksInLevel = 0;
        transition.player = this;
        transition.startStage(flag);
        host.showingDialog = false;
        host.displayable.addCommand(host.midlet.extraCommand);
    }

    final void tickScoreDisplay(int i)
    {
        int j;
        // The sound plays at most once per 250 units of elapsedTicks * 10, which is once every 25
        // ticks.
        if((j = elapsedTicks * 10) - lastScoreTick > 250)
        {
            lastScoreTick = j;
            GameMIDletZUMA.playSound(8);
        }
    }

    /**
     * Returns 0 once i passes j. Otherwise the result falls linearly from 25100 at i = 0 to 100 at
     * i = j, so half of j gives 12600. j must not be zero while i <= j.
     */
    static int scaleForRatio(int i, int j)
    {
        if(i > j)
            return 0;
        else
            return (1000 - (i * 1000) / j) * 25000 / 1000 + 100;
    }

    /**
     * Practice mode rolls straight into the next level and keeps play going. Otherwise the level
     * is scored as won and the end-of-level stage starts.
     */
    final void endRound()
    {
        if(practiceMode)
        {
            int i = hoverIndex >= 0 ? pickedIndex : -1;
            levelNo++;
            loadLevel();
            if(i >= 0)
                hoverIndex = i;
            hudText = (new StringBuffer()).append(Strings.worldNames[worldIndex]).append(" ").append(stageIndex + 1).append(" ").toString();
            view.addText(hudText);
            view.flushTexts(boardX, boardY, 0xffffff, 0, 0, 150);
            for(int j = 0; j < ballCount; j++)
            {
                BallTrack playfield = balls[j];
                // Paths more than half way along are stunned for levelParams[14] ticks.
                if(playfield.progressPercent() > 50)
                    playfield.stunTimer = playfield.levelParams[14];
                playfield.setPath(BallTrack.gameEngine.getLevelData(j), ballSpeeds[j]);
                playfield.levelParams = levelParams;
                // A start offset of zero or less would put the start at or past the end, so it is
                // pulled back by 1024, which is one unit.
                playfield.pathStart = playfield.pathLength - levelParams[0];
                if(playfield.pathStart >= playfield.pathLength)
                    playfield.pathStart = playfield.pathLength - 1024;
                // Each path pays 100 points per percent it has not covered. At 30 percent that is
                // 7000 points, kept off the HUD until the next score update.
                addScore((100 - balls[j].progressPercent()) * 100, true);
            }

            scoreBaseline = score;
            // Practice bonuses are allowed for the next 1250 points.
            bonusThreshold = score + 1250;
            return;
        }
        progressMeter = 100;
        progressTarget = 100;
        flushRoundScore();
        bestStats[0] = clockMillis / 1000;
        mergeStats(savedStats, bestStats);
        setAiming(false);
        for(int k = 0; k < ballCount; k++)
            balls[k].clear();

        releaseProjectiles();
        if(!shooter.startAnimation(false))
            shooter.discardNext();
        state = 3;
        transition.layoutStages();
        elapsedTicks = 0;
        frameDelta = 0;
    }

    /**
     * Recolors loaded balls whose color is no longer on the board, then fills any empty shooter
     * slot. Nothing happens when no colors are left.
     */
    final void assignShots()
    {
        if(colorTotal == 0)
            return;
        MovingSprite vehicle;
        if((vehicle = shooter.carModel) != null && !isColorTracked(vehicle))
        {
            int i = chooseLane();
            if(shooter.carModel != null)
                shooter.carModel.imageRow = i;
        }
        MovingSprite vehicle1;
        if((vehicle1 = shooter.nextModel) != null && !isColorTracked(vehicle1))
        {
            int j = chooseLane();
            if(shooter.nextModel != null)
                shooter.nextModel.imageRow = j;
        }
        // keep loading until both shooter slots hold a ball
        while(!(shooter.nextModel != null && shooter.carModel != null))
        {
            int k = chooseLane();
            int l = 4;
            int i1 = 1;
            MovingSprite vehicle2;
            if((vehicle2 = shooter.game.allocBullet()) != null)
            {
                vehicle2.imageRow = k;
                Vehicle.queueEffect(vehicle2, (byte)4, false);
                shooter.advance();
                shooter.nextModel = vehicle2;
                shooter.phase = 2;
                shooter.phaseTime = 0;
                shooter.updatePoints();
            }
        }
    }

    final void checkLevelEnd()
    {
        // The end is decided only when no shot is in flight and the shooter is not in phase 1.
        if(projectileList.size > 0 || shooter.phase == 1)
            return;
        int i;
        BallTrack playfield;
        // Every path must have both its chain list and its reserve list empty to count as cleared.
        for(i = 0; i < ballCount && (playfield = balls[i]).ballList.size == 0 && playfield.reserveList.size == 0; i++);

        if(i == ballCount)
        {
            endRound();
            return;
        }
        int j;
        for(j = 0; j < ballCount; j++)
        {
            boolean flag1;
label0:
            {
                BallTrack playfield1;
                if(!(playfield1 = balls[j]).pendingFlag && playfield1.ballList.size != 0 && playfield1.shotList.size <= 0 && playfield1.stunTimer <= 0)
                {
                    ListNode listnode;
                    Vehicle vehicle;
                    if((vehicle = (listnode = playfield1.ballList.last).item).heading >= playfield1.pathEnd)
                    {
                        // the chain has reached the end; it is lost unless a ball is still moving back
                        for(; vehicle != null; vehicle = Vehicle.getAhead(vehicle, true))
                            if(vehicle.lapCount > 0)
                            {
                                flag1 = false;
                                break label0;
                            }

                        flag1 = true;
                    } else
                    {
                        flag1 = false;
                    }
                } else
                {
                    flag1 = false;
                }
            }
            if(flag1)
                break;
        }

        // A lost path ends the level as a loss. The stats are merged, shots and projectiles are
        // released, and every ball gets a reverse count.
        if(j != ballCount)
        {
            flushRoundScore();
            bestStats[0] = clockMillis / 1000;
            mergeStats(savedStats, bestStats);
            resetStats(bestStats);
            releaseProjectiles();
            if(!shooter.startAnimation(false))
                shooter.discardNext();
            for(int i1 = 0; i1 < ballCount; i1++)
            {
                BallTrack playfield2 = balls[i1];
                for(ListNode listnode1 = playfield2.shotList.first; listnode1 != null;)
                {
                    MovingSprite movingsprite = (MovingSprite)listnode1.item;
                    listnode1 = listnode1.prev;
                    BallTrack.freeSprite(movingsprite);
                }

                for(ListNode listnode2 = playfield2.ballList.first; listnode2 != null;)
                {
                    Vehicle vehicle1 = listnode2.item;
                    listnode2 = listnode2.prev;
                    // The count is the path speed shifted left 2 and right 10, which is the speed
                    // divided by 256.
                    vehicle1.lapCount = (playfield2.currentSpeed << 2) >> 10;
                }

            }

            GameMIDletZUMA.soundPlayer.vibrate2(1000);
            state = 2;
            elapsedTicks = 0;
            frameDelta = 0;
            // lives drops here, before paint shows the lives figure in state 2.
            lives--;
            StageController stagecontroller = transition;
            stagecontroller.restart();
            stagecontroller.stageLength = 0;
            stagecontroller.timer = 0;
            // Phase 6 is the spinning-shooter animation in paint. A stageLength of 0 keeps the
            // shooter visible.
            stagecontroller.phase = 6;
            stagecontroller.bonusTotal = stagecontroller.player.shooter.angle;
            stagecontroller.player.pendingScreen = 5;
        }
    }

    /**
     * Works only after setAiming(true), which sets both flags. It casts two parallel rays, one on
     * each side of the barrel, and keeps the nearest ball either ray hits.
     */
    final void updateAim()
    {
        if(inputLocked && aimingActive)
        {
            Vehicle vehicle = null;
            int i = shooter.angle - 90;
            int j = shooter.lookupTrig(true, i);
            int k = shooter.lookupTrig(false, i);
            int l = j << 3;
            int i1 = k << 3;
            // The aim starts half the shooter image's width out from the camera point.
            int j1 = (host.imageWidths[1] >> 1) << 10;
            FixedMath.set(aimPoint, TrackCamera.cameraX + ((j1 * k) >> 10), TrackCamera.cameraY - ((j1 * j) >> 10), 0);
            FixedMath.set(leftRay, aimPoint[0] - l, aimPoint[1] - i1, 0);
            FixedMath.set(rightRay, aimPoint[0] + l, aimPoint[1] + i1, 0);
            FixedMath.set(aimDir, k, -j, 0);
            // The search starts at 0xfa000, which is 1000 in fixed point. Hits from the right ray
            // override those from the left.
            scaleBox[0] = 0xfa000;
            for(int k1 = 0; k1 < ballCount; k1++)
            {
                Vehicle vehicle1;
                if((vehicle1 = balls[k1].findNearestBall(leftRay, aimDir, scaleBox)) != null)
                    vehicle = vehicle1;
            }

            for(int l1 = 0; l1 < ballCount; l1++)
            {
                Vehicle vehicle2;
                if((vehicle2 = balls[l1].findNearestBall(rightRay, aimDir, scaleBox)) != null)
                    vehicle = vehicle2;
            }

            // With no hit, the guide is drawn a fixed distance along the aim direction.
            if(vehicle == null)
                scaleBox[0] = (100 * 0x100000) / FixedMath.length(aimDir);
            targetPoint[0] = aimPoint[0] + ((aimDir[0] * scaleBox[0]) >> 10);
            targetPoint[1] = aimPoint[1] + ((aimDir[1] * scaleBox[0]) >> 10);
            targetPoint[2] = 0;
            aimingActive = true;
            int j2 = l >> 1;
            int k2 = i1 >> 1;
            // + binds tighter than >>, so each sum is taken before the shift to pixels. The four
            // points outline the guide that paint draws.
            pathPoints[0][0] = leftRay[0] + j2 >> 10;
            pathPoints[0][1] = leftRay[1] + k2 >> 10;
            pathPoints[1][0] = rightRay[0] - j2 >> 10;
            pathPoints[1][1] = rightRay[1] - k2 >> 10;
            pathPoints[2][0] = targetPoint[0] + j >> 10;
            pathPoints[2][1] = targetPoint[1] + k >> 10;
            pathPoints[3][0] = targetPoint[0] - j >> 10;
            pathPoints[3][1] = targetPoint[1] - k >> 10;
        }
    }

    /**
     * A nonzero flashTimer counts up and switches off after 40. Zero means idle, so the flash must
     * start from a nonzero value.
     */
    final void updateTimers()
    {
        if(flashTimer != 0)
        {
            flashTimer += frameDelta;
            if(flashTimer > 40)
                flashTimer = 0;
        }
        if(hoverIndex >= 0)
        {
            spinTicks += frameDelta;
            // The bonus sprite cycles through frames 0 to 3, one every 50 ticks. Frame 4 is used
            // for the flash.
            if(spinTicks >= 50)
            {
                spinTicks -= 50;
                spinFrame++;
                if(spinFrame >= 4)
                    spinFrame = 0;
            }
            // A bonus left untaken expires 1000 ticks after it appears.
            if(elapsedTicks > nextBonusTime)
            {
                GameMIDletZUMA.playSound(14);
                hoverIndex = -1;
                return;
            }
        } else
        if(score < bonusThreshold && levelHeader[4] > 0 && elapsedTicks - nextBonusTime > levelParams[20] && GameScreen.randomInt(levelParams[20]) == 0)
        {
            // Up to twice the number of spots is tried at random.
            int i = levelHeader[4] << 1;
            for(int j = 0; j < i; j++)
            {
                pickedIndex = GameScreen.randomInt(levelHeader[4]);
                hoverIndex = pickedIndex;
                int i1;
                // A nonzero limit rejects the spot while that path's progress is below it.
                for(int k = 0; k < ballCount; k++)
                    if(levelHeader[7 + hoverIndex * 5 + k] != 0 && (i1 = balls[k].progressPercent()) < levelHeader[7 + hoverIndex * 5 + k])
                    {
                        hoverIndex = -1;
                        break;
                    }

                if(hoverIndex >= 0)
                {
                    GameMIDletZUMA.playSound(13);
                    nextBonusTime = elapsedTicks + 1000;
                    spinFrame = 0;
                    spinTicks = 0;
                    for(int l = 0; l < 4; l++)
                    {
                        int j1;
                        // Four sparkles are placed at 0, 36, 72 and 108 degrees around the spot.
                        int k1 = FixedMath.cos(j1 = l * 360 / 10);
                        int l1 = FixedMath.sin(j1);
                        view.addEffect((levelHeader[5 + hoverIndex * 5] << 10) + (k1 << 2), (levelHeader[6 + hoverIndex * 5] << 10) + (l1 << 2), 0, 256, 2, 0, (GameScreen.randomInt(5) * zoomScale) >> 10);
                    }

                    break;
                }
            }

        }
    }

    /**
     * Draws a non-negative number from the font strip. Digit d is taken at d times the glyph
     * width, with a 1-pixel gap between glyphs. Zero still draws one digit.
     */
    private void drawNumber(Graphics graphics, int i, int ai[][], int j, int k, boolean flag)
    {
        int l = 1;
        for(int i1 = i; i1 > 9; i1 /= 10)
            l++;

        // right-aligned: shift left by the width of all digits
        if(flag)
            j -= (host.imageWidths[7] + 1) * l;
        // Digits are drawn from the most significant down. For 305 the divisors are 100, 10 and 1.
        for(int j1 = l - 1; j1 >= 0; j1--)
        {
            int k1 = 1;
            for(int i2 = 0; i2 < j1; i2++)
                k1 *= 10;

            int l1 = i / k1;
            i %= k1;
            int j2 = j + (host.imageWidths[7] + 1) * (l - j1 - 1);
            GameScreen.drawClipped(graphics, host.fontImage, ai, j2, 0, host.imageWidths[7], host.imageHeights[7], l1 * host.imageWidths[7], 0);
        }

    }

    final void drawBalls(Graphics graphics)
    {
        for(ListNode listnode = projectileList.first; listnode != null;)
        {
            MovingSprite movingsprite = (MovingSprite)listnode.item;
            listnode = listnode.prev;
            MovingSprite.paint(graphics, movingsprite, viewBounds);
        }

    }

    final void drawBallImages(Graphics graphics)
    {
        int i = host.imageWidths[2];
        int j = host.imageHeights[2];
        // Each path has an image chosen by its danger level, centered on header entries 28 + 3k
        // and 29 + 3k. Anchor 20 is TOP | LEFT.
        for(int k = 0; k < ballCount; k++)
            graphics.drawImage(host.bubbleImages[balls[k].dangerLevel], (levelHeader[28 + k * 3] - (i >> 1)) + viewBounds[0][0], (levelHeader[28 + k * 3 + 1] - (j >> 1)) + viewBounds[0][1], 20);

    }

    final void paint(Graphics graphics)
    {
        try
        {
            Image image = host.frameImage;
            // Any bit in the low byte repaints the whole HUD frame. Bit value 2 marks the lives
            // figure, 4 the score and 1 the progress bar.
            if((dirtyMask & 0xff) != 0)
                graphics.drawImage(image, hudBounds[0][0], hudBounds[0][1], 20);
            if((dirtyMask & 0xff) != 0 || (dirtyMask & 2) != 0)
            {
                if((dirtyMask & 0xff) == 0)
                    GameScreen.drawClipped(graphics, image, hudBounds, 60, 7, 20, 6, 60, 7);
                int i = lives - 1;
                // During the loss stage, lives has already been decremented, so one is added back
                // to show the count before the loss.
                if(state == 2)
                    i++;
                // The lives figure is hidden whenever bit 4 of bonusRemaining is set.
                if((bonusRemaining >> 4 & 1) == 0)
                {
                    drawRect[0][0] = hudBounds[0][0] + 60;
                    drawRect[0][1] = hudBounds[0][1] + 7;
                    drawRect[1][0] = 20;
                    drawRect[1][1] = 6;
                    drawNumber(graphics, i, drawRect, 0, 0, false);
                }
            }
            if((dirtyMask & 0xff) != 0 || (dirtyMask & 4) != 0)
            {
                if((dirtyMask & 0xff) == 0)
                    GameScreen.drawClipped(graphics, image, hudBounds, 180, 7, 46, 6, 180, 7);
                drawRect[0][0] = hudBounds[0][0] + 180;
                drawRect[0][1] = hudBounds[0][1] + 7;
                drawRect[1][0] = 46;
                drawRect[1][1] = 6;
                drawNumber(graphics, scoreSnapshot, drawRect, drawRect[1][0], 0, true);
            }
            if((dirtyMask & 0xff) != 0 || (dirtyMask & 1) != 0)
            {
                if((dirtyMask & 0xff) == 0)
                    GameScreen.drawClipped(graphics, image, hudBounds, 83, 4, 73, 6, 83, 4);
                int j = progressTarget;
                if((flags >> 5 & 1) != 0)
                    j = 0;
                // Black covers the unfilled part of the bar, growing left from x + 156. At 40
                // percent it is 43 pixels wide. Flag bit 5 covers the whole bar.
                drawRect[1][0] = (73 * (100 - j)) / 100;
                drawRect[1][1] = 6;
                drawRect[0][0] = (hudBounds[0][0] + 156) - drawRect[1][0];
                drawRect[0][1] = hudBounds[0][1] + 4;
                if(drawRect[1][0] > 0)
                {
                    graphics.setClip(drawRect[0][0], drawRect[0][1], drawRect[1][0], drawRect[1][1]);
                    graphics.setColor(0);
                    graphics.fillRect(drawRect[0][0], drawRect[0][1], drawRect[1][0], drawRect[1][1]);
                }
            }
            // All HUD parts count as clean once drawn.
            dirtyMask = 0;
            graphics.setClip(viewBounds[0][0], viewBounds[0][1], viewBounds[1][0], viewBounds[1][1]);
            switch(state)
            {
            case 1:
                drawBoard(graphics);
                drawBallImages(graphics);
                // Draw order sets the layering: board, path images, aim guide, chains, bonus,
                // flash, shooter, then shots.
                if(aimingActive)
                {
                    int k = host.imageHeights[0];
                    graphics.setColor(0xff00);
                    for(int i1 = 0; i1 < 3; i1++)
                        graphics.drawLine(pathPoints[i1][0], pathPoints[i1][1] + k, pathPoints[i1 + 1][0], pathPoints[i1 + 1][1] + k);

                    graphics.drawLine(pathPoints[0][0], pathPoints[0][1] + k, pathPoints[3][0], pathPoints[3][1] + k);
                }
                if(!GameCanvas.paused)
                {
                    for(int j1 = 0; j1 < ballCount; j1++)
                        balls[j1].draw(graphics);

                }
                if(hoverIndex >= 0)
                {
                    int l = host.imageWidths[3];
                    int k1 = host.imageHeights[3];
                    graphics.drawImage(host.shooterImages[spinFrame], (levelHeader[5 + hoverIndex * 5] - (l >> 1)) + viewBounds[0][0], (levelHeader[6 + hoverIndex * 5] - (k1 >> 1)) + viewBounds[0][1], 20);
                }
                if(flashTimer != 0)
                {
                    int i2 = host.imageWidths[3];
                    int l2 = host.imageHeights[3];
                    graphics.drawImage(host.shooterImages[4], (cursorX - (i2 >> 1)) + viewBounds[0][0], (cursorY - (l2 >> 1)) + viewBounds[0][1], 20);
                }
                shooter.draw(graphics, viewBounds, !inputLocked);
                drawBalls(graphics);
                break;
            case 2:
            case 3:
            case 4:
                StageController stagecontroller = transition;
                switch(stagecontroller.phase)
                {
                default:
                    stagecontroller.player.drawBoard(graphics);
                    stagecontroller.player.drawBallImages(graphics);
                    stagecontroller.drawLabels(graphics);
                    stagecontroller.player.view.drawEffects(0, graphics);
                    stagecontroller.drawPlayer(graphics);
                    stagecontroller.player.view.drawEffects(1, graphics);
                    break;

                case 1:
                    stagecontroller.player.drawBoard(graphics);
                    stagecontroller.player.drawBallImages(graphics);
                    for(int j2 = 0; j2 < 2; j2++)
                        stagecontroller.player.view.drawEffects(j2, graphics);

                    stagecontroller.player.shooter.draw(graphics, stagecontroller.player.viewBounds, false);
                    stagecontroller.drawLabels(graphics);
                    break;

                case 6:
                    stagecontroller.player.drawBoard(graphics);
                    stagecontroller.player.drawBallImages(graphics);
                    if(!GameCanvas.paused)
                    {
                        for(int k2 = 0; k2 < stagecontroller.player.ballCount; k2++)
                            stagecontroller.player.balls[k2].draw(graphics);

                    }
                    stagecontroller.player.drawBalls(graphics);
                    // the shooter spins and vanishes near the end of the stage
                    if(stagecontroller.stageLength == 0 || stagecontroller.stageLength - stagecontroller.timer > 200)
                    {
                        // The angle grows with the square of the timer, so the spin speeds up. At
                        // timer 10 the shooter has turned 100 degrees.
                        stagecontroller.player.shooter.setAngle((stagecontroller.bonusTotal + stagecontroller.timer * stagecontroller.timer) % 360);
                        stagecontroller.player.shooter.draw(graphics, stagecontroller.player.viewBounds, false);
                    }
                    stagecontroller.player.view.drawEffects(1, graphics);
                    stagecontroller.drawLabels(graphics);
                    break;

                case 3:
                    stagecontroller.player.drawBoard(graphics);
                    stagecontroller.player.drawBallImages(graphics);
                    stagecontroller.drawMessage(graphics);
                    stagecontroller.drawLabels(graphics);
                    stagecontroller.player.view.drawEffects(0, graphics);
                    stagecontroller.drawPlayer(graphics);
                    stagecontroller.player.view.drawEffects(1, graphics);
                    break;

                case 5:
                    // The board stops being drawn after timer 100 only when advancing is allowed
                    // and the next world number is below 13.
                    if(!stagecontroller.canAdvance || stagecontroller.player.worldNo + 1 >= 13 || stagecontroller.timer < 100)
                    {
                        stagecontroller.player.drawBoard(graphics);
                        stagecontroller.player.drawBallImages(graphics);
                    }
                    if(stagecontroller.hasBonus && stagecontroller.timer < 100)
                        stagecontroller.drawMessage(graphics);
                    stagecontroller.drawLabels(graphics);
                    stagecontroller.player.view.drawEffects(0, graphics);
                    stagecontroller.drawPlayer(graphics);
                    stagecontroller.player.view.drawEffects(1, graphics);
                    break;

                case 4:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, GameCanvas.canvasWidth, GameCanvas.canvasHeight);
                    break;
                }
                break;
            default:
                break;
            }
            view.drawEffects(2, graphics);
            int j3 = view.engine.imageWidths[4];
            int l3 = view.engine.imageHeights[4];
            // Particles with a negative third value are skipped. The fourth value picks the
            // explosion frame.
            for(ListNode2 listnode2 = view.particles.firstChild; listnode2 != null;)
            {
                int ai[] = listnode2.values;
                listnode2 = listnode2.nextSibling;
                if(ai[2] >= 0)
                    graphics.drawImage(view.engine.explosionImages[ai[3]], (ai[0] >> 10) - (j3 >> 1) + view.camera.viewBounds[0][0], (ai[1] >> 10) - (l3 >> 1) + view.camera.viewBounds[0][1], 20);
            }

            for(ListNode2 listnode3 = view.labels.firstChild; listnode3 != null;)
            {
                int ai1[] = listnode3.values;
                listnode3 = listnode3.nextSibling;
                if(ai1[2] >= 0)
                {
                    // The clip is saved and restored around each label, because drawing a label
                    // narrows it to the view.
                    int i3 = graphics.getClipX();
                    int k3 = graphics.getClipY();
                    int i4 = graphics.getClipWidth();
                    int l4 = graphics.getClipHeight();
                    graphics.setClip(view.camera.viewBounds[0][0], view.camera.viewBounds[0][1], view.camera.viewBounds[1][0], view.camera.viewBounds[1][1]);
                    graphics.setFont(EffectManager.font);
                    graphics.setColor(ai1[3]);
                    graphics.drawString(view.engine.labels[ai1[7]], ai1[0] >> 10, ai1[1] >> 10, 20);
                    graphics.setClip(i3, k3, i4, l4);
                }
            }

        }
        catch(Exception _ex) { }
    }

    final void drawBoard(Graphics graphics)
    {
        byte byte0 = 0;
        int i = levelHeader[0];
        
        host.drawBackground(graphics, i, viewBounds[byte0][byte0], viewBounds[byte0][1]);
    }

    final void onKey(int i, int j, int k, int l)
    {
        // debug keys: finish the level or jump to the last level of the world
        if(GameMIDletZUMA.cheatsEnabled && (state == 4 || state == 1))
        {
            // Bit 0x10000 ends the level at once. Bit 0x8000 first moves to the last level of the
            // world.
            if((i & 0x10000) != 0)
            {
                if(state == 4)
                    view.clearAll();
                transition.onKeyEvent(16);
                endRound();
                return;
            }
            if((i & 0x8000) != 0)
            {
                if(state == 4)
                    view.clearAll();
                if(host.skipPrompt)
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
            // Swapping works only while the shooter is in phase 0 with both slots loaded. Balls of
            // the same color are not swapped, and no sound plays.
            if((i & 0x41) != 0)
            {
                TrackCamera trackcamera;
                if((trackcamera = shooter).phase == 0)
                {
                    if(trackcamera.carModel == null || trackcamera.nextModel == null)
                        return;
                    // swap the current and the next ball
                    if(trackcamera.carModel.imageRow != trackcamera.nextModel.imageRow)
                    {
                        GameMIDletZUMA.playSound(38);
                        MovingSprite vehicle = trackcamera.carModel;
                        trackcamera.carModel = trackcamera.nextModel;
                        trackcamera.nextModel = vehicle;
                        trackcamera.updatePoints();
                    }
                }
                return;
            }
            // A shot is refused while any path has reached its end.
            if((i & 0x210) != 0)
            {
                for(int i1 = 0; i1 < ballCount; i1++)
                {
                    BallTrack playfield;
                    if(!((playfield = balls[i1]).progressValue < playfield.pathEnd))
                        return;
                }

                if(shooter.startAnimation(true))
                    GameMIDletZUMA.playSound(10);
                return;
            }
        } else
        {
            transition.onKeyEvent(i);
        }
        // Turning is scaled by l: 0x15400 is 85 << 10, so l = 1000 turns 85 degrees.
        if((i & 0x104) != 0 || (j & 0x104) != 0)
            aimAngle += (l * 0x15400) / 1000;
        if((i & 0x408) != 0 || (j & 0x408) != 0)
            aimAngle -= (l * 0x15400) / 1000;
        // 0x2d000 is 180 << 10, so this key turns the aim half way around.
        if((i & 0x1002) != 0)
            aimAngle += 0x2d000;
        // keep the fixed-point angle within 0..360 degrees
        while(aimAngle < 0) 
            aimAngle += 0x5a000;
        // 0x5a000 is 360 << 10.
        while(aimAngle >= 0x5a000) 
            aimAngle -= 0x5a000;
        if(aimAngle >> 10 != shooter.angle)
            shooter.setAngle(aimAngle >> 10);
    }

    /**
     * Counts balls per color, with colorTotal holding the number of distinct colors present. Each
     * removal must match an earlier add, or the counts go wrong.
     */
    final void trackColor(Vehicle vehicle, boolean flag)
    {
        int i = vehicle.imageRow;
        if(flag)
        {
            if(colorCounts[i] == 0)
                colorTotal++;
            colorCounts[i]++;
        } else
        if(--colorCounts[i] == 0)
            colorTotal--;
    }

    final void clearColorCounts()
    {
        for(int i = 0; i < 6; i++)
            colorCounts[i] = 0;

        colorTotal = 0;
    }

    private boolean isColorTracked(Vehicle vehicle)
    {
        int i = vehicle.imageRow;
        if(colorCounts[i] != 0)
            return true;
        else
            return false;
    }

    private int chooseLane()
    {
        int i = 0;
        if(colorTotal > 0)
        {
            // Picks the j-th color that is present. For counts {0,3,0,2,0,0}, j = 1 stops at 3.
            // The walk never goes past 5, and with no colors it returns 0.
            for(int j = GameScreen.randomInt(colorTotal); i < 5 && (colorCounts[i] == 0 || j > 0); i++)
                if(colorCounts[i] > 0)
                    j--;

        }
        return i;
    }

    /**
     * Turns raw level values into the units the paths use. Index 8 is derived from the raw index
     * 1, so it must be computed before index 1 is converted. Distances and speeds are shifted to
     * 10-bit fixed point and divided by the zoom scale, which must not be zero.
     */
    private static void finalizeStats(int i[], int ai[], int j)
    {
        // A zero index 19 is replaced by a default that is rounded up to a multiple of 5. For
        // example, 1200 at index 13 on one path gives 42, and (42 + 4) / 5 * 5 = 45.
        if(i[19] == 0)
            i[19] = (((35 * i[13]) / 1000) * ai[25] + 4) / 5 * 5;
        if(i[9] != 0)
            i[8] = (i[1] << 10) / i[9];
        i[0] = (i[0] << 10) / (((j * 100) / 100));
        i[2] = (i[2] << 10) / (((j * 100) / 100));
        i[10] = (i[10] << 10) / (((j * 100) / 100));
        i[1] = (i[1] << 10) / (j);
        i[11] = (i[11] << 10) / (j);
        i[12] = (i[12] << 10) / (j);
        i[16] = (i[16] << 10) / (j);
        i[17] = (i[17] << 10) / (j);
        // Index 8 is halved but never drops below 1024, which is 1.0 in fixed point.
        i[8] = Math.max(1024, i[8] >> 1);
        // Speeds are scaled by 665/1024 on a single path and by 614/1024 with more paths.
        // beginLevel applies the same factors when it works out the starting speed.
        int k = ai[25] <= 1 ? 665 : 614;
        i[1] = (i[1] * k) >> 10;
        i[16] = (i[16] * k) >> 10;
        i[11] = (i[11] * k) >> 10;
        i[12] = (i[12] * k) >> 10;
        // Together with the next line, index 19 grows by 1.25 and then by 1.4. For example, 100
        // becomes 125 and then 175.
        i[19] += i[19] >> 2;
        i[19] = (i[19] * 140) / 100;
    }
}
