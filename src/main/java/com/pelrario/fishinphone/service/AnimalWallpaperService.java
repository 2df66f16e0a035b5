/*
 * A live wallpaper that animates animal layers between a themed background and a water image. Each
 * FishEngine runs a Handler loop that repeats itself: drawFrame paints black, the theme bitmap,
 * the five AnimalSpawner layers, then the water bitmap on top, and reposts itself while animating
 * is true. A surface change stores the size and rebuilds the layers and bitmaps. Becoming visible
 * rechecks the theme and layout preferences and restarts the loop; hiding or destroying the
 * surface stops it.
 */
package com.pelrario.fishinphone.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.pelrario.fishinphone.AnimalSpawner;
import com.pelrario.fishinphone.R;
import com.pelrario.fishinphone.utils.PreferenceStore;

public class AnimalWallpaperService extends WallpaperService {
    /**
     * Held by the service rather than by the engine, so every engine reads this one field, and
     * each loadBitmaps call recycles whatever it holds.
     */
    private Bitmap backgroundBitmap;

    @Override
    public Engine onCreateEngine() {
        return new FishEngine();
    }

    private class FishEngine extends Engine {
        private final AnimalSpawner fishLayer = new AnimalSpawner();
        private final AnimalSpawner bugLayer = new AnimalSpawner();
        private final AnimalSpawner extraLayer = new AnimalSpawner();
        private final AnimalSpawner animalLayer1 = new AnimalSpawner();
        private final AnimalSpawner animalLayer2 = new AnimalSpawner();

        private final Handler handler = new Handler();

        private final Runnable frameTask = new Runnable() {
            @Override
            public void run() {
                drawFrame();
            }
        };
        /**
         * Overwritten in the constructor by the stored speed preference, which drawFrame then
         * passes as the postDelayed delay in milliseconds.
         */
        private long frameDelay = AnimalService.frameDelay;

        private boolean animating = true;
        int surfaceHeight;
        private Bitmap fishBackground;
        private int lastLayout, lastTheme;
        private int surfaceWidth;
        private RectF screenRect;

        /**
         * The first frame is posted before any surface exists; if lockCanvas returns null,
         * drawFrame only reschedules.
         */
        public FishEngine() {
            handler.post(frameTask);
            frameDelay = PreferenceStore.getSpeed(AnimalWallpaperService.this);
            loadBitmaps();
        }

        private void loadBitmaps() {
            // Old bitmaps are recycled before new ones are decoded, so only one pair stays in
            // memory.
            if (fishBackground != null && !fishBackground.isRecycled()) {
                fishBackground.recycle();
            }
            
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
             backgroundBitmap.recycle();
            }
             backgroundBitmap = BitmapFactory.decodeResource(getResources(),
                  R.drawable.bg_water);
             // Recorded so that refreshIfChanged can tell whether the theme changed. Themes 1-3
             // pick their own image, and any other value falls back to the first.
             lastTheme = PreferenceStore.getBugWallpaperBackgroundNumber(AnimalWallpaperService.this);
             switch (lastTheme) {

             case 1:
                  fishBackground = BitmapFactory.decodeResource(getResources(),
                            R.drawable.fish_bluebg1);
                  break;
             case 2:
                  fishBackground = BitmapFactory.decodeResource(getResources(),
                            R.drawable.fish_bluebg2);
                  break;
             case 3:
                  fishBackground = BitmapFactory.decodeResource(getResources(),
                            R.drawable.fish_bluebg3);
                  break;
             default:
                  fishBackground = BitmapFactory.decodeResource(getResources(),
                            R.drawable.fish_bluebg1);
                  break;
             }
        }

        /**
         * Reloads bitmaps or layers if the theme or layout changed
         */
        private void refreshIfChanged() {


            // lastTheme is set by loadBitmaps and lastLayout by resetLayers, so each reload runs
            // only when its own preference changed.
            int theme = PreferenceStore.getBugWallpaperBackgroundNumber(AnimalWallpaperService.this);
            int layout = PreferenceStore.getBugWallpaperNumber(AnimalWallpaperService.this);

            if (theme != lastTheme) {
                loadBitmaps();
            }

            if (layout != lastLayout) {
                resetLayers();
            }
        }

        /**
         * Releases every layer, then restarts only the ones the animal-type preferences select.
         * The numeric start arguments are passed as they stand. The layers need the surface size,
         * so results depend on onSurfaceChanged having run.
         */
        private void resetLayers() {
            if (fishLayer != null)
                fishLayer.release();

            if (bugLayer != null)
                bugLayer.release();

            if (extraLayer != null)
                extraLayer.release();

            if (animalLayer1 != null)
                animalLayer1.release();

            if (animalLayer2 != null)
                animalLayer2.release();
            lastLayout = PreferenceStore.getBugWallpaperNumber(AnimalWallpaperService.this);
            if (PreferenceStore.isWallpaperAnimalType2(AnimalWallpaperService.this)) {
                 bugLayer.start(AnimalWallpaperService.this, R.drawable.green_bug,
                           surfaceWidth, surfaceHeight, 3, 8, 6, 47, false);
            }
            if (PreferenceStore.isWallpaperAnimalType4(AnimalWallpaperService.this)) {
                 animalLayer1.start(AnimalWallpaperService.this, R.drawable.animal_sprite_1,
                           surfaceWidth, surfaceHeight, 6, 8, 6, 47, false);
            }
            if (PreferenceStore.isWallpaperAnimalType5(AnimalWallpaperService.this)) {
                 animalLayer2.start(AnimalWallpaperService.this, R.drawable.animal_sprite2,
                           surfaceWidth, surfaceHeight, 6, 6, 5, 29, false);
            }
            // When none of types 1-5 is selected, the bug layer and both animal layers start as a
            // default. Types 1 and 3 count in this check but start no layer here.
            if (PreferenceStore.isWallpaperAnimalType1(AnimalWallpaperService.this) ||
                 PreferenceStore.isWallpaperAnimalType2(AnimalWallpaperService.this) ||
                 PreferenceStore.isWallpaperAnimalType3(AnimalWallpaperService.this) ||
                 PreferenceStore.isWallpaperAnimalType4(AnimalWallpaperService.this) ||
                 PreferenceStore.isWallpaperAnimalType5(AnimalWallpaperService.this)) {
             } else {
                  bugLayer.start(AnimalWallpaperService.this, R.drawable.green_bug,
                            surfaceWidth, surfaceHeight, 3, 8, 6, 47, false);
                  animalLayer1.start(AnimalWallpaperService.this, R.drawable.animal_sprite_1,
                            surfaceWidth, surfaceHeight, 6, 8, 6, 47, false);
                  animalLayer2.start(AnimalWallpaperService.this, R.drawable.animal_sprite2,
                            surfaceWidth, surfaceHeight, 6, 6, 5, 29, false);
             }

        }

        private void drawFrame() {
            Canvas canvas = null;
            SurfaceHolder holder = getSurfaceHolder();

            try {
                canvas = holder.lockCanvas();

                if (canvas != null) {
                    canvas.drawColor(Color.BLACK);
                    // screenRect is null until the first onSurfaceChanged, so both backgrounds are
                    // skipped until then; the recycle checks cover bitmaps released by another
                    // call.
                    if (fishBackground != null && !fishBackground.isRecycled()
                            && screenRect != null) {
                        canvas.drawBitmap(fishBackground, null, screenRect, null);
                    }

                    if (fishLayer != null)
                        fishLayer.draw(canvas);

                    if (bugLayer != null)
                        bugLayer.draw(canvas);

                    if (extraLayer != null)
                        extraLayer.draw(canvas);

                    if (animalLayer1 != null)
                        animalLayer1.draw(canvas);

                    if (animalLayer2 != null)
                        animalLayer2.draw(canvas);

                    // Drawn last, so the water image lies over every animal layer.
                    if (backgroundBitmap != null && !backgroundBitmap.isRecycled()
                            && screenRect != null) {
                           canvas.drawBitmap(backgroundBitmap, null, screenRect, null);

                      }
                }
            } finally {
                // Running in finally, this posts the canvas even if a draw call throws, which
                // keeps the surface from staying locked.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }

            // Dropping any pending frame before reposting keeps a single chain alive. Without it,
            // a post from onVisibilityChanged would add a second chain and double the frame rate.
            handler.removeCallbacks(frameTask);
            if (animating)
                handler.postDelayed(frameTask, frameDelay);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format,
                                     int width, int height) {

            // The size is stored first because resetLayers passes it to each layer's start.
            surfaceWidth = width;
            surfaceHeight = height;


            resetLayers();

            loadBitmaps();

            screenRect = new RectF(0, 0, surfaceWidth, surfaceHeight);

            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Cleared before the callbacks are removed, so a frame already running does not post
            // again.
            animating = false;

            handler.removeCallbacks(frameTask);

            if (fishLayer != null)
                fishLayer.release();

            if (bugLayer != null)
                bugLayer.release();

            if (extraLayer != null)
                extraLayer.release();

            if (animalLayer1 != null)
                animalLayer1.release();

            if (animalLayer2 != null)
                animalLayer2.release();

            // Only the theme bitmap is recycled here; backgroundBitmap stays until the next
            // loadBitmaps.
            if (fishBackground != null && !fishBackground.isRecycled()) {
                fishBackground.recycle();
                fishBackground=null;
                System.gc();
            }
            
            System.gc();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Showing the wallpaper picks up preference changes made while it was hidden, then
            // restarts the loop.
            animating = visible;

            if (visible) {
                refreshIfChanged();
                handler.post(frameTask);
            } else {
                handler.removeCallbacks(frameTask);
            }
        }
    }
}
