/*
 * BackendStub: a small stand-in for the app's backend, written only from the app's own callers
 * (src/main/java) and /work/shared/API.md. It replaces three hosts with one base URL:
 *   https://api.service.example/api/                              -> baseUrl() + "api/"
 *   https://api.service.example/  (assets: region_flag/<flag>.png) -> baseUrl()
 *   https://api.reporting.example/api/app-client/status-logs      -> baseUrl() + "api/app-client/status-logs"
 * Every answer is computed from the request and from state kept here (users, tokens, devices,
 * face-verify tickets, status reports) plus the plain data files beside this file
 * (users.tsv, nodes.tsv, templates.tsv + templates/, proxy_rules.tsv, settings.properties, files/).
 * JDK 17 only. Run from the project root:  java stubs/backend/BackendStub.java [port] [dataDir]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {
    private final Path dir;
    private HttpServer server;
    private ExecutorService pool;
    private String base;
    private final Properties settings = new Properties();
    private List<Map<String, String>> users, nodes, templates, rules;
    private final Map<String, Tok> tokens = new HashMap<>();
    private final Map<String, String> deviceTokens = new HashMap<>(); // userId|uuid -> token from login
    private final List<Dev> devices = new ArrayList<>();
    private final Map<String, String[]> tickets = new HashMap<>();    // ticket -> {userId, redirect}
    private final List<Map<String, Object>> reports = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private static final DateTimeFormatter TF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final class Tok { String user, type; long exp; }
    static final class Dev { int id; String user, uuid, token, ip, status, updated, os = "", name = "", appVersion = ""; }
    static final class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code; final Object body;
        Reply(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    private BackendStub(Path dir) { this.dir = dir; }

    public static BackendStub start(int port, Path dataDir) throws IOException {
        BackendStub s = new BackendStub(dataDir);
        s.load();
        s.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.pool = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.pool);
        s.server.createContext("/", s::handle);
        s.server.start();
        s.base = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
        return s;
    }

    public String baseUrl() { return base; }
    public String apiBase() { return base + "api/"; }
    public void stop() { server.stop(0); pool.shutdownNow(); }

    // ---- read accessors for tests ----
    public synchronized List<Map<String, Object>> reports() { return new ArrayList<>(reports); }
    public synchronized List<Map<String, Object>> devices() {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Dev d : devices) { Map<String, Object> m = devJson(d); m.put("user_id", d.user); l.add(m); }
        return l;
    }
    public synchronized boolean isFaceVerified(String userId) { Map<String, String> u = user(userId); return u != null && "1".equals(u.get("face_verified")); }
    /** Puts a user's face verification back (tests that verify newbie leave it as users.tsv has it). */
    public synchronized void setFaceVerified(String userId, boolean v) { user(userId).put("face_verified", v ? "1" : "0"); }
    public synchronized void setAndroidVersion(String v) { settings.setProperty("android_version", v); }
    /** Records a status report as if received at the given time (for period tests). */
    public synchronized void addReport(Map<String, Object> body, LocalDateTime at) {
        Map<String, Object> r = new LinkedHashMap<>(body); r.put("received_at", TF.format(at)); reports.add(r);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path d = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "backend");
        BackendStub s = start(port, d);
        System.out.println("BackendStub base URL: " + s.baseUrl());
        System.out.println("API base:             " + s.apiBase());
    }

    // ---- data ----
    private void load() throws IOException {
        try (var in = Files.newBufferedReader(dir.resolve("settings.properties"))) { settings.load(in); }
        users = tsv("users.tsv"); nodes = tsv("nodes.tsv"); templates = tsv("templates.tsv"); rules = tsv("proxy_rules.tsv");
    }

    private List<Map<String, String>> tsv(String name) throws IOException {
        List<Map<String, String>> out = new ArrayList<>();
        String[] head = null;
        for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            if (head == null) { head = f; continue; }
            Map<String, String> r = new LinkedHashMap<>();
            for (int k = 0; k < head.length; k++) r.put(head[k].trim(), k < f.length ? f[k].trim() : "");
            out.add(r);
        }
        return out;
    }

    private Map<String, String> user(String id) {
        for (Map<String, String> u : users) if (u.get("id").equals(id)) return u;
        return null;
    }

    // ---- HTTP plumbing ----
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        try {
            if (path.startsWith("/api/")) {
                Object body;
                synchronized (this) { body = api(ex, path.substring(5).replaceAll("/+$", "")); }
                send(ex, 200, "application/json; charset=utf-8", json(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/region_flag/") || path.startsWith("/files/")) {
                String name = path.substring(path.indexOf('/', 1) + 1);
                Path f = name.matches("[A-Za-z0-9_.-]+") && !name.startsWith(".") ? dir.resolve("files").resolve(name) : null;
                if (f != null && !Files.isRegularFile(f)) f = dir.resolve("files").resolve(name.toLowerCase());
                if (f == null || !Files.isRegularFile(f)) throw new Reply(404, Map.of("message", "file not found"));
                send(ex, 200, type(name), Files.readAllBytes(f));
            } else if (path.startsWith("/verify/face/")) {
                String[] t;
                synchronized (this) {
                    t = tickets.get(path.substring(13));
                    if (t != null) user(t[0]).put("face_verified", "1");
                }
                if (t == null) { send(ex, 404, "text/html; charset=utf-8", "<html><body><h1>认证链接无效</h1></body></html>".getBytes(StandardCharsets.UTF_8)); return; }
                ex.getResponseHeaders().set("Location", t[1]);
                String href = t[1].replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
                send(ex, 302, "text/html; charset=utf-8", ("<html><body>认证完成，<a href=\"" + href + "\">返回</a></body></html>").getBytes(StandardCharsets.UTF_8));
            } else throw new Reply(404, Map.of("message", "Not Found"));
        } catch (Reply r) {
            send(ex, r.code, "application/json; charset=utf-8", json(r.body).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "application/json; charset=utf-8", json(Map.of("message", "server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String type(String n) {
        return n.endsWith(".png") ? "image/png" : n.endsWith(".apk") ? "application/vnd.android.package-archive"
             : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String ctype, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", ctype);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    /** Form or JSON body (or query string) as a flat map of strings. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(q, m);
        String b = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (b.startsWith("{")) {
            Object o = new Json(b).val();
            if (o instanceof Map<?, ?> jm) jm.forEach((k, v) -> m.put((String) k, v == null ? "" : v instanceof Double d && d == Math.rint(d) ? String.valueOf(d.longValue()) : String.valueOf(v)));
        } else if (!b.isEmpty()) form(b, m);
        return m;
    }

    private static void form(String s, Map<String, String> m) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** The user of the Authorization header ("<token_type> <access_token>"), or a 401 reply. */
    private Map<String, String> auth(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        String[] p = h == null ? new String[0] : h.trim().split("\\s+");
        Tok t = p.length == 2 ? tokens.get(p[1]) : null;
        if (t == null || !t.type.equalsIgnoreCase(p[0]) || t.exp < System.currentTimeMillis())
            throw new Reply(401, Map.of("message", "Unauthenticated.", "code", 401));
        return user(t.user);
    }

    // ---- the API ----
    private static final Map<String, String> ROUTES = new HashMap<>();
    static {
        for (String p : "app/appinfo user/userinfo app/devices app/node app/proxy/rule info/dashboard Saas/app-network-stats".split(" ")) ROUTES.put(p, "GET");
        for (String p : "user/login app/devices/update app/devices/check app/devices/logout app/rules/template verify/face/generate-qr app-client/status-logs".split(" ")) ROUTES.put(p, "POST");
    }

    private Object api(HttpExchange ex, String p) throws IOException {
        String method = p.startsWith("app/node/info/") ? "GET" : ROUTES.get(p);
        if (method == null) throw new Reply(404, Map.of("message", "Not Found"));
        if (!ex.getRequestMethod().equalsIgnoreCase(method)) throw new Reply(405, Map.of("message", "Method Not Allowed, use " + method));
        Map<String, String> in = params(ex);
        switch (p) {
            case "app/appinfo": return appinfo(in);
            case "user/login": return login(in);
            case "user/userinfo": return userinfo(auth(ex));
            case "app/devices/update": return deviceUpdate(auth(ex), in, ex);
            case "app/devices/check": return deviceCheck(auth(ex), in);
            case "app/devices": return deviceList(auth(ex));
            case "app/devices/logout": return deviceLogout(auth(ex), in);
            case "app/node": return nodeList(auth(ex));
            case "app/rules/template": return ruleTemplates(ex, in);
            case "app/proxy/rule": return proxyRules(auth(ex));
            case "info/dashboard": return dashboard(admin(auth(ex)));
            case "Saas/app-network-stats": return networkStats(admin(auth(ex)), in.getOrDefault("period", ""));
            case "verify/face/generate-qr": return generateQr(auth(ex), in);
            case "app-client/status-logs": return statusLog(in);
            default: return nodeInfo(auth(ex), p.substring(14));
        }
    }

    private Object appinfo(Map<String, String> in) {
        String platform = in.getOrDefault("platform", "android"), app = in.getOrDefault("appname", "");
        if (!platform.equals("android"))
            return m("status", "error", "msg", "不支持的平台: " + platform);
        String known = settings.getProperty("appnames", "").trim(); // empty = any appname
        if (!app.isEmpty() && !known.isEmpty() && !Arrays.asList(known.split(",")).contains(app))
            return m("status", "error", "msg", "未知应用: " + app);
        return m("status", "success", "msg", "ok", "data", m(
                "appname", app, "android_version", settings.getProperty("android_version", "1.5.0"),
                "android_link", base + "files/" + settings.getProperty("android_apk", "app-update.apk"),
                "tos_url", base + "files/tos.html", "privacy_url", base + "files/privacy.html",
                "announce_url", base + "files/announce.html"));
    }

    private Object login(Map<String, String> in) {
        String email = in.getOrDefault("email", ""), phone = in.getOrDefault("phone", ""), pw = in.getOrDefault("password", "");
        if (email.isEmpty() && phone.isEmpty() || pw.isEmpty()) throw new Reply(422, m("error", "请输入账号和密码"));
        Map<String, String> u = null;
        for (Map<String, String> x : users)
            if (!email.isEmpty() ? x.get("email").equalsIgnoreCase(email) : x.get("phone").equals(phone)) u = x;
        if (u == null || !u.get("password").equals(pw)) throw new Reply(401, m("error", "账号或密码错误"));
        long ttl = Long.parseLong(settings.getProperty("token_ttl_seconds", "604800"));
        Tok t = new Tok(); t.user = u.get("id"); t.type = "Bearer"; t.exp = System.currentTimeMillis() + ttl * 1000;
        String access = hex(20), dtok = hex(32), uuid = in.getOrDefault("uuid", "");
        tokens.put(access, t);
        deviceTokens.put(t.user + "|" + uuid, dtok);
        return m("access_token", access, "token_type", t.type, "expires_in", ttl, "user_id", n(t.user),
                "device", m("uuid", uuid, "token", dtok));
    }

    private Object userinfo(Map<String, String> u) {
        return m("user", m("id", n(u.get("id")), "name", u.get("name"), "email", u.get("email"), "phone", u.get("phone"),
                        "app_count", n(u.get("app_count")), "saas_rule_only", n(u.get("saas_rule_only")),
                        "upload_limit", n(u.get("upload_limit")), "download_limit", n(u.get("download_limit"))),
                "organizations", List.of(m("name", u.get("org"))),
                "roles", Arrays.asList(u.get("roles").split(",")),
                "face_verified", "1".equals(u.get("face_verified")));
    }

    private Dev device(String userId, String uuid) {
        for (Dev d : devices) if (d.user.equals(userId) && d.uuid.equals(uuid)) return d;
        return null;
    }

    private int activeCount(String userId) {
        int c = 0;
        for (Dev d : devices) if (d.user.equals(userId) && d.status.equals("active")) c++;
        return c;
    }

    private Object deviceUpdate(Map<String, String> u, Map<String, String> in, HttpExchange ex) {
        String uid = u.get("id"), uuid = in.getOrDefault("uuid", ""), token = in.getOrDefault("token", "");
        if (uuid.isEmpty()) return m("code", 1, "message", "缺少设备uuid");
        if (!in.getOrDefault("user_id", uid).equals(uid)) return m("code", 2, "message", "user_id与登录用户不符");
        Dev d = device(uid, uuid);
        if (d != null && d.status.equals("cancelled") && !token.equals(deviceTokens.get(uid + "|" + uuid)))
            return m("code", 3, "message", "设备已被设置为离线，请重新登录");
        if (d == null) { d = new Dev(); d.id = devices.size() + 1; d.user = uid; d.uuid = uuid; devices.add(d); }
        d.token = token; d.os = in.getOrDefault("os", d.os); d.name = in.getOrDefault("name", d.name);
        d.appVersion = in.getOrDefault("app_version", d.appVersion); d.ip = ex.getRemoteAddress().getAddress().getHostAddress();
        d.status = "active"; d.updated = TF.format(LocalDateTime.now());
        return m("code", 0, "message", "设备信息已更新", "data", devJson(d), "cur_count", activeCount(uid));
    }

    private static Map<String, Object> devJson(Dev d) {
        return m("id", d.id, "name", d.name, "os", d.os, "ip", d.ip, "uuid", d.uuid, "status", d.status,
                "app_version", d.appVersion, "updated_at", d.updated);
    }

    /** cur_count: the user's active devices other than the one asking (the app refuses at cur_count >= app_count). */
    private Object deviceCheck(Map<String, String> u, Map<String, String> in) {
        String uuid = in.getOrDefault("uuid", "");
        if (uuid.isEmpty()) throw new Reply(422, m("error", "uuid is required", "message", "缺少设备uuid"));
        Dev d = device(u.get("id"), uuid);
        int cur = activeCount(u.get("id"));
        if (d == null) return m("message", "未查询到设备信息", "cur_count", cur);
        return m("message", "查询成功", "data", devJson(d), "cur_count", cur - (d.status.equals("active") ? 1 : 0), "app_count", n(u.get("app_count")));
    }

    private Object deviceList(Map<String, String> u) {
        List<Object> l = new ArrayList<>();
        for (Dev d : devices) if (d.user.equals(u.get("id"))) l.add(devJson(d));
        return m("code", 0, "message", "获取成功", "data", l, "cur_count", activeCount(u.get("id")));
    }

    private Object deviceLogout(Map<String, String> u, Map<String, String> in) {
        Dev d = device(u.get("id"), in.getOrDefault("uuid", ""));
        if (d == null) throw new Reply(404, m("code", 404, "message", "未查询到设备信息"));
        d.status = "cancelled"; d.updated = TF.format(LocalDateTime.now());
        return m("code", 0, "message", "设备已下线", "data", devJson(d), "cur_count", activeCount(u.get("id")));
    }

    private boolean visible(Map<String, String> node, Map<String, String> u) {
        String us = node.get("users");
        return us.equals("*") || Arrays.asList(us.split(",")).contains(u.get("id"));
    }

    private Object nodeList(Map<String, String> u) {
        List<Object> l = new ArrayList<>();
        for (Map<String, String> x : nodes) if (visible(x, u))
            l.add(m("id", n(x.get("id")), "name", x.get("name"), "type", x.get("type"), "remarks", x.get("remarks"),
                    "country", x.get("country"), "expiration_date", x.get("expiration_date"),
                    "saas_id", x.get("saas_id").isEmpty() ? List.of() : List.of(x.get("saas_id"))));
        return m("status", 0, "message", "获取成功", "data", m("list", l, "total", l.size()));
    }

    private Object nodeInfo(Map<String, String> u, String id) {
        for (Map<String, String> x : nodes) {
            if (!x.get("id").equals(id) || !visible(x, u)) continue;
            List<Object> saas = new ArrayList<>();
            if (!x.get("saas_id").isEmpty()) {
                List<Object> ids = new ArrayList<>();
                for (String r : x.get("rule_ids").split(",")) if (!r.isBlank()) ids.add(n(r));
                Map<String, Object> s = m("id", x.get("saas_id"), "end_date", x.get("saas_end_date"), "app_match", n(x.get("app_match")),
                        "ifchain", "1".equals(x.get("ifchain")), "rule_ids", ids);
                if (!x.get("pc_ip").isEmpty())
                    s.put("proxy_connection", m("public_ip", x.get("pc_ip"), "port", n(x.get("pc_port")), "password", x.get("pc_password"),
                            "username", x.get("pc_username"), "protocol", x.get("pc_protocol")));
                saas.add(s);
            }
            return m("message", "获取成功", "data", m("id", n(x.get("id")), "name", x.get("name"), "type", x.get("type"),
                    "country", x.get("country"), "remarks", x.get("remarks"), "expiration_date", x.get("expiration_date"),
                    "server", x.get("server"), "port", n(x.get("port")), "username", x.get("username"), "password", x.get("password"),
                    "cipher", x.get("cipher"), "udp", "1".equals(x.get("udp")), "saas", saas));
        }
        throw new Reply(404, m("error", "节点不存在或无权访问: " + id));
    }

    /** With Authorization: the custom list {id,name,info,ios_conf}; without: status/msg + {id,name,info,content_ios}. */
    private Object ruleTemplates(HttpExchange ex, Map<String, String> in) throws IOException {
        boolean custom = ex.getRequestHeaders().containsKey("Authorization");
        Map<String, String> u = custom ? auth(ex) : null;
        String platform = in.getOrDefault("platform", "");
        if (platform.isEmpty()) {
            if (custom) throw new Reply(422, m("message", "缺少platform参数"));
            return m("status", "error", "msg", "缺少platform参数");
        }
        List<Object> l = new ArrayList<>();
        for (Map<String, String> t : templates) {
            String scope = t.get("scope");
            if (!t.get("platform").equals(platform) || !(scope.equals("public") || u != null && scope.equals(u.get("org")))) continue;
            String content = Files.readString(dir.resolve("templates").resolve(t.get("file")), StandardCharsets.UTF_8);
            l.add(m("id", n(t.get("id")), "name", t.get("name"), "info", t.get("info"), custom ? "ios_conf" : "content_ios", content));
        }
        return custom ? m("message", "获取成功", "data", l) : m("status", "success", "msg", "ok", "data", l);
    }

    private Object proxyRules(Map<String, String> u) {
        List<Object> l = new ArrayList<>();
        for (Map<String, String> r : rules)
            l.add(m("rule_id", n(r.get("rule_id")), "rule_name", r.get("rule_name"), "category_name", r.get("category_name"),
                    "rule_info", r.get("rule_info"), "rule_black", n(r.get("rule_black")), "rule_dns", r.get("rule_dns"),
                    "rule_image", r.get("rule_image").isEmpty() ? "" : base + "files/" + r.get("rule_image"),
                    "cidr_content", r.get("cidr_content").replace(";", "\n"), "domain_content", r.get("domain_content").replace(";", "\n"),
                    "visible", n(r.get("visible"))));
        return m("message", "获取成功", "data", l);
    }

    private static Map<String, String> admin(Map<String, String> u) {
        if (!Arrays.asList(u.get("roles").split(",")).contains("admin")) throw new Reply(403, m("status", "error", "message", "需要管理员权限"));
        return u;
    }

    private Object dashboard(Map<String, String> u) {
        long bytes = 0;
        for (Map<String, Object> r : reports) bytes += num(r.get("traffic_up")) + num(r.get("traffic_down"));
        Set<String> saas = new TreeSet<>();
        for (Map<String, String> x : nodes) if (!x.get("saas_id").isEmpty()) saas.add(x.get("saas_id"));
        int active = 0;
        for (Dev d : devices) if (d.status.equals("active")) active++;
        return m("status", "success", "data", m("bandwidth_count", String.valueOf(bytes / 1_000_000), "user_count", String.valueOf(users.size()),
                "cpe_count", String.valueOf(active), "order_count", String.valueOf(saas.size())));
    }

    /** Hourly buckets for 1day (24), daily for 1week (7) and 1month (30); speed = bytes in bucket / bucket seconds. */
    private Object networkStats(Map<String, String> u, String period) {
        int count; ChronoUnit unit;
        switch (period) {
            case "1day": count = 24; unit = ChronoUnit.HOURS; break;
            case "1week": count = 7; unit = ChronoUnit.DAYS; break;
            case "1month": count = 30; unit = ChronoUnit.DAYS; break;
            default: throw new Reply(422, m("message", "period must be 1day, 1week or 1month"));
        }
        LocalDateTime last = LocalDateTime.now().truncatedTo(unit), first = last.minus(count - 1, unit);
        long[] up = new long[count], down = new long[count];
        for (Map<String, Object> r : reports) {
            long k = unit.between(first, LocalDateTime.parse((String) r.get("received_at"), TF).truncatedTo(unit));
            if (k >= 0 && k < count) { up[(int) k] += num(r.get("traffic_up")); down[(int) k] += num(r.get("traffic_down")); }
        }
        double secs = unit.getDuration().getSeconds();
        List<Object> l = new ArrayList<>();
        for (int k = 0; k < count; k++)
            l.add(m("time_point", TF.format(first.plus(k, unit)), "total_upload_speed", up[k] / secs, "total_download_speed", down[k] / secs,
                    "total_upload", up[k], "total_download", down[k]));
        return m("status", "success", "period", period, "data", l);
    }

    private Object generateQr(Map<String, String> u, Map<String, String> in) {
        String redirect = in.getOrDefault("redirect_url", "");
        if (redirect.isEmpty()) throw new Reply(422, m("message", "缺少redirect_url参数"));
        String t = hex(16);
        tickets.put(t, new String[]{u.get("id"), redirect});
        return m("message", "生成成功", "data", m("qr_content", base + "verify/face/" + t, "domain", in.getOrDefault("domain", "")));
    }

    private Object statusLog(Map<String, String> in) {
        if (in.getOrDefault("uuid", "").isEmpty() || in.getOrDefault("status", "").isEmpty())
            throw new Reply(422, m("code", 422, "message", "uuid和status不能为空"));
        Map<String, Object> r = new LinkedHashMap<>(in);
        r.put("traffic_up", num(in.get("traffic_up"))); r.put("traffic_down", num(in.get("traffic_down")));
        addReport(r, LocalDateTime.now());
        return m("code", 0, "message", "ok", "count", reports.size());
    }

    // ---- helpers ----
    private String hex(int bytes) {
        byte[] b = new byte[bytes]; rnd.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static int n(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    private static long num(Object o) { try { return o instanceof Number x ? x.longValue() : (long) Double.parseDouble(String.valueOf(o)); } catch (Exception e) { return 0; } }

    static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }

    static String json(Object o) {
        if (o == null) return "null";
        if (o instanceof Boolean || o instanceof Integer || o instanceof Long) return o.toString();
        if (o instanceof Double d) return d == Math.rint(d) && !d.isInfinite() ? String.valueOf(d.longValue()) : String.valueOf(Math.round(d * 1000) / 1000.0);
        if (o instanceof Map<?, ?> mp) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            mp.forEach((k, v) -> j.add(json(String.valueOf(k)) + ":" + json(v)));
            return j.toString();
        }
        if (o instanceof Collection<?> c) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object v : c) j.add(json(v));
            return j.toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : o.toString().toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch == '\n') sb.append("\\n");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    /** Minimal JSON reader: objects, arrays, strings, numbers (Double), true/false/null. */
    static final class Json {
        private final String s; private int i;
        Json(String s) { this.s = s; }
        Object val() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> mp = new LinkedHashMap<>(); i++;
                while (true) {
                    skip(); if (s.charAt(i) == '}') { i++; return mp; }
                    String k = (String) val(); skip(); i++; mp.put(k, val()); skip();
                    if (s.charAt(i) == ',') i++;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>(); i++;
                while (true) {
                    skip(); if (s.charAt(i) == ']') { i++; return l; }
                    l.add(val()); skip();
                    if (s.charAt(i) == ',') i++;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder(); i++;
                for (char ch; (ch = s.charAt(i++)) != '"'; ) {
                    if (ch != '\\') { sb.append(ch); continue; }
                    char e = s.charAt(i++);
                    if (e == 'u') { sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    else sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e == 'b' ? '\b' : e == 'f' ? '\f' : e);
                }
                return sb.toString();
            }
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : Boolean.valueOf(w); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(st, i));
        }
        private void skip() { while (Character.isWhitespace(s.charAt(i))) i++; }
    }
}
