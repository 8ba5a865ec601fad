package com.pelranor.stubs;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's wallpaper service under Robolectric (named in robolectric.properties).
 * Robolectric 4.18.1's own wallpaper shadow refers to a class that SDK 35 lacks, so this one takes
 * its place: no live wallpaper is set.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManagerStandIn {
    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }
}
