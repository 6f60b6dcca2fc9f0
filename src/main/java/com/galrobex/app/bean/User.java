/*
 * A user as the server returns it: a numeric uid, which is 0 when absent, and the name stored
 * under the key "username".
 */
package com.galrobex.app.bean;

import org.json.JSONObject;

/**
 * 用户
 */
public class User extends BaseObject {
    private int uid;
    private String userName;

    @Override
    protected void parse(JSONObject obj) {
        this.uid = obj.optInt("uid");
        this.userName = obj.optString("username");
    }

    public int getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }
}
