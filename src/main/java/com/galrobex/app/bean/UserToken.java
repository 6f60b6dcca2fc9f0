/*
 * Server answer carrying a fresh token string, read from the "token" key.
 */
package com.galrobex.app.bean;

import org.json.JSONObject;

/**
 * 服务器换发的token
 */
public class UserToken extends BaseObject {
    private String token;

    @Override
    protected void parse(JSONObject obj) {
        this.token = obj.optString("token");
    }

    public String getToken() {
        return token;
    }
}
