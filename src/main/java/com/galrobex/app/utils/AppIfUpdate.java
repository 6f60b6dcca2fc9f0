/*
 * Asks a server whether a newer build exists by sending the installed version code and name, then
 * acts on the returned status: 0 does nothing, 1 shows a dialog with the release notes, and 2
 * starts APKTOupdateDownService at once. The success callback stores the download address and
 * notes in fields, and the dialog reads them later, so showUpdateDialog only has data after
 * onSuccess has run.
 */
package com.galrobex.app.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.galrobex.app.R;
import com.galrobex.app.bean.VersionStatus;
import com.galrobex.app.net.HttpRequest;
import com.galrobex.app.net.ResponseXListener;

/**
 * 通过URL访问服务器是否更新Update
 */
public class AppIfUpdate {
    public Context _context;
    /**
     * Download address from the last server reply; sent as the "address" extra to the download
     * service.
     */
    String address;
    /**
     * Text from the last server reply; shown as the dialog message and sent as the "plu" extra.
     */
    String plu;

    public AppIfUpdate(Context context) {
        this._context = context;
    }

    /**
     * Reads the version code of the hard-coded package "com.galrobex.app", not of the context's
     * own package. It returns -1 if that package is not found, and -1 is then what gets sent to
     * the server.
     */
    public int getVerCode() {
        int verCode = -1;
        try {
            verCode = _context.getPackageManager().getPackageInfo("com.galrobex.app", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verCode;
    }


    /**
     * Returns an empty string when the package "com.galrobex.app" is not found.
     */
    public String getVerName() {
        String verName = "";
        try {
            verName = _context.getPackageManager().getPackageInfo("com.galrobex.app", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    /**
     * 通过HTTP请求是否更新
     */
    public void appIfUpdatebyURL() {
        // Both version values are read before the request is sent, so a missing package reports -1
        // and an empty name.
        HttpRequest.getStatusToUpdate(getVerCode(), getVerName(), new ResponseXListener<VersionStatus>() {

            @Override
            public void onSuccess(VersionStatus t) {
                address = t.getAddress();
                plu = t.getPlu();
                // Any status other than 0, 1 or 2 falls through all branches and nothing happens.
                if (t.getStatus() == 0) {
//                    不用更新
                } else if (t.getStatus() == 1) {
//                    提示更新
                    showUpdateDialog();
                } else if (t.getStatus() == 2) {
//                    强制更新
                    Intent updateIntent = new Intent(_context, APKTOupdateDownService.class);
                    // The forced path starts the download without asking and, unlike the dialog
                    // path, adds no "plu" extra.
                    updateIntent.putExtra("app_name", _context.getResources().getString(R.string.application_name));
                    updateIntent.putExtra("address", address);
                    _context.startService(updateIntent);
                }
            }

            // Failures and errors are dropped with no retry and no message to the user.
            @Override
            public void onFail(VersionStatus tResponseFail) {
            }

            @Override
            public void onError(VersionStatus t) {
            }
        });
    }

    /**
     * 更新操作，提示有新版本
     */
    private void showUpdateDialog() {
        new AlertDialog.Builder(_context)
                .setMessage(plu)
                .setTitle("发现新版本")
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    // Reads address and plu when the button is clicked, so a newer reply that
                    // arrives before the click decides what is downloaded.
                    public void onClick(DialogInterface dialog, int whichButton) {
//                        启动下载更新的服务
                        Intent updateIntent = new Intent(_context, APKTOupdateDownService.class);
                        updateIntent.putExtra("app_name", _context.getResources().getString(R.string.application_name));
                        updateIntent.putExtra("address", address);
                        updateIntent.putExtra("plu", plu);
                        _context.startService(updateIntent);
                    }
                })
                .setNegativeButton("暂不更新", null)
                .show();
    }
}
