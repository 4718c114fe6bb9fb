// Works around the host: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which SDK 35 lacks,
// and WallpaperManager fails with NoClassDefFoundError without it. Nothing uses it.
package android.app.wallpaper;

/**
 * Must keep this package and name for the class lookup to resolve.
 */
public class WallpaperDescription {
}
