/*
 * Models a vehicle as a list entry with a fixed-point position and heading, chain state, combo and
 * gap scores, and a timed effect that picks its drawn frame. Static helpers take the vehicle as
 * their first argument. bindGame must run before drawing, because it supplies the shared image
 * table and view bounds. Each vehicle owns one ListNode, linked through the step methods and read
 * by getAhead and getBehind. updateCollision stores a range flag for each neighbouring pair, and
 * tick advances the effect delay, the boost timer and a 100-unit blink cycle that draw reads.
 */
package com.ixvovio.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Vehicle {

    /* list linkage */
    private ListNode node = new ListNode();

    /* identity */
    public int kind;
    public int imageRow;

    /* position (fixed-point, 10 fractional bits) */
    public int x;
    public int y;
    public int heading;
    public MovingSprite model;

    /* collision flags */
    public boolean[] flags = new boolean[2];

    /* chain state */
    public int state;
    public int pullSpeed;
    public int pushCount;
    public int pushStep;

    /* combo */
    public int combo;
    public int comboScore;

    /* effects */
    public int gapPoints;
    /**
     * [0] is the current effect, [1] the pending one and [2] the delay countdown; setGapPoints
     * writes the gap count to [3]. The value 4 marks an empty slot in [0] and [1].
     */
    public byte[] effects = new byte[4];

    private int boostTimer;
    private int animTime;

    /* shared rendering state */
    private static int[][] screenRect;
    /**
     * Set by bindGame and shared by all vehicles; drawFrame reads both.
     */
    private static Image[][] vehicleImages;
    public static int tileWidth;

    /**
     * Scroll position in pixels, subtracted after x and y are converted from fixed point in
     * drawFrame.
     */
    public static int viewX;
    public static int viewY;

    public static int tileHeight;

    public Vehicle() {
        reset(this);
    }

    public static final void bindGame(GameScreen game) {
        vehicleImages = game.tileImages;
        screenRect = game.gameState.viewBounds;
    }

    public static final void setCombo(Vehicle vehicle, int combo, int comboScore) {
        vehicle.combo = combo;
        vehicle.comboScore = comboScore;
    }

    public static final void setGapPoints(Vehicle vehicle, int points, byte gapCount) {
        vehicle.gapPoints = points;
        vehicle.effects[3] = gapCount;
    }

    public static final void reset(Vehicle vehicle) {
        ListNode listNode;
        (listNode = vehicle.node).owner = null;
        listNode.item = null;
        listNode.next = null;
        listNode.prev = null;

        // kind -1 and the value 4 in effects[0] and effects[1] mark a vehicle that is unset and
        // has no effect.
        vehicle.kind = -1;
        vehicle.x = vehicle.y = 0;
        vehicle.imageRow = 0;
        vehicle.model = null;
        vehicle.flags[0] = false;
        vehicle.pullSpeed = 0;

        vehicle.state = vehicle.pushCount = vehicle.pushStep = 0;
        vehicle.combo = vehicle.comboScore = 0;
        vehicle.flags[1] = false;
        vehicle.heading = 0;
        vehicle.effects[0] = (byte) (vehicle.effects[1] = 4);
        vehicle.boostTimer = 0;
        vehicle.effects[2] = 0;
        vehicle.gapPoints = 0;
        vehicle.effects[3] = 0;
        vehicle.animTime = 0;
    }

    public static final void setKind(Vehicle vehicle, int kind) {
        vehicle.kind = kind;
    }

    public static final void queueEffect(Vehicle vehicle, byte effect, boolean delayed) {
        // Queuing the current effect again does nothing. A delayed effect waits 100 units in
        // effects[2] before tick makes it current. An immediate one replaces the current effect
        // and drops any pending one, though a countdown already running still ends by copying
        // effects[1] into effects[0].
        if (effect == vehicle.effects[0]) {
            return;
        }
        if (delayed) {
            vehicle.effects[1] = effect;
            vehicle.effects[2] = 100;
            return;
        }
        vehicle.effects[1] = 4;
        vehicle.effects[0] = effect;
    }

    public static final void tick(Vehicle vehicle, int dt) {
        // When the delay runs out the pending effect becomes current, and any real effect, meaning
        // anything but 4, gets 2000 units of boost. When the boost expires, an empty effect is
        // queued with the same 100-unit delay. Example: with dt 20 the delay ends on the fifth
        // tick.
        if (vehicle.effects[2] > 0) {
            vehicle.effects[2] -= dt;
            if (vehicle.effects[2] <= 0) {
                vehicle.effects[0] = vehicle.effects[1];
                vehicle.effects[1] = 4;
                if (vehicle.effects[0] != 4) {
                    vehicle.boostTimer = 2000;
                }
            }
        }

        if (vehicle.boostTimer > 0) {
            vehicle.boostTimer -= dt;

            if (vehicle.boostTimer <= 0) {
                queueEffect(vehicle, (byte) 4, true);
            }
        }

        vehicle.animTime += dt;
        // Subtracting instead of zeroing keeps the leftover time; draw shows the effect frame
        // while animTime is under 50.
        if (vehicle.animTime >= 100) {
            vehicle.animTime -= 100;
        }
    }

    public static final int currentEffect(Vehicle vehicle) {
        // Returns 4 only when both the current and pending slots are empty.
        if (vehicle.effects[0] != 4) {
            return vehicle.effects[0];
        }
        return vehicle.effects[1];
    }

    public static final void stepForward(Vehicle vehicle, ListNode list) {
        ListNode.insertAfter(list, list.first, vehicle.node, vehicle);
    }

    public static final void stepBetween(Vehicle vehicle, ListNode list, Vehicle other, boolean before) {
        if (before) {
            ListNode.insertBefore(list, other.node, vehicle.node, vehicle);
            return;
        }
        ListNode.insertAfter(list, other.node, vehicle.node, vehicle);
    }

    public static final void stepBackward(Vehicle vehicle, ListNode list) {
        ListNode.insertBefore(list, list.last, vehicle.node, vehicle);
    }

    public static final Vehicle getAhead(Vehicle vehicle, boolean onlyInRange) {
        if (vehicle.node.owner == null) {
            return null;
        }
        ListNode nextNode;
        if ((nextNode = vehicle.node.next) == null) {
            return null;
        }
        Vehicle ahead = nextNode.item;
        // flags[0] of a vehicle holds updateCollision's range test against the vehicle behind it.
        // So this reads the ahead vehicle's flag and getBehind reads this vehicle's own, and each
        // describes the pair being returned.
        if (onlyInRange && !ahead.flags[0]) {
            return null;
        }
        return ahead;
    }

    public static final Vehicle getBehind(Vehicle vehicle, boolean onlyInRange) {
        if (vehicle.node.owner == null) {
            return null;
        }
        ListNode prevNode;
        if ((prevNode = vehicle.node.prev) == null) {
            return null;
        }
        Vehicle behind = prevNode.item;
        if (onlyInRange && !vehicle.flags[0]) {
            return null;
        }
        return behind;
    }

    public static final void activate(Vehicle vehicle) {
        // Moves only an idle vehicle (state 0) to state 1; any other state is kept.
        if (vehicle.state != 0) {
            return;
        }
        vehicle.state = 1;
    }

    public static final void setState(Vehicle vehicle, int state) {
        vehicle.state = state;
    }

    private static void drawFrame(Graphics g, Vehicle vehicle, int frame) {
        int tx = (vehicle.x >> 10) - Vehicle.viewX;
        int ty = (vehicle.y >> 10) - Vehicle.viewY;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT; screenRect[0] gives the screen origin of the
        // view.
        g.drawImage(vehicleImages[0 + vehicle.imageRow][frame], tx + screenRect[0][0], ty + screenRect[0][1],
                20);
    }

    public static final void draw(Graphics g, Vehicle vehicle, int[][] offset) {
        if (vehicle.state != 0) {
            // Any nonzero state draws frame 1 and ignores effects.
            drawFrame(g, vehicle, 1);
            return;
        }
        if (vehicle.effects[0] != 4) {
            // Effect 0 blinks frame 2 and effects 1 to 3 blink frames 3 to 5, each alternating
            // with frame 0 over the animTime loop; other values draw nothing.
            switch (vehicle.effects[0]) {
                case 0:
                    drawFrame(g, vehicle, vehicle.animTime < 50 ? 2 : 0);
                    return;
                case 1:
                case 2:
                case 3:
                    drawFrame(g, vehicle, vehicle.animTime < 50 ? vehicle.effects[0] + 2 : 0);
                    return;
            }
        } else {
            drawFrame(g, vehicle, 0);
            return;
        }
    }

    /** Circle overlap test; distances are scaled down by 32 before squaring to avoid overflow */
    public static final boolean isNear(Vehicle vehicle, Vehicle other, int radius) {
        int dx = other.x - vehicle.x;
        int dy = other.y - vehicle.y;
        // Addition binds before the shift, so reach is (radius + 7680) * 2. Example: radius 0
        // gives reach 15360, scaled 480, so the squared distance is tested against 230400.
        int reach = radius + 7680 << 1;
        if (Math.abs(dx) <= reach && Math.abs(dy) <= reach) {
            int sx = dx >> 5;
            int sy = dy >> 5;
            int sr = reach >> 5;
            if (sx * sx + sy * sy < sr * sr) {
                return true;
            }
            return false;
        }
        return false;
    }

    public static final boolean isInRange(Vehicle vehicle, Vehicle other, int range) {
        // Compares the alignDown values of the two headings against (range + 7680) * 2, with the
        // same precedence as isNear.
        if (Math.abs(unnamed.FixedMath.alignDown(vehicle.heading)
                - unnamed.FixedMath.alignDown(other.heading)) < range
                + 7680 << 1) {
            return true;
        }
        return false;
    }

    /** Solves the ray/circle quadratic; values are scaled down by 32 to avoid overflow */
    public static final boolean intersectRay(Vehicle vehicle, int origin[], int direction[], int result[]) {
        // 57600 is 240 squared, and 240 is 7680 >> 5, so c is the squared offset minus that radius
        // squared, scaled down once more by 32.
        int ox = origin[0] - vehicle.x >> 5;
        int oy = origin[1] - vehicle.y >> 5;
        int dx = direction[0] >> 5;
        int dy = direction[1] >> 5;

        int a = dx * dx + dy * dy;
        int b = dx * ox + dy * oy << 1;
        int scaledB = b >> 5;
        int c = ox * ox + oy * oy - 57600 >> 5;

        // Both terms carry an extra 1/1024, so disc is about (b * b - 4 * a * c) / 1024, and
        // sqrt(disc) << 5 restores the scale for the smaller root.
        int disc = scaledB * scaledB - ((a >> 5) * c << 2);
        if (disc < 0) {
            return false;
        }

        // result[0] gets the nearer crossing as a multiple of direction in 10-bit fixed point; on
        // false it is left untouched. A direction that shifts to 0 on both axes makes a zero, and
        // the division throws ArithmeticException.
        result[0] = (-b - (unnamed.FixedMath.sqrt(disc) << 5) << 10) / (a << 1);
        return true;
    }

    public static final void updateCollision(Vehicle vehicle, int range) {
        Vehicle ahead = getAhead(vehicle, false);
        Vehicle behind = getBehind(vehicle, false);
        if (ahead != null) {
            // With no vehicle behind, this vehicle's flag is cleared instead of tested.
            ahead.flags[0] = isInRange(ahead, vehicle, range);
        }
        if (behind != null) {
            vehicle.flags[0] = isInRange(behind, vehicle, range);
        } else {
            vehicle.flags[0] = false;
        }
    }

    public static final void clearAheadFlag(Vehicle vehicle, boolean flag) {
        Vehicle ahead;
        if ((ahead = getAhead(vehicle, false)) != null) {
            // Clearing the ahead vehicle's flag makes getAhead with onlyInRange return null from
            // this vehicle until updateCollision runs again.
            ahead.flags[0] = false;
        }
    }

    public static final void resetNode(Vehicle vehicle) {
        ListNode.unlink(vehicle.node);
    }

    public static final void setModel(Vehicle vehicle, MovingSprite model) {
        vehicle.model = model;
    }
}
