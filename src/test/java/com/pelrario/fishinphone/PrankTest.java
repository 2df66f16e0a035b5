/*
 * Robolectric tests that drive the prank overlay end to end. They cover the setup screen saving
 * choices and starting AnimalService, and the service adding one full-screen, untouchable overlay
 * with a foreground notification. They also cover speed reaching the view, the settings screen
 * restarting a running prank, and boot restarting it only when it was running. Overlay content is
 * checked by rendering frames into a bitmap under native graphics and counting pixels of each
 * sprite sheet's exact colour.
 */
package com.pelrario.fishinphone;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.pelrario.fishinphone.service.AnimalService;
import com.pelrario.fishinphone.service.ServiceActions;
import com.pelrario.fishinphone.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 5 and 12: setting up, running, tuning and restarting the prank overlay. */
@RunWith(RobolectricTestRunner.class)
public class PrankTest {
    /**
     * Exact ARGB values compared pixel by pixel; spritePixels' counts use indexes 0, 1 and 2 in
     * this order. A pixel whose colour is changed by scaling or blending is not counted.
     */
    private static final int GREEN_BUG = 0xFF43A047, ANIMAL_1 = 0xFF6D4C41, ANIMAL_2 = 0xFF8E24AA;
    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent action(String action) {
        return new Intent(RuntimeEnvironment.getApplication(), AnimalService.class).setAction(action);
    }

    /**
     * Creates the service and delivers one start command with start id 1; later commands on the
     * same controller use ids 2 and 3.
     */
    private static ServiceController<AnimalService> startPrank() {
        return Robolectric.buildService(AnimalService.class, action(ServiceActions.startAction))
                .create().startCommand(0, 1);
    }

    private static List<View> overlays(Context service) {
        // The shadow window manager records the views added through it, which is how the overlay
        // is found.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static CustomAnimationView overlayView(AnimalService service) {
        // Runs queued main-looper tasks first, so work posted during start has happened before the
        // first added view is cast.
        shadowOf(Looper.getMainLooper()).idle();
        return (CustomAnimationView) overlays(service).get(0);
    }

    private static Bitmap drawFrames(View view, int frames) {
        // The bitmap takes the view's laid-out size; an unmeasured view would have zero width, and
        // createBitmap throws on that.
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < frames; i++) {
            // Each frame clears to transparent first, so the result holds only the last frame;
            // earlier draws only advance the sprites.
            screen.eraseColor(0);
            view.draw(new Canvas(screen));
        }
        return screen;
    }

    /** Counts the pixels of each sprite sheet's colour at least inset pixels inside the edges. */
    private static int[] spritePixels(Bitmap screen, int inset) {
        int[] counts = new int[3];
        // Inset 0 counts the whole bitmap; inset 25 skips a 25-pixel border, so on a 320 by 470
        // bitmap only x 25 to 294 and y 25 to 444 are read.
        for (int y = inset; y < screen.getHeight() - inset; y++) {
            for (int x = inset; x < screen.getWidth() - inset; x++) {
                int pixel = screen.getPixel(x, y);
                if (pixel == GREEN_BUG) counts[0]++;
                if (pixel == ANIMAL_1) counts[1]++;
                if (pixel == ANIMAL_2) counts[2]++;
            }
        }
        return counts;
    }

    /**
     * Ticks only the second sprite box and presses Start, then checks the saved values (false,
     * false, true), the start intent, the result and that a fresh screen reads the tick back.
     */
    @Test
    public void setUpSavesChoiceStartsPrankAndReturnsOk() {
        SetUpAnimalActivity setUp = Robolectric.buildActivity(SetUpAnimalActivity.class,
                new Intent(app, SetUpAnimalActivity.class)).setup().get();
        ((CheckBox) setUp.findViewById(R.id.checkbox_sprite_two)).performClick();
        // Start is found by its label text rather than by an id.
        ScreensTest.click(setUp, R.string.start);

        assertFalse(PreferenceStore.isGreenBugSelected(app));
        assertFalse(PreferenceStore.isSpriteOneSelected(app));
        assertTrue(PreferenceStore.isSpriteTwoSelected(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AnimalService.class.getName(), started.getComponent().getClassName());
        assertEquals(ServiceActions.startAction, started.getAction());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setUp).getResultCode());
        assertTrue(setUp.isFinishing());

        SetUpAnimalActivity again = Robolectric.setupActivity(SetUpAnimalActivity.class);
        assertTrue("shows the saved choice", ((CheckBox) again.findViewById(R.id.checkbox_sprite_two)).isChecked());
    }

    /**
     * Native graphics mode makes Canvas write real pixels, which the colour counts need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayShowsAllAnimalsCrossingFromTheEdges() {
        // No animal key is set, so all three read false, yet every sheet is expected on screen:
        // none chosen acts as all chosen.
        ServiceController<AnimalService> controller = startPrank();
        List<View> views = overlays(controller.get());
        assertEquals(1, views.size());
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) views.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        CustomAnimationView view = overlayView(controller.get());
        Bitmap firstFrame = drawFrames(view, 1);
        int[] first = spritePixels(firstFrame, 0);
        // First frame: each colour appears somewhere but not 25 pixels in from any edge, so
        // sprites start at the border; after 40 more frames every colour is found inside.
        int[] inside = spritePixels(firstFrame, 25);
        int[] later = spritePixels(drawFrames(view, 40), 25);
        for (int i = 0; i < 3; i++) {
            assertTrue("sprite sheet " + i + " is at the edges", first[i] > 0 && inside[i] == 0);
            assertTrue("sprite sheet " + i + " comes in", later[i] > 0);
        }

        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals(app.getString(R.string.tap_to_stop),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(AnimalPrankNotificationActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        controller.withIntent(action(ServiceActions.startAction)).startCommand(0, 2);
        assertEquals("a second start adds no second overlay", 1, overlays(controller.get()).size());

        // The stop action makes the service stop itself; the overlay list is checked after
        // destroy.
        controller.withIntent(action(ServiceActions.stopAction)).startCommand(0, 3);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        assertTrue(overlays(controller.get()).isEmpty());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void overlayShowsOnlyChosenAnimals() {
        // Only the green bug is set; the two sprite keys keep their false default, so counts 1 and
        // 2 must stay zero over 40 frames.
        PreferenceStore.setGreenBugSelected(app, true);
        int[] counts = spritePixels(drawFrames(overlayView(startPrank().get()), 40), 0);
        assertTrue(counts[0] > 0);
        assertEquals(0, counts[1]);
        assertEquals(0, counts[2]);
    }

    @Test
    public void overlayWithoutNotificationsAndRestartWithoutIntent() {
        // Writes the raw notification key, since PreferenceStore has no setter for it; mode 0 is
        // MODE_PRIVATE.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("notification", false).commit();
        ServiceController<AnimalService> controller = startPrank();
        assertNull(shadowOf(controller.get()).getLastForegroundNotification());
        // A null intent, which Android passes when it restarts a service with no pending intent,
        // must make the service stop itself.
        controller.get().onStartCommand(null, 0, 2);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void speedSetsOverlayFrameDelay() {
        // Speed positions 0, 1 and 2 map to the view's private speed field, read by reflection, as
        // 30, 20 and 10; the fastest setting has the shortest delay.
        long[] delays = {30, 20, 10};
        for (int speed = 0; speed < 3; speed++) {
            PreferenceStore.setSpeed(app, speed);
            ServiceController<AnimalService> controller = startPrank();
            assertEquals(delays[speed], (long) ReflectionHelpers.getField(overlayView(controller.get()), "speed"));
            controller.destroy();
        }
    }

    @Test
    public void settingsShowSaveAndRestartRunningPrank() {
        PreferenceStore.setSize(app, 2);
        PreferenceStore.setSpeed(app, 0);
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        Spinner size = settings.findViewById(R.id.spinner_size);
        Spinner speed = settings.findViewById(R.id.spinner_speed);
        ToggleButton toggle = settings.findViewById(R.id.toggle_on_off);
        assertEquals(2, size.getSelectedItemPosition());
        assertEquals(0, speed.getSelectedItemPosition());
        assertFalse(toggle.isChecked());

        // Each toggle click sends one service intent, start then stop, read in order from the
        // shadow's queue.
        toggle.performClick();
        assertEquals(ServiceActions.startAction, shadowOf(app).getNextStartedService().getAction());
        toggle.performClick();
        assertEquals(ServiceActions.stopAction, shadowOf(app).getNextStartedService().getAction());

        // Idling the looper lets the spinner's selection callback run before the preference is
        // read.
        speed.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PreferenceStore.getSpeed(app));
        assertNull("a stopped prank is not restarted", shadowOf(app).getNextStartedService());

        toggle.performClick();
        // Discards the start from turning the prank back on, so the next two reads are the restart
        // pair.
        shadowOf(app).getNextStartedService();
        size.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceStore.getSize(app));
        // A size change while running restarts the prank as a stop followed by a start.
        assertEquals(ServiceActions.stopAction, shadowOf(app).getNextStartedService().getAction());
        assertEquals(ServiceActions.startAction, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void settingsToggleShowsRunningPrankAndUpReturnsToMain() {
        // Listing AnimalService as running in ActivityManager is what makes the toggle show
        // checked.
        ScreensTest.markPrankRunning(app);
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        assertTrue(((ToggleButton) settings.findViewById(R.id.toggle_on_off)).isChecked());
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), ScreensTest.nextStartedClass(settings));
    }

    @Test
    public void bootRestartsPrankOnlyWhenItWasRunning() {
        // Before any start, boot starts nothing; after startPrank it sends a start action; after a
        // stop command, nothing again. The test never writes service_running itself, so the
        // service's own start and stop must record it.
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        ServiceController<AnimalService> controller = startPrank();
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(app).getNextStartedService();
        assertEquals(AnimalService.class.getName(), restarted.getComponent().getClassName());
        assertEquals(ServiceActions.startAction, restarted.getAction());

        controller.withIntent(action(ServiceActions.stopAction)).startCommand(0, 2);
        app.sendBroadcast(boot);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }
}
