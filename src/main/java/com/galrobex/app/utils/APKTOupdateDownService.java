/*
 * Downloads an APK from the "address" extra on a worker thread and saves it in the public
 * Downloads folder as app_name plus ".apk". Then, on the main thread, it hands the file to the
 * package installer. onStartCommand reads the extras and the thread copies the stream and records
 * whether it succeeded. A Runnable posted through mHandler opens the installer only when the copy
 * finished, then stops this start.
 */
package com.galrobex.app.utils;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载新版本的APK（address），下载完成后交给安装程序
 */
public class APKTOupdateDownService extends Service {
    /**
     * Created along with the service, so it is bound to the main thread; Runnables posted from the
     * download thread run there.
     */
    private Handler mHandler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final String appName = intent.getStringExtra("app_name");
        final String address = intent.getStringExtra("address");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        appName + ".apk");
                // Set to true only when both the copy and the close succeed; it is then copied to
                // a final local so the posted Runnable can read it.
                boolean done = false;
                try {
                    apk.getParentFile().mkdirs();
                    OutputStream out = new FileOutputStream(apk);
                    FileUtils.copy(new URL(address).openStream(), out);
                    out.close();
                    done = true;
                } catch (Exception e) {
                    Log.e("xinplus", "update download failed: " + e);
                }
                final boolean downloaded = done;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (downloaded) {
                            Intent install = new Intent(Intent.ACTION_VIEW);
                            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                            startActivity(install);
                        }
                        // Runs whether or not the download worked; stopSelf with startId stops the
                        // service only if no later start has arrived.
                        stopSelf(startId);
                    }
                });
            }
        }).start();
        // If the process is killed, the service is not restarted to redo this download.
        return START_NOT_STICKY;
    }
}
