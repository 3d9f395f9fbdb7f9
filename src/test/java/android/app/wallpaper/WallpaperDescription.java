package android.app.wallpaper;

/**
 * A class of SDK 36 that SDK 35 lacks. Robolectric 4.18.1's ShadowWallpaperManager names it in its
 * methods and fails to load without it; nothing here uses it.
 */
public final class WallpaperDescription {
}
