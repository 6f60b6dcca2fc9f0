package com.galrobex.app.bean;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Base of every server answer: a code (0 is success) and a message, then the bean's own fields.
 */
public class BaseObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private int errorCode;
    private String errorMsg;

    /**
     * Reads the bean's own fields; a bean with fields overrides it.
     */
    protected void parse(JSONObject obj) {
    }

    /**
     * Fills any bean from the server's JSON: "code" and "msg", then parse().
     */
    public final void parseJson(JSONObject obj) {
        this.errorCode = obj.optInt("code");
        this.errorMsg = obj.optString("msg");
        parse(obj);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
