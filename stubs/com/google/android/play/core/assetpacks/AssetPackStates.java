package com.google.android.play.core.assetpacks;

import java.util.Map;

/** Stand-in for Play's asset delivery: the states of several packs, by name. */
public final class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = packStates;
    }

    /** The map itself, which takes puts. */
    public Map<String, AssetPackState> packStates() {
        return packStates;
    }
}
