/*
 * Moves a sprite in one of two ways. Without a target it drifts by its per-step velocity. With a
 * target and state 0, it walks a straight line from its start point to its end point, driven by a
 * progress counter that runs from 0 to 1024. The constructor runs reset to put the sprite into its
 * idle defaults. step advances one tick, and paint draws the sprite through Vehicle.draw.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;

public final class MovingSprite extends Vehicle {
   int velocityX;
   int velocityY;
   Vehicle target;
   boolean reverse;
   boolean looping;
   int startX;
   int startY;
   int endX;
   int endY;
   /**
    * Fraction of the start-to-end line covered, in 10-bit fixed point (0 to 1024), as used by
    * step.
    */
   int progress;
   int speed;
   /**
    * Each row starts with an id in column 0, which clearSlot matches; only the first slotCount
    * rows are searched.
    */
   int[][] slots = new int[4][3];
   int slotCount;
   private int[] values = new int[14];

   public MovingSprite() {
      reset(this);
   }

   public static final void reset(MovingSprite sprite) {
      Vehicle.reset(sprite);
      sprite.velocityX = 0;
      sprite.velocityY = 0;
      // Runs before target is nulled, because attachTo reaches the old target's model only while
      // target is still set.
      attachTo(sprite, null);
      sprite.target = null;
      sprite.progress = 0;
      // At the default speed of 51 the line is finished on the 21st step: 20 × 51 = 1020, and the
      // next step is capped at 1024.
      sprite.speed = 51;
      sprite.slotCount = 0;

      for(int i = 0; i < 14; ++i) {
         sprite.values[i] = 0;
      }

   }

   public static final void setValue(MovingSprite sprite, int index, int value) {
      sprite.values[index] = value;
   }

   public static final int getValue(MovingSprite sprite, int index) {
      return sprite.values[index];
   }

   /**
    * Matching rows are blanked to -1/-1/0 in place, so slotCount does not shrink and a duplicate
    * id clears every row that has it.
    */
   public static final void clearSlot(MovingSprite sprite, int id) {
      for(int i = 0; i < sprite.slotCount; ++i) {
         if(sprite.slots[i][0] == id) {
            sprite.slots[i][0] = -1;
            sprite.slots[i][1] = -1;
            sprite.slots[i][2] = 0;
         }
      }

   }

   /**
    * Returns the target, or the vehicle behind it when reverse is set, and only if isNear with
    * tolerance 0 holds; otherwise it returns null.
    */
   public static final Vehicle findTarget(MovingSprite sprite) {
      Vehicle found;
      if((found = sprite.target) == null) {
         return null;
      } else {
         if(sprite.reverse) {
            found = Vehicle.getBehind(found, false);
         }

         return found != null && Vehicle.isNear(found, sprite, 0)?found:null;
      }
   }

   public static final void attachTo(MovingSprite sprite, MovingSprite model) {
      if(sprite.target != null) {
         Vehicle.setModel(sprite.target, model);
      }

   }

   public static final void step(MovingSprite sprite) {
      if(sprite.target == null) {
         sprite.x += sprite.velocityX;
         sprite.y += sprite.velocityY;
      } else if(sprite.state == 0) {
         sprite.progress += sprite.speed;
         if(sprite.progress > 1024) {
            sprite.progress = 1024;
         }

         // progress is 10-bit fixed point between start and end
         sprite.x = sprite.startX + (sprite.progress * (sprite.endX - sprite.startX) >> 10);
         sprite.y = sprite.startY + (sprite.progress * (sprite.endY - sprite.startY) >> 10);
      }

   }

   public static final void paint(Graphics graphics, MovingSprite sprite, int[][] bounds) {
      int heading = sprite.heading;
      // Vehicle.draw sees a heading of 0, and the stored heading is restored right after the call.
      sprite.heading = 0;
      Vehicle.draw(graphics, sprite, bounds);
      sprite.heading = heading;
   }
}
