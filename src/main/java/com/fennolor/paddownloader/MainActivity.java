/*
 * Decides at startup whether the game needs on-demand asset packs, downloads them with a progress
 * screen, then launches the game activity. onCreate reads, from a bundled XML asset, the names of
 * packs not delivered at install time and asks the Play asset pack manager for their states. If
 * the manager is null, the "asset_main" pack has no location, or the name list is empty, it goes
 * straight to the game. If the states show every pack COMPLETED it also starts the game; otherwise
 * it shows the layout, registers a state listener and fetches the packs. Each listener update
 * rebuilds byte totals and the prepared, paused and Wi-Fi flags, which drive the screen text and
 * the single action button. Most methods synchronize on the activity instance.
 */
package com.fennolor.paddownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The activity is its own click listener; onClick acts only on the action button.
 */
public class MainActivity extends Activity implements View.OnClickListener {
    private final String TAG = "FennolorPadDownloader";
    /**
     * Bytes per megabyte; the progress text divides by it with integer division, so 1,572,864
     * bytes shows as 1MB.
     */
    private final long MBConvert = 1024 * 1024; //1MB

    private AssetPackManager assetPackManager;
    /**
     * Pack names, each prefixed "asset_", to query and fetch; set once in onCreate, and an empty
     * list rather than null when the XML cannot be read.
     */
    private List<String> assetNames = null;
    /**
     * Pack name to latest state; null until the first getPackStates result arrives, and per-pack
     * updates are dropped while it is null.
     */
    private Map<String, AssetPackState> assetStates = null;

    /**
     * Recomputed from the whole state map on each update; it picks both the button label and the
     * button's action.
     */
    private boolean allPrepared = false; //是否所有的asset pack都准备好
    private boolean allPaused = false; //是否有的asset pack存在暂停状态
    /**
     * Sums of totalBytesToDownload and bytesDownloaded over every pack in assetStates, reset and
     * rebuilt by each updateState call.
     */
    private long totalByteSize = 0;
    private long downloadByteSize = 0;
    /**
     * Cleared when the confirmation task succeeds, so repeated button presses while it is pending
     * start no second dialog.
     */
    private boolean waitForWifiConfirmationShown = false;   //是否已显示移动数据下载的确认框
    private boolean needAskWifi = false; //true时，至少有一个AssetPack在等待wifi确认
    /**
     * Makes initViews run its setup once, although both the failure path and the download path
     * call it.
     */
    private boolean initialized = false;
    /**
     * These views stay null until initViews runs, and updateSizeView and updateStateView
     * dereference them, so those must not run earlier.
     */
    private Button btn_action = null;
    private ProgressBar progress_download = null;
    private TextView text_progress = null;
    private TextView text_state = null;
    private ImageView ivBackground = null;

    /**
     * Asset状态更新时的回调
     */
    AssetPackStateUpdateListener assetPackStateUpdateListener = new AssetPackStateUpdateListener(){
        @Override
        public void onStateUpdate(AssetPackState assetPackState) {
            // The listener is registered in assetPackStateTaskOnComplete only when some pack still
            // needs downloading.
            assetPackStateOnStateUpdate(assetPackState);
        }
    };

    /**
     * 所有Asset状态获取完毕后的回调
     */
    OnCompleteListener<AssetPackStates> assetPackStateTaskOnCompleteListener = new OnCompleteListener<AssetPackStates>() {
        @Override
        public void onComplete(Task<AssetPackStates> task) {
            // Reached once per getPackStates task, from the first query in onCreate or from the
            // retry button of the failure dialog.
            assetPackStateTaskOnComplete(task);
        }
    };

    /**
     * Asset状态更新时的回调
     */
    private void assetPackStateOnStateUpdate(AssetPackState assetPackState)
    {
        // updateState must run first, because both view refreshes read the totals and flags it
        // recomputes.
        synchronized(this) {
            String name = assetPackState.name();
            long downloadSize = assetPackState.bytesDownloaded();
            long totalSize = assetPackState.totalBytesToDownload();
            int state = assetPackState.status();
            Log.i(TAG, String.format("asset: %s state: %d download %d/%d", name, state, downloadSize, totalSize));

            updateState(assetPackState);
            updateSizeView();
            updateStateView();
        }
    }

    /**
     * 所有Asset状态获取完毕后的回调
     */
    private void assetPackStateTaskOnComplete(Task<AssetPackStates> task)
    {
        // Ends in one of three outcomes: the failure dialog, a download with progress tracking, or
        // an immediate game start when every queried pack is COMPLETED.
        synchronized(this) {
            AssetPackStates assetPackStates;
            try {
                // getResult throws RuntimeExecutionException when the task failed, handled just
                // below.
                assetPackStates = task.getResult();
            } catch (RuntimeExecutionException err) {
                //获取状态异常，更新界面并弹框提示重试或退出
                Log.e(TAG, "get asset pack state task result error", err);
                // The layout is set up before the dialog appears; on a retry that fails again
                // initViews does nothing more.
                initViews();
                showAlertDialogOnInitPackStatesFailed(err.getMessage());
                return;
            }
            try {
                //获取状态成功，刷新界面和保存相关状态
                updateState(assetPackStates);
                if (!allPrepared) {
                    Log.w(TAG, "allPrepared: false");
                    initViews();

                    //启动资源下载并注册进度回调
                    assetPackManager.registerListener(assetPackStateUpdateListener);
                    assetPackManager.fetch(assetNames);
                } else {
                    //资源早已下载完毕，直接开始游戏
                    Log.i(TAG, "allPrepared: true");
                    // startGame finishes this activity once the target activity is launched.
                    startGame();
                }
            } catch (Exception err) {
                // Other exceptions are only logged; no dialog or retry is offered in that case.
                Log.e(TAG, "asset pack state task on complete", err);
            }
        }
    }

    /**
     * 退出APP
     */
    private void exitApp()
    {
        synchronized(this) {
            finish();
        }
    }

    /**
     * 初始化AssetPackManager，确定整包版本并开始指定的资源下载
     */
    private void initAssetPackManager()
    {
        synchronized(this) {
            Log.i(TAG, "initAssetPackManager");

            //创建新的Manager
            assetPackManager = AssetPackManagerFactory.getInstance(getApplicationContext());
            // A null manager, a missing asset_main location or an empty pack list each skip
            // downloading and go straight to startGame.
            if(assetPackManager != null) {
                //asset_main不存在时，直接开始游戏
                AssetPackLocation location = assetPackManager.getPackLocation("asset_main");
                if(location == null)
                {
                    // Clearing the manager makes onDestroy skip unregistering, since no listener
                    // was registered on this path.
                    assetPackManager = null;
                    startGame();
                    return;
                }
                Log.w(TAG, "getPackLocation asset_main:"+location.assetsPath()+","+location.path()+","+location.packStorageMethod());

                // assetNames is set before this runs and is never null afterwards, so this
                // effectively tests for an empty list.
                if(assetNames != null && !assetNames.isEmpty()){
                    // tryInitPackStates dereferences the manager, which is non-null in this
                    // branch.
                    tryInitPackStates();
                }else{
                    assetPackManager = null;
                    startGame();
                }
            }else{
                startGame();
            }
        }
    }

    /**
     * 从assets/res_base/res_base_version.xml中解析不是安装时拉取的AssetPack列表
     */
    private void initNotInstallTimeAssetPackList(){
        synchronized(this) {
            try{
                assetNames = this.loadNotInstallTimeAssetPacks();
                Log.d(TAG, "initNotInstallTimeAssetPackList: "+assetNames);
            }catch (Exception err)
            {
                // Any parse or I/O failure falls back to an empty list, which then makes
                // initAssetPackManager skip straight to the game.
                assetNames = new ArrayList<>();
                Log.e(TAG, "init not install time asset pack list error", err);
            }
        }
    }

    /**
     * 初始化AssetPackStateView
     */
    private void initViews()
    {
        synchronized(this) {
            if(initialized){
                return;
            }

            // The content view is only set here, so the activity shows no layout of its own until
            // the first initViews call.
            setContentView(R.layout.activity_main);

            // A failure to load the background image is logged and does not stop the rest of the
            // view setup.
            try {
                // 获取背景控件
                ivBackground = findViewById(R.id.iv_background);
                //设置所需的图片
                ivBackground.setImageResource(R.drawable.paddownloader_background);
            } catch (Exception err) {
                Log.e(TAG, "set image resource of 'iv_background' failed", err);
            }
            progress_download = findViewById(R.id.progress_download);
            text_progress = findViewById(R.id.text_progress);
            text_state = findViewById(R.id.text_state);
            btn_action = findViewById(R.id.btn_action);
            btn_action.setOnClickListener(this);
            // Fills the progress and state views from whatever totals and flags are already
            // computed.
            updateSizeView();
            updateStateView();

            initialized = true;
        }
    }

    /**
     * 从assets/res_base/res_base_version.xml中解析不是安装时拉取的AssetPack列表
     */
    private List<String> loadNotInstallTimeAssetPacks() throws ParserConfigurationException, SAXException, IOException
    {
        synchronized(this) {
            List<String> pushList = new ArrayList<String>();

            AssetManager assetManager = this.getResources().getAssets();
            // open throws IOException when the file is absent, which
            // initNotInstallTimeAssetPackList turns into an empty list.
            InputStream inputStream = assetManager.open("res_base/res_base_version.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc;
            // The stream is closed in finally, so a parse error does not leave it open.
            try {
                doc = db.parse(inputStream);
            } finally {
                inputStream.close();
            }

            // getAttribute returns "" for a missing flag, which also counts as not "1"; with no
            // such element at all, the pack list below is still read.
            NodeList entries = doc.getElementsByTagName("azure_asset_pack_aab");
            for (int index = 0, count = entries.getLength(); index < count; ++index) {
                Node child = entries.item(index);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) child;
                    String flag = element.getAttribute("flag");
                    if (!flag.equals("1")) //flag不为1时返回空列表
                    {
                        return pushList;
                    }
                }
            }

            // Each azure_asset_pack_info element gives a pack name and a numeric type; type 0
            // marks install-time delivery and is left out.
            entries = doc.getElementsByTagName("azure_asset_pack_info");
            for (int index = 0, count = entries.getLength(); index < count; ++index) {
                Node child = entries.item(index);
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    Element element = (Element) child;
                    String packName = element.getAttribute("asset_pack_name");
                    String packType = element.getAttribute("asset_pack_type");
                    // A missing attribute reads as an empty string, so elements lacking either
                    // name or type are skipped.
                    if (packName.isEmpty() || packType.isEmpty()) {
                        continue;
                    }
                    boolean isInstallTime = false;

                    try {
                        // A non-numeric type such as "x" throws and the element is skipped; name
                        // "ui" with type "1" adds "asset_ui", while type "0" adds nothing.
                        int type = Integer.parseInt(packType);
                        if (type == 0) {
                            isInstallTime = true;
                        }
                    } catch (Exception err) {
                        continue;
                    }

                    if (!isInstallTime) {
                        // The manager is given prefixed names, in the same form as "asset_main" in
                        // initAssetPackManager.
                        pushList.add("asset_" + packName);
                    }
                }
            }

            return pushList;
        }
    }

    /**
     * 初始化Asset状态失败的Alert提示弹框
     */
    private void showAlertDialogOnInitPackStatesFailed(String errorMessage)
    {
        synchronized(this) {
            // The negative button retries the state query and the positive one exits; the error
            // text is appended on a new line after the localized message.
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.pad_downloader_alert_dialog_title)
                    .setMessage(getString(R.string.pad_downloader_alert_dialog_message) + "\n" + errorMessage)
                    .setNegativeButton(R.string.pad_downloader_alert_dialog_btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showToast("RetryInitPackStates");
                            // Retrying reuses the same manager and pack list and ends up in
                            // assetPackStateTaskOnComplete again.
                            tryInitPackStates();
                        }
                    })
                    .setPositiveButton(R.string.pad_downloader_alert_dialog_btn_exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitApp();
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * 用户对是否允许非WIFI网络下载作出反馈时调用
     */
    private void showCellularDataConfirmationOnSuccess(Integer resultCode)
    {
        synchronized(this) {
            // Retry download?
            if (resultCode == Activity.RESULT_OK) {
                Log.i(TAG, "Cellular Data Confirmation dialog has been accepted.");
                //重新下载
                if (assetPackManager != null) {
                    // Accepting fetches every pack again; progress arrives through the listener
                    // registered earlier.
                    assetPackManager.fetch(assetNames);
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.d(TAG, "Confirmation dialog has been denied by the user.");
                showToast("Please Connect to Wifi to begin app files to download");
            }
            // Cleared for any result, so the button can show the dialog again.
            waitForWifiConfirmationShown = false;
        }
    }

    /**
     * 弹框询问是否允许非WIFI网络下载
     */
    private void showWifiConfirmationDialog()
    {
        synchronized(this) {
            // At most one cellular-data confirmation is requested at a time; further presses are
            // ignored until its result arrives.
            if (assetPackManager != null) {
                if (!waitForWifiConfirmationShown) {
                    assetPackManager.showCellularDataConfirmation(this).addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer resultCode) {
                            showCellularDataConfirmationOnSuccess(resultCode);
                        }
                    });
                    waitForWifiConfirmationShown = true;
                }
            }
        }
    }

    /**
     * 重新获取Asset的初始状态
     */
    private void tryInitPackStates()
    {
        synchronized(this) {
            // Queries every pack in assetNames; the result lands in assetPackStateTaskOnComplete
            // through the shared listener.
            Task<AssetPackStates> task = assetPackManager.getPackStates(assetNames);
            task.addOnCompleteListener(assetPackStateTaskOnCompleteListener);
        }
    }

    /**
     * 刷新下载的数据进度
     */
    private void updateSizeView(){
        synchronized(this) {
            // Zero on either side shows 0%, which also keeps a zero total out of the division.
            if (downloadByteSize == 0 || totalByteSize == 0){
                progress_download.setProgress(0);
            }else{
                // For example 30MB of 120MB gives 25.0, shown as 25; the int cast truncates, so
                // 99.9 shows as 99.
                double progress = ((double)downloadByteSize/totalByteSize) * 100;
                progress_download.setProgress((int)(progress));
            }

            // Each value is truncated to whole megabytes, so 0.9MB of 1.5MB shows as 0MB/1MB.
            text_progress.setText(String.format("%dMB/%dMB", downloadByteSize/MBConvert, totalByteSize/MBConvert));
        }
    }

    /**
     * 按单个AssetPackState更新下载状态
     */
    private void updateState(AssetPackState assetPackState){
        synchronized(this) {
            // Per-pack updates before the first full snapshot are dropped, since there is no map
            // to merge them into.
            if(assetStates == null)
            {
                return;
            }

            boolean newPrepared = true;
            boolean newPaused = false;
            boolean newNeedAskWifi = false;
            totalByteSize = 0;
            downloadByteSize = 0;
            // The new state replaces that pack's entry, then totals and flags are rebuilt from all
            // entries rather than adjusted incrementally.
            assetStates.put(assetPackState.name(), assetPackState);
            for (AssetPackState state : assetStates.values()) {
                Log.i(TAG, String.format("asset:%s state:%d", state.name(), state.status()));
                totalByteSize += state.totalBytesToDownload();
                downloadByteSize += state.bytesDownloaded();

                // FAILED, CANCELED or WAITING_FOR_WIFI on any pack marks the set paused, and any
                // status but COMPLETED clears prepared, so prepared means every pack is COMPLETED.
                switch (state.status()) {
                    case AssetPackStatus.FAILED:
                    case AssetPackStatus.CANCELED:
                        newPrepared = false;
                        newPaused = true;
                        break;
                    case AssetPackStatus.WAITING_FOR_WIFI:
                        newPrepared = false;
                        newPaused = true;
                        newNeedAskWifi = true;
                        break;
                    case AssetPackStatus.COMPLETED:
                        //查看路径
                        AssetPackLocation location = assetPackManager.getPackLocation(state.name());
                        Log.w(TAG, String.format("COMPLETED! AssetPath:%s, %s", location.assetsPath(), location.path()));
                        break;
                    default:
                        newPrepared = false;
                        break;
                }
            }

            allPrepared = newPrepared;
            allPaused = newPaused;
            needAskWifi = newNeedAskWifi;
            Log.i(TAG, String.format("Prepared:%s, Paused:%s, %d/%d", String.valueOf(newPrepared), String.valueOf(allPaused), downloadByteSize, totalByteSize));
        }
    }

    /**
     * 按AssetPackStates更新下载状态
     */
    private void updateState(AssetPackStates assetPackStates){
        // Applies the same rules as the single-pack overload but takes the whole snapshot; a null
        // snapshot leaves the totals at zero and allPrepared true.
        synchronized(this) {
            boolean newPrepared = true;
            boolean newPaused = false;
            boolean newNeedAskWifi = false;
            totalByteSize = 0;
            downloadByteSize = 0;
            if (assetPackStates != null) {
                // This map is the one the single-pack overload later updates entry by entry.
                assetStates = assetPackStates.packStates();
                for (AssetPackState state : assetStates.values()) {
                    Log.i(TAG, String.format("asset:%s state:%d", state.name(), state.status()));
                    totalByteSize += state.totalBytesToDownload();
                    downloadByteSize += state.bytesDownloaded();

                    switch (state.status()) {
                        case AssetPackStatus.FAILED:
                        case AssetPackStatus.CANCELED:
                            newPrepared = false;
                            newPaused = true;
                            break;
                        case AssetPackStatus.WAITING_FOR_WIFI:
                            newPrepared = false;
                            newPaused = true;
                            newNeedAskWifi = true;
                            break;
                        case AssetPackStatus.COMPLETED:
                            //查看路径
                            AssetPackLocation location = assetPackManager.getPackLocation(state.name());
                            Log.w(TAG, String.format("COMPLETED! AssetPath:%s, %s", location.assetsPath(), location.path()));
                            break;
                        default:
                            newPrepared = false;
                            break;
                    }
                }
            }

            allPrepared = newPrepared;
            allPaused = newPaused;
            needAskWifi = newNeedAskWifi;
            Log.i(TAG, String.format("Prepared:%s, Paused:%s, %d/%d", String.valueOf(newPrepared), String.valueOf(allPaused), downloadByteSize, totalByteSize));
        }
    }

    /**
     * 根据下载状态更新界面状态相关信息
     */
    private void updateStateView(){
        synchronized(this) {
            // Prepared takes precedence over paused, matching the branch order in onClick, so each
            // button label names the action a press will take.
            if(allPrepared) {
                text_state.setText(R.string.pad_downloader_complete);
                btn_action.setText(R.string.pad_downloader_startgame);
            }else if(allPaused){
                text_state.setText(R.string.pad_downloader_pause);
                btn_action.setText(R.string.pad_downloader_retry);
            }else{
                text_state.setText(R.string.pad_downloader_downloading);
                btn_action.setText(R.string.pad_downloader_wait);
            }
        }
    }

    /**
     * 按钮Click回调
     * @param view 按钮
     */
    @Override
    public void onClick(View view) {
        // Starts the game when prepared; when paused, asks about cellular data or refetches; while
        // downloading it only shows a toast.
        if(view.getId() == R.id.btn_action){
            if(allPrepared){
                showToast("StartGame");
                startGame();
            }else if(allPaused){
                // When any pack waits for Wi-Fi, the button asks for cellular-data consent instead
                // of refetching.
                if(needAskWifi) {
                    showWifiConfirmationDialog();
                }else if(assetPackManager != null){
                    showToast("Retry");
                    assetPackManager.fetch(assetNames);
                }
            }else{
                showToast("Downloading");
            }
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to be called before content is added; the layout is only set
        // later in initViews.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The pack list must be loaded first, because initAssetPackManager tests it to decide
        // whether to download at all.
        initNotInstallTimeAssetPackList();
        initAssetPackManager();
    }

    protected void onDestroy() {
        super.onDestroy();

        // The manager is null whenever the download step was skipped, and then there is nothing to
        // unregister.
        if(assetPackManager != null) {
            assetPackManager.unregisterListener(assetPackStateUpdateListener);
        }
    }

    /**
     * 显示无阻塞的短提示
     * @param msg 字符串类型，message
     */
    public void showToast(String msg)
    {
        synchronized(this)
        {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 启动游戏主Activity
     */
    public void startGame() {
        synchronized(this)
        {
            try {
                PackageManager pm = this.getPackageManager();
                //AndroidManifest中需配置meta-data TARGET_ACTIVITY，值为游戏入口Activity的全路径
                ActivityInfo ai = pm.getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
                // Without meta-data nothing is launched and this activity stays open.
                if (null != ai.metaData) {
                    Class<?> cls = Class.forName(ai.metaData.getString("TARGET_ACTIVITY"));
                    Intent in = new Intent(this, cls);

                    // Extras from the intent that launched this activity are passed on to the game
                    // activity.
                    in.putExtras(this.getIntent());
                    startActivity(in);
                    // Finishing takes the downloader off the back stack once the game activity is
                    // launched.
                    finish();
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Lookup failures are only logged, and the activity stays on screen.
                Log.e(TAG, "Start Game Error", e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "Start Game Error", e);
            }
        }
    }
}
