/*
 * Unit tests for the geometry and sprite rules, run on a fixed 320 by 470 screen with a
 * four-frame, 30-pixel sprite sheet. They pin the angle convention, spawn edges and step size,
 * sprite size per setting, the hit-then-timeout life of a touched sprite, one-at-a-time removal of
 * off-screen sprites, and the spawner's cap, respawn on hit and cleanup on release.
 */
package com.pelrario.fishinphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import com.pelrario.fishinphone.utils.SelectionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the overlay and wallpaper rest on: FishGeometry, FrameSprite and AnimalSpawner. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final RectF SCREEN = new RectF(0, 0, 320, 470);
    /**
     * Four identical 30-pixel frames, so a 120 by 30 sheet holds them side by side.
     */
    private static final List<Rect> FRAMES = new ArrayList<>(Collections.nCopies(4, new Rect(0, 0, 30, 30)));

    private static FrameSprite sprite(int sizeType) {
        // Only sizeType varies between tests; the other arguments stay fixed.
        return new FrameSprite(FRAMES, SCREEN.width(), SCREEN.height(), sizeType, 3, false, 3);
    }

    private static MotionEvent touch(int action, RectF at) {
        return MotionEvent.obtain(0, 0, action, at.centerX(), at.centerY(), 0);
    }

    @Test
    public void anglesAreClockwiseFromTheRightWithYDown() {
        // With y growing downward, (0, 1) gives 90 and (0, -1) gives 270, while pointing right
        // gives 360 rather than 0; angleOf on that same vector returns 180.
        assertEquals(90, FishGeometry.angleDegrees(new PointF(0, 1)), 0.001);
        assertEquals(270, FishGeometry.angleDegrees(new PointF(0, -1)), 0.001);
        assertEquals(360, FishGeometry.angleDegrees(new PointF(1, 0)), 0.001);
        assertEquals(180, FishGeometry.angleOf(new PointF(1, 0)), 0.001);
    }

    @Test
    public void spritesStartJustOffTheirEdgeAndHeadAcross() {
        for (int side = 0; side < 4; side++) {
            RectF rect = FishGeometry.offsetOffscreen(new RectF(0, 0, 70, 70), side, SCREEN);
            PointF step = FishGeometry.spawnPoint(side, 3, rect, SCREEN);
            // For sides 0 to 3 the gap to the screen must be exactly zero: side 0 sits above the
            // top, 1 below the bottom, 2 left of the left edge, 3 right of the right edge; each
            // step must point inward.
            float[] outside = {-rect.bottom, rect.top - SCREEN.bottom, -rect.right, rect.left - SCREEN.right};
            float[] inward = {step.y, -step.y, step.x, -step.x};
            assertEquals("side " + side, 0, outside[side], 0.001);
            assertTrue("side " + side, inward[side] > 0);
        }
        // Screen height 800 and speed 4 give a divisor of 200: 1000 px take 5 px a step.
        PointF step = FishGeometry.spawnPoint(0, 4, new RectF(0, -200, 200, 0), new RectF(0, 0, 400, 800));
        assertEquals(5, step.y, 0.001);
    }

    @Test
    public void spriteSizeFollowsSizeSetting() {
        // Height is screen height times 0.05, 0.1 or 0.15 for types 0, 1 and 2, times 1.5: with
        // 470 that is 35.25, 70.5 and 105.75. Unknown type 7 falls back to medium.
        assertEquals(470 * 0.05f * 1.5f, sprite(0).getRect().height(), 0.01);
        assertEquals(470 * 0.1f * 1.5f, sprite(1).getRect().height(), 0.01);
        assertEquals(470 * 0.15f * 1.5f, sprite(2).getRect().height(), 0.01);
        assertEquals(470 * 0.1f * 1.5f, sprite(7).getRect().height(), 0.01);
    }

    @Test
    public void touchedSpriteStopsOnLastFrameAndTimesOut() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        Bitmap sheet = Bitmap.createBitmap(120, 30, Bitmap.Config.ARGB_8888);
        FrameSprite moving = sprite(1);
        // Placed well inside the screen so moving and touching happen away from the edges.
        moving.getRect().offsetTo(100, 100);
        List<FrameSprite> sprites = new ArrayList<>(Collections.singletonList(moving));
        RectF before = new RectF(moving.getRect());
        moving.draw(canvas, sheet);
        assertFalse("it moves each frame", before.equals(moving.getRect()));

        // Only ACTION_DOWN counts as a hit: a move over the sprite misses, and so does a down at
        // the corner.
        assertFalse(FishGeometry.selectAt(sprites, touch(MotionEvent.ACTION_MOVE, moving.getRect())));
        assertFalse(FishGeometry.selectAt(sprites, touch(MotionEvent.ACTION_DOWN, new RectF(0, 0, 2, 2))));
        assertTrue(FishGeometry.selectAt(sprites, touch(MotionEvent.ACTION_DOWN, moving.getRect())));
        assertTrue(moving.isLooping());
        assertFalse("a hit sprite is not hit again", FishGeometry.selectAt(sprites, touch(MotionEvent.ACTION_DOWN, moving.getRect())));
        before.set(moving.getRect());
        for (int i = 0; i < 5; i++) moving.draw(canvas, sheet);
        assertEquals("it stays put", before, moving.getRect());
        // Once hit, the sprite neither moves nor animates and holds frame index 3, the last of
        // four.
        assertEquals(3, (int) ReflectionHelpers.getField(moving, "frameIndex"));

        // A hit sprite is removed only after its timeout; idling the main looper for five seconds
        // runs that timer, then removeFinished drops it and returns true.
        assertFalse(FishGeometry.removeFinished(sprites));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(FishGeometry.removeFinished(sprites));
        assertTrue(sprites.isEmpty());
    }

    @Test
    public void spritesOffScreenAreRemovedOneAtATime() {
        FrameSprite inside = sprite(1), away1 = sprite(1), away2 = sprite(1);
        inside.getRect().offsetTo(100, 100);
        away1.getRect().offsetTo(2000, 2000);
        away2.getRect().offsetTo(-2000, 100);
        // Each call removes at most one off-screen sprite and reports whether it did: the first
        // drops away1, the second away2, the third finds none.
        List<FrameSprite> sprites = new ArrayList<>(List.of(away1, inside, away2));
        assertTrue(FishGeometry.removeNonIntersecting(SCREEN, sprites));
        assertEquals(List.of(inside, away2), sprites);
        assertTrue(FishGeometry.removeNonIntersecting(SCREEN, sprites));
        assertFalse(FishGeometry.removeNonIntersecting(SCREEN, sprites));
        assertEquals(List.of(inside), sprites);
    }

    @Test
    public void spawnerKeepsThreeSpritesCrossingAndTellsWhenOneLeaves() {
        int[] cleared = {0};
        AnimalSpawner spawner = new AnimalSpawner(false);
        spawner.setListener(new SelectionListener() {
            @Override
            public void onSelected(int hits) {
            }

            @Override
            public void onCleared() {
                cleared[0]++;
            }
        });
        // start places one sprite at once; the draw loop below shows the count climbing to a cap
        // of three.
        spawner.start(RuntimeEnvironment.getApplication(), R.drawable.green_bug, 320, 470, 3, 8, 6, 47, false);
        List<FrameSprite> sprites = ReflectionHelpers.getField(spawner, "sprites");
        assertEquals(1, sprites.size());
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        int most = 0;
        // 600 draws give sprites time to cross the screen and leave, which must raise onCleared at
        // least once while the count never passes three.
        for (int frame = 0; frame < 600; frame++) {
            spawner.draw(canvas);
            most = Math.max(most, sprites.size());
        }
        assertEquals(3, most);
        assertTrue("sprites cross and leave", cleared[0] > 0);

        FrameSprite hit = sprites.get(0);
        hit.getRect().offsetTo(100, 100);
        int count = sprites.size();
        // A hit makes onTouch return true, switches the sprite to looping and grows the list by
        // one.
        assertTrue(spawner.onTouch(touch(MotionEvent.ACTION_DOWN, hit.getRect())));
        assertTrue(hit.isLooping());
        assertEquals("a hit spawns another", count + 1, sprites.size());

        spawner.release();
        assertTrue(sprites.isEmpty());
    }

    @Test
    public void releaseEndsTheSpawnTimerAndTheSmashSound() {
        // Giving every media source a 500 ms duration lets the shadow MediaPlayer load the smash
        // sound, so there is a player to release.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        AnimalSpawner spawner = new AnimalSpawner(true);
        spawner.start(RuntimeEnvironment.getApplication(), R.drawable.green_bug, 320, 470, 3, 8, 6, 47, true);
        MediaPlayer smash = ReflectionHelpers.getField(spawner, "smashSound");
        spawner.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(smash).getState());
        // A zero next-task time means the main looper has nothing scheduled, so release cancelled
        // any pending spawn.
        assertEquals("no spawn timer left", Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
