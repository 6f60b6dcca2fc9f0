/*
 * Plain holder, filled through setters, for one running app. It stores the package name, label,
 * icon, memory use in bytes and whether a user installed it. It does no JSON parsing and does not
 * extend BaseObject.
 */
package com.galrobex.app.bean;

import android.graphics.drawable.Drawable;

/**
 * 正在运行的应用程序的信息
 */
public class TaskInfo {
    private String packname;
    private String name;
    /**
     * The object holds a Drawable, so any TaskInfo still referenced keeps its icon in memory.
     */
    private Drawable icon;
    private long memsize;// 内存占用，字节
    private boolean userTask;// 用户安装的应用

    public String getPackname() {
        return packname;
    }

    public void setPackname(String packname) {
        this.packname = packname;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public long getMemsize() {
        return memsize;
    }

    public void setMemsize(long memsize) {
        this.memsize = memsize;
    }

    public boolean isUserTask() {
        return userTask;
    }

    public void setUserTask(boolean userTask) {
        this.userTask = userTask;
    }
}
