// Stand-in for the Android 16 framework class android.app.wallpaper.WallpaperDescription, which the
// Android 15 jar lacks but Robolectric's WallpaperManager shadow names in its fields and methods:
// without it any WallpaperManager use fails to load under the test host. The app never uses it.
package android.app.wallpaper;

/**
 * Has no fields or methods, unlike the framework class, which describes a wallpaper and offers a
 * builder.
 */
public final class WallpaperDescription {
}
