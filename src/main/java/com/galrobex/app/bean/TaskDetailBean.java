/*
 * Task detail answer from the server. It holds a main stage, a sub stage and a third stage, each
 * with its own tips, duration, reward and status, plus shared fields such as the download URL,
 * package name and task type. parse copies each JSON key into one field: strings use optString and
 * numbers use optInt, so a missing key gives an empty string or zero. Only the main status and the
 * download flag have setters, so callers can change those two after parsing.
 */
package com.galrobex.app.bean;

import org.json.JSONObject;

/**
 * 任务详情：主任务、副任务、第三任务
 */
public class TaskDetailBean extends BaseObject {
    /**
     * Fixes the stream version of this bean, which is Serializable through BaseObject, so
     * compatible field changes can still read older serialized copies.
     */
    private static final long serialVersionUID = 1L;

    private String gid;
    private String title;
    private String icon;
    private String note;// 任务说明，含[复制]《链接》{高亮}标签
    private String tips;
    private String priceTip;
    private String btnTip;
    private String maintitle;
    private String price;// 主任务金额，分
    private int mainmills;// 主任务体验时长，秒
    private String mainstatus;// -1未做 0已领取 1审核中 2未通过
    private String subtips;
    private int submills;
    private int submoney;
    private String substatus;
    private String thirdtips;
    private int thirdmills;
    private int thirdmoney;
    private String thirdstatus;
    private String fileurl;
    private String pkgname;
    private int tasktype;// 0应用模拟 1应用体验 2浏览 3分享 4定位签到
    private int isdownload;

    @Override
    protected void parse(JSONObject obj) {
        this.gid = obj.optString("gid");
        this.title = obj.optString("title");
        this.icon = obj.optString("icon");
        this.note = obj.optString("note");
        this.tips = obj.optString("tips");
        // The JSON keys are all lower case, so "pricetip" and "btntip" map onto the camel-case
        // fields.
        this.priceTip = obj.optString("pricetip");
        this.btnTip = obj.optString("btntip");
        this.maintitle = obj.optString("maintitle");
        // The main amount stays a string, while the sub and third rewards are parsed as ints.
        this.price = obj.optString("price");
        // optInt also accepts numeric strings and gives 0 for a missing or non-numeric value.
        this.mainmills = obj.optInt("mainmills");
        // Kept as the raw string, so callers compare it with "-1", "0" and so on. A missing key
        // gives an empty string that matches none of them.
        this.mainstatus = obj.optString("mainstatus");
        this.subtips = obj.optString("subtips");
        this.submills = obj.optInt("submills");
        this.submoney = obj.optInt("submoney");
        this.substatus = obj.optString("substatus");
        this.thirdtips = obj.optString("thirdtips");
        this.thirdmills = obj.optInt("thirdmills");
        this.thirdmoney = obj.optInt("thirdmoney");
        this.thirdstatus = obj.optString("thirdstatus");
        this.fileurl = obj.optString("fileurl");
        this.pkgname = obj.optString("pkgname");
        this.tasktype = obj.optInt("tasktype");
        this.isdownload = obj.optInt("isdownload");
    }

    public String getGid() {
        return gid;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public String getNote() {
        return note;
    }

    public String getTips() {
        return tips;
    }

    public String getPriceTip() {
        return priceTip;
    }

    public String getBtnTip() {
        return btnTip;
    }

    public String getMaintitle() {
        return maintitle;
    }

    public String getPrice() {
        return price;
    }

    public int getMainmills() {
        return mainmills;
    }

    public String getMainstatus() {
        return mainstatus;
    }

    public void setMainstatus(String mainstatus) {
        this.mainstatus = mainstatus;
    }

    public String getSubtips() {
        return subtips;
    }

    public int getSubmills() {
        return submills;
    }

    public int getSubmoney() {
        return submoney;
    }

    public String getSubstatus() {
        return substatus;
    }

    public String getThirdtips() {
        return thirdtips;
    }

    public int getThirdmills() {
        return thirdmills;
    }

    public int getThirdmoney() {
        return thirdmoney;
    }

    public String getThirdstatus() {
        return thirdstatus;
    }

    public String getFileurl() {
        return fileurl;
    }

    public String getPkgname() {
        return pkgname;
    }

    public int getTasktype() {
        return tasktype;
    }

    public int getIsdownload() {
        return isdownload;
    }

    public void setIsdownload(int isdownload) {
        this.isdownload = isdownload;
    }
}
