/*
 * Shows a DAB channel list for a device reached over HTTP, with up to five preset buttons, per-row
 * play and preset actions, a rescan dialog and a volume bar. The lifecycle runs onCreate, which
 * reads the child, from and scan arguments, then onCreateView, which inflates rootView, then
 * onActivityCreated, which binds views and either polls a scan or loads the child's list. Every
 * network step is a chain of Handler.postDelayed runnables: wait until AppSettings.isSessionReady,
 * create an HttpRequest, wait again, then parse AppSettings.serverResponse with XmlPullParser.
 * Each parser hands off in a finally block to the next step, such as handleScanResult,
 * updatePresetButtons or navigateTo, so a failed parse still moves the flow on. Instances share
 * the static isIdle guard and the static fragment transaction, and all steps share AppSettings
 * fields.
 */
package air.net.mediayou.AirMusicControlApp;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import app2.AppSettings;

// 功能: DAB 音源列表片段，支持频道浏览、预设管理、音量控制和播放
// 角色: DAB 数字广播电台列表与控制界面
public class DabSourceFragment
        extends Fragment
        implements BackNavigable {

    // 根布局视图
    private View rootView;
    // 预设操作菜单视图
    private View actionsView;
    // 操作对话框
    private Dialog actionDialog;
    // 父活动引用
    private ListActivity activity;
    // 片段事务（静态共享）
    private static FragmentTransaction fragmentManager;

    // 延迟任务调度器
    Handler handler;

    /**
     * Child id from the "child" argument, "91" when the bundle lacks that key. It is compared with
     * "91" and "137" to choose back navigation, rescan menu visibility, preset loading, row labels
     * and which actions dialog a row opens.
     */
    private String childId;
    // 来源标识
    private String sourceFrom;
    // 扫描状态（SCAN/DONE）
    private String scanState;
    /**
     * Static busy guard shared by every instance. Actions that start a request check it and clear
     * it. It is set again when results are handled, when the rescan dialog is closed, or when
     * onCreate runs on a new instance.
     */
    private static boolean isIdle;

    // 加载进度布局
    private LinearLayout loadingLayout;
    // 预设矩阵布局
    private LinearLayout presetsLayout;
    // 播放器控制板布局
    private LinearLayout playerLayout;
    /**
     * Status line under the loading layout. It holds the scan text while scanning,
     * AppSettings.sessionToken while preset requests run, and empty text when a list load, back
     * navigation or playback starts.
     */
    private TextView statusText;
    /**
     * Shown with the no-signal text when a list load or scan ends in anything but OK. It is hidden
     * when rows arrive or when the Yes rescan starts.
     */
    private TextView emptyText;
    /**
     * Title and the two actions of the row actions dialog. All three are re-bound from a fresh
     * inflate each time such a dialog opens, so they refer to the latest dialog.
     */
    private TextView actionTitleText;
    private TextView actionOneText;
    private TextView actionTwoText;
    /**
     * Preset slot buttons 1 to 5. updatePresetButtons disables all five, then enables those whose
     * cached AppSettings.recentItems entry is playable.
     */
    private ImageView preset1Button;
    private ImageView preset2Button;
    private ImageView preset3Button;
    private ImageView preset4Button;
    private ImageView preset5Button;
    /**
     * Close icon of the row actions dialog. Each dialog builder binds it to one of the dismiss
     * methods.
     */
    private ImageView closeButton;
    // 频道列表视图
    private ListView channelList;
    /**
     * Mute and volume buttons are swapped as a pair. The mute button shows when
     * AppSettings.scanProgress is 1 or when the seek bar sits at 0, and the volume button shows
     * otherwise.
     */
    private ImageButton muteButton;
    private ImageButton volumeButton;
    /**
     * Made visible in setupPlayerControls when AppSettings.currentAlbum is "Y". A tap replays
     * through onBpmClickAlt.
     */
    private ImageButton backPlayButton;
    /**
     * setupPlayerControls sets its maximum from AppSettings.volumeLevel. syncVolumeControls moves
     * it to AppSettings.shuffleMode after each status read.
     */
    private SeekBar volumeSeekBar;
    /**
     * Shows AppSettings.yearFilter, set in setupPlayerControls. Tapping it replays when
     * AppSettings.currentAlbum is "Y".
     */
    private TextView playBackgroundText;
    // 音量变更参数（vol=N&mute=0/1）
    private String volumeQuery;

    /**
     * Runs after onCreateView has set rootView, so every findViewById here depends on that
     * inflate. It starts scan polling when the scan argument is "SCAN" and otherwise loads the
     * child's list. With no arguments, scanState stays null, nothing is requested and the loading
     * layout stays up.
     */
    @Override
    // 功能: 初始化 UI 组件，根据扫描状态决定是否开始扫描或加载频道
    // 参数: savedInstanceState 保存的实例状态
    // 返回: void
    public void onActivityCreated(
            Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A new transaction is begun here and stored in the static field, and handleBack or
        // navigateTo later adds, replaces and commits it. A FragmentTransaction cannot be
        // committed twice, so each replacing instance needs its own onActivityCreated to supply a
        // fresh one.
        fragmentManager = getParentFragmentManager().beginTransaction();

        loadingLayout = (LinearLayout) rootView.findViewById(R.id.ll_load);
        // Loading stays visible until handleScanResult, updatePresetButtons or showPresetAddResult
        // hides it.
        loadingLayout.setVisibility(View.VISIBLE);

        statusText = (TextView) rootView.findViewById(R.id.tv_stu);

        emptyText = (TextView) rootView.findViewById(R.id.tv_empty);
        // Preloaded with the no-signal message. handleScanResult later decides whether it is
        // shown.
        emptyText.setText(R.string.no_signal);

        channelList = (ListView) rootView.findViewById(R.id.lv);
        presetsLayout = (LinearLayout) rootView.findViewById(R.id.ll_presets);
        preset1Button = (ImageView) rootView.findViewById(R.id.iv_p1);
        preset2Button = (ImageView) rootView.findViewById(R.id.iv_p2);
        preset3Button = (ImageView) rootView.findViewById(R.id.iv_p3);
        preset4Button = (ImageView) rootView.findViewById(R.id.iv_p4);
        preset5Button = (ImageView) rootView.findViewById(R.id.iv_p5);

        playerLayout = (LinearLayout) rootView.findViewById(R.id.ll_player);

        ImageButton stopButton = (ImageButton) rootView.findViewById(R.id.ib_stop);
        // The stop button of the shared list layout is hidden on this screen.
        stopButton.setVisibility(View.GONE);

        muteButton = (ImageButton) rootView.findViewById(R.id.ib_mute);
        volumeButton = (ImageButton) rootView.findViewById(R.id.ib_volume);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.sb);
        playBackgroundText = (TextView) rootView.findViewById(R.id.tv_play_background);
        // Selection is what lets a TextView set to marquee ellipsizing scroll its text.
        // setupPlayerControls selects it again after setting the text.
        playBackgroundText.setSelected(true);
        backPlayButton = (ImageButton) rootView.findViewById(R.id.ib_back_play);

        // Example: arguments {child 91, scan "SCAN"} clear isIdle and start polling the scan, and
        // isIdle is set again in handleScanResult. Arguments {child 137} give scanState "" and
        // load the list.
        if ("SCAN".equals(scanState)) {
            isIdle = false;
            startScan();
        } else if (scanState != null) {
            loadChildPage();
        }
    }

    /**
     * Runs before any view exists. When NetworkAddressResolver.resolveLocalAddress returns false,
     * activity.goHome() is called and the arguments are never read, so scanState stays null and
     * onActivityCreated starts no request.
     */
    @Override
    // 功能: 检查网络，从 fragment 参数中获取子栏目 ID、来源标识和扫描状态，设置标题
    // 参数: savedInstanceState 保存的实例状态
    // 返回: void
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ListActivity) getActivity();

        if (!new NetworkAddressResolver().resolveLocalAddress(activity))
            activity.goHome();
        else {
            setHasOptionsMenu(true);
            // Setting the static guard here unlocks every instance. A new fragment from navigateTo
            // or handleBack therefore releases a guard that the previous instance left cleared.
            isIdle = true;

            Bundle bundle = getArguments();

            if (bundle != null) {
                // Missing keys default to child "91", from "" and scan "". A fragment built with
                // only a child argument therefore takes the plain list path.
                childId = bundle.getString("child", "91");
                sourceFrom = bundle.getString("from", "");
                scanState = bundle.getString("scan", "");
            }

            if (activity != null) {
                androidx.appcompat.app.ActionBar actionBar = activity.getSupportActionBar();

                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setTitle(R.string.dab);
                }
            }
        }
    }

    /**
     * Back from child 91 goes through goToRootChild, which creates an HttpRequest for child 1 and
     * then goes home. Back from any other child opens a fresh child-91 instance using the
     * transaction begun in onActivityCreated.
     */
    @Override
    // 功能: 处理物理返回键，退出到上级栏目页面
    // 参数: 无
    // 返回: void
    public void handleBack() {
        // Loading is shown, tasks are cancelled and navigation happens only when isIdle. Clearing
        // the guard makes repeat presses do nothing.
        if (isIdle) {
            isIdle = false;

            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText("");

            // Stops the current handler's chain so a pending list or preset step cannot redraw or
            // navigate after back has started.
            cancelPendingTasks();

            // Child "91" is handled as the top level here. AppSettings.artworkUrl is reset to "N"
            // before heading home, as navigateTo does for "Home".
            if (childId.equals("91")) {
                AppSettings.artworkUrl = "N";
                goToRootChild();
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("child", "91");

                Fragment fragment = new DabSourceFragment();
                fragment.setArguments(bundle);

                fragmentManager.addToBackStack(null);
                fragmentManager.replace(R.id.content, fragment);
                fragmentManager.commit();
            }
        }
    }

    // 功能: 进入当前子栏目后请求频道列表
    // 参数: 无
    // 返回: void
    public void loadChildPage() {
        // Builds a timed chain. After 100 ms, once the session is ready, it creates an HttpRequest
        // for gochild of the child, then after 1000 ms, once ready again, calls
        // requestChannelList. Any wait step whose session is not ready re-posts itself every 200
        // ms. Example with the session ready throughout: gochild at 100 ms, requestChannelList at
        // 1100 ms, the list request at 1200 ms and parsing at 2200 ms.
        try {
            statusText.setText("");

            handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                // Opening child 91 from the "play" source first goes to child 137,
                                // then to child 91 a second later, then loads the list a second
                                // after that. With a ready session this gives gochild 137 at 100
                                // ms, gochild 91 at 1100 ms and requestChannelList at 2100 ms.
                                if (childId.equals("91") && sourceFrom.equals("play")) {
                                    String url = "http://"
                                            + AppSettings.serverAddress
                                            + "/gochild?id=137";
                                    new HttpRequest(url, 0);

                                    // Each step installs a new Handler in the field, so
                                    // cancelPendingTasks acts on whichever step was posted last.
                                    handler = new Handler();
                                    handler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (AppSettings.isSessionReady) {
                                                        String url = "http://"
                                                                + AppSettings.serverAddress
                                                                + "/gochild?id="
                                                                + childId;
                                                        new HttpRequest(url, 0);

                                                        handler = new Handler();
                                                        handler.postDelayed(
                                                                new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (AppSettings.isSessionReady) {
                                                                            requestChannelList();
                                                                        } else
                                                                            handler.postDelayed(this, 200L);
                                                                    }
                                                                },
                                                                1000L);
                                                    } else
                                                        handler.postDelayed(this, 200L);
                                                }
                                            },
                                            1000L);
                                } else {
                                    String url = "http://"
                                            + AppSettings.serverAddress
                                            + "/gochild?id="
                                            + childId;
                                    new HttpRequest(url, 0);

                                    handler = new Handler();
                                    handler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (AppSettings.isSessionReady) {
                                                        requestChannelList();
                                                    } else
                                                        handler.postDelayed(this, 200L);
                                                }
                                            },
                                            1000L);
                                }
                            } else
                                handler.postDelayed(this, 200L);
                        }
                    },
                    100L);
        } catch (Exception e) {
            // If scheduling throws, the list is requested directly without a gochild step.
            requestChannelList();
        }
    }

    // 功能: 会话失效时重启应用，否则请求当前栏目的频道列表
    // 参数: 无
    // 返回: void
    public void requestChannelList() {
        // Gates on the last stored response. A response containing "INVALID" resets the activity's
        // pending state and restarts the app instead of loading.
        try {
            if (AppSettings.serverResponse.contains("INVALID")) {
                activity.resetPending();
                AllApplication.getInstance().restartApp(activity);
            } else {
                handler = new Handler();
                handler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (AppSettings.isSessionReady) {
                                    // Asks for items 1 to 250 of the current child in one request.
                                    // parseChannelList runs 1000 ms later, once the session is
                                    // ready.
                                    String url = "http://"
                                            + AppSettings.serverAddress
                                            + "/list?id="
                                            + childId
                                            + "&start=1&count=250";
                                    new HttpRequest(url, 30000);

                                    handler = new Handler();
                                    handler.postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (AppSettings.isSessionReady) {
                                                        parseChannelList();
                                                    } else
                                                        handler.postDelayed(this, 200L);
                                                }
                                            },
                                            1000L);
                                } else
                                    handler.postDelayed(this, 200L);
                            }
                        },
                        100L);
            }
        } catch (Exception e) {
            // A scheduling failure ends in the no-signal state through handleScanResult's default
            // branch.
            handleScanResult("Error", null);
        }
    }

    // 功能: 启动 DAB 扫描，轮询扫描结果直到完成或失败
    // 参数: 无
    // 返回: void
    private void startScan() {
        // While scanState is "SCAN", run() creates a scan HttpRequest about once a second and
        // checks the reply a second after each one. Once scanState leaves "SCAN", it calls
        // navigateTo(""), which reloads the same child in a new instance. If the session is not
        // ready, it waits in 200 ms steps.
        try {
            statusText.setText(R.string.scan);

            handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        // Decides the scan outcome from the stored response. FAIL or NO_SIGNAL is
                        // tested before OK, so a reply holding both "FAIL" and "OK" counts as
                        // failure. A reply with none of them leaves scanState at "SCAN", and the
                        // next fetch repeats.
                        private void checkScanResult() {
                            if (AppSettings.isSessionReady) {
                                if (AppSettings.serverResponse.contains("FAIL") ||
                                        AppSettings.serverResponse.contains("NO_SIGNAL")) {
                                    scanState = "DONE";
                                    handleScanResult("Error", null);
                                } else {
                                    if (AppSettings.serverResponse.contains("OK")) {
                                        scanState = "DONE";
                                        // A successful scan reloads the child in a new instance.
                                        // scanState is "DONE" first, so navigateTo shows no toast.
                                        navigateTo("");
                                    }
                                }
                            }
                        }

                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                // onActivityCreated, handleScanResult or the rescan dialog set
                                // scanState to "SCAN" before this runner starts.
                                if (scanState.equals("SCAN")) {
                                    String url = "http://"
                                            + AppSettings.serverAddress
                                            + "/SearchDABList?delDB=1&newsearch=0";
                                    new HttpRequest(url, 0);

                                    Runnable fetchRun = this;
                                    // The check is posted on its own new Handler rather than the
                                    // handler field, so cancelPendingTasks does not remove it.
                                    new Handler().postDelayed(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    checkScanResult();
                                                }
                                            },
                                            1000L);

                                    // Reposting the same runnable repeats the query every 1000 ms
                                    // while the scan lasts.
                                    handler.postDelayed(fetchRun, 1000L);
                                } else
                                    navigateTo("");
                            } else
                                handler.postDelayed(this, 200L);
                        }
                    },
                    200L);
        } catch (Exception e) {
            // A scheduling failure shows the no-signal state through handleScanResult's default
            // branch.
            handleScanResult("Error", null);
        }
    }

    // 功能: 将指定频道添加到预设
    // 参数: id 频道标识 ID
    // 返回: void
    public void addPreset(
            String id) {
        // Creates an HttpRequest for setDABpreset, using the part of the id after the first "_" as
        // item and pos=0, then reports through showPresetAddResult. Example: id "a_7" gives
        // item=7. The dialogs make this action visible when the id contains "_". The wait before
        // the request steps every 500 ms and the wait before parsing every 1000 ms.
        try {
            handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String[] idParts = id.split("_");

                                String url = "http://"
                                        + AppSettings.serverAddress
                                        + "/setDABpreset?item="
                                        + idParts[1]
                                        + "&pos=0";
                                new HttpRequest(url, 30000);

                                handler = new Handler();
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppSettings.isSessionReady) {
                                                    showPresetAddResult();
                                                } else
                                                    handler.postDelayed(this, 1000L);
                                            }
                                        },
                                        1000L);
                            } else
                                handler.postDelayed(this, 500L);
                        }
                    },
                    100L);
        } catch (Exception e) {
            // A scheduling failure still reports a result, read from whatever response is stored.
            showPresetAddResult();
        }
    }

    // 功能: 请求 DAB 预设列表
    // 参数: 无
    // 返回: void
    public void requestPresetList() {
        // Fetches the preset list so parsePresetList can rebuild AppSettings.recentItems.
        // handleScanResult calls it when the cache is empty, and showPresetAddResult calls it
        // after an OK add.
        try {
            handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String url = "http://"
                                        + AppSettings.serverAddress
                                        + "/DABhotkeylist";

                                new HttpRequest(url, 30000);

                                handler = new Handler();
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppSettings.isSessionReady) {
                                                    parsePresetList();
                                                } else
                                                    handler.postDelayed(this, 1000L);
                                            }
                                        },
                                        1000L);
                            } else
                                handler.postDelayed(this, 500L);
                        }
                    },
                    100L);
        } catch (Exception e) {
            // On failure, the buttons are redrawn from the existing cache.
            updatePresetButtons();
        }
    }

    // 功能: 从预设中删除指定索引的频道
    // 参数: index 预设索引
    // 返回: void
    public void removePreset(
            int index) {
        // The index is a 1-based preset position; the dialogs pass the row number after "_" plus
        // one. DeletePresetTask creates the delete request, and DeletePresetRetryTask then passes
        // the same index to loadPresetRange, which reloads the list.
        try {
            handler = new Handler();
            handler.postDelayed(
                    new DeletePresetTask(this, index),
                    100L
            );
        } catch (Exception e) {
            // On setup failure, loadPresetRange(0) still reloads the list. Since 0 is outside
            // 1..presetCount, the cache is never cleared on this path.
            loadPresetRange(0);
        }
    }

    // 功能: 请求返回根栏目，然后回到主页
    // 参数: 无
    // 返回: void
    public void goToRootChild() {
        // Creates an HttpRequest for gochild id=1 and then calls parseSwUpdate. parseSwUpdate
        // stores the SWUpdate text and goes home in its finally block, so home is reached even
        // when the parse fails.
        try {
            handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String url = "http://"
                                        + AppSettings.serverAddress
                                        + "/gochild?id=1";
                                new HttpRequest(url, 30000);

                                handler = new Handler();
                                handler.postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (AppSettings.isSessionReady) {
                                                    parseSwUpdate();
                                                } else
                                                    handler.postDelayed(this, 200L);
                                            }
                                        },
                                        1000L);
                            } else
                                handler.postDelayed(this, 200L);
                        }
                    },
                    100L);
        } catch (Exception e) {
            // A scheduling failure still ends at home through parseSwUpdate.
            parseSwUpdate();
        }
    }

    // 功能: 取消所有待执行的延迟任务
    // 参数: 无
    // 返回: void
    public void cancelPendingTasks() {
        // A null token removes every pending callback and message of the current handler. The null
        // check covers a fragment that never posted a step.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }

    @Override
    // 功能: 生命周期回调中取消待执行任务
    // 参数: 无
    // 返回: void
    public void onDestroy() {
        super.onDestroy();
        // Stops the current handler's chain so its steps do not touch this fragment's views after
        // destroy.
        cancelPendingTasks();
    }

    @Override
    // 功能: 构建菜单，设置重新扫描按钮
    // 参数: menu 选项菜单, inflater 菜单填充器
    // 返回: void
    public void onCreateOptionsMenu(
            Menu menu,
            MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The rescan action is visible at child 91 and hidden elsewhere.
        menu.findItem(R.id.action_rescan).setVisible(childId.equals("91"));
    }

    @Override
    // 功能: 处理选项菜单点击事件，执行重新扫描操作
    // 参数: item 选项菜单项
    // 返回: boolean 是否消费事件
    public boolean onOptionsItemSelected(
            MenuItem item) {
        // The rescan item is consumed even while busy. A press does nothing unless isIdle; the
        // guard is then cleared until a scan result, onRescanCancel or a new instance's onCreate
        // sets it again.
        if (item.getItemId() == R.id.action_rescan) {
            if (isIdle) {
                isIdle = false;
                // The dialog offers No, Yes and a close icon. No uses delDB=0 and Yes uses
                // delDB=1, both with newsearch=1. Yes also clears the preset cache and hides the
                // empty message.
                View alertView = View.inflate(activity, R.layout.alert, null);

                TextView alertTitle = (TextView) alertView.findViewById(R.id.tv_alert_title);
                TextView alertMsg = (TextView) alertView.findViewById(R.id.tv_alert_msg);
                TextView tvNo = (TextView) alertView.findViewById(R.id.tv_op);
                TextView tvYes = (TextView) alertView.findViewById(R.id.tv_ok);
                ImageView ivClose = (ImageView) alertView.findViewById(R.id.iv_close);

                alertTitle.setText("DAB");
                alertMsg.setText(R.string.msg_dab_scan);

                actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

                // Closing restores isIdle. No and Yes leave it cleared for the scan that follows.
                ivClose.setOnClickListener(closeView -> onRescanCancel(closeView));

                tvNo.setVisibility(View.VISIBLE);
                tvNo.setText(R.string.no);

                // No waits 100 ms and for a ready session, creates the scan HttpRequest and sets
                // scanState to "SCAN". It then calls startScan 1000 ms later, which polls until
                // the scan ends.
                tvNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AppSettings.artworkUrl = "N";
                            loadingLayout.setVisibility(View.VISIBLE);
                            statusText.setText(R.string.scan);

                            handler = new Handler();
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppSettings.isSessionReady) {
                                                String url = "http://"
                                                        + AppSettings.serverAddress
                                                        + "/SearchDABList?delDB=0&newsearch=1";
                                                new HttpRequest(url, 0);

                                                scanState = "SCAN";
                                                AppSettings.artworkUrl = "N";

                                                handler = new Handler();
                                                handler.postDelayed(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (AppSettings.isSessionReady) {
                                                                    startScan();
                                                                } else
                                                                    handler.postDelayed(this, 200L);
                                                            }
                                                        },
                                                        1000L);
                                            } else
                                                handler.postDelayed(this, 200L);
                                        }
                                    },
                                    100L);
                        } catch (Exception e) {
                            loadingLayout.setVisibility(View.GONE);
                        } finally {
                            // The dialog closes as soon as the chain is posted, before any request
                            // is created.
                            actionDialog.dismiss();
                        }
                    }
                });

                tvYes.setText(R.string.yes);

                tvYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Yes empties the preset cache first. After the scan, handleScanResult
                            // therefore fetches presets again at child 91 when
                            // AppSettings.userToken is "1".
                            AppSettings.recentItems = new JSONArray();
                            AppSettings.artworkUrl = "N";
                            loadingLayout.setVisibility(View.VISIBLE);
                            emptyText.setVisibility(View.GONE);
                            statusText.setText(R.string.scan);

                            handler = new Handler();
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (AppSettings.isSessionReady) {
                                                String url = "http://"
                                                        + AppSettings.serverAddress
                                                        + "/SearchDABList?delDB=1&newsearch=1";
                                                new HttpRequest(url, 0);

                                                scanState = "SCAN";
                                                AppSettings.artworkUrl = "N";

                                                handler = new Handler();
                                                handler.postDelayed(
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (AppSettings.isSessionReady) {
                                                                    startScan();
                                                                } else
                                                                    handler.postDelayed(this, 200L);
                                                            }
                                                        },
                                                        1000L);
                                            } else
                                                handler.postDelayed(this, 200L);
                                        }
                                    },
                                    100L);
                        } catch (Exception e) {
                            loadingLayout.setVisibility(View.GONE);
                        } finally {
                            actionDialog.dismiss();
                        }
                    }
                });

                actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                actionDialog.setContentView(alertView);
                // Not cancelable, so back and outside taps cannot close it. The three buttons are
                // the way out, which keeps isIdle in step with the chosen action.
                actionDialog.setCancelable(false);

                actionDialog.show();
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // 功能: 解析设备状态 XML，提取音量和静音信息
    // 参数: 无
    // 返回: void
    private void parseStatus() {
        // Reads device status XML from the stored response. Text under vol goes to
        // AppSettings.shuffleMode and text under mute to AppSettings.scanProgress, both as
        // integers. A non-numeric value throws and ends the parse there.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(AppSettings.serverResponse));

            int eventType = parser.getEventType();
            String currentTag = null;

            // currentTag keeps the name of the last start tag, so each TEXT event is matched to
            // the element opened most recently.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                    switch (currentTag) {
                        case "vol":
                            String volText = parser.getText();
                            if (volText != null)
                                AppSettings.shuffleMode = Integer.parseInt(volText);
                            break;
                        case "mute":
                            String muteText = parser.getText();
                            if (muteText != null)
                                AppSettings.scanProgress = Integer.parseInt(muteText);
                            break;
                    }
                }

                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            // The guard is released and the controls are redrawn from the stored values whether or
            // not the parse worked.
            isIdle = true;

            syncVolumeControls();
        }
    }

    @Override
    // 功能: 创建 Fragment 视图，加载布局文件
    // 参数: inflater 布局填充器, container 父容器, savedInstanceState 保存的实例状态
    // 返回: View 创建的 Fragment 视图
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // rootView is dereferenced by the setup in onActivityCreated and by setupPlayerControls, so
        // it must be set before they run.
        rootView = inflater.inflate(R.layout.list, container, false);

        return rootView;
    }

    // 功能: 解析预设列表 XML，更新预设数据并刷新按钮
    // 参数: 无
    // 返回: void
    public void parsePresetList() {
        // Rebuilds AppSettings.recentItems from the preset XML. Name and status text are collected
        // per item, and an item is stored at its closing tag when it has a name. A null name text
        // becomes the empty placeholder string, which updatePresetButtons treats as an unused
        // slot.
        String response = AppSettings.serverResponse;

        try {
            // Cleared before parsing, so a failed parse leaves an empty cache and every preset
            // button disabled.
            AppSettings.recentItems = new JSONArray();

            JSONObject jsonObject = new JSONObject();

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));

            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && name != null) {
                    switch (name) {
                        case "name":
                            String itemName = parser.getText();
                            if (itemName == null)
                                itemName = getString(R.string.empty);
                            // Fields are collected only while the cache holds fewer than
                            // presetCount entries. Later items get no name and are dropped at
                            // </item>. With presetCount 5 and 7 items, the first 5 are kept.
                            if (AppSettings.recentItems.length() < AppSettings.presetCount)
                                jsonObject.put("name", itemName);
                            break;
                        case "status":
                            String itemStatus = parser.getText();
                            // A null status becomes "". updatePresetButtons then checks the name
                            // against the placeholder instead of checking for "file".
                            if (itemStatus == null)
                                itemStatus = "";
                            if (AppSettings.recentItems.length() < AppSettings.presetCount)
                                jsonObject.put("status", itemStatus);
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("item")) {
                        if (!jsonObject.isNull("name"))
                            AppSettings.recentItems.put(jsonObject);

                        // Each item starts from a fresh object, so fields do not carry over from
                        // one item to the next.
                        jsonObject = new JSONObject();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            // Buttons are redrawn whether the parse worked or not.
            updatePresetButtons();
        }
    }

    // 功能: 解析系统更新响应，获取软件更新信息
    // 参数: 无
    // 返回: void
    public void parseSwUpdate() {
        // Stores the SWUpdate text in AppSettings.currentYear, then goes home in finally, so a
        // parse error does not stop the return home.
        String response = AppSettings.serverResponse;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(response));

            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && name != null) {
                    if (name.equals("SWUpdate")) {
                        String text = parser.getText();

                        if (text != null)
                            AppSettings.currentYear = text;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            navigateTo("Home");
        }
    }

    // 功能: 导航至指定路径页面
    // 参数: path 目标路径
    // 返回: void
    private void navigateTo(
            String path) {
        // "Home" resets AppSettings.artworkUrl to "N" and calls activity.goHome(). Any other path
        // replaces this fragment with a new one for the same child, given only the child argument,
        // so it loads the list rather than scanning. Example: after a preset delete at child 137,
        // the new instance creates gochild 137 and reloads the list.
        try {
            cancelPendingTasks();

            if (path.equals("Home")) {
                AppSettings.artworkUrl = "N";
                activity.goHome();
            } else {
                // The toast shows unless scanState is "DONE". The scan-finish paths set "DONE"
                // before calling in.
                if (!scanState.equals("DONE"))
                    Toast.makeText(activity, R.string.preset_remove, Toast.LENGTH_SHORT).show();

                Bundle bundle = new Bundle();
                bundle.putString("child", childId);

                Fragment fragment = new DabSourceFragment();
                fragment.setArguments(bundle);

                fragmentManager.addToBackStack(null);
                fragmentManager.replace(R.id.content, fragment);
                fragmentManager.commit();
            }
        } catch (Exception e) {
            // Any exception here falls back to going home.
            AppSettings.artworkUrl = "N";
            activity.goHome();
        }
    }

    // 功能: 解析删除预设结果，成功时清空预设缓存，然后刷新列表
    // 参数: start 已删除的预设序号
    // 返回: void
    public void loadPresetRange(
            int start) {
        // Runs after the delete request that DeletePresetTask creates. It ends in
        // navigateTo("List") via finally, so the list reloads whatever the reply says.
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));

            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && name != null) {
                    if (name.equals("result")) {
                        String text = parser.getText();

                        // The cache is cleared only for an OK result with start in 1..presetCount.
                        // With presetCount 5, start 0 or 6 leaves it untouched. A cleared cache can
                        // be fetched again on the next OK list load for child 91.
                        if (text != null && text.equals("OK") &&
                                start > 0 && start < AppSettings.presetCount + 1)
                            AppSettings.recentItems = new JSONArray();
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            navigateTo("List");
        }
    }

    // 功能: 解析频道列表 XML 响应，提取 DAB 频道 ID、名称和状态
    // 参数: 无
    // 返回: void
    public void parseChannelList() {
        // result starts as the raw response text and is replaced as the parse goes: "SCAN" when an
        // rt element holds SCAN_DAB, and "OK" after the loop when any item had an id. OK is set
        // last, so two items with ids plus rt SCAN_DAB give "OK". If neither applies, the raw text
        // reaches handleScanResult and falls to its default branch, unless it contains "INVALID".
        String result = AppSettings.serverResponse;
        JSONArray channelArray = new JSONArray();

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(result));

            int eventType = parser.getEventType();
            JSONObject jsonObject = new JSONObject();
            String currentTag = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && currentTag != null) {
                    switch (currentTag) {
                        case "status":
                            String statusText = parser.getText();
                            if (statusText != null)
                                jsonObject.put("status", statusText);
                            break;
                        case "name":
                            String nameText = parser.getText();
                            // Names are trimmed before use as row labels and dialog titles.
                            if (nameText != null)
                                jsonObject.put("name", nameText.trim());
                            break;
                        case "id":
                            String idText = parser.getText();
                            if (idText != null)
                                jsonObject.put("id", idText);
                            break;
                        case "rt":
                            String rtText = parser.getText();
                            if (rtText != null && rtText.equals("SCAN_DAB"))
                                result = "SCAN";
                            break;
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Items without an id are not listed. handleScanResult then reads id, name and
                    // status from each kept item.
                    if (parser.getName().equals("item")) {
                        if (!jsonObject.isNull("id"))
                            channelArray.put(jsonObject);
                        jsonObject = new JSONObject();
                    }
                }
                eventType = parser.next();
            }
            // An exception inside the loop skips this step. result then stays raw text or "SCAN",
            // and the items gathered before the error are not shown.
            if (channelArray.length() > 0)
                result = "OK";
        } catch (Exception e) {
        } finally {
            // A reply containing "INVALID" restarts the app, as in requestChannelList.
            if (result.contains("INVALID")) {
                activity.resetPending();
                AllApplication.getInstance().restartApp(activity);
            } else
                handleScanResult(result, channelArray);
        }
    }

    // 功能: 处理扫描结果，重试扫描或显示频道列表
    // 参数: status 扫描状态, items 频道列表
    // 返回: void
    private void handleScanResult(
            String status,
            JSONArray items) {
        // Dispatches on status: "OK" shows rows, "SCAN" restarts polling, and anything else shows
        // the no-signal message. The guard is released and pending steps are cancelled first, so
        // each outcome starts from idle.
        try {
            isIdle = true;

            cancelPendingTasks();

            switch (status) {
                case "OK":
                    emptyText.setVisibility(View.GONE);
                    scanState = "DONE";

                    // At child 91 with AppSettings.userToken "1", the preset bar is filled. An
                    // empty cache is fetched from the server while loading stays up with the
                    // session token as status; otherwise the cache is used directly. In all other
                    // cases the loading layout is hidden at once.
                    if (childId.equals("91") && AppSettings.userToken.equals("1")) {
                        if (AppSettings.recentItems.length() == 0) {
                            statusText.setText(AppSettings.sessionToken);
                            requestPresetList();
                        } else
                            updatePresetButtons();
                    } else
                        loadingLayout.setVisibility(View.GONE);

                    // The player bar appears when both AppSettings.artworkUrl and
                    // AppSettings.lastCommand are "Y". Several paths in this class reset
                    // artworkUrl to "N".
                    if (AppSettings.artworkUrl.equals("Y") &&
                            AppSettings.lastCommand.equals("Y"))
                        setupPlayerControls();

                    // Each row map carries id, name, show (the label), stu (the status) and
                    // actions. actions joins the status and the row index; example: row 3 with
                    // status "file" gets "file_3".
                    List<Map<String, Object>> dataList = new ArrayList<>();

                    for (int i = 0; i < items.length(); i++) {
                        JSONObject jsonObject = items.getJSONObject(i);

                        String id = jsonObject.getString("id");
                        String name = jsonObject.getString("name");
                        String status2 = jsonObject.getString("status");

                        // 收藏栏目中带预设序号显示
                        String show = name;
                        // In child 137, the first presetCount rows carry their 1-based position.
                        // With presetCount 5, rows 0 to 4 read "(1) Name" to "(5) Name", and row 5
                        // shows the plain name.
                        if (i < AppSettings.presetCount && childId.equals("137"))
                            show = "(" + (i + 1) + ") " + name;

                        Map<String, Object> map = new HashMap<>();
                        map.put("id", id);
                        map.put("name", name);
                        map.put("show", show);
                        map.put("stu", status2);
                        // The ViewBinder receives this text for the action icon and reads the row
                        // index from the part after "_".
                        map.put("actions", status2 + "_" + i);
                        dataList.add(map);

                        // The adapter and listeners are set again on each pass over the shared
                        // dataList. After the last pass, the list shows every row.
                        SimpleAdapter adapter = new SimpleAdapter(getActivity(), dataList, R.layout.list_item,
                                new String[]{"show", "actions"},
                                new int[]{R.id.tv_item, R.id.iv_more});

                        adapter.setViewBinder((view, data, textRepresentation) ->
                        {
                            // Returning true tells SimpleAdapter the icon is handled, so rows with
                            // status "emptyfile" get no icon or click handler. For the label
                            // TextView, the binder returns false and SimpleAdapter sets the text
                            // itself.
                            if ((view instanceof ImageView) & (data instanceof String)) {
                                ImageView imageView = (ImageView) view;
                                String idx = String.valueOf(dataList.get(Integer.parseInt(textRepresentation.split("_")[1])).get("id"));
                                String title = String.valueOf(dataList.get(Integer.parseInt(textRepresentation.split("_")[1])).get("name"));
                                String state = String.valueOf(dataList.get(Integer.parseInt(textRepresentation.split("_")[1])).get("stu"));

                                if (state.equals("emptyfile"))
                                    return true;
                                else {
                                    // Rows at child 137 open the remove dialog, and rows elsewhere
                                    // open the add dialog.
                                    boolean isChild137 = childId.equals("137");

                                    imageView.setImageResource(R.drawable.btn_action);
                                    imageView.setVisibility(View.VISIBLE);

                                    imageView.setOnClickListener(v ->
                                    {
                                        if (isChild137)
                                            showRemoveActionsDialog(title, idx, v);
                                        else
                                            showAddActionsDialog(title, idx, v);
                                    });
                                }

                                return true;
                            } else
                                return false;
                        });

                        channelList.setAdapter(adapter);

                        channelList.setOnItemClickListener((parent, view, position, id2) ->
                                onListItemClick(dataList, parent, view, position, id2));

                        // The long-click choice follows the prefix before "_" of the id on this
                        // pass. Each pass replaces the listener, so the last row's id decides for
                        // the whole list; example: a last id "137_4" gives remove actions on long
                        // press.
                        if (id.split("_")[0].equals("137"))
                            channelList.setOnItemLongClickListener((parent, view, position, id2) ->
                                    showRemoveActionsOnLongClick(dataList, parent, view, position, id2));
                        else
                            channelList.setOnItemLongClickListener((parent, view, position, id2) ->
                                    showAddActionsOnLongClick(dataList, parent, view, position, id2));
                    }

                    break;
                // A list reply reporting SCAN_DAB puts this instance back into scan polling.
                case "SCAN":
                    scanState = "SCAN";

                    startScan();

                    break;
                // Any other status, such as "Error" from a failed step or an unrecognised reply
                // text, shows the no-signal message.
                default:
                    scanState = "DONE";

                    loadingLayout.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    break;
            }
        } catch (Exception e) {
            // An exception while building rows, for example a kept item with no name, shows the
            // no-signal message.
            loadingLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    // 功能: 根据缓存的预设列表启用预设按钮并绑定点击事件
    // 参数: 无
    // 返回: void
    private void updatePresetButtons() {
        // Draws the preset bar from AppSettings.recentItems, where entry i belongs to button i+1.
        try {
            loadingLayout.setVisibility(View.GONE);
            presetsLayout.setVisibility(View.VISIBLE);

            // The same placeholder string that parsePresetList stores for a null name. A preset
            // with this name counts as unused.
            String emptyText = activity.getResources().getString(R.string.empty);

            // Every button is disabled first, so a listener from an earlier cache cannot stay
            // reachable for a slot that is now empty.
            preset1Button.setEnabled(false);
            preset2Button.setEnabled(false);
            preset3Button.setEnabled(false);
            preset4Button.setEnabled(false);
            preset5Button.setEnabled(false);
            preset4Button.setVisibility(View.GONE);
            preset5Button.setVisibility(View.GONE);

            // Buttons 1 to 3 are always shown; buttons 4 and 5 appear only when presetCount reaches
            // 4 or 5.
            if (AppSettings.presetCount >= 4) {
                preset4Button.setVisibility(View.VISIBLE);
            }

            if (AppSettings.presetCount >= 5) {
                preset5Button.setVisibility(View.VISIBLE);
            }

            // getJSONObject throws once i passes the cache size, and the catch ends the loop
            // silently. With 2 cached presets and presetCount 5, buttons 3 to 5 stay disabled.
            for (int i = 0; i < AppSettings.presetCount; i++) {
                JSONObject jsonObject = AppSettings.recentItems.getJSONObject(i);

                String name = jsonObject.getString("name");
                String status = "";

                if (jsonObject.has("status"))
                    status = jsonObject.getString("status");

                // For each slot, a non-empty status enables the button when it is "file", and an
                // empty status enables it unless the name equals the placeholder. Example: {name
                // "X", status "emptyfile"} stays disabled, while {name "X", status ""} plays on
                // tap. continue moves to the next slot without enabling.
                switch (i) {
                    case 0:
                        if (!status.equals("")) {
                            if (!status.equals("file"))
                                continue;
                            preset1Button.setEnabled(true);
                            // Both listener variants pass the slot number "1" as the station id,
                            // the preset name as its name, and the source "HotKey".
                            preset1Button.setOnClickListener(view -> playHotKey1A(name, view));
                        } else {
                            if (emptyText.equals(name))
                                continue;
                            preset1Button.setEnabled(true);
                            preset1Button.setOnClickListener(view -> playHotKey1B(name, view));
                        }
                        break;
                    case 1:
                        if (!status.equals("")) {
                            if (!status.equals("file"))
                                continue;
                            preset2Button.setEnabled(true);
                            preset2Button.setOnClickListener(view -> playHotKey2A(name, view));
                        } else {
                            if (emptyText.equals(name))
                                continue;
                            preset2Button.setEnabled(true);
                            preset2Button.setOnClickListener(view -> playHotKey2B(name, view));
                        }
                        break;
                    case 2:
                        if (!status.equals("")) {
                            if (!status.equals("file"))
                                continue;
                            preset3Button.setEnabled(true);
                            preset3Button.setOnClickListener(view -> playHotKey3A(name, view));
                        } else {
                            if (emptyText.equals(name))
                                continue;
                            preset3Button.setEnabled(true);
                            preset3Button.setOnClickListener(view -> playHotKey3B(name, view));
                        }
                        break;
                    case 3:
                        if (!status.equals("")) {
                            if (!status.equals("file"))
                                continue;
                            preset4Button.setEnabled(true);
                            preset4Button.setOnClickListener(view -> playHotKey4A(name, view));
                        } else {
                            if (emptyText.equals(name))
                                continue;
                            preset4Button.setEnabled(true);
                            preset4Button.setOnClickListener(view -> playHotKey4B(name, view));
                        }
                        break;
                    case 4:
                        if (!status.equals("")) {
                            if (!status.equals("file"))
                                continue;
                            preset5Button.setEnabled(true);
                            preset5Button.setOnClickListener(view -> playHotKey5A(name, view));
                        } else {
                            if (emptyText.equals(name))
                                continue;
                            preset5Button.setEnabled(true);
                            preset5Button.setOnClickListener(view -> playHotKey5B(name, view));
                        }
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    // 功能: 关闭重新扫描对话框并恢复空闲状态
    // 参数: v 被点击的视图
    // 返回: void
    private void onRescanCancel(View v) {
        // Closing the rescan dialog without a choice releases the guard taken when the rescan item
        // was pressed.
        isIdle = true;

        actionDialog.dismiss();
    }

    /**
     * Redraws the volume controls from the values parseStatus stored. The bar moves to
     * AppSettings.shuffleMode, and the mute button shows when AppSettings.scanProgress is 1, the
     * volume button otherwise.
     */
    private void syncVolumeControls() {
        isIdle = true;

        volumeSeekBar.setProgress(AppSettings.shuffleMode);

        if (AppSettings.scanProgress == 1) {
            volumeButton.setVisibility(View.GONE);
            muteButton.setVisibility(View.VISIBLE);
        } else {
            volumeButton.setVisibility(View.VISIBLE);
            muteButton.setVisibility(View.GONE);
        }
    }

    // 功能: 静音按钮触摸事件处理，切换到音量模式并发送静音状态
    // 参数: view 触摸视图, event 触摸事件
    // 返回: boolean 是否消费事件
    private boolean onMuteButtonTouch(
            View view,
            MotionEvent event) {
        // Returns true for every event, so the button consumes the whole touch. Press-down cancels
        // pending steps when idle. On release, the button swaps to volume and, if idle, sends the
        // unmute query; example: AppSettings.shuffleMode 12 gives vol=12&mute=0.
        boolean result = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isIdle)
                cancelPendingTasks();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The swap happens even while busy. In that case no request follows.
            muteButton.setVisibility(View.GONE);
            volumeButton.setVisibility(View.VISIBLE);

            if (isIdle) {
                isIdle = false;
                volumeQuery = "vol=" + AppSettings.shuffleMode + "&mute=0";
                sendVolume();
            }
        }

        return result;
    }

    // 功能: 音量按钮触摸事件处理，切换到静音模式并发送音量状态
    // 参数: view 触摸视图, event 触摸事件
    // 返回: boolean 是否消费事件
    private boolean onVolumeButtonTouch(
            View view,
            MotionEvent event) {
        // Mirror of onMuteButtonTouch. Release shows the mute button and, when idle, sends the
        // current level with mute=1, for example vol=12&mute=1.
        boolean result = true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isIdle)
                cancelPendingTasks();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            muteButton.setVisibility(View.VISIBLE);
            volumeButton.setVisibility(View.GONE);

            if (isIdle) {
                isIdle = false;
                volumeQuery = "vol=" + AppSettings.shuffleMode + "&mute=1";
                sendVolume();
            }
        }

        return result;
    }

    // 功能: 发送音量设置请求，稍后重新解析设备音量状态
    // 参数: 无
    // 返回: void
    private void sendVolume() {
        // Clears pending steps, then after 200 ms and a ready session creates a setvol HttpRequest
        // with volumeQuery as it stands at that moment, so a slider drag sends its final position.
        // One second later, onVolumeSent releases the guard and reads the reply as status XML to
        // redraw the controls.
        try {
            cancelPendingTasks();

            handler = new Handler();
            handler.postDelayed(
                    new Runnable() {
                        private void onVolumeSent() {
                            isIdle = true;
                            // Sets AppSettings.isSessionReady to true without waiting and parses
                            // whatever response is stored at that point.
                            AppSettings.isSessionReady = true;

                            parseStatus();
                        }

                        @Override
                        public void run() {
                            if (AppSettings.isSessionReady) {
                                String url = "http://"
                                        + AppSettings.serverAddress
                                        + "/setvol?"
                                        + volumeQuery;
                                new HttpRequest(url, 3000);

                                // Posted on a separate new Handler, so cancelPendingTasks does not
                                // remove this follow-up.
                                new Handler().postDelayed(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                onVolumeSent();
                                            }
                                        },
                                        1000L);
                            } else
                                handler.postDelayed(this, 200L);
                        }
                    },
                    200L);
        } catch (Exception e) {
            // If scheduling fails, the guard is released and the controls are redrawn from the
            // stored response.
            isIdle = true;
            AppSettings.isSessionReady = true;
            parseStatus();
        }
    }

    // 功能: 通过父活动播放指定频道
    // 参数: id 频道 ID, name 频道名称, from 来源标识
    // 返回: void
    private void playStation(
            String id,
            String name,
            String from) {
        // Shows a loading state with the blue-black player background, then hands id, name and
        // source to activity.openDab. The sources used in this class are "list", "HotKey" and
        // "BPM".
        playerLayout.setBackgroundResource(R.drawable.gradient_blue_black);
        loadingLayout.setVisibility(View.VISIBLE);
        statusText.setText("");

        activity.openDab(id, name, from);
    }

    /**
     * Passes its slot number, "1" here, as the id and its id parameter, which holds the preset
     * name, as the name. The A variant serves presets with status "file" and the B variant those
     * with no status; both make the same call.
     */
    private void playHotKey1A(
            String id,
            View view) {
        playStation("1", id, "HotKey");
    }

    private void playHotKey1B(
            String id,
            View view) {
        playStation("1", id, "HotKey");
    }

    /**
     * Slot 2, with the same call shape as slot 1.
     */
    private void playHotKey2A(
            String id,
            View view) {
        playStation("2", id, "HotKey");
    }

    private void playHotKey2B(
            String id,
            View view) {
        playStation("2", id, "HotKey");
    }

    /**
     * Slot 3, with the same call shape as slot 1.
     */
    private void playHotKey3A(
            String id,
            View view) {
        playStation("3", id, "HotKey");
    }

    private void playHotKey3B(
            String id,
            View view) {
        playStation("3", id, "HotKey");
    }

    /**
     * Slot 4, bound only when AppSettings.presetCount is at least 4 and the cache has a fourth
     * playable entry.
     */
    private void playHotKey4A(
            String id,
            View view) {
        playStation("4", id, "HotKey");
    }

    private void playHotKey4B(
            String id,
            View view) {
        playStation("4", id, "HotKey");
    }

    /**
     * Slot 5, bound only when AppSettings.presetCount is 5 or more and the cache has a fifth
     * playable entry.
     */
    private void playHotKey5A(
            String id,
            View view) {
        playStation("5", id, "HotKey");
    }

    private void playHotKey5B(
            String id,
            View view) {
        playStation("5", id, "HotKey");
    }

    /**
     * Actions dialog for rows outside child 137, offering play and add-to-preset. The add action
     * is made visible when the id contains "_", the part addPreset reads the item from. The dialog
     * is stored in actionDialog so the action handlers can dismiss it; opening another replaces
     * that reference.
     */
    private void showAddActionsDialog(
            String name,
            String id,
            View view) {
        try {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            actionTitleText = (TextView) actionsView.findViewById(R.id.tv_act_title);
            actionOneText = (TextView) actionsView.findViewById(R.id.tv_act1);
            actionTwoText = (TextView) actionsView.findViewById(R.id.tv_act2);
            closeButton = (ImageView) actionsView.findViewById(R.id.iv_close);

            actionTitleText.setText(name);

            boolean hasUnderscore = id.contains("_");

            if (hasUnderscore)
                actionTwoText.setVisibility(View.VISIBLE);

            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            // The dialog is not cancelable, so this close icon, play or add are the ways out.
            closeButton.setOnClickListener(v -> dismissPresetDialog(v));

            actionOneText.setText(R.string.play);
            actionOneText.setOnClickListener(v -> playFromDialogD(id, name, v));

            actionTwoText.setText(R.string.preset_add);
            actionTwoText.setOnClickListener(v -> addPresetFromDialogB(id, v));

            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(actionsView);
            actionDialog.setCancelable(false);

            actionDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * The same dialog for rows at child 137, with remove-from-preset as the second action. Removal
     * passes the number after "_" plus one as the preset position.
     */
    private void showRemoveActionsDialog(
            String name,
            String id,
            View view) {
        try {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            actionTitleText = (TextView) actionsView.findViewById(R.id.tv_act_title);
            actionOneText = (TextView) actionsView.findViewById(R.id.tv_act1);
            actionTwoText = (TextView) actionsView.findViewById(R.id.tv_act2);
            closeButton = (ImageView) actionsView.findViewById(R.id.iv_close);

            actionTitleText.setText(name);

            boolean hasUnderscore = id.contains("_");

            if (hasUnderscore)
                actionTwoText.setVisibility(View.VISIBLE);

            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            closeButton.setOnClickListener(v -> dismissActionDialog(v));

            actionOneText.setText(R.string.play);
            actionOneText.setOnClickListener(v -> playFromDialogC(id, name, v));

            actionTwoText.setText(R.string.preset_remove);
            actionTwoText.setOnClickListener(v -> removePresetFromDialogB(id, v));

            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(actionsView);
            actionDialog.setCancelable(false);

            actionDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Long-press handler for rows outside child 137. It looks the row up by position in dataList
     * and opens play and add actions. Rows with status "emptyfile" are consumed without a dialog,
     * and returning true keeps the list from also firing the item click.
     */
    private boolean showAddActionsOnLongClick(List<Map<String, Object>> dataList, AdapterView<?> parent, View view, int position, long id) {
        String idx = String.valueOf(dataList.get(position).get("id"));
        String name = String.valueOf(dataList.get(position).get("name"));
        String status = String.valueOf(dataList.get(position).get("stu"));

        if (status.equals("emptyfile"))
            return true;

        try {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            actionTitleText = (TextView) actionsView.findViewById(R.id.tv_act_title);
            actionOneText = (TextView) actionsView.findViewById(R.id.tv_act1);
            actionTwoText = (TextView) actionsView.findViewById(R.id.tv_act2);
            closeButton = (ImageView) actionsView.findViewById(R.id.iv_close);

            actionTitleText.setText(name);
            if (idx.contains("_"))
                actionTwoText.setVisibility(View.VISIBLE);

            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            closeButton.setOnClickListener(v -> dismissRemoveDialog(v));

            actionOneText.setText(R.string.play);
            actionOneText.setOnClickListener(v -> playFromDialogB(idx, name, v));

            actionTwoText.setText(R.string.preset_add);
            actionTwoText.setOnClickListener(v -> addPresetFromDialogA(idx, v));

            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(actionsView);
            actionDialog.setCancelable(false);

            actionDialog.show();
        } catch (Exception exception) {
        }

        return true;
    }

    /**
     * Long-press counterpart with play and remove actions, bound when the last row's id prefix
     * before "_" is "137".
     */
    private boolean showRemoveActionsOnLongClick(List<Map<String, Object>> dataList, AdapterView<?> parent, View view, int position, long id) {
        String idx = String.valueOf(dataList.get(position).get("id"));
        String name = String.valueOf(dataList.get(position).get("name"));
        String status = String.valueOf(dataList.get(position).get("stu"));

        if (status.equals("emptyfile"))
            return true;

        try {
            actionsView = View.inflate(getActivity(), R.layout.actions, null);
            actionTitleText = (TextView) actionsView.findViewById(R.id.tv_act_title);
            actionOneText = (TextView) actionsView.findViewById(R.id.tv_act1);
            actionTwoText = (TextView) actionsView.findViewById(R.id.tv_act2);
            closeButton = (ImageView) actionsView.findViewById(R.id.iv_close);

            actionTitleText.setText(name);

            boolean hasUnderscore = idx.contains("_");

            if (hasUnderscore)
                actionTwoText.setVisibility(View.VISIBLE);

            actionDialog = new Dialog(activity, R.style.Theme_AppCompat_Light_Dialog_MinWidth);

            closeButton.setOnClickListener(v -> dismissPlayDialog(v));

            actionOneText.setText(R.string.play);
            actionOneText.setOnClickListener(v -> playFromDialogA(idx, name, v));

            actionTwoText.setText(R.string.preset_remove);
            actionTwoText.setOnClickListener(v -> removePresetFromDialogA(idx, v));

            actionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            actionDialog.setContentView(actionsView);
            actionDialog.setCancelable(false);

            actionDialog.show();
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Plays from a dialog, and the dialog is dismissed in finally even if playback fails to start.
     * The four playFromDialog methods make the same call.
     */
    private void playFromDialogA(
            String id,
            String name,
            View view) {
        try {
            playStation(id, name, "list");
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    private void playFromDialogB(
            String id,
            String name,
            View view) {
        try {
            playStation(id, name, "list");
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    private void playFromDialogC(
            String id,
            String name,
            View view) {
        try {
            playStation(id, name, "list");
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    private void playFromDialogD(
            String id,
            String name,
            View view) {
        try {
            playStation(id, name, "list");
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    /**
     * Shows loading, then removes the preset given by the number after "_" plus one. Example: id
     * "a_2" calls removePreset(3). A missing or non-numeric part throws and is ignored, and the
     * dialog still closes.
     */
    private void removePresetFromDialogA(
            String id,
            View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);

            int slot = Integer.parseInt(id.split("_")[1]);
            removePreset(slot + 1);
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    private void removePresetFromDialogB(
            String id,
            View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);

            int slot = Integer.parseInt(id.split("_")[1]);
            removePreset(slot + 1);
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    /**
     * Shows loading with the session token and starts addPreset. The dialog closes at once while
     * the chain runs.
     */
    private void addPresetFromDialogA(
            String id,
            View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);
            addPreset(id);
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    private void addPresetFromDialogB(
            String id,
            View view) {
        try {
            loadingLayout.setVisibility(View.VISIBLE);
            statusText.setText(AppSettings.sessionToken);
            addPreset(id);
        } catch (Exception ignored) {
        } finally {
            actionDialog.dismiss();
        }
    }

    /**
     * Dismiss failures are ignored, so a close tap cannot crash the screen.
     */
    private void dismissPlayDialog(
            View view) {
        try {
            actionDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void dismissRemoveDialog(
            View view) {
        try {
            actionDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void dismissPresetDialog(
            View view) {
        try {
            actionDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    private void dismissActionDialog(
            View view) {
        try {
            actionDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * A plain tap plays the row with source "list". Rows with status "emptyfile" do nothing.
     */
    private void onListItemClick(List<Map<String, Object>> dataList, AdapterView<?> parent, View view, int position, long id) {
        String dabId = String.valueOf(dataList.get(position).get("id"));
        String dabName = String.valueOf(dataList.get(position).get("name"));
        String status = String.valueOf(dataList.get(position).get("stu"));

        if (status.equals("emptyfile"))
            return;
        else playStation(dabId, dabName, "list");
    }

    // 功能: 解析添加预设的响应并提示结果
    // 参数: 无
    // 返回: void
    public void showPresetAddResult() {
        // Reads the add reply. Text under rt or reson becomes the result, the later tag in the
        // response winning, and a null reson text is skipped. Example: rt "FAIL" followed by reson
        // "EXIST" reports EXIST.
        String addResult = "";
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);

            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(AppSettings.serverResponse));

            int eventType = parser.getEventType();
            String name = null;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    name = parser.getName();
                } else if (eventType == XmlPullParser.TEXT && name != null) {
                    switch (name) {
                        case "rt":
                            addResult = parser.getText();
                            break;
                        case "reson":
                            String text = parser.getText();
                            if (text != null)
                                addResult = text;
                            break;
                    }
                }
                eventType = parser.next();
            }
        } catch (Exception e) {
        } finally {
            // Runs whatever the parse did: it hides loading and shows one of three toasts. OK also
            // refreshes the preset cache through requestPresetList. Anything else, including ""
            // when neither tag appears, gives the failure toast.
            loadingLayout.setVisibility(View.GONE);

            Toast toast;

            switch (addResult) {
                case "OK":
                    toast = Toast.makeText(activity, R.string.preset_add, Toast.LENGTH_LONG);
                    toast.show();
                    requestPresetList();
                    break;
                case "EXIST":
                    toast = Toast.makeText(activity, R.string.preset_exist, Toast.LENGTH_LONG);
                    toast.show();
                    break;
                default:
                    toast = Toast.makeText(activity, R.string.add_fail, Toast.LENGTH_LONG);
                    toast.show();
                    break;
            }
        }
    }

    // 功能: 显示播放控制栏，绑定返回播放、静音和音量控件
    // 参数: 无
    // 返回: void
    public void setupPlayerControls() {
        // Wires the player bar; handleScanResult calls it when AppSettings.artworkUrl and
        // AppSettings.lastCommand are both "Y". Replay controls are bound when
        // AppSettings.currentAlbum is "Y". Both call playStation with AppSettings.albumArtPath as
        // id and AppSettings.yearFilter as name.
        playerLayout.setVisibility(View.VISIBLE);

        if (AppSettings.currentAlbum.equals("Y")) {
            playBackgroundText.setOnClickListener(v -> onBpmClick(v));
            backPlayButton.setVisibility(View.VISIBLE);
            backPlayButton.setOnClickListener(v -> onBpmClickAlt(v));
        }

        // The guard is released here, so the volume controls respond at once.
        isIdle = true;

        // The initial mute or volume choice follows AppSettings.scanProgress, as in
        // syncVolumeControls.
        if (AppSettings.scanProgress == 1)
            volumeButton.setVisibility(View.GONE);
        else
            muteButton.setVisibility(View.GONE);

        muteButton.setOnTouchListener((v, event) -> onMuteButtonTouch(v, event));
        volumeButton.setOnTouchListener((v, event) -> onVolumeButtonTouch(v, event));

        // Looked up again from rootView and given its range: maximum AppSettings.volumeLevel and
        // position AppSettings.shuffleMode.
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.sb);
        volumeSeekBar.setMax(AppSettings.volumeLevel);
        volumeSeekBar.setProgress(AppSettings.shuffleMode);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            // 功能: 音量滑块拖动时更新静音状态和查询字符串
            // 参数: seekBar 进度条, progress 当前进度, fromUser 是否来自用户操作
            // 返回: void
            public void onProgressChanged(
                    SeekBar seekBar,
                    int progress,
                    boolean fromUser) {
                // progress and getProgress give the same value here. Level 0 counts as muted, so 0
                // gives "vol=0&mute=1" and 7 gives "vol=7&mute=0". The query is only stored here;
                // onStopTrackingTouch sends it.
                int seekBarProgress = seekBar.getProgress();
                int muteState = 0;

                if (seekBarProgress == 0) {
                    muteButton.setVisibility(View.VISIBLE);
                    volumeButton.setVisibility(View.GONE);
                    muteState = 1;
                } else {
                    muteButton.setVisibility(View.GONE);
                    volumeButton.setVisibility(View.VISIBLE);
                }

                volumeQuery = "vol=" + progress + "&mute=" + muteState;
            }

            @Override
            // 功能: 音量滑块开始拖动时取消待执行任务
            // 参数: seekBar 进度条
            // 返回: void
            public void onStartTrackingTouch(
                    SeekBar seekBar) {
                // Cancelling on touch start keeps a pending chain on the current handler from
                // running mid-drag.
                if (isIdle)
                    cancelPendingTasks();
            }

            @Override
            // 功能: 音量滑块停止拖动时发送音量状态到服务器
            // 参数: seekBar 进度条
            // 返回: void
            public void onStopTrackingTouch(
                    SeekBar seekBar) {
                // Releasing the slider sends the stored query if idle. The guard stays cleared
                // until sendVolume's follow-up releases it.
                if (isIdle) {
                    isIdle = false;
                    sendVolume();
                }
            }
        });

        // Selecting again after setting the text keeps the single-line label scrolling.
        playBackgroundText.setText(AppSettings.yearFilter);
        playBackgroundText.setSingleLine(true);
        playBackgroundText.setSelected(true);
        playBackgroundText.setFocusable(true);
    }

    /**
     * Replays the current item with source "BPM". The guard stays cleared until another step or a
     * new instance's onCreate sets it.
     */
    private void onBpmClick(View view) {
        if (isIdle) {
            isIdle = false;
            playStation(AppSettings.albumArtPath, AppSettings.yearFilter, "BPM");
        }
    }

    /**
     * Same call as onBpmClick, bound to the back-play button.
     */
    private void onBpmClickAlt(View view) {
        if (isIdle) {
            isIdle = false;
            playStation(AppSettings.albumArtPath, AppSettings.yearFilter, "BPM");
        }
    }
}
