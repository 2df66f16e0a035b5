/*
 * Builds the live wallpaper engine on a 320 by 470 surface and reads the draw history that the
 * legacy canvas shadow records, checking layer order and which sprites appear. Frames are produced
 * by idling the paused main looper for 100 ms at a time. Preference values written before the
 * engine is built choose the animals and the background, and visibility and surface callbacks turn
 * drawing off and on.
 */
package com.pelrario.fishinphone;

import android.app.Application;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.pelrario.fishinphone.service.AnimalWallpaperService;
import com.pelrario.fishinphone.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: the live wallpaper's engine draws its layers each frame. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class WallpaperServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static WallpaperService.Engine engine() {
        WallpaperService service = Robolectric.setupService(AnimalWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        // Sets the platform Engine's private drawing flag by reflection before the surface size is
        // reported.
        ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
        engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, 320, 470);
        // Runs the work already posted so later frame counts start from a settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return engine;
    }

    /** Runs the frames due in the next 100 ms and returns what each drew, in order. */
    private static String[] frames(WallpaperService.Engine engine) {
        SurfaceHolder holder = engine.getSurfaceHolder();
        // The surface's shadow holds the canvas whose legacy shadow keeps a text history of draw
        // calls.
        ShadowLegacyCanvas canvas = Shadow.extract(ReflectionHelpers.<Canvas>getField(Shadow.extract(holder.getSurface()), "canvas"));
        // Clears earlier history so only the next 100 ms are described.
        canvas.resetCanvasHistory();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Each frame starts with a draw color call, so splitting on it yields one piece per frame;
        // the text before the first one is dropped.
        String[] frames = canvas.getDescription().split("draw color");
        return Arrays.copyOfRange(frames, 1, frames.length);
    }

    /** Checks each frame draws the background, then sprites, then the water, and returns them all. */
    private static String layered(String[] frames, String background) {
        // At least two frames must be drawn in the 100 ms window.
        assertTrue(frames.length > 1);
        for (String frame : frames) {
            String[] bitmaps = frame.split("\n");
            // bitmaps[0] is the rest of the draw color line, so the first bitmap is at index 1;
            // the trailing space keeps fish_bluebg1 from matching fish_bluebg10.
            assertTrue(bitmaps[1].contains("drawable/" + background + " "));
            assertTrue(bitmaps[bitmaps.length - 1].contains("drawable/bg_water "));
        }
        return String.join("", frames);
    }

    @Test
    public void drawsBackgroundAllAnimalsAndWaterEachFrame() {
        // With no preferences set, the background is fish_bluebg1 and each of the three sprites
        // appears in some frame.
        String drawn = layered(frames(engine()), "fish_bluebg1");
        assertTrue(drawn.contains("drawable/green_bug "));
        assertTrue(drawn.contains("drawable/animal_sprite_1 "));
        assertTrue(drawn.contains("drawable/animal_sprite2 "));
    }

    @Test
    public void drawsOnlyChosenAnimalsAndReloadsChangedBackground() {
        // Choosing type 5 leaves only animal_sprite2 drawn, and background number 2 selects
        // fish_bluebg2.
        PreferenceStore.setWallpaperAnimalType5(app, true);
        PreferenceStore.setBugWallpaperBackgroundNumber(app, 2);
        WallpaperService.Engine engine = engine();
        String drawn = layered(frames(engine), "fish_bluebg2");
        assertTrue(drawn.contains("drawable/animal_sprite2 "));
        assertFalse(drawn.contains("drawable/green_bug "));
        assertFalse(drawn.contains("drawable/animal_sprite_1 "));

        engine.onVisibilityChanged(false);
        assertEquals("hidden, it stops drawing", 0, frames(engine).length);
        PreferenceStore.setBugWallpaperBackgroundNumber(app, 3);
        // A background changed while hidden must be drawn once the engine is visible again.
        engine.onVisibilityChanged(true);
        layered(frames(engine), "fish_bluebg3");

        engine.onSurfaceDestroyed(engine.getSurfaceHolder());
        // After the surface is destroyed, 100 ms of looper time produces no frame.
        assertEquals("destroyed, it stops drawing", 0, frames(engine).length);
    }
}
