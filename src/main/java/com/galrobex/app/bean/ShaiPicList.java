/*
 * Server answer carrying a picture list. parse builds one ShaiPic from each entry of the "pics"
 * array.
 */
package com.galrobex.app.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户的晒图列表
 */
public class ShaiPicList extends BaseObject {
    private List<ShaiPic> pics = new ArrayList<ShaiPic>();

    @Override
    protected void parse(JSONObject obj) {
        JSONArray array = obj.optJSONArray("pics");
        // A missing "pics" key leaves the list empty, which ShaiListAdapter then reports as zero
        // pictures.
        for (int i = 0; array != null && i < array.length(); i++) {
            ShaiPic pic = new ShaiPic();
            pic.parseJson(array.optJSONObject(i));
            // Entries are appended, so parsing into the same object twice duplicates them.
            pics.add(pic);
        }
    }

    public List<ShaiPic> getPics() {
        return pics;
    }
}
