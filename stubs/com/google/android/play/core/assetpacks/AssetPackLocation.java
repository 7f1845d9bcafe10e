package com.google.android.play.core.assetpacks;

import java.io.File;

/** Stand-in for Play's asset delivery: where an installed pack's files are. */
public final class AssetPackLocation {
    /** The only storage method here: the pack is a folder of plain files. */
    public static final int STORAGE_FILES = 0;

    private final File folder;

    AssetPackLocation(File folder) {
        this.folder = folder;
    }

    public String path() {
        return folder.getPath();
    }

    public String assetsPath() {
        return new File(folder, "assets").getPath();
    }

    public int packStorageMethod() {
        return STORAGE_FILES;
    }
}
