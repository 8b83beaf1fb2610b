package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;

import unnamed.util;

public final class BallTrack {
  static Engine gameEngine;
  int                [] levelParams;
  BallList        shotList;
  BallList        ballList;
  BallList        reserveList;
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
  static GameState        gameState;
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

  public BallTrack(Engine engine) {
    levelParams = new int[29];
    shotList = new BallList();
    ballList = new BallList();
    reserveList = new BallList();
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
    BallList n1 = ballList.first;

    while (n1 != null) {
      Ball ball = n1.ball;
      // The successor is read before the ball is removed.
      n1 = n1.next;
      removeBall(ball);
    }

    BallList n2 = reserveList.first;

    while (n2 != null) {
      Ball ball = n2.ball;
      n2 = n2.next;
      removeBall(ball);
    }

    BallList n3 = shotList.first;

    while (n3 != null) {
      Shot shot = (Shot)n3.ball;
      n3 = n3.next;
      freeSprite(shot);
    }

    BallList.clear(shotList);
    BallList.clear(ballList);
    BallList.clear(reserveList);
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
    setPath(gameEngine.getPath(startIndex), index);
    levelParams = path;
    pathIndex = startIndex;
    pathStart = pathLength - levelParams[0];
    // A levelParams[0] of zero or less falls back to one path point (1024) before the end.
    if (pathStart >= pathLength) {
      pathStart = pathLength - 1024;
    }

  }

  public static void freeSprite(Shot sprite) {
    if (sprite == null) {
      return;
    }

    gameEngine.freeShot(sprite);
  }

  public final void removeBall(Ball ball) {
    if (ball == null) {
      return;
    }

    Shot model = ball.shot;
    if (model != null) {
      // Forcing progress to 1024 completes an attached shot's merge now. updateSprite runs only
      // while the shot is still in shotList, and the shot is freed either way.
      model.progress = 1024;
      Shot.advance(model);
      BallList shots = shotList;
      Shot m2 = model;
      BallList h = shots;

      BallList cur;
      for (cur = h.first; cur != null && m2 != cur.ball; cur = cur.next) {
      }

      if (cur != null) {
        updateSprite(model);
      }
    }

    freeSprite(model);
    Ball.setAlive(ball, false);
    gameEngine.freeBall(ball);
  }

  public final void explodeAll() {
    BallList cur = ballList.first;

    while (cur != null) {
      Ball ball = cur.ball;
      cur = cur.next;
      if (ball.dying == 0) {
        ball.dying = 1;
        gameState.trackBall(ball, false);
      }
    }

  }

  final int progressPercent() {
    // For example, progressValue 51200 of pathLength 102400 gives 50.
    return progressValue * 100 / pathLength;
  }

  public final void destroyBall(Ball ball) {
    // A dying ball is skipped, so no score or stats are counted twice.
    if (ball.dying > 0) {
      return;
    }

    gameState.trackBall(ball, false);
    gameState.stats[1]++;
    gameState.destroyed++;
    gameState.sumX += ball.x;
    gameState.sumY += ball.y;
    lastHitPos = ball.pos;
    Ball.explode(ball);
    // Power type 4 skips all power effects and sounds and leaves suppressSound unset.
    if (Ball.powerType(ball) != 4) {
      GameState state = gameState;
      int type;
      if ((type = Ball.powerType(ball)) == 0) {
        int mark;
        // Throttle: this plays only when score*10 has grown by more than 250 since the last time.
        if ((mark = state.score * 10) - state.lastSoundScore > 250) {
          state.lastSoundScore = mark;
          GameMIDletZUMA.playSound(12);
        }
      } else if (type == 3) {
        GameMIDletZUMA.playSound(18);
      } else if (type == 1) {
        GameMIDletZUMA.playSound(17);
      } else if (type == 2) {
        GameMIDletZUMA.playSound(19);
        state.bonusTimer = 2000;
        state.triggerBonus(true);
      }

      // the power-up affects every track of the level
      for (int i1 = 0; i1 < state.trackCount; i1++) {
        BallTrack track = state.tracks[i1];
        int power = Ball.powerType(ball);
        track.bonusFlags[power] = true;
        if (power == 0) {
          int x = ball.x;
          int y = ball.y;
          gameState.effects.spawnParticle(x, y, 7);
          int i2 = 23040 << 1;
          int i3;
          // Rings start at radius i3 and grow by i3 while below 46080. Ring k steps about 360/k
          // degrees, so it has roughly k particles. i5 rises by two per ring, giving particle
          // types 9, 13, 17 and so on.
          int i4 = i3 = (gameEngine.sizes[4] << 10) / 3;
          int i5 = 0;

          // rings of particles growing out from the blast
          while (i4 < i2) {
            i5++;
            int i6 = i3 * 360 / i4;

            for (int i7 = 0; i7 < 360; i7 += i6) {
              int i8 = Engine.random(21) - 10 << 10;
              int i9 = Engine.random(21) - 10 << 10;
              gameState.effects.spawnParticle(x + (i4 * util.cos(i7) >> 10) + i8, y + (i4 * util.sin(i7) >> 10) + i9, (i5 << 1) + 7);
            }

            i4 += i3;
            i5++;
          }

          gameState.effects.spawnParticle(ball.x, ball.y, 0);

          BallList cur = track.ballList.first;

          while (cur != null) {
            Ball ball2 = cur.ball;
            cur = cur.next;
            // Neighbours within 23040 go through destroyBall, so a type-0 ball among them sets off
            // its own blast. They are recorded in chainBalls for resolveMatch.
            if (ball2.dying == 0 && Ball.touches(ball2, ball, 23040)) {
              Ball.setCombo(ball2, gameState.combo, gameState.comboScore);
              gameState.chainBalls[gameState.chainCount++] = ball2;
              track.destroyBall(ball2);
              gameState.effects.spawnParticle(ball2.x, ball2.y, 0);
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

  final boolean resolveMatch(Ball ball) {
  Ball[] ends = new Ball[2];
  suppressSound = false;
  int j1 = ball.combo;
  int kindValue = ball.kind;
  int i2;
  if (ball.kind != kindValue) {
    i2 = 0;
  } else {
    int i3 = 1;
    Ball b2 = ball;

    Ball b4;
    // The run counts the inserted ball plus same-kind neighbours on both sides. ends[0] is the far
    // end reached with next, and ends[1] the far end reached with prev.
    while ((b4 = Ball.next(b2, true)) != null && b4.kind == kindValue) {
      b2 = b4;
      ++i3;
    }

    Ball b5 = ball;

    Ball b6;
    while ((b6 = Ball.prev(b5, true)) != null && b6.kind == kindValue) {
      b5 = b6;
      ++i3;
    }

    ends[0] = b2;
    ends[1] = b5;
    i2 = i3;
  }

  int i3 = i2;
  Ball b2 = ends[0];
  Ball b4 = ends[1];
  if (i3 >= 3) {
    gameState.destroyed = 0;
    gameState.sumX = 0;
    gameState.sumY = 0;
    gameState.combo = j1;
    gameState.comboScore = ball.comboScore;
    gameState.chainCount = 0;

    int i4;
    for (i4 = 0; i4 < 4; ++i4) {
      bonusFlags[i4] = false;
    }

    i4 = 0;
    byte b5 = 0;
    // The stop node is taken before any ball is destroyed, so the loop covers the prev end through
    // the next end inclusive.
    Ball b6 = Ball.next(b2, false);
    Ball b7 = b4;

    while (b7 != b6) {
      if (b7.flags[1]) {
        b7.flags[1] = false;
        ++gameState.chain;
      }

      destroyBall(b7);
      i4 += b7.points;
      if (b7.props[3] > b5) {
        b5 = b7.props[3];
      }

      Ball.setPoints(b7, 0, (byte)0);
      b7 = Ball.next(b7, false);
    }

    // destroyed also counts balls blown up by a power on any track, because destroyBall increments
    // it. A count of zero skips the average position below.
    int count = gameState.destroyed;
    byte maxBonus = b5;
    int i6 = i4;
    Ball b8 = ball;
    if (count != 0) {
      // Each destroyed ball is worth 10, plus gap points, plus 100 per combo level. For example, 3
      // balls with no gap points and combo 1 give 130.
      int i8 = count * 10 + i6 + (j1 * 100);
      boolean flag = false;
      if (gameState.chain > 4 && j1 == 0) {
        flag = true;
        // With chain 7 and no combo, this adds 100 + 10*2 = 120.
        int i10 = 100 + 10 * (gameState.chain - 5);
        i8 += i10;
        gameState.chainBonus += i10;
      }

      gameState.comboScore += i8;
      gameState.addScore(i8, true);

      if (j1 > 0) {
        ++gameState.stats[4];
      }

      if (i6 > 0) {
        ++gameState.stats[3];
      }

      String s = new StringBuffer().append("+").append(i8).toString();
      gameState.effects.showMessage(s);
      if (j1 > 0) {
        s = new StringBuffer().append(Texts.comboText).append(j1 + 1).toString();
        gameState.effects.showMessage(s);
      }

      if (i6 > 0) {
        if (maxBonus > 1) {
          if (maxBonus > 2) {
          	s = Texts.bonusText3;
            gameState.effects.showMessage(s);
          } else {
          	s = Texts.bonusText2;
            gameState.effects.showMessage(s);
          }
        } else {
        	s = Texts.bonusText1;
          gameState.effects.showMessage(s);
        }
      }

      if (flag) {
        s = new StringBuffer().append(Texts.chainText).append(gameState.chain).toString();
        gameState.effects.showMessage(s);
      }

      if (bonusFlags[1]) {
      	s = Texts.slowText;
        gameState.effects.showMessage(s);
      }

      if (bonusFlags[3]) {
      	s = Texts.reverseText;
        gameState.effects.showMessage(s);
      }

      if (bonusFlags[2]) {
      	s = Texts.powerText;
        gameState.effects.showMessage(s);
      }

      int i11 = Engine.kindColors[b8.kind];
      int i12 = gameState.sumX / count;
      int i13 = gameState.sumY / count;
      gameState.effects.showScore(i12, i13, i11, 0, 0, 100);
      // destroyBall sets suppressSound when a power ball went off, and that already played its own
      // sound.
      if (!suppressSound) {
        if (i6 > 0) {
          GameMIDletZUMA.playSound(37);
        } else if (flag && gameState.chain >= 5) {
          GameMIDletZUMA.playSound(27);
        } else {
          GameMIDletZUMA.playSound(32);
        }
      }
    }

    // The record is replaced by a higher combo, or by an equal combo with at least the same score.
    if (gameState.combo > gameState.stats[5] || gameState.combo == gameState.stats[5] && gameState.comboScore >= gameState.stats[6]) {
      gameState.stats[5] = gameState.combo;
      gameState.stats[6] = gameState.comboScore;
    }

    for (b7 = b4; b7 != b6; b7 = Ball.next(b7, false)) {
      Ball.setCombo(b7, j1, gameState.comboScore);
    }

    // Balls caught in power blasts were collected by destroyBall and get the same combo stamp.
    for (int i9 = 0; i9 < gameState.chainCount; ++i9) {
      Ball.setCombo(gameState.chainBalls[i9], j1, gameState.comboScore);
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
    BallList cur = reserveList.first;

    while (cur != null) {
      Ball ball = cur.ball;
      cur = cur.next;
      gameEngine.freeBall(ball);
    }

  }

  // counts single-ball colour groups among the first groups of reserve and track
  private int countGroups(int limit) {
  int i2 = 0;
  int i3 = -1;
  int i4 = 0;
  int i5 = 0;
  BallList cur = reserveList.last;

  // The reserve is read backwards from its last ball, then the track from its first ball, as one
  // sequence. Only groups closed by a colour change count, so the final group never does. For
  // example, A B B C gives 1. Reading stops once limit+1 groups have started.
  while (cur != null && i2 <= limit) {
    Ball ball = cur.ball;
    cur = cur.prev;
    int v = ball.kind;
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
    Ball ball = cur.ball;
    cur = cur.next;
    int v = ball.kind;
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
  Ball ball = gameEngine.allocBall();
  if (ball != null) {
    int i1 = levelParams[7];
    int kindValue;
    if (reserveList.size > 0) {
      kindValue = reserveList.last.ball.kind;
    } else if (ballList.size > 0) {
      kindValue = ballList.first.ball.kind;
    } else {
      // i1 is one past the last kind, so with no balls anywhere the check below picks a random
      // kind.
      kindValue = i1;
    }

    if (kindValue >= i1) {
      kindValue = Engine.random(i1);
    }

    // either repeat the previous colour or pick a different one
    int i2 = levelParams[6];
    int i3;
    if (Engine.random(100) <= levelParams[5]) {
      i3 = kindValue;
    } else if (i2 < 10 && countGroups(1) == 1 && (i2 == 0 || countGroups(10) > i2)) {
      i3 = kindValue;
    } else {
      while ((i3 = Engine.random(i1)) == kindValue) {
      }
    }

    ball.kind = i3;
    Ball.addTo(ball, reserveList);
  }

  }

  final int drawAimPath(int i1, int i2) {
  int index = i1;
  int i3 = pathLength >> 10;
  int y = i2;
  int size = gameEngine.sizes[5];
  // Dots fall every three quarters of sizes[5] path points, so sizes[5] = 8 gives 6. sizes[5]
  // below 2 makes the step zero.
  int i8 = (size >> 1) + (size >> 2);
  int step = Math.max(1, 1 * gameState.scale >> 10);

  while (index < i3) {
    getPathPoint(index, pathPoint);
    gameState.effects.addDot(pathPoint[0], pathPoint[1], 0, y);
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
    if (gameState.levelRunning && gameState.score > 300 && (percent = progressPercent()) < 30) {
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
    Ball head = ballList.first.ball;
    int c = head.pos;
    // Only the first ball is driven. The rest move only by being shoved in the loop below, and
    // driving pauses while endReached is set or dropDelay is nonzero.
    if (!endReached && dropDelay == 0) {
      placeBall(head, c + speed);
    }

    Ball b1 = null;
    BallList n2 = ballList.first;

    while (n2 != null) {
      Ball cur = n2.ball;
      n2 = n2.next;
      if (n2 == null) {
        break;
      }

      Ball next;
      int c1 = (next = n2.ball).pos;
      int c2;
      // Each ball keeps at least 15360 (15 path points) ahead of the one before it. A closer ball
      // is shoved to exactly that gap, and the pair is marked as joined, with a sound on first
      // contact.
      if ((c2 = cur.pos) > c1 - 15360) {
        placeBall(next, c2 + 15360);
        if (!cur.flags[0]) {
          cur.flags[0] = true;
          gameState.queueSound(8);
        }
      }

      // b1 becomes the first ball not yet joined to its successor, or that successor when it is
      // the last ball. It sets targetPos, which drives the end slowdown on the next tick.
      if (b1 == null) {
        if (!cur.flags[0]) {
          b1 = cur;
        } else if (Ball.next(next, false) == null) {
          b1 = next;
        }
      }
    }

    if (b1 == null) {
      b1 = ballList.last.ball;
    }

    targetPos = b1.pos;
    if (targetPos >= startPos) {
      int i2 = gameState.score * 10;
      // The threshold falls from 4100 at pathStart to 100 at the path end, so the warning repeats
      // more often near the end. pathLength must differ from pathStart.
      int i3 = 100 + 4000 * (pathLength - targetPos) / (pathLength - pathStart);
      int score;
      if ((score = gameState.score) >= nextEventScore && i2 - lastScoreMark >= i3) {
        GameMIDletZUMA.playSound(11);
        lastScoreMark = i2;
        // drawAimPath's returned y also sets how much more score is needed before the next
        // warning.
        nextEventScore = score + drawAimPath(targetPos >> 10, 0) + 100;
      }
    }
  }

  public final void pushBack() {
    endReached = false;
    BallList n1;
    if ((n1 = ballList.last) == null) {
      return;
    }

    Ball first = n1.ball;
    if (stunTimer != 0) {
      first.pushStep = freezeTicks;
      first.pushCount = 1;
    }

    boolean moved = false;
    int shift = 0;

    // Walks from the last ball toward the first. Balls with pending pushes move back by pushStep
    // and drag the ball before them: a joined ball moves by the same shift, and an overlapping one
    // is pulled to exactly 15360 behind and joined. Propagation stops at the first gap.
    while (true) {
      Ball cur = n1.ball;
      n1 = n1.prev;
      int pushes;
      if ((pushes = cur.pushCount) > 0) {
        shift = cur.pushStep;
        placeBall(cur, cur.pos - shift);
        cur.pushCount = pushes - 1;
        moved = true;
      }

      if (n1 == null) {
        break;
      }

      if (moved) {
        Ball next;
        if ((next = n1.ball).flags[0]) {
          placeBall(next, next.pos - shift);
        } else {
          int i3 = cur.pos - 15360;
          if (next.pos > i3) {
            moved = true;
            if (!next.flags[0]) {
              next.flags[0] = true;
              gameState.queueSound(8);
            }

            shift = next.pos - i3;
            next.pos = i3;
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

  private void updateSprite(Shot sprite) {
    if (sprite == null) {
      return;
    }

    Shot m2 = sprite;
    Ball b1;
    // A shot may switch once to the ball before its target, restarting its insert from where it
    // is.
    if (!sprite.retargeted && m2.target != null && (b1 = Ball.prev(m2.target, false)) != null && Ball.touches(b1, m2, 0) && b1.dying == 0) {
      m2.retargeted = true;
      Shot.attach(m2, (Shot)null);
      m2.target = b1;
      m2.forward = true;
      m2.startX = m2.x;
      m2.startY = m2.y;
      m2.progress = 0;
      Shot.attach(m2, m2);
    }

    Ball head = sprite.target;
    placeBall(sprite, head.pos);
    slideAlong(head, sprite, sprite.forward, 0);
    sprite.lastX = sprite.x;
    sprite.lastY = sprite.y;
    Shot.advance(sprite);
    Ball b2;
    if ((b2 = Shot.neighbor(sprite)) != null) {
      int d1 = util.toMargin(-((1024 - sprite.progress) * 7680 >> 10) >> 1);
      int c = b2.pos;
      // The gap opened for the shot grows with progress squared: 3840 at 512, and the full 15360
      // at 1024.
      int i2 = (sprite.progress * sprite.progress >> 10) * 15360 >> 10;
      slideAlong(sprite, b2, true, d1);
      if (b2.pos - sprite.pos > i2) {
        int i3;
        if ((i3 = sprite.pos + i2) > c) {
          placeBall(b2, i3);
        } else {
          // The neighbour is never placed behind where it stood before the slide.
          placeBall(b2, c);
        }
      }
    }

    // the shot has fully merged into the chain
    if (sprite.progress >= 1024) {
      boolean forward = sprite.forward;
      Ball b3;
      // Without a free ball, nothing is inserted, but the shot is still freed below.
      if ((b3 = gameEngine.allocBall()) != null) {
        b3.kind = sprite.kind;
        Ball.setPower(b3, sprite.props[0], false);
        placeBall(b3, sprite.pos);
        Ball.insert(b3, ballList, head, forward);
        gameState.trackBall(b3, true);
        Shot m4 = sprite;
        int i2 = 0;

        // The smallest nonzero recorded gap decides the points.
        for (int i3 = 0; i3 < m4.hitCount; ++i3) {
          if (i2 == 0) {
            i2 = m4.pathHits[i3][2];
          } else if (m4.pathHits[i3][2] < i2) {
            i2 = m4.pathHits[i3][2];
          }
        }

        int i3 = i2;
        byte b4 = (byte)sprite.hitCount;
        ++ballCount;
        Ball b5 = Ball.prev(b3, false);
        Ball b6 = Ball.next(b3, false);
        Ball.startAnimation(b3, 2560);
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
          if ((i7 = (i6 = (i5 = gameState.levelRunning ? 250 : 500) * ((gameState.maxDistance - i4) / gameState.maxDistance)) / 10 * 10) < 10) {
            i7 = 10;
          }

          if (i7 > 0) {
            if (b4 > 1) {
              i7 *= b4;
            }

            Ball.setPoints(b3, i7, b4);
          }
        }

        // chain is raised first so this shot counts, and lowered again when nothing matched.
        ++gameState.chain;
        if (!resolveMatch(b3)) {
          --gameState.chain;
          // Without a match, a live same-kind neighbour with no shot of its own sets flags[1],
          // which resolveMatch later turns into a chain step. Otherwise it is a miss and the
          // points are cleared.
          if (b5 != null && !b5.flags[0] && b5.kind == b3.kind && b5.shot == null && b5.dying == 0) {
            b3.flags[1] = true;
            b3.chainMark = 1;
          } else if (b6 != null && !b3.flags[0] && b6.kind == b3.kind && b6.shot == null && b6.dying == 0) {
            b3.flags[1] = true;
            if (b6.chainMark <= 0) {
              b6.chainMark = 1;
            }
          } else {
            gameState.onMiss();
            Ball.setPoints(b3, 0, (byte)0);
          }
        }
      }

      freeSprite(sprite);
    }

  }

  final boolean seekTarget(Shot sprite) {
    Ball found = null;
    boolean z = false;
    BallList n1 = shotList.first;

    // Only the first touching in-flight shot is advanced.
    while (n1 != null) {
      Shot other = (Shot)n1.ball;
      n1 = n1.next;
      if (Ball.touches(sprite, other, 0)) {
        Shot.advance(other);
        updateSprite(other);
        break;
      }
    }

    BallList n2 = ballList.first;

    while (n2 != null) {
      Ball cand = n2.ball;
      n2 = n2.next;
      if (Ball.touches(cand, sprite, 0) && cand.shot == null && cand.dying == 0) {
        util.set(offsetVector, sprite.x - cand.x, sprite.y - cand.y, 0);
        int[] v = normalVector;
        int i1 = cand.pos >> 10;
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
        util.normalize(v, v);
        util.cross(resultVector, offsetVector, normalVector);
        // the sign tells on which side of the ball the shot hit
        if (z = resultVector[2] < 0) {
          Ball b2;
          // If the ball on the hit side is already taking a shot, this candidate is skipped and
          // the search continues.
          if ((b2 = Ball.next(cand, true)) != null && b2.shot != null) {
            continue;
          }

          found = cand;
        } else {
          Ball b2;
          if ((b2 = Ball.prev(cand, true)) != null && b2.shot != null) {
            continue;
          }

          found = cand;
        }
        break;
      }
    }

    if (found != null) {
      Ball b2 = Ball.next(found, false);
      boolean forward = z;
      Shot m2 = sprite;
      Shot.attach(sprite, (Shot)null);
      m2.retargeted = false;
      m2.target = found;
      m2.startX = m2.x;
      m2.startY = m2.y;
      m2.progress = 0;
      m2.forward = forward;
      Shot.attach(m2, m2);
      sprite.speed = levelParams[3];
      // When forward is false the hit ball's id is stored, otherwise the id of the ball after it,
      // if any.
      if (!z) {
        Shot.setNeighborId(sprite, found.id);
      } else if (b2 != null) {
        Shot.setNeighborId(sprite, b2.id);
      }

      GameMIDletZUMA.playSound(9);
      Ball.unlink(sprite);
      Ball.addTo(sprite, shotList);
      return true;
    } else {
      return false;
    }
  }

  final boolean assignPathTarget(Shot sprite) {
    int d = sprite.x;
    int e = sprite.y;
    int[] pts = pathPoints;
    int count = pathPointCount;
    int a1;
    // While the shot stays near the point already recorded for this path, nothing new is recorded.
    // Once it leaves, the record is cleared.
    if ((a1 = Shot.pathHit(sprite, pathIndex)) > 0 && a1 < count) {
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

      Shot.setPathHit(sprite, pathIndex, 0);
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
          Shot.setPathHit(sprite, pathIndex, i1);
          BallList n = ballList.first;

          while (n != null) {
            Ball cand = n.ball;
            n = n.next;
            // The first ball past the sampled point gives the gap and the id, recorded at most
            // once per id. Only a new record returns true.
            if (cand.pos <= i1 << 10) {
              continue;
            }

            Ball b1;
            if ((b1 = Ball.prev(cand, false)) != null) {
              i6 = cand.pos - b1.pos;
              i7 = cand.id;
            }
            break;
          }

          if (i6 > 0) {
            int x = pathIndex;
            int id = i7;
            int i8 = i6;
            int i9 = x;
            Shot m2 = sprite;

            for (int i11 = 0; i11 < m2.hitCount; ++i11) {
              if (m2.pathHits[i11][0] == id) {
                return false;
              }
            }

            int[] is;
            (is = m2.pathHits[m2.hitCount++])[0] = id;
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
    BallList n = shotList.first;

    while (n != null) {
      Shot shot = (Shot)n.ball;
      // next is read first because updateSprite can free the shot.
      n = n.next;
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

  final Ball findNearestBall(int[] is, int[] is1, int[] is2) {
    Ball found = null;
    BallList n = ballList.first;

    while (n != null) {
      Ball cand = n.ball;
      n = n.next;
      // is2[0] is both input and output. A hit counts only above 0 and below its current value,
      // which is lowered with each better hit, so callers seed it with the maximum range.
      if (Ball.rayHit(cand, is, is1, hitDistance) && hitDistance[0] < is2[0] && hitDistance[0] > 0) {
        found = cand;
        is2[0] = hitDistance[0];
      }
    }

    return found;
  }

  public final void draw(Graphics graphics) {
    Effects effects = gameState.effects;
    Graphics g = graphics;
    int x = 0;
    // Effects go underneath, and shots are drawn over the track balls.
    effects.draw(x, g);
    BallList n1 = ballList.first;

    while (n1 != null) {
      Ball ball = n1.ball;
      n1 = n1.next;
      Ball.draw(graphics, ball, gameState.drawOffset);
    }

    BallList n2 = shotList.first;

    while (n2 != null) {
      Shot shot = (Shot)n2.ball;
      n2 = n2.next;
      Shot.draw(graphics, shot, gameState.drawOffset);
    }
  }

  public final void setPath(int[] pts, int count) {
    pathPoints = pts;
    pathPointCount = count;
    pathLength = pathPointCount << 10;
    pathEnd = pathPointCount - 1 << 10;
  }

  // positions are fixed point, 1024 per path point
  public final void placeBall(Ball ball, int c) {
    if (pathPointCount == 0) {
      return;
    }

    // pos is stored unclamped; only the point used for x and y is clamped. For example, c of 5632
    // uses point 5.
    ball.pos = c;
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
  public final void slideAlong(Ball ball, Ball other, boolean forward, int i1) {
  int i2;
  if (forward) {
    i2 = 1;
  } else {
    i2 = -1;
  }

  // The walk starts from whichever ball is further along the direction.
  int i3 = ball.pos >> 10;
  if (forward && other.pos > i3 << 10) {
    i3 = other.pos >> 10;
  } else if (!forward && other.pos < i3 << 10) {
    i3 = other.pos >> 10;
  }

  for (; i3 >= 0 && i3 < pathPointCount; i3 += i2) {
    int i4 = i3 << 1;
    other.x = pathPoints[i4];
    other.y = pathPoints[i4 + 1];
    if (!Ball.touches(ball, other, i1)) {
      break;
    }
  }

  int i4 = i3;
  Ball b3 = other;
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
    // Running off the path leaves pos at -1024 or pathLength, while x and y use the clamped end
    // point.
    b3.pos = i4 << 10;
  }

  }
}
