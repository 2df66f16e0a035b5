/*
 * Cuts a sprite-sheet bitmap into a grid of frame rectangles and keeps a list of FrameSprite
 * objects that draw from that sheet with those rectangles. start must run before draw, since it
 * sets the bounds, context and sheet that spawning and drawing use. Each draw call then prunes or
 * tops up the list and draws every sprite. In game mode a repeating Handler tick raises the speed
 * and the sprite cap while running is true. release stops the tick, frees the sound and recycles
 * the sheet.
 */
package com.pelrario.fishinphone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.pelrario.fishinphone.utils.PreferenceStore;
import com.pelrario.fishinphone.utils.SelectionListener;

import java.util.ArrayList;
import java.util.List;

public class AnimalSpawner {

    private Context context;
    private RectF screenRect;
    private List<Rect> frameRects;
    /**
     * Checked only in updateSprites; game mode starts it at 1 and each tick adds one.
     */
    private int maxSprites = 3;
    private List<FrameSprite> sprites;
    private Bitmap sheet;
    private MediaPlayer smashSound;
    private boolean soundEnabled;
    private int startFrame;
    private SelectionListener listener;
    /**
     * Read as each sprite is built, so a tick only speeds up sprites spawned after it.
     */
    private float speedFactor = 2f;
    private boolean running;
    /**
     * Holds start's gameMode and is passed to FrameSprite as its portrait argument.
     */
    private boolean autoSpawn;


    public AnimalSpawner() {
        frameRects = new ArrayList<>();
        sprites = new ArrayList<>();
        startFrame = -1;
        running = true;
    }

    public AnimalSpawner(boolean soundEnabled) {
        frameRects = new ArrayList<>();
        sprites = new ArrayList<>();
        startFrame = -1;
        running = true;
        this.soundEnabled = soundEnabled;
    }


    /**
     * Cells are added row by row, left to right: a 400x200 sheet with 4 columns and 2 rows gives
     * 100x100 cells, and index 5 is Rect(100,100,200,200). Cell edges are truncated to int.
     */
    private void splitSheet(Context context, int sheetRef, int columns, int rows) {
        sheet = BitmapFactory.decodeResource(context.getResources(), sheetRef);
        float width = (float) sheet.getWidth();
        float height = (float) sheet.getHeight();
        float colW = width / (float) columns;
        float rowH = height / (float) rows;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                Rect rect = new Rect((int) (j * colW), (int) (i * rowH), (int) (j * colW + colW), (int) (i * rowH + rowH));
                frameRects.add(rect);
            }
        }
    }

    private void refresh() {
        updateSprites();
    }

    // every 5 seconds, while running, speeds up and allows one more sprite
    private Handler timer = new Handler(new Handler.Callback() {

        // Reschedules itself even while paused, so ticks go on until release removes them; from
        // speed 2 and cap 1, two ticks give speed 4 and cap 3.
        public boolean handleMessage(Message msg) {
            if (running) {
                speedFactor++;
                adjustMaxSprites(1);
            }
            timer.sendEmptyMessageDelayed(0, 5000);
            return true;
        }
    });

    private void spawnSprite() {
        // Does nothing before start sets screenRect, or if the sheet gave no frames.
        if (screenRect != null) {
            if (frameRects != null) {
                if (frameRects.size() > 0) {
                    FrameSprite sprite = new FrameSprite(frameRects, screenRect.width(),
                            screenRect.height(), PreferenceStore.getSize(context), startFrame, autoSpawn, speedFactor);
                    sprites.add(sprite);
                }
            }
        }
    }

    public void updateSprites() {
        // On true the listener is told and nothing is spawned this frame.
        if (FishGeometry.removeNonIntersecting(screenRect, sprites)) {
            if (listener != null) {
                listener.onCleared();
            }
        } else {

            // handles clear animals
            FishGeometry.removeFinished(sprites);

            // Adds at most one sprite per call, so refilling up to the cap takes several frames.
            if (sprites.size() < maxSprites) {
                spawnSprite();
            }
        }
    }


    public void adjustMaxSprites(int amount) {
        maxSprites += amount;
    }

    public void start(Context context, int sheetRef, int screenWidth, int screenHeight, int speedFactor, int columns,
                      int rows, int startFrame, boolean gameMode) {

        this.autoSpawn = gameMode;

        if (gameMode) {
            maxSprites = 1;
            timer.sendEmptyMessageDelayed(0, 5000);
        }

        this.context = context;
        this.speedFactor = speedFactor;
        screenRect = new RectF(0, 0, screenWidth, screenHeight);
        this.startFrame = startFrame;
        splitSheet(context, sheetRef, columns, rows);
        if(PreferenceStore.isSmash(context) && this.soundEnabled) {
            smashSound = MediaPlayer.create(context, R.raw.smash);
        }
        spawnSprite();
    }


    public void draw(Canvas canvas) {
        refresh();
        for (int i = 0; i < sprites.size(); i++) {
            sprites.get(i).draw(canvas, sheet);
        }
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean onTouch(MotionEvent event) {
        synchronized (this) {
            boolean selection = FishGeometry.selectAt(sprites, event);
            if (selection) {
                if (PreferenceStore.isSmash(context) && this.soundEnabled) {
                    if (smashSound == null) {
                        smashSound = MediaPlayer.create(context, R.raw.smash);
                    }
                    smashSound.start();
                }
                // Spawns without checking maxSprites, so hits can take the list past the cap.
                spawnSprite();
                return true;
            }

        }
        return false;
    }

    public void release() {
        // Null removes every pending tick; once the sheet is recycled, draw must not run again.
        timer.removeCallbacksAndMessages(null);
        if (smashSound != null) {
            smashSound.release();
            smashSound = null;
        }
        if (sprites != null)
            sprites.clear();
        if (frameRects != null)
            frameRects.clear();
        if (sheet != null && !sheet.isRecycled())
            sheet.recycle();

        System.gc();
    }
}
