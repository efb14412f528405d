// Stand-in for the network's storage: the in-memory objects of every kind, seeded from stubs/data/seed.json.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Data {
    static final long CHAT = 2000000000L;
    static final Map<String, String> COMMENT_TYPE = Map.of("posts", "post", "photos", "photo", "videos", "video",
            "notes", "note", "topics", "topic", "market", "market");

    static final class Err extends RuntimeException {
        final int code;
        final Map<String, Object> extra = new LinkedHashMap<>();
        Err(int code, String msg) { super(msg); this.code = code; }
    }

    final Map<String, LinkedHashMap<String, Map<String, Object>>> kinds = new HashMap<>();
    final Map<String, Object> seed;
    final Map<String, Long> tokens = new HashMap<>(), lpKeys = new HashMap<>(), pins = new HashMap<>(), queues = new HashMap<>();
    final List<Object[]> events = new ArrayList<>();
    final List<String> deactivated = new ArrayList<>();
    final Map<String, String> checks = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, Map<String, Object>> uploads = new HashMap<>();
    final Map<String, String> captchas = new HashMap<>();
    final List<String> reports = new ArrayList<>();
    long ts = 1, seq = 100;

    @SuppressWarnings("unchecked")
    Data(Map<String, Object> seed) {
        this.seed = seed;
        for (Map.Entry<String, Object> e : seed.entrySet())
            if (e.getValue() instanceof List && !e.getKey().equals("accounts"))
                for (Object o : (List<Object>) e.getValue()) put(e.getKey(), normalize(e.getKey(), (Map<String, Object>) o));
        for (Map<String, Object> a : accounts())
            if (a.get("token") != null) tokens.put((String) a.get("token"), n(a.get("user_id")));
    }

    static Err err(int code, String msg) { return new Err(code, msg); }

    static long n(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof Boolean) return (Boolean) o ? 1 : 0;
        try { return o == null ? 0 : Long.parseLong(o.toString().trim()); } catch (NumberFormatException e) { return 0; }
    }

    /** How far the server's clock runs ahead of this machine's, in seconds. */
    static volatile long ahead;

    static long now() { return System.currentTimeMillis() / 1000 + ahead; }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> m, String f) {
        Object v = m.get(f);
        if (!(v instanceof List)) m.put(f, v = new ArrayList<>());
        return (List<Object>) v;
    }

    static boolean has(List<Object> l, Object v) {
        for (Object o : l) if (String.valueOf(o).equals(String.valueOf(v))) return true;
        return false;
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> accounts() { return (List<Map<String, Object>>) (List<?>) seed.get("accounts"); }

    LinkedHashMap<String, Map<String, Object>> kind(String k) { return kinds.computeIfAbsent(k, x -> new LinkedHashMap<>()); }

    static String key(Map<String, Object> o) { return (o.containsKey("owner_id") ? n(o.get("owner_id")) + "_" : "") + n(o.get("id")); }

    Map<String, Object> find(String kind, Long owner, long id) {
        return kind(kind).get(owner == null ? String.valueOf(id) : owner + "_" + id);
    }

    /** "12", "-3_45" or "-3_45_accesskey" */
    Map<String, Object> ref(String kind, String s) {
        String[] p = s.trim().split("_");
        try {
            return p.length == 1 ? find(kind, null, Long.parseLong(p[0])) : find(kind, Long.parseLong(p[0]), Long.parseLong(p[1]));
        } catch (NumberFormatException e) { return null; }
    }

    Map<String, Object> put(String kind, Map<String, Object> o) {
        if (!o.containsKey("id")) {
            long max = 0;
            for (Map<String, Object> x : kind(kind).values()) max = Math.max(max, n(x.get("id")));
            o.put("id", max + 1);
        }
        kind(kind).put(key(o), o);
        return o;
    }

    Map<String, Object> user(long id) { return find("users", null, id); }
    Map<String, Object> group(long id) { return find("groups", null, id); }

    Map<String, Object> userOr113(long id) {
        Map<String, Object> u = user(id);
        if (u == null) throw err(113, "Invalid user id");
        return u;
    }

    Map<String, Object> groupOr100(long id) {
        Map<String, Object> g = group(id);
        if (g == null) throw err(100, "One of the parameters specified was missing or invalid: group_id is invalid");
        return g;
    }

    boolean friends(long a, long b) { Map<String, Object> u = user(a); return u != null && has(list(u, "_friends"), b); }

    boolean member(long gid, long uid) { Map<String, Object> g = group(gid); return g != null && (has(list(g, "_members"), uid) || level(gid, uid) > 0); }

    @SuppressWarnings("unchecked")
    int level(long gid, long uid) {
        Map<String, Object> g = group(gid);
        if (g != null) for (Object o : list(g, "_managers")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (n(m.get("id")) == uid) return List.of("moderator", "editor", "administrator", "creator").indexOf(m.get("role")) + 1;
        }
        return 0;
    }

    /** May uid change o (of kind)? */
    boolean owns(String kind, Map<String, Object> o, long uid) {
        if (kind.equals("users")) return n(o.get("id")) == uid;
        if (kind.equals("groups")) return level(n(o.get("id")), uid) > 0;
        if (kind.equals("chats")) return has(list(o, "users"), uid);
        long owner = n(o.get("owner_id"));
        return owner == uid || n(o.get("from_id")) == uid || n(o.get("created_by")) == uid || owner < 0 && level(-owner, uid) > 0;
    }

    /** May uid see objects of this owner? */
    void visible(long owner, long uid) {
        Map<String, Object> u = owner > 0 ? user(owner) : null;
        if (u != null && Boolean.TRUE.equals(u.get("is_closed")) && owner != uid && !friends(owner, uid))
            throw err(30, "This profile is private");
    }

    void event(long user, Object... update) {
        events.add(new Object[]{ts++, user, new ArrayList<>(List.of(update))});
        notifyAll();
    }

    String file(String name) { return StandIn.url("api.example") + "/f/" + name; }

    List<Object> sizes(String url) {
        List<Object> l = new ArrayList<>();
        for (Object[] s : new Object[][]{{"s", 75}, {"m", 130}, {"x", 604}, {"y", 807}})
            l.add(map("type", s[0], "url", url, "width", s[1], "height", s[1]));
        return l;
    }

    Map<String, Object> normalize(String kind, Map<String, Object> o) {
        String id = o.containsKey("owner_id") ? o.get("owner_id") + "_" + o.get("id") : String.valueOf(o.get("id"));
        switch (kind) {
            case "users": case "groups":
                String f = file((kind.equals("users") ? "u" : "g") + id + ".png");
                for (String s : new String[]{"photo_50", "photo_100", "photo_200", "photo_400_orig"}) o.putIfAbsent(s, f);
                break;
            case "photos": o.putIfAbsent("sizes", sizes(file("p" + id + ".jpg"))); break;
            case "videos":
                o.putIfAbsent("image", sizes(file("v" + id + ".jpg")));
                o.putIfAbsent("files", map("mp4_240", file("v" + id + ".mp4"), "mp4_360", file("v" + id + ".mp4")));
                o.putIfAbsent("player", file("v" + id + ".mp4"));
                break;
            case "audios": o.putIfAbsent("url", file("a" + id + ".mp3")); break;
            case "docs": o.putIfAbsent("url", file("d" + id + "." + o.getOrDefault("ext", "txt"))); break;
            case "stories": o.putIfAbsent("photo", map("id", o.get("id"), "owner_id", o.get("owner_id"), "sizes", sizes(file("s" + id + ".jpg")))); break;
        }
        return o;
    }

    Map<String, Object> likes(Map<String, Object> o, long me) {
        List<Object> l = list(o, "_likes");
        return map("count", l.size(), "user_likes", has(l, me) ? 1 : 0, "can_like", 1, "can_publish", 1);
    }

    int countComments(String type, long owner, long item) {
        int c = 0;
        for (Map<String, Object> x : kind("comments").values())
            if (type.equals(x.get("type")) && n(x.get("owner_id")) == owner && n(x.get("_item")) == item) c++;
        return c;
    }

    int count(String kind, String field, Object v, Long owner) {
        int c = 0;
        for (Map<String, Object> x : kind(kind).values())
            if ((owner == null || n(x.get("owner_id")) == owner)
                    && (x.get(field) instanceof List ? has(list(x, field), v) : String.valueOf(v).equals(String.valueOf(x.get(field))))) c++;
        return c;
    }

    /** The object as the user me sees it: a copy with counters and relations filled in. */
    @SuppressWarnings("unchecked")
    Map<String, Object> out(String kind, Map<String, Object> src, long me) {
        Map<String, Object> o = new LinkedHashMap<>(src);
        long id = n(o.get("id")), owner = n(o.get("owner_id"));
        String ct = COMMENT_TYPE.get(kind);
        int comments = ct == null ? 0 : countComments(ct, owner, id);
        switch (kind) {
            case "users":
                Map<String, Object> mine = user(me);
                boolean in = mine != null && has(list(mine, "_requests"), id), outReq = has(list(src, "_requests"), me);
                int fs = friends(me, id) ? 3 : in ? 2 : outReq ? 1 : 0;
                o.put("friend_status", fs);
                o.put("is_friend", fs == 3 ? 1 : 0);
                o.put("blacklisted", has(list(src, "_banned"), me) ? 1 : 0);
                o.put("blacklisted_by_me", mine != null && has(list(mine, "_banned"), id) ? 1 : 0);
                // This is fixed at 1 for every user in this stub, whereas the real API reports 0
                // when the viewer may not message that user.
                o.put("can_write_private_message", 1);
                o.putIfAbsent("online", 0);
                o.put("is_favorite", mine != null && has(list(mine, "_fave"), "user:" + id) ? 1 : 0);
                break;
            case "groups":
                int lv = level(id, me);
                o.put("is_member", member(id, me) ? 1 : 0);
                o.put("is_admin", lv > 0 ? 1 : 0);
                if (lv > 0) o.put("admin_level", Math.min(lv, 3));
                o.put("members_count", list(src, "_members").size());
                o.putIfAbsent("can_message", 1);
                Map<String, Object> u = user(me);
                o.put("is_favorite", u != null && has(list(u, "_fave"), "group:" + id) ? 1 : 0);
                o.put("is_messages_blocked", u != null && has(list(u, "_denied_groups"), id) ? 1 : 0);
                List<Object> links = new ArrayList<>();
                for (Map<String, Object> x : kind("links").values()) if (n(x.get("owner_id")) == -id) links.add(x);
                if (!links.isEmpty()) o.put("links", links);
                break;
            case "posts":
                o.put("likes", likes(src, me));
                o.put("reposts", map("count", list(src, "_reposts").size(), "user_reposted", has(list(src, "_reposts"), me) ? 1 : 0));
                o.put("comments", map("count", comments, "can_post", n(src.get("_closed")) == 0 ? 1 : 0));
                break;
            case "photos":
                o.put("likes", likes(src, me));
                o.put("comments", map("count", comments));
                o.put("tags", map("count", count("tags", "_photo", id, owner)));
                break;
            case "videos": case "market": case "stories": case "audios":
                o.put("likes", likes(src, me));
                if (ct != null) o.put("comments", comments);
                break;
            case "notes": case "topics": o.put("comments", comments); break;
            case "comments": o.put("likes", likes(src, me)); break;
            case "albums": o.put("size", count("photos", "album_id", id, owner)); break;
            case "video_albums": o.put("count", count("videos", "_albums", id, null)); break;
            case "market_albums": o.put("count", count("market", "_albums", id, null)); break;
            case "playlists": o.put("count", list(src, "_audios").size()); break;
            case "polls":
                int votes = 0;
                List<Object> answers = new ArrayList<>(), mineIds = new ArrayList<>();
                for (Object a : list(src, "answers")) votes += list((Map<String, Object>) a, "_voters").size();
                for (Object a : list(src, "answers")) {
                    Map<String, Object> x = new LinkedHashMap<>((Map<String, Object>) a);
                    int v = list(x, "_voters").size();
                    x.put("votes", v);
                    x.put("rate", votes == 0 ? 0 : v * 100.0 / votes);
                    if (has(list(x, "_voters"), me)) mineIds.add(x.get("id"));
                    answers.add(x);
                }
                o.put("answers", answers);
                o.put("votes", votes);
                o.put("answer_ids", mineIds);
                break;
            case "messages":
                long from = n(src.get("from_id")), to = n(src.get("_to"));
                o.put("peer_id", to >= CHAT || from == me ? to : from);
                o.put("out", from == me ? 1 : 0);
                o.put("read_state", Boolean.TRUE.equals(src.get("_unread")) ? 0 : 1);
                o.put("important", has(list(src, "_important"), me));
                List<Object> fwd = new ArrayList<>();
                for (Object f : list(src, "_fwd")) {
                    Map<String, Object> m = find("messages", null, n(f));
                    if (m != null) fwd.add(out("messages", m, me));
                }
                o.put("fwd_messages", fwd);
                Map<String, Object> r = src.get("_reply") == null ? null : find("messages", null, n(src.get("_reply")));
                if (r != null) o.put("reply_message", out("messages", r, me));
                o.putIfAbsent("attachments", new ArrayList<>());
                break;
        }
        return o;
    }

    List<Object> outAll(String kind, List<Map<String, Object>> l, long me) {
        List<Object> r = new ArrayList<>();
        for (Map<String, Object> o : l) r.add(out(kind, o, me));
        return r;
    }

    /** Adds "profiles" and "groups" for every user or community id named in res. */
    Map<String, Object> extended(Map<String, Object> res, long me) {
        java.util.Set<Long> ids = new java.util.LinkedHashSet<>();
        collect(res, ids);
        List<Object> p = new ArrayList<>(), g = new ArrayList<>();
        for (long id : ids) {
            Map<String, Object> o = id > 0 ? user(id) : group(-id);
            if (o != null) (id > 0 ? p : g).add(out(id > 0 ? "users" : "groups", o, me));
        }
        res.put("profiles", p);
        res.put("groups", g);
        return res;
    }

    @SuppressWarnings("unchecked")
    private static void collect(Object v, java.util.Set<Long> ids) {
        if (v instanceof Map) for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) {
            if (e.getValue() instanceof Number && List.of("from_id", "owner_id", "source_id", "user_id", "member_id", "reply_to_user",
                    "admin_id", "invited_by", "signer_id", "created_by", "updated_by", "peer_id").contains(e.getKey())) {
                long id = n(e.getValue());
                if (id != 0 && id < CHAT) ids.add(id);
            } else if (!e.getKey().startsWith("_")) collect(e.getValue(), ids);
        }
        else if (v instanceof List) for (Object o : (List<Object>) v) collect(o, ids);
    }
}
