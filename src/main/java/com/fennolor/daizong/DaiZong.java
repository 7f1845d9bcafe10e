/*
 * Declares four static native methods with no Java body, so each call runs in native code.
 */
package com.fennolor.daizong;

import android.app.Activity;

public class DaiZong {
    public static native void initZLSDK();
    public static native void setActivity(Activity activity);
    public static native void reSetDeviceId(String s, String s2);
    public static native void reSetAdjustId(String s, String s2);
}
