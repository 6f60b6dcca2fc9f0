/*
 * Server answer carrying a user list. parse builds one User from each entry of the "users" array
 * and fills it through parseJson.
 */
package com.galrobex.app.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 好友列表
 */
public class FriendStatus extends BaseObject {
    private List<User> users = new ArrayList<User>();

    @Override
    protected void parse(JSONObject obj) {
        JSONArray array = obj.optJSONArray("users");
        // A missing "users" key leaves the list empty instead of failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            User user = new User();
            user.parseJson(array.optJSONObject(i));
            // Entries are appended, so parsing into the same object twice duplicates them.
            users.add(user);
        }
    }

    public List<User> getUsers() {
        return users;
    }
}
