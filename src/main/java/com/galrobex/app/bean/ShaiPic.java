/*
 * One shared picture from the server: its image URL and its text. Both are read with optString, so
 * a missing key gives an empty string.
 */
package com.galrobex.app.bean;

import org.json.JSONObject;

/**
 * 一张晒图
 */
public class ShaiPic extends BaseObject {
    private String url;
    private String content;

    @Override
    protected void parse(JSONObject obj) {
        this.url = obj.optString("url");
        this.content = obj.optString("content");
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }
}
