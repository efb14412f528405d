/*
 * Turns a chat-members response into a list of ChatMember entries, each wrapping either a User or
 * a Group. Profiles and groups are parsed first, then each entry of the "items" array is matched
 * against them in order, with negative member ids meaning groups. Matched entries get invited_by
 * and is_admin copied in. Items with no matching profile are left out of the result.
 */
package com.elvaza.kate.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatMember {
    /**
     * Exactly one of user and group is set, depending on which constructor was used.
     */
    public User user;
    public Group group;

    public ChatMember (User user) {
        this.user=user;
        this.group=null;
    }

    public ChatMember (Group group) {
        this.user=null;
        this.group=group;
    }

    public static ArrayList parse(JSONObject json) {
        try{
            JSONArray jitems = json.getJSONArray("items");
            JSONArray jarr_users = json.optJSONArray("profiles");
            JSONArray jarr_groups = json.optJSONArray("groups");
            ArrayList<User> users = User.parseUsers(jarr_users);
            // A missing groups array gives an empty list, so group items then find no match and
            // are dropped.
            ArrayList<Group> groups = jarr_groups != null ? Group.parseGroups(jarr_groups) : new ArrayList<>();
            ArrayList<ChatMember> members = new ArrayList<ChatMember>();

            for(int i=0;i<jitems.length();++i){
                long mid = ((JSONObject) jitems.get(i)).getLong("member_id");
                long invited_by = ((JSONObject) jitems.get(i)).optLong("invited_by");
                boolean is_admin = ((JSONObject) jitems.get(i)).optBoolean("is_admin", false);
                // Example: member_id -77 is looked up as the group with gid 77.
                if(mid < 0) { // Group
                    Group group = takeGroup(-mid, groups);
                    if (group !=null){
                        group.invited_by = invited_by;
                        group.is_admin = is_admin;
                        members.add(new ChatMember(group));
                    }
                } else {
                    User user = takeUser(mid, users);
                    if (user !=null){
                        user.invited_by = invited_by;
                        user.is_admin = is_admin;
                        members.add(new ChatMember(user));
                    }
                }
            }
            return members;
        }catch (Throwable ex) {
            // JSON errors, such as a missing items array or member_id, reach the caller unwrapped.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Removes the match from the list, so each parsed profile is used at most once; a repeated
     * member id finds nothing the second time and is skipped. Returns null when no gid matches.
     */
    private static Group takeGroup(long gid, ArrayList<Group> all_groups){
        Group group = null;
        for (int i=0; i<all_groups.size(); i++){
            if (all_groups.get(i).gid == gid){
                group = all_groups.get(i);
                all_groups.remove(group);
                break;
            }
        }

        return group;
    }

    /**
     * Works like takeGroup but matches users on uid.
     */
    private static User takeUser(long uid, ArrayList<User> all_users){
        User user = null;
        for (int i=0; i<all_users.size(); i++){
            if (all_users.get(i).uid == uid){
                user = all_users.get(i);
                all_users.remove(user);
                break;
            }
        }

        return user;
    }

    // Rethrows the original exception unwrapped, even if it is checked
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T) ex;
    }
}
