package hk.com.prinetia.htzx;

import android.app.Activity;

/**
 * Stand-in for the game's entry activity, which is not part of this project: the launcher screen
 * opens it through the TARGET_ACTIVITY meta-data. It shows nothing.
 */
public class GameActivity extends Activity {
}
