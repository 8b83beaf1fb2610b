package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;

import unnamed.FixedMath;

public final class BallTrack {
  static GameScreen gameEngine;
  int                [] levelParams;
  ListNode        shotList;
  ListNode        ballList;
  ListNode        reserveList;
  int           [] scratchInts;
  int                dropDelay;
  int          slowdownTimer;
  int                stunTimer;
  int                ballCount;
  int                fallSpeed;
  int                currentSpeed;
  int                targetPos;
  boolean              endReached;
  boolean              pendingFlag;
  int                pathStart;
  int         nextEventScore;
  int                lastHitPos;
  private boolean              suppressSound;
  boolean              isStopped;
  int      lastScoreMark;
  int                   dangerLevel;
  int           progressValue;
  boolean                [] bonusFlags;
  static LevelGame        gameState;
  static int               freezeTicks;
  static int            spareA;
  static int           ballDecel;
  static int            spareB;
  static int          ballKick;
  static int          ballAccel;
  static int     scoreOffset;
  static int           spareC;
  int               [] pathPoint;
  private int                   [] offsetVector;
  private int                   [] normalVector;
  private int                   [] resultVector;
  private int               [] hitDistance;
  private int                   [] pathPoints;
  private int              pathPointCount;
  int                    pathEnd;
  int           pathLength;
  private int                   pathIndex;

  public BallTrack(GameScreen engine) {
    levelParams = new int[29];
    shotList = new ListNode();
    ballList = new ListNode();
    reserveList = new ListNode();
    scratchInts = new int[4];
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

  public final void clear() {
    ListNode n1 = ballList.first;

    while (n1 != null) {
      Vehicle ball = n1.item;
      // The successor is read before the ball is removed.
      n1 = n1.prev;
      removeBall(ball);
    }

    ListNode n2 = reserveList.first;

    while (n2 != null) {
      Vehicle ball = n2.item;
      n2 = n2.prev;
      removeBall(ball);
    }

    ListNode n3 = shotList.first;

    while (n3 != null) {
      MovingSprite shot = (MovingSprite)n3.item;
      n3 = n3.prev;
      freeSprite(shot);
    }

    ListNode.reset(shotList);
    ListNode.reset(ballList);
    ListNode.reset(reserveList);
  }

  public final void getPathPoint(int index, int[] out) {
    int[] pts = pathPoints;
    int count = pathPointCount;
    // Indices are clamped to the first or last point, which requires at least one point.
    if (index < 0) {
      index = 0;
    }

    if (index >= count) {
      index = count - 1;
    }

    out[0] = pts[index << 1];
    out[1] = pts[(index << 1) + 1];
  }

  public final void loadPath(int index, int[] path, int startIndex) {
    // setPath must run first, since pathStart is derived from the pathLength it sets.
    setPath(gameEngine.getLevelData(startIndex), index);
    levelParams = path;
    pathIndex = startIndex;
    pathStart = pathLength - levelParams[0];
    // A levelParams[0] of zero or less falls back to one path point (1024) before the end.
    if (pathStart >= pathLength) {
      pathStart = pathLength - 1024;
    }

  }

  public static void freeSprite(MovingSprite sprite) {
    if (sprite == null) {
      return;
    }

    gameEngine.freeBullet(sprite);
  }

  public final void removeBall(Vehicle ball) {
    if (ball == null) {
      return;
    }

    MovingSprite model = ball.model;
    if (model != null) {
      // Forcing progress to 1024 completes an attached shot's merge now. updateSprite runs only
      // while the shot is still in shotList, and the shot is freed either way.
      model.progress = 1024;
      MovingSprite.step(model);
      ListNode shots = shotList;
      MovingSprite m2 = model;
      ListNode h = shots;

      ListNode cur;
      for (cur = h.first; cur != null && m2 != cur.item; cur = cur.prev) {
      }

      if (cur != null) {
        updateSprite(model);
      }
    }

    freeSprite(model);
    Vehicle.clearAheadFlag(ball, false);
    gameEngine.freeBubble(ball);
  }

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

  final int progressPercent() {
    // For example, progressValue 51200 of pathLength 102400 gives 50.
    return progressValue * 100 / pathLength;
  }

  public final void destroyBall(Vehicle ball) {
    // A dying ball is skipped, so no score or stats are counted twice.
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
    // Power type 4 skips all power effects and sounds and leaves suppressSound unset.
    if (Vehicle.currentEffect(ball) != 4) {
      LevelGame state = gameState;
      int type;
      if ((type = Vehicle.currentEffect(ball)) == 0) {
        int mark;
        // Throttle: this plays only when elapsedTicks*10 has grown by more than 250 since the last time.
        if ((mark = state.elapsedTicks * 10) - state.bonusCounter > 250) {
          state.bonusCounter = mark;
          GameMIDletZUMA.playSound(12);
        }
      } else if (type == 3) {
        GameMIDletZUMA.playSound(18);
      } else if (type == 1) {
        GameMIDletZUMA.playSound(17);
      } else if (type == 2) {
        GameMIDletZUMA.playSound(19);
        state.bonusTicks = 2000;
        state.setAiming(true);
      }

      // the power-up affects every track of the level
      for (int i1 = 0; i1 < state.ballCount; i1++) {
        BallTrack track = state.balls[i1];
        int power = Vehicle.currentEffect(ball);
        track.bonusFlags[power] = true;
        if (power == 0) {
          int x = ball.x;
          int y = ball.y;
          gameState.view.addParticle(x, y, 7);
          int i2 = 23040 << 1;
          int i3;
          // Rings start at radius i3 and grow by i3 while below 46080. Ring k steps about 360/k
          // degrees, so it has roughly k particles. i5 rises by two per ring, giving particle
          // types 9, 13, 17 and so on.
          int i4 = i3 = (gameEngine.imageWidths[4] << 10) / 3;
          int i5 = 0;

          // rings of particles growing out from the blast
          while (i4 < i2) {
            i5++;
            int i6 = i3 * 360 / i4;

            for (int i7 = 0; i7 < 360; i7 += i6) {
              int i8 = GameScreen.randomInt(21) - 10 << 10;
              int i9 = GameScreen.randomInt(21) - 10 << 10;
              gameState.view.addParticle(x + (i4 * FixedMath.cos(i7) >> 10) + i8, y + (i4 * FixedMath.sin(i7) >> 10) + i9, (i5 << 1) + 7);
            }

            i4 += i3;
            i5++;
          }

          gameState.view.addParticle(ball.x, ball.y, 0);

          ListNode cur = track.ballList.first;

          while (cur != null) {
            Vehicle ball2 = cur.item;
            cur = cur.prev;
            // Neighbours within 23040 go through destroyBall, so a type-0 ball among them sets off
            // its own blast. They are recorded in pellets for resolveMatch.
            if (ball2.state == 0 && Vehicle.isNear(ball2, ball, 23040)) {
              Vehicle.setCell(ball2, gameState.combo, gameState.comboScore);
              gameState.pellets[gameState.chainCount++] = ball2;
              track.destroyBall(ball2);
              gameState.view.addParticle(ball2.x, ball2.y, 0);
            }
          }
        } else if (power == 3) {
          if (track.ballList.size > 0) {
            track.stunTimer = 150;
          }
        } else if (power == 1 && track.slowdownTimer < 1000) {
          track.slowdownTimer = 800;
        }
      }

      suppressSound = true;
    }
  }

  final boolean resolveMatch(Vehicle ball) {
  Vehicle[] ends = new Vehicle[2];
  suppressSound = false;
  int j1 = ball.cellX;
  int kindValue = ball.imageRow;
  int i2;
  if (ball.imageRow != kindValue) {
    i2 = 0;
  } else {
    int i3 = 1;
    Vehicle b2 = ball;

    Vehicle b4;
    // The run counts the inserted ball plus same-colour neighbours on both sides. ends[0] is the far
    // end reached with getBehind, and ends[1] the far end reached with getAhead.
    while ((b4 = Vehicle.getBehind(b2, true)) != null && b4.imageRow == kindValue) {
      b2 = b4;
      ++i3;
    }

    Vehicle b5 = ball;

    Vehicle b6;
    while ((b6 = Vehicle.getAhead(b5, true)) != null && b6.imageRow == kindValue) {
      b5 = b6;
      ++i3;
    }

    ends[0] = b2;
    ends[1] = b5;
    i2 = i3;
  }

  int i3 = i2;
  Vehicle b2 = ends[0];
  Vehicle b4 = ends[1];
  if (i3 >= 3) {
    gameState.destroyed = 0;
    gameState.sumX = 0;
    gameState.sumY = 0;
    gameState.combo = j1;
    gameState.comboScore = ball.cellY;
    gameState.chainCount = 0;

    int i4;
    for (i4 = 0; i4 < 4; ++i4) {
      bonusFlags[i4] = false;
    }

    i4 = 0;
    byte b5 = 0;
    // The stop node is taken before any ball is destroyed, so the loop covers the getAhead end
    // through the getBehind end inclusive.
    Vehicle b6 = Vehicle.getBehind(b2, false);
    Vehicle b7 = b4;

    while (b7 != b6) {
      if (b7.flags[1]) {
        b7.flags[1] = false;
        ++gameState.roundScore;
      }

      destroyBall(b7);
      i4 += b7.effect;
      if (b7.effects[3] > b5) {
        b5 = b7.effects[3];
      }

      Vehicle.setEffect(b7, 0, (byte)0);
      b7 = Vehicle.getBehind(b7, false);
    }

    // destroyed also counts balls blown up by a power on any track, because destroyBall increments
    // it. A count of zero skips the average position below.
    int count = gameState.destroyed;
    byte maxBonus = b5;
    int i6 = i4;
    Vehicle b8 = ball;
    if (count != 0) {
      // Each destroyed ball is worth 10, plus gap points, plus 100 per combo level. For example, 3
      // balls with no gap points and combo 1 give 130.
      int i8 = count * 10 + i6 + (j1 * 100);
      boolean flag = false;
      if (gameState.roundScore > 4 && j1 == 0) {
        flag = true;
        // With chain 7 and no combo, this adds 100 + 10*2 = 120.
        int i10 = 100 + 10 * (gameState.roundScore - 5);
        i8 += i10;
        gameState.roundCombo += i10;
      }

      gameState.comboScore += i8;
      gameState.addScore(i8, true);

      if (j1 > 0) {
        ++gameState.bestStats[4];
      }

      if (i6 > 0) {
        ++gameState.bestStats[3];
      }

      String s = new StringBuffer().append("+").append(i8).toString();
      gameState.view.addText(s);
      if (j1 > 0) {
        s = new StringBuffer().append(Strings.comboText).append(j1 + 1).toString();
        gameState.view.addText(s);
      }

      if (i6 > 0) {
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

      if (flag) {
        s = new StringBuffer().append(Strings.chainText).append(gameState.roundScore).toString();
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

      int i11 = GameScreen.colors[b8.imageRow];
      int i12 = gameState.sumX / count;
      int i13 = gameState.sumY / count;
      gameState.view.flushTexts(i12, i13, i11, 0, 0, 100);
      // destroyBall sets suppressSound when a power ball went off, and that already played its own
      // sound.
      if (!suppressSound) {
        if (i6 > 0) {
          GameMIDletZUMA.playSound(37);
        } else if (flag && gameState.roundScore >= 5) {
          GameMIDletZUMA.playSound(27);
        } else {
          GameMIDletZUMA.playSound(32);
        }
      }
    }

    // The record is replaced by a higher combo, or by an equal combo with at least the same score.
    if (gameState.combo > gameState.bestStats[5] || gameState.combo == gameState.bestStats[5] && gameState.comboScore >= gameState.bestStats[6]) {
      gameState.bestStats[5] = gameState.combo;
      gameState.bestStats[6] = gameState.comboScore;
    }

    for (b7 = b4; b7 != b6; b7 = Vehicle.getBehind(b7, false)) {
      Vehicle.setCell(b7, j1, gameState.comboScore);
    }

    // Balls caught in power blasts were collected by destroyBall and get the same combo stamp.
    for (int i9 = 0; i9 < gameState.chainCount; ++i9) {
      Vehicle.setCell(gameState.pellets[i9], j1, gameState.comboScore);
    }

    gameState.chainCount = 0;
    gameState.combo = 0;
    gameState.comboScore = 0;
    return true;
  } else {
    return false;
  }
  }

  public final void stop(boolean stopped) {
    if (isStopped) {
      return;
    }

    // Past halfway, the stun and slowdown timers are reset from levelParams[14] and [15].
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
  int i2 = 0;
  int i3 = -1;
  int i4 = 0;
  int i5 = 0;
  ListNode cur = reserveList.last;

  // The reserve is read backwards from its last ball, then the track from its first ball, as one
  // sequence. Only groups closed by a colour change count, so the final group never does. For
  // example, A B B C gives 1. Reading stops once limit+1 groups have started.
  while (cur != null && i2 <= limit) {
    Vehicle ball = cur.item;
    cur = cur.next;
    int v = ball.imageRow;
    if (v != i3) {
      if (i5 == 1) {
        ++i4;
      }

      i5 = 1;
      ++i2;
      i3 = v;
    } else {
      ++i5;
    }
  }

  cur = ballList.first;

  while (cur != null && i2 <= limit) {
    Vehicle ball = cur.item;
    cur = cur.prev;
    int v = ball.imageRow;
    if (v != i3) {
      if (i5 == 1) {
        ++i4;
      }

      i5 = 1;
      ++i2;
      i3 = v;
    } else {
      ++i5;
    }
  }

  return i4;
  }

  public final void addReserveBall() {
  Vehicle ball = gameEngine.allocBubble();
  if (ball != null) {
    int i1 = levelParams[7];
    int kindValue;
    if (reserveList.size > 0) {
      kindValue = reserveList.last.item.imageRow;
    } else if (ballList.size > 0) {
      kindValue = ballList.first.item.imageRow;
    } else {
      // i1 is one past the last colour, so with no balls anywhere the check below picks a random
      // colour.
      kindValue = i1;
    }

    if (kindValue >= i1) {
      kindValue = GameScreen.randomInt(i1);
    }

    // either repeat the previous colour or pick a different one
    int i2 = levelParams[6];
    int i3;
    if (GameScreen.randomInt(100) <= levelParams[5]) {
      i3 = kindValue;
    } else if (i2 < 10 && countGroups(1) == 1 && (i2 == 0 || countGroups(10) > i2)) {
      i3 = kindValue;
    } else {
      while ((i3 = GameScreen.randomInt(i1)) == kindValue) {
      }
    }

    ball.imageRow = i3;
    Vehicle.stepBackward(ball, reserveList);
  }

  }

  final int drawAimPath(int i1, int i2) {
  int index = i1;
  int i3 = pathLength >> 10;
  int y = i2;
  int size = gameEngine.imageWidths[5];
  // Dots fall every three quarters of imageWidths[5] path points, so imageWidths[5] = 8 gives 6.
  // imageWidths[5] below 2 makes the step zero.
  int i8 = (size >> 1) + (size >> 2);
  int step = Math.max(1, 1 * gameState.zoomScale >> 10);

  while (index < i3) {
    getPathPoint(index, pathPoint);
    gameState.view.addSimpleEffect(pathPoint[0], pathPoint[1], 0, y);
    index += i8;
    y += step;
  }

  return y;
  }

  public final void moveForward() {
    if (ballList.size == 0) {
      return;
    }

    int startPos = pathStart;
    int i1 = levelParams[1];
    if (levelParams[11] != 0) {
      fallSpeed += levelParams[11];
      if ((i1 += fallSpeed) > levelParams[16]) {
        i1 = levelParams[16];
      }
    }

    if (slowdownTimer != 0) {
      i1 >>= 2;
    }

    // slow down near the end of the path
    if (targetPos >= pathStart - levelParams[10]) {
      if (targetPos < pathStart) {
        // i2 runs 0..1024 over the last levelParams[10] units before pathStart, blending from full
        // speed to i1*1024/levelParams[8]. For example, levelParams[8] of 2048 halves the speed
        // from pathStart on. Both params must be nonzero.
        int i2 = (targetPos - (pathStart - levelParams[10]) << 10) / levelParams[10];
        i1 = ((1024 - i2) * i1 >> 10) + i2 * i1 / levelParams[8];
      } else {
        i1 = (i1 << 10) / levelParams[8];
      }
    }

    int percent;
    if (gameState.practiceMode && gameState.elapsedTicks > 300 && (percent = progressPercent()) < 30) {
      // Speed is quadrupled at 0% progress and doubled at 20% (10*i1*3/30 = i1), with no boost
      // from 30% on.
      i1 += (30 - percent) * i1 * 3 / 30;
      if (currentSpeed < i1) {
        currentSpeed += ballKick;
      }
    }

    if (currentSpeed > i1) {
      // Deceleration is not clamped, so speed can dip below i1 and is raised again below.
      currentSpeed -= ballDecel;
    }

    if (currentSpeed < i1) {
      currentSpeed += ballAccel;
      if (currentSpeed > i1) {
        currentSpeed = i1;
      }
    }

    int speed = currentSpeed;
    Vehicle head = ballList.first.item;
    int c = head.heading;
    // Only the first ball is driven. The rest move only by being shoved in the loop below, and
    // driving pauses while endReached is set or dropDelay is nonzero.
    if (!endReached && dropDelay == 0) {
      placeBall(head, c + speed);
    }

    Vehicle b1 = null;
    ListNode n2 = ballList.first;

    while (n2 != null) {
      Vehicle cur = n2.item;
      n2 = n2.prev;
      if (n2 == null) {
        break;
      }

      Vehicle next;
      int c1 = (next = n2.item).heading;
      int c2;
      // Each ball keeps at least 15360 (15 path points) ahead of the one before it. A closer ball
      // is shoved to exactly that gap, and the pair is marked as joined, with a sound on first
      // contact.
      if ((c2 = cur.heading) > c1 - 15360) {
        placeBall(next, c2 + 15360);
        if (!cur.flags[0]) {
          cur.flags[0] = true;
          gameState.tickScoreDisplay(8);
        }
      }

      // b1 becomes the first ball not yet joined to its successor, or that successor when it is
      // the last ball. It sets targetPos, which drives the end slowdown on the next tick.
      if (b1 == null) {
        if (!cur.flags[0]) {
          b1 = cur;
        } else if (Vehicle.getBehind(next, false) == null) {
          b1 = next;
        }
      }
    }

    if (b1 == null) {
      b1 = ballList.last.item;
    }

    targetPos = b1.heading;
    if (targetPos >= startPos) {
      int i2 = gameState.elapsedTicks * 10;
      // The threshold falls from 4100 at pathStart to 100 at the path end, so the warning repeats
      // more often near the end. pathLength must differ from pathStart.
      int i3 = 100 + 4000 * (pathLength - targetPos) / (pathLength - pathStart);
      int score;
      if ((score = gameState.elapsedTicks) >= nextEventScore && i2 - lastScoreMark >= i3) {
        GameMIDletZUMA.playSound(11);
        lastScoreMark = i2;
        // drawAimPath's returned y also sets how many more ticks must pass before the next
        // warning.
        nextEventScore = score + drawAimPath(targetPos >> 10, 0) + 100;
      }
    }
  }

  public final void pushBack() {
    endReached = false;
    ListNode n1;
    if ((n1 = ballList.last) == null) {
      return;
    }

    Vehicle first = n1.item;
    if (stunTimer != 0) {
      first.score = freezeTicks;
      first.checkpoint = 1;
    }

    boolean moved = false;
    int shift = 0;

    // Walks from the last ball toward the first. Balls with pending pushes move back by score
    // and drag the ball before them: a joined ball moves by the same shift, and an overlapping one
    // is pulled to exactly 15360 behind and joined. Propagation stops at the first gap.
    while (true) {
      Vehicle cur = n1.item;
      n1 = n1.next;
      int pushes;
      if ((pushes = cur.checkpoint) > 0) {
        shift = cur.score;
        placeBall(cur, cur.heading - shift);
        cur.checkpoint = pushes - 1;
        moved = true;
      }

      if (n1 == null) {
        break;
      }

      if (moved) {
        Vehicle next;
        if ((next = n1.item).flags[0]) {
          placeBall(next, next.heading - shift);
        } else {
          int i3 = cur.heading - 15360;
          if (next.heading > i3) {
            moved = true;
            if (!next.flags[0]) {
              next.flags[0] = true;
              gameState.tickScoreDisplay(8);
            }

            shift = next.heading - i3;
            next.heading = i3;
          } else {
            moved = false;
          }
        }
      }
    }

    // Here moved means the first ball was pulled back, which pauses forward driving in
    // moveForward.
    if (moved) {
      endReached = true;
      if (dropDelay < 20) {
        dropDelay = 20;
      }
    }
  }

  private void updateSprite(MovingSprite sprite) {
    if (sprite == null) {
      return;
    }

    MovingSprite m2 = sprite;
    Vehicle b1;
    // A shot may switch once to the ball before its target, restarting its insert from where it
    // is.
    if (!sprite.looping && m2.target != null && (b1 = Vehicle.getAhead(m2.target, false)) != null && Vehicle.isNear(b1, m2, 0) && b1.state == 0) {
      m2.looping = true;
      MovingSprite.attachTo(m2, (MovingSprite)null);
      m2.target = b1;
      m2.reverse = true;
      m2.startX = m2.x;
      m2.startY = m2.y;
      m2.progress = 0;
      MovingSprite.attachTo(m2, m2);
    }

    Vehicle head = sprite.target;
    placeBall(sprite, head.heading);
    slideAlong(head, sprite, sprite.reverse, 0);
    sprite.endX = sprite.x;
    sprite.endY = sprite.y;
    MovingSprite.step(sprite);
    Vehicle b2;
    if ((b2 = MovingSprite.findTarget(sprite)) != null) {
      int d1 = FixedMath.alignDown(-((1024 - sprite.progress) * 7680 >> 10) >> 1);
      int c = b2.heading;
      // The gap opened for the shot grows with progress squared: 3840 at 512, and the full 15360
      // at 1024.
      int i2 = (sprite.progress * sprite.progress >> 10) * 15360 >> 10;
      slideAlong(sprite, b2, true, d1);
      if (b2.heading - sprite.heading > i2) {
        int i3;
        if ((i3 = sprite.heading + i2) > c) {
          placeBall(b2, i3);
        } else {
          // The neighbour is never placed behind where it stood before the slide.
          placeBall(b2, c);
        }
      }
    }

    // the shot has fully merged into the chain
    if (sprite.progress >= 1024) {
      boolean forward = sprite.reverse;
      Vehicle b3;
      // Without a free ball, nothing is inserted, but the shot is still freed below.
      if ((b3 = gameEngine.allocBubble()) != null) {
        b3.imageRow = sprite.imageRow;
        Vehicle.queueEffect(b3, sprite.effects[0], false);
        placeBall(b3, sprite.heading);
        Vehicle.stepBetween(b3, ballList, head, forward);
        gameState.trackColor(b3, true);
        MovingSprite m4 = sprite;
        int i2 = 0;

        // The smallest nonzero recorded gap decides the points.
        for (int i3 = 0; i3 < m4.slotCount; ++i3) {
          if (i2 == 0) {
            i2 = m4.slots[i3][2];
          } else if (m4.slots[i3][2] < i2) {
            i2 = m4.slots[i3][2];
          }
        }

        int i3 = i2;
        byte b4 = (byte)sprite.slotCount;
        ++ballCount;
        Vehicle b5 = Vehicle.getAhead(b3, false);
        Vehicle b6 = Vehicle.getBehind(b3, false);
        Vehicle.updateCollision(b3, 2560);
        if (i3 > 0) {
          int i4;
          if ((i4 = i3 - scoreOffset) < 0) {
            i4 = 0;
          }

          int i5;
          int i6;
          int i7;
          // Points are rounded down to a multiple of ten, with a minimum of 10, and multiplied by
          // the number of gaps passed when more than one.
          if ((i7 = (i6 = (i5 = gameState.practiceMode ? 250 : 500) * (gameState.shieldTimer - i4) / gameState.shieldTimer) / 10 * 10) < 10) {
            i7 = 10;
          }

          if (i7 > 0) {
            if (b4 > 1) {
              i7 *= b4;
            }

            Vehicle.setEffect(b3, i7, b4);
          }
        }

        // roundScore is raised first so this shot counts, and lowered again when nothing matched.
        ++gameState.roundScore;
        if (!resolveMatch(b3)) {
          --gameState.roundScore;
          // Without a match, a live same-colour neighbour with no shot of its own sets flags[1],
          // which resolveMatch later turns into a chain step. Otherwise it is a miss and the
          // points are cleared.
          if (b5 != null && !b5.flags[0] && b5.imageRow == b3.imageRow && b5.model == null && b5.state == 0) {
            b3.flags[1] = true;
            b3.lapCount = 1;
          } else if (b6 != null && !b3.flags[0] && b6.imageRow == b3.imageRow && b6.model == null && b6.state == 0) {
            b3.flags[1] = true;
            if (b6.lapCount <= 0) {
              b6.lapCount = 1;
            }
          } else {
            gameState.flushRoundScore();
            Vehicle.setEffect(b3, 0, (byte)0);
          }
        }
      }

      freeSprite(sprite);
    }

  }

  final boolean seekTarget(MovingSprite sprite) {
    Vehicle found = null;
    boolean z = false;
    ListNode n1 = shotList.first;

    // Only the first touching in-flight shot is advanced.
    while (n1 != null) {
      MovingSprite other = (MovingSprite)n1.item;
      n1 = n1.prev;
      if (Vehicle.isNear(sprite, other, 0)) {
        MovingSprite.step(other);
        updateSprite(other);
        break;
      }
    }

    ListNode n2 = ballList.first;

    while (n2 != null) {
      Vehicle cand = n2.item;
      n2 = n2.prev;
      if (Vehicle.isNear(cand, sprite, 0) && cand.model == null && cand.state == 0) {
        FixedMath.set(offsetVector, sprite.x - cand.x, sprite.y - cand.y, 0);
        int[] v = normalVector;
        int i1 = cand.heading >> 10;
        int i2;
        if ((i2 = i1 + 1) >= pathPointCount) {
          i2 = i1 - 1;
        }

        int i3 = i1 << 1;
        int i4 = i2 << 1;
        // v is the path direction at the ball turned a quarter turn. At the last point, the
        // previous point is used instead.
        v[0] = pathPoints[i4 + 1] - pathPoints[i3 + 1];
        v[1] = pathPoints[i3] - pathPoints[i4];
        v[2] = 0;
        FixedMath.normalize(v, v);
        FixedMath.cross(resultVector, offsetVector, normalVector);
        // the sign tells on which side of the ball the shot hit
        if (z = resultVector[2] < 0) {
          Vehicle b2;
          // If the ball on the hit side is already taking a shot, this candidate is skipped and
          // the search continues.
          if ((b2 = Vehicle.getBehind(cand, true)) != null && b2.model != null) {
            continue;
          }

          found = cand;
        } else {
          Vehicle b2;
          if ((b2 = Vehicle.getAhead(cand, true)) != null && b2.model != null) {
            continue;
          }

          found = cand;
        }
        break;
      }
    }

    if (found != null) {
      Vehicle b2 = Vehicle.getBehind(found, false);
      boolean forward = z;
      MovingSprite m2 = sprite;
      MovingSprite.attachTo(sprite, (MovingSprite)null);
      m2.looping = false;
      m2.target = found;
      m2.startX = m2.x;
      m2.startY = m2.y;
      m2.progress = 0;
      m2.reverse = forward;
      MovingSprite.attachTo(m2, m2);
      sprite.speed = levelParams[3];
      // When reverse is false the slots recorded for the hit ball's kind are cleared, otherwise
      // those for the ball above it, if any.
      if (!z) {
        MovingSprite.clearSlot(sprite, found.kind);
      } else if (b2 != null) {
        MovingSprite.clearSlot(sprite, b2.kind);
      }

      GameMIDletZUMA.playSound(9);
      Vehicle.resetNode(sprite);
      Vehicle.stepBackward(sprite, shotList);
      return true;
    } else {
      return false;
    }
  }

  final boolean assignPathTarget(MovingSprite sprite) {
    int d = sprite.x;
    int e = sprite.y;
    int[] pts = pathPoints;
    int count = pathPointCount;
    int a1;
    // While the shot stays near the point already recorded for this path, nothing new is recorded.
    // Once it leaves, the record is cleared.
    if ((a1 = MovingSprite.getValue(sprite, pathIndex)) > 0 && a1 < count) {
      int i1 = pts[a1 << 1] - d;
      int i2 = pts[(a1 << 1) + 1] - e;
      // Shifting by 5 keeps the squares within int, and 57600 = 240*240 = (7680>>5) squared.
      if (Math.abs(i1) < 7680 && Math.abs(i2) < 7680) {
        int i3 = i1 >> 5;
        int i4 = i2 >> 5;
        if (i3 * i3 + i4 * i4 < 57600) {
          return false;
        }
      }

      MovingSprite.setValue(sprite, pathIndex, 0);
    }

    // Only every 15th point from 1 is sampled.
    for (int i1 = 1; i1 < count; i1 += 15) {
      int i2 = pts[i1 << 1] - d;
      int i3 = pts[(i1 << 1) + 1] - e;
      if (Math.abs(i2) < 7680 && Math.abs(i3) < 7680) {
        int i4 = i2 >> 5;
        int i5 = i3 >> 5;
        if (i4 * i4 + i5 * i5 < 57600) {
          int i6 = 0;
          int i7 = 0;
          MovingSprite.setValue(sprite, pathIndex, i1);
          ListNode n = ballList.first;

          while (n != null) {
            Vehicle cand = n.item;
            n = n.prev;
            // The first ball past the sampled point gives the gap and the kind, recorded at most
            // once per kind. Only a new record returns true.
            if (cand.heading <= i1 << 10) {
              continue;
            }

            Vehicle b1;
            if ((b1 = Vehicle.getAhead(cand, false)) != null) {
              i6 = cand.heading - b1.heading;
              i7 = cand.kind;
            }
            break;
          }

          if (i6 > 0) {
            int x = pathIndex;
            int id = i7;
            int i8 = i6;
            int i9 = x;
            MovingSprite m2 = sprite;

            for (int i11 = 0; i11 < m2.slotCount; ++i11) {
              if (m2.slots[i11][0] == id) {
                return false;
              }
            }

            int[] is;
            (is = m2.slots[m2.slotCount++])[0] = id;
            is[1] = i9;
            is[2] = i8;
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
    ListNode n = shotList.first;

    while (n != null) {
      MovingSprite shot = (MovingSprite)n.item;
      // prev is read first because updateSprite can free the shot.
      n = n.prev;
      updateSprite(shot);
    }

  }

  public final void updateProgress(int progress) {
    progressValue = progress;
    int h;
    if ((h = pathStart) < 0) {
      h = 0;
    }

    int i1 = 0;
    if (progress >= h) {
      // Example: pathStart 40960, pathLength 102400, progress 71680 gives 512 and danger 2. Past
      // the end, danger stays at 4.
      i1 = (progress - h << 10) / (pathLength - h);
    }

    dangerLevel = i1 * 5 >> 10;
    dangerLevel = Math.min(dangerLevel, 4);
  }

  final Vehicle findNearestBall(int[] is, int[] is1, int[] is2) {
    Vehicle found = null;
    ListNode n = ballList.first;

    while (n != null) {
      Vehicle cand = n.item;
      n = n.prev;
      // is2[0] is both input and output. A hit counts only above 0 and below its current value,
      // which is lowered with each better hit, so callers seed it with the maximum range.
      if (Vehicle.intersectRay(cand, is, is1, hitDistance) && hitDistance[0] < is2[0] && hitDistance[0] > 0) {
        found = cand;
        is2[0] = hitDistance[0];
      }
    }

    return found;
  }

  public final void draw(Graphics graphics) {
    EffectManager effects = gameState.view;
    Graphics g = graphics;
    int x = 0;
    // Effects go underneath, and shots are drawn over the track balls.
    effects.drawEffects(x, g);
    ListNode n1 = ballList.first;

    while (n1 != null) {
      Vehicle ball = n1.item;
      n1 = n1.prev;
      Vehicle.draw(graphics, ball, gameState.viewBounds);
    }

    ListNode n2 = shotList.first;

    while (n2 != null) {
      MovingSprite shot = (MovingSprite)n2.item;
      n2 = n2.prev;
      MovingSprite.paint(graphics, shot, gameState.viewBounds);
    }
  }

  public final void setPath(int[] pts, int count) {
    pathPoints = pts;
    pathPointCount = count;
    pathLength = pathPointCount << 10;
    pathEnd = pathPointCount - 1 << 10;
  }

  // positions are fixed point, 1024 per path point
  public final void placeBall(Vehicle ball, int c) {
    if (pathPointCount == 0) {
      return;
    }

    // heading is stored unclamped; only the point used for x and y is clamped. For example, c of 5632
    // uses point 5.
    ball.heading = c;
    int i1;
    if ((i1 = c >> 10) < 0) {
      i1 = 0;
    } else if (i1 >= pathPointCount) {
      i1 = pathPointCount - 1;
    }

    int i2 = i1 << 1;
    ball.x = pathPoints[i2];
    ball.y = pathPoints[i2 + 1];
  }

  // moves other along the path until it no longer touches ball
  public final void slideAlong(Vehicle ball, Vehicle other, boolean forward, int i1) {
  int i2;
  if (forward) {
    i2 = 1;
  } else {
    i2 = -1;
  }

  // The walk starts from whichever ball is further along the direction.
  int i3 = ball.heading >> 10;
  if (forward && other.heading > i3 << 10) {
    i3 = other.heading >> 10;
  } else if (!forward && other.heading < i3 << 10) {
    i3 = other.heading >> 10;
  }

  for (; i3 >= 0 && i3 < pathPointCount; i3 += i2) {
    int i4 = i3 << 1;
    other.x = pathPoints[i4];
    other.y = pathPoints[i4 + 1];
    if (!Vehicle.isNear(ball, other, i1)) {
      break;
    }
  }

  int i4 = i3;
  Vehicle b3 = other;
  if (pathPointCount != 0) {
    int index = i4;
    if (i4 < 0) {
      index = 0;
    } else if (index >= pathPointCount) {
      index = pathPointCount - 1;
    }

    int offset = index << 1;
    b3.x = pathPoints[offset];
    b3.y = pathPoints[offset + 1];
    // Running off the path leaves heading at -1024 or pathLength, while x and y use the clamped end
    // point.
    b3.heading = i4 << 10;
  }

  }
}
