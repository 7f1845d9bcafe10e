/*
 * A manual harness rather than a check: it asserts nothing and prints only what is present,
 * including any showing dialog, the latest toast and the next started activity.
 */
package com.fennolor.paddownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches MainActivity as the phone's launcher would, on Wi-Fi, lets the main looper
 * run until nothing is left to do, and prints what the screen shows. Run it with
 * mvn -q test -Dtest=Launch -Dassetpacks.dir=DIR
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the activity is built, so its setup already sees a connected Wi-Fi network.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, MainActivity.class);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        print("state", activity.findViewById(R.id.text_state));
        print("size", activity.findViewById(R.id.text_progress));
        print("button", activity.findViewById(R.id.btn_action));
        // The latest dialog may already be dismissed, so it is printed only while it still shows.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        // getNextStartedActivity removes the intent from Robolectric's record of started
        // activities; null means the screen started nothing.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            System.out.println("started: " + started.getComponent().getClassName());
        }
    }

    /**
     * Takes Object so that a view findViewById did not find, which is null, is skipped; a view
     * that is present must be a TextView or the cast throws.
     */
    private static void print(String label, Object view) {
        if (view != null) {
            System.out.println(label + ": " + ((TextView) view).getText());
        }
    }
}
