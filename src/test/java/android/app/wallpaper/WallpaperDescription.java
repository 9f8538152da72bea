package android.app.wallpaper;

/**
 * Robolectric 4.18.1's wallpaper shadow names this SDK 36 class, which the SDK 35 android-all jar
 * lacks; an empty one on the test class path lets WallpaperManager (Theme.init) load.
 */
public final class WallpaperDescription implements android.os.Parcelable {
    public int describeContents() { return 0; }
    public void writeToParcel(android.os.Parcel p, int f) {}
}
