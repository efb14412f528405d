// Stand-in for the network's API methods: every /method/<name> the app's Api calls, worked out on the Data store.
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static standin.Data.*;

@SuppressWarnings({"unchecked", "rawtypes"})
final class Methods {
    /** section: {comment type, kind, item id parameter} */
    static final Map<String, String[]> SEC = Map.of("wall", new String[]{"post", "posts", "post_id"}, "photos", new String[]{"photo", "photos", "photo_id"},
            "video", new String[]{"video", "videos", "video_id"}, "notes", new String[]{"note", "notes", "note_id"},
            "board", new String[]{"topic", "topics", "topic_id"}, "market", new String[]{"market", "market", "item_id"});
    static final Map<String, String> KIND = Map.of("photo", "photos", "video", "videos", "audio", "audios", "doc", "docs", "wall", "posts",
            "poll", "polls", "note", "notes", "market", "market", "story", "stories", "album", "albums");
    static final Set<String> FLAT = Set.of("users", "groups", "messages", "chats", "notifications", "gifts", "countries", "cities", "products");
    /** method: kind, id parameter, then "-" (delete), "=field:value" (set) or "param:field" (copy a parameter) */
    static final Map<String, String> EDIT = new HashMap<>();

    static {
        for (String s : new String[]{"wall.delete posts post_id -", "photos.delete photos photo_id -", "video.delete videos video_id -",
                "docs.delete docs doc_id -", "notes.delete notes note_id -", "market.delete market item_id -", "stories.delete stories story_id -",
                "board.deleteTopic topics topic_id -", "photos.deleteAlbum albums album_id -", "video.deleteAlbum video_albums album_id -",
                "audio.deleteAlbum playlists album_id -", "market.deleteAlbum market_albums album_id -", "groups.deleteLink links link_id -",
                "wall.pin posts post_id =is_pinned:1", "wall.unpin posts post_id =is_pinned:0", "wall.closeComments posts post_id =_closed:1",
                "wall.openComments posts post_id =_closed:0", "board.closeTopic topics topic_id =is_closed:1", "board.openTopic topics topic_id =is_closed:0",
                "board.fixTopic topics topic_id =is_fixed:1", "board.unfixTopic topics topic_id =is_fixed:0", "board.editTopic topics topic_id title",
                "photos.edit photos photo_id caption:text", "video.edit videos video_id name:title desc:description", "docs.edit docs doc_id title tags",
                "audio.edit audios audio_id artist title genre_id text:_lyrics", "photos.editAlbum albums album_id title description",
                "video.editAlbum video_albums album_id title", "audio.editAlbum playlists album_id title", "market.editAlbum market_albums album_id title",
                "groups.editLink links link_id text:name"})
            EDIT.put(s.substring(0, s.indexOf(' ')), s.substring(s.indexOf(' ') + 1));
    }

    final Data d;
    final Map<String, String> p;
    final long me;

    Methods(Data d, Map<String, String> p, long me) { this.d = d; this.p = p; this.me = me; }

    static Object call(Data d, String method, Map<String, String> p) {
        Long me = d.tokens.get(String.valueOf(p.get("access_token")));
        if (me == null) throw err(5, "User authorization failed: invalid access_token.");
        if (d.deactivated.contains(p.get("access_token"))) throw err(5, "User authorization failed: user is deactivated.");
        if (d.checks.containsKey(p.get("access_token"))) {
            Err e = err(17, "Validation required: please open redirect_uri in browser");
            e.extra.put("redirect_uri", StandIn.url("oauth.example") + "/validate?token=" + p.get("access_token"));
            throw e;
        }
        return new Methods(d, p, me).run(method);
    }

    Object run(String method) {
        String[] m = method.split("\\.", 2);
        String act = m.length < 2 ? "" : m[1];
        Object r = special(m[0], act);
        if (r == null && SEC.containsKey(m[0]) && act.matches("(get|create|edit|delete|report)Comments?"))
            r = comment(SEC.get(m[0]), act);
        if (r == null && EDIT.containsKey(method)) r = edit(EDIT.get(method).split(" "));
        if (r == null) throw err(3, "Unknown method passed");
        return r;
    }

    // parameters

    static Err bad(String k) { return err(100, "One of the parameters specified was missing or invalid: " + k + " is missing or invalid"); }

    String s(String k) { String v = p.get(k); return v == null || v.trim().isEmpty() ? null : v.trim(); }

    String req(String k) { if (s(k) == null) throw bad(k); return s(k); }

    long l(String k) {
        try { return Long.parseLong(req(k)); } catch (NumberFormatException e) { throw bad(k); }
    }

    long l(String k, long def) { return s(k) == null ? def : l(k); }

    Long o(String k) { return s(k) == null ? null : l(k); }

    boolean b(String k) { return "1".equals(s(k)) || "true".equals(s(k)); }

    List<String> ids(String k) {
        List<String> r = new ArrayList<>();
        if (s(k) != null) for (String x : s(k).split(",")) if (!x.trim().isEmpty()) r.add(x.trim());
        return r;
    }

    long owner() { return s("owner_id") != null ? l("owner_id") : s("group_id") != null ? -l("group_id") : me; }

    // objects

    Map get(String kind, long id) { return get(kind, FLAT.contains(kind) ? null : owner(), id); }

    Map get(String kind, Long owner, long id) {
        Map o = d.find(kind, owner, id);
        if (o == null) throw err(100, "One of the parameters specified was missing or invalid: " + kind + " " + (owner == null ? "" : owner + "_") + id + " not found");
        return o;
    }

    Map mine(String kind, Long owner, long id) {
        Map o = get(kind, owner, id);
        if (!d.owns(kind, o, me)) throw denied();
        return o;
    }

    Map user(long id) { return get("users", null, id); }

    Map group(long id) { return get("groups", null, id); }

    Map manage(long gid) {
        Map g = group(gid);
        if (d.level(gid, me) == 0) throw err(15, "Access denied: no access to this community");
        return g;
    }

    List<Map> all(String kind, Predicate<Map> f) {
        List<Map> r = new ArrayList<>();
        for (Map o : d.kind(kind).values()) if (f.test(o)) r.add(o);
        return r;
    }

    List<Map> of(String kind, long owner) { return all(kind, o -> own(o) == owner); }

    List<Map> refs(String kind, String param) {
        List<Map> r = new ArrayList<>();
        for (String x : ids(param)) { Map o = d.ref(kind, x); if (o != null) r.add(o); }
        return r;
    }

    static List<Map> newest(List<Map> l) {
        l.sort(Comparator.comparingLong((Map o) -> n(o.get("date"))).thenComparingLong(o -> id(o)).reversed());
        return l;
    }

    static boolean like(Object text, String q) { return q == null || String.valueOf(text).toLowerCase().contains(q.toLowerCase()); }

    Map add(String kind, Object... kv) {
        Map o = map(kv);
        o.values().removeIf(v -> v == null);
        o.putIfAbsent("date", now());
        return d.normalize(kind, d.put(kind, o));
    }

    void remove(String kind, Map o) { d.kind(kind).remove(key(o)); }

    /** The object as me sees it; users and communities with their counters when the fields ask for them. */
    Map out(String kind, Map o) {
        Map r = d.out(kind, o, me);
        boolean u = kind.equals("users");
        if (!u && !kind.equals("groups")) return r;
        long id = id(o), owner = u ? id : -id;
        if (!u) {
            if (!of("market", owner).isEmpty()) r.put("market", map("enabled", 1));
            for (Map x : of("posts", owner)) if (n(x.get("is_pinned")) == 1) r.put("fixed_post", x.get("id"));
        }
        if (!String.valueOf(s("fields")).contains("counters")) return r;
        Map c = map();
        for (String k : new String[]{"photos", "albums", "videos", "audios", "notes", "docs", "topics", "posts"}) c.put(k, of(k, owner).size());
        if (u) {
            c.put("friends", list(o, "_friends").size());
            c.put("followers", list(o, "_requests").size());
            c.put("groups", all("groups", g -> d.member(id(g), id)).size());
            c.put("gifts", all("gifts", g -> n(g.get("_user")) == id).size());
            c.put("user_photos", all("tags", t -> n(t.get("user_id")) == id).size());
            c.put("mutual_friends", mutual(me, id).size());
        } else c.put("podcasts", all("audios", y -> own(y) == owner && y.containsKey("podcast_info")).size());
        r.put("counters", c);
        return r;
    }

    List<Object> outs(String kind, List<Map> l) {
        List<Object> r = new ArrayList<>();
        for (Map o : l) r.add(out(kind, o));
        return r;
    }

    /** {count, items} of the offset/count window. */
    Map page(String kind, List l) {
        // Offset and count are only clamped to the list, and count has no upper limit, while the
        // network's methods cap count per method.
        int from = (int) Math.min(Math.max(l("offset", 0), 0), l.size()), to = (int) Math.min(l.size(), from + Math.max(l("count", 100), 0));
        List sub = l.subList(from, to);
        return map("count", l.size(), "items", kind == null ? new ArrayList<>(sub) : outs(kind, sub));
    }

    Map ext(Map r) { return b("extended") ? d.extended(r, me) : r; }

    List<Long> friends(long uid) {
        List<Long> r = new ArrayList<>();
        Map u = d.user(uid);
        if (u != null) for (Object f : list(u, "_friends")) r.add(n(f));
        return r;
    }

    List<Long> mutual(long a, long b) { List<Long> r = friends(a); r.retainAll(friends(b)); return r; }

    List<Map> users(List ids) {
        List<Map> r = new ArrayList<>();
        for (Object id : ids) { Map u = d.user(n(id)); if (u != null) r.add(u); }
        return r;
    }

    List atts(String k) {
        List r = new ArrayList();
        for (String a : ids(k)) {
            if (a.startsWith("http")) { r.add(map("type", "link", "link", map("url", a, "title", a))); continue; }
            Matcher m = Pattern.compile("([a-z_]+?)(-?\\d+_\\d+)(_\\w+)?").matcher(a);
            Map o = m.matches() && KIND.containsKey(m.group(1)) ? d.ref(KIND.get(m.group(1)), m.group(2)) : null;
            if (o == null) throw bad(k);
            String t = m.group(1).equals("doc") && n(o.get("type")) == 5 ? "audio_message" : m.group(1); // a doc saved as a voice message
            r.add(map("type", t, t, out(KIND.get(m.group(1)), o)));
        }
        return r;
    }

    Map sticker(long id) {
        for (Map pr : all("products", x -> true))
            if (pr.get("stickers") instanceof Map && has(list((Map) pr.get("stickers"), "sticker_ids"), id)) {
                List img = new ArrayList();
                for (int w : new int[]{64, 128, 256}) img.add(map("url", StandIn.url("mirror.example") + "/sticker/" + id + "-" + w + ".png", "width", w, "height", w));
                return map("type", "sticker", "sticker", map("sticker_id", id, "product_id", pr.get("id"), "images", img));
            }
        throw bad("sticker_id");
    }

    /** A notification for the user who owns what me acted on. */
    void notify(long owner, String type, Map parent, Object feedback) {
        if (owner > 0 && owner != me) add("notifications", "_user", owner, "type", type, "parent", parent == null ? null : new LinkedHashMap(parent), "feedback", feedback);
    }

    // generic handlers

    Object edit(String[] w) {
        String kind = w[0];
        Map o = mine(kind, owner(), l(w[1]));
        for (int i = 2; i < w.length; i++) {
            String[] f = w[i].split(":");
            if (w[i].equals("-")) remove(kind, o);
            else if (f[0].startsWith("=")) {
                if (f[0].equals("=is_pinned")) for (Map x : of(kind, own(o))) x.remove("is_pinned");
                o.put(f[0].substring(1), Long.parseLong(f[1]));
            } else if (s(f[0]) != null) o.put(f[f.length - 1], s(f[0]));
        }
        return 1;
    }

    List<Map> thread(String type, long owner, long item) {
        List<Map> l = all("comments", c -> type.equals(c.get("type")) && own(c) == owner && n(c.get("_item")) == item);
        l.sort(Comparator.comparingLong(c -> id(c)));
        return l;
    }

    Object comment(String[] t, String act) {
        long owner = owner();
        if (act.equals("getComments")) {
            Map item = get(t[1], owner, l(t[2]));
            d.visible(owner, me);
            List<Map> l = thread(t[0], owner, id(item));
            if (s("comment_id") != null) l.removeIf(c -> n(c.get("reply_to_comment")) != l("comment_id"));
            if ("desc".equals(s("sort")) || "1".equals(s("sort"))) Collections.reverse(l);
            if (s("start_comment_id") != null)
                for (int i = 0; i < l.size(); i++) if (id(l.get(i)) == l("start_comment_id")) p.put("offset", String.valueOf(i));
            Map r = page("comments", l);
            r.put("can_post", n(item.get("_closed")) == 0 && n(item.get("is_closed")) == 0 ? 1 : 0);
            return ext(r);
        }
        if (act.equals("createComment")) {
            Map item = get(t[1], owner, l(t[2]));
            if (n(item.get("_closed")) == 1 || t[0].equals("topic") && n(item.get("is_closed")) == 1) throw err(15, "Access denied: comments are closed");
            String text = s("message");
            List att = atts("attachments");
            if (s("sticker_id") != null) att.add(sticker(l("sticker_id")));
            if (text == null && att.isEmpty()) throw bad("message");
            Long reply = o("reply_to_comment");
            Map to = reply == null ? null : get("comments", owner, reply);
            Map c = add("comments", "owner_id", owner, "type", t[0], "_item", item.get("id"), "text", text == null ? "" : text, "attachments", att,
                    "from_id", b("from_group") && owner < 0 && d.level(-owner, me) > 0 ? owner : me, "reply_to_comment", reply,
                    "reply_to_user", to == null ? null : to.get("from_id"));
            if (t[0].equals("topic")) { item.put("updated", now()); item.put("updated_by", me); }
            notify(owner, "comment_" + t[0], item, c);
            return map("comment_id", c.get("id"), "parents_stack", new ArrayList<>());
        }
        Map c = get("comments", owner, s("comment_id") != null ? l("comment_id") : l(t[2]));
        // A comment report only checks that the comment exists and answers 1, storing nothing,
        // while the network's method files the report.
        if (act.equals("reportComment")) return 1;
        if (!d.owns("comments", c, me)) throw denied();
        if (act.equals("deleteComment")) remove("comments", c);
        else {
            if (s("message") != null) c.put("text", s("message"));
            if (s("attachments") != null) c.put("attachments", atts("attachments"));
        }
        return 1;
    }

    Object likes(String act) {
        String type = req("type"), kind = type.endsWith("comment") ? "comments" : KIND.get(type.equals("post") ? "wall" : type);
        if (kind == null) throw bad("type");
        Map o = get(kind, l("item_id"));
        List lk = list(o, "_likes");
        if (act.equals("add") && !has(lk, me)) {
            lk.add(me);
            notify(n(o.get(kind.equals("comments") ? "from_id" : "owner_id")), "like_" + type, o, map("items", List.of(map("from_id", me))));
        }
        if (act.equals("delete")) lk.removeIf(x -> n(x) == me);
        if (act.equals("add") || act.equals("delete")) return map("likes", lk.size());
        if (!act.equals("getList")) return null;
        List<Long> ids = new ArrayList<>();
        for (Object x : "copies".equals(s("filter")) ? list(o, "_reposts") : lk) if (!b("friends_only") || d.friends(me, n(x))) ids.add(n(x));
        return page(null, ids);
    }

    Object fave(String act) {
        List f = list(d.user(me), "_fave");
        String k;
        switch (act) {
            case "addPost": case "removePost": k = "post:" + key(get("posts", l("id"))); break;
            case "addVideo": case "removeVideo": k = "video:" + key(get("videos", l("id"))); break;
            case "addPage": case "removePage": k = s("user_id") != null ? "user:" + id(user(l("user_id"))) : "group:" + id(group(l("group_id"))); break;
            case "addLink": case "removeLink": k = "link:" + req("link"); break;
            case "get": return "video".equals(s("item_type")) ? wrapped("video", "videos", faved(f, "video", "videos")) : wrapped("post", "posts", faved(f, "post", "posts"));
            case "getPages": return "groups".equals(s("type")) ? wrapped("group", "groups", faved(f, "group", "groups")) : wrapped("user", "users", faved(f, "user", "users"));
            case "getPosts": return page("posts", faved(f, "post", "posts"));
            case "getVideos": return page("videos", faved(f, "video", "videos"));
            case "getPhotos": return page("photos", newest(all("photos", x -> has(list(x, "_likes"), me))));
            case "getLinks":
                List links = new ArrayList();
                for (Object x : f) if (x.toString().startsWith("link:")) { String u = x.toString().substring(5); links.add(0, map("id", u, "url", u, "title", u)); }
                return page(null, links);
            default: return null;
        }
        if (act.startsWith("add")) { if (!has(f, k)) f.add(k); } else f.remove(k);
        return 1;
    }

    List<Map> faved(List f, String type, String kind) {
        List<Map> r = new ArrayList<>();
        for (Object x : f)
            if (x.toString().startsWith(type + ":")) {
                String id = x.toString().substring(type.length() + 1);
                Map o = FLAT.contains(kind) ? d.find(kind, null, n(id)) : d.ref(kind, id);
                if (o != null) r.add(0, o);
            }
        return r;
    }

    Map wrapped(String type, String kind, List<Map> l) {
        Map r = page(kind, l);
        List items = new ArrayList();
        for (Object o : (List) r.get("items")) items.add(map("type", type, type, o));
        r.put("items", items);
        return r;
    }

    Object special(String sec, String act) {
        if (sec.equals("likes")) return likes(act);
        if (sec.equals("fave")) return fave(act);
        if (sec.equals("execute") && act.equals("getLikeUsers")) {
            List all = (List) ((Map) likes("getList")).get("items"), fr = new ArrayList();
            for (Object x : all) if (d.friends(me, n(x))) fr.add(x);
            return List.of(fr, all);
        }
        String m = sec + "." + act;
        Object r = people(m);
        if (r == null) r = messages(m);
        if (r == null) r = wall(m);
        if (r == null) r = photos(m);
        if (r == null) r = groups(m);
        if (r == null) r = media(m);
        return r;
    }

    static void drop(List l, Object v) { l.removeIf(x -> String.valueOf(x).equals(String.valueOf(v))); }

    Map byName(String kind, String key) {
        boolean u = kind.equals("users");
        for (Map o : d.kind(kind).values()) {
            String id = String.valueOf(o.get("id"));
            if (key.equals(id) || key.equals(o.get(u ? "domain" : "screen_name")) || key.equals((u ? "id" : "club") + id) || !u && key.equals("public" + id)) return o;
        }
        return null;
    }

    Map account(long uid) {
        for (Map a : d.accounts()) if (n(a.get("user_id")) == uid) return a;
        throw denied();
    }

    static long id(Object o) { return o instanceof Map ? n(((Map) o).get("id")) : 0; }

    static long own(Map o) { return n(o.get("owner_id")); }

    static long from(Map o) { return n(o.get("from_id")); }

    static boolean unread(Map o) { return Boolean.TRUE.equals(o.get("_unread")); }

    static Err denied() { return err(15, "Access denied"); }

    String t(String k) { return s(k) == null ? "" : s(k); }

    List<Long> idList(List<Map> l) {
        List<Long> r = new ArrayList<>();
        for (Map o : l) r.add(id(o));
        return r;
    }

    Object people(String m) {
        long uid = l("user_id", me);
        Map mine = d.user(me), u;
        switch (m) {
            case "users.get": case "friends.getProfiles": {
                List<Map> r = new ArrayList<>();
                for (String id : s("user_ids") == null ? List.of(String.valueOf(me)) : ids("user_ids")) {
                    Map x = byName("users", id);
                    if (x == null) throw err(113, "Invalid user id");
                    r.add(x);
                }
                return outs("users", r);
            }
            case "friends.get":
                user(uid);
                d.visible(uid, me);
                List<Long> f = friends(uid);
                if (s("list_id") != null) f.retainAll(list(get("lists", uid, l("list_id")), "_users"));
                return page("users", users(f));
            case "execute.getFriendsByLid": return page("users", users(list(get("lists", uid, l("lid")), "_users")));
            case "friends.getOnline":
                List<Long> on = new ArrayList<>();
                for (long id : friends(id(user(uid)))) if (n(d.user(id).get("online")) == 1) on.add(id);
                return on;
            case "friends.getMutual": return mutual(l("source_uid", me), id(user(l("target_uid"))));
            case "friends.add":
                u = user(l("user_id"));
                if (uid == me) throw err(174, "Cannot add user himself as friend");
                if (has(list(u, "_banned"), me)) throw err(175, "Cannot add this user to friends as they have put you on their blacklist");
                if (d.friends(me, uid)) return 2;
                if (has(list(mine, "_requests"), uid)) {
                    drop(list(mine, "_requests"), uid);
                    list(mine, "_friends").add(uid);
                    list(u, "_friends").add(me);
                    notify(uid, "friend_accepted", null, map("items", List.of(map("from_id", me))));
                    return 2;
                }
                if (has(list(u, "_requests"), me)) return 4;
                list(u, "_requests").add(me);
                if (s("text") != null) u.put("_request_text_" + me, s("text"));
                return 1;
            case "friends.delete":
                u = user(l("user_id"));
                if (d.friends(me, uid)) {
                    drop(list(mine, "_friends"), uid);
                    drop(list(u, "_friends"), me);
                    list(mine, "_requests").add(uid);
                    return map("success", 1, "friend_deleted", 1);
                }
                if (has(list(u, "_requests"), me)) { drop(list(u, "_requests"), me); return map("success", 1, "out_request_deleted", 1); }
                if (has(list(mine, "_requests"), uid)) { drop(list(mine, "_requests"), uid); return map("success", 1, "in_request_deleted", 1); }
                throw bad("user_id");
            case "friends.getRequests": return page(null, b("out") ? idList(all("users", x -> has(list(x, "_requests"), me))) : new ArrayList<>(list(mine, "_requests")));
            case "friends.getLists": return page("lists", of("lists", uid));
            case "friends.edit":
                user(l("user_id"));
                for (Map x : of("lists", me)) {
                    drop(list(x, "_users"), uid);
                    if (ids("list_ids").contains(String.valueOf(x.get("id")))) list(x, "_users").add(uid);
                }
                return 1;
            case "friends.areFriends":
                List r = new ArrayList();
                for (String id : ids("user_ids")) r.add(map("user_id", n(id), "friend_status", d.out("users", user(n(id)), me).get("friend_status")));
                return r;
            case "friends.getSuggestions":
                Set<Long> sg = new LinkedHashSet<>();
                for (long id : friends(me)) sg.addAll(friends(id));
                sg.remove(me);
                sg.removeAll(friends(me));
                return page("users", users(new ArrayList<>(sg)));
            case "users.getFollowers": return page("users", users(list(user(uid), "_requests")));
            case "users.getSubscriptions":
                user(uid);
                List<Long> us = idList(all("users", x -> has(list(x, "_requests"), uid))), gs = idList(all("groups", g -> d.member(id(g), uid)));
                return map("users", map("count", us.size(), "items", us), "groups", map("count", gs.size(), "items", gs));
            case "users.search": case "execute.searchUsersExtended":
                return page("users", all("users", x -> like(x.get("first_name") + " " + x.get("last_name"), s("q")) && id(x) != me
                        && (s("city") == null || id(x.get("city")) == l("city")) && (s("country") == null || id(x.get("country")) == l("country"))
                        && (s("sex") == null || l("sex") == 0 || n(x.get("sex")) == l("sex")) && (!b("online") || n(x.get("online")) == 1)
                        && (s("group_id") == null || d.member(l("group_id"), id(x)))));
            case "users.report": user(l("user_id")).put("_report_" + me, req("type")); return 1;
            case "execute.checkFakeProfile": return friends(id(user(l("user_id")))).isEmpty() && of("posts", uid).isEmpty() ? 1 : 0;
            case "account.getCounters":
                return map("friends", list(mine, "_requests").size(), "messages", unread().size(),
                        "notifications", all("notifications", x -> n(x.get("_user")) == me && n(x.get("date")) > n(mine.get("_viewed"))).size(),
                        "groups", all("groups", g -> has(list(g, "_invites"), me)).size(),
                        "photos", all("tags", t -> n(t.get("user_id")) == me && n(t.get("_confirmed")) == 0).size());
            case "account.ban": case "account.unban":
                long id = l("owner_id");
                if (id > 0) user(id); else group(-id);
                drop(list(mine, "_banned"), id);
                if (m.endsWith("ban") && !m.endsWith("unban")) list(mine, "_banned").add(id);
                return 1;
            case "account.getBanned":
                Map res = page(null, list(mine, "_banned"));
                List<Map> ps = new ArrayList<>(), gl = new ArrayList<>();
                for (Object x : (List) res.get("items")) if (n(x) > 0) ps.add(user(n(x))); else gl.add(group(-n(x)));
                res.put("profiles", outs("users", ps));
                res.put("groups", outs("groups", gl));
                return res;
            case "account.getProfileInfo":
                Map pi = map();
                for (String k : new String[]{"first_name", "last_name", "maiden_name", "sex", "relation", "bdate", "bdate_visibility", "home_town", "city", "country", "status"})
                    if (mine.get(k) != null) pi.put(k, mine.get(k));
                return pi;
            case "account.saveProfileInfo":
                for (String k : new String[]{"first_name", "last_name", "maiden_name", "screen_name:domain", "home_town", "bdate", "sex#", "relation#", "bdate_visibility#"}) {
                    String[] kk = k.replace("#", "").split(":");
                    if (s(kk[0]) != null) mine.put(kk[kk.length - 1], k.endsWith("#") ? (Object) l(kk[0]) : s(kk[0]));
                }
                if (s("country_id") != null && l("country_id") > 0) mine.put("country", d.out("countries", get("countries", null, l("country_id")), me));
                if (s("city_id") != null && l("city_id") > 0) mine.put("city", d.out("cities", get("cities", null, l("city_id")), me));
                return map("changed", 1);
            case "account.changePassword":
                Map a = account(me);
                if (!String.valueOf(a.get("password")).equals(s("old_password"))) throw err(15, "Access denied: old password is incorrect");
                a.put("password", req("new_password"));
                return map("token", StandIn.issue(d, a));
            case "auth.refreshToken": return map("token", p.get("access_token"));
            case "account.getPrivacySettings": case "account.setPrivacy":
                Map pv = (Map) d.seed.get("privacy"), set = (Map) mine.computeIfAbsent("_privacy", k -> new LinkedHashMap<>());
                List st = new ArrayList();
                for (Object o : (List) pv.get("settings")) {
                    Map x = new LinkedHashMap((Map) o);
                    if (x.get("key").equals(s("key"))) set.put(x.get("key"), req("value"));
                    if (set.containsKey(x.get("key"))) x.put("value", map("category", set.get(x.get("key"))));
                    st.add(x);
                }
                if (m.endsWith("getPrivacySettings")) return map("settings", st, "sections", pv.get("sections"));
                if (!set.containsKey(req("key"))) throw bad("key");
                return map("category", set.get(s("key")));
            case "account.registerDevice": drop(list(mine, "_devices"), req("device_id")); list(mine, "_devices").add(s("device_id")); return 1;
            case "account.unregisterDevice": drop(list(mine, "_devices"), s("device_id")); return 1;
            case "account.setOnline": case "account.setOffline":
                boolean up = m.endsWith("Online");
                mine.put("online", up ? 1 : 0);
                mine.put("last_seen", map("time", now(), "platform", 4));
                for (long fr : friends(me)) d.event(fr, up ? 8 : 9, -me, up ? 4 : 0, now());
                return 1;
            case "status.get":
                u = s("group_id") != null ? group(l("group_id")) : user(uid);
                return map("text", u.getOrDefault("status", ""));
            case "status.set":
                (s("group_id") != null ? manage(l("group_id")) : mine).put("status", t("text"));
                return 1;
            case "utils.getServerTime": return now();
            case "utils.resolveScreenName":
                Map x = byName("users", req("screen_name")), g = byName("groups", s("screen_name"));
                return x != null ? map("type", "user", "object_id", x.get("id")) : g != null ? map("type", "page".equals(g.get("type")) ? "page" : "group", "object_id", g.get("id")) : new ArrayList<>();
            case "pages.get":
                Map pg = d.out("pages", get("pages", l("page_id")), me);
                pg.put("group_id", -owner());
                pg.put("view_url", StandIn.url("mirror.example") + "/page" + owner() + "_" + pg.get("id"));
                return pg;
            // Every country is returned and the codes parameter is ignored, while the network's
            // method returns only the countries with the requested codes.
            case "database.getCountriesByCode": return page("countries", all("countries", c -> true));
            case "database.getCountriesById": return outs("countries", refs("countries", "country_ids"));
            case "database.getCitiesById": return outs("cities", refs("cities", "city_ids"));
            case "database.getCitiesbyCountry": return page("cities", all("cities", c -> n(c.get("_country")) == l("country_id") && like(c.get("title"), s("q"))));
            case "database.getUniversities": return page("universities", all("universities", c -> n(c.get("_country")) == l("country_id", n(c.get("_country"))) && n(c.get("_city")) == l("city_id", n(c.get("_city"))) && like(c.get("title"), s("q"))));
            default: return null;
        }
    }

    // messages

    Map chatIn(long cid) {
        Map c = get("chats", null, cid);
        if (!has(list(c, "users"), me)) throw err(917, "You don't have access to this chat");
        return c;
    }

    boolean admin(Map c) { return n(c.get("admin_id")) == me || has(list(c, "_admins"), me); }

    long peer(Map m) { long to = n(m.get("_to")), from = from(m); return to >= CHAT || from == me ? to : from; }

    /** The users who see message m. */
    Set<Long> members(Map m) {
        Set<Long> r = new LinkedHashSet<>();
        long to = n(m.get("_to"));
        Map c = to >= CHAT ? d.find("chats", null, to - CHAT) : null;
        if (c != null) for (Object x : list(c, "users")) r.add(n(x));
        if (to < CHAT) r.add(from(m));
        if (to > 0 && to < CHAT) r.add(to);
        return r;
    }

    boolean sees(Map m) {
        if (has(list(m, "_deleted_for"), me)) return false;
        long to = n(m.get("_to"));
        Map c = to >= CHAT ? d.find("chats", null, to - CHAT) : null;
        return c != null ? has(list(c, "users"), me) || has(list(c, "_left"), me) || has(list(c, "_kicked"), me) : to == me || from(m) == me;
    }

    /** The messages me sees, newest first. */
    List<Map> msgs(Predicate<Map> f) {
        List<Map> l = all("messages", x -> sees(x) && f.test(x));
        l.sort(Comparator.comparingLong((Map x) -> id(x)).reversed());
        return l;
    }

    Map msg(long id) {
        Map m = d.find("messages", null, id);
        if (m == null || !sees(m)) throw bad("message_id");
        return m;
    }

    /** The peer of the request: a user, a community or a chat me is in. */
    long target() {
        long peer;
        if (s("peer_id") != null) peer = l("peer_id");
        else if (s("chat_id") != null) peer = CHAT + l("chat_id");
        else if (s("user_id") != null) peer = l("user_id");
        else {
            Map u = byName("users", req("domain"));
            if (u == null) throw bad("domain");
            peer = id(u);
        }
        if (peer >= CHAT) chatIn(peer - CHAT);
        else if (peer < 0) group(-peer);
        else user(peer);
        return peer;
    }

    /** The long-poll update (4 new, 5 edited) of message m for each user who sees it. */
    void push(int code, Map m) {
        long from = from(m), to = n(m.get("_to"));
        Map at = map();
        int i = 1;
        for (Object a : list(m, "attachments")) at.put("attach" + i++ + "_type", ((Map) a).get("type"));
        if (!list(m, "_fwd").isEmpty()) at.put("fwd", String.valueOf(list(m, "_fwd").size()));
        if (m.get("_reply") != null) at.put("reply", String.valueOf(m.get("_reply")));
        for (long u : members(m)) {
            int flags = (unread(m) ? 1 : 0) | (from == u ? 2 : 0) | (has(list(m, "_important"), u) ? 8 : 0);
            d.event(u, code, m.get("id"), flags, to >= CHAT || from == u ? to : from, m.get("date"), m.get("text"),
                    map("title", "", "from", String.valueOf(from)), at, n(m.get("_random")), 0, n(m.get("update_time")));
        }
    }

    /** A chat service message (action). */
    Map sys(Map c, String type, Object member, Object text) {
        Map x = add("messages", "from_id", me, "_to", CHAT + id(c), "text", "", "action", map("type", type, "member_id", member, "text", text), "_unread", true);
        push(4, x);
        return x;
    }

    String pinKey(long peer) { return peer >= CHAT ? String.valueOf(peer) : Math.min(me, peer) + "_" + Math.max(me, peer); }

    Map conv(long peer) {
        long in = 0, out = 0;
        int unread = 0;
        List<Map> l = msgs(x -> peer(x) == peer);
        for (Map x : l) {
            boolean o = from(x) == me, u = unread(x);
            if (!o && u) unread++;
            if (!u && o) out = Math.max(out, id(x));
            if (!u && !o) in = Math.max(in, id(x));
        }
        Map c = map("peer", map("id", peer, "type", peer >= CHAT ? "chat" : peer < 0 ? "group" : "user", "local_id", peer >= CHAT ? peer - CHAT : Math.abs(peer)),
                "in_read", in, "out_read", out, "unread_count", unread, "last_message_id", l.isEmpty() ? 0 : l.get(0).get("id"));
        Map ch = peer >= CHAT ? d.find("chats", null, peer - CHAT) : null, pm = d.pins.containsKey(pinKey(peer)) ? d.find("messages", null, d.pins.get(pinKey(peer))) : null;
        if (ch != null) c.put("chat_settings", map("title", ch.get("title"), "owner_id", ch.get("admin_id"), "members_count", list(ch, "users").size(),
                "active_ids", list(ch, "users"), "photo", ch.get("photo_100") == null ? null : map("photo_50", ch.get("photo_100"), "photo_100", ch.get("photo_100"))));
        if (pm != null && sees(pm)) c.put("pinned_message", d.out("messages", pm, me));
        return c;
    }

    /** Peers of the dialogs that have messages me has not read. */
    List<Long> unread() {
        Set<Long> r = new LinkedHashSet<>();
        for (Map x : msgs(x -> from(x) != me && unread(x))) r.add(peer(x));
        return new ArrayList<>(r);
    }

    int clear(long peer) {
        for (Map x : msgs(x -> peer(x) == peer)) list(x, "_deleted_for").add(me);
        return 1;
    }

    Map upload(String token, String... kinds) {
        Map up = d.uploads.get(token);
        if (up == null || n(((Map) up.get("params")).get("user")) != me || !List.of(kinds).contains(up.get("kind"))) throw err(121, "Invalid hash");
        return up;
    }

    Map server(String kind, String... keys) {
        StringBuilder u = new StringBuilder(StandIn.url("api.example") + "/upload/" + kind + "?user=" + me);
        for (String k : keys) if (s(k) != null) u.append('&').append(k).append('=').append(StandIn.enc(s(k)));
        return map("upload_url", u.toString(), "user_id", me);
    }

    Object messages(String m) {
        Map mine = d.user(me), c, x;
        long peer;
        List r = new ArrayList();
        switch (m) {
            case "messages.send":
                peer = target();
                if (peer > 0 && peer < CHAT && has(list(d.user(peer), "_banned"), me)) throw err(900, "Can't send messages for users from blacklist");
                long rid = l("random_id", 0);
                if (rid != 0) for (Map y : msgs(y -> n(y.get("_random")) == rid && from(y) == me)) return y.get("id");
                List att = atts("attachment");
                if (s("sticker_id") != null) att.add(sticker(l("sticker_id")));
                for (String id : ids("forward_messages")) r.add(msg(n(id)).get("id"));
                if (s("message") == null && att.isEmpty() && r.isEmpty() && s("lat") == null) throw bad("message");
                x = add("messages", "from_id", me, "_to", peer, "text", t("message"), "attachments", att, "_fwd", r,
                        "_reply", s("reply_to") == null ? null : msg(l("reply_to")).get("id"), "_unread", true, "_random", rid);
                if (s("lat") != null) x.put("geo", map("type", "point", "coordinates", map("latitude", s("lat"), "longitude", s("long"))));
                push(4, x);
                return x.get("id");
            case "messages.getHistory":
                peer = s("peer_id") != null ? l("peer_id") : l("user_id");
                if (peer >= CHAT) get("chats", null, peer - CHAT); else if (peer < 0) group(-peer); else user(peer);
                List<Map> h = msgs(y -> peer(y) == peer);
                int i = 0;
                if (s("start_message_id") != null) while (i < h.size() && id(h.get(i)) > l("start_message_id")) i++;
                p.put("offset", String.valueOf(i + l("offset", 0)));
                if (b("rev")) Collections.reverse(h);
                return page("messages", h);
            case "messages.getDialogs":
                Set<Long> seen = new LinkedHashSet<>();
                for (Map y : msgs(y -> s("user_id") == null || peer(y) == l("user_id")))
                    if (seen.add(peer(y))) {
                        c = conv(peer(y));
                        if (!b("unread") || n(c.get("unread_count")) > 0) r.add(map("conversation", c, "last_message", d.out("messages", y, me)));
                    }
                Map res = page(null, r);
                res.put("unread_count", unread().size());
                return d.extended(res, me);
            case "messages.getConversationsById":
                for (String id : ids("peer_ids")) r.add(conv(n(id)));
                return ext(map("count", r.size(), "items", r));
            case "messages.getUnreadDialogsCount": return map("count", unread().size());
            case "messages.markAsRead":
                peer = l("peer_id");
                long upto = l("start_message_id", Long.MAX_VALUE), last = 0;
                for (Map y : msgs(y -> peer(y) == peer && from(y) != me && unread(y) && id(y) <= upto)) {
                    y.put("_unread", false);
                    last = Math.max(last, id(y));
                    d.event(me, 3, y.get("id"), 1, peer);
                    d.event(from(y), 7, peer >= CHAT ? peer : me, y.get("id"));
                }
                if (last > 0) d.event(me, 6, peer, last);
                return 1;
            case "messages.delete":
                Map del = map();
                req("message_ids");
                for (String id : ids("message_ids")) {
                    x = msg(n(id));
                    if (b("delete_for_all") && from(x) == me) {
                        remove("messages", x);
                        for (long u : members(x)) d.event(u, 2, x.get("id"), 128);
                    } else {
                        list(x, "_deleted_for").add(me);
                        d.event(me, 2, x.get("id"), 128);
                    }
                    del.put(id, 1);
                }
                return del;
            case "messages.deleteDialog": return clear(s("chat_id") != null ? CHAT + l("chat_id") : s("peer_id") != null ? l("peer_id") : l("user_id"));
            case "execute.deleteDialogs":
                for (String id : ids("user_ids")) clear(n(id));
                for (String id : ids("peer_ids")) clear(n(id));
                return ids("user_ids").size() + ids("peer_ids").size();
            case "messages.edit":
                x = msg(l("message_id"));
                if (from(x) != me) throw err(909, "Can't edit this message");
                if (s("message") != null) x.put("text", s("message"));
                if (s("attachment") != null) x.put("attachments", atts("attachment"));
                x.put("update_time", now());
                push(5, x);
                return 1;
            case "messages.getById":
                for (String id : ids("message_ids")) { x = d.find("messages", null, n(id)); if (x != null && sees(x)) r.add(x); }
                return page("messages", r);
            case "messages.get": return page("messages", msgs(y -> (from(y) == me) == b("out")));
            case "messages.search": return page("messages", msgs(y -> ("*".equals(req("q")) || like(y.get("text"), s("q"))) && (s("peer_id") == null || peer(y) == l("peer_id"))
                    && (s("date") == null || n(y.get("date")) < l("date"))));
            case "messages.getImportantMessages": return map("messages", page("messages", msgs(y -> has(list(y, "_important"), me))));
            case "messages.markAsImportant":
                for (String id : ids("message_ids")) {
                    x = msg(n(id));
                    drop(list(x, "_important"), me);
                    if (b("important")) list(x, "_important").add(me);
                    d.event(me, b("important") ? 2 : 3, x.get("id"), 8, peer(x));
                    r.add(x.get("id"));
                }
                return r;
            case "messages.getLongPollServer": case "audio.subscribeToQueue":
                String key = java.util.UUID.randomUUID().toString().replace("-", "");
                if (m.startsWith("audio")) d.queues.putIfAbsent(p.get("access_token"), -d.seq++);
                d.lpKeys.put(key, m.startsWith("audio") ? d.queues.get(p.get("access_token")) : me);
                return map("key", key, "server", StandIn.url("api.example").substring(8) + "/im", "ts", d.ts);
            case "audio.sendStartEvent": // reaches the account's other devices, each with a token of its own
                for (Map.Entry<String, Long> e : d.queues.entrySet())
                    if (!e.getKey().equals(p.get("access_token")) && Long.valueOf(me).equals(d.tokens.get(e.getKey())))
                        d.event(e.getValue(), "audio_start", req("id"), req("event"));
                return 1;
            case "messages.setActivity":
                peer = l("peer_id");
                for (long u : members(map("_to", peer, "from_id", me))) if (u != me) d.event(u, "audiomessage".equals(s("type")) ? 64 : 63, peer >= CHAT ? peer : me, List.of(me), 1, now());
                return 1;
            case "messages.searchDialogs":
                for (Map u : d.kind("users").values()) {
                    long id = id(u);
                    if (id != me && (d.friends(me, id) || !msgs(y -> peer(y) == id).isEmpty()) && like(u.get("first_name") + " " + u.get("last_name"), s("q"))) {
                        x = out("users", u);
                        x.put("type", "profile");
                        r.add(x);
                    }
                }
                for (Map ch : d.kind("chats").values()) if (has(list(ch, "users"), me) && like(ch.get("title"), s("q"))) r.add(map("type", "chat", "id", ch.get("id"), "title", ch.get("title")));
                for (Map g : d.kind("groups").values())
                    if (d.member(id(g), me) && like(g.get("name"), s("q"))) { x = out("groups", g); x.put("type", "group"); r.add(x); }
                return new ArrayList(r.subList(0, (int) Math.min(r.size(), l("limit", 20))));
            case "messages.allowMessagesFromGroup": case "messages.denyMessagesFromGroup":
                group(l("group_id"));
                drop(list(mine, "_denied_groups"), l("group_id"));
                if (m.contains("deny")) list(mine, "_denied_groups").add(l("group_id"));
                return 1;
            case "messages.getBotButtons":
                for (Map y : msgs(y -> peer(y) == l("peer_id") && y.get("keyboard") != null)) return y.get("keyboard");
                return map("buttons", r);
            case "messages.createChat":
                r.add(me);
                for (String id : ids("user_ids")) if (!has(r, id(user(n(id))))) r.add(n(id));
                c = add("chats", "title", t("title"), "admin_id", me, "users", r);
                sys(c, "chat_create", null, s("title"));
                return c.get("id");
            case "messages.addChatUser":
                c = chatIn(l("chat_id"));
                long add = id(user(l("user_id")));
                if (has(list(c, "users"), add)) return 1;
                list(c, "users").add(add);
                drop(list(c, "_left"), add);
                drop(list(c, "_kicked"), add);
                ((Map) c.computeIfAbsent("_invited", k -> map())).put(String.valueOf(add), me);
                sys(c, "chat_invite_user", add, null);
                return 1;
            case "messages.removeChatUser":
                c = chatIn(l("chat_id"));
                long kick = l("user_id");
                if (kick != me && !admin(c)) throw denied();
                if (!has(list(c, "users"), kick)) throw bad("user_id");
                sys(c, "chat_kick_user", kick, null);
                drop(list(c, "users"), kick);
                list(c, kick == me ? "_left" : "_kicked").add(kick);
                return 1;
            case "messages.editChat":
                c = chatIn(l("chat_id"));
                c.put("title", req("title"));
                sys(c, "chat_title_update", null, s("title"));
                return 1;
            case "messages.getChat":
                c = get("chats", null, l("chat_id"));
                x = d.out("chats", c, me);
                x.put("type", "chat");
                if (has(list(c, "_kicked"), me)) x.put("kicked", 1);
                else if (has(list(c, "_left"), me)) x.put("left", 1);
                else chatIn(l("chat_id"));
                return x;
            case "messages.getConversationMembers":
                c = chatIn(l("peer_id") - CHAT);
                Map inv = (Map) c.getOrDefault("_invited", map());
                for (Object u : list(c, "users"))
                    r.add(map("member_id", n(u), "invited_by", n(inv.getOrDefault(String.valueOf(n(u)), c.get("admin_id"))),
                            "is_owner", n(u) == n(c.get("admin_id")), "is_admin", n(u) == n(c.get("admin_id")) || has(list(c, "_admins"), u)));
                return d.extended(map("count", r.size(), "items", r), me);
            case "messages.setMemberRole":
                c = chatIn(l("peer_id") - CHAT);
                if (n(c.get("admin_id")) != me) throw denied();
                drop(list(c, "_admins"), l("member_id"));
                if ("admin".equals(s("role"))) list(c, "_admins").add(l("member_id"));
                return 1;
            case "messages.getInviteLink":
                c = chatIn(l("peer_id") - CHAT);
                c.putIfAbsent("_link", java.util.UUID.randomUUID().toString().substring(0, 8));
                return map("link", StandIn.url("mirror.example") + "/join/" + c.get("_link"));
            case "messages.getChatPreview": case "messages.joinChatByInviteLink":
                c = null;
                for (Map ch : d.kind("chats").values()) if (req("link").replaceAll(".*/", "").equals(ch.get("_link"))) c = ch;
                if (c == null) throw bad("link");
                if (m.endsWith("Preview")) {
                    Map pv = map("title", c.get("title"), "members_count", list(c, "users").size(), "members", list(c, "users"));
                    if (has(list(c, "users"), me)) pv.put("local_id", c.get("id"));
                    return map("preview", pv, "profiles", outs("users", users(list(c, "users"))));
                }
                if (!has(list(c, "users"), me)) { list(c, "users").add(me); sys(c, "chat_invite_user_by_link", me, null); }
                return map("chat_id", c.get("id"));
            case "messages.setChatPhoto": case "messages.deleteChatPhoto":
                Map up = m.startsWith("messages.set") ? upload(req("file"), "chat") : null;
                c = chatIn(up != null ? n(((Map) up.get("params")).get("chat_id")) : l("chat_id"));
                if (up != null) c.put("photo_100", d.file((String) up.get("name"))); else c.remove("photo_100");
                x = sys(c, up != null ? "chat_photo_update" : "chat_photo_remove", null, null);
                return map("message_id", x.get("id"), "chat", d.out("chats", c, me));
            case "messages.pin": case "messages.unpin":
                peer = l("peer_id");
                x = m.endsWith("unpin") ? null : msg(l("message_id"));
                if (x != null && peer(x) != peer) throw bad("message_id");
                if (x != null) d.pins.put(pinKey(peer), id(x)); else d.pins.remove(pinKey(peer));
                if (peer >= CHAT) sys(chatIn(peer - CHAT), x != null ? "chat_pin_message" : "chat_unpin_message", me, x == null ? null : x.get("text"));
                return x != null ? d.out("messages", x, me) : 1;
            default: return null;
        }
    }

    // wall, news, notifications

    static boolean normal(Map x) { return n(x.get("_archived")) == 0 && !List.of("postpone", "suggest").contains(String.valueOf(x.get("post_type"))); }

    /** May me see the posts of this owner? */
    boolean open(Map x) {
        try { d.visible(own(x), me); return true; } catch (Err e) { return false; }
    }

    boolean dated(Map x) { return n(x.get("date")) >= l("start_time", 0) && n(x.get("date")) <= l("end_time", Long.MAX_VALUE); }

    /** News items, newest first, from start_from on. */
    Map feed(List<Map> posts) {
        newest(posts);
        int from = (int) Math.min(n(s("start_from")) + l("offset", 0), posts.size()), to = (int) Math.min(posts.size(), from + l("count", 50));
        List items = new ArrayList();
        for (Map x : posts.subList(from, to)) {
            Map o = out("posts", x);
            o.put("type", "post");
            o.put("source_id", x.get("owner_id"));
            o.put("post_id", x.get("id"));
            items.add(o);
        }
        Map r = map("items", items, "count", posts.size(), "total_count", posts.size());
        if (to < posts.size()) r.put("next_from", String.valueOf(to));
        return r;
    }

    long purge(String type, long owner, long author) {
        if (owner != me && (owner > 0 || d.level(-owner, me) == 0)) throw denied();
        List<Map> l = all("comments", c -> type.equals(c.get("type")) && own(c) == owner && from(c) == author && n(c.get("date")) > now() - 86400);
        for (Map c : l) remove("comments", c);
        return l.size();
    }

    Object wall(String m) {
        Map mine = d.user(me), x;
        long owner = owner();
        List ban = list(mine, "_news_banned");
        switch (m) {
            case "wall.get":
                if (owner > 0) user(owner); else group(-owner);
                d.visible(owner, me);
                String f = String.valueOf(s("filter"));
                List<Map> l = newest(all("posts", y -> own(y) == owner && (f.equals("postponed") ? "postpone".equals(y.get("post_type"))
                        : f.equals("suggests") ? "suggest".equals(y.get("post_type")) : f.equals("archived") ? n(y.get("_archived")) == 1
                        : normal(y) && (!f.equals("owner") || from(y) == owner) && (!f.equals("others") || from(y) != owner))));
                l.sort(Comparator.comparingLong(y -> -n(y.get("is_pinned"))));
                return ext(page("posts", l));
            case "wall.post":
                boolean manager = owner == me || owner < 0 && d.level(-owner, me) > 0;
                if (owner > 0) user(owner); else group(-owner);
                if (!manager && (owner > 0 ? !d.friends(me, owner) : !d.member(-owner, me))) throw err(214, "Access to adding post denied");
                List att = atts("attachments");
                if (s("message") == null && att.isEmpty()) throw bad("message");
                boolean later = l("publish_date", 0) > now();
                x = add("posts", "owner_id", owner, "from_id", owner < 0 && manager && b("from_group") ? owner : me, "text", t("message"),
                        "attachments", att, "post_type", later ? "postpone" : owner < 0 && !manager && "page".equals(group(-owner).get("type")) ? "suggest" : "post",
                        "date", later ? l("publish_date") : now(), "signer_id", b("signed") && owner < 0 ? me : null, "friends_only", b("friends_only") ? 1 : null);
                notify(owner, "wall", null, x);
                return map("post_id", x.get("id"));
            case "wall.edit":
                x = mine("posts", owner, l("post_id"));
                if (s("message") != null) x.put("text", s("message"));
                if (s("attachments") != null) x.put("attachments", atts("attachments"));
                if (s("publish_date") != null) x.put("date", l("publish_date"));
                if ("postpone".equals(x.get("post_type")) && n(x.get("date")) <= now()) x.put("post_type", "post");
                x.put("edited", now());
                return map("post_id", x.get("id"));
            case "wall.repost":
                Matcher mt = Pattern.compile("([a-z]+)(-?\\d+_\\d+)").matcher(req("object"));
                Map src = mt.find() && KIND.containsKey(mt.group(1)) ? d.ref(KIND.get(mt.group(1)), mt.group(2)) : null;
                if (src == null) throw bad("object");
                long to = s("group_id") != null ? -id(manage(l("group_id"))) : me;
                boolean post = mt.group(1).equals("wall");
                x = add("posts", "owner_id", to, "from_id", to, "text", t("message"), "post_type", "post",
                        "copy_history", post ? List.of(new LinkedHashMap(src)) : null,
                        "attachments", post ? null : List.of(map("type", mt.group(1), mt.group(1), out(KIND.get(mt.group(1)), src))));
                if (!has(list(src, "_reposts"), me)) list(src, "_reposts").add(me);
                return map("success", 1, "post_id", x.get("id"), "reposts_count", list(src, "_reposts").size(), "likes_count", list(src, "_likes").size());
            case "wall.getById": return outs("posts", refs("posts", "posts"));
            case "wall.search":
                return ext(page("posts", newest(all("posts", y -> own(y) == owner && normal(y) && like(y.get("text"), s("query"))
                        && (!b("owners_only") || from(y) == owner)))));
            case "wall.getComment": return d.extended(map("items", List.of(out("comments", get("comments", l("comment_id"))))), me);
            case "wall.postToArchive": case "wall.postFromArchive":
                x = mine("posts", owner, l("post_id"));
                if (m.contains("To")) x.put("_archived", 1); else x.remove("_archived");
                return 1;
            // The post is only looked up and 1 is returned; no report is stored, while the
            // network's method files it.
            case "wall.reportPost": get("posts", l("post_id")); return 1;
            case "execute.deleteLastWallPosts":
                long k = 0;
                for (Map y : newest(all("posts", y -> own(y) == owner && normal(y) && (!"owner".equals(s("filter")) || from(y) == owner))))
                    if (k < l("count") && d.owns("posts", y, me)) { remove("posts", y); k++; }
                return k;
            case "execute.getWallOffsetByDate": return all("posts", y -> own(y) == owner && normal(y) && n(y.get("date")) > l("by")).size() + l("offset", 0);
            case "execute.deleteRecentWallComments": return purge("post", owner, l("post_id"));
            case "execute.deleteRecentTopicComments": return purge("topic", owner, l("topic_id"));
            case "newsfeed.get":
                Set<Long> from = new LinkedHashSet<>();
                for (String t : (s("source_ids") == null ? "me,friends,groups" : s("source_ids")).split(",")) {
                    if (t.equals("me")) from.add(me);
                    else if (t.equals("friends")) from.addAll(friends(me));
                    else if (t.equals("groups") || t.equals("pages")) for (Map g : all("groups", g -> d.member(id(g), me))) from.add(-id(g));
                    else if (t.startsWith("list")) for (Object y : list(get("news_lists", me, n(t.replaceAll("\\D", ""))), "_sources")) from.add(n(y));
                    else from.add(n(t));
                }
                if (s("filters") != null && !s("filters").contains("post")) from.clear();
                return d.extended(feed(all("posts", y -> from.contains(own(y)) && !has(ban, y.get("owner_id")) && !has(list(mine, "_ignored"), key(y))
                        && normal(y) && dated(y))), me);
            case "newsfeed.getRecommended":
                return d.extended(feed(all("posts", y -> normal(y) && dated(y) && open(y) && own(y) != me && !has(ban, y.get("owner_id"))
                        && (own(y) < 0 ? !d.member(-own(y), me) : !d.friends(me, own(y))))), me);
            case "newsfeed.search": return d.extended(feed(all("posts", y -> normal(y) && dated(y) && open(y) && like(y.get("text"), req("q")))), me);
            case "newsfeed.getMentions":
                return page("posts", newest(all("posts", y -> normal(y) && dated(y) && open(y) && like(y.get("text"), (owner > 0 ? "[id" + owner : "[club" + -owner) + "|"))));
            case "newsfeed.getComments":
                Map r = feed(all("posts", y -> {
                    List<Map> th = thread("post", own(y), id(y));
                    return !th.isEmpty() && !has(list(mine, "_unsub"), key(y)) && (own(y) == me || from(y) == me
                            || th.stream().anyMatch(c -> from(c) == me));
                }));
                for (Object o : (List) r.get("items")) {
                    List<Map> th = thread("post", n(((Map) o).get("source_id")), n(((Map) o).get("post_id")));
                    ((Map) ((Map) o).get("comments")).put("list", outs("comments", th.subList(Math.max(0, th.size() - 3), th.size())));
                }
                return d.extended(r, me);
            case "newsfeed.getBanned":
                List<Map> us = new ArrayList<>(), gs = new ArrayList<>();
                for (Object y : ban) if (n(y) > 0) us.add(user(n(y))); else gs.add(group(-n(y)));
                return b("extended") ? map("profiles", outs("users", us), "groups", outs("groups", gs)) : map("members", idList(us), "groups", idList(gs));
            case "newsfeed.addBan": case "newsfeed.deleteBan":
                for (String id : ids("user_ids")) { drop(ban, id(user(n(id)))); if (m.endsWith("addBan")) ban.add(n(id)); }
                for (String id : ids("group_ids")) { drop(ban, -id(group(n(id)))); if (m.endsWith("addBan")) ban.add(-n(id)); }
                return 1;
            case "newsfeed.ignoreItem": list(mine, "_ignored").add(key(get("posts", l("item_id")))); return 1;
            case "newsfeed.unsubscribe": list(mine, "_unsub").add(owner + "_" + l("item_id")); return 1;
            case "newsfeed.getLists": return page("news_lists", of("news_lists", me));
            case "notifications.get":
                List<Map> nl = newest(all("notifications", y -> n(y.get("_user")) == me && dated(y)));
                int a = (int) Math.min(n(s("start_from")), nl.size()), b = (int) Math.min(nl.size(), a + l("count", 30));
                Map res = map("items", outs("notifications", nl.subList(a, b)), "count", nl.size(), "last_viewed", n(mine.get("_viewed")));
                if (b < nl.size()) res.put("next_from", String.valueOf(b));
                return d.extended(res, me);
            case "notifications.markAsViewed": mine.put("_viewed", now()); return 1;
            default: return null;
        }
    }

    // communities, boards, market

    double dbl(String k) {
        try { return Double.parseDouble(req(k)); } catch (NumberFormatException e) { throw bad(k); }
    }

    Map admin(long gid) {
        Map g = manage(gid);
        if (d.level(gid, me) < 3) throw err(15, "Access denied: you are not an administrator of this community");
        return g;
    }

    Map goods(Map x) {
        if (s("name") != null) x.put("title", s("name"));
        if (s("description") != null) x.put("description", s("description"));
        if (s("category_id") != null) x.put("category", d.out("market_categories", get("market_categories", null, l("category_id")), me));
        // The currency is always id 643, "RUB", whatever the community, and the amount is the
        // price in hundredths, so "12.5" is stored as "1250" with the text "12.5 RUB"; the
        // network's market uses the community's own currency.
        if (s("price") != null) x.put("price", map("amount", String.valueOf(Math.round(dbl("price") * 100)), "currency", map("id", 643, "name", "RUB"), "text", s("price") + " RUB"));
        List<Map> ph = new ArrayList<>();
        if (s("main_photo_id") != null) ph.add(get("photos", own(x), l("main_photo_id")));
        for (String id : ids("photo_ids")) ph.add(get("photos", own(x), n(id)));
        if (!ph.isEmpty()) { x.put("thumb_photo", src(ph.get(0))); x.put("photos", outs("photos", ph)); }
        return x;
    }

    Object groups(String m) {
        long gid = l("group_id", 0), owner = owner(), uid = l("user_id", me);
        Map g, x;
        List r = new ArrayList();
        List<Map> l;
        switch (m) {
            case "groups.getById":
                for (String id : s("group_ids") != null ? ids("group_ids") : List.of(req("group_id"))) {
                    g = byName("groups", id);
                    if (g == null) throw bad("group_ids");
                    r.add(out("groups", g));
                }
                return r;
            case "groups.get":
                user(uid);
                String f = String.valueOf(s("filter"));
                return page("groups", all("groups", y -> {
                    long id = id(y);
                    int lv = d.level(id, uid);
                    return d.member(id, uid) && lv >= (f.contains("admin") ? 3 : f.contains("editor") ? 2 : f.contains("moder") ? 1 : 0)
                            && (!f.equals("groups") || "group".equals(y.get("type"))) && (!f.equals("publics") || "page".equals(y.get("type")))
                            && (!f.equals("events") || "event".equals(y.get("type")));
                }));
            case "groups.search": return page("groups", all("groups", y -> like(y.get("name"), req("q")) && (!b("market") || !of("market", -id(y)).isEmpty())));
            case "groups.getInvites": return page("groups", all("groups", y -> has(list(y, "_invites"), me)));
            case "groups.join":
                g = group(gid);
                if (d.member(gid, me)) return 1;
                if (n(g.get("is_closed")) == 1 && !has(list(g, "_invites"), me)) { if (!has(list(g, "_requests"), me)) list(g, "_requests").add(me); }
                else { list(g, "_members").add(me); drop(list(g, "_invites"), me); }
                return 1;
            case "groups.leave": case "execute.leaveGroups":
                for (String id : m.startsWith("groups") ? List.of(String.valueOf(gid)) : ids("group_ids")) {
                    g = group(n(id));
                    for (String k : new String[]{"_members", "_requests", "_invites"}) drop(list(g, k), me);
                }
                return m.startsWith("groups") ? 1 : ids("group_ids").size();
            case "groups.create":
                g = add("groups", "name", req("title"), "description", t("description"), "type", s("type") == null ? "group" : s("type").equals("public") ? "page" : s("type"),
                        "is_closed", 0, "_members", new ArrayList<>(List.of(me)), "_managers", new ArrayList<>(List.of(map("id", me, "role", "creator"))));
                g.put("screen_name", "club" + g.get("id"));
                return out("groups", g);
            case "groups.getMembers":
                group(gid);
                String fl = String.valueOf(s("filter"));
                Map res = page("users", all("users", u -> d.member(gid, id(u)) && (!fl.equals("managers") || d.level(gid, id(u)) > 0)
                        && (!fl.equals("friends") || d.friends(me, id(u)))));
                if (fl.equals("managers")) for (Object o : (List) res.get("items")) ((Map) o).put("role", List.of("", "moderator", "editor", "administrator", "creator").get(d.level(gid, id(o))));
                return res;
            case "groups.getRequests": return page("users", users(list(manage(gid), "_requests")));
            case "groups.approveRequest":
                g = manage(gid);
                if (!has(list(g, "_requests"), uid)) throw bad("user_id");
                drop(list(g, "_requests"), uid);
                list(g, "_members").add(uid);
                return 1;
            case "groups.removeUser": drop(list(manage(gid), "_members"), uid); drop(list(manage(gid), "_requests"), uid); return 1;
            case "groups.invite":
                g = group(gid);
                if (!d.member(gid, me)) throw denied();
                for (String id : ids("user_ids")) if (!d.member(gid, id(user(n(id)))) && !has(list(g, "_invites"), n(id))) list(g, "_invites").add(n(id));
                return 1;
            case "groups.editManager":
                g = admin(gid);
                user(uid);
                list(g, "_managers").removeIf(y -> id(y) == uid);
                if (s("role") != null) list(g, "_managers").add(map("id", uid, "role", s("role")));
                list(g, "contacts").removeIf(y -> n(((Map) y).get("user_id")) == uid);
                if (b("is_contact")) list(g, "contacts").add(map("user_id", uid, "desc", t("contact_position")));
                if (!has(list(g, "_members"), uid)) list(g, "_members").add(uid);
                return 1;
            case "groups.getBanned":
                for (Object y : list(manage(gid), "_banned")) if (s("owner_id") == null || id(y) == l("owner_id")) r.add(map("type", "profile", "profile", out("users", user(id(y))), "ban_info", ((Map) y).get("ban_info")));
                return page(null, r);
            case "groups.ban": case "groups.unban":
                g = manage(gid);
                long who = id(user(l("owner_id")));
                list(g, "_banned").removeIf(y -> id(y) == who);
                if (m.endsWith("unban")) return 1;
                list(g, "_banned").add(map("id", who, "ban_info", map("admin_id", me, "date", now(), "end_date", l("end_date", 0), "reason", l("reason", 0),
                        "comment", t("comment"), "comment_visible", b("comment_visible") ? 1 : 0)));
                drop(list(g, "_members"), who);
                return 1;
            case "groups.getSettings":
                g = admin(gid);
                x = new LinkedHashMap((Map) g.getOrDefault("_settings", map()));
                x.putAll(map("title", g.get("name"), "description", g.get("description"), "access", g.get("is_closed"), "address", g.get("screen_name")));
                return x;
            case "groups.edit":
                g = admin(gid);
                x = (Map) g.computeIfAbsent("_settings", k -> map());
                for (String k : new String[]{"website", "subject", "wall", "topics", "photos", "video", "audio", "links", "events", "places", "contacts", "docs", "wiki",
                        "public_category", "public_subcategory", "public_date"}) if (s(k) != null) x.put(k, s(k));
                for (String k : new String[]{"title:name", "description:description", "access:is_closed", "address:screen_name"})
                    if (s(k.split(":")[0]) != null) g.put(k.split(":")[1], s(k.split(":")[0]));
                if (s("access") != null) g.put("is_closed", l("access"));
                return 1;
            case "groups.addLink":
                manage(gid);
                return out("links", add("links", "owner_id", -gid, "url", req("link"), "name", s("text") == null ? s("link") : s("text")));
            case "stats.get":
                manage(gid);
                l = all("users", u -> d.member(gid, id(u)));
                long fem = l.stream().filter(u -> n(u.get("sex")) == 1).count(), likes = 0;
                for (Map y : of("posts", -gid)) likes += list(y, "_likes").size();
                // Age groups are always an empty list, views are the member count plus the likes
                // on the community's posts, and the sex split comes from the current members,
                // while the network's statistics are counted from actual visits over the period.
                return List.of(map("period_from", l("date_from", now() - 86400), "period_to", l("date_to", now()), "visitors", map("views", l.size() + likes,
                        "visitors", l.size(), "sex", List.of(map("value", "f", "count", fem), map("value", "m", "count", l.size() - fem)), "age", r)));
            case "board.getTopics":
                group(gid);
                l = of("topics", -gid);
                l.sort(Comparator.comparingLong((Map y) -> n(y.get("is_fixed"))).thenComparingLong(y -> n(y.get("updated"))).reversed());
                return ext(page("topics", l));
            case "board.addTopic":
                if (!d.member(id(group(gid)), me)) throw denied();
                long by = b("from_group") && d.level(gid, me) > 0 ? -gid : me;
                x = add("topics", "owner_id", -gid, "title", req("title"), "created", now(), "created_by", by, "updated", now(), "updated_by", by, "is_closed", 0, "is_fixed", 0);
                add("comments", "owner_id", -gid, "type", "topic", "_item", x.get("id"), "from_id", by, "text", req("text"));
                return x.get("id");
            case "market.get":
                d.visible(owner, me);
                return page("market", newest(all("market", y -> own(y) == owner && (l("album_id", 0) == 0 || has(list(y, "_albums"), l("album_id"))))));
            case "market.getById": return page("market", refs("market", "item_ids"));
            case "market.getAlbums": return page("market_albums", of("market_albums", owner));
            case "market.getCategories": return page("market_categories", all("market_categories", y -> true));
            case "market.add":
                manage(-owner);
                req("name");
                req("price");
                return map("market_item_id", goods(add("market", "owner_id", owner, "description", req("description"), "_albums", new ArrayList<>())).get("id"));
            case "market.edit": goods(mine("market", owner, l("item_id"))); return 1;
            case "market.addToAlbum": case "market.removeFromAlbum":
                x = mine("market", owner, l("item_id"));
                for (String a : ids("album_ids")) {
                    drop(list(x, "_albums"), id(mine("market_albums", owner, n(a))));
                    if (m.endsWith("addToAlbum")) list(x, "_albums").add(n(a));
                }
                return 1;
            case "market.addAlbum":
                manage(-owner);
                x = add("market_albums", "owner_id", owner, "title", req("title"));
                if (s("photo_id") != null) x.put("photo", out("photos", get("photos", owner, l("photo_id"))));
                return map("market_album_id", x.get("id"));
            default: return null;
        }
    }

    // video, audio, documents, notes, polls, stories and the rest

    Map copy(String kind, Map src, long owner) {
        Map c = new LinkedHashMap();
        src.forEach((k, v) -> { if (!k.toString().startsWith("_") && !k.equals("id")) c.put(k, v); });
        c.put("owner_id", owner);
        c.put("date", now());
        return d.put(kind, c);
    }

    Object js(String k) {
        try { return Json.parse(req(k)); } catch (RuntimeException e) { throw bad(k); }
    }

    Map answer(Map poll, long id) {
        for (Object a : list(poll, "answers")) if (id(a) == id) return (Map) a;
        throw bad("answer_ids");
    }

    /** The managed community of group_id (negative), or me. */
    long to() { return s("group_id") != null ? -gid() : me; }

    Object media(String m) {
        long owner = owner();
        Map mine = d.user(me), x;
        List<Map> l = new ArrayList<>();
        List r = new ArrayList();
        long k = 0;
        switch (m) {
            case "video.get":
                d.visible(owner, me);
                return ext(page("videos", s("videos") != null ? refs("videos", "videos")
                        : newest(all("videos", y -> own(y) == owner && (s("album_id") == null || has(list(y, "_albums"), l("album_id")))))));
            case "video.search":
                return page("videos", newest(all("videos", y -> like(y.get("title") + " " + y.get("description"), req("q")) && n(y.get("duration")) >= l("longer", 0)
                        && (!b("search_own") || own(y) == me) && (n(y.get("duration")) < 600 ? !like(s("filters"), "long") : !like(s("filters"), "short")))));
            case "video.add": copy("videos", get("videos", s("video_id") != null ? l("video_id") : l("target_id")), to()); return 1;
            // The video is only looked up and 1 is returned, storing no report, unlike the
            // network's method, which files one.
            case "video.report": get("videos", l("video_id")); return 1;
            case "video.addAlbum": return map("album_id", add("video_albums", "owner_id", to(), "title", req("title"), "privacy", s("privacy")).get("id"));
            case "video.getAlbums": return page("video_albums", of("video_albums", owner));
            case "video.addToAlbum": case "video.removeFromAlbum":
                x = get("videos", l("video_id"));
                long aid = id(mine("video_albums", s("target_id") != null ? l("target_id") : to(), l("album_id")));
                drop(list(x, "_albums"), aid);
                if (m.endsWith("addToAlbum")) list(x, "_albums").add(aid);
                return 1;
            case "video.getAlbumsByVideo": return new ArrayList(list(get("videos", l("video_id")), "_albums"));
            case "video.save":
                x = s("video_id") != null ? mine("videos", to(), l("video_id"))
                        : add("videos", "owner_id", to(), "title", s("name") == null ? "Video" : s("name"), "description", t("description"), "duration", 0, "views", 0);
                if (s("link") != null) x.put("player", s("link"));
                if (b("wallpost")) add("posts", "owner_id", to(), "from_id", to(), "text", "", "post_type", "post", "attachments", List.of(map("type", "video", "video", out("videos", x))));
                return map("upload_url", StandIn.url("api.example") + "/upload/video?user=" + me + "&owner_id=" + to() + "&video_id=" + x.get("id"),
                        "video_id", x.get("id"), "owner_id", to(), "title", x.get("title"), "description", x.get("description"));
            case "audio.get":
                x = s("playlist_id") != null || s("album_id") != null ? get("playlists", s("playlist_id") != null ? l("playlist_id") : l("album_id")) : null;
                if (x != null) for (Object a : list(x, "_audios")) { Map y = d.ref("audios", a.toString()); if (y != null) l.add(y); }
                else if (s("audio_ids") != null) for (String id : ids("audio_ids")) l.add(get("audios", owner, n(id)));
                else l = of("audios", owner);
                return page("audios", l);
            case "audio.getById": return outs("audios", refs("audios", "audios"));
            case "audio.search":
                return page("audios", all("audios", y -> like(b("performer_only") ? y.get("artist") : y.get("artist") + " " + y.get("title"), req("q")) && (!"1".equals(s("search_own")) || own(y) == me)
                        && (s("owner_id") == null || own(y) == owner)));
            case "audio.getRecommendations": case "audio.getPopular":
                // Recommendations and popular tracks are the same list, every track not owned by
                // me and not a podcast ordered by like count; the network's methods pick tracks by
                // their own criteria.
                l = all("audios", y -> own(y) != me && !y.containsKey("podcast_info"));
                l.sort(Comparator.comparingInt((Map y) -> -list(y, "_likes").size()));
                return page("audios", l);
            case "podcasts.get": return page("audios", all("audios", y -> own(y) == owner && y.containsKey("podcast_info")));
            case "audio.add": return copy("audios", get("audios", l("audio_id")), to()).get("id");
            case "audio.getLyrics":
                for (Map y : all("audios", y -> n(y.get("lyrics_id")) == l("lyrics_id") && (s("owner_id") == null || own(y) == owner))) return map("lyrics_id", y.get("lyrics_id"), "text", y.get("_lyrics"));
                throw bad("lyrics_id");
            case "audio.setBroadcast":
                x = s("audio") == null ? null : d.ref("audios", s("audio"));
                for (String t : s("target_ids") == null ? List.of(String.valueOf(me)) : ids("target_ids")) {
                    Map o = n(t) == me ? mine : n(t) < 0 ? manage(-n(t)) : null;
                    if (o == null) throw denied();
                    if (x != null) o.put("status_audio", out("audios", x)); else o.remove("status_audio");
                    r.add(n(t));
                }
                return r;
            case "audio.getAlbums": return page("playlists", of("playlists", owner));
            case "audio.getPlaylistById": return out("playlists", get("playlists", l("playlist_id")));
            case "audio.addAlbum": x = add("playlists", "owner_id", to(), "title", req("title")); return map("album_id", x.get("id"), "playlist_id", x.get("id"));
            case "audio.moveToAlbum": case "audio.removeFromAlbum":
                x = mine("playlists", owner, l("album_id"));
                for (String id : ids("audio_ids")) {
                    Map a = id.contains("_") ? d.ref("audios", id) : get("audios", owner, n(id));
                    if (a == null) throw bad("audio_ids");
                    drop(list(x, "_audios"), key(a));
                    if (m.endsWith("moveToAlbum")) list(x, "_audios").add(key(a));
                }
                return 1;
            case "audio.followPlaylist":
                x = get("playlists", l("playlist_id"));
                Map c = copy("playlists", x, me);
                c.put("_audios", new ArrayList(list(x, "_audios")));
                return map("playlist_id", c.get("id"), "owner_id", me);
            case "audio.reorder": return reorder("audios", "audio_id");
            case "audio.getUploadServer": return server("audio");
            case "audio.save":
                Map up = upload(req("audio"), "audio");
                d.uploads.remove(s("audio"));
                // The duration is always 0 and the artist defaults to "Unknown", while the network
                // reads these from the uploaded file.
                return out("audios", add("audios", "owner_id", me, "artist", s("artist") == null ? "Unknown" : s("artist"), "title", s("title") == null ? up.get("title") : s("title"),
                        "duration", 0, "url", d.file((String) up.get("name"))));
            case "execute.deleteAudios":
                for (String id : ids("audio_ids")) {
                    Map a = id.contains("_") ? d.ref("audios", id) : d.find("audios", owner, n(id));
                    if (a != null && d.owns("audios", a, me)) { remove("audios", a); k++; }
                }
                return k;
            case "docs.get": return page("docs", newest(all("docs", y -> own(y) == owner && (s("type") == null || n(y.get("type")) == l("type")))));
            case "docs.getById": return outs("docs", refs("docs", "docs"));
            case "docs.search": return page("docs", newest(all("docs", y -> like(y.get("title"), req("q")))));
            case "docs.add": return copy("docs", get("docs", l("doc_id")), me).get("id");
            case "docs.getUploadServer": gid(); return server("doc", "group_id", "type");
            case "docs.save":
                up = upload(req("file"), "doc");
                d.uploads.remove(s("file"));
                Map pr = (Map) up.get("params");
                String title = s("title") == null ? (String) up.get("title") : s("title"), name = (String) up.get("name"), t = "audio_message".equals(pr.get("type")) ? "audio_message" : "doc";
                x = add("docs", "owner_id", pr.get("group_id") != null ? -n(pr.get("group_id")) : me, "title", title, "ext", name.substring(name.lastIndexOf('.') + 1),
                        "size", up.get("size"), "type", t.equals("doc") ? 1 : 5, "url", d.file(name));
                return map("type", t, t, out("docs", x));
            case "notes.get":
                List<String> nids = ids("note_ids");
                return page("notes", newest(all("notes", y -> own(y) == l("user_id", me) && (nids.isEmpty() || nids.contains(String.valueOf(y.get("id")))))));
            case "notes.add": return add("notes", "owner_id", me, "title", req("title"), "text", req("text")).get("id");
            case "polls.getById": x = out("polls", get("polls", l("poll_id"))); x.put("is_board", b("is_board") ? 1 : 0); return x;
            case "polls.addVote": case "polls.deleteVote":
                x = get("polls", l("poll_id"));
                if (m.endsWith("deleteVote")) { drop(list(answer(x, l("answer_id")), "_voters"), me); return 1; }
                if (n(x.get("end_date")) > 0 && n(x.get("end_date")) < now()) throw err(250, "Access to poll denied");
                for (Object a : list(x, "answers")) if (has(list((Map) a, "_voters"), me)) throw err(251, "Already voted");
                if (n(x.get("multiple")) == 0 && ids("answer_ids").size() > 1) throw bad("answer_ids");
                for (String id : ids("answer_ids")) list(answer(x, n(id)), "_voters").add(me);
                return 1;
            case "polls.create":
                if (owner < 0) manage(-owner);
                for (Object a : (List) js("add_answers")) r.add(map("id", d.seq++, "text", a));
                return out("polls", add("polls", "owner_id", owner, "question", req("question"), "anonymous", b("is_anonymous") ? 1 : 0, "multiple", b("is_multiple") ? 1 : 0,
                        "end_date", l("end_date", 0), "created", now(), "answers", r));
            case "polls.edit":
                x = mine("polls", owner, l("poll_id"));
                if (s("question") != null) x.put("question", s("question"));
                if (s("end_date") != null) x.put("end_date", l("end_date"));
                if (s("add_answers") != null) for (Object a : (List) js("add_answers")) list(x, "answers").add(map("id", d.seq++, "text", a));
                if (s("edit_answers") != null) ((Map<Object, Object>) js("edit_answers")).forEach((id, text) -> answer(x, n(id)).put("text", text));
                return 1;
            case "polls.getVoters":
                x = get("polls", l("poll_id"));
                for (String id : ids("answer_ids")) r.add(map("answer_id", n(id), "users", page("users", users(list(answer(x, n(id)), "_voters")))));
                return r;
            case "stories.get":
                Set<Long> from = new LinkedHashSet<>(List.of(owner));
                if (s("owner_id") == null) {
                    from.addAll(friends(me));
                    for (Map g : all("groups", g -> d.member(id(g), me))) from.add(-id(g));
                }
                return page("stories", newest(all("stories", y -> from.contains(own(y)))));
            case "stories.getById":
                l = refs("stories", "stories");
                for (Map y : l) if (own(y) != me && !has(list(y, "_viewers"), me)) list(y, "_viewers").add(me);
                return page("stories", l);
            case "stories.getViewers": return page(null, new ArrayList(list(mine("stories", owner, l("story_id")), "_viewers")));
            case "stories.getPhotoUploadServer": return server("story", "add_to_news");
            case "stories.getVideoUploadServer": return server("story_video");
            case "gifts.get": return page("gifts", newest(all("gifts", y -> n(y.get("_user")) == l("user_id", me))));
            case "store.getProducts": return page("products", all("products", y -> s("type") == null || s("type").equals(y.get("type")) || n(y.get(s("type"))) == 1));
            case "store.getStickersKeywords": l = all("sticker_keywords", y -> true); return map("count", l.size(), "dictionary", outs("sticker_keywords", l));
            // Every game is returned and any filter parameters are ignored, while the network's
            // catalog applies them.
            case "apps.getCatalog": return page("games", all("games", y -> true));
            // Both methods only require ad_id and answer 1; nothing is recorded, while the
            // network's methods act on the report or ignore request.
            case "ads.reportAd": case "ads.ignoreAd": req("ad_id"); return 1;
            // The events parameter is only required, never parsed or stored, while the network's
            // methods record the events.
            case "adsint.registerAdEvents": case "stats.trackEvents": req("events"); return 1;
            default: return null;
        }
    }

    // photos

    static String src(Map photo) { return String.valueOf(((Map) list(photo, "sizes").get(list(photo, "sizes").size() - 1)).get("url")); }

    Long album(String k) {
        String a = s(k);
        return a == null ? null : a.equals("profile") ? -6L : a.equals("wall") ? -7L : a.equals("saved") ? -15L : (Long) l(k);
    }

    List<Map> savePhotos(String param, long owner, long album, String kind) {
        Map up = upload(req(param), kind);
        d.uploads.remove(s(param));
        return List.of(add("photos", "owner_id", owner, "album_id", album, "text", t("caption"), "sizes", d.sizes(d.file((String) up.get("name")))));
    }

    Object reorder(String kind, String idKey) {
        Map x = mine(kind, owner(), l(idKey)), ref = s("before") != null ? get(kind, l("before")) : s("after") != null ? get(kind, l("after")) : null;
        if (ref == x) return 1;
        List<Map> l = new ArrayList<>(d.kind(kind).values());
        l.remove(x);
        l.add(ref == null ? l.size() : l.indexOf(ref) + (s("before") != null ? 0 : 1), x);
        d.kind(kind).clear();
        for (Map o : l) d.kind(kind).put(key(o), o);
        return 1;
    }

    /** The community of group_id that me manages, or 0 without one. */
    long gid() { return s("group_id") != null ? id(manage(l("group_id"))) : 0; }

    Object photos(String m) {
        long owner = owner();
        Map mine = d.user(me), x;
        List<Map> l;
        int k = 0;
        switch (m) {
            case "photos.get":
                d.visible(owner, me);
                Long aid = album("album_id");
                List<String> pids = ids("photo_ids");
                l = all("photos", y -> own(y) == owner && (aid == null || n(y.get("album_id")) == aid) && (pids.isEmpty() || pids.contains(String.valueOf(y.get("id")))));
                if (b("rev")) Collections.reverse(l);
                return page("photos", l);
            case "photos.getAll":
                d.visible(owner, me);
                l = all("photos", y -> own(y) == owner && (!b("no_service_albums") || n(y.get("album_id")) > 0));
                Collections.reverse(l);
                return page("photos", l);
            case "photos.getById": case "execute.getPhotoCountsById": return outs("photos", refs("photos", "photos"));
            case "photos.getAlbums":
                List<String> aids = ids("album_ids");
                l = all("albums", y -> own(y) == owner && (aids.isEmpty() || aids.contains(String.valueOf(y.get("id")))));
                if (b("need_system"))
                    for (Object[] a : new Object[][]{{-6L, "Profile photos"}, {-7L, "Wall photos"}, {-15L, "Saved photos"}})
                        if (d.count("photos", "album_id", a[0], owner) > 0) l.add(0, map("id", a[0], "owner_id", owner, "title", a[1]));
                Map r = page("albums", l);
                for (Object o : (List) r.get("items")) {
                    Map a = (Map) o;
                    for (Map y : all("photos", y -> own(y) == owner && n(y.get("album_id")) == id(a))) a.putIfAbsent("thumb_src", src(y));
                }
                return r;
            case "photos.createAlbum":
                x = add("albums", "owner_id", gid() != 0 ? -gid() : me, "title", req("title"), "description", t("description"),
                        "privacy_view", s("privacy_view") == null ? null : map("category", s("privacy_view")), "privacy_comment", s("privacy_comment") == null ? null : map("category", s("privacy_comment")));
                return out("albums", x);
            case "photos.copy":
                x = get("photos", l("photo_id"));
                return add("photos", "owner_id", me, "album_id", -15, "text", x.get("text"), "sizes", x.get("sizes")).get("id");
            case "photos.move": mine("photos", owner, l("photo_id")).put("album_id", l("target_album_id")); return 1;
            // The photo is only looked up and 1 is returned, storing no report, unlike the
            // network's method.
            case "photos.report": get("photos", l("photo_id")); return 1;
            case "photos.reorderPhotos": return reorder("photos", "photo_id");
            case "photos.reorderAlbums": return reorder("albums", "album_id");
            case "execute.movePhotos": case "execute.deletePhotos":
                for (Map y : refs("photos", "photos"))
                    if (d.owns("photos", y, me)) {
                        k++;
                        if (m.equals("execute.movePhotos")) y.put("album_id", l("group_id"));
                        else remove("photos", y);
                    }
                return k;
            case "execute.makeMainProfilePhoto":
                String url = src(mine("photos", me, l("photo_id")));
                for (String f : new String[]{"photo_50", "photo_100", "photo_200", "photo_400_orig"}) mine.put(f, url);
                return 1;
            case "photos.getTags":
                x = get("photos", l("photo_id"));
                return outs("tags", all("tags", t -> own(t) == owner && n(t.get("_photo")) == id(x)));
            case "photos.putTag":
                x = get("photos", l("photo_id"));
                Map u = user(l("user_id"));
                return add("tags", "owner_id", owner, "_photo", x.get("id"), "user_id", u.get("id"), "placer_id", me, "tagged_name", u.get("first_name") + " " + u.get("last_name"),
                        "x", dbl("x"), "y", dbl("y"), "x2", dbl("x2"), "y2", dbl("y2"), "_confirmed", id(u) == me ? 1 : 0).get("id");
            case "photos.confirmTag": case "photos.removeTag":
                x = get("tags", l("tag_id"));
                if (n(x.get("user_id")) != me && (m.endsWith("confirmTag") || n(x.get("placer_id")) != me && owner != me)) throw denied();
                if (m.endsWith("confirmTag")) x.put("_confirmed", 1); else remove("tags", x);
                return 1;
            case "photos.getNewTags": case "photos.getUserPhotos":
                long uid = m.endsWith("NewTags") ? me : l("user_id", me);
                l = new ArrayList<>();
                for (Map t : all("tags", t -> n(t.get("user_id")) == uid && (n(t.get("_confirmed")) == 0) == m.endsWith("NewTags"))) {
                    Map y = d.find("photos", own(t), n(t.get("_photo")));
                    if (y != null) l.add(y);
                }
                return page("photos", l);
            case "photos.getAllComments":
                l = all("comments", c -> "photo".equals(c.get("type")) && own(c) == owner);
                List items = new ArrayList();
                for (Map c : l) {
                    Map y = d.find("photos", owner, n(c.get("_item")));
                    if (y != null && (s("album_id") == null || n(y.get("album_id")) == album("album_id"))) { Map o = out("comments", c); o.put("pid", y.get("id")); items.add(o); }
                }
                return page(null, items);
            case "photos.getUploadServer": mine("albums", owner, l("album_id")); return server("album", "album_id", "group_id");
            case "photos.getWallUploadServer": return server("wall", "group_id");
            case "photos.getMessagesUploadServer": return server("message");
            case "photos.getOwnerPhotoUploadServer": if (owner < 0) manage(-owner); else if (owner != me) throw denied(); return server("owner", "owner_id");
            case "photos.getChatUploadServer": chatIn(l("chat_id")); return server("chat", "chat_id");
            case "photos.getMarketUploadServer": manage(l("group_id")); return server("market", "group_id");
            case "photos.getMarketAlbumUploadServer": manage(l("group_id")); return server("market_album", "group_id");
            case "photos.save":
                mine("albums", gid() != 0 ? -gid() : me, l("album_id"));
                return outs("photos", savePhotos("photos_list", gid() != 0 ? -gid() : me, l("album_id"), "album"));
            case "photos.saveWallPhoto": return outs("photos", savePhotos("photo", gid() != 0 ? -gid() : me, -7, "wall"));
            case "photos.saveMessagesPhoto": return outs("photos", savePhotos("photo", me, -3, "message"));
            case "photos.saveMarketPhoto": return outs("photos", savePhotos("photo", -gid(), -53, "market"));
            case "photos.saveMarketAlbumPhoto": return outs("photos", savePhotos("photo", -gid(), -54, "market_album"));
            case "photos.saveOwnerPhoto":
                long who = l("owner_id", n(((Map) upload(req("photo"), "owner").get("params")).getOrDefault("owner_id", me)));
                x = savePhotos("photo", who, -6, "owner").get(0);
                for (String f : new String[]{"photo_50", "photo_100", "photo_200", "photo_400_orig"}) (who > 0 ? mine : group(-who)).put(f, src(x));
                return map("photo_hash", x.get("id"), "photo_src", src(x), "photo_src_big", src(x), "saved", 1);
            default: return null;
        }
    }

    /** A file the app posted to an upload server: kept as a file, answered with what its save method takes. */
    static Object uploaded(Data d, String kind, Map<String, String> p, String filename, byte[] bytes) {
        String name = "up" + d.seq++ + (filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : ".bin"), t = String.valueOf(d.seq++);
        d.files.put(name, bytes);
        d.uploads.put(t, map("kind", kind, "name", name, "title", filename, "size", bytes.length, "params", new HashMap<>(p)));
        Methods m = new Methods(d, p, n(p.get("user")));
        if (kind.startsWith("story")) {
            Map s = m.add("stories", "owner_id", m.me);
            if (kind.endsWith("video")) s.put("video", map("id", s.get("id"), "owner_id", m.me, "title", "", "files", map("mp4_240", d.file(name))));
            return map("response", map("story", m.out("stories", s)));
        }
        if (kind.equals("video")) {
            Map v = d.find("videos", own(p), n(p.get("video_id")));
            if (v == null) return map("error", "video not found");
            // The same uploaded file is served as both qualities and as the player, with no
            // transcoding, while the network produces separate encodings.
            v.put("files", map("mp4_240", d.file(name), "mp4_360", d.file(name)));
            v.put("player", d.file(name));
            return map("owner_id", v.get("owner_id"), "video_id", v.get("id"), "size", bytes.length);
        }
        return map("server", 1, "hash", t, Map.of("album", "photos_list", "doc", "file", "audio", "audio", "chat", "response").getOrDefault(kind, "photo"), t);
    }
}
