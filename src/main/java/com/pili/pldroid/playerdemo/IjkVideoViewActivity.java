/*
 * Drives a full-screen live TV playback screen. Once the runtime permissions are granted, init
 * reads cached channel data from the private file "LiveData" on the task executor.
 * refreshProgramInfos then sets up the views on the main thread and resumes the last played
 * channel, while initDevice registers the device with the server. A successful registration
 * triggers syncPrograms, which replaces the cached data only when its MD5 changes, and
 * scheduleSync repeats it every SYNC_DELAY. MyHandler carries the timed work: message 100 retries
 * registration with an optional location, 101 runs a sync, and both wait while the screen is off
 * or the activity is stopped.
 */
package com.pili.pldroid.playerdemo;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.selmenia.library.activity.GDSBaseActivity;
import com.selmenia.library.http.android.MMHttpCallbackAdapter;
import com.selmenia.library.http.android.MMHttpClient;
import com.selmenia.library.toolkit.AppUtil;
import com.selmenia.library.toolkit.NetUtil;
import com.selmenia.library.toolkit.ScreenUtil;
import com.selmenia.library.toolkit.TextUtil;
import com.selmenia.library.toolkit.UIKit;
import com.pili.pldroid.playerdemo.bean.Data;
import com.pili.pldroid.playerdemo.bean.Program;
import com.pili.pldroid.playerdemo.bean.ProgramChild;
import com.pili.pldroid.playerdemo.bean.ProgramChildDay;
import com.pili.pldroid.playerdemo.iphelper.AreaInfo;
import com.pili.pldroid.playerdemo.iphelper.GetIPHTMLThread;
import com.pili.pldroid.playerdemo.iphelper.IP38COMParsetor;
import com.pili.pldroid.playerdemo.media.ext.PlayerView;
import com.pili.pldroid.playerdemo.media.ext.listener.OnControlPanelVisibilityChangeListener;
import com.pili.pldroid.playerdemo.utils.AppUtils;
import com.pili.pldroid.playerdemo.utils.BDLocationUtil;
import com.pili.pldroid.playerdemo.utils.DialogUtils;
import com.pili.pldroid.playerdemo.utils.FileUtils;
import com.pili.pldroid.playerdemo.utils.Utils;
import com.pili.pldroid.playerdemo.widget.MenuOP;
import com.pili.pldroid.playerdemo.widget.MenuProgram;
import com.pili.pldroid.playerdemo.widget.NoticeTextView;
import com.qw.soul.permission.SoulPermission;
import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.bean.Permissions;
import com.qw.soul.permission.callbcak.CheckRequestPermissionsListener;
import com.xl.tvlive.R;
import com.xl.xlota.MMOTA;
import com.xl.xlota.bean.IUpdateCallback;
import com.xl.xlota.bean.UpdateParams;
import com.xl.xlota.task.CheckUpdateDelay;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Setup is split across the GDSBaseActivity hooks overridden here and onAttachedToWindow, which
 * starts the permission check that gates init.
 */
public class IjkVideoViewActivity extends GDSBaseActivity {

    /**
     * Request code for the app settings screen; when that screen returns, onActivityResult runs
     * the whole permission check again.
     */
    public final static int REQUESTCODE_BASE_PERMISSION = 8888;
    /**
     * Request code after which onActivityResult retries installing the APK named in the launching
     * intent.
     */
    public final static int REQUESTCODE_INSTALLL = 9999;
    /**
     * Request code for the location prompt raised by location(); onRequestPermissionsResult acts
     * only on this code.
     */
    public final static int REQUESTCODE_LOCATION = 8889;
    /**
     * Wait of 30 × 1000 = 30000 ms before a failed registration (message 100) or a failed sync
     * (message 101) is tried again.
     */
    private static final long RETRY_DELAY = 30 * 1000L;
    private PlayerView player;
    private TextView tv_speed, tv_clock;
    /**
     * Channel data parsed from the cache or the latest sync. It stays null when neither has
     * produced anything, which is why collect, addShareCode and refreshProgramInfos check it
     * first.
     */
    private Data data;
    /**
     * MD5 of the last JSON text loaded or saved; saveData compares against it to skip rewriting
     * identical data.
     */
    private String dataMd5;
    Toast toastCollect;
    private NoticeTextView tv_notice;

    private MenuOP op_menu;
    private MenuProgram menuProgram;//菜单

    private MyHandler myHandler;

    JSONObject body;
    boolean isLocation;
    NetBroadcastReceiver netBroadcastReceiver;
    BDLocationUtil bdLocationUtil;
    List<ProgramChildDay> dayPrograms;
    /**
     * Rotation in degrees handed to the player; rote(View) steps it through 0, 90, 180 and 270.
     */
    int rote = 0;
    /**
     * Permissions checked by requestPermissions before any other initialisation happens.
     */
    private String[] permission = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE};// 权限

    @Override
    public void onCreateBefore(@Nullable Bundle savedInstanceState) {
        super.onCreateBefore(savedInstanceState);
        // Immersive sticky mode hides both the navigation and status bars; the flag needs API 19,
        // hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow()
                    .getDecorView()
                    .setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        // Keeps the display awake while this window is shown, so playback is not cut off by the
        // screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The permission check starts here, so every later setup step waits until the window is
        // attached and permissions are settled.
        requestPermissions();
    }

    private void initPlayer() {
        // Only one PlayerView is built per activity. play calls this every time, and later calls
        // return at once.
        if (player != null) return;
        int decodeType = AppContext.config.getInt("pre_key_decode", 0);
        int scaleType = AppContext.config.getInt("bili", 2);
        int scale = 0;
        // Maps the stored "bili" choice to the value setScaleType receives: 0→0, 1→5, 2→4, 3→3,
        // 4→1. The default 2 gives 4, and any other stored value leaves scale at 0.
        switch (scaleType) {
            case 0:
                scale = 0;
                break;
            case 1:
                scale = 5;
                break;
            case 2:
                scale = 4;
                break;
            case 3:
                scale = 3;
                break;
            case 4:
                scale = 1;
                break;
        }
        player = new PlayerView(this)
                .decodeType(decodeType)
                .setScaleType(scale)
                .setSkipLoopFilter(AppContext.config.getInt("huazhi", 1) == 0)
                .setAutoReConnect(true, 60 * 1000)
                .setConnectCallback(new PlayerView.ConnectCallback() {
                    @Override
                    public void onRenderStart() {
                    }

                    @Override
                    public void onPlayComplete() {
                        UIKit.eLog("onPlayComplete");
                        // "play_mode" 1 repeats the current stream when it ends; any other value
                        // moves on through nextProgram.
                        if (AppContext.config.getInt("play_mode", 0) == 1) {
                            player.rePlay();
                        } else {
                            nextProgram(null);
                        }
                    }
                });
        player.setOnControlPanelVisibilityChangListenter(new OnControlPanelVisibilityChangeListener() {
            @Override
            public void onTab(MotionEvent e) {
                // The tap's raw x picks the action by screen thirds. On a 1920 px wide screen w /
                // 3 is 640, so x ≤ 640 opens the program list, x ≥ 1280 opens the option menu, and
                // taps in between show the toolbar.
                int w = ScreenUtil.getRealScreenWidth(context);
                if (e.getRawX() <= w / 3) {//左侧菜单
                    showPop();
                } else if (e.getRawX() >= w - w / 3) {//右侧菜单
                    showMenu();
                } else {
                    id(R.id.rl_toolbar).visible();
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A long press adds the channel the player reports as current to the collection.
                postCollect();
            }
        });
    }

    /**
     * 方向旋转
     */
    public void rote(View view) {
        if (player == null) return;
        // Steps 0 → 90 → 180 → 270; the next call would give 360, which is reset to 0.
        rote += 90;
        if (rote > 270) {
            rote = 0;
        }
        player.setPlayerRotation(rote);
        UIKit.toastShort("显示方向旋转" + rote + "度");
    }

    public void showExitAlert() {
        DialogUtils.show(IjkVideoViewActivity.this, "是否退出系统?", (dialog, which) -> {
            // release runs first so the receiver, location updates and queued handler messages are
            // dropped before the process is killed.
            release();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, null);
    }

    public void showGuide() {
        viewId(R.id.tv_close).setOnClickListener(v -> {
            viewId(R.id.guide).setVisibility(View.GONE);
            // Saving "key_use_guide" keeps init from showing the guide again on later launches.
            AppContext.config.save("key_use_guide", true);
        });
        viewId(R.id.guide).setVisibility(View.VISIBLE);
        // The guide consumes every touch, so taps cannot reach the player or menus underneath
        // while it is shown.
        viewId(R.id.guide).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });
    }

    public void about() {
        if (isFinishing()) return;
        showAbout();
    }

    @Override
    public void initUI() {
        // "key_reload" is stored in minutes; the default 5 gives 5 × 60 × 1000 = 300000 ms between
        // syncs.
        SYNC_DELAY = AppContext.config.getInt("key_reload", 5) * 60 * 1000;
    }

    private void requestPermissions() {
        Permission[] permissions = SoulPermission.getInstance().checkPermissions(permission);
        // "first" records that the system permission prompt has already been shown once.
        boolean isFrist = AppContext.config.getBoolean("first");
        boolean allGranted = true, isShow = true;
        // An ungranted permission without a rationale means one of two things. On the first denial
        // the request still follows. On a permanent denial the settings dialog opens instead.
        for (int i = 0; i < permissions.length; i++) {
            if (!permissions[i].isGranted()) {
                allGranted = false;
                // isShow ends up holding the rationale answer of the last ungranted permission
                // examined, and that value decides below whether the system request is made.
                isShow = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i].permissionName);
                if (!isShow) {
                    if (!isFrist) {
                        AppContext.config.save("first", true);
                        // first denial: still request the permissions
                        isShow = true;
                        break;
                    }
                    // 在App里“永久拒绝”权限申请时给出提示
                    new AlertDialog.Builder(IjkVideoViewActivity.this)
                            .setMessage("权限获取失败,应用功能无法正常使用\n请在设置页面手动授权")
                            .setPositiveButton("去授权", (dialog, which) -> {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                                intent.setData(uri);
                                IjkVideoViewActivity.this.startActivityForResult(intent, REQUESTCODE_BASE_PERMISSION);
                                dialog.dismiss();
                            }).setNegativeButton("退出", (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                    })
                            .setOnCancelListener(dialog -> finish())
                            .show();
                    // After the settings dialog isShow is false, so neither init nor a new request
                    // runs until the user returns from settings or leaves.
                    break;
                }
            }
        }
        // There are three outcomes. Everything granted goes straight to init. A missing permission
        // with isShow true goes through SoulPermission's request. Otherwise the settings dialog
        // above is the only way forward.
        if (allGranted) {
            init();
        } else if (!allGranted && isShow) {
            // For example, with READ_PHONE_STATE denied once (no rationale yet, "first" unsaved),
            // the loop saves "first" and breaks with isShow true, so this request runs.
            SoulPermission.getInstance().checkAndRequestPermissions(
                    Permissions.build(permission),
                    new CheckRequestPermissionsListener() {
                        @Override
                        public void onAllPermissionOk(Permission[] allPermissions) {
                            init();
                        }

                        @Override
                        public void onPermissionDenied(Permission[] refusedPermissions) {
                            if (refusedPermissions.length > 0) {
                                new AlertDialog.Builder(IjkVideoViewActivity.this)
                                        .setMessage(" 请允许权限申请，否则将影响部分功能的正常使用。")
                                        .setPositiveButton("确定", (dialog, which) -> {
                                            // Continuing restarts the whole check from the top
                                            // rather than only re-requesting the refused
                                            // permissions.
                                            requestPermissions();
                                        })
                                        .setNegativeButton("退出", (dialog, which) -> {
                                            dialog.dismiss();
                                            finish();
                                        })
                                        .show();
                            }
                        }
                    });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Whatever the user changed in settings, the check is repeated rather than assumed.
        if (requestCode == REQUESTCODE_BASE_PERMISSION) {
            requestPermissions();
        } else if (requestCode == REQUESTCODE_INSTALLL) {
            // Installation is retried from the launching intent's "apk" path.
            installIntentApk();
        }
    }

    /**
     * Installs the APK when the launching intent carries a non-empty "apk" path.
     */
    private void installIntentApk() {
        // Version.installApk is called only when the extra is present and its value is non-empty.
        if (getIntent().hasExtra("apk") && !TextUtil.checkIsEmpty(getIntent().getStringExtra("apk")))
            Version.installApk(IjkVideoViewActivity.this, getIntent().getStringExtra("apk"));
    }

    /**
     * 显示菜单
     */
    private void showProgramOrders() {
        if (menuProgram != null) {
            menuProgram.showProgramOrders();
            viewId(R.id.rl_toolbar).setVisibility(View.GONE);
        }
    }

    private void initView() {
        op_menu = findViewById(R.id.op_menu);
        menuProgram = findViewById(R.id.menu_programs);
        tv_clock = findViewById(R.id.tv_clock);
        tv_speed = findViewById(R.id.tv_speed);
        // "netspeed" 0 shows the speed label; the default 1 hides it.
        tv_speed.setVisibility(AppContext.config.getInt("netspeed", 1) == 0 ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_program_orders).setOnClickListener(v -> showProgramOrders());
        // Option menu items arrive as an id and a value; items that carry a number have it cast to
        // int here.
        op_menu.setOnMenuClickCallback((id, value) -> {
            switch (id) {
                case R.id.menu_id_guide:
                    showGuide();
                    break;
                case R.id.menu_id_auto_refresh:
                    // The menu's value is used directly as the millisecond delay, and rescheduling
                    // applies it at once.
                    SYNC_DELAY = (int) value;
                    scheduleSync();
                    break;
                case R.id.menu_id_decode:
                    // Changing the decoder restarts the current stream with rePlay so the new
                    // decode type takes effect.
                    if (player != null) player.decodeType((int) value).rePlay();
                    break;
                case R.id.menu_id_screen_scale:
                    if (player != null) player.setScaleType((int) value);
                    break;
                case R.id.menu_id_exit:
                    showExitAlert();
                    break;
                case R.id.menu_id_refresh_data:
                    // Queued syncs are cancelled before the manual one, so a pending message 101
                    // does not fire alongside it. A successful sync queues the next one through
                    // scheduleSync.
                    myHandler.removeMessages(101);
                    myHandler.removeMessages(102);
                    if (tv_notice != null) tv_notice.getNotice();
                    syncPrograms();
                    break;
                case R.id.menu_id_check_update:
                    checkVersion(true);
                    UIKit.toastShort("版本检测中，请稍后");
                    break;
                case R.id.menu_id_device_info:
                    showAbout();
                    break;
                case R.id.menu_id_show_netspeed:
                    // Here the menu value is passed straight through as a View visibility
                    // constant.
                    tv_speed.setVisibility((int) value);
                    break;
                case R.id.menu_id_clear_cache://清理缓存
                    clearCache();
                    break;
            }
        });

    }

    public Data getData() {
        return data;
    }

    private void init() {
        AppUtils.getSerialNo(context);
        // The handler must exist before anything below posts to it: loadData's follow-up, and the
        // retry paths in initDevice and syncPrograms.
        myHandler = new MyHandler(this);
        tv_notice = findViewById(R.id.tv_notice);
        tv_notice.init();
        // Local data is read from disk (and the launch intent's APK installed) only once, even
        // though requestPermissions can reach init again, for example after returning from
        // settings. loadData runs on the task executor, and the follow-up is posted back to the
        // main thread.
        if (!isLoadFromLocal) {
            isLoadFromLocal = true;
            installIntentApk();
            AppContext.getTaskExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    loadData();
                    myHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            initDevice(null);
                            if (!AppContext.config.getBoolean("key_use_guide", false)) {
                                showGuide();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Builds the request envelope once and caches it in body. Every later call returns the same
     * object, so anything put into it stays for later requests.
     */
    private JSONObject baseBody() {
        if (body == null) {
            body = new JSONObject();
            try {
                body.put("lan", AppUtils.isCN(getBaseContext()) ? "cn" : "en");
                String serial = AppUtils.getTernimalNum(context);
                // "dcode" is the terminal number when one is available, otherwise the serial
                // number.
                body.put("dcode", TextUtil.checkIsEmpty(serial) ? AppUtils.getSerialNo(context) : serial);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return body;
    }

    private void initDevice(BDLocation location) {
        // Puts a fresh "data" object into the shared body, replacing whatever addShareCode or an
        // earlier call left there. syncPrograms later sends this same body with this "data" still
        // inside.
        JSONObject body = baseBody();
        try {
            JSONObject data = new JSONObject();
            data.put("lot", string(R.string.lotCode));
            data.put("ip", Utils.getHostIp());
            data.put("mac", Utils.getMacAddress());
            data.put("model", Build.BRAND + " " + Build.MODEL);
            // Coordinates and address fields are sent only when a location fix is passed in, as on
            // a retry from message 100 or after location() reports a result.
            if (location != null) {
                data.put("lng", location.getLongitude());
                data.put("lat", location.getLatitude());
                data.put("country", location.getCountry());
                data.put("province", location.getProvince());
                data.put("city", location.getCity());
                data.put("district", location.getDistrict());
                data.put("addr", location.getAddrStr());
            }
            data.put("sn", AppUtils.getSerialNo(context));
            body.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MMHttpClient.post(context,
                AppContext.API_URL + "/api-open/device/init",
                body, new MMHttpCallbackAdapter() {

                    @Override
                    public void onStart(String url) {
                        super.onStart(url);
                        id(R.id.app_video_loading).visible();
                    }

                    @Override
                    public void onFinish(String url) {
                        super.onFinish(url);
                        id(R.id.app_video_loading).gone();
                    }

                    @Override
                    public void onSuccess(String url, JSONObject result) {
                        // Only "success" equal to 1 counts; a missing field reads as 0 through
                        // optInt and leads to a retry.
                        if (result != null && result.optInt("success") == 1) {
                            syncPrograms();
                            // isLocation makes sure the location lookup is scheduled at most once
                            // per activity, even though initDevice runs again when a fix arrives.
                            if (isLocation) return;
                            isLocation = true;
                            // "key_location" is saved as true once the user declines location,
                            // which stops any further scheduling.
                            if (AppContext.config.getBoolean("key_location", false)) return;
                            // The lookup starts LOCATION_DELAY later, 15 × 60 × 1000 = 900000 ms
                            // by default. Without internet, the same runnable waits another 5 × 60
                            // × 1000 = 300000 ms and checks again.
                            myHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!NetUtil.hasInternet(context)) {
                                        myHandler.postDelayed(this, 5 * 60 * 1000);
                                        return;
                                    }
                                    if (isFinishing()) return;
                                    location();
                                }
                            }, LOCATION_DELAY);
                        } else {
                            retry();
                        }
                    }

                    @Override
                    public void onFailure(String url, int responseCode, Exception e) {
                        retry();
                    }

                    // The retry goes through message 100 and carries the same location, so
                    // MyHandler rebuilds the request with it after RETRY_DELAY.
                    void retry() {
                        Message message = myHandler.obtainMessage(100);
                        message.obj = location;
                        myHandler.sendMessageDelayed(message, RETRY_DELAY);
                    }
                });
    }

    /**
     * 同步节目
     */
    private void syncPrograms() {
        // Uses the shared envelope from baseBody, so any "data" entry put there by initDevice or
        // addShareCode is sent along.
        JSONObject body = baseBody();
        MMHttpClient.post(context,
                AppContext.API_URL + "/api/device/program/syn",
                body, new MMHttpCallbackAdapter() {

                    @Override
                    public void onStart(String url) {
                        super.onStart(url);
                        id(R.id.app_video_loading).visible();
                    }

                    @Override
                    public void onFinish(String url) {
                        super.onFinish(url);
                        id(R.id.app_video_loading).gone();
                    }

                    @Override
                    public void onSuccess(String url, JSONObject result) {
                        if (result != null && result.optInt("success") == 1) {
                            JSONObject dataJson = result.optJSONObject("data");
                            // A success with no "data" keeps the current lists but still schedules
                            // the next sync.
                            if (dataJson != null) saveData(dataJson);
                            scheduleSync();
                        } else {
                            retry();
                        }
                    }

                    @Override
                    public void onFailure(String url, int responseCode, Exception e) {
                        UIKit.eLog("syncPrograms onFailure:" + e.getMessage());
                        retry();
                    }

                    void retry() {
                        // Failures queue message 101 after 30000 ms; MyHandler then calls
                        // syncPrograms again unless the screen is off or the activity is stopped.
                        myHandler.sendEmptyMessageDelayed(101, RETRY_DELAY);
                    }
                });
    }


    /**
     * The next sync comes SYNC_DELAY from now, replacing one already queued.
     */
    private void scheduleSync() {
        // Removing first keeps at most one pending sync from this path, so repeated successes or
        // menu changes do not stack timers.
        myHandler.removeMessages(101);
        myHandler.sendEmptyMessageDelayed(101, SYNC_DELAY);
    }

    public ProgramChild getCurProgramChild() {
        if (player == null) return null;
        return player.getCurProgramChild();
    }

    /**
     * 获取播放速度
     *
     * @return 播放速度
     */
    public float getPlaySpeed() {
        // Falls back to normal speed 1.0 before any player exists.
        return player == null ? 1.0f : player.getPlaySeed();
    }

    public void play(Program program) {
        play(program, 0);
    }


    /**
     * 播放相应节目的第index个频道.
     *
     * @param index   第几个频道
     */
    public void play(Program program, int index) {
        // Builds the player on first use; after that, the existing player switches to the given
        // program and channel index.
        initPlayer();
        player.play(program, index);
    }

    /**
     * 快速显示菜单
     */
    public void showPrograms(View view) {
        showPop();
    }

    /**
     * 显示快速菜单
     */
    public void showMenu(View view) {
        showMenu();
    }

    public void nextProgram(View view) {
        if (player != null) {
            // Passes false to changeProgram; preProgram passes true, and onKeyDown reuses the same
            // call for the up and down keys.
            player.changeProgram(false);
        }
    }

    public void preProgram(View view) {
        if (player != null) {
            player.changeProgram(true);
        }
    }

    protected void showMenu() {
        if (op_menu.getVisibility() != View.VISIBLE) {
            op_menu.setVisibility(View.VISIBLE);
        }
    }

    public void clearCache() {
        DialogUtils.show(IjkVideoViewActivity.this, "将清空缓存数据并重启程序?",
                (dialog, which) -> {
                    // Removes both private data files and all saved settings, then starts the
                    // launcher intent and kills this process so the app comes back with no cached
                    // state.
                    context.deleteFile("LiveData");
                    context.deleteFile("shareData");
                    AppContext.config.clear();
                    Intent launchIntent = context.getPackageManager()
                            .getLaunchIntentForPackage(context.getPackageName());
                    context.startActivity(launchIntent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }, null);
    }

    /**
     * 检测版本
     */
    private void checkVersion(boolean isClick) {
        UpdateParams params = new UpdateParams();
        params.setAppCode(context.getResources().getString(R.string.appCode));
        params.setLot(context.getResources().getString(R.string.lotCode));
        params.setDcode(AppUtils.getSerialNo(context));
        // isClick marks the check as user-initiated; the same flag is passed again to MMOTA.check
        // along with the HOUR_6 interval constant.
        params.setFromUser(isClick);
        params.setVersionCode(String.valueOf(AppUtil.getVersionCode(context)));
        MMOTA.check(this, params, new IUpdateCallback() {
            @Override
            public void onUpdateDownload(int action) {
            }

            @Override
            public void onFailure(String msg) {
                // Failure messages are posted through myHandler, which was created on the main
                // thread, so the toast is raised there.
                myHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        toastShort(msg);
                    }
                });
            }
        }, isClick, CheckUpdateDelay.HOUR_6);
    }

    public void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(IjkVideoViewActivity.this);
        StringBuffer sb = new StringBuffer();
        // AppContext.getAreaInfo can return null; each of the three fields then shows "unkown".
        AreaInfo area = AppContext.getAreaInfo();
        builder.setMessage(
                sb.append("IP:" + (area == null ? "unkown" : area.getIp()))
                        .append("\n地区:" + (area == null ? "unkown" : area.getArea()))
                        .append("\n运营商:" + (area == null ? "unkown" : area.getOperator()))
                        .append("\n版本:V1.0 build(" + AppUtil.getVersionName(context)).append(")")
                        .append("\n序列号:" + AppUtils.getSerialNo(context))
                        .append("\n分辨率:" + ScreenUtil.getRealScreenWidth(context) + "x" + ScreenUtil.getRealScreenHeight(context) +
                                " dpi" + ":" + context.getResources().getDisplayMetrics().densityDpi)
                        .toString());
        builder.setPositiveButton("确定", null);
        AlertDialog alertDialog = builder.create();
        // The builder is prepared first, but nothing is shown once the activity is finishing.
        if (isFinishing()) return;
        alertDialog.show();
        ((TextView) alertDialog.getWindow().findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Text sizes and the background are applied after show(), when the dialog's message view
        // and buttons exist.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.right_round2);
    }


    private void closeMenu() {
        if (op_menu != null) op_menu.setVisibility(View.GONE);
    }

    /**
     * 添加分享
     *
     * @param shareCode 分享码
     */
    public void addShareCode(String shareCode) {
        // At least 4 digits are needed after trimming; anything else is rejected. The trimmed code
        // is what gets sent and stored.
        if (TextUtil.checkIsEmpty(shareCode) || !shareCode.trim().matches("\\d{4,9}")) {
            toastShort("请输入4位分享码");
            return;
        }
        // The trimmed code is reused for the request body, the category name and the negative id.
        // Nine digits at most means the parseInt below stays in range: 999999999 is below
        // 2147483647.
        final String code = shareCode.trim();

        JSONObject body = baseBody();
        try {
            JSONObject data = new JSONObject();
            data.put("shareCode", code);
            body.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UIKit.eLog("ssss request params:" + body.toString());
        MMHttpClient.post(context,
                AppContext.API_URL + "/api/device/share/syn",
                body, new MMHttpCallbackAdapter() {

                    @Override
                    public void onStart(String url) {
                        super.onStart(url);
                        id(R.id.app_video_loading).visible();
                    }

                    @Override
                    public void onFinish(String url) {
                        super.onFinish(url);
                        id(R.id.app_video_loading).gone();
                    }

                    @Override
                    public void onSuccess(String url, JSONObject result) {
                        UIKit.eLog("addShareCode onSuccess:" + String.valueOf(result));
                        // Any non-empty "data" array counts as a valid share; an absent or empty
                        // one is reported as invalid.
                        if (result != null
                                && result.optJSONArray("data") != null
                                && result.optJSONArray("data").length() > 0) {
                            Program program = new Program();
                            program.setShareCode(code);
                            program.setCategoryName("分享码" + code);
                            // Share entries use the negated code as their category id. For
                            // example, "0123" gives -123. cur_play stores this id, so restoring
                            // finds the entry again. The code is all digits, checked above.
                            program.setCategoryId(Integer.parseInt(code) * -1);

                            JSONArray array = result.optJSONArray("data");
                            ArrayList<ProgramChild> programChildList = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                // Each array element is turned back into text and parsed by Gson
                                // into a ProgramChild.
                                programChildList.add(AppContext.getGson().fromJson(array.optJSONObject(i).toString(), ProgramChild.class));
                            }

                            program.setChannelsList(programChildList);
                            // The share is kept only when channel data is loaded; the success
                            // toast appears either way.
                            if (data != null) data.addShare(program);
                            // An open program list is refreshed right away so the new share
                            // appears in it.
                            if (menuProgram.getVisibility() == View.VISIBLE)
                                menuProgram.updateShareCode();
                            toastShort("添加分享码成功");
                        } else {
                            toastShort("分享码无效");
                        }
                    }

                    @Override
                    public void onFailure(String url, int responseCode, Exception e) {
                        UIKit.eLog("ssss addShareCode onFailure:" + e.getMessage());
                        toastShort("添加分享码失败");
                    }
                });
    }

    /**
     * 节目列表显示时，选择正在播放的节目
     */
    public void selectMenuProgram() {
        if (menuProgram != null) {
            menuProgram.select();
        }
    }

    protected void showPop() {
        menuProgram.setVisibility(View.VISIBLE);
    }

    public void showCollect(boolean isCollect) {
        // One Toast instance is created lazily and reused; only its view is swapped on each call.
        if (toastCollect == null) toastCollect = new Toast(this.getApplicationContext());
        View collectToastView = LayoutInflater.from(getBaseContext()).inflate(isCollect ? R.layout.toast_collected : R.layout.toast_uncollected, null);
        toastCollect.setGravity(Gravity.CENTER, 0, 0);
        toastCollect.setView(collectToastView);
        toastCollect.show();
    }

    /**
     * True from onStop until the next onResume; MyHandler postpones registration and sync while it
     * is set.
     */
    private boolean isStop = true;

    @Override
    protected void onResume() {
        super.onResume();
        isStop = false;
        // The stream stopped in onPause is restarted when the activity returns to the foreground.
        if (player != null) player.rePlay();
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStop = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            // Playback is stopped and released whenever the activity leaves the foreground. player
            // stays non-null, so onResume can call rePlay.
            player.stopPlay();
            player.release();
        }
    }

    private void release() {
        // Each resource is checked for null because release can run before init or
        // refreshProgramInfos has created it.
        if (netBroadcastReceiver != null) unregisterReceiver(netBroadcastReceiver);
        if (bdLocationUtil != null) bdLocationUtil.stopLocation();
        // Passing null clears every queued message and runnable, including pending syncs, retries
        // and the delayed location lookup.
        if (myHandler != null) myHandler.removeCallbacksAndMessages(null);
        Version.release();
    }

    public void onClickSwitchScreen(View view) {
        if (player != null) player.toggleAspectRatio();
    }

    private boolean postCollect() {
        return collect(getCurProgramChild());
    }

    /**
     * 添加收藏
     *
     * @param programChild 当前播放的节目单中的频道信息
     * @return 是否成功
     */
    public boolean collect(ProgramChild programChild) {
        if (data == null || programChild == null) return false;
        // addCollect's result only picks which toast layout is shown; collect returns true
        // whenever data and programChild are both present.
        boolean ret = data.addCollect(programChild);
        showCollect(ret);
        // A hidden program list is told to refresh its collection; a visible one is left as it is.
        if (menuProgram.getVisibility() != View.VISIBLE) menuProgram.updateCollect();
        return true;
    }

    public void updateAll() {
        menuProgram.updateAll();
    }

    /**
     * 快捷按键处理
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys go first to whichever menu is visible, then to the player's info panel, and only
        // otherwise to the shortcuts below.
        if (menuProgram.getVisibility() == View.VISIBLE) {
            return menuProgram.onKeyDown(keyCode, event);
        } else if (op_menu.getVisibility() == View.VISIBLE) {
            return op_menu.onKeyDown(keyCode, event);
        } else if (player != null && player.isShowInfo()) {
            return player.onKeyDownInfo(keyCode, event);
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_1:
                case KeyEvent.KEYCODE_2:
                case KeyEvent.KEYCODE_3:
                case KeyEvent.KEYCODE_4:
                case KeyEvent.KEYCODE_5:
                case KeyEvent.KEYCODE_6:
                case KeyEvent.KEYCODE_7:
                case KeyEvent.KEYCODE_8:
                case KeyEvent.KEYCODE_9:
                // All ten digit keys share one path; the key code itself is handed to
                // changeProgramByNumber.
                case KeyEvent.KEYCODE_0:
                    //数字健换台
                    if (player != null) player.changeProgramByNumber(keyCode);
                    return true;
                case KeyEvent.KEYCODE_MENU://菜单键
                    showPop();
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    // Back opens the option menu instead of leaving; when the menu is already up,
                    // it falls through to the default handling.
                    if (op_menu.getVisibility() != View.VISIBLE) {
                        showMenu();
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN://上下键换台
                    // DPAD_DOWN passes true, as preProgram does, and DPAD_UP passes false, as
                    // nextProgram does.
                    if (player != null) player.changeProgram(keyCode == KeyEvent.KEYCODE_DPAD_DOWN);
                    return true;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT://左右健打开信息菜单
                    // Left or right opens the info panel first; once it is visible, further
                    // presses go to onKeyDownInfo.
                    if (player != null) {
                        if (player.isShowInfo())
                            return player.onKeyDownInfo(keyCode, event);
                        else player.showInfo();
                    }
                    return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 系统息屏，锁屏处理
     */
    private boolean isScreenOn() {
        // Reads PowerManager.isScreenOn so MyHandler can hold back network work while the display
        // is off.
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isScreenOn();
    }

    /**
     * 遥控器按键按下
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the guide is visible, every key press is consumed; only Back closes the guide and
        // records it as seen.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && viewId(R.id.guide).getVisibility() == View.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                viewId(R.id.guide).setVisibility(View.GONE);
                AppContext.config.save("key_use_guide", true);
            }
            return true;
        }
        // A center press clicks the play button, but only when no menu or info panel would
        // otherwise take the key.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                && menuProgram.getVisibility() != View.VISIBLE
                && op_menu.getVisibility() != View.VISIBLE) {
            if (player != null && !player.isShowInfo()) {
                findViewById(R.id.iv_play).performClick();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUESTCODE_LOCATION) {
            // A refusal sets "key_location" so initDevice will not schedule another lookup. A
            // grant calls location() again, which now finds the permissions present.
            if (AppContext.lacksPermission(permissions)) {
                UIKit.toastLong("定位权限未被授权，可在设置-应用-权限中授权");
                AppContext.config.save("key_location", true);
            } else {
                location();
            }
        }
    }


    private void location() {
        String permisson[] = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        };
        // Without both location permissions, an explanation dialog comes first; the system request
        // is made only if the user agrees there.
        if (AppContext.lacksPermission(permisson)) {
            DialogUtils.show(IjkVideoViewActivity.this,
                    "获取位置信息是为了更好地为您推荐精彩节目信息\n请确认是否授权？",
                    (dialog, which) -> {
                        ActivityCompat.requestPermissions(IjkVideoViewActivity.this, permisson, REQUESTCODE_LOCATION);
                    },
                    (dialog, which) -> {
                        UIKit.toastLong("定位权限未被授权，可在设置-应用-权限中授权");
                        AppContext.config.save("key_location", true);
                    });
        } else {
            // The location helper is created and started once; later calls with permission granted
            // do nothing.
            if (bdLocationUtil == null) {
                bdLocationUtil = BDLocationUtil.getInstance(getBaseContext(), new BDLocationUtil.LocCallback() {
                    @Override
                    public void onLocStart() {
                        UIKit.dLog("location start");
                    }

                    @Override
                    public void onLocResult(BDLocation addr) {
                        if (addr != null) {
                            UIKit.dLog("location addr:" + addr.getAddrStr());
                            // Each fix re-registers the device with coordinates. Because
                            // isLocation is already set, that registration does not schedule
                            // another lookup.
                            initDevice(addr);
                        }
                    }
                }, true);
                bdLocationUtil.startLocation(false);
            }
        }
    }

    private void loadData() {
        // Runs on the task executor from init, so the file read and parse happen off the main
        // thread; refreshProgramInfos hands the UI work back.
        StringBuilder builder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            FileInputStream inputStream = context.openFileInput("LiveData");
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            // Lines are joined without separators, which is enough for JSON text.
            while ((line = bufferedReader.readLine()) != null) {
                builder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        JSONObject jsonObject;
        try {
            // A missing or empty file leaves the builder empty, so nextValue throws and the
            // exception is caught. data then stays null, but refreshProgramInfos still runs.
            jsonObject = (JSONObject) new JSONTokener(builder.toString()).nextValue();
            String content = jsonObject.toString();
            // The hash is taken over the re-serialised JSON, the same toString form that saveData
            // hashes and writes.
            dataMd5 = Utils.getMD5(content);
            data = AppContext.getGson().fromJson(content, Data.class);
            if (data != null) {
                data.getCollectsProgram();//添加收藏的节目单
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Called even when nothing was loaded, because refreshProgramInfos also performs the
        // one-time view setup.
        refreshProgramInfos();
    }

    private void saveData(JSONObject jsonObject) {
        if (jsonObject == null) return;
        String content = jsonObject.toString();
        String md5 = Utils.getMD5(content);
        // The first save always proceeds because dataMd5 is still empty. After that, an unchanged
        // hash returns before parsing, refreshing or writing.
        if (!TextUtils.isEmpty(dataMd5) && md5.equals(dataMd5)) return;
        dataMd5 = md5;
        Data newData = AppContext.getGson().fromJson(content, Data.class);
        if (data != null) {
            newData.setCollectedIds(data.getCollectedIds());//保留收藏数据
        }
        data = newData;
        // The in-memory data and the player are updated before the file write, so a failed write
        // only affects what the next launch reads.
        refreshProgramInfos();
        BufferedWriter bufferedWriter = null;
        try {
            // MODE_PRIVATE replaces the file's previous contents with the new JSON.
            FileOutputStream outputStream = context.openFileOutput("LiveData", MODE_PRIVATE);
            bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream));
            bufferedWriter.write(content);
            UIKit.dLog("LiveData save!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Outstanding HTTP requests are cancelled before release so their callbacks do not run
        // against a destroyed activity.
        MMHttpClient.cancelAll();
        release();
    }

    private void refreshProgramInfos() {
        // Work is posted to the UI thread because callers include loadData on the task executor.
        AppContext.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // isFrist guards the one-time setup: views and menu listeners, the GetIPHTMLThread
                // task, a version check 3000 ms later, and the connectivity receiver.
                if (isFrist) {
                    initView();
                    AppContext.getTaskExecutor().execute(new GetIPHTMLThread(new IP38COMParsetor()));
                    myHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkVersion(false);
                        }
                    }, 3000);
                    // The connectivity receiver is registered in code only from API 24 (N) up.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                        netBroadcastReceiver = new NetBroadcastReceiver(IjkVideoViewActivity.this);
                        registerReceiver(netBroadcastReceiver, intentFilter);
                    }
                    myHandler.sendEmptyMessageDelayed(567, 60 * 60 * 1000);
                    isFrist = false;
                }
                // Playback starts only when data exists and no player has been built, so later
                // syncs update the lists without switching channels.
                if (data != null && player == null) {
                    if (AppContext.config.has("cur_play")) {
                        String play = AppContext.config.getString("cur_play");
                        if (!TextUtils.isEmpty(play)) {
                            // "cur_play" holds "categoryId#index"; for example, "-123#2" gives
                            // category -123 and channel index 2. A value that does not split into
                            // exactly two parts falls through to the default channel.
                            String[] parts = play.split("#");
                            if (parts != null && parts.length == 2) {
                                int categoryId = Integer.parseInt(parts[0]);
                                int index = Integer.parseInt(parts[1]);
                                // The search order is the collection first, which must also be
                                // non-empty, then the share list, the netcom list and the province
                                // list. The first matching category id is played.
                                Program program = data.getCollectsProgram();
                                if (program.getCategoryId() == categoryId && program.getChannelsList() != null && program.getChannelsList().size() > 0) {
                                    play(program, index);
                                    return;
                                }

                                for (Program candidate : data.getShareList()) {
                                    if (candidate.getCategoryId() == categoryId) {
                                        play(candidate, index);
                                        return;
                                    }
                                }
                                for (Program candidate : data.getNetcomList()) {
                                    if (candidate.getCategoryId() == categoryId) {
                                        play(candidate, index);
                                        return;
                                    }
                                }
                                // When no list matches, execution leaves the loops and plays the
                                // first netcom program at index 0.
                                for (Program candidate : data.getProvinceList()) {
                                    if (candidate.getCategoryId() == categoryId) {
                                        play(candidate, index);
                                        return;
                                    }
                                }
                            }

                        }
                    }
                    //播放网络直播默认
                    play(data.getNetcomList().get(0));
                }
            }
        });
    }

    /**
     * Cleared after refreshProgramInfos' first run so the one-time setup is not repeated on later
     * syncs.
     */
    private boolean isFrist = true;
    /**
     * Sync interval in milliseconds, reset by initUI from "key_reload" and by the option menu.
     */
    public int SYNC_DELAY = 5 * 60 * 1000;
    /**
     * Wait before the location lookup that follows a successful registration: 15 × 60 × 1000 =
     * 900000 ms.
     */
    public int LOCATION_DELAY = 15 * 60 * 1000;
    /**
     * Set by init so the cached file is read, and the intent's APK installed, only once.
     */
    private boolean isLoadFromLocal;

    @Override
    public int getLayout() {
        return R.layout.activity_ijk_video_view;
    }

    /**
     * Holds the activity weakly so queued messages do not keep a finished activity in memory; each
     * message checks the reference first.
     */
    private static class MyHandler extends Handler {

        private WeakReference<IjkVideoViewActivity> mWeakReference;

        public MyHandler(IjkVideoViewActivity activity) {
            mWeakReference = new WeakReference<IjkVideoViewActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            IjkVideoViewActivity activity = mWeakReference.get();
            if (activity == null) return;
            switch (msg.what) {
                case 100://初始化
                case 101:
                    if (activity == null) return;
                    // While the screen is off or the activity is stopped, the same message (with its
                    // location) is re-queued after SYNC_DELAY instead of doing network work. The
                    // default is 5 × 60 × 1000 = 300000 ms.
                    if (!activity.isScreenOn() || activity.isStop) {
                        UIKit.dLog("sss init screen off");
                        // A new message is obtained with the same what and obj, because the one
                        // being handled is recycled by the Handler after dispatch.
                        sendMessageDelayed(obtainMessage(msg.what, msg.obj), activity.SYNC_DELAY);
                        return;
                    }
                    // Message 100 rebuilds registration with the location carried in obj, if there
                    // is one; 101 runs a sync.
                    if (msg.what == 100) {//初始化
                        BDLocation location = null;
                        if (msg.obj != null && msg.obj instanceof BDLocation) {
                            location = (BDLocation) msg.obj;
                        }
                        activity.initDevice(location);
                    } else if (msg.what == 101) {//同步节目
                        activity.syncPrograms();
                    }
                    break;
                // The boolean in obj picks between naming the capture directory and reporting
                // failure.
                case 99999:
                    UIKit.toastLong("截图保存" + ((boolean) msg.obj ? "至" + FileUtils.getCapImageDir().getPath() : "失败"));
                    break;
            }
        }
    }

    /**
     * 网络异常广播
     */
    public static class NetBroadcastReceiver extends BroadcastReceiver {

        /**
         * A weak reference, so the registered receiver does not keep the activity alive.
         */
        private WeakReference<IjkVideoViewActivity> ijkVideoViewActivityWeakReference;

        public NetBroadcastReceiver(IjkVideoViewActivity activity) {
            ijkVideoViewActivityWeakReference = new WeakReference<IjkVideoViewActivity>(activity);
        }

        /**
         * Reacts only to the connectivity-change action it was registered for in
         * refreshProgramInfos.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            //getAction()方法获得action的字符串
            if (intent.getAction().equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                UIKit.dLog("Network status change");
                //调用getSystemService()方法来获取ConnectivityManager实例
                //判断是否有网络可用
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(context.CONNECTIVITY_SERVICE);
                boolean isAvailable = false;
                //调用getActiveNetworkInfo()方法，然后调用它的isConnected()方法进行检测。
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // Counts as connected only when there is an active network and it reports
                // isConnected.
                if (networkInfo != null && networkInfo.isConnected()) {
                    isAvailable = true;
                }
                if (isAvailable) {
                    UIKit.dLog("Network status change connected");
                    // On reconnect, a GetIPHTMLThread task runs again on the task executor.
                    AppContext.getTaskExecutor().execute(new GetIPHTMLThread(new IP38COMParsetor()));
                }
                // The player receives the availability flag on every change, whether the network
                // came up or went down.
                if (ijkVideoViewActivityWeakReference.get().player != null)
                    ijkVideoViewActivityWeakReference.get().player.showNetErr(isAvailable);
            }
        }
    }
}
