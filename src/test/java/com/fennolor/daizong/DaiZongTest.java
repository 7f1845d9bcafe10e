/*
 * Loads the native daizong library under Robolectric, then calls DaiZong's static methods with
 * fixed arguments; with no assertions, it passes unless loading or a call throws.
 */
package com.fennolor.daizong;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DaiZongTest {
    @Test
    public void theGamesCallsReachTheNativeSdk() {
        System.loadLibrary("daizong");
        DaiZong.initZLSDK();
        DaiZong.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
        DaiZong.reSetDeviceId("device", "42");
        DaiZong.reSetAdjustId("adjust", null);
    }
}
