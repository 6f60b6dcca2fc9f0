/*
 * Holds one welfare money-type entry read from JSON. parse copies seven string fields from a
 * JSONObject by fixed keys, the getter and setter pairs then read or replace each field on its
 * own, and toString prints all seven for logging. None of the methods checks the values it stores.
 */
package com.galrobex.app.bean;

import org.json.JSONObject;

/**
 * 理财类型
 */
public class WelfareMoneyDetail extends BaseObject{
    @Override
    protected void parse(JSONObject obj) {
        // When a key is missing, optString yields an empty string instead of null, so every field
        // filled here is non-null for absent keys.
        this.moneytypeiconurl = obj.optString("moneytypeiconurl"); // 类型的图标
        this.moneytypename = obj.optString("moneytypename");// 类型的名字
        this.moneytypedes = obj.optString("moneytypedes");// 理财类型的描述
        this.moneytypebtn = obj.optString("moneytypebtn");// 理财类型详情页面的按钮内容
        // The id is kept as text, so a numeric JSON value comes back in string form, for example 7
        // becomes "7".
        this.moneytypeid = obj.optString("moneytypeid");// 福利金额的id
        this.moneytypestatustip = obj.optString("moneytypestatustip");//福利的状态，“已领取”“下次再领取”
        this.moneytypecategory = obj.optString("moneytypecategory");//福利的按钮的状态
    }

    /**
     * 类型的图标
     */
    private String moneytypeiconurl;
    /**
     * 类型的名字
     */
    private String moneytypename;
    /**
     * 理财类型的描述
     */
    private String moneytypedes;
    /**
     * 理财类型详情页面的按钮内容
     */
    private String moneytypebtn;
    /**
     * 福利金额的id
     */
    private String moneytypeid;

    /**
     * 福利的按钮的状态
     */
    private String moneytypecategory;
    
    /**
     * 福利的状态，“已领取”“下次再领取”
     */
    private String moneytypestatustip;

    /**
     * Each getter returns null until parse or the matching setter has run on this object.
     */
    public String getMoneytypeiconurl() {
        return moneytypeiconurl;
    }

    /**
     * Setters store whatever they get, including null or an empty string, with no checks.
     */
    public void setMoneytypeiconurl(String moneytypeiconurl) {
        this.moneytypeiconurl = moneytypeiconurl;
    }

    public String getMoneytypename() {
        return moneytypename;
    }

    public void setMoneytypename(String moneytypename) {
        this.moneytypename = moneytypename;
    }

    public String getMoneytypedes() {
        return moneytypedes;
    }

    public void setMoneytypedes(String moneytypedes) {
        this.moneytypedes = moneytypedes;
    }

    public String getMoneytypebtn() {
        return moneytypebtn;
    }

    public void setMoneytypebtn(String moneytypebtn) {
        this.moneytypebtn = moneytypebtn;
    }

    public String getMoneytypeid() {
        return moneytypeid;
    }

    public void setMoneytypeid(String moneytypeid) {
        this.moneytypeid = moneytypeid;
    }

    public String getMoneytypecategory() {
        return moneytypecategory;
    }

    public void setMoneytypecategory(String moneytypecategory) {
        this.moneytypecategory = moneytypecategory;
    }

    public String getMoneytypestatustip() {
        return moneytypestatustip;
    }

    public void setMoneytypestatustip(String moneytypestatustip) {
        this.moneytypestatustip = moneytypestatustip;
    }

    @Override
    public String toString() {
        // Fields print in declaration order, with category before statustip, unlike the order in
        // parse; a null field prints as the word null inside the quotes.
        return "WelfareMoneyDetail{" +
                "moneytypeiconurl='" + moneytypeiconurl + '\'' +
                ", moneytypename='" + moneytypename + '\'' +
                ", moneytypedes='" + moneytypedes + '\'' +
                ", moneytypebtn='" + moneytypebtn + '\'' +
                ", moneytypeid='" + moneytypeid + '\'' +
                ", moneytypecategory='" + moneytypecategory + '\'' +
                ", moneytypestatustip='" + moneytypestatustip + '\'' +
                '}';
    }
}
