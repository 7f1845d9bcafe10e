/*
 * Copies pack folders between local directories instead of downloading from Play, one mebibyte per
 * main-looper task, and reports each step to the registered listeners. Unlike Play's
 * AssetPackManager, which is an interface, this is a concrete class whose fetch returns nothing
 * rather than a Task of pack states.
 */
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Play's asset delivery. A pack is a folder: DIR/server/PACK can be downloaded,
 * DIR/installed/PACK is on the device, where DIR is the folder given to the factory. A fetch copies
 * a pack across in steps run on the main looper and tells the registered listeners after each.
 */
public class AssetPackManager {
    private static final String SERVER = "server";
    private static final String INSTALLED = "installed";
    private static final int STEP = 1024 * 1024;

    private final Context context;
    private final File root;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AssetPackStateUpdateListener> listeners = new ArrayList<>();
    private final Set<String> fetching = new HashSet<>();
    private boolean mobileDataAllowed = false;

    AssetPackManager(Context context, String dir) {
        this.context = context;
        this.root = dir == null ? null : new File(dir);
    }

    /** The installed pack's location, or null when it is not installed. */
    public AssetPackLocation getPackLocation(String packName) {
        File folder = folder(INSTALLED, packName);
        return folder == null ? null : new AssetPackLocation(folder);
    }

    /** Fails, naming the pack, when a pack is neither installed nor on the server. */
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        Task<AssetPackStates> task = new Task<>();
        Map<String, AssetPackState> states = new HashMap<>();
        try {
            for (String name : packNames) {
                File installed = folder(INSTALLED, name);
                File server = folder(SERVER, name);
                if (installed != null) {
                    long size = list(installed, "", new ArrayList<String>());
                    states.put(name, new AssetPackState(name, AssetPackStatus.COMPLETED, size, size));
                } else if (server != null) {
                    long size = list(server, "", new ArrayList<String>());
                    states.put(name, new AssetPackState(name, AssetPackStatus.NOT_INSTALLED, 0, size));
                } else {
                    throw new FileNotFoundException("Asset pack not found: " + name);
                }
            }
            task.complete(new AssetPackStates(states), null);
        } catch (IOException err) {
            task.complete(null, err);
        }
        return task;
    }

    /** Starts copying each named pack that is neither installed nor being copied already. */
    public void fetch(List<String> packNames) {
        for (String name : packNames) {
            if (folder(INSTALLED, name) == null && fetching.add(name)) {
                mainHandler.post(new Download(name));
            }
        }
    }

    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    /** Asks on the activity whether to download over mobile data; accepted, this manager may. */
    public Task<Integer> showCellularDataConfirmation(Activity activity) {
        final Task<Integer> task = new Task<>();
        new AlertDialog.Builder(activity)
                .setMessage("Download the game's files over mobile data?")
                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mobileDataAllowed = true;
                        task.complete(Activity.RESULT_OK, null);
                    }
                })
                .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        task.complete(Activity.RESULT_CANCELED, null);
                    }
                })
                .setCancelable(false)
                .show();
        return task;
    }

    private File folder(String side, String packName) {
        File folder = root == null ? null : new File(new File(root, side), packName);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    /** Adds the path of each file below the folder to paths, and returns their size in bytes. */
    private static long list(File folder, String prefix, List<String> paths) throws IOException {
        File[] entries = folder.listFiles();
        if (entries == null) {
            throw new IOException("Cannot read " + folder);
        }
        long size = 0;
        for (File entry : entries) {
            String path = prefix + entry.getName();
            if (entry.isDirectory()) {
                size += list(entry, path + "/", paths);
            } else {
                paths.add(path);
                size += entry.length();
            }
        }
        return size;
    }

    private boolean onMobileData() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** Copies one pack into DIR/installed/PACK.part, then moves it in place when all is there. */
    private final class Download implements Runnable {
        private final String name;
        private final List<String> paths = new ArrayList<>();
        private File source = null;
        private File target = null;
        private long total = 0;
        private long done = 0;
        private int index = 0;
        private long offset = 0;

        Download(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            int status;
            try {
                status = step();
            } catch (IOException err) {
                status = AssetPackStatus.FAILED;
            }
            if (status == AssetPackStatus.DOWNLOADING) {
                mainHandler.post(this);
            } else {
                fetching.remove(name);
            }
            AssetPackState state = new AssetPackState(name, status, done, total);
            for (AssetPackStateUpdateListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        }

        private int step() throws IOException {
            if (source == null) {
                source = folder(SERVER, name);
                if (source == null) {
                    throw new FileNotFoundException("Asset pack not on the server: " + name);
                }
                total = list(source, "", paths);
                target = new File(new File(root, INSTALLED), name + ".part");
                target.mkdirs();
            }
            if (onMobileData() && !mobileDataAllowed) {
                return AssetPackStatus.WAITING_FOR_WIFI;
            }
            byte[] buffer = new byte[STEP];
            int room = STEP;
            while (room > 0 && index < paths.size()) {
                File to = new File(target, paths.get(index));
                to.getParentFile().mkdirs();
                try (RandomAccessFile in = new RandomAccessFile(new File(source, paths.get(index)), "r");
                     FileOutputStream out = new FileOutputStream(to, offset > 0)) {
                    long left = in.length() - offset;
                    int count = (int) Math.min(room, left);
                    in.seek(offset);
                    in.readFully(buffer, 0, count);
                    out.write(buffer, 0, count);
                    done += count;
                    room -= count;
                    offset += count;
                    if (count == left) {
                        index++;
                        offset = 0;
                    }
                }
            }
            if (index < paths.size()) {
                return AssetPackStatus.DOWNLOADING;
            }
            if (!target.renameTo(new File(new File(root, INSTALLED), name))) {
                throw new IOException("Cannot install " + name);
            }
            return AssetPackStatus.COMPLETED;
        }
    }
}
