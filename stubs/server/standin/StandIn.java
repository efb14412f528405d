// Stand-in for the network's servers (API, sign-in, long poll, uploads, files) on 127.0.0.1, for tests and the start command.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    static volatile Data d;
    static HttpServer http, https;
    static int httpsPort = 443;

    public static synchronized void start() {
        if (https != null) return;
        try {
            httpsPort = Integer.getInteger("stand-in.https.port", 443);
            int httpPort = Integer.getInteger("stand-in.http.port", 80);
            reset();
            char[] pass = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stand-in.dir", "target/stand-in"), "server.p12"))) { ks.load(in, pass); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
            kmf.init(ks, pass);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ctx));
            https = s;
            if (httpPort >= 0) http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
            for (HttpServer h : new HttpServer[]{https, http}) if (h != null) {
                h.createContext("/", StandIn::handle);
                h.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stand-in"); t.setDaemon(true); return t; }));
                Thread t = new Thread(h::start); // so the server's dispatcher thread is a daemon too
                t.setDaemon(true);
                t.start();
                t.join();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Drops every change and token issued since, and loads the seed again. */
    @SuppressWarnings("unchecked")
    public static synchronized void reset() {
        try {
            String text = new String(Files.readAllBytes(Paths.get(System.getProperty("stand-in.seed", "stubs/data/seed.json"))), StandardCharsets.UTF_8);
            d = new Data((Map<String, Object>) Json.parse(text.replace("https://api.example/", url("api.example") + "/")));
            Data.ahead = 0;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in: https 127.0.0.1:" + httpsPort + ", http 127.0.0.1:" + Integer.getInteger("stand-in.http.port", 80));
        new CountDownLatch(1).await();
    }

    static String url(String host) { return "https://" + host + (httpsPort == 443 ? "" : ":" + httpsPort); }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static void decode(String q, Map<String, String> p) {
        if (q != null) for (String kv : q.split("&")) {
            int e = kv.indexOf('=');
            if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            x.getRequestBody().transferTo(bo);
            byte[] body = bo.toByteArray();
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> p = new HashMap<>();
            decode(x.getRequestURI().getRawQuery(), p);
            if (!type.startsWith("multipart/")) decode(new String(body, StandardCharsets.ISO_8859_1), p);
            String path = x.getRequestURI().getPath();
            Data data = d;
            if (path.startsWith("/method/")) {
                Object res;
                synchronized (data) {
                    try {
                        res = Data.map("response", Methods.call(data, path.substring(8), p));
                    } catch (Data.Err e) {
                        Map<String, Object> er = Data.map("error_code", e.code, "error_msg", e.getMessage());
                        er.putAll(e.extra);
                        res = Data.map("error", er);
                    }
                }
                json(x, 200, res);
            } else if (path.equals("/token")) token(x, data, p);
            else if (path.equals("/authorize") || path.equals("/validate")) page(x, data, p, path.equals("/validate"));
            else if (path.equals("/im")) poll(x, data, p);
            else if (path.startsWith("/upload/")) {
                Object[] f = part(body, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"));
                if (f == null) json(x, 200, Data.map("error", "no file"));
                else synchronized (data) { json(x, 200, Methods.uploaded(data, path.substring(8), p, (String) f[0], (byte[]) f[1])); }
            } else if (path.equals("/report")) {
                synchronized (data) { data.reports.add(new String(body, StandardCharsets.UTF_8)); }
                send(x, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/version")) json(x, 200, Data.map("version_code", 1, "version_name", "1.0", "message", ""));
            else if (path.equals("/foaf.php")) foaf(x, data, p);
            else if (path.startsWith("/f/") || path.startsWith("/captcha/") || path.startsWith("/sticker/")) {
                String name = path.substring(path.lastIndexOf('/') + 1);
                byte[] b = data.files.get(name);
                send(x, 200, mime(name), b != null ? b : placeholder(name));
            } else send(x, path.equals("/blank.html") ? 200 : 404, "text/html", new byte[0]);
        } catch (RuntimeException | InterruptedException e) {
            e.printStackTrace();
            send(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The error reports the app has posted since the last reset. */
    public static List<String> reports() {
        Data data = d;
        synchronized (data) { return new ArrayList<>(data.reports); }
    }

    /** The network asks the holder of this token to confirm it with a code, as after a suspicious sign-in. */
    public static synchronized void requireValidation(String token, String code) {
        synchronized (d) { d.checks.put(token, code); }
    }

    /** Sets the server's clock this many seconds ahead of this machine's (until the next reset). */
    public static void clockAhead(long seconds) {
        Data.ahead = seconds;
    }

    /** A field of a stored object as the server holds it. */
    public static Object field(String kind, long id, String name) {
        Data data = d;
        synchronized (data) { return data.find(kind, null, id).get(name); }
    }

    /** The public profile document RegistrationDate reads: the user's "created" date. */
    static void foaf(HttpExchange x, Data data, Map<String, String> p) throws IOException {
        Map<String, Object> u;
        synchronized (data) { u = data.user(Data.n(p.get("id"))); }
        if (u == null) { send(x, 404, "text/html", new byte[0]); return; }
        String date = java.time.Instant.ofEpochSecond(Data.n(u.getOrDefault("_registered", 1262304000L))).toString().substring(0, 16);
        send(x, 200, "application/rdf+xml; charset=utf-8", ("<?xml version=\"1.0\"?><rdf:RDF><foaf:Person><ya:created dc:date=\""
                + date + ":00+00:00\"/></foaf:Person></rdf:RDF>").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) x.getResponseBody().write(b);
        x.close();
    }

    static void json(HttpExchange x, int code, Object o) throws IOException {
        send(x, code, "application/json; charset=utf-8", Json.str(o).getBytes(StandardCharsets.UTF_8));
    }

    /** The password grant: a token for a seed account, or the error the sign-in screen expects. */
    static void token(HttpExchange x, Data data, Map<String, String> p) throws IOException {
        String login = p.get("username"), password = p.get("password");
        if (!"password".equals(p.get("grant_type")) || login == null || login.isEmpty() || password == null || password.isEmpty()) {
            json(x, 400, Data.map("error", "invalid_request", "error_description", "username, password and grant_type=password are required"));
            return;
        }
        synchronized (data) {
            Map<String, Object> a = account(data, login);
            if (a != null && Boolean.TRUE.equals(a.get("captcha")) && !captchaOk(data, p)) {
                Map<String, Object> e = Data.map("error", "need_captcha");
                e.putAll(captcha(data));
                json(x, 401, e);
            } else if (a == null || !password.equals(a.get("password")))
                json(x, 401, Data.map("error", "invalid_client", "error_description", "Username or password is incorrect"));
            else if (a.get("code") != null)
                json(x, 401, Data.map("error", "need_validation", "error_description", "open redirect_uri to confirm the sign-in",
                        "redirect_uri", url("oauth.example") + "/validate?username=" + enc(login)));
            else json(x, 200, Data.map("access_token", issue(data, a), "expires_in", 0, "user_id", a.get("user_id")));
        }
    }

    static Map<String, Object> account(Data data, String login) {
        for (Map<String, Object> a : data.accounts()) if (login != null && login.equalsIgnoreCase((String) a.get("login"))) return a;
        return null;
    }

    static Map<String, Object> accountOf(Data data, Long user) {
        for (Map<String, Object> a : data.accounts()) if (Data.n(a.get("user_id")) == user) return a;
        return null;
    }

    static String issue(Data data, Map<String, Object> a) {
        String t = UUID.randomUUID().toString().replace("-", "");
        data.tokens.put(t, Data.n(a.get("user_id")));
        if (a.get("deactivated") != null) data.deactivated.add(t);
        return t;
    }

    static Map<String, Object> captcha(Data data) {
        String sid = String.valueOf(data.seq++);
        data.captchas.put(sid, String.valueOf(data.seed.get("captcha_key")));
        return Data.map("captcha_sid", sid, "captcha_img", url("api.example") + "/captcha/" + sid + ".png");
    }

    static boolean captchaOk(Data data, Map<String, String> p) {
        String sid = p.get("captcha_sid"), key = data.captchas.get(sid == null ? "" : sid);
        if (key == null || !key.equals(p.get("captcha_key"))) return false;
        data.captchas.remove(sid);
        return true;
    }

    /** The sign-in page (and the validation page): a form; a good answer redirects with the token in the fragment. */
    static void page(HttpExchange x, Data data, Map<String, String> p, boolean validate) throws IOException {
        String login = p.get("username"), msg = "";
        if (x.getRequestMethod().equals("POST")) synchronized (data) {
            String check = validate ? data.checks.get(String.valueOf(p.get("token"))) : null;
            Map<String, Object> a = check != null ? accountOf(data, data.tokens.get(p.get("token"))) : account(data, login);
            boolean ok = a != null && (check != null ? check.equals(p.get("code")) : validate ? String.valueOf(a.get("code")).equals(p.get("code")) : String.valueOf(a.get("password")).equals(p.get("password")));
            if (ok) {
                data.checks.remove(p.get("token"));
                String t = issue(data, a), to = p.getOrDefault("redirect_uri", "https://redirect.example/blank.html") + "#";
                if (p.get("group_ids") != null)
                    for (String g : p.get("group_ids").split(",")) to += "access_token_" + g + "=" + t + "&";
                else to += "access_token=" + t + "&";
                x.getResponseHeaders().set("Location", to + "expires_in=0&user_id=" + a.get("user_id"));
                send(x, 302, "text/html", new byte[0]);
                return;
            }
            msg = "<p>" + (validate ? "Wrong code" : "Wrong login or password") + "</p>";
        }
        StringBuilder h = new StringBuilder("<html><body><form method='post'>" + msg);
        for (String k : new String[]{"client_id", "redirect_uri", "scope", "group_ids", "token"})
            if (p.get(k) != null) h.append("<input type='hidden' name='").append(k).append("' value='").append(p.get(k).replace("'", "&#39;")).append("'>");
        h.append(validate ? "<input type='hidden' name='username' value='" + String.valueOf(login).replace("'", "&#39;") + "'>Code: <input name='code'>"
                : "Login: <input name='username'> Password: <input type='password' name='password'>");
        send(x, 200, "text/html; charset=utf-8", h.append("<input type='submit'></form></body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Long poll: the updates for the key's user from ts on, or none after the wait (capped at a few seconds). */
    static void poll(HttpExchange x, Data data, Map<String, String> p) throws IOException, InterruptedException {
        Object res;
        synchronized (data) {
            Long user = data.lpKeys.get(p.get("key"));
            long ts = Data.n(p.get("ts")), end = System.currentTimeMillis() + 1000 * Math.min(Math.max(Data.n(p.get("wait")), 0), Long.getLong("stand-in.poll.wait", 3));
            List<Object> updates = new ArrayList<>();
            while (user != null) {
                for (Object[] e : data.events) if ((Long) e[0] >= ts && e[1].equals(user)) updates.add(e[2]);
                long left = end - System.currentTimeMillis();
                if (!updates.isEmpty() || left <= 0) break;
                data.wait(left);
            }
            res = user == null ? Data.map("failed", 2) : Data.map("ts", data.ts, "updates", updates);
        }
        json(x, 200, res);
    }

    /** {file name, bytes} of the first file part of a multipart body. */
    static Object[] part(byte[] body, String boundary) {
        String s = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : s.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
            if (m.find()) {
                String content = part.substring(h + 4);
                if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
                return new Object[]{m.group(1), content.getBytes(StandardCharsets.ISO_8859_1)};
            }
        }
        return null;
    }

    static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        // Unlike files in those formats, a .jpg is served here as image/png and an .mp3 or .ogg as
        // audio/wav, because placeholder() builds a PNG or a WAV for these names rather than JPEG,
        // MP3 or Ogg data, so each label matches the bytes that are actually sent.
        return Map.of("png", "image/png", "jpg", "image/png", "gif", "image/gif", "mp3", "audio/wav", "ogg", "audio/wav",
                "mp4", "video/mp4", "txt", "text/plain", "pdf", "application/pdf").getOrDefault(ext, "application/octet-stream");
    }

    /** A file made up for a name the data points at: a small one-colour PNG for images (a two-frame GIF for .gif), a short silent WAV for audio. */
    static byte[] placeholder(String name) {
        String type = mime(name);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        if (type.equals("image/gif")) {
            int w = 8, c = name.hashCode() | 0x404040;
            o.writeBytes(new byte[]{'G', 'I', 'F', '8', '9', 'a', (byte) w, 0, (byte) w, 0, (byte) 0x80, 0, 0,
                    (byte) (c >> 16), (byte) (c >> 8), (byte) c, (byte) ~(c >> 16), (byte) ~(c >> 8), (byte) ~c});
            for (int f = 0; f < 2; f++) { // two frames of 200 ms: the first colour, then its inverse
                o.writeBytes(new byte[]{0x21, (byte) 0xf9, 4, 0, 20, 0, 0, 0, 0x2c, 0, 0, 0, 0, (byte) w, 0, (byte) w, 0, 0});
                ByteArrayOutputStream px = new ByteArrayOutputStream();
                int acc = 0, bits = 0;
                for (int i = 0; i <= w * w; i++) // LZW of 2-bit codes: a clear code (4) before each pixel keeps codes 3 bits wide; 5 ends
                    for (int code : i < w * w ? new int[]{4, f} : new int[]{5}) {
                        acc |= code << bits;
                        for (bits += 3; bits >= 8; bits -= 8, acc >>= 8) px.write(acc);
                    }
                px.write(acc);
                o.write(2);
                o.write(px.size());
                o.writeBytes(px.toByteArray());
                o.write(0);
            }
            o.write(0x3b);
        } else if (type.startsWith("image")) {
            int w = 64, c = name.hashCode() | 0x404040;
            byte[] raw = new byte[w * (w * 3 + 1)];
            for (int y = 0; y < w; y++) for (int i = 0; i < w; i++)
                for (int k = 0; k < 3; k++) raw[y * (w * 3 + 1) + 1 + i * 3 + k] = (byte) (c >> (16 - 8 * k));
            Deflater z = new Deflater();
            z.setInput(raw);
            z.finish();
            byte[] buf = new byte[raw.length];
            int len = z.deflate(buf);
            o.writeBytes(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(o, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
            chunk(o, "IDAT", java.util.Arrays.copyOf(buf, len));
            chunk(o, "IEND", new byte[0]);
        } else if (type.startsWith("audio")) {
            int n = 8000;
            java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                    .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
            for (int i = 0; i < n; i++) b.put((byte) 128);
            return b.array();
        } else o.writeBytes(("placeholder " + name + "\n").getBytes(StandardCharsets.UTF_8));
        return o.toByteArray();
    }

    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        o.writeBytes(t);
        o.writeBytes(data);
        o.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
