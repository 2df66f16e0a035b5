// Test-only placeholder: Robolectric 4.18.1's ShadowWallpaperManager names this Android 16 class,
// which the SDK 35 jar lacks, so WallpaperManager could not be shadowed without it.
package android.app.wallpaper;

/**
 * Needs no members, because only the class name has to resolve when the shadow loads.
 */
public class WallpaperDescription {
}
