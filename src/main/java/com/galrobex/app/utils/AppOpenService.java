/*
 * A foreground service checks every 5 seconds whether the package named in the start intent is
 * open. It broadcasts "status" as "true" or "false" on the APPOPENRECEIVER action. onStartCommand
 * resets the timestamps and schedules the first check. Each check runs appIsOpen, which picks a
 * detection method by API level. While the app is seen, endTime moves forward, and a run longer
 * than openTime seconds reports success. Misses restart the timing window and are counted until
 * maxWaitNum ends the check with failure. Sending a result does not stop the service; only
 * onDestroy removes the notification.
 */
package com.galrobex.app.utils;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.jaredrummler.android.processes.ProcessManager;
import com.jaredrummler.android.processes.models.AndroidAppProcess;
import com.galrobex.app.Preferences;
import com.galrobex.app.R;
import com.galrobex.app.bean.TaskInfo;
import com.galrobex.app.library.BackgroundUtil;

import java.util.ArrayList;
import java.util.List;

public class AppOpenService extends Service {

    private Context mContext;
    /**
     * Delay in milliseconds between two checks, and before the first one.
     */
    private long spaceTime = 5 * 1000;//检查的时间间隔
    /**
     * One intent is reused for every result; each send overwrites the "status" extra.
     */
    private Intent resultIntent = new Intent("com.galrobex.app.APPOPENRECEIVER");// 广播Action
    private String packageName;//检查的包名
    private Integer openTime;//指定包名应用程序需要保持打开的时间 s
    /**
     * 0 means the window has not begun; appIsOpen sets it on the first check that has a package
     * and a network, and each miss resets it to the time of the miss.
     */
    private long startTime;//查询时，此时查询之前查询应用程序使用的开始时间
    private long endTime;//查询时，此时查询之前查询应用程序使用的结束时间

    /**
     * Reset to 0 by every successful check, so only misses in a row move it toward maxWaitNum.
     */
    private int waitNum;//等待检测的次数
    private int maxWaitNum = 3;//总的重复检测次数

    @Override
    public void onCreate() {
        mContext = this;
        startTime = 0;
        endTime = 0;
        waitNum = 0;
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new start drops any checks still pending from the previous start, so only the latest
        // package is watched.
        mHandler.removeCallbacksAndMessages(null);
        // A restart after the process was killed brings no intent, and no screen waits for the result.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        packageName = intent.getStringExtra("packageName");
        openTime = intent.getIntExtra("openTime", 0);
        startTime = 0;
        endTime = 0;
        //判断传递过来的参数是否为空
        if (TextUtils.isEmpty(packageName) || openTime == 0) {
//            发起广播，待需接收的结果
            resultIntent.putExtra("status", "false");
            // Bad input is reported at once, yet the code still goes on to post the foreground
            // notification below.
            sendBroadcast(resultIntent);
        } else {
            Preferences.getInstance().setOpenTime(openTime);
            Preferences.getInstance().setPackageName(packageName);
            mHandler.sendEmptyMessageDelayed(0, spaceTime);
        }
        // The content intent wraps an empty Intent, so tapping the notification opens no
        // particular screen.
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        // Notification.Builder.build() only exists from API 16, so API 11 to 15 use
        // getNotification(); all other levels use the support builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) { //Android 3.0以上 //Android 4.1之前
            Notification.Builder builder = new Notification.Builder(this)
                    .setContentTitle("正在进行任务")
                    .setContentText("请保持程序在后台运行")
                    .setContentIntent(pendingintent)
                    .setTicker("任务提醒")
                    .setVibrate(new long[]{0, 300, 500, 700})
                    .setLights(Color.BLUE, 300, 0)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification note = builder.getNotification();
            // Both branches use id 273, so a repeated start replaces the same notification instead
            // of adding one.
            startForeground(273, note);
        } else {//其他版本

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentTitle("正在进行任务")
                    .setContentText("请保持程序在后台运行")
                    .setContentIntent(pendingintent)
                    .setTicker("任务提醒")
                    .setVibrate(new long[]{0, 300, 500, 700})
                    .setLights(Color.BLUE, 300, 0)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.ic_launcher);
            Notification notification = builder.build();
            startForeground(273, notification);
        }
        // The default Service return value is sticky, so the system may restart the service with a
        // null intent, which the check at the top handles.
        return super.onStartCommand(intent, 0, startId);
    }

    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                boolean isOpen = appIsOpen();
                if (isOpen) {//打开状态
                    //当前等待次数设置为0
                    waitNum = 0;
                    endTime = System.currentTimeMillis();
                    // The next check is queued before the success test; on success it is removed
                    // again right away.
                    mHandler.sendEmptyMessageDelayed(0, spaceTime);
                    // Example with openTime 30 and a 5 s interval: the first check at 5 s sets
                    // startTime, and later checks give 5000, 10000 … 30000 ms, which is not
                    // greater than 30000, so success comes at 40 s (35000 ms).
                    if (endTime - startTime > openTime * 1000) {//如果从等待到此时的时间内超过了openTime，则认为奖励领取成功
                        mHandler.removeCallbacksAndMessages(null);
                        resultIntent.putExtra("status", "true");
                        Log.e("xinplus", "领取奖励成功！");
                        sendBroadcast(resultIntent);
                    }
                } else {
                    // With maxWaitNum 3, the first two misses raise waitNum to 1 and then 2; the
                    // third miss in a row sees 2 + 1 >= 3 and broadcasts failure.
                    if (waitNum + 1 >= maxWaitNum) {//如果等待次数已达到上限，则停止查询，并将奖励领取的状态置为false
                        mHandler.removeCallbacksAndMessages(null);
                        resultIntent.putExtra("status", "false");
                        Log.e("xinplus", "领取奖励失败！");
                        sendBroadcast(resultIntent);
                    } else {
                        waitNum++;
                        // Moving startTime to the moment of the miss means the open time must be
                        // gathered again, all in one stretch, after the app is seen again.
                        startTime = System.currentTimeMillis();
                        mHandler.sendEmptyMessageDelayed(0, spaceTime);
                        Log.e("xinplus", "当前等待次数：" + waitNum);
                    }
                }
            }
        }
    };


    private boolean appIsOpen() {
        boolean flag = false;
        // Without a network, or with an empty package name, the check returns false and counts as
        // a miss.
        if (!TextUtils.isEmpty(packageName) && NetUtil.isNetworkConnected(mContext)) {
            if (startTime == 0) {
                startTime = System.currentTimeMillis();
            }
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                // The three branches are for API levels above 21, exactly 21, and below 21.
                flag = BackgroundUtil.queryUsageStats(mContext, packageName);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                flag = getTaskInfosForCheck(mContext, packageName);
            } else {
                String name = getTopActivity();
                // ComponentName.toString() gives "ComponentInfo{pkg/cls}"; cutting between "{" and
                // the last character and splitting on "/" yields for example ["com.example",
                // "com.example.Main"], whose first element is compared with packageName.
                String strings[] = name.substring(name.indexOf("{") + 1, name.length() - 1).split("/");
                if (strings.length >= 2) {
                    Log.e("xinplus", strings[0] + "," + strings[1] + " time:" + startTime + "/" + openTime);
                }
                if (packageName.equals(strings[0])) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    /**
     * 获取当前正在运行的app
     */
    public String getTopActivity() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
        if (runningTaskInfos != null) {
            // Only the single top task is requested, so element 0 is the task in front.
            return runningTaskInfos.get(0).topActivity.toString();
        } else {
            return null;
        }
    }

    /**
     * android 5.0检查
     * 检查单独包名程序是否在运行
     *
     * @param context
     * @param packagename
     */
    public static boolean getTaskInfosForCheck(Context context, String packagename) {
        boolean flag = false;
        // Matches process names exactly, so a process whose name only begins with the package name
        // does not count.
        List<AndroidAppProcess> processInfos = ProcessManager.getRunningAppProcesses();
        for (AndroidAppProcess process : processInfos) {
            String packname = process.name;
            if (packagename.equals(packname)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 获得正在运行中的应用程序的信息
     *
     * @param context
     */
    public static List<TaskInfo> getTaskInfos(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        PackageManager pm = context.getPackageManager();
        List<AndroidAppProcess> processInfos = ProcessManager.getRunningAppProcesses();
        List<TaskInfo> taskinfos = new ArrayList<TaskInfo>();
        for (AndroidAppProcess process : processInfos) {
            TaskInfo taskinfo = new TaskInfo();
            String packname = process.name;
            taskinfo.setPackname(packname);
            // getTotalPrivateDirty is in kilobytes; for example 2048 × 1024 gives 2097152 bytes.
            long memsize = am.getProcessMemoryInfo(new int[]{process.pid})[0].getTotalPrivateDirty() * 1024L;
            taskinfo.setMemsize(memsize);
            try {
                ApplicationInfo appInfo = pm.getApplicationInfo(packname, 0);
                Drawable appicon = appInfo.loadIcon(pm);
                taskinfo.setIcon(appicon);
                String name = appInfo.loadLabel(pm).toString();
                taskinfo.setName(name);
                // A cleared FLAG_SYSTEM marks an installed user app; otherwise it counts as a
                // system task.
                if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    taskinfo.setUserTask(true);
                } else {
                    taskinfo.setUserTask(false);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Process names that are not installed package names get their raw name and a stub
                // icon, and userTask is left unset.
                e.printStackTrace();
                taskinfo.setName(packname);
                Drawable appicon = context.getResources().getDrawable(R.drawable.ic_stub);
                taskinfo.setIcon(appicon);
            }
            if (taskinfo != null) {
                taskinfos.add(taskinfo);
            }
        }
        return taskinfos;
    }

    @Override
    public void onDestroy() {
        // Pending checks are removed so the handler sends no broadcast after the service is gone,
        // and stopForeground(true) also removes the notification.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        stopForeground(true);
        super.onDestroy();
    }
}
