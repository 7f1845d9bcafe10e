package com.google.android.play.core.assetpacks.model;

/** Stand-in for Play's asset delivery: the states of an asset pack, with Play's public values. */
public final class AssetPackStatus {
    public static final int DOWNLOADING = 2;
    public static final int COMPLETED = 4;
    public static final int FAILED = 5;
    public static final int CANCELED = 6;
    public static final int WAITING_FOR_WIFI = 7;
    public static final int NOT_INSTALLED = 8;

    private AssetPackStatus() {
    }
}
