/*
 * Static helpers for sprites that cross the screen. They place a sprite just outside an edge, pick
 * a per-step velocity toward a random point past the far side, and turn a velocity into a heading
 * in degrees. Other helpers prune a FrameSprite list, one removal per call, and start an idle
 * sprite under a touch-down. removeNonIntersecting uses the shared static Matrix and RectF as
 * scratch space, so calls to it must not overlap across threads.
 */
package com.pelrario.fishinphone;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class FishGeometry {
    /**
     * Scratch objects reused on every bounds check so no per-frame allocation happens; each use
     * resets or overwrites them first.
     */
    private static Matrix matrix = new Matrix();
    private static RectF workRect = new RectF();

    /**
     * Returns angleDegrees minus 180, so the result lies in (-180, 180]; scaling by 100 leaves the
     * angle unchanged. Example: movement (0, 1), straight down on screen, gives 90 - 180 = -90.
     */
    public static float angleOf(PointF movement) {
        return (float) angleDegrees(new PointF(movement.x * 100, movement.y * 100)) - 180f;
    }

    public static int randomSide() {
        return new Random().nextInt(4);
    }


    /**
     * Returns a per-step velocity, not a position: the distance from the sprite to a random target
     * past an edge, divided by screen.height()/speed steps for sides 0 and 1 and by
     * screen.width()/speed for sides 2 and 3. Example: screen 1080x1920, speed 4, side 0, bounds
     * 100 high with centerX 800 and bottom 100, random x 200: the divisor is 480, so out =
     * ((200-800)/480, (2020-100)/480) = (-1.25, 4). A side outside 0-3 returns (0, 0).
     */
    public static PointF spawnPoint(int side, float speed, RectF bounds, RectF screen) {
        PointF out = new PointF();
        Random random = new Random();
        switch (side) {
            case 0: {
                float x;

                // The target x falls in the half opposite the sprite: [0, centerX) when the sprite
                // is right of center, else [centerX, 2*centerX). nextInt needs a positive bound,
                // so a center below 1 px throws IllegalArgumentException.
                if (bounds.centerX() > screen.centerX()) {
                    x = random.nextInt((int) screen.centerX());

                } else {
                    x = screen.centerX() + (random.nextInt((int) screen.centerX()));
                }
                float y = screen.height() + bounds.height();

                out.x = (x - bounds.centerX()) / (screen.height() / speed);
                out.y = (y - bounds.bottom) / (screen.height() / speed);
            }
            break;

            case 1: {
                float x;

                if (bounds.centerX() > screen.centerX()) {
                    x = random.nextInt((int) screen.centerX());

                } else {
                    x = screen.centerX() + (random.nextInt((int) screen.centerX()));
                }
                float y = -bounds.height();
                out.x = (x - bounds.centerX()) / (screen.height() / speed);
                out.y = (y - bounds.bottom) / (screen.height() / speed);
            }
            break;

            case 2: {
                float x = screen.width() + bounds.width();
                float y;
                if (bounds.centerY() > screen.centerY()) {
                    y = random.nextInt((int) screen.centerY());

                } else {
                    y = screen.centerY() + (random.nextInt((int) screen.centerY()));
                }

                out.x = (x - bounds.centerX()) / (screen.width() / speed);
                out.y = (y - bounds.bottom) / (screen.width() / speed);
            }
            break;

            case 3: {
                float x = -screen.width();
                float y;
                if (bounds.centerY() > screen.centerY()) {
                    y = random.nextInt((int) screen.centerY());

                } else {
                    y = screen.centerY() + (random.nextInt((int) screen.centerY()));
                }

                out.x = (x - bounds.centerX()) / (screen.width() / speed);
                out.y = (y - bounds.bottom) / (screen.width() / speed);
            }
            break;
        }

        return out;
    }

    /**
     * Moves the given rectangle in place and returns that same instance. Sides 2 and 3 put it just
     * past the left or right edge at a random height. Sides 0 and 1 put it at a random x, with a
     * vertical offset taken from its current center. Both random draws happen for every side, so a
     * screen under 1 px in either dimension throws.
     */
    public static RectF offsetOffscreen(RectF sprite, int side, RectF screen) {
        Random random = new Random();
        int random_width = random.nextInt((int) screen.width());
        int random_height = random.nextInt((int) screen.height());
        switch (side) {
            case 0: {
                sprite.offsetTo(random_width - sprite.centerX(), -(sprite.centerX() + sprite.centerY()));
                break;
            }
            case 1: {
                sprite.offsetTo(random_width - sprite.centerX(), screen.height() + (sprite.centerX() - sprite.centerY()));
                break;
            }
            case 2: {
                sprite.offsetTo(-sprite.width(), random_height - sprite.centerY());
                break;
            }
            case 3: {
                sprite.offsetTo(screen.width(), random_height - sprite.centerY());
                break;
            }
        }
        return sprite;
    }

    /**
     * Removes at most one sprite per call: the first whose rotated bounds miss rect. The break is
     * needed because remove(i) shifts the later items down. Call it repeatedly until it returns
     * false to drop every such sprite.
     */
    public static boolean removeNonIntersecting(RectF rect, List<FrameSprite> sprites) {
        boolean changed = false;
        for (int i = 0; i < sprites.size(); i++) {
            matrix.reset();
            // mapRect stores the axis-aligned box around the rotated rect in workRect, so the test
            // uses the box that encloses the tilted sprite.
            matrix.postRotate(sprites.get(i).getRotation(), sprites.get(i).getRect().centerX(), sprites.get(i).getRect().centerY());
            matrix.mapRect(workRect, sprites.get(i).getRect());
            if (!workRect.intersects(rect.left, rect.top, rect.right, rect.bottom)) {
                sprites.remove(i);
                changed = true;
                break;
            }
        }

        return changed;
    }

    public static boolean removeFinished(List<FrameSprite> sprites) {
        boolean changed = false;
        for (int i = 0; i < sprites.size(); i++) {
            if (sprites.get(i).isTimedOut()) {
                sprites.remove(i);
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * Only ACTION_DOWN counts. It starts the first sprite whose unrotated rect holds the touch
     * point, skipping sprites that report isLooping, and returns whether one was hit.
     */
    public static boolean selectAt(List<FrameSprite> sprites, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Iterator<FrameSprite> iterator = sprites.iterator();
            while (iterator.hasNext()) {
                FrameSprite s = iterator.next();
                if (!s.isLooping() && s.getRect().contains(event.getX(), event.getY())) {
                    s.start(true);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Turns a screen vector, with y pointing down, into a clockwise angle from the positive x axis
     * in (0, 360]. Example: (0, 1) gives atan2(-1, 0) = -π/2, and its absolute value gives 90; (0,
     * -1) gives π/2, then 2π - π/2 gives 270.
     */
    public static double angleDegrees(PointF point) {
        double angle = Math.atan2(-point.y, point.x);
        if (angle < 0) {
            angle = Math.abs(angle);
        } else {
            angle = 2 * Math.PI - angle;
        }
        return Math.toDegrees(angle);
    }

    public static int randomBit() {
        return new Random().nextInt(2);
    }
}
