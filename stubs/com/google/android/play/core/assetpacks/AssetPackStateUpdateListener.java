package com.google.android.play.core.assetpacks;

/** Stand-in for Play's asset delivery: told each new state of a pack being fetched. */
public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
