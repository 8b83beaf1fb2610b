/*
 * Runs one chain of balls along a path of x,y points, with positions stored as fixed point at 1024
 * per point. It also runs the shots that are sliding into that chain and a reserve queue of balls
 * waiting to enter. moveForward drives the leading ball and shoves the rest, and pushBack pulls
 * balls back by their pending push steps. seekTarget attaches a flying shot to a ball it touches,
 * and updateSprite slides the shot in; at full progress it becomes a real ball and resolveMatch
 * destroys runs of three or more. destroyBall applies power effects to every track in the shared
 * static gameState, and setPath or loadPath must run before any method that reads path points.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;

import unnamed.FixedMath;

public final class BallTrack {
  /**
   * Shared by all tracks and overwritten by each constructor, so the most recently built track's
   * engine serves every instance, including the static freeSprite.
   */
  static GameScreen gameEngine;
  /**
   * Per-level tuning, replaced by loadPath. Indices used here: 0 end-zone length, 1 base speed, 3
   * shot merge speed, 5 colour-repeat chance, 6 singles limit, 7 colour count, 8 end-zone divisor
   * (1024 keeps speed), 10 blend length, 11 speed gain per tick, 14 and 15 timers used by stop, 16
   * speed cap.
   */
  int                [] levelParams;
  /**
   * Shots being merged into the chain, walked from first through prev; updateSprite frees each one
   * once it has merged.
   */
  ListNode        shotList;
  /**
   * The live chain, walked from first through prev. moveForward drives the first ball, and each
   * later ball sits at least 15360 above the one before it.
   */
  ListNode        ballList;
  /**
   * Balls queued by addReserveBall; countGroups reads them from last through next, ahead of the
   * chain.
   */
  ListNode        reserveList;
  int           [] lastPowerTicks;
  /**
   * While nonzero, moveForward does not drive the first ball; pushBack raises it to at least 20
   * whenever balls were pulled back.
   */
  int                dropDelay;
  /**
   * Nonzero cuts the target speed to a quarter in moveForward; set to 800 by a slow power and from
   * levelParams[15] by stop.
   */
  int          slowdownTimer;
  /**
   * While nonzero, each pushBack gives the last ball one push of reverseStep; set to 150 by power
   * type 3.
   */
  int                stunTimer;
  int                ballCount;
  /**
   * Grows by levelParams[11] on every moveForward call with balls present, and is added to the
   * base speed under the levelParams[16] cap.
   */
  int                fallSpeed;
  /**
   * Eased toward the target speed each tick by ballAccel and ballDecel, with ballKick added as
   * well in practice mode.
   */
  int                currentSpeed;
  /**
   * Heading of the run end found by the last moveForward call; it places the end-of-path slowdown.
   */
  int                targetPos;
  /**
   * Set by pushBack when something moved, and cleared at the start of the next pushBack; while
   * set, the first ball is not driven.
   */
  boolean              pulledBack;
  boolean              hasFadingBalls;
  /**
   * Position where the end zone begins: slowdown blending, warnings and the danger level all
   * measure from here.
   */
  int                pathStart;
  int         nextWarningTick;
  /**
   * Heading of the most recently destroyed ball.
   */
  int                lastHitPos;
  /**
   * Cleared at the start of resolveMatch and set when a destroyed ball carries a power, so the
   * ordinary match sound is skipped.
   */
  private boolean              suppressSound;
  /**
   * Latches stop() so its work runs once.
   */
  boolean              isStopped;
  int      lastWarningMark;
  /**
   * Ranges 0 to 4, computed by updateProgress.
   */
  int                   dangerLevel;
  /**
   * Last value given to updateProgress, read by progressPercent.
   */
  int           progressValue;
  /**
   * Indexed by power type 0 to 3. Cleared at each match on this track, and set on every track when
   * a power ball is destroyed, so the match texts list them.
   */
  boolean                [] bonusFlags;
  static LevelGame        gameState;
  /**
   * Shared tuning values, read here and never written here.
   */
  static int               reverseStep;
  static int            pushSpeed;
  static int           ballDecel;
  static int            minPushSpeed;
  static int          ballKick;
  static int          ballAccel;
  static int     scoreOffset;
  static int           practiceIntroDistance;
  /**
   * Scratch output for getPathPoint in drawAimPath.
   */
  int               [] pathPoint;
  /**
   * Scratch vectors and the intersectRay output, reused on each call so no arrays are allocated
   * per frame.
   */
  private int                   [] offsetVector;
  private int                   [] normalVector;
  private int                   [] resultVector;
  private int               [] hitDistance;
  /**
   * Interleaved coordinates: point i is at indices 2i and 2i+1.
   */
  private int                   [] pathPoints;
  private int              pathPointCount;
  /**
   * Position of the last point. For 100 points it is 99 << 10 = 101376, while pathLength is
   * 102400.
   */
  int                    pathEnd;
  int           pathLength;
  /**
   * Track index passed to loadPath, used as the key for per-sprite values and slot records.
   */
  private int                   pathIndex;

  /**
   * Assigns the static engine before calling clear, since clear hands objects back to it; on fresh
   * lists clear only resets them.
   */
  public BallTrack(GameScreen engine) {
    levelParams = new int[29];
    shotList = new ListNode();
    ballList = new ListNode();
    reserveList = new ListNode();
    lastPowerTicks = new int[4];
    bonusFlags = new boolean[4];
    pathPoint = new int[2];
    offsetVector = new int[3];
    normalVector = new int[3];
    resultVector = new int[3];
    hitDistance = new int[1];
    pathPoints = null;
    pathPointCount = 0;
    pathEnd = 0;
    pathLength = 0;
    gameEngine = engine;
    clear();
  }

  /**
   * Hands every ball, reserve ball and shot back to the engine, then empties the three lists.
   */
  public final void clear() {
    ListNode ballNode = ballList.first;

    while (ballNode != null) {
      Vehicle ball = ballNode.item;
      // The link is read before removal, since removeBall returns the ball to the engine.
      ballNode = ballNode.prev;
      removeBall(ball);
    }

    ListNode reserveNode = reserveList.first;

    while (reserveNode != null) {
      Vehicle ball = reserveNode.item;
      reserveNode = reserveNode.prev;
      removeBall(ball);
    }

    ListNode shotNode = shotList.first;

    while (shotNode != null) {
      MovingSprite shot = (MovingSprite)shotNode.item;
      shotNode = shotNode.prev;
      freeSprite(shot);
    }

    ListNode.reset(shotList);
    ListNode.reset(ballList);
    ListNode.reset(reserveList);
  }

  /**
   * Clamps the index into 0..count-1, so -3 reads point 0 and count+5 reads the last point. A path
   * of at least one point is required.
   */
  public final void getPathPoint(int index, int[] out) {
    int[] pts = pathPoints;
    int count = pathPointCount;
    if (index < 0) {
      index = 0;
    }

    if (index >= count) {
      index = count - 1;
    }

    out[0] = pts[index << 1];
    out[1] = pts[(index << 1) + 1];
  }

  /**
   * The path is set before pathStart, because pathStart is derived from pathLength.
   */
  public final void loadPath(int pointCount, int[] params, int trackIndex) {
    setPath(gameEngine.getPathPoints(trackIndex), pointCount);
    levelParams = params;
    pathIndex = trackIndex;
    // Example: 100 points give a pathLength of 102400, and levelParams[0] of 20480 puts pathStart
    // at 81920. A levelParams[0] of zero or less falls back to one point before the end.
    pathStart = pathLength - levelParams[0];
    if (pathStart >= pathLength) {
      pathStart = pathLength - 1024;
    }

  }

  /**
   * Ignores null and otherwise returns the sprite to the engine.
   */
  public static void freeSprite(MovingSprite sprite) {
    if (sprite == null) {
      return;
    }

    gameEngine.freeBullet(sprite);
  }

  /**
   * A shot still sliding into this ball is first forced to progress 1024. If it is in shotList it
   * is finished through updateSprite, so it merges before the ball is released.
   */
  public final void removeBall(Vehicle ball) {
    if (ball == null) {
      return;
    }

    MovingSprite model = ball.model;
    if (model != null) {
      model.progress = 1024;
      MovingSprite.step(model);

      ListNode cur;
      for (cur = shotList.first; cur != null && model != cur.item; cur = cur.prev) {
      }

      if (cur != null) {
        updateSprite(model);
      }
    }

    freeSprite(model);
    Vehicle.clearAheadFlag(ball, false);
    gameEngine.freeBubble(ball);
  }

  /**
   * Moves every state-0 ball to state 1 without scoring; destroyBall ignores state above 0, so
   * these balls can't be scored afterwards.
   */
  public final void explodeAll() {
    ListNode cur = ballList.first;

    while (cur != null) {
      Vehicle ball = cur.item;
      cur = cur.prev;
      if (ball.state == 0) {
        ball.state = 1;
        gameState.trackColor(ball, false);
      }
    }

  }

  /**
   * Integer percent: progressValue 51200 on a pathLength of 102400 gives 50.
   */
  final int progressPercent() {
    return progressValue * 100 / pathLength;
  }

  /**
   * Only balls with state 0 or less are processed. It accumulates the count and coordinate sums
   * that resolveMatch uses for scoring and text placement, then activates the ball. Effect 4 skips
   * all power handling.
   */
  public final void destroyBall(Vehicle ball) {
    if (ball.state > 0) {
      return;
    }

    gameState.trackColor(ball, false);
    gameState.bestStats[1]++;
    gameState.destroyed++;
    gameState.sumX += ball.x;
    gameState.sumY += ball.y;
    lastHitPos = ball.heading;
    Vehicle.activate(ball);
    if (Vehicle.currentEffect(ball) != 4) {
      int type;
      if ((type = Vehicle.currentEffect(ball)) == 0) {
        int mark;
        // Throttle: this plays only when elapsedTicks*10 has grown by more than 250 since the last time.
        if ((mark = gameState.elapsedTicks * 10) - gameState.bonusCounter > 250) {
          gameState.bonusCounter = mark;
          GameMIDletZUMA.playSound(12);
        }
      } else if (type == 3) {
        GameMIDletZUMA.playSound(18);
      } else if (type == 1) {
        GameMIDletZUMA.playSound(17);
      } else if (type == 2) {
        GameMIDletZUMA.playSound(19);
        // Power type 2 also starts a 2000-tick bonus and turns aiming on.
        gameState.bonusTicks = 2000;
        gameState.setAiming(true);
      }

      // the power-up affects every track of the level
      for (int trackIndex = 0; trackIndex < gameState.trackCount; trackIndex++) {
        BallTrack track = gameState.tracks[trackIndex];
        // Type 0 blasts neighbours on each track, type 3 stuns tracks that have balls, and type 1
        // slows tracks whose slowdownTimer is below 1000.
        int power = Vehicle.currentEffect(ball);
        track.bonusFlags[power] = true;
        if (power == 0) {
          int x = ball.x;
          int y = ball.y;
          gameState.view.addParticle(x, y, 7);
          int maxRadius = 23040 << 1;
          int ringStep;
          // Rings start at radius ringStep and grow by ringStep while below 46080. Ring k steps
          // about 360/k degrees, so it has roughly k particles. ringDelay rises by two per ring,
          // giving start delays 9, 13, 17 and so on.
          int radius = ringStep = (gameEngine.imageWidths[4] << 10) / 3;
          int ringDelay = 0;

          // rings of particles growing out from the blast
          while (radius < maxRadius) {
            ringDelay++;
            int angleStep = ringStep * 360 / radius;

            for (int angle = 0; angle < 360; angle += angleStep) {
              int jitterX = GameScreen.randomInt(21) - 10 << 10;
              int jitterY = GameScreen.randomInt(21) - 10 << 10;
              gameState.view.addParticle(x + (radius * FixedMath.cos(angle) >> 10) + jitterX, y + (radius * FixedMath.sin(angle) >> 10) + jitterY, (ringDelay << 1) + 7);
            }

            radius += ringStep;
            ringDelay++;
          }

          // A final particle at the blast centre, after the rings.
          gameState.view.addParticle(ball.x, ball.y, 0);

          ListNode cur = track.ballList.first;

          while (cur != null) {
            Vehicle other = cur.item;
            cur = cur.prev;
            // Neighbours within 23040 go through destroyBall, so a type-0 ball among them sets off
            // its own blast. They are recorded in pellets for resolveMatch.
            if (other.state == 0 && Vehicle.isNear(other, ball, 23040)) {
              Vehicle.setCombo(other, gameState.combo, gameState.comboScore);
              gameState.pellets[gameState.chainCount++] = other;
              track.destroyBall(other);
              gameState.view.addParticle(other.x, other.y, 0);
            }
          }
        } else if (power == 3) {
          if (track.ballList.size > 0) {
            // The stun is only set on tracks that still have balls.
            track.stunTimer = 150;
          }
        } else if (power == 1 && track.slowdownTimer < 1000) {
          track.slowdownTimer = 800;
        }
      }

      // Only the track whose destroyBall ran gets this flag; chained blasts on other tracks set
      // their own.
      suppressSound = true;
    }
  }

  /**
   * Returns true only when the run through the given ball has three or more balls. It then
   * destroys the run, scores it, queues texts and records combo stats, all through gameState
   * fields it resets here.
   */
  final boolean resolveMatch(Vehicle ball) {
  Vehicle[] ends = new Vehicle[2];
  suppressSound = false;
  int combo = ball.combo;
  int color = ball.imageRow;
  int runLength;
  if (ball.imageRow != color) {
    runLength = 0;
  } else {
    int length = 1;
    Vehicle behindEnd = ball;

    Vehicle behind;
    // The run counts the inserted ball plus same-colour neighbours on both sides. ends[0] is the far
    // end reached with getBehind, and ends[1] the far end reached with getAhead.
    while ((behind = Vehicle.getBehind(behindEnd, true)) != null && behind.imageRow == color) {
      behindEnd = behind;
      ++length;
    }

    Vehicle aheadEnd = ball;

    Vehicle ahead;
    while ((ahead = Vehicle.getAhead(aheadEnd, true)) != null && ahead.imageRow == color) {
      aheadEnd = ahead;
      ++length;
    }

    ends[0] = behindEnd;
    ends[1] = aheadEnd;
    runLength = length;
  }

  Vehicle behindEnd = ends[0];
  Vehicle aheadEnd = ends[1];
  if (runLength >= 3) {
    // These accumulators are filled by destroyBall, including balls destroyed by blasts, so chain
    // reactions add to the count and centre.
    gameState.destroyed = 0;
    gameState.sumX = 0;
    gameState.sumY = 0;
    gameState.combo = combo;
    gameState.comboScore = ball.comboScore;
    gameState.chainCount = 0;

    int gapPoints;
    // The counter reuses gapPoints and only clears this track's flags.
    for (gapPoints = 0; gapPoints < 4; ++gapPoints) {
      bonusFlags[gapPoints] = false;
    }

    gapPoints = 0;
    byte maxBonus = 0;
    // The stop node is taken before any ball is destroyed, so the loop covers the getAhead end
    // through the getBehind end inclusive.
    Vehicle stopBall = Vehicle.getBehind(behindEnd, false);
    Vehicle runBall = aheadEnd;

    while (runBall != stopBall) {
      // A ball marked in updateSprite adds one to the streak when it is destroyed in a match.
      if (runBall.flags[1]) {
        runBall.flags[1] = false;
        ++gameState.shotsInARow;
      }

      destroyBall(runBall);
      gapPoints += runBall.gapPoints;
      if (runBall.effects[3] > maxBonus) {
        maxBonus = runBall.effects[3];
      }

      // Clearing each ball's gap points stops them being counted a second time.
      Vehicle.setGapPoints(runBall, 0, (byte)0);
      runBall = Vehicle.getBehind(runBall, false);
    }

    // Can be 0 if every ball in the run was already past state 0; then nothing is scored or shown.
    int count = gameState.destroyed;
    if (count != 0) {
      // Example: three balls, no gaps, combo 0 gives 30, and combo 1 gives 130. A streak of 7 with
      // combo 0 adds 100 + 20 = 120.
      int points = count * 10 + gapPoints + (combo * 100);
      boolean chainBonus = false;
      if (gameState.shotsInARow > 4 && combo == 0) {
        chainBonus = true;
        int chainPoints = 100 + 10 * (gameState.shotsInARow - 5);
        points += chainPoints;
        gameState.roundCombo += chainPoints;
      }

      gameState.comboScore += points;
      gameState.addScore(points, true);

      if (combo > 0) {
        ++gameState.bestStats[4];
      }

      if (gapPoints > 0) {
        ++gameState.bestStats[3];
      }

      String s = new StringBuffer().append("+").append(points).toString();
      gameState.view.addText(s);
      if (combo > 0) {
        s = new StringBuffer().append(Strings.comboText).append(combo + 1).toString();
        gameState.view.addText(s);
      }

      // The bonus text follows the largest effects[3] in the run: 1 or less gives text 1, 2 gives
      // text 2, above 2 gives text 3.
      if (gapPoints > 0) {
        if (maxBonus > 1) {
          if (maxBonus > 2) {
          	s = Strings.bonusText3;
            gameState.view.addText(s);
          } else {
          	s = Strings.bonusText2;
            gameState.view.addText(s);
          }
        } else {
        	s = Strings.bonusText1;
          gameState.view.addText(s);
        }
      }

      if (chainBonus) {
        s = new StringBuffer().append(Strings.chainText).append(gameState.shotsInARow).toString();
        gameState.view.addText(s);
      }

      if (bonusFlags[1]) {
      	s = Strings.slowText;
        gameState.view.addText(s);
      }

      if (bonusFlags[3]) {
      	s = Strings.reverseText;
        gameState.view.addText(s);
      }

      if (bonusFlags[2]) {
      	s = Strings.powerText;
        gameState.view.addText(s);
      }

      int textColor = GameScreen.colors[ball.imageRow];
      // Texts are centred on the average position of all destroyed balls.
      int centerX = gameState.sumX / count;
      int centerY = gameState.sumY / count;
      gameState.view.flushTexts(centerX, centerY, textColor, 0, 0, 100);
      // Gap points take priority over a chain bonus, which takes priority over the plain match
      // sound.
      if (!suppressSound) {
        if (gapPoints > 0) {
          GameMIDletZUMA.playSound(37);
        } else if (chainBonus && gameState.shotsInARow >= 5) {
          GameMIDletZUMA.playSound(27);
        } else {
          GameMIDletZUMA.playSound(32);
        }
      }
    }

    // A higher combo replaces the record; an equal combo replaces it only with a score at least as
    // high.
    if (gameState.combo > gameState.bestStats[5] || gameState.combo == gameState.bestStats[5] && gameState.comboScore >= gameState.bestStats[6]) {
      gameState.bestStats[5] = gameState.combo;
      gameState.bestStats[6] = gameState.comboScore;
    }

    // Final combo values go onto both the run and the blast victims collected in pellets.
    for (runBall = aheadEnd; runBall != stopBall; runBall = Vehicle.getBehind(runBall, false)) {
      Vehicle.setCombo(runBall, combo, gameState.comboScore);
    }

    for (int i = 0; i < gameState.chainCount; ++i) {
      Vehicle.setCombo(gameState.pellets[i], combo, gameState.comboScore);
    }

    gameState.chainCount = 0;
    gameState.combo = 0;
    gameState.comboScore = 0;
    return true;
  } else {
    return false;
  }
  }

  /**
   * Runs once. Past 50% progress it loads the stun and slowdown timers from levelParams, then
   * hands every reserve ball back to the engine.
   */
  public final void stop(boolean stopped) {
    if (isStopped) {
      return;
    }

    if (progressPercent() > 50) {
      stunTimer = levelParams[14];
      slowdownTimer = levelParams[15];
    }

    isStopped = true;
    ListNode cur = reserveList.first;

    while (cur != null) {
      Vehicle ball = cur.item;
      cur = cur.prev;
      gameEngine.freeBubble(ball);
    }

  }

  // counts single-ball colour groups among the first groups of reserve and track
  private int countGroups(int limit) {
  // Reserve and chain are read as one sequence, so a group can span both. A group counts as single
  // only when a different colour follows it. For A B B: A is counted when B starts, and with limit
  // 1 the walk stops there, so countGroups(1) is 1 exactly when the first group is a lone ball.
  int groupCount = 0;
  int lastColor = -1;
  int singles = 0;
  int groupSize = 0;
  ListNode cur = reserveList.last;

  while (cur != null && groupCount <= limit) {
    Vehicle ball = cur.item;
    cur = cur.next;
    int color = ball.imageRow;
    if (color != lastColor) {
      if (groupSize == 1) {
        ++singles;
      }

      groupSize = 1;
      ++groupCount;
      lastColor = color;
    } else {
      ++groupSize;
    }
  }

  cur = ballList.first;

  while (cur != null && groupCount <= limit) {
    Vehicle ball = cur.item;
    cur = cur.prev;
    int color = ball.imageRow;
    if (color != lastColor) {
      if (groupSize == 1) {
        ++singles;
      }

      groupSize = 1;
      ++groupCount;
      lastColor = color;
    } else {
      ++groupSize;
    }
  }

  return singles;
  }

  /**
   * Does nothing if the engine has no free ball. Otherwise it picks a colour relative to the
   * newest reserve ball, or the chain's first ball, and links the new ball in with stepBackward.
   */
  public final void addReserveBall() {
  Vehicle ball = gameEngine.allocBubble();
  if (ball != null) {
    int colorCount = levelParams[7];
    int prevColor;
    if (reserveList.size > 0) {
      prevColor = reserveList.last.item.imageRow;
    } else if (ballList.size > 0) {
      prevColor = ballList.first.item.imageRow;
    } else {
      // colorCount is one past the last colour, so with no balls anywhere the check below picks a
      // random colour.
      prevColor = colorCount;
    }

    if (prevColor >= colorCount) {
      prevColor = GameScreen.randomInt(colorCount);
    }

    // either repeat the previous colour or pick a different one
    int maxSingles = levelParams[6];
    int color;
    // Repeats the colour when randomInt(100) is at most levelParams[5]. It also repeats when the
    // first group is a lone ball, levelParams[6] is below 10, and either that limit is 0 or the
    // first ten groups hold more singles than it.
    if (GameScreen.randomInt(100) <= levelParams[5]) {
      color = prevColor;
    } else if (maxSingles < 10 && countGroups(1) == 1 && (maxSingles == 0 || countGroups(10) > maxSingles)) {
      color = prevColor;
    } else {
      // The retry needs at least two colours to end.
      while ((color = GameScreen.randomInt(colorCount)) == prevColor) {
      }
    }

    ball.imageRow = color;
    Vehicle.stepBackward(ball, reserveList);
  }

  }

  /**
   * Queues a dot effect every spacing points from startPoint to the end of the path, delaying each
   * dot by step more than the last, and returns the next unused delay.
   */
  final int drawAimPath(int startPoint, int startDelay) {
  int index = startPoint;
  int endPoint = pathLength >> 10;
  int delay = startDelay;
  int size = gameEngine.imageWidths[5];
  // Dots fall every three quarters of imageWidths[5] path points, so imageWidths[5] = 8 gives 6.
  // imageWidths[5] below 2 makes the spacing zero.
  int spacing = (size >> 1) + (size >> 2);
  // zoomScale 2048 gives a step of 2, and anything under 2048 gives 1.
  int step = Math.max(1, 1 * gameState.zoomScale >> 10);

  while (index < endPoint) {
    getPathPoint(index, pathPoint);
    gameState.view.addSimpleEffect(pathPoint[0], pathPoint[1], 0, delay);
    index += spacing;
    delay += step;
  }

  return delay;
  }

  /**
   * Builds the target speed, eases currentSpeed toward it, moves the first ball, shoves the rest
   * into spacing, and times end-of-path warnings.
   */
  public final void moveForward() {
    if (ballList.size == 0) {
      return;
    }

    int startPos = pathStart;
    // Base speed plus the accumulated fallSpeed, capped at levelParams[16]; the slowdown timer
    // then quarters it.
    int targetSpeed = levelParams[1];
    if (levelParams[11] != 0) {
      fallSpeed += levelParams[11];
      if ((targetSpeed += fallSpeed) > levelParams[16]) {
        targetSpeed = levelParams[16];
      }
    }

    if (slowdownTimer != 0) {
      targetSpeed >>= 2;
    }

    // slow down near the end of the path
    if (targetPos >= pathStart - levelParams[10]) {
      if (targetPos < pathStart) {
        // blend runs 0..1024 over the last levelParams[10] units before pathStart, blending from
        // full speed to targetSpeed*1024/levelParams[8]. For example, levelParams[8] of 2048 halves
        // the speed from pathStart on. Both params must be nonzero.
        int blend = (targetPos - (pathStart - levelParams[10]) << 10) / levelParams[10];
        targetSpeed = ((1024 - blend) * targetSpeed >> 10) + blend * targetSpeed / levelParams[8];
      } else {
        targetSpeed = (targetSpeed << 10) / levelParams[8];
      }
    }

    int percent;
    if (gameState.practiceMode && gameState.elapsedTicks > 300 && (percent = progressPercent()) < 30) {
      // Speed is quadrupled at 0% progress and doubled at 20% (10*targetSpeed*3/30 = targetSpeed),
      // with no boost from 30% on.
      targetSpeed += (30 - percent) * targetSpeed * 3 / 30;
      if (currentSpeed < targetSpeed) {
        currentSpeed += ballKick;
      }
    }

    if (currentSpeed > targetSpeed) {
      // Deceleration is not clamped, so speed can dip below targetSpeed and is raised again below.
      currentSpeed -= ballDecel;
    }

    if (currentSpeed < targetSpeed) {
      currentSpeed += ballAccel;
      if (currentSpeed > targetSpeed) {
        currentSpeed = targetSpeed;
      }
    }

    Vehicle head = ballList.first.item;
    // Only the first ball is driven. The rest move only by being shoved in the loop below, and
    // driving pauses while pulledBack is set or dropDelay is nonzero.
    if (!pulledBack && dropDelay == 0) {
      placeBall(head, head.heading + currentSpeed);
    }

    Vehicle runEnd = null;
    ListNode node = ballList.first;

    while (node != null) {
      Vehicle cur = node.item;
      node = node.prev;
      if (node == null) {
        break;
      }

      Vehicle next;
      int nextPos = (next = node.item).heading;
      int curPos;
      // Spacing is 15360, that is 15 points. Example: cur 40960 and next 51200 gives 40960 >
      // 35840, so next moves to 56320, and cur is marked joined, ticking the score display once.
      if ((curPos = cur.heading) > nextPos - 15360) {
        placeBall(next, curPos + 15360);
        if (!cur.flags[0]) {
          cur.flags[0] = true;
          gameState.tickScoreDisplay(8);
        }
      }

      // runEnd becomes the first ball not yet joined to its successor, or that successor when it
      // is the last ball. It sets targetPos, which drives the end slowdown on the next tick.
      if (runEnd == null) {
        if (!cur.flags[0]) {
          runEnd = cur;
        } else if (Vehicle.getBehind(next, false) == null) {
          runEnd = next;
        }
      }
    }

    if (runEnd == null) {
      runEnd = ballList.last.item;
    }

    // Measured from the pathStart read at entry.
    targetPos = runEnd.heading;
    if (targetPos >= startPos) {
      int tickMark = gameState.elapsedTicks * 10;
      // Example: pathLength 102400, pathStart 81920 and targetPos 92160 give 100 + 4000 * 10240 /
      // 20480 = 2100, so warnings come more often as the run end nears the finish.
      int interval = 100 + 4000 * (pathLength - targetPos) / (pathLength - pathStart);
      int ticks;
      if ((ticks = gameState.elapsedTicks) >= nextWarningTick && tickMark - lastWarningMark >= interval) {
        GameMIDletZUMA.playSound(11);
        lastWarningMark = tickMark;
        // drawAimPath's returned delay also sets how many more ticks must pass before the next
        // warning.
        nextWarningTick = ticks + drawAimPath(targetPos >> 10, 0) + 100;
      }
    }
  }

  /**
   * Walks from the last ball through next, the opposite way to moveForward. A ball with pending
   * pushes moves down by pushStep; each ball after it moves by the same shift if joined, or is
   * pulled to just touch it and marked joined.
   */
  public final void pushBack() {
    pulledBack = false;
    ListNode node;
    if ((node = ballList.last) == null) {
      return;
    }

    Vehicle lastBall = node.item;
    if (stunTimer != 0) {
      // A stun keeps pushing the last ball back by one step on every call.
      lastBall.pushStep = reverseStep;
      lastBall.pushCount = 1;
    }

    boolean moved = false;
    int shift = 0;

    while (true) {
      Vehicle cur = node.item;
      node = node.next;
      int pushes;
      if ((pushes = cur.pushCount) > 0) {
        shift = cur.pushStep;
        placeBall(cur, cur.heading - shift);
        cur.pushCount = pushes - 1;
        moved = true;
      }

      if (node == null) {
        break;
      }

      if (moved) {
        Vehicle next;
        if ((next = node.item).flags[0]) {
          placeBall(next, next.heading - shift);
        } else {
          int contactPos = cur.heading - 15360;
          if (next.heading > contactPos) {
            moved = true;
            if (!next.flags[0]) {
              next.flags[0] = true;
              gameState.tickScoreDisplay(8);
            }

            // The pulled ball's overlap becomes the shift for the next one.
            shift = next.heading - contactPos;
            next.heading = contactPos;
          } else {
            moved = false;
          }
        }
      }
    }

    // Reflects only the last ball checked; if it moved, forward driving pauses for at least 20
    // ticks.
    if (moved) {
      pulledBack = true;
      if (dropDelay < 20) {
        dropDelay = 20;
      }
    }
  }

  /**
   * Advances one shot. If it touches the ball on the getAhead side of its target, it first
   * switches to that ball and the reverse side and restarts. It is then placed next to its target,
   * stepped, and neighbours are eased aside. At progress 1024 it becomes a real ball.
   */
  private void updateSprite(MovingSprite sprite) {
    if (sprite == null) {
      return;
    }

    Vehicle aheadOfTarget;
    if (!sprite.looping && sprite.target != null && (aheadOfTarget = Vehicle.getAhead(sprite.target, false)) != null && Vehicle.isNear(aheadOfTarget, sprite, 0) && aheadOfTarget.state == 0) {
      sprite.looping = true;
      MovingSprite.attachTo(sprite, null);
      sprite.target = aheadOfTarget;
      sprite.reverse = true;
      sprite.startX = sprite.x;
      sprite.startY = sprite.y;
      sprite.progress = 0;
      MovingSprite.attachTo(sprite, sprite);
    }

    Vehicle head = sprite.target;
    placeBall(sprite, head.heading);
    // The slot beside the target on the reverse side becomes the shot's end point.
    slideAlong(head, sprite, sprite.reverse, 0);
    sprite.endX = sprite.x;
    sprite.endY = sprite.y;
    MovingSprite.step(sprite);
    Vehicle neighbour;
    if ((neighbour = MovingSprite.findTarget(sprite)) != null) {
      // The allowed overlap grows with progress: radius runs from -3840 at progress 0 to 0 at
      // 1024, and the gap kept in front grows with its square, 3840 at 512 and 15360 at 1024.
      int radius = FixedMath.alignDown(-((1024 - sprite.progress) * 7680 >> 10) >> 1);
      int oldPos = neighbour.heading;
      int gap = (sprite.progress * sprite.progress >> 10) * 15360 >> 10;
      slideAlong(sprite, neighbour, true, radius);
      if (neighbour.heading - sprite.heading > gap) {
        int gapEnd;
        if ((gapEnd = sprite.heading + gap) > oldPos) {
          // The neighbour ends at the larger of gapEnd and its old position, so this step never
          // moves it below its old heading.
          placeBall(neighbour, gapEnd);
        } else {
          placeBall(neighbour, oldPos);
        }
      }
    }

    // the shot has fully merged into the chain
    if (sprite.progress >= 1024) {
      Vehicle newBall;
      if ((newBall = gameEngine.allocBubble()) != null) {
        newBall.imageRow = sprite.imageRow;
        Vehicle.queueEffect(newBall, sprite.effects[0], false);
        placeBall(newBall, sprite.heading);
        Vehicle.stepBetween(newBall, ballList, head, sprite.reverse);
        gameState.trackColor(newBall, true);
        int minGap = 0;

        // The smallest recorded gap is taken, with 0 treated as unset.
        for (int i = 0; i < sprite.slotCount; ++i) {
          if (minGap == 0) {
            minGap = sprite.slots[i][2];
          } else if (sprite.slots[i][2] < minGap) {
            minGap = sprite.slots[i][2];
          }
        }

        byte gapCount = (byte)sprite.slotCount;
        ++ballCount;
        Vehicle ahead = Vehicle.getAhead(newBall, false);
        Vehicle behind = Vehicle.getBehind(newBall, false);
        Vehicle.updateCollision(newBall, 2560);
        if (minGap > 0) {
          int extraGap;
          if ((extraGap = minGap - scoreOffset) < 0) {
            extraGap = 0;
          }

          int basePoints;
          int scaledPoints;
          int points;
          // Example outside practice: gapScoreRange 10240 and extraGap 5120 give 250, rounded down
          // to tens with a minimum of 10. With two slots it becomes 500.
          if ((points = (scaledPoints = (basePoints = gameState.practiceMode ? 250 : 500) * (gameState.gapScoreRange - extraGap) / gameState.gapScoreRange) / 10 * 10) < 10) {
            points = 10;
          }

          if (points > 0) {
            if (gapCount > 1) {
              points *= gapCount;
            }

            Vehicle.setGapPoints(newBall, points, gapCount);
          }
        }

        // shotsInARow is raised first so this shot counts, and lowered again when nothing matched.
        ++gameState.shotsInARow;
        if (!resolveMatch(newBall)) {
          --gameState.shotsInARow;
          // Without a match, a live same-colour neighbour with no shot of its own sets flags[1],
          // which resolveMatch later turns into a chain step. Otherwise it is a miss and the
          // points are cleared.
          if (ahead != null && !ahead.flags[0] && ahead.imageRow == newBall.imageRow && ahead.model == null && ahead.state == 0) {
            newBall.flags[1] = true;
            newBall.pullSpeed = 1;
          } else if (behind != null && !newBall.flags[0] && behind.imageRow == newBall.imageRow && behind.model == null && behind.state == 0) {
            newBall.flags[1] = true;
            if (behind.pullSpeed <= 0) {
              behind.pullSpeed = 1;
            }
          } else {
            gameState.flushRoundScore();
            Vehicle.setGapPoints(newBall, 0, (byte)0);
          }
        }
      }

      // The shot is released even if no ball could be allocated.
      freeSprite(sprite);
    }

  }

  /**
   * First advances any shot the given one overlaps. It then looks for the first live, shot-free
   * ball it touches whose neighbour on the hit side isn't already receiving a shot, and attaches
   * the shot to that side. Returns whether a ball was found.
   */
  final boolean seekTarget(MovingSprite sprite) {
    Vehicle found = null;
    boolean hitBehind = false;
    ListNode shotNode = shotList.first;

    while (shotNode != null) {
      MovingSprite other = (MovingSprite)shotNode.item;
      shotNode = shotNode.prev;
      if (Vehicle.isNear(sprite, other, 0)) {
        MovingSprite.step(other);
        updateSprite(other);
        break;
      }
    }

    ListNode ballNode = ballList.first;

    while (ballNode != null) {
      Vehicle cand = ballNode.item;
      ballNode = ballNode.prev;
      if (Vehicle.isNear(cand, sprite, 0) && cand.model == null && cand.state == 0) {
        // Offset from the ball to the shot; its cross product with the path normal has a z
        // component that tells the side.
        FixedMath.set(offsetVector, sprite.x - cand.x, sprite.y - cand.y, 0);
        int point = cand.heading >> 10;
        int nextPoint;
        if ((nextPoint = point + 1) >= pathPointCount) {
          nextPoint = point - 1;
        }

        int pointOffset = point << 1;
        int nextOffset = nextPoint << 1;
        // normalVector is the path direction at the ball turned a quarter turn. At the last point,
        // the previous point is used instead.
        normalVector[0] = pathPoints[nextOffset + 1] - pathPoints[pointOffset + 1];
        normalVector[1] = pathPoints[pointOffset] - pathPoints[nextOffset];
        normalVector[2] = 0;
        FixedMath.normalize(normalVector, normalVector);
        FixedMath.cross(resultVector, offsetVector, normalVector);
        // the sign tells on which side of the ball the shot hit
        if (hitBehind = resultVector[2] < 0) {
          Vehicle behind;
          if ((behind = Vehicle.getBehind(cand, true)) != null && behind.model != null) {
            continue;
          }

          found = cand;
        } else {
          Vehicle ahead;
          if ((ahead = Vehicle.getAhead(cand, true)) != null && ahead.model != null) {
            continue;
          }

          found = cand;
        }
        break;
      }
    }

    if (found != null) {
      Vehicle behind = Vehicle.getBehind(found, false);
      MovingSprite.attachTo(sprite, null);
      sprite.looping = false;
      sprite.target = found;
      sprite.startX = sprite.x;
      sprite.startY = sprite.y;
      sprite.progress = 0;
      sprite.reverse = hitBehind;
      MovingSprite.attachTo(sprite, sprite);
      // Merge speed comes from levelParams[3].
      sprite.speed = levelParams[3];
      // When reverse is false the slots recorded for the hit ball's kind are cleared, otherwise
      // those for the ball above it, if any.
      if (!hitBehind) {
        MovingSprite.clearSlot(sprite, found.kind);
      } else if (behind != null) {
        MovingSprite.clearSlot(sprite, behind.kind);
      }

      GameMIDletZUMA.playSound(9);
      Vehicle.resetNode(sprite);
      // The shot's links are reset before it joins shotList, so it leaves any list it was in.
      Vehicle.stepBackward(sprite, shotList);
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true only when the shot, near a sampled path point, records a new gap for a kind it
   * hasn't recorded yet.
   */
  final boolean assignPathTarget(MovingSprite sprite) {
    int shotX = sprite.x;
    int shotY = sprite.y;
    int[] pts = pathPoints;
    int count = pathPointCount;
    int recorded;
    if ((recorded = MovingSprite.getValue(sprite, pathIndex)) > 0 && recorded < count) {
      int dx = pts[recorded << 1] - shotX;
      int dy = pts[(recorded << 1) + 1] - shotY;
      // Both tests together require a distance under 240 * 32 = 7680, since 57600 is 240 squared
      // after the shift by 5.
      if (Math.abs(dx) < 7680 && Math.abs(dy) < 7680) {
        int scaledX = dx >> 5;
        int scaledY = dy >> 5;
        if (scaledX * scaledX + scaledY * scaledY < 57600) {
          return false;
        }
      }

      // Once the shot has left the recorded point, the record is cleared so the scan below can
      // run.
      MovingSprite.setValue(sprite, pathIndex, 0);
    }

    // Samples every 15th point starting at 1; only the first sampled point in range is used,
    // whatever it finds.
    for (int point = 1; point < count; point += 15) {
      int dx = pts[point << 1] - shotX;
      int dy = pts[(point << 1) + 1] - shotY;
      if (Math.abs(dx) < 7680 && Math.abs(dy) < 7680) {
        int scaledX = dx >> 5;
        int scaledY = dy >> 5;
        if (scaledX * scaledX + scaledY * scaledY < 57600) {
          int gap = 0;
          int id = 0;
          MovingSprite.setValue(sprite, pathIndex, point);
          ListNode node = ballList.first;

          while (node != null) {
            Vehicle cand = node.item;
            node = node.prev;
            // The first ball past the sampled point gives the gap and the kind, recorded at most
            // once per kind. Only a new record returns true.
            if (cand.heading <= point << 10) {
              continue;
            }

            Vehicle ahead;
            if ((ahead = Vehicle.getAhead(cand, false)) != null) {
              // The gap is the distance from this ball to its getAhead neighbour; with no
              // neighbour, nothing is recorded.
              gap = cand.heading - ahead.heading;
              id = cand.kind;
            }
            break;
          }

          if (gap > 0) {
            for (int i = 0; i < sprite.slotCount; ++i) {
              if (sprite.slots[i][0] == id) {
                return false;
              }
            }

            int[] slot;
            (slot = sprite.slots[sprite.slotCount++])[0] = id;
            slot[1] = pathIndex;
            slot[2] = gap;
            return true;
          } else {
            return false;
          }
        }
      }
    }

    return false;
  }

  public final void updateSprites() {
    ListNode node = shotList.first;

    while (node != null) {
      MovingSprite shot = (MovingSprite)node.item;
      // prev is read first because updateSprite can free the shot.
      node = node.prev;
      updateSprite(shot);
    }

  }

  /**
   * Maps progress between pathStart, clamped to 0, and the path end onto 0..1024, then onto danger
   * levels. Example: start 81920, length 102400 and progress 92160 give fraction 512 and level 2;
   * the end gives 5, capped at 4.
   */
  public final void updateProgress(int progress) {
    progressValue = progress;
    int start;
    if ((start = pathStart) < 0) {
      start = 0;
    }

    int fraction = 0;
    if (progress >= start) {
      fraction = (progress - start << 10) / (pathLength - start);
    }

    dangerLevel = fraction * 5 >> 10;
    dangerLevel = Math.min(dangerLevel, 4);
  }

  /**
   * Returns null when no ball is hit.
   */
  final Vehicle findNearestBall(int[] origin, int[] direction, int[] bestDistance) {
    Vehicle found = null;
    ListNode node = ballList.first;

    while (node != null) {
      Vehicle cand = node.item;
      node = node.prev;
      // bestDistance[0] is both input and output. A hit counts only above 0 and below its current
      // value, which is lowered with each better hit, so callers seed it with the maximum range.
      if (Vehicle.intersectRay(cand, origin, direction, hitDistance) && hitDistance[0] < bestDistance[0] && hitDistance[0] > 0) {
        found = cand;
        bestDistance[0] = hitDistance[0];
      }
    }

    return found;
  }

  /**
   * Effects are drawn first, then balls, then shots, so shots appear on top.
   */
  public final void draw(Graphics graphics) {
    int effectType = 0;
    gameState.view.drawEffects(effectType, graphics);
    ListNode ballNode = ballList.first;

    while (ballNode != null) {
      Vehicle ball = ballNode.item;
      ballNode = ballNode.prev;
      Vehicle.draw(graphics, ball, gameState.viewBounds);
    }

    ListNode shotNode = shotList.first;

    while (shotNode != null) {
      MovingSprite shot = (MovingSprite)shotNode.item;
      shotNode = shotNode.prev;
      MovingSprite.paint(graphics, shot, gameState.viewBounds);
    }
  }

  /**
   * Does not touch pathStart; loadPath derives it afterwards.
   */
  public final void setPath(int[] pts, int count) {
    pathPoints = pts;
    pathPointCount = count;
    pathLength = pathPointCount << 10;
    pathEnd = pathPointCount - 1 << 10;
  }

  // positions are fixed point, 1024 per path point
  public final void placeBall(Vehicle ball, int pos) {
    // With no path loaded, the ball keeps its old heading and coordinates.
    if (pathPointCount == 0) {
      return;
    }

    // heading is stored unclamped; only the point used for x and y is clamped. For example, pos of
    // 5632 uses point 5.
    ball.heading = pos;
    int point;
    if ((point = pos >> 10) < 0) {
      point = 0;
    } else if (point >= pathPointCount) {
      point = pathPointCount - 1;
    }

    int offset = point << 1;
    ball.x = pathPoints[offset];
    ball.y = pathPoints[offset + 1];
  }

  // moves other along the path until it no longer touches ball
  public final void slideAlong(Vehicle ball, Vehicle other, boolean forward, int radius) {
  int step;
  if (forward) {
    step = 1;
  } else {
    step = -1;
  }

  int point = ball.heading >> 10;
  if (forward && other.heading > point << 10) {
    point = other.heading >> 10;
  } else if (!forward && other.heading < point << 10) {
    point = other.heading >> 10;
  }

  for (; point >= 0 && point < pathPointCount; point += step) {
    int offset = point << 1;
    other.x = pathPoints[offset];
    other.y = pathPoints[offset + 1];
    if (!Vehicle.isNear(ball, other, radius)) {
      break;
    }
  }

  if (pathPointCount != 0) {
    int index = point;
    if (point < 0) {
      index = 0;
    } else if (index >= pathPointCount) {
      index = pathPointCount - 1;
    }

    int offset = index << 1;
    other.x = pathPoints[offset];
    other.y = pathPoints[offset + 1];
    // Running off the path leaves heading at -1024 or pathLength, while x and y use the clamped end
    // point.
    other.heading = point << 10;
  }

  }
}
