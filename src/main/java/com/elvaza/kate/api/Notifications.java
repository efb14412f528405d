/*
 * Parses a notifications response into its items plus the users and groups they refer to; the
 * empty lists set on the fields are replaced by whatever the parsers return.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifications implements java.io.Serializable {
    public ArrayList<Notification> notifications = new ArrayList<>();
    public ArrayList<User> profiles = new ArrayList<>();
    public ArrayList<Group> groups = new ArrayList<>();

    public static Notifications parse(JSONObject o) throws JSONException {
        Notifications n = new Notifications();
        n.notifications = Json.list(o.optJSONArray("items"), Notification::parse);
        n.profiles = User.parseUsers(o.optJSONArray("profiles"));
        n.groups = Group.parseGroups(o.optJSONArray("groups"));
        return n;
    }
}
