/*
 * Runs the scripted sequences around a level (intro, path scoring, title and banner, life lost) as
 * a numbered phase machine advanced by update(delta). Each phase counts ticks in timer and fires
 * one-shot events on the update in which timer crosses a threshold. Shooter motion is scripted as
 * a queue of timed straight segments in 10-bit fixed point. On-screen text is a list of
 * one-character labels taken from the engine's pickup pool, each with its own start delay and
 * lifetime. gameState must be set before layoutStages, startStage or update are called. startStage
 * enters phase 1 and layoutStages enters phase 2, which leads through phase 7 to phase 3 or phase
 * 5.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.FixedMath;

public final class StageController {
   private GameScreen engine;
   public static Font font;
   /**
    * Level being run; reset sets it to null, so it must be assigned before the stage methods are
    * used.
    */
   LevelGame gameState;
   // each segment: [0] elapsed time (starts at -delay), [1] duration, [2..3] from, [4..5] to
   private int[][] segments = new int[20][6];
   /**
    * Number of queued segments; segmentIndex is the one currently playing, and update plays one
    * segment per call.
    */
   private int segmentCount;
   /**
    * One node per visible character; each node's int[] holds x, y, age, color, lifetime and a pool
    * index, in that order.
    */
   private ListNode2 labels = new ListNode2();
   private int segmentIndex;
   int spinStartAngle;
   /**
    * Tick at which phase 2 ends, computed by layoutStages.
    */
   private int stageEndTime;
   /**
    * Ticks elapsed in the current phase, reset on each phase change.
    */
   int timer;
   /**
    * End tick of phase 1 or phase 6. In phase 6 a value of 0 means the balls are still draining.
    */
   int stageLength;
   boolean worldComplete;
   boolean canAdvance;
   int phase;
   /**
    * Per-track ticks at which phase 1 plays its start and end sounds, filled by startStage;
    * layoutStages also writes them. Arrays of 14 cap the track count.
    */
   private int[] stageStarts = new int[14];
   private int[] stageEnds = new int[14];
   /**
    * Row 0 is the view origin and row 1 the view size, copied from viewBounds and narrowed by
    * drawMessage during the banner sweep.
    */
   private int[][] clipRect = new int[2][2];
   /**
    * Phase-3 tick at which the banner sweep starts; both the countdown and drawMessage time
    * themselves from it.
    */
   private int resultStartTime;

   public StageController(GameScreen engine) {
      this.engine = engine;
      this.reset();
   }

   /**
    * Unlike restart, this also drops gameState and the stage end time but leaves the segment queue
    * alone.
    */
   final void reset() {
      this.stageEndTime = 0;
      this.phase = 0;
      this.clearLabels();
      this.gameState = null;
   }

   private void clearLabels() {
      // The next sibling is read before the data is freed, so the walk never depends on a node
      // that has just been returned to the pool.
      ListNode2 node = this.labels.firstChild;

      while(node != null) {
         int[] data = node.values;
         node = node.nextSibling;
         this.engine.freePickupData(data);
      }

      ListNode2.reset(this.labels);
   }

   final void restart() {
      this.segmentCount = 0;
      this.clearLabels();
      this.stageLength = 0;
      this.timer = 0;
      this.spinStartAngle = 0;
      this.phase = 0;
   }

   private void addSegment(int fromX, int fromY, int toX, int toY, int duration, int delay) {
      int[] segment;
      (segment = this.segments[this.segmentCount])[0] = -delay;
      segment[2] = fromX;
      segment[3] = fromY;
      segment[4] = toX;
      segment[5] = toY;
      segment[1] = duration;
      ++this.segmentCount;
   }

   private void addText(String text, int x, int y, int color, int delay, int reserved, int lifetime) {
      int charWidth = 0;
      // x is the string's centre: half the pixel width, shifted by 9, is subtracted to find the
      // left edge. Each character is passed as the centre of its own cell, and addLabel turns that
      // back into a top-left corner. Example: "AB" with 6-pixel glyphs at x = 100 px gives a left
      // edge of 94 px; A's centre is 97 px and B's centre is 103 px.
      int left = x - (font.stringWidth(text) << 9);
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch = text.charAt(i);
         charWidth = font.charWidth(ch);
         this.addLabel(ch, left + (charWidth << 9), y, color, delay, lifetime);
         left += charWidth << 10;
      }

   }

   private void addLabel(char ch, int x, int y, int color, int delay, int lifetime) {
      int[] data;
      // When the pool is exhausted the character is silently dropped.
      if((data = this.engine.allocPickupData()) == null) {
         return;
      }

      ListNode2.insertLast(this.labels, this.engine.pickupNodes[data[5]], data);
      int height = font.getHeight();
      int width = font.charWidth(ch);
      // Age starts negative: drawLabels skips the label until age reaches 0, and update frees it
      // once age reaches lifetime. A lifetime of 0 never expires.
      data[2] = -delay;
      this.engine.charBuffer[data[5]] = ch;
      data[0] = x - (width << 9);
      data[1] = y - (height << 9);
      data[3] = color;
      data[4] = lifetime;
   }

   /**
    * Requires gameState to be set. Markers on successive paths are 50 ticks apart, and 125 more ticks
    * pass before phase 2 ends.
    */
   final void layoutStages() {
      this.restart();
      this.stageEndTime = 20;

      for(int i = 0; i < this.gameState.trackCount; ++i) {
         if(i != 0) {
            this.stageEndTime += 50;
         }

         this.stageStarts[i] = this.stageEndTime;
         BallTrack track = this.gameState.tracks[i];
         int time = this.stageEndTime;
         int pos = track.lastHitPos;
         int end = track.pathLength;
         // Places roughly 40 markers over the whole path. pathLength must be at least 40, or step
         // becomes 0 and the modulo throws ArithmeticException.
         int step = end / 40;
         int remainder;
         // Shifts pos so that end - pos is a multiple of step and the last marker lands exactly on
         // end. Example: end 4000, step 100, pos 1050 gives remainder 50, so markers fall at 1100,
         // 1200 and on up to 4000.
         if((remainder = (end - pos) % step) != 0) {
            pos += remainder;
         }

         String points = "+" + 100;
         // Marker spacing in ticks scales with zoom: a zoomScale of 1024 gives 4 ticks, and a
         // small scale such as 128 computes 0 and is clamped to 1.
         int timeStep = Math.max(1, 4 * BallTrack.gameState.zoomScale >> 10);

         for(; pos <= end; pos += step) {
            // Path positions are 10-bit fixed point; the shift passes the whole-pixel position.
            track.getPathPoint(pos >> 10, track.pathPoint);
            BallTrack.gameState.view.addParticle(track.pathPoint[0], track.pathPoint[1], time);
            BallTrack.gameState.view.addText(points);
            BallTrack.gameState.view.flushTexts(track.pathPoint[0], track.pathPoint[1], 16776960, time + 10, 100, 100);
            time += timeStep;
         }

         this.stageEndTime = time;
         this.stageEnds[i] = this.stageEndTime;
      }

      this.stageEndTime += 125;
      this.phase = 2;
      this.timer = 0;
      this.worldComplete = this.gameState.shouldAdvanceWorld();
      // True only outside stage mode, when worldComplete holds and the next world number is a
      // multiple of 3 or at least 13.
      this.canAdvance = !this.gameState.host.stageMode && this.worldComplete && ((this.gameState.worldNo + 1) % 3 == 0 || this.gameState.worldNo + 1 >= 13);
   }

   private void enterFinalPhase() {
      this.phase = 5;
      this.timer = 0;
   }

   final void startStage(boolean playIntro) {
      this.clearLabels();
      int time = 50;
      // When levelParams[28] is nonzero no aim paths are drawn and the intro is fixed at 100
      // ticks, which is then raised to the 300-tick minimum.
      if(this.gameState.levelParams[28] == 0) {
         for(int i = 0; i < this.gameState.trackCount; ++i) {
            this.stageStarts[i] = time;
            time = this.gameState.tracks[i].drawAimPath(0, time);
            this.stageEnds[i] = time;
            time += 100;
         }
      } else {
         time = 100;
      }

      if(playIntro) {
         GameMIDletZUMA.playSound(21);
      }

      this.stageLength = time;
      if(this.stageLength < 300) {
         this.stageLength = 300;
      }

      this.phase = 1;
      this.timer = 0;
      // Because a label's age starts at -delay, each text is on screen from its delay to delay
      // plus lifetime. With stageLength 300, the pending text shows from tick 60 to 270 and the
      // HUD line from tick 20 to 280.
      int lifetime = this.stageLength - 40;
      int height = font.getHeight();
      int width = font.stringWidth(this.engine.pendingText) + 3;
      int x = this.gameState.boardX - (width << 9);
      int y = this.gameState.boardY - (height << 9);
      this.addText(this.engine.pendingText, x, y, 16777215, 60, 0, lifetime - 50);
      int hudWidth = font.stringWidth(this.gameState.hudText) + 3;
      int hudX = this.gameState.boardX - (hudWidth << 9);
      // The HUD text sits one line above the pending text.
      int hudY = y - (height << 10);
      this.addText(this.gameState.hudText, hudX, hudY, 16777215, 20, 0, lifetime);
   }

   private void showStageResult() {
      this.timer = 0;
      this.phase = 7;
      if(this.gameState.lives > 0) {
         this.gameState.pendingScreen = 1;
      } else {
         this.gameState.pendingScreen = 4;
      }

   }

   private void updateCountdown(int delta) {
      // The first test fails on the previous update and the second holds now, so the burst fires
      // exactly once: on the update that crosses 50 ticks after the banner sweep begins.
      if(this.timer - delta < this.resultStartTime + 50 && this.timer >= this.resultStartTime + 50) {
         for(int i = 0; i < 100; ++i) {
            int x = GameScreen.randomInt(this.gameState.viewBounds[1][0]) << 10;
            int y = GameScreen.randomInt(this.gameState.viewBounds[1][1]) << 10;
            // The vertical velocity works out to 256 plus 0 to 409.
            this.gameState.view.addEffect(x, y, 0, 256 + (GameScreen.randomInt(5) << 10) / 10, 1, 10 + GameScreen.randomInt(100), 10 + GameScreen.randomInt(80));
         }
      }

      // The sequence hands over to the dialog and phase 5 once 425 ticks have passed after the
      // sweep start.
      if(this.timer > this.resultStartTime + 125 + 300) {
         this.engine.showingDialog = true;
         this.enterFinalPhase();
      }

   }

   final void update(int delta) {
      this.timer += delta;
      this.gameState.shooter.updatePoints();
      if(this.segmentCount != 0 && this.segmentIndex < this.segmentCount) {
         int[] segment;
         int elapsed;
         if((elapsed = (segment = this.segments[this.segmentIndex])[0] += delta) >= 0) {
            int x;
            int y;
            int ratio;
            // interpolate the shooter along the current segment (10-bit fixed point)
            if((ratio = (elapsed << 10) / segment[1]) < 1024) {
               x = ((1024 - ratio) * segment[2] >> 10) + (ratio * segment[4] >> 10);
               y = ((1024 - ratio) * segment[3] >> 10) + (ratio * segment[5] >> 10);
            } else {
               x = segment[4];
               y = segment[5];
            }

            this.gameState.shooter.setPosition(x, y);
            if(segment[0] >= segment[1]) {
               // Ticks past the segment's end carry into the next segment, so chained moves lose
               // no time. Example: a 40-tick segment with 43 elapsed starts the next segment at
               // +3, or shortens its delay by 3.
               int overflow = segment[0] - segment[1];
               ++this.segmentIndex;
               if(this.segmentIndex < this.segmentCount) {
                  this.segments[this.segmentIndex][0] += overflow;
               }
            }

            this.gameState.dirtyMask = 255;
         }
      } else {
         // With no segment queued, or every segment finished, the shooter is held at the level's
         // start point from levelHeader[2..3].
         this.gameState.shooter.setPosition(this.gameState.levelHeader[2] << 10, this.gameState.levelHeader[3] << 10);
      }

      ListNode2 labelNode = this.labels.firstChild;

      while(labelNode != null) {
         int[] data = labelNode.values;
         labelNode = labelNode.nextSibling;
         data[2] += delta;
         // A lifetime of 0 keeps the label until clearLabels runs.
         if(data[4] > 0 && data[2] >= data[4]) {
            this.engine.freePickupData(data);
         }
      }

      switch(this.phase) {
      case 1:
         if(this.timer > this.stageLength) {
            // Intro over: the level switches to state 1 with its counters, view and transition
            // reset, and the shooter speed comes from levelParams[17].
            this.gameState.state = 1;
            this.gameState.elapsedTicks = 0;
            this.gameState.frameDelta = 0;
            this.gameState.view.clearAll();
            this.gameState.transition.restart();
            this.gameState.shooter.speed = this.gameState.levelParams[17];
            this.gameState.shooter.setPosition(this.gameState.levelHeader[2] << 10, this.gameState.levelHeader[3] << 10);
            GameMIDletZUMA.playSound(3);
            this.gameState.repaintPending = true;
         } else if(this.gameState.levelParams[28] == 0) {
            // The break limits phase 1 to at most one track sound per update.
            for(int i = 0; i < this.gameState.trackCount; ++i) {
               if(this.timer - delta < this.stageStarts[i] && this.timer >= this.stageStarts[i]) {
                  GameMIDletZUMA.playSound(4);
                  break;
               }

               if(this.timer - delta < this.stageEnds[i] && this.timer >= this.stageEnds[i]) {
                  GameMIDletZUMA.playSound(20);
                  break;
               }
            }
         }
         break;
      case 2:
         if(this.timer > this.stageEndTime) {
            GameMIDletZUMA.playSound(22);
            // The score is snapshotted before the result is decided.
            this.gameState.scoreSnapshot = this.gameState.score;
            this.showStageResult();
         }
         break;
      case 3:
         this.updateCountdown(delta);
         break;
      case 4:
         // World 13 ends the run; any earlier world begins its next level.
         if(this.gameState.worldNo + 1 >= 13) {
            this.gameState.pendingScreen = 3;
         } else {
            this.gameState.beginLevel(false, false);
            this.gameState.shooter.setPosition(this.gameState.levelHeader[2] << 10, this.gameState.levelHeader[3] << 10);
         }
         break;
      case 5:
         if(this.timer - delta < 100 && this.timer >= 100) {
            this.clearLabels();
            // Captures the camera position before beginLevel runs, so the shooter stays where the
            // sequence left it.
            int returnX = TrackCamera.cameraX;
            int returnY = TrackCamera.cameraY;
            if(!this.canAdvance) {
               this.gameState.beginLevel(false, false);
            }

            this.gameState.shooter.setPosition(returnX, returnY);
            this.segmentCount = 0;
            this.segmentIndex = 0;
         }

         // Only an advancing world continues to phase 4, 300 ticks into phase 5.
         if(this.canAdvance && this.timer - delta < 300 && this.timer >= 300) {
            this.restart();
            GameMIDletZUMA.playSound(26);
            this.timer = 0;
            this.phase = 4;
            this.segmentCount = 0;
            this.segmentIndex = 0;
            this.gameState.pendingScreen = 2;
         }
         break;
      case 6:
         if(this.timer > 75 && (this.stageLength == 0 || this.stageLength - this.timer > 220)) {
            // Sparks per update grow with time and cap at 5: at tick 120 there are 2, and from
            // tick 250 on there are 5.
            int sparks = this.timer / 50;
            if(sparks > 5) {
               sparks = 5;
            }

            for(int i = 0; i < sparks; ++i) {
               int angle = GameScreen.randomInt(360);
               int speed;
               int velocityX = (speed = 1 + GameScreen.randomInt(10)) * FixedMath.sin(angle);
               int velocityY = speed * FixedMath.cos(angle);
               this.gameState.view.addEffect(TrackCamera.cameraX, TrackCamera.cameraY, velocityX, velocityY, 1, 20 + GameScreen.randomInt(30), 0);
            }
         }

         // Once stageLength is set, a sound plays 200 ticks before the end. At the end the level
         // restarts with the shooter flying in over 100 ticks from -100 px, or, with no lives
         // left, the result is shown.
         if(this.stageLength != 0) {
            if(this.timer - delta < this.stageLength - 200 && this.timer >= this.stageLength - 200) {
               if(this.gameState.lives > 0) {
                  GameMIDletZUMA.playSound(23);
               } else {
                  GameMIDletZUMA.playSound(24);
               }
            } else if(this.timer - delta < this.stageLength && this.timer >= this.stageLength) {
               if(this.gameState.lives > 0) {
                  this.gameState.beginLevel(false, true);
                  this.gameState.shooter.setPosition(-102400, -102400);
                  this.segmentCount = 0;
                  this.segmentIndex = 0;
                  this.addSegment(-102400, -102400, this.gameState.levelHeader[2] << 10, this.gameState.levelHeader[3] << 10, 100, 0);
               } else {
                  this.showStageResult();
               }
            }
         } else {
            // Drain mode: balls are pushed toward pathEnd and freed there. Only when every track
            // is empty and more than 150 ticks have passed is stageLength set, 300 ticks ahead,
            // which switches to the branch above.
            int allCleared = 1;

            for(int i = 0; i < this.gameState.trackCount; ++i) {
               BallTrack track = this.gameState.tracks[i];
               int pathEnd = track.pathEnd;
               // The walk starts at first and follows prev; the next node is read before the ball
               // can be freed.
               ListNode ballNode = track.ballList.first;

               while(ballNode != null) {
                  Vehicle ball = ballNode.item;
                  ballNode = ballNode.prev;
                  if(ball.heading >= pathEnd) {
                     int lap;
                     // A negative pullSpeed counts up to zero first, and the ball is freed on the
                     // next update.
                     if((lap = ball.pullSpeed) < 0) {
                        ball.pullSpeed = lap + delta;
                     } else {
                        BallTrack.gameEngine.freeBubble(ball);
                     }
                  } else {
                     // The ball moves pullSpeed/4 pixels per update, so it speeds up. On reaching
                     // pathEnd its pullSpeed is set to 0, so it is freed next update.
                     track.placeBall(ball, ball.heading + (ball.pullSpeed >> 2 << 10));
                     ball.pullSpeed += delta;
                     if(ball.heading >= pathEnd) {
                        ball.pullSpeed = 0;
                     }
                  }
               }

               ListNode lastNode;
               if((lastNode = track.ballList.last) != null) {
                  // The track's progress follows the last ball's position.
                  track.updateProgress(lastNode.item.heading);
               }

               if(this.gameState.tracks[i].ballList.size != 0) {
                  allCleared = 0;
               }
            }

            if(allCleared != 0 && this.timer > 150) {
               this.stageLength = this.timer + 300;
               String message;
               if(this.gameState.lives <= 0) {
                  message = Strings.gameOverText;
                  GameCanvas.commandUsed = true;
               } else if(this.gameState.lives != 1) {
                  message = "" + this.gameState.lives + Strings.livesLeftSuffix;
               } else {
                  message = Strings.lastLifeText;
               }

               // The message is centred on the board and visible from tick 110 to tick 270 after
               // this update.
               this.addText(message, this.gameState.boardX >> 1, this.gameState.boardY >> 1, 16777215, 110, 0, 160);
               // Moving the shooter to -100 px on both axes keeps it out of view.
               this.gameState.shooter.setPosition(-102400, -102400);
               GameMIDletZUMA.playSound(7);
            }
         }
         break;
      case 7:
         // A completed world spells its title in phase 3; otherwise play resumes, or phase 5 is
         // entered if the level is not playing.
         if(this.gameState.shouldAdvanceWorld()) {
            this.engine.showingDialog = false;
            this.gameState.view.clearAll();
            GameMIDletZUMA.playSound(25);
            this.timer = 0;
            this.phase = 3;
            this.segmentCount = 0;
            this.segmentIndex = 0;
            String title;
            if(this.gameState.host.stageMode) {
               title = Strings.stageNames[this.gameState.worldIndex];
            } else {
               title = Strings.levelPrefix + (this.gameState.worldNo + 1);
            }

            int height = font.getHeight();
            int titleWidth = font.stringWidth(title);
            // The title is centred on half the board width; lift is one text line plus the
            // shooter's height, and the letters are placed that far lower.
            int charX = (this.gameState.boardX >> 1) - (titleWidth << 9);
            int lift = (height << 10) + this.gameState.shooter.height;
            int charY = (this.gameState.boardY >> 2) + lift;
            int prevX = TrackCamera.cameraX;
            int prevY = TrackCamera.cameraY;
            int firstDelay = 20;
            int labelDelay = 0;
            int length = title.length();

            // the shooter flies from letter to letter, dropping each one in place
            for(int i = 0; i < length; ++i) {
               char ch = title.charAt(i);
               int charWidth = font.charWidth(ch);
               if(ch == ' ') {
                  charX += charWidth << 10;
               } else {
                  // Each letter takes two segments: 40 ticks to a midpoint one line lower, the
                  // first letter delayed by 20, then 30 ticks onto the letter. labelDelay tracks
                  // the arrival, so the first letter appears at tick 90 and each further letter 70
                  // ticks later.
                  this.addSegment(prevX, prevY, (prevX + charX) >> 1, (prevY + charY + (height << 10)) >> 1, 40, firstDelay);
                  labelDelay += firstDelay + 40;
                  firstDelay = 0;
                  this.addSegment((prevX + charX) >> 1, (prevY + charY + (height << 10)) >> 1, charX, charY, 30, 0);
                  labelDelay += 30;
                  // The label is centred in its glyph cell, lift above the point where the shooter
                  // stops.
                  this.addLabel(ch, charX + ((charWidth >> 1) << 10), charY + ((height >> 1) << 10) - lift, 16776960, labelDelay, 0);
                  int sparkCount = 0;
                  // Each letter gets at most 25/length sparks, so a 5-letter title allows 5 per
                  // letter and a title longer than 25 characters allows none. Each glyph pixel has
                  // a 1 in 50 chance of producing one.
                  int sparkLimit = 25 / length;

                  for(int row = 0; row < height; ++row) {
                     for(int col = 0; col < charWidth; ++col) {
                        if(sparkCount < sparkLimit && 0 == GameScreen.randomInt(50)) {
                           ++sparkCount;
                           this.gameState.view.addSimpleEffect(charX + (col << 10), charY - lift + (row << 10), 0, labelDelay + GameScreen.randomInt(10));
                        }
                     }
                  }

                  prevX = charX;
                  prevY = charY;
                  charX += charWidth << 10;
               }
            }

            String banner = Strings.bannerText;
            int bannerWidth = font.stringWidth(banner);
            // Three banner moves follow: 20 ticks to the banner's left end one line down, a
            // 100-tick sweep to its right end, then 30 ticks to the board centre two lines down.
            this.addSegment(prevX, prevY, (this.gameState.boardX >> 1) - ((bannerWidth >> 1) << 10), prevY + (height << 10), 20, 0);
            // The sweep starts once the first banner move ends.
            this.resultStartTime = labelDelay + 20;
            this.addSegment((this.gameState.boardX >> 1) - ((bannerWidth >> 1) << 10), prevY + (height << 10), (this.gameState.boardX >> 1) + ((bannerWidth >> 1) << 10), prevY + (height << 10), 100, 0);
            this.addSegment((this.gameState.boardX >> 1) + ((bannerWidth >> 1) << 10), prevY + (height << 10), this.gameState.boardX >> 1, prevY + (height << 1 << 10), 30, 0);
            int lineX = (this.gameState.boardX >> 1) - (bannerWidth << 9);
            int lineY = (this.gameState.boardY >> 2) + (height << 10);
            // Effect i starts about i × bannerWidth / 100 ticks after the sweep begins, in
            // left-to-right order. Example: a 60-pixel banner gives delayStep 614, so effect 50
            // starts 29 ticks in.
            int delayStep = (bannerWidth << 10) / 100;

            for(int i = 0; i < 100; ++i) {
               int effectX = lineX + ((i * bannerWidth) << 10) / 100;
               int effectVelocityY = 256 + (GameScreen.randomInt(5) << 20) / 10240;
               this.gameState.view.addEffect(effectX, lineY, 0, effectVelocityY, 0, 10 + GameScreen.randomInt(100), this.resultStartTime + ((i * delayStep) >> 10) + GameScreen.randomInt(10));
            }

            return;
         }

         if(this.gameState.isPlaying()) {
            this.gameState.beginLevel(false, false);
         } else {
            this.enterFinalPhase();
         }
         break;
      case 0:
      }

   }

   final void drawLabels(Graphics graphics) {
      ListNode2 node = this.labels.firstChild;

      while(node != null) {
         int[] data = node.values;
         node = node.nextSibling;
         // Labels whose delay has not yet run out, so their age is still negative, are skipped.
         if(data[2] >= 0) {
            // Fixed-point positions are converted to pixels and offset by the view origin.
            int x = (data[0] >> 10) + this.gameState.viewBounds[0][0];
            int y = (data[1] >> 10) + this.gameState.viewBounds[0][1];
            String text = String.valueOf(this.engine.charBuffer[data[5]]);
            graphics.setColor(data[3]);
            graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   final void drawPlayer(Graphics graphics) {
      this.gameState.shooter.draw(graphics, this.gameState.viewBounds, false);
   }

   final void drawMessage(Graphics graphics) {
      for(int i = 0; i < 2; ++i) {
         for(int k = 0; k < 2; ++k) {
            this.clipRect[i][k] = this.gameState.viewBounds[i][k];
         }
      }

      if(this.phase == 3) {
         // In phase 3 the banner is shown only from the sweep start to 450 ticks after it.
         if(this.timer < this.resultStartTime || this.timer > this.resultStartTime + 150 + 300) {
            return;
         }

         if(this.timer - this.resultStartTime < 100) {
            // For the first 100 ticks of the sweep the clip width follows the camera's pixel x, so
            // the banner is revealed as the shooter crosses it.
            this.clipRect[1][0] = TrackCamera.cameraX >> 10;
         }
      }

      String banner = Strings.bannerText;
      banner.length();
      int height = font.getHeight();
      int width = font.stringWidth(banner);
      // boardX >> 11 and boardY >> 12 are half the board width and a quarter of its height in
      // pixels, which matches where update lays the banner line.
      int x = (this.gameState.boardX >> 11) - (width >> 1) + this.gameState.viewBounds[0][0];
      int y = (this.gameState.boardY >> 12) + height + this.gameState.viewBounds[0][1];
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      graphics.setClip(this.clipRect[0][0], this.clipRect[0][1], this.clipRect[1][0], this.clipRect[1][1]);
      graphics.setColor(16776960);
      graphics.drawString(banner, x, y, Graphics.TOP | Graphics.LEFT);
      // The caller's clip is restored.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   final void onKeyEvent(int keys) {
      if((keys & 528) != 0) {
         if(this.phase == 1) {
            // Pushes timer past stageLength, so the next update ends the intro.
            this.timer = this.stageLength + 1;
         } else if(this.phase == 6 && this.stageLength > 0 && this.gameState.lives > 0) {
            // Sets timer one tick short of stageLength, so the next update crosses it and restarts
            // the level; the sound at stageLength - 200 is skipped.
            this.timer = this.stageLength - 1;
         }
      }

   }
}
