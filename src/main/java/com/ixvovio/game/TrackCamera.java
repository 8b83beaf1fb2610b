/*
 * Keeps a camera point and an angle snapped to one of 16 steps, and places a current and a queued
 * car sprite plus shadow, wheel and marker points relative to it. Positions use fixed point with
 * 10 fractional bits and are rotated about the camera point. setPosition and setAngle rerun
 * updatePoints to move those points. advance and discardNext free sprites through game.freeBullet
 * and promote the queued one. startAnimation launches the current car along the heading, and draw
 * layers the sprites around the direction image and an optional marker.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;

public final class TrackCamera {

    /* game reference */
    GameScreen game;

    /* trigonometric lookup cache */
    private int cacheCursor = 0;
    /**
     * Integer.MIN_VALUE marks an empty slot, so a fresh cache misses for any angle but that one;
     * slot i keeps the sine in cacheValues[i] and the cosine in cacheValues[i + 4].
     */
    private int[] cacheKeys = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] cacheValues = new int[8];
    /**
     * Scratch point reused by every rotation in updatePoints, so its contents only hold right
     * after a rotatePoint call.
     */
    private int[] tmpPoint = new int[2];
    private int[][] markerRect = new int[2][2];

    /* camera anchor points (fixed-point, 10 fractional bits) */
    static int cameraX, cameraY;
    private int shadowX, shadowY;
    private int wheelX, wheelY;
    private int markerX, markerY;

    /* movement tracking */
    int prevX, prevY;
    /**
     * Set only by startAnimation.
     */
    int lookX, lookY;

    int fadeTimer;
    private int width;
    int height;

    /* active car model */
    MovingSprite carModel;
    MovingSprite nextModel;

    /* animation state */
    int phase;
    int phaseTime;
    int countdown;
    int speed;

    /** Constructor */
    public TrackCamera(GameScreen game) {
        this.game = game;
        reset();
    }

    /** Cached sin/cos lookup (4 entries, replaced round-robin) */
    public final int lookupTrig(boolean isSine, int angle) {
        // Linear search over the four keys; a hit returns the stored value without calling
        // FixedMath.
        for (int i = 0; i < 4; i++) {
            if (angle == cacheKeys[i]) {
                return cacheValues[i + (isSine ? 0 : 4)];
            }
        }

        // cache miss - compute and store
        int slot = cacheCursor;
        cacheKeys[cacheCursor] = angle;
        cacheValues[cacheCursor] = unnamed.FixedMath.sin(angle);
        cacheValues[cacheCursor + 4] = unnamed.FixedMath.cos(angle);

        cacheCursor++;
        if (cacheCursor == 4) cacheCursor = 0;

        return cacheValues[slot + (isSine ? 0 : 4)];
    }

    /** Rotate a point around the camera center using cached trig */
    private void rotatePoint(int[] point, int centerX, int centerY, int angle) {
        // Rotation in 10-bit fixed point: each offset-times-trig product is shifted right by 10 to
        // drop the scale. The cosine lookup stores both values on a miss, so the sine lookup that
        // follows always hits.
        int dx = point[0] - centerX;
        int dy = point[1] - centerY;
        int cosVal = lookupTrig(false, angle);
        int sinVal = lookupTrig(true, angle);
        int rotX = centerX + ((dx * cosVal) >> 10) + ((dy * sinVal) >> 10);
        int rotY = centerY + ((dy * cosVal) >> 10) - ((dx * sinVal) >> 10);
        point[0] = rotX;
        point[1] = rotY;
    }

    /** Reset camera state to defaults */
    public final void reset() {
        // reset anchor points
        cameraX = 0; cameraY = 0;
        shadowX = 0; wheelY = 0;
        wheelX = 0; wheelY = 0;
        markerX = 0; markerY = 0;

        // Sizes of image 1 converted to fixed point; startAnimation and draw offset from the
        // center by half of each.
        width = game.imageWidths[1] << 10;
        height = game.imageHeights[1] << 10;

        angle = 0;
        angleIndex = 0;
        fadeTimer = 0;
        countdown = 0;
        speed = 0;
        phase = 0;

        // discardNext frees the queued sprite, then advance frees the current one and promotes the
        // now-null queue, so both end up null; this needs game, which the constructor sets before
        // calling reset.
        discardNext();
    }

    /** Set camera world position */
    public final void setPosition(int cx, int cy) {
        // cameraX and cameraY are static, so this moves the camera point shared by every
        // TrackCamera; prevX and prevY keep it so startAnimation can restore it.
        cameraX = cx;
        cameraY = cy;
        prevX = cameraX;
        prevY = cameraY;
        updatePoints();
    }

    /** Discard queued next model and advance */
    public final void discardNext() {
        phase = 0;

        if (nextModel != null) {
            game.freeBullet(nextModel);
            nextModel = null;
        }

        advance();
    }

    /** Swap current car model with next */
    public final void advance() {
        if (carModel != null) {
            game.freeBullet(carModel);
        }

        carModel = nextModel;
        nextModel = null;
    }

    /** Begin car departure animation */
    final boolean startAnimation(boolean looping) {
        // Starts only from the idle phase 0 with a current car; otherwise nothing changes and
        // false is returned.
        if (phase != 0) {
            return false;
        }

        if (carModel == null) {
            return false;
        }

        phaseTime = 0;
        phase = 1;
        cameraX = prevX;
        cameraY = prevY;

        // set car velocity from speed and heading
        int heading;

        // Uses the unsnapped angle minus 90 and a negated sine, so the velocity is (speed * cos,
        // -speed * sin) >> 10.
        heading = angle - 90;
        int cosVal = unnamed.FixedMath.cos(heading);
        int sinVal = -unnamed.FixedMath.sin(heading);

        int vx = (speed * cosVal) >> 10;
        int vy = (speed * sinVal) >> 10;

        carModel.velocityX = vx;
        carModel.velocityY = vy;
        carModel.x -= ((width >> 1) * cosVal) >> 10;
        carModel.y -= ((height >> 1) * sinVal) >> 10;

        // snapshot position before departure
        prevX = cameraX;
        prevY = cameraY;

        // compute look-ahead target position
        lookX = cameraX - ((cosVal * 3746) >> 10);
        // The look-ahead point lies 3746 fixed-point units from the camera, opposite the unit
        // heading vector used for the velocity.
        lookY = cameraY - ((sinVal * 3746) >> 10);

        if (looping) {
            fadeTimer = 25;
        }

        // countdown is set on every start, fadeTimer only when looping.
        countdown = 25;

        // With phase 1 and phaseTime 0, this places the car at the yFar point rotated by the
        // snapped angle.
        updatePoints();

        return true;
    }

    /** Recompute all anchor points from current angle and camera position */
    public final void updatePoints() {
        int angle = this.angle - 90;

        // Snaps to the nearest of 16 steps of 360 / 16; 11520 and 23040 are a half step and a full
        // step in 10-bit fixed point. Example: this.angle 112 gives angle 22, fixed 11008, scaled
        // 489, index (0 + 17) % 16 = 1 and a snapped angle of 90 + 22 = 112; this.angle 100 gives
        // scaled -56, index 0 and 90.
        int fixed = (angle << 10) - 11520;
        int scaled = (fixed << 10) / 23040;

        angleIndex = ((scaled >> 10) + 17) % 16;
        // Java % keeps the dividend's sign, so this loop lifts negative results into range.
        while (angleIndex < 0) {
            angleIndex += 16;
        }
        while (angleIndex >= 16) {
            angleIndex -= 16;
        }

        // From here the local angle holds the snapped value, with integer division, and is used
        // for every rotation below except the marker's.
        angle = 90 + (angleIndex * 0x168) / 16;

        if (carModel != null) {
            // Offsets along the unrotated y axis from the camera point; yBase is also where the
            // queued sprite and wheel go, yFar where the shadow goes.
            int yBase = cameraY - 11988;
            int yNear = cameraY + 7492;
            int yFar = cameraY + 14985;
            int unrotatedY;

            if (phase == 0) {
                unrotatedY = yFar;
            } else if (phase != 2) {
                // Once phase 1 passes 0x266 (614), the method returns here and leaves the queued
                // sprite, shadow, wheel and marker at their last positions.
                if (phaseTime > 0x266) {
                    return;
                }
                // Linear move from yFar to yNear. For example, phaseTime 307 lands about halfway.
                unrotatedY = yFar + (yNear - yFar) * phaseTime / 0x266;
            } else {
                // Phase 2 treats phaseTime as a fraction of 1024, moving from yBase at 0 to yFar
                // at 1024.
                unrotatedY = yBase + ((yFar - yBase) * phaseTime >> 10);
            }

            tmpPoint[0] = cameraX;
            tmpPoint[1] = unrotatedY;
            rotatePoint(tmpPoint, cameraX, cameraY, angle);

            carModel.x = tmpPoint[0];
            carModel.y = tmpPoint[1];
        }

        if (nextModel != null) {
            int yBase = cameraY - 11988;
            tmpPoint[0] = cameraX;
            tmpPoint[1] = yBase;
            rotatePoint(tmpPoint, cameraX, cameraY, angle);

            nextModel.x = tmpPoint[0];
            nextModel.y = tmpPoint[1];
        }

        shadowX = cameraX;
        shadowY = cameraY + 14985;
        tmpPoint[0] = shadowX;
        tmpPoint[1] = shadowY;
        rotatePoint(tmpPoint, cameraX, cameraY, angle);
        shadowX = tmpPoint[0];
        shadowY = tmpPoint[1];

        wheelX = cameraX;
        wheelY = cameraY - 11988;
        tmpPoint[0] = wheelX;
        tmpPoint[1] = wheelY;
        rotatePoint(tmpPoint, cameraX, cameraY, angle);
        wheelX = tmpPoint[0];
        wheelY = tmpPoint[1];

        markerX = cameraX;
        markerY = cameraY + 51200;
        tmpPoint[0] = markerX;
        tmpPoint[1] = markerY;
        // The marker rotates by the unsnapped this.angle, so it can sit between the 16 steps the
        // image shows.
        rotatePoint(tmpPoint, cameraX, cameraY, this.angle);
        markerX = tmpPoint[0];
        markerY = tmpPoint[1];
    }

    /** Set camera angle and recompute points */
    public final void setAngle(int angle) {
        this.angle = angle;
        updatePoints();
    }

    /** Render the camera display */
    public final void draw(Graphics g, int[][] offset, boolean showMarker) {
        // Draw order sets layering: in phase 1 the current car is painted over the direction
        // image, otherwise under it; the image's top-left is the camera point minus half its size,
        // in pixels.
        if (nextModel != null) {
            MovingSprite.paint(g, nextModel, offset);
        }

        if (phase != 1 && carModel != null) {
            MovingSprite.paint(g, carModel, offset);
        }

        int drawX = (cameraX - (width >> 1)) >> 10;
        int drawY = (cameraY - (height >> 1)) >> 10;
        // angleIndex is always 0..15 after updatePoints.
        g.drawImage(game.numberImages[angleIndex], offset[0][0] + drawX, offset[0][1] + drawY, Graphics.TOP | Graphics.LEFT);

        if (phase == 1 && carModel != null) {
            MovingSprite.paint(g, carModel, offset);
        }

        if (showMarker) {
            // A 4 by 4 white square centred on the marker point, converted to pixels and shifted
            // by the first offset row.
            markerRect[0][0] = (markerX >> 10) + offset[0][0] - 2;
            markerRect[0][1] = (markerY >> 10) + offset[0][1] - 2;
            markerRect[1][0] = 4;
            markerRect[1][1] = 4;

            g.setColor(0xFFFFFF);
            g.fillRect(markerRect[0][0], markerRect[0][1],
                    markerRect[1][0], markerRect[1][1]);
        }
    }

    /**
     * Raw angle from setAngle; updatePoints snaps a local copy, while startAnimation uses it as
     * is.
     */
    int angle;
    private int angleIndex;
}
