/*
 * Shows one reward task fetched by its gid, turns the markup in the task note into tappable text,
 * and moves the task through up to three stages (main, sub, third) that are tracked by taskIndex.
 * For app tasks it downloads the APK on a background thread, reports progress and completion
 * through the shared handler, opens the installer, and reports the download to the server,
 * retrying until it succeeds. Opening the app starts AppOpenService with the target package and
 * the required time. The service's status broadcast then reaches AppOpenReceiver, which submits
 * the current stage and advances taskIndex. Web-type tasks open TaskWebActivity instead, and OK
 * results from child screens reload the task from the server.
 */
package com.galrobex.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.galrobex.app.bean.BaseObject;
import com.galrobex.app.bean.Integral;
import com.galrobex.app.bean.TaskDetailBean;
import com.galrobex.app.bean.UserToken;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;
import com.galrobex.app.permission.PermissionFail;
import com.galrobex.app.permission.PermissionHelper;
import com.galrobex.app.permission.PermissionSucceed;
import com.galrobex.app.utils.AppOpenService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

/**
 * 任务列表详情页
 * 
 */

public class TaskListDetailActivity extends com.easemob.chatuidemo.activity.BaseActivity implements View.OnClickListener {
    /**
     * Request code for the screenshot submit screen; an OK result from it reloads the task in
     * onActivityResult.
     */
    private final int REQUEST_CODE_SUBMIT_PIC = 1;
    /**
     * Request code for TaskWebActivity; an OK result posts a completion notification and then
     * reloads the task.
     */
    private final int REQUEST_CODE_START_WEB = 2;
    /**
     * Shared by the runtime storage permission request and by the usage-access settings screen, so
     * both onRequestPermissionsResult and onActivityResult branch on this one value.
     */
    private final int REQUEST_CODE_PERMISSION_SETTING = 3;
    /**
     * Passed to setResult as the result code, not as a request code, when the main stage is
     * finished and the user leaves by back key or return button.
     */
    private final int REQUEST_CODE_MAINSTATUS = 9;
    private Context mContext;
    private Resources mRes;
    private ImageView mImgIcon;
    private TextView mTxtTitle, tx_price, mTxtTips, mTxtStatus, mTxtImgTip, tx_main_tips;
    private TextView tv_main_title, tv_sub_title, tv_third_title;//任务小标题
    private TextView tv_main_price, tv_sub_price, tv_third_price;//任务小价格
    private TextView tv_main_status, tv_sub_status, tv_third_status;//任务状态
    private Button mBtnBack, mBtnInstall, mBtnOpen, mBtnSubmit;
    private Intent mIntent;
    private AppOpenReceiver appOpenReceiver;
    private DownloadReceiver downloadReceiver;
    /**
     * Current stage: 1 main, 2 sub, 3 third, -1 all stages done. setCurrentTask derives it from
     * server statuses, and AppOpenReceiver advances it after each successful submit. It is also
     * sent to the server and to TaskWebActivity.
     */
    private int taskIndex = 1;
    private DecimalFormat df;
    private DisplayImageOptions options;
    /**
     * Set in onDestroy so that the download-report retry loop in handler case 5 stops rescheduling
     * itself.
     */
    private boolean isResponseDownloadStop = false;
    /*
     * 记录用户是否请求存储读写权限
     */
    private boolean isSettingWritePermission = false;
    /*
     * 记录用户是否请求使用情况读取权限
     */
    private boolean isSettingPermission = false;
    /**
     * Task loaded by initData; it stays null until the first successful response, which is why the
     * click and key handlers check it.
     */
    private TaskDetailBean mData;
    /*
     * 是否继续下载，置为false时中止下载
     */
    private boolean isDownLoadIng = true;
	/**
	 * Runs on the main thread and receives the download thread's messages: -1 failure, 0 start, 1
	 * progress, 2 finished. Message 5 reports the download to the server and posts itself again
	 * every 5 seconds until the report succeeds or is told to stop.
	 */
	public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Failure posted by downloadApk; clearing the write-permission flag lets
                // isAppInstall put the install button back.
                case -1:
                    String error = msg.getData().getString("error");
                    ToastHelper.showShortInfo(error);
                    // 下载失败，恢复安装按钮
                    isSettingWritePermission = false;
                    isAppInstall();
                    break;
                // Sizes are scaled to thousands of bytes to fit the bar's int range. This case
                // falls through to case 1, so the first progress value is drawn right after the
                // maximum is set.
                case 0:
                    pb_down.setMax((int) (fileSize / 1000));
                case 1:
                    // 更新进度
                    pb_down.setProgress((int) (downLoadFileSize / 1000));
                    // Percent from the scaled sizes using integer division: 2,500,000 of 5,000,000
                    // bytes gives 2500 * 100 / 5000 = 50.
                    int result = (int) (downLoadFileSize / 1000 * 100 / (fileSize / 1000));
                    if (result < 0) {
                        Log.e("xinplus", "result:" + result);
                    }
                    tv_progress.setText( result+ "%");
                    break;
                case 2:// 下载完成
                    // Queued progress messages are dropped first, so none of them can redraw the
                    // bar after completion.
                    handler.removeCallbacksAndMessages(null);
                    handler.sendEmptyMessage(5);
                    ToastHelper.showLongInfo("下载已完成,安装成功后返回领奖");
                    installApk(filePath);
                    break;
                case 5:
                    if (mData != null) {
                        // Tells the server this package was downloaded. A returned token replaces
                        // the stored one, and isdownload is set to 1 so that isAppInstall can
                        // switch to the open button once the package is installed.
                        HttpRequest.submitDownload(mData.getGid(), mData.getPkgname(), new ResponseXListener<UserToken>() {
                            @Override
                            public void onSuccess(UserToken baseObject) {
                                Log.e("xinplus", "提交已下载请求onSuccess");
                                if (!TextUtils.isEmpty(baseObject.getToken())) {
                                    Preferences.getInstance().setToken(baseObject.getToken());
                                }
                                mData.setIsdownload(1);
                            }

                            @Override
                            public void onError(UserToken baseObject) {
                                Log.e("xinplus", "提交已下载请求onError");
                                // Retries stop when the activity is destroyed or when the server
                                // answers with error code 10000, whose message is shown. Any other
                                // error reschedules the report after 5 seconds, replacing whatever
                                // was already queued.
                                if (isResponseDownloadStop || baseObject.getErrorCode() == 10000) {
                                    removeCallbacksAndMessages(null);
                                    ToastHelper.showLongInfo(baseObject.getErrorMsg());
                                } else {
                                    removeCallbacksAndMessages(null);
                                    sendEmptyMessageDelayed(5, 5000);
                                }
                            }

                            @Override
                            public void onFail(UserToken baseObject) {
                                // A network failure retries every 5 seconds until onDestroy sets
                                // isResponseDownloadStop.
                                if (!isResponseDownloadStop) {
                                    Log.e("xinplus", "提交已下载请求onFail");
                                    removeCallbacksAndMessages(null);
                                    sendEmptyMessageDelayed(5, 5000);
                                }
                            }
                        });
                    }
                    break;
                default:
                    break;
            }
        }
    };
	/**
	 * Its maximum and progress are counted in thousands of bytes, as set by handler cases 0 and 1.
	 */
	ProgressBar pb_down;
    private String filePath;
    private LinearLayout ll_main, ll_sub, ll_third;
    private ImageView iv_main_icon, iv_sub_icon, iv_third_icon;
    private View view_sub, view_third;
    /*
     * 控制副任务是否显示
     */
    private boolean isSubTaskGone = false;
    /*
     * 控制第三任务是否显示
     */
    private boolean isThirdTaskGone = false;
    private Integer albumIndex;
    private String gid;//详情参数id
    /**
     * Fallback package written to mIntent in openApp when the task has no package of its own.
     */
    private String packageName = "com.galrobex.app";
    private boolean isAppCheckOpen = false;
    private int notifyId = 23;
    private ClipboardManager myClipboard;
    TextView tv_progress;
	private RelativeLayout rl_btn, rl_download;
	String filename;
	String fileEx;
	String fileNa;
	/**
	 * Content length of the current download in bytes, set by downloadFile before it posts message
	 * 0.
	 */
	long fileSize;
	long downLoadFileSize;
	private View view_interval;
	/**
	 * Download-complete broadcasts from the system DownloadManager, handled by DownloadReceiver.
	 */
	IntentFilter downFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取消标题
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_task_detail);
        mContext = this;
        mRes = getResources();
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.morentouxiang) // resource or drawable
                .showImageForEmptyUri(R.drawable.ic_empty) // resource or drawable
                .showImageOnFail(R.drawable.morentouxiang) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new RoundedBitmapDisplayer(1)) // rounded corners
                .build();
        // albumIndex arrives as a string extra; a missing or non-numeric value makes parseInt
        // throw NumberFormatException, and the value falls back to 0.
        gid = getIntent().getStringExtra("gid");
        try {
            albumIndex = Integer.parseInt(getIntent().getStringExtra("albumIndex"));
        } catch (NumberFormatException e) {
            albumIndex = 0;
        }
        appOpenReceiver = new AppOpenReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.galrobex.app.APPOPENRECEIVER");
        // Registered with a broadcast permission, so only senders that hold it reach
        // AppOpenReceiver. The status extra that the receiver reads decides between submitting the
        // stage and ending the timed session.
        registerReceiver(appOpenReceiver, intentFilter, "com.galrobex.app.permission.APP_OPEN", null);
        downloadReceiver = new DownloadReceiver(handler);
        registerReceiver(downloadReceiver, downFilter);
        // One intent is reused for every start and stop of AppOpenService. openApp and
        // startExperienceTask put packageName and openTime on it; AppOpenReceiver and
        // stopAppService read or clear them.
        mIntent = new Intent(mContext, AppOpenService.class);
        df = new DecimalFormat();
        df.applyPattern("0.00");
        myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        initView();
        // initView must run first, because initData's callback writes into the views that initView
        // looks up.
        initData();
    }

    private void initView() {
        mBtnBack = (Button) findViewById(R.id.btn_return);
        mImgIcon = (ImageView) findViewById(R.id.img_icon);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mTxtTips = (TextView) findViewById(R.id.tx_num);
        tx_price = (TextView) findViewById(R.id.tx_price);
        tx_main_tips = (TextView) findViewById(R.id.tx_main_tips);
        mTxtStatus = (TextView) findViewById(R.id.txt_submit_status);
        mTxtImgTip = (TextView) findViewById(R.id.txt_img_tip);
        rl_btn = (RelativeLayout) findViewById(R.id.rl_btn);
        mBtnInstall = (Button) findViewById(R.id.btn_install_app);
        mBtnOpen = (Button) findViewById(R.id.btn_open_app);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit_img);
        ll_main = (LinearLayout) findViewById(R.id.ll_main);
        ll_sub = (LinearLayout) findViewById(R.id.ll_sub);
        ll_third = (LinearLayout) findViewById(R.id.ll_third);
        iv_main_icon = (ImageView) findViewById(R.id.iv_main_icon);
        iv_sub_icon = (ImageView) findViewById(R.id.iv_sub_icon);
        iv_third_icon = (ImageView) findViewById(R.id.iv_third_icon);
        view_sub = findViewById(R.id.view_sub);
        view_third = findViewById(R.id.view_third);
        tv_main_title = (TextView) findViewById(R.id.tv_main_title);
        tv_sub_title = (TextView) findViewById(R.id.tv_sub_title);
        tv_third_title = (TextView) findViewById(R.id.tv_third_title);
        tv_main_price = (TextView) findViewById(R.id.tv_main_price);
        tv_sub_price = (TextView) findViewById(R.id.tv_sub_price);
        tv_third_price = (TextView) findViewById(R.id.tv_third_price);
        tv_main_status = (TextView) findViewById(R.id.tv_main_status);
        tv_sub_status = (TextView) findViewById(R.id.tv_sub_status);
        tv_third_status = (TextView) findViewById(R.id.tv_third_status);
		view_interval = findViewById(R.id.view_interval);
		rl_download = (RelativeLayout)findViewById(R.id.rl_download);
		pb_down = (ProgressBar)findViewById(R.id.pb_down);
		tv_progress = (TextView)findViewById(R.id.tv_progress);
        mBtnBack.setOnClickListener(this);
        mBtnInstall.setOnClickListener(this);
        mBtnOpen.setOnClickListener(this);
        mBtnSubmit.setOnClickListener(this);
    }

    /**
     * Loads the task, renders the note and prices, decides which stages are shown and unlocked,
     * then sets up the buttons. It runs again after a screenshot submit or a finished web task, so
     * the statuses refresh from the server.
     */
    private void initData() {
        DialogHelper.loadingDialog(mContext, "正在获取数据，请稍候", true, null);
        HttpRequest.getTaskDetailData(gid, new ResponseXListener<TaskDetailBean>() {
            @Override
            public void onSuccess(TaskDetailBean t) {
                // Counts a task-detail view in both analytics agents.
                MobclickAgent.onEvent(mContext, "task_det_show");
                TCAgent.onEvent(mContext, "task_det_show");
                mData = t;
                if (mData != null) {
                    ImageLoader.getInstance().displayImage(mData.getIcon(), mImgIcon);
                    mTxtTitle.setText(mData.getTitle());
                    // 文字表述信息
                    int colorStart = -1, colorEnd = -1;
                    boolean hasCopy = false, hasLink = false, hasColor = false;
                    // The note may hold three kinds of markup. For [text], only the first pair is
                    // handled and it becomes red tap-to-copy text. For 《url》, only the first pair
                    // is handled and it becomes a blue link. Every {text} pair is highlighted.
                    // Each pair's brackets are removed, and a span covers the inner text.
                    String note = mData.getNote();
                    // 判断是否包含了文本复制标签[]
                    if (note.indexOf("[") != -1 && note.indexOf("]") != -1) {
                        hasCopy = true;
                    }
                    // 判断是否包含网址标签《》
                    if (note.indexOf("《") != -1 && note.indexOf("》") != -1) {
                        hasLink = true;
                    }
                    // 判断是否包含高亮显示标签{}
                    if (note.indexOf("{") != -1 && note.indexOf("}") != -1) {
                        hasColor = true;
                        // Worked example: in "Go to {here} now" the opening brace is at index 6
                        // and the closing one at 11, so colorEnd is 10. After the braces are
                        // stripped, "here" occupies 6 to 9, and the span [6, 10) covers exactly
                        // that word.
                        colorStart = note.indexOf("{");
                        colorEnd = note.indexOf("}") - 1;
                        // The first braced text is stripped before the builder exists, so the
                        // first pass of the loop below only sets its span.
                        note = note.replace(note.substring(note.indexOf("{"), note.indexOf("}") + 1),
                                note.substring(note.indexOf("{") + 1, note.indexOf("}")));
                    }
                    SpannableStringBuilder builder = new SpannableStringBuilder(note);
                    // 高亮文字标签
                    while (hasColor) {
                        builder.setSpan(new ClickableSpan() {

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(getResources().getColor(R.color.txt_rich));
                                ds.setUnderlineText(false);
                            }

                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            @Override
                            public void onClick(View widget) {
                            }
                        }, colorStart, colorEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // 判断是否包含了高亮显示标签{}
                        if (note.indexOf("{") != -1 && note.indexOf("}") != -1) {
                            hasColor = true;
                            colorStart = note.indexOf("{");
                            colorEnd = note.indexOf("}") - 1;
                            builder = builder.replace(colorStart, colorEnd + 2,
                                    builder.subSequence(colorStart + 1, colorEnd + 1));
                            note = builder.toString();
                        } else {
                            hasColor = false;
                        }
                    }
                    // 复制文字标签
                    if (hasCopy) {
                        // Same offset scheme as the braces. For "a[xy]b", copyStart is 1 and
                        // copyEnd is 3, copyText is "xy", replace(1, 5) leaves "axyb", and the
                        // span [1, 3) covers "xy".
                        int copyStart = note.indexOf("[");
                        int copyEnd = note.indexOf("]") - 1;
                        final CharSequence copyText = builder.subSequence(copyStart + 1, copyEnd + 1);
                        builder = builder.replace(copyStart, copyEnd + 2, copyText);
                        // note is re-synced here so that the link offsets below are measured in
                        // text with the brackets already removed.
                        note = builder.toString();
                        builder.setSpan(new ClickableSpan() {

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.RED);
                                ds.setUnderlineText(false);
                            }

                            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                            @Override
                            public void onClick(View widget) {
                                // Tapping copies the inner text to the system clipboard and
                                // confirms with a toast.
                                ToastHelper.showLongInfo("已复制：" + copyText.toString());
                                // 将内容放到系统剪贴板里。
                                myClipboard.setText(copyText.toString());
                            }
                        }, copyStart, copyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // 网址链接标签
                    if (hasLink) {
                        int linkStart = note.indexOf("《");
                        int linkEnd = note.indexOf("》") - 1;
                        final CharSequence linkText = builder.subSequence(linkStart + 1, linkEnd + 1);
                        builder = builder.replace(linkStart, linkEnd + 2, linkText);
                        builder.setSpan(new ClickableSpan() {

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                ds.setColor(Color.BLUE);
                                ds.setUnderlineText(false);
                            }

                            @Override
                            public void onClick(View widget) {
                                // The inner text itself is used as the URL. WebActivity also gets
                                // the invite code, which is read from Preferences or fetched once
                                // from the server and cached.
                                final Intent intent = new Intent(mContext, WebActivity.class);
                                intent.putExtra("url", linkText.toString());
                                intent.putExtra("title", "");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (!TextUtils.isEmpty(Preferences.getInstance().getInviteCode())) {
                                    intent.putExtra("invitecode", Preferences.getInstance().getInviteCode());
                                    mContext.startActivity(intent);
                                } else {
                                    // Without a cached invite code, the page opens only after the
                                    // server returns one; on error or failure, only the server's
                                    // message is shown.
                                    HttpRequest.integral(Preferences.getInstance().getUserId(),
                                            new ResponseXListener<Integral>() {
                                                @Override
                                                public void onSuccess(Integral t) {
                                                    Log.e("xinPlus", "网络获取InviteCode");
                                                    Preferences.getInstance().setInviteCode(t.getInvite());
                                                    intent.putExtra("invitecode", t.getInvite());
                                                    mContext.startActivity(intent);
                                                }

                                                @Override
                                                public void onError(Integral t) {
                                                    ToastHelper.showLongInfo(t.getErrorMsg());
                                                }

                                                @Override
                                                public void onFail(Integral t) {
                                                    ToastHelper.showLongInfo(t.getErrorMsg());
                                                }
                                            });
                                }
                            }
                        }, linkStart, linkEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    tx_main_tips.setHighlightColor(Color.TRANSPARENT); // 设置点击后的颜色为透明，否则会一直出现高亮
                    // LinkMovementMethod is what makes the ClickableSpans respond to taps inside
                    // the TextView.
                    tx_main_tips.setMovementMethod(LinkMovementMethod.getInstance());
                    tx_main_tips.setText(builder);
                    mTxtTips.setText(mData.getTips());
                    tx_price.setText(mData.getPriceTip());
                    if (!TextUtils.isEmpty(mData.getBtnTip())) {
                        mBtnInstall.setText(mData.getBtnTip());
                    }
                    // Must run before the status and price code below, which reads isSubTaskGone
                    // and isThirdTaskGone.
                    setTeskNum();
                    tv_main_title.setText(mData.getMaintitle());
                    // Main status codes: "1" under review, "0" claimed, "2" rejected (shown in the
                    // highlight colour), "-1" not done. Only these four codes are recognised.
                    if (!TextUtils.isEmpty(mData.getMainstatus())) {
                        if ("1".equals(mData.getMainstatus())) {//审核中
                            tv_main_status.setText("审核中");
                        } else if ("0".equals(mData.getMainstatus())) {//已领取
                            tv_main_status.setText("已领取");
                        } else if ("2".equals(mData.getMainstatus())) {//未通过
                            tv_main_status.setTextColor(getResources().getColor(R.color.color_homep));
                            tv_main_status.setText("未通过");
                        } else if ("-1".equals(mData.getMainstatus())) {//未做
                            if (mData.getMainmills() > 0) {
                                taskIndex = 1;
                            }
                        }
                    }
                    try {
                        // price is a string in hundredths, so "350" shows as +3.5元. submoney and
                        // thirdmoney are numbers divided by 100.0 in the same way. A non-numeric
                        // price also skips the sub and third rows' text, because they share this
                        // try block.
                        tv_main_price.setText("+" + Double.parseDouble(mData.getPrice()) / 100 + "元");
                        if (!isSubTaskGone) {
                            tv_sub_title.setText(mData.getSubtips());
                            tv_sub_price.setText("+" + mData.getSubmoney() / 100.0 + "元");
                            if ("0".equals(mData.getSubstatus())) {
                                tv_sub_status.setText("已领取");
                            }
                        }
                        if (!isThirdTaskGone) {
                            tv_third_title.setText(mData.getThirdtips());
                            tv_third_price.setText("+" + mData.getThirdmoney() / 100.0 + "元");
                            if ("0".equals(mData.getThirdstatus())) {
                                tv_third_status.setText("已领取");
                            }
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Runs once stage visibility is known. Any taskIndex other than 1 hides the
                    // screenshot submit button, which belongs to the main stage.
                    setCurrentTask();
                    if (taskIndex != 1) {
                        mBtnSubmit.setVisibility(View.GONE);
                    }
                    // Button state depends on mData, so it is set only after the task has loaded.
                    isAppInstall();
                }
                DialogHelper.removeLoadingDialog();
            }

            @Override
            public void onError(TaskDetailBean baseObject) {
                DialogHelper.removeLoadingDialog();
            }

            @Override
            public void onFail(TaskDetailBean baseObject) {
                DialogHelper.removeLoadingDialog();
            }
        });

    }

    /**
     * Runs on the thread started by downloadApk and reaches the UI only through handler messages.
     * The file is saved in XinPlusDownload on external storage under the URL's last path segment,
     * or as task.apk when the URL ends with a slash.
     */
    public void downloadFile(String url) throws IOException {
        filename = url.substring(url.lastIndexOf("/") + 1);
        if (TextUtils.isEmpty(filename)) {
            filename = "task.apk";
        }
        URL myURL = new URL(url);
        URLConnection conn = myURL.openConnection();
        conn.connect();
        InputStream is = conn.getInputStream();
        fileSize = conn.getContentLength();
        // An unknown length (-1), a zero length or a null stream aborts here. The RuntimeException
        // reaches downloadApk's general catch, which posts message -1.
        if (fileSize <= 0) {
            throw new RuntimeException("无法获知文件大小 ");
        }
        if (is == null) {
            throw new RuntimeException("stream is null");
        }
        filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/XinPlusDownload";
        File pathDir = new File(filePath);
        if (!pathDir.exists()) {
            pathDir.mkdirs();
        }
        filePath += "/" + filename;
        File apkFile = new File(filePath);
        // An existing file with the server's length counts as already downloaded: the server is
        // told and the installer opens without fetching again. An existing file of any other size
        // is deleted and recreated.
        if (!apkFile.exists()) {
            apkFile.createNewFile();
        } else {
            // 已有同样大小的文件则直接安装
            FileInputStream fis = new FileInputStream(apkFile);
            long size = fis.available();
            fis.close();
            if (size == fileSize) {
                is.close();
                handler.sendEmptyMessage(5);
                installApk(filePath);
                return;
            }
            apkFile.delete();
            apkFile.createNewFile();
        }
        FileOutputStream fos = new FileOutputStream(filePath);
        byte[] buf = new byte[1024];
        int numread = 0;
        downLoadFileSize = 0;
        sendMsg(0);
        // Copies in 1 KB chunks and posts a progress message after each one. isDownLoadIng is
        // checked after every write, so onDestroy stops the copy within one chunk.
        while ((numread = is.read(buf)) != -1) {
            fos.write(buf, 0, numread);
            downLoadFileSize += numread;
            sendMsg(1);//更新进度条
            if (!isDownLoadIng) {
                break;
            }
        }
        fos.close();
        // Only a copy that ran to the end posts message 2, which reports the download and opens
        // the installer. A stopped copy deletes its partial file.
        if (isDownLoadIng) {
            sendMsg(2);//下载完成
        } else {//下载中止
            // 取消下载，删除文件
            if (apkFile.exists() && apkFile.isFile()) {
                apkFile.delete();
            }
        }
        try {
            is.close();
        } catch (Exception ex) {
            Log.e("xinplusLog", "error: " + ex.getMessage(), ex);
        }

    }

    /**
     * Handler.sendMessage can be called from the download thread; the message is handled on the
     * thread that created handler.
     */
    private void sendMsg(int flag) {
        Message msg = new Message();
        msg.what = flag;
        handler.sendMessage(msg);
    }

    private void installApk(String filePath) {
        isSettingWritePermission = false;
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        mContext.startActivity(installIntent);
    }

    /**
     * 设置副任务当前处于解锁还是锁定状态
     */
    private void setCurrentTask() {
        // When the main stage is done and a sub stage is visible, the sub row is unlocked and
        // taskIndex becomes 2. When the main stage is done and there is no sub stage, taskIndex
        // becomes -1.
        if (!isSubTaskGone) {
            if ("0".equals(mData.getMainstatus())) {//主任务已完成
                resetSubTask();
            }
        } else {
            if ("0".equals(mData.getMainstatus())) {//主任务已完成
                taskIndex = -1;
            }
        }
        // When a third stage is visible and the sub stage is done, taskIndex becomes 3, or -1 if
        // the third stage is done too, and the third row is styled as unlocked.
        if (!isThirdTaskGone) {
            if ("0".equals(mData.getSubstatus())) {//副任务已完成
                if ("0".equals(mData.getThirdstatus())) {
                    taskIndex = -1;
                } else {
                    taskIndex = 3;
                }
                tv_third_title.setTextColor(getResources().getColor(R.color.color_font_dark_gray));
                tv_third_price.setTextColor(getResources().getColor(R.color.color_font_dark_gray));
                view_third.setBackgroundColor(getResources().getColor(R.color.view_wire_bg));
                iv_third_icon.setImageResource(R.drawable.icon_cash_unlocked);
            }
        }
    }

    /**
     * Moves to the sub stage and restyles its row as unlocked, with grey text, the divider colour
     * and the unlocked icon.
     */
    private void resetSubTask() {
        taskIndex = 2;
        tv_sub_title.setTextColor(getResources().getColor(R.color.color_font_dark_gray));
        tv_sub_price.setTextColor(getResources().getColor(R.color.color_font_dark_gray));
        view_sub.setBackgroundColor(getResources().getColor(R.color.view_wire_bg));
        iv_sub_icon.setImageResource(R.drawable.icon_cash_unlocked);
    }

    /**
     * Third-stage counterpart of resetSubTask, used by AppOpenReceiver when the sub stage is
     * submitted.
     */
    private void resetThirdTask() {
        taskIndex = 3;
        tv_third_title.setTextColor(getResources().getColor(R.color.color_font_dark_gray));
        tv_third_price.setTextColor(getResources().getColor(R.color.color_font_dark_gray));
        view_third.setBackgroundColor(getResources().getColor(R.color.view_wire_bg));
        iv_third_icon.setImageResource(R.drawable.icon_cash_unlocked);
    }

    /*
     *初始化副任务信息
     */
    private void setTeskNum() {
        //如果副任务信息为空，不显示副任务View
        if (TextUtils.isEmpty(mData.getSubtips()) || mData.getSubmills() == 0 || mData.getSubmoney() == 0
                || TextUtils.isEmpty(mData.getSubstatus())) {
            // A sub stage needs its tips, time, money and status all present. Without it the third
            // stage is hidden too, because the third stage follows the sub stage.
            ll_sub.setVisibility(View.GONE);
            ll_third.setVisibility(View.GONE);
            view_sub.setVisibility(View.GONE);
            isSubTaskGone = true;
            isThirdTaskGone = true;
        } else if (TextUtils.isEmpty(mData.getThirdtips()) || mData.getThirdmills() == 0
                || mData.getThirdmoney() == 0 || TextUtils.isEmpty(mData.getThirdstatus())) {
            // Only the third stage lacks data here, so just its row and divider are hidden.
            ll_third.setVisibility(View.GONE);
            view_third.setVisibility(View.GONE);
            isThirdTaskGone = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With a loaded task, back finishes the screen with a slide-out animation and, when the
        // main stage is done, result code 9 for the caller. Before the task has loaded, it falls
        // back to the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (mData == null) {
                return super.onKeyDown(keyCode, event);
            } else {
                if ("0".equals(mData.getMainstatus())) {
                    setResult(REQUEST_CODE_MAINSTATUS, getIntent());
                }
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                return true;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_return:
                // Mirrors the back key, returning result code 9 only when the main stage is done,
                // but without the slide animation.
                if (mData != null && "0".equals(mData.getMainstatus())) {
                    setResult(REQUEST_CODE_MAINSTATUS, getIntent());
                }
                finish();
                break;
            case R.id.btn_install_app:
                MobclickAgent.onEvent(mContext, "task_det_start");
                TCAgent.onEvent(mContext, "task_det_start");
                if (mData != null) {
                    final String downloadUrl = mData.getFileurl();
                    if (!TextUtils.isEmpty(downloadUrl) && !TextUtils.isEmpty(mData.getPkgname())) { // 通过网址下载APK
                        // Raised before the request so that the onResume following the permission
                        // dialog skips isAppInstall and keeps the download bar that canDownloadApk
                        // shows. onResume then clears the flag.
                        isSettingWritePermission = true;
                        PermissionHelper.with(this).requestCode(REQUEST_CODE_PERMISSION_SETTING).requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).request();
                    } else {
                        ToastHelper.showLongInfo("应用路径错误！");
                    }
                }
                break;
            case R.id.btn_open_app:
                if (mData != null) {
                    openApp(mData.getPkgname());
                }
                break;
            case R.id.btn_submit_img:
                // Sends the whole task to the screenshot screen; an OK result reloads the task.
                Intent intent = new Intent(mContext, TaskPictureActivity.class);
                intent.putExtra("data", mData);
                startActivityForResult(intent, REQUEST_CODE_SUBMIT_PIC);
                break;
            default:
                break;
        }
    }
    
    /**
     * Swaps the install button for the progress area and disables the button, so a further tap
     * cannot start a second download.
     */
    private void inDownload(){
    	mBtnInstall.setEnabled(false);
        mBtnInstall.setVisibility(View.GONE);
        rl_download.setVisibility(View.VISIBLE);
    }

    /**
     * 通过网址下载APK
     */
    private void downloadApk(final String downloadUrl) {
    	ToastHelper.showLongInfo("开始下载");
		// Network I/O runs off the main thread. Any exception other than ClientProtocolException
		// becomes a -1 message, so the handler shows the error and restores the install button.
		new Thread() {
            @Override
            public void run() {
                try {
                    downloadFile(downloadUrl);
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                    Message msg = new Message();
                    msg.what = -1;
                    msg.getData().putString("error", "下载失败：" + e.getMessage());
                    handler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * 拒绝Manifest.permission.WRITE_EXTERNAL_STORAGE时调用，通知用户开启文件存储权限
     */
    @PermissionFail(requestCode = REQUEST_CODE_PERMISSION_SETTING)
    private void canNotDownloadApk() {
        ToastHelper.showLongInfo("请允许存储权限，否则将无法正常进行任务！");
    }

    /**
     * 允许Manifest.permission.WRITE_EXTERNAL_STORAGE时调用，下载App
     */
    @PermissionSucceed(requestCode = REQUEST_CODE_PERMISSION_SETTING)
    private void canDownloadApk() {
        // Reads the URL from mData when permission is granted; onClick has already checked that it
        // is not empty.
        Log.e("xinplusLog", "赋予了文件存储权限！");
        inDownload();
        downloadApk(mData.getFileurl());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_SETTING:
                Log.e("xinplusLog", "正在赋予文件存储权限！");
                // Hands the result to PermissionHelper; the methods annotated with
                // @PermissionSucceed and @PermissionFail above carry this same request code.
                PermissionHelper.requestPermissionsResult(this, REQUEST_CODE_PERMISSION_SETTING, permissions);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        // Each return to this screen ends an unfinished timed app session, unless the return comes
        // from the usage-access settings. It then refreshes the buttons, which picks up an app
        // installed in the meantime.
        super.onResume();
        if (!isSettingPermission) {//isSettingPermission true是权限设置页面唤起的应用开启了服务，需要保持服务运行
            stopAppService();
        }
        isAppInstall();
        isSettingPermission = false;
        isSettingWritePermission = false;
    }

    /**
     * Returns true when a running service's class name equals serviceName. Only the first 30
     * services reported by the system are checked, and an empty list returns false.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> servicelist = activityManager.getRunningServices(30);
        Log.e("xinplusLog", "ServcieList" + servicelist);
        if (servicelist.size() <= 0) {
            return false;
        }
        boolean isRunning = false;
        for (int i = 0; i < servicelist.size(); i++) {
            if (servicelist.get(i).service.getClassName().equals(serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /*
     * 关闭应用使用服务
     */
    private void stopAppService() {
        // AppOpenService counts as active while mIntent still holds a package or a time. For
        // tasktype 1, the timed experience, coming back here is treated as the time not being met:
        // the user is told, and the service is stopped.
        String packageName;
        int openTime;
        if (mIntent != null) {
            packageName = mIntent.getStringExtra("packageName");
            openTime = mIntent.getIntExtra("openTime", 0);
            if ((!TextUtils.isEmpty(packageName) || openTime != 0) && mData.getTasktype() == 1) {
                ToastHelper.showLongInfo("未达到时间要求，请重新体验！");
                stopService(mIntent);
            }
        }
    }

    /*
     * 跳转网页类型任务
     * 参数说明：1:浏览,2：分享，3:定位签到，0:其他
     */
    public void startWebTask(final int taskType) {
        // Every value is sent as a string extra, including taskType, taskIndex and mainmills. The
        // page opens only with an invite code, cached or fetched, and its OK result is handled in
        // onActivityResult.
        final Intent intent = new Intent(mContext, TaskWebActivity.class);
        intent.putExtra("url", mData.getFileurl());
        intent.putExtra("title", "");
        intent.putExtra("taskType", taskType + "");
        intent.putExtra("taskIndex", taskIndex + "");
        intent.putExtra("data", mData);
        intent.putExtra("time", mData.getMainmills() + "");
        if (!TextUtils.isEmpty(Preferences.getInstance().getInviteCode())) {
            intent.putExtra("invitecode", Preferences.getInstance().getInviteCode());
            startActivityForResult(intent, REQUEST_CODE_START_WEB);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            HttpRequest.integral(Preferences.getInstance().getUserId(), new ResponseXListener<Integral>() {
                @Override
                public void onSuccess(Integral t) {
                    Log.e("xinPlus", "网络获取InviteCode");
                    Preferences.getInstance().setInviteCode(t.getInvite());
                    intent.putExtra("invitecode", t.getInvite());
                    startActivityForResult(intent, REQUEST_CODE_START_WEB);
                    overridePendingTransition(R.anim.push_left_in,
                            R.anim.push_left_out);
                }

                @Override
                public void onError(Integral t) {
                    ToastHelper.showLongInfo(t.getErrorMsg());
                }

                @Override
                public void onFail(Integral t) {
                    ToastHelper.showLongInfo(t.getErrorMsg());
                }
            });
        }
    }

    /*
     * 显示立即安装按钮
     */
    public void isAppInstall() {
        if (!isSettingWritePermission && mData != null) {//存储权限判断：防止多次弹出存储权限控制出现疏漏

            // Types 0 and 1 are app tasks. The open button replaces install when the task has
            // neither package nor URL, or when the package is installed and its download is
            // recorded. Otherwise install reappears with its default label. Type 0 also gets the
            // submit button, and a task without a URL hides the whole button bar.
            if (mData.getTasktype() == 0 || mData.getTasktype() == 1) {
            	if ((TextUtils.isEmpty(mData.getPkgname()) && TextUtils.isEmpty(mData.getFileurl()))
                                || (isAppInstalled(mContext, mData.getPkgname()) && mData.getIsdownload() == 1)) {//先判定是否已安装，已安装 isdownload 如果为1 就是下载过
                    mBtnInstall.setVisibility(View.GONE);
					rl_download.setVisibility(View.GONE);
                    mBtnOpen.setVisibility(View.VISIBLE);
                    if (mData.getTasktype() == 0) {
                        view_interval.setVisibility(View.VISIBLE);
                        mBtnSubmit.setVisibility(View.VISIBLE);
                    }
                    if(TextUtils.isEmpty(mData.getFileurl())){
                    	view_interval.setVisibility(View.GONE);
	                    rl_btn.setVisibility(View.GONE);
                    }
                } else {
                    mBtnInstall.setEnabled(true);
                    mBtnInstall.setVisibility(View.VISIBLE);
					rl_download.setVisibility(View.GONE);
                    mBtnInstall.setText(getResources().getText(R.string.str_title_task_install));
                }
            } else if (mData.getTasktype() == 2 || mData.getTasktype() == 3 || mData.getTasktype() == 4) {
                mBtnInstall.setVisibility(View.GONE);
				rl_download.setVisibility(View.GONE);
                mBtnOpen.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Order matters: the download loop and the retry loop are told to stop before the handler
        // is cleared, so neither re-queues work. Then the timed session is stopped and both
        // receivers are unregistered.
        isDownLoadIng = false;
        handler.removeCallbacksAndMessages(null);
        isResponseDownloadStop = true;
        stopService(mIntent);
        unregisterReceiver(appOpenReceiver);
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /*
     * 支持通过其他APP提交打开
     */
    private void openApp(String packName) {
        try {
            // The launch intent is resolved before the stage switch. packageName falls back to
            // this app's own package when the task has none, and it is the value that
            // AppOpenService receives.
            final Intent appIntent = getPackageManager().getLaunchIntentForPackage(packName);
            mIntent.removeExtra("packageName");
            if (mData != null && !TextUtils.isEmpty(mData.getPkgname())) {//打开app时提交app启动指令
                packageName = mData.getPkgname();
            }
            mIntent.putExtra("packageName", packageName);
            // Dispatch by stage. At -1, app tasks only report that all stages are done, while web
            // tasks reopen the page with type 0. At 1, type 0 opens the app, type 1 starts a timed
            // session with mainmills, and types 2 to 4 open the web page as browse, share or
            // check-in. At 2 and 3, the server first checks whether the stage may start.
            switch (taskIndex) {
                case -1:
                    if (mData.getTasktype() != 2 && mData.getTasktype() != 3 && mData.getTasktype() != 4) {
                        ToastHelper.showLongInfo("任务全部完成");
                    } else {
                        ToastHelper.showLongInfo("任务已完成");
                        startWebTask(0);
                    }
                    break;
                case 1://主任务
                    if (mData.getTasktype() == 0 && !TextUtils.isEmpty(mData.getPkgname())) {//应用模拟任务
                        startActivity(appIntent);
                    } else if (mData.getTasktype() == 1 && !TextUtils.isEmpty(mData.getPkgname())) {//应用启动体验
                        checkCanStartExperienceTask(appIntent, mData.getMainmills());
                    } else if (mData.getTasktype() == 2) {//浏览
                        ToastHelper.showLongInfo("浏览" + mData.getMainmills() + "秒，即可获得奖励！");
                        startWebTask(1);
                    } else if (mData.getTasktype() == 3) {//分享
                        ToastHelper.showLongInfo("分享成功，即可获得奖励！");
                        startWebTask(2);
                    } else if (mData.getTasktype() == 4) {//定位签到
                        ToastHelper.showLongInfo("按步骤完成，即可获得奖励！");
                        startWebTask(3);
                    }
                    break;
                case 2://副任务
                    // On success, a timed session starts with the sub stage's time. On error, the
                    // app opens untimed with a not-yet-time message. On failure, nothing happens.
                    HttpRequest.openTaskSubmitCheck(mData.getGid(), taskIndex, new ResponseXListener() {
                        @Override
                        public void onSuccess(BaseObject baseObject) {
                            checkCanStartExperienceTask(appIntent, mData.getSubmills());
                        }

                        @Override
                        public void onError(BaseObject baseObject) {
                            ToastHelper.showLongInfo("未到任务时间！");
                            startActivity(appIntent);
                        }

                        @Override
                        public void onFail(BaseObject baseObject) {
                        }
                    });
                    break;
                case 3://第三任务
                    // Same server check as the sub stage, but the session is timed with
                    // thirdmills.
                    HttpRequest.openTaskSubmitCheck(mData.getGid(), taskIndex, new ResponseXListener() {
                        @Override
                        public void onSuccess(BaseObject baseObject) {
                            checkCanStartExperienceTask(appIntent, mData.getThirdmills());
                        }

                        @Override
                        public void onError(BaseObject baseObject) {
                            ToastHelper.showLongInfo("未到任务时间！");
                            startActivity(appIntent);
                        }

                        @Override
                        public void onFail(BaseObject baseObject) {
                        }
                    });
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            ToastHelper.showLongInfo("应用启动异常！");
            e.printStackTrace();
        }
    }

    private void checkCanStartExperienceTask(Intent appIntent, int mainmills) {
        // Above API 21 the timed session needs usage access. Without it, the settings screen opens
        // instead, and the user has to tap open again after granting it, because onActivityResult
        // only checks and warns.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
            boolean isHavePerission = checkUsagePermission();
            if (isHavePerission) {
                ToastHelper.showLongInfo("目前已获取权限！");
                startExperienceTask(appIntent, mainmills);
            } else {
                // Makes the next onResume keep AppOpenService running instead of ending the
                // session.
                isSettingPermission = true;
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                startActivityForResult(intent, REQUEST_CODE_PERMISSION_SETTING);
                ToastHelper.showLongInfo("请前往设置，授权应用在有权查看使用情况，否则无法正常使用任务功能");
            }
        } else {
            startExperienceTask(appIntent, mainmills);
        }
    }

    private void startExperienceTask(Intent appIntent, int mills) {
        // Starts the target app first, then starts AppOpenService with the package and time on
        // mIntent. The same number is shown in the toast and passed as openTime.
        ToastHelper.showLongInfo("开始体验，" + mills + "秒后发放奖金！");
        startActivity(appIntent);
        mIntent.putExtra("openTime", mills);
        startService(mIntent);
    }

    /*
     * 检查是否已授予查看应用使用情况的权限（android.permission.PACKAGE_USAGE_STATS）
     */
    private boolean checkUsagePermission() {
        // Asks AppOps about the usage-stats operation for this app's uid; only MODE_ALLOWED counts
        // as granted. Before KitKat there is no check, and the method returns true.
        boolean granted = false;
        // 获取是否有获取使用情况的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOps.checkOpNoThrow("android:get_usage_stats",
                    android.os.Process.myUid(), getPackageName());
            granted = (mode == AppOpsManager.MODE_ALLOWED);
        } else {
            return true;
        }
        return granted;
    }

    public boolean isAppInstalled(Context context, String packageName) {
        boolean installed = false;
        final PackageManager packageManager = context.getPackageManager();
        // Before Lollipop, every installed package name is listed and searched. From Lollipop on,
        // a package counts as installed only if it has a launch intent, so a package without a
        // launcher activity reads as not installed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
            List<String> pName = new ArrayList<String>();
            if (pinfo != null) {
                for (int i = 0; i < pinfo.size(); i++) {
                    String pn = pinfo.get(i).packageName;
                    pName.add(pn);
                }
            }
            installed = pName.contains(packageName);
        } else {
            final Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            if (intent != null) {
                installed = true;
            }
        }
        return installed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled child screen changes nothing here.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_SUBMIT_PIC:
                    initData();
                    break;
                case REQUEST_CODE_START_WEB:
                    sendNotification(mData.getTitle());
                    initData();
                    break;
                case REQUEST_CODE_PERMISSION_SETTING://需要自己判断是否已授权
                    // Rechecks usage access after the settings screen and warns if it is still
                    // missing; it does not start the session itself.
                    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    int mode = AppOpsManager.MODE_ALLOWED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mode = appOps.checkOpNoThrow("android:get_usage_stats",
                                android.os.Process.myUid(), getPackageName());
                    }
                    boolean granted = mode == AppOpsManager.MODE_ALLOWED;
                    if (!granted) {
                        Toast.makeText(this, "请开启该权限", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    }

    /**
     * 发送状态栏通知
     */
    public void sendNotification(String taskName) {
        // Clicking the notification opens WelfareRecordActivity. The fixed notifyId means a later
        // completion replaces the earlier notification instead of adding a second one.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(mContext, WelfareRecordActivity.class); // 点击该通知后要跳转的Activity
        notificationIntent.setFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
        // API 11 to 15 use the framework builder and its getNotification; all other levels use the
        // compat builder. The vibrate pattern waits 0 ms, vibrates for 300, pauses for 500, then
        // vibrates for 700.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // 假设为ICS上使用Notification
            //创建一个Notification.Builder对象
            Notification.Builder builder = new Notification.Builder(this).setContentTitle("任务完成")
                    .setContentText("任务“" + taskName + "”已完成").setContentIntent(getDefalutIntent(notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT))
                    .setTicker("任务完成提醒").setVibrate(new long[]{0, 300, 500, 700}).setLights(Color.BLUE, 300, 0)
                    .setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis()).setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification note = builder.getNotification();
            mNotificationManager.notify(notifyId, note);
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setContentTitle("任务完成")
                    .setContentText("任务“" + taskName + "”已完成")
                    .setContentIntent(getDefalutIntent(notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))
                    .setTicker("任务完成提醒").setVibrate(new long[]{0, 300, 500, 700}).setLights(Color.BLUE, 300, 0)
                    .setDefaults(Notification.DEFAULT_ALL).setWhen(System.currentTimeMillis())
                    // 设置该通知优先级
                    .setPriority(Notification.PRIORITY_DEFAULT).setAutoCancel(true).setSmallIcon(R.drawable.ic_launcher);
            Notification notify = builder.build();
            mNotificationManager.notify(notifyId, notify);
        }
    }

    /**
     * The fixed request code 1 with FLAG_UPDATE_CURRENT means the same PendingIntent is reused
     * each time, with its extras updated.
     */
    public PendingIntent getDefalutIntent(Intent intent, int flags) {
        /**
         * 参数说明：
         *
         * 参数1：上下文
         *
         * 参数2：请求码
         *
         * 参数3：Intent对象，这里我们要跳转的Activity
         *
         * 参数4：PendingIntent的flags
         */
        return PendingIntent.getActivity(this, 1, intent, flags);
    }

    /**
     * Receives AppOpenService's result. A status of "true" means the timed session finished: the
     * service is stopped, its extras are cleared, and the current stage is submitted. Any other
     * status ends the session through stopAppService.
     */
    public class AppOpenReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {// 通过调用openAppService获取AppOpenReceiver广播
            String status = intent.getStringExtra("status");
            if ("true".equals(status)) {
                stopService(mIntent);
                mIntent.removeExtra("packageName");
                mIntent.removeExtra("openTime");
                isAppCheckOpen = true;
                DialogHelper.loadingDialog(mContext, "正在提交任务，请稍候", false, null);
                HttpRequest.openTaskSubmit(gid, taskIndex, new ResponseXListener<UserToken>() {
                    @Override
                    public void onSuccess(UserToken baseObject) {
                        Log.e("xinplus", "提交完成！");
                        if (!TextUtils.isEmpty(baseObject.getToken())) {
                            Preferences.getInstance().setToken(baseObject.getToken());
                        }
                        sendNotification(mData.getTitle());
                        ToastHelper.showLongInfo("恭喜你，任务已完成！");
                        // Advances to the next stage. Finishing the main stage turns 1 into 2,
                        // marks the main status "0" and unlocks the sub row, or sets -1 if there
                        // is no sub stage. 2 becomes 3 for the third stage, or -1. 3 becomes 4,
                        // which is the last stage and maps to -1.
                        taskIndex++;
                        if (taskIndex == 2) {//主任务
                            mData.setMainstatus("0");
                            if (!isSubTaskGone) {
                                mBtnSubmit.setVisibility(View.GONE);
                                resetSubTask();
                            } else {
                                taskIndex = -1;
                            }
                        } else if (taskIndex == 3) {//副任务
                            if (!isThirdTaskGone) {
                                tv_sub_status.setText("已领取");
                                resetThirdTask();
                            } else {
                                taskIndex = -1;
                            }
                        } else if (taskIndex == 4) {//第三任务
                            taskIndex = -1;
                            tv_third_status.setText("已领取");
                        }
                        DialogHelper.removeLoadingDialog();
                    }

                    @Override
                    public void onError(UserToken baseObject) {
                        Log.e("xinplus", "提交失败！");
                        ToastHelper.showLongInfo(baseObject.getErrorMsg());
                        DialogHelper.removeLoadingDialog();
                    }

                    @Override
                    public void onFail(UserToken baseObject) {
                        DialogHelper.removeLoadingDialog();
                    }
                });
            } else {
                Log.e("xinplusLog", "AppOpenReceiver onReceive() & status = " + status);
                stopAppService();
            }
        }
    }

    // 获取Download_ID的receiver
    public class DownloadReceiver extends BroadcastReceiver {
        /**
         * The activity's handler, passed in so that a DownloadManager completion triggers the same
         * download report (message 5) as handler case 2.
         */
        private Handler handler;

        public DownloadReceiver(Handler handler) {
            this.handler = handler;
        }

        @TargetApi(Build.VERSION_CODES.GINGERBREAD)
        @Override
        public void onReceive(Context context, Intent intent) {
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                DownloadManager.Query query = new DownloadManager.Query();
                // Looks up the finished download by its id. The local file path is read only below
                // API 24; on newer versions filename stays the empty string.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                query.setFilterById(id);
                Cursor c = manager.query(query);
                if (c.moveToFirst()) {
                    String filename = "";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        filename = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                    }
                    if (filename != null) {
                        // Clears queued messages, reports the download through message 5 and opens
                        // the installer on the file, as handler case 2 does.
                        handler.removeCallbacksAndMessages(null);
                        handler.sendEmptyMessage(5);
                        ToastHelper.showLongInfo("下载已完成,安装成功后返回领奖");
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        installIntent.setDataAndType(Uri.parse("file://" + filename), "application/vnd.android.package-archive");
                        context.startActivity(installIntent);
                    }
                }
                c.close();

            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(intent.getAction())) {
                // Removes the downloads whose notification was clicked from DownloadManager and
                // tells the user.
                long[] ids = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
                manager.remove(ids);
                ToastHelper.showLongInfo("已经取消下载");
            }
        }
    }
}
