/*
 * Models one moving, animated sprite drawn from a shared sheet. The constructor sizes its
 * rectangle from the first frame and the size setting, then asks FishGeometry for a direction, an
 * offscreen start position, a velocity and a rotation angle. Each draw moves it by that velocity,
 * steps the frame and paints the current frame rotated about its centre. start(looping) halts
 * movement, resets the frame range and after 5 seconds sets timedOut through a Handler on the
 * constructing thread's looper.
 */
package com.pelrario.fishinphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;

public class FrameSprite {

    private boolean looping = false;
    float scale = 1.5f;
    private int startFrame = -1;
    private List<Rect> frames;
    private RectF drawRect;
    public int direction;
    private float speed;
    private Handler frameHandler;
    private int frameIndex;
    private int frameCount;
    private boolean portrait;
    private PointF velocity;
    private final int sizeType;
    private float rotation;
    private boolean timedOut;

    private RectF bounds;

    public FrameSprite(List<Rect> frames, float boundsWidth, float boundsHeight, int sizeType, int startFrame, boolean portrait, float speed) {
        Handler.Callback callback = new Handler.Callback() {

            public boolean handleMessage(Message msg) {
                timedOut = true;
                return true;
            }
        };
        frameHandler = new Handler(callback);
        this.speed = speed;
        this.portrait = portrait;
        // frameCount holds startFrame until start replaces it with frames.size().
        this.frameCount = startFrame;
        this.sizeType = sizeType;
        bounds = new RectF(0, 0, boundsWidth, boundsHeight);
        this.startFrame = startFrame;
        this.frames = frames;
        drawRect = new RectF(0f, 0f, frames.get(0).width() * scale, frames.get(0).height() * scale);
        computeLayout();
        setupDefaults();
        clearDefaults();
    }

    private void setupDefaults() {

    }

    private void clearDefaults() {

    }

    private void computeLayout() {
        if (portrait) {
            direction = FishGeometry.randomBit();
        } else {
            direction = FishGeometry.randomSide();
        }

        scaleRect();

        // scaleRect must run first, because the offscreen offset and the velocity depend on the
        // final size.
        drawRect = FishGeometry.offsetOffscreen(drawRect, direction, bounds);
        velocity = FishGeometry.spawnPoint(direction, speed, drawRect, bounds);
        rotation = FishGeometry.angleOf(velocity);

        Log.e("rect", drawRect.toString());
    }

    /**
     * Height is 5, 10 or 15 percent of the bounds for sizeType 0, 1 or 2, and 10 percent
     * otherwise; width takes that value and the frame's aspect ratio sets the height. Example:
     * bounds 1000 high, sizeType 1, a 60x40 frame (90x60 after scale) gives h 100, ratio 0.667 and
     * a final 150x100.
     */
    private void scaleRect() {
        float h = 0;
        switch (sizeType) {
            case 0:
                h = this.bounds.height() * 0.05f;
                break;
            case 1:
                h = this.bounds.height() * 0.1f;
                break;
            case 2:
                h = this.bounds.height() * 0.15f;
                break;
            default:
                h = this.bounds.height() * 0.1f;
        }
        float ratio = drawRect.height() / drawRect.width();
        float w = h;
        drawRect.set(0, 0, w * scale, h * ratio * scale);
    }

    private void advance() {
        drawRect.offset(velocity.x, velocity.y);
        // Without looping the index wraps to 0 after the last frame; with looping it stays there,
        // so four frames play 0,1,2,3,0 or 0,1,2,3,3.
        if (frameIndex == frameCount - 1) {
            if (!looping) {
                frameIndex = 0;
            }
        } else {
            frameIndex++;
        }
    }

    public RectF getRect() {
        return drawRect;
    }

    public void draw(Canvas canvas, Bitmap sheet) {
        advance();
        // save and restore keep this rotation from affecting later sprites on the same canvas.
        canvas.save();
        canvas.rotate(rotation, drawRect.centerX(), drawRect.centerY());
        canvas.drawBitmap(sheet, frames.get(frameIndex), drawRect, null);
        canvas.restore();
    }

    public void start(boolean looping) {
        this.looping = looping;
        // Zero velocity keeps later draws in place while frames still advance.
        this.velocity.x = 0;
        this.velocity.y = 0;
        frameIndex = startFrame;
        frameCount = frames.size();
        frameHandler.sendEmptyMessageDelayed(0, 5000);
    }

    public float getRotation() {
        return rotation;
    }

    public boolean isLooping() {
        return looping;
    }

    public boolean isTimedOut() {
        return timedOut;
    }
}
