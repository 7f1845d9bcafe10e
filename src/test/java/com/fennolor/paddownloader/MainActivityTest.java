package com.fennolor.paddownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Random;

import hk.com.prinetia.htzx.GameActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Two and a half steps of the Play stand-in's copy. */
    private static final int PACK_SIZE = 5 * 512 * 1024;

    /**
     * A fresh root for each test, deleted afterwards, so packs and installed copies never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        System.setProperty("assetpacks.dir", folder.getRoot().getPath());
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // System properties outlive a test in the same JVM; left set, the next run would point at
        // a deleted folder.
        System.clearProperty("assetpacks.dir");
    }

    @Test
    public void opensGameAtOnceWithoutTheInstallTimePack() throws IOException {
        pack("server", "asset_res");
        assertGameOpened(launch().setup().get());
    }

    @Test
    public void opensGameAtOnceWhenEveryPackIsInstalled() throws IOException {
        pack("installed", "asset_main");
        pack("installed", "asset_res");
        assertGameOpened(launch().setup().get());
    }

    @Test
    public void downloadsThePacksThenTheButtonOpensTheGame() throws IOException {
        pack("installed", "asset_main");
        File server = pack("server", "asset_res");
        // Only create(), so later lifecycle calls are held back and the looper can be stepped one
        // task at a time.
        ActivityController<MainActivity> controller = launch().create();
        MainActivity activity = controller.get();
        // Each runOneTask runs one queued main-looper task; after the second, one 1 MiB copy step
        // has run.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertScreen(activity, "Downloading game resources…", "0MB/2MB", "Please wait");
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertScreen(activity, "Downloading game resources…", "1MB/2MB", "Please wait");
        // PACK_SIZE is 2,621,440 bytes, so one 1,048,576-byte step is 40%; the 2.5 MiB total is
        // shown as 2MB.
        assertEquals(40, ((ProgressBar) activity.findViewById(R.id.progress_download)).getProgress());

        activity.findViewById(R.id.btn_action).performClick();
        assertEquals("Downloading", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        controller.start().resume().visible();
        assertScreen(activity, "Download complete", "2MB/2MB", "Start game");
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_download)).getProgress());
        // Files.mismatch gives -1 only for identical files, so this proves a byte-for-byte copy.
        assertTrue(Files.mismatch(new File(server, "assets/data.bin").toPath(),
                new File(folder.getRoot(), "installed/asset_res/assets/data.bin").toPath()) < 0);

        activity.findViewById(R.id.btn_action).performClick();
        assertGameOpened(activity);
    }

    @Test
    public void aPackWhoseServerCopyVanishedFailsAndRetryFetchesItAgain() throws IOException {
        pack("installed", "asset_main");
        File server = pack("server", "asset_res");
        File moved = new File(folder.getRoot(), "moved");
        ActivityController<MainActivity> controller = launch().create();
        assertTrue(server.renameTo(moved));
        controller.start().resume().visible();
        MainActivity activity = controller.get();
        assertScreen(activity, "Download paused", "0MB/0MB", "Retry");

        assertTrue(moved.renameTo(server));
        activity.findViewById(R.id.btn_action).performClick();
        assertEquals("Retry", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertScreen(activity, "Download complete", "2MB/2MB", "Start game");
    }

    @Test
    public void onMobileDataTheButtonAsksBeforeDownloading() throws IOException {
        network(ConnectivityManager.TYPE_MOBILE);
        pack("installed", "asset_main");
        pack("server", "asset_res");
        MainActivity activity = launch().setup().get();
        assertScreen(activity, "Download paused", "0MB/2MB", "Retry");

        activity.findViewById(R.id.btn_action).performClick();
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Please Connect to Wifi to begin app files to download", ShadowToast.getTextOfLatestToast());
        assertScreen(activity, "Download paused", "0MB/2MB", "Retry");

        activity.findViewById(R.id.btn_action).performClick();
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertScreen(activity, "Download complete", "2MB/2MB", "Start game");
    }

    @Test
    public void unreadableStatesShowADialogWhoseButtonsRetryOrExit() throws IOException {
        pack("installed", "asset_main");
        MainActivity activity = launch().setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download error", shadowOf(dialog).getTitle());
        assertEquals("Could not read the state of the game resources.\nAsset pack not found: asset_res",
                shadowOf(dialog).getMessage());
        assertScreen(activity, "Downloading game resources…", "0MB/0MB", "Please wait");

        // In this dialog the negative button retries and the positive one finishes the activity.
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("RetryInitPackStates", ShadowToast.getTextOfLatestToast());
        answerLatestDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        pack("server", "asset_res");
        activity = launch().setup().get();
        answerLatestDialog(DialogInterface.BUTTON_NEGATIVE);
        assertScreen(activity, "Download complete", "2MB/2MB", "Start game");
    }

    @Test
    public void closingTheScreenStopsItsUpdates() throws IOException {
        pack("installed", "asset_main");
        pack("server", "asset_res");
        ActivityController<MainActivity> controller = launch().create();
        shadowOf(Looper.getMainLooper()).runOneTask();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(folder.getRoot(), "installed/asset_res").isDirectory());
        assertScreen(controller.get(), "Downloading game resources…", "0MB/2MB", "Please wait");
    }

    /**
     * Seed 7 gives every pack the same 2.5 MiB of bytes in one file, assets/data.bin, so server
     * and installed copies can be compared byte for byte.
     */
    private File pack(String side, String name) throws IOException {
        File pack = new File(folder.getRoot(), side + "/" + name);
        File data = new File(pack, "assets/data.bin");
        data.getParentFile().mkdirs();
        byte[] bytes = new byte[PACK_SIZE];
        new Random(7).nextBytes(bytes);
        try (FileOutputStream out = new FileOutputStream(data)) {
            out.write(bytes);
        }
        return pack;
    }

    private static void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** From a launch intent that carries an extra. */
    private static ActivityController<MainActivity> launch() {
        // The server extra is what assertGameOpened expects to be passed on to GameActivity.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("server", "asia");
        return Robolectric.buildActivity(MainActivity.class, intent);
    }

    private static void answerLatestDialog(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertGameOpened(MainActivity activity) {
        // If nothing was started this is null and the next line throws, failing the test.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("asia", started.getStringExtra("server"));
        assertTrue(activity.isFinishing());
    }

    private static void assertScreen(MainActivity activity, String state, String size, String button) {
        assertEquals(state, ((TextView) activity.findViewById(R.id.text_state)).getText().toString());
        assertEquals(size, ((TextView) activity.findViewById(R.id.text_progress)).getText().toString());
        assertEquals(button, ((TextView) activity.findViewById(R.id.btn_action)).getText().toString());
    }
}
