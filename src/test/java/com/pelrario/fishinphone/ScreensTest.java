/*
 * Robolectric tests that open each screen and check where its buttons, Up and result handling
 * lead, using static helpers that PrankTest also calls. withText walks the view tree depth-first
 * for a TextView with an exact string, so buttons are pressed by their visible label.
 * nextStartedClass pops the next started activity, so each call sees the next intent in order.
 * markPrankRunning fakes a running AnimalService through ActivityManager's service list.
 */
package com.pelrario.fishinphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelrario.fishinphone.service.AnimalService;
import com.pelrario.fishinphone.service.AnimalWallpaperService;
import com.pelrario.fishinphone.service.ServiceActions;
import com.pelrario.fishinphone.talkingfish.StarterActivity;
import com.pelrario.fishinphone.utils.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 6, 7 and 8: the screens, opened from their callers' intents. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Finds the view showing the given string resource, searching from root. */
    static View withText(View root, int resId) {
        // Compares the full resolved string against the view's current text, so a label differing
        // in case or spacing is not found.
        if (root instanceof TextView && root.getContext().getString(resId)
                .equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), resId);
                // First match in child order wins, so with duplicate labels the earliest is
                // returned; null when nothing matches.
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int resId) {
        // If no view shows the label, withText returns null and this throws NullPointerException,
        // failing the test at the click.
        withText(activity.getWindow().getDecorView(), resId).performClick();
    }

    static String nextStartedClass(Activity activity) {
        // Consumes the intent, so two calls read two successive starts; with none queued this
        // throws.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Lists AnimalService among the running services, as the screens ask ActivityManager. */
    static void markPrankRunning(Context app) {
        // Only the service component is filled in; the other fields keep their defaults.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, AnimalService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
    }

    @Test
    public void mainOpensPrankSettingsAndHelp() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("Fish in Phone", main.getActionBar().getTitle());
        // Each click is followed at once by reading the next started activity, keeping the queue
        // in step.
        click(main, R.string.prank);
        assertEquals(AnimalPrankNotificationActivity.class.getName(), nextStartedClass(main));
        click(main, R.string.settings);
        assertEquals(SettingActivity.class.getName(), nextStartedClass(main));
        click(main, R.string.help);
        assertEquals(HelpActivity.class.getName(), nextStartedClass(main));
    }

    @Test
    public void prankScreenStopsRunningPrankAndOpensItsScreens() {
        // With the prank marked running, just opening the prank screen sends AnimalService a stop
        // action.
        markPrankRunning(app);

        AnimalPrankNotificationActivity prank = Robolectric.setupActivity(AnimalPrankNotificationActivity.class);
        assertEquals(app.getString(R.string.title_bug_in_phone_prank), prank.getActionBar().getTitle());
        assertEquals(ServiceActions.stopAction, shadowOf(app).getNextStartedService().getAction());

        ShadowActivity shadow = shadowOf(prank);
        click(prank, R.string.smash);
        assertEquals(SetUpAnimalActivity.class.getName(), nextStartedClass(prank));
        click(prank, R.string.wallpaper);
        assertEquals(WallpaperActivity.class.getName(), nextStartedClass(prank));
        click(prank, R.string.talking_fish);
        assertEquals(StarterActivity.class.getName(), nextStartedClass(prank));

        // This button starts setup for a result with request code 500; only RESULT_OK from setup
        // finishes the prank screen, while RESULT_CANCELED leaves it open.
        prank.findViewById(R.id.startAnimalAnnimationButton).performClick();
        ShadowActivity.IntentForResult setUp = shadow.getNextStartedActivityForResult();
        assertEquals(500, setUp.requestCode);
        assertEquals(SetUpAnimalActivity.class.getName(), setUp.intent.getComponent().getClassName());
        shadow.receiveResult(setUp.intent, Activity.RESULT_CANCELED, null);
        assertFalse(prank.isFinishing());
        shadow.receiveResult(setUp.intent, Activity.RESULT_OK, null);
        assertTrue(prank.isFinishing());
    }

    @Test
    public void prankScreenUpOpensMainAndBackCloses() {
        AnimalPrankNotificationActivity prank = Robolectric.setupActivity(AnimalPrankNotificationActivity.class);
        // Without a running service, opening the prank screen sends no stop.
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(prank).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextStartedClass(prank));
        assertTrue(prank.isFinishing());

        AnimalPrankNotificationActivity other = Robolectric.setupActivity(AnimalPrankNotificationActivity.class);
        // Back simply finishes the prank screen.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void prankScreenPermissionResults() {
        AnimalPrankNotificationActivity prank = Robolectric.setupActivity(AnimalPrankNotificationActivity.class);
        View layout = prank.findViewById(R.id.LinearLayout1);

        // Request code 300 with a grant shows a short Snackbar, gone after five seconds of looper
        // time.
        prank.onRequestPermissionsResult(300, new String[0], new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(withText(layout, R.string.permision_available_rw));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull("a short Snackbar goes by itself", withText(layout, R.string.permision_available_rw));

        prank.onRequestPermissionsResult(300, new String[0], new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull("an indefinite Snackbar stays", withText(layout, R.string.permissions_not_granted_rw));
        // The Snackbar's action opens this app's details page in system settings and dismisses the
        // bar.
        withText(layout, R.string.goToPermissionSetting).performClick();
        Intent settings = shadowOf(prank).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        assertNull(withText(layout, R.string.permissions_not_granted_rw));

        // An empty results array, which Android delivers when a request is interrupted, is handled
        // like a denial.
        prank.onRequestPermissionsResult(300, new String[0], new int[0]);
        assertNotNull("no result counts as refused", withText(layout, R.string.permissions_not_granted_rw));

        // Request code 400 checks the overlay permission: without it nothing starts, with it the
        // setup screen opens.
        ShadowSettings.setCanDrawOverlays(false);
        prank.onRequestPermissionsResult(400, new String[0], new int[0]);
        assertNull(shadowOf(prank).getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        prank.onRequestPermissionsResult(400, new String[0], new int[0]);
        assertEquals(SetUpAnimalActivity.class.getName(), nextStartedClass(prank));
    }

    @Test
    public void helpShowsTextAndUpReturnsToMain() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        // The help text must sit in a single TextView whose text equals the resource exactly.
        assertNotNull(withText(help.getWindow().getDecorView(), R.string.help_text));
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextStartedClass(help));
        assertTrue(help.isFinishing());
    }

    @Test
    public void wallpaperScreenSetsLiveWallpaperAndOpensSettings() {
        WallpaperActivity screen = Robolectric.setupActivity(WallpaperActivity.class);

        click(screen, R.string.set_wallpaper);
        Intent changer = shadowOf(screen).getNextStartedActivity();
        // Setting the wallpaper goes through the system live-wallpaper chooser, preselecting
        // AnimalWallpaperService by its component extra.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, changer.getAction());
        assertEquals(new ComponentName(app, AnimalWallpaperService.class),
                changer.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        click(screen, R.string.settings);
        assertEquals(WallpaperSettingActivity.class.getName(), nextStartedClass(screen));
    }

    @Test
    public void wallpaperSettingsShowToggleAndSave() {
        // Saved type 2 and background 2 must show on open as a ticked box and radio button 2.
        PreferenceStore.setWallpaperAnimalType2(app, true);
        PreferenceStore.setBugWallpaperBackgroundNumber(app, 2);
        WallpaperSettingActivity screen = Robolectric.setupActivity(WallpaperSettingActivity.class);
        CheckBox bug = screen.findViewById(R.id.checkbox_animal_type2);
        CheckBox animal1 = screen.findViewById(R.id.checkbox_animal_type4);
        CheckBox animal2 = screen.findViewById(R.id.checkbox_animal_type5);
        assertTrue(bug.isChecked());
        assertFalse(animal1.isChecked());
        assertTrue(((RadioButton) screen.findViewById(R.id.radio2)).isChecked());

        // Tapping an animal's image flips its checkbox as tapping the box does: type 2 goes off
        // and type 4 on.
        screen.findViewById(R.id.imageview_animal_type2).performClick();
        screen.findViewById(R.id.imageview_animal_type4).performClick();
        animal2.performClick();
        assertFalse(bug.isChecked());
        assertTrue(animal1.isChecked());
        assertTrue(animal2.isChecked());
        ((RadioButton) screen.findViewById(R.id.radio3)).performClick();
        // Save writes every box and the radio choice, then finishes.
        click(screen, R.string.save);

        assertTrue(screen.isFinishing());
        assertFalse(PreferenceStore.isWallpaperAnimalType2(app));
        assertTrue(PreferenceStore.isWallpaperAnimalType4(app));
        assertTrue(PreferenceStore.isWallpaperAnimalType5(app));
        assertEquals(3, PreferenceStore.getBugWallpaperBackgroundNumber(app));
    }

    @Test
    public void wallpaperSettingsRefuseToSaveNoAnimal() {
        WallpaperSettingActivity screen = Robolectric.setupActivity(WallpaperSettingActivity.class);
        // With nothing saved, radio 1 is checked, matching the default background of 1, and no
        // animal box is ticked, so save is refused with a toast and the screen stays open.
        assertTrue("background 1 unless set", ((RadioButton) screen.findViewById(R.id.radio1)).isChecked());
        click(screen, R.string.save);
        assertEquals(app.getString(R.string.option_select_alert), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // Up finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue("Up goes back", screen.isFinishing());
    }
}
