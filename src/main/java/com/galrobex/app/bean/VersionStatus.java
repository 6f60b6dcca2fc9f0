/*
 * Answer to the update check: an int status, the download address and the notes, read from
 * "status", "address" and "plu". A missing status reads as 0, which means no update.
 */
package com.galrobex.app.bean;

import org.json.JSONObject;

/**
 * 版本更新状态：0 不用更新，1 提示更新，2 强制更新
 */
public class VersionStatus extends BaseObject {
    private int status;
    private String address;// 新版本APK的地址
    private String plu;// 更新说明

    @Override
    protected void parse(JSONObject obj) {
        this.status = obj.optInt("status");
        this.address = obj.optString("address");
        this.plu = obj.optString("plu");
    }

    public int getStatus() {
        return status;
    }

    public String getAddress() {
        return address;
    }

    public String getPlu() {
        return plu;
    }
}
