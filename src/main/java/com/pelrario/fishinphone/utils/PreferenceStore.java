/*
 * Typed static getters and setters over one private SharedPreferences file, looked up from the
 * context on every call, so callers share state only through that file. Every setter writes a
 * single key with commit(), so a read right after a write sees the new value. Each getter supplies
 * its own default, used when the key was never written. Several keys have a getter but no setter,
 * so this class only reads them.
 */
package com.pelrario.fishinphone.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrario.fishinphone.R;

/**
 * The app's settings, kept in the preferences file named by app_name, the file BootReceiver
 * reads.
 */
public class PreferenceStore {

    /**
     * The file name comes from the app_name string resource, so renaming or localizing that string
     * points every setting at a different, empty file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private static boolean get(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    private static void put(Context context, String key, boolean value) {
        // commit() stores the value on the calling thread before returning.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    /**
     * Int and boolean overloads share a name; a key written as one type and read as the other
     * makes SharedPreferences throw ClassCastException.
     */
    private static int get(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    private static void put(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).commit();
    }

    /** Spinner position: 0 small, 1 medium, 2 large. */
    public static int getSize(Context context) {
        // Default 1, medium, when no size was ever saved.
        return get(context, "size", 1);
    }

    public static void setSize(Context context, int size) {
        put(context, "size", size);
    }

    /** Spinner position: 0 slow, 1 medium, 2 fast. */
    public static int getSpeed(Context context) {
        return get(context, "speed", 1);
    }

    public static void setSpeed(Context context, int speed) {
        put(context, "speed", speed);
    }

    public static boolean isSmash(Context context) {
        // Smash and notification default to true, unlike the animal choices, which default to
        // false.
        return get(context, "smash", true);
    }

    public static boolean isNotification(Context context) {
        return get(context, "notification", true);
    }

    /**
     * This class writes service_running but has no getter for it.
     */
    public static void setServiceRunning(Context context, boolean running) {
        put(context, "service_running", running);
    }

    public static boolean isGreenBugSelected(Context context) {
        return get(context, "green_bug", false);
    }

    public static void setGreenBugSelected(Context context, boolean selected) {
        put(context, "green_bug", selected);
    }

    public static boolean isSpriteOneSelected(Context context) {
        return get(context, "sprite_one", false);
    }

    public static void setSpriteOneSelected(Context context, boolean selected) {
        put(context, "sprite_one", selected);
    }

    public static boolean isSpriteTwoSelected(Context context) {
        return get(context, "sprite_two", false);
    }

    public static void setSpriteTwoSelected(Context context, boolean selected) {
        put(context, "sprite_two", selected);
    }

    public static boolean isFirstOtherAnimalSelected(Context context) {
        return get(context, "first_other_animal", false);
    }

    public static boolean isSecondOtherAnimalSelected(Context context) {
        return get(context, "second_other_animal", false);
    }

    /**
     * The five wallpaper animal types are separate boolean keys; types 1 and 3 have no setter
     * here.
     */
    public static boolean isWallpaperAnimalType1(Context context) {
        return get(context, "wallpaper_animal_type1", false);
    }

    public static boolean isWallpaperAnimalType2(Context context) {
        return get(context, "wallpaper_animal_type2", false);
    }

    public static void setWallpaperAnimalType2(Context context, boolean selected) {
        put(context, "wallpaper_animal_type2", selected);
    }

    public static boolean isWallpaperAnimalType3(Context context) {
        return get(context, "wallpaper_animal_type3", false);
    }

    public static boolean isWallpaperAnimalType4(Context context) {
        return get(context, "wallpaper_animal_type4", false);
    }

    public static void setWallpaperAnimalType4(Context context, boolean selected) {
        put(context, "wallpaper_animal_type4", selected);
    }

    public static boolean isWallpaperAnimalType5(Context context) {
        return get(context, "wallpaper_animal_type5", false);
    }

    public static void setWallpaperAnimalType5(Context context, boolean selected) {
        put(context, "wallpaper_animal_type5", selected);
    }

    /** Background 1 to 3. */
    public static int getBugWallpaperBackgroundNumber(Context context) {
        // Background 1 when none was chosen.
        return get(context, "wallpaper_background", 1);
    }

    public static void setBugWallpaperBackgroundNumber(Context context, int number) {
        put(context, "wallpaper_background", number);
    }

    public static int getBugWallpaperNumber(Context context) {
        // Read-only here, default 1.
        return get(context, "wallpaper_layout", 1);
    }
}
