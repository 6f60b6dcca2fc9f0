/*
 * Server answer whose only own field is the invite string. optString makes it empty when the key
 * is absent.
 */
package com.galrobex.app.bean;

import org.json.JSONObject;

/**
 * 积分信息，含邀请码
 */
public class Integral extends BaseObject {
    private String invite;

    @Override
    protected void parse(JSONObject obj) {
        this.invite = obj.optString("invite");
    }

    public String getInvite() {
        return invite;
    }
}
