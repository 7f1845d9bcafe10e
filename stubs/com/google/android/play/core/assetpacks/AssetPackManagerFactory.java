package com.google.android.play.core.assetpacks;

import android.content.Context;

/**
 * Stand-in for Play's asset delivery: the packs live in the folder that the system property
 * assetpacks.dir names, DIR/server/PACK on the store's side and DIR/installed/PACK on the device.
 */
public final class AssetPackManagerFactory {
    private AssetPackManagerFactory() {
    }

    public static AssetPackManager getInstance(Context context) {
        return new AssetPackManager(context, System.getProperty("assetpacks.dir"));
    }
}
