/*
 * Replaces WallpaperManager.getDrawable under Robolectric, so the lock-screen crop works on fixed
 * dimensions.
 */
package com.brinevex.cheways;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's wallpaper, the host's part: a 2160x1920 bitmap made in code. */
@Implements(WallpaperManager.class)
public class ShadowWallpaper {
    @Implementation
    protected Drawable getDrawable() {
        // A new bitmap on every call; its 2160 width is the cap that the crop test expects.
        Bitmap bitmap = Bitmap.createBitmap(2160, 1920, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        return new BitmapDrawable(null, bitmap);
    }
}
