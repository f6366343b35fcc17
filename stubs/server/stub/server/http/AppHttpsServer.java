// Stands in for: the app's HTTPS app server (discovery get_server_https and the /app/...
// endpoints) and its file store (upload, download).
package stub.server.http;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import stub.server.StandInState;

/**
 * One HttpsServer on 127.0.0.1 (a free port) with the test certificate. /app/... are the app
 * server's endpoints, answered from the state; /fs/upload takes the uploader's multipart POST
 * (fields token, key, file) and /fs/file/<key> serves the stored bytes, as does
 * /app/seaweedfsdownload?fid=<key>.
 */
public class AppHttpsServer {

    /** Creates the login of a user the app registers (the XMPP stand-in's account). */
    public interface Accounts {
        void create(String username, String password) throws Exception;

        void changePassword(String username, String password) throws Exception;
    }

    /** A pending SMS verification: the code the server "sent" to the phone. */
    public static final class SmsRequest {
        public final String reqId;
        public final String phone;
        public final String code;
        volatile boolean verified;

        SmsRequest(String reqId, String phone, String code) {
            this.reqId = reqId;
            this.phone = phone;
            this.code = code;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInState state;
    private final Accounts accounts;
    private final Map<String, SmsRequest> sms = new ConcurrentHashMap<>();
    /** Request ids given for password resets whose username has not come yet. */
    private final Set<String> resetIds = ConcurrentHashMap.newKeySet();
    private HttpsServer server;
    private ExecutorService executor;
    private volatile int xmppPort;

    public AppHttpsServer(StandInState state, Accounts accounts) {
        this.state = state;
        this.accounts = accounts;
    }

    public void start(SSLContext sslContext, int xmppPort) throws IOException {
        this.xmppPort = xmppPort;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + getPort();
    }

    public String uploadUrl() {
        return baseUrl() + "/fs/upload";
    }

    public String downloadUrlPrefix() {
        return baseUrl() + "/fs/file/";
    }

    /** The latest SMS code sent to this phone number, or null. */
    public String lastSmsCode(String phone) {
        String code = null;
        for (SmsRequest r : sms.values()) {
            if (r.phone.equals(phone)) {
                code = r.code;
            }
        }
        return code;
    }

    // ------------------------------------------------------------------ discovery

    /** The discovery document, as ServerConfig.loads parses it. */
    public JSONObject discoveryDocument() {
        JSONObject doc = new JSONObject(true);
        JSONObject xmpp = new JSONObject(true);
        xmpp.put("ip", "127.0.0.1");
        xmpp.put("domain", state.getDomain());
        xmpp.put("port", xmppPort);
        doc.put("xmpp", xmpp);
        JSONObject sip = new JSONObject(true);
        sip.put("ip", "127.0.0.1");
        sip.put("domain", state.getDomain());
        sip.put("port", 0);
        doc.put("sip", sip);
        JSONObject app = new JSONObject(true);
        app.put("ip", "127.0.0.1");
        app.put("port", getPort());
        doc.put("appserver", app);
        JSONObject cloudfs = new JSONObject(true);
        cloudfs.put("cloudfstype", "qiniu");
        cloudfs.put("dumps", "dumps");
        cloudfs.put("dump_bucket_name", "dumps");
        cloudfs.put("file_bucket_name", "files");
        cloudfs.put("public_html", downloadUrlPrefix());
        cloudfs.put("file", downloadUrlPrefix());
        cloudfs.put("ota", downloadUrlPrefix());
        cloudfs.put("upload_url", uploadUrl());
        cloudfs.put("download_url_prefix", downloadUrlPrefix());
        doc.put("cloudfs", cloudfs);
        JSONObject info = new JSONObject(true);
        info.put("id", "standin");
        info.put("name", "Stand-in server");
        info.put("description", "Loopback stand-in of the app's servers");
        info.put("logo_url", "");
        doc.put("serverinfo", info);
        JSONObject functions = new JSONObject(true);
        functions.put("smsmessage", false);
        functions.put("pushmessage", false);
        functions.put("videomcu", false);
        functions.put("top_article", false);
        functions.put("ldap", false);
        functions.put("register_user", true);
        doc.put("functioninfo", functions);
        JSONObject product = new JSONObject(true);
        product.put("agreement_url", baseUrl() + "/app/agreement");
        product.put("provider_name", "Stand-in");
        product.put("provider_shortname", "Stand-in");
        product.put("android_how_to_use_url", baseUrl() + "/app/how_to_use");
        product.put("product_name", "Messenger");
        product.put("product_type", "standard");
        product.put("official_url", baseUrl() + "/");
        doc.put("product_info", product);
        return doc;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            Map<String, String> params = query(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, Part> parts = new LinkedHashMap<>();
            if (type != null && type.startsWith("multipart/form-data")) {
                parts = Multipart.parse(body, type);
                for (Part p : parts.values()) {
                    if (p.fileName == null) {
                        params.put(p.name, new String(p.bytes, StandardCharsets.UTF_8));
                    }
                }
            } else if (body.length > 0 && (type == null || type.contains("x-www-form-urlencoded"))) {
                params.putAll(query(new String(body, StandardCharsets.UTF_8)));
            }
            if (path.startsWith("/fs/upload")) {
                upload(ex, params, parts);
            } else if (path.startsWith("/fs/file/")) {
                download(ex, URLDecoder.decode(path.substring("/fs/file/".length()), "UTF-8"));
            } else if (path.equals("/app/seaweedfsdownload")) {
                download(ex, params.get("fid"));
            } else {
                route(ex, path, params, parts);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> p, Map<String, Part> parts) throws Exception {
        switch (path) {
            case "/app/get_server_https":
                json(ex, discoveryDocument());
                return;
            case "/app/get_user":
                getUser(ex, p);
                return;
            case "/app/register_user":
                registerUser(ex, p);
                return;
            case "/app/register_verify_smscode":
                verifySms(ex, p);
                return;
            case "/app/reset_pwd_req":
                json(ex, resetRequest(p));
                return;
            case "/app/reset_pwd_submit":
                resetPassword(ex, p);
                return;
            case "/app/applyuser":
                json(ex, applyUser(p, parts));
                return;
            case "/app/queryapplyuserrequest":
                json(ex, queryApplications(p));
                return;
            case "/app/getdepartments":
                json(ex, departments());
                return;
            case "/app/parse_content_url":
                json(ex, parseContentUrl(p.get("content_url")));
                return;
            case "/app/show_article": {
                Akeychat.Article a = state.article(p.get("article_id"));
                if (a == null) {
                    send(ex, 404, "text/html; charset=utf-8",
                            "<html><body><h1>No such article</h1></body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + html(a.getTitle())
                        + "</title></head><body><h1>" + html(a.getTitle()) + "</h1><p>" + html(a.getDigest())
                        + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                return;
            }
            case "/app/query_appinfo": {
                StandInState.ThirdApp app = state.thirdApp(p.get("app_id"));
                if (app == null) {
                    json(ex, result(1, "no app registered with this id"));
                    return;
                }
                JSONObject r = result(0, "success");
                r.put("app_name", app.name);
                r.put("icon_url", app.iconUrl);
                r.put("small_icon_url", app.smallIconUrl);
                json(ex, r);
                return;
            }
            case "/app/log/collect_result": {
                if (p.get("collect_id") == null || p.get("status") == null) {
                    json(ex, result(400, "collect_id and status are required"));
                    return;
                }
                state.addLogCollectResult(new StandInState.LogCollectResult(p.get("collect_id"), p.get("status"),
                        p.get("logurl")));
                JSONObject r = result(0, "success");
                r.put("code", 0);
                json(ex, r);
                return;
            }
            case "/app/firmware/upgrade":
                json(ex, upgrade(p));
                return;
            case "/app/get_openmcu_members": {
                JSONObject r = result(0, "success");
                r.put("uids", new JSONArray());
                json(ex, r);
                return;
            }
            case "/app/get_qr_code": {
                JSONObject r = result(0, "success");
                // the code text for the content the app asks for: that content itself
                r.put("qr_code", p.get("content"));
                json(ex, r);
                return;
            }
            case "/app/agreement":
            case "/app/how_to_use": {
                // the pages discovery names: plain HTML titled for the product it describes
                JSONObject product = discoveryDocument().getJSONObject("product_info");
                String title = (path.endsWith("agreement") ? "User agreement of " : "How to use ")
                        + product.getString("product_name");
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                        + title + "</h1><p>" + product.getString("provider_name") + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            default:
                send(ex, 404, "application/json", result(404, "not found: " + path).toJSONString()
                        .getBytes(StandardCharsets.UTF_8));
        }
    }

    // ------------------------------------------------------------------ link previews

    private static final Pattern TITLE = Pattern.compile("(?is)<title[^>]*>(.*?)</title>");
    private static final Pattern DESCRIPTION = Pattern.compile("(?is)<meta\\s[^>]*\\bname\\s*=\\s*[\"']description[\"'][^>]*>");
    private static final Pattern CONTENT = Pattern.compile("(?is)\\bcontent\\s*=\\s*([\"'])(.*?)\\1");

    /**
     * The preview of a link: the page it names, fetched, gives its title and the content of its
     * meta description. A page that can't be fetched, or has no title, gives no preview (a return
     * code other than 0 and no article info).
     */
    private static JSONObject parseContentUrl(String url) {
        String page;
        try {
            URLConnection c = new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if (!(c instanceof HttpURLConnection) || ((HttpURLConnection) c).getResponseCode() != 200) {
                return result(1, "no page at " + url);
            }
            try (InputStream in = c.getInputStream()) {
                page = new String(readAll(in), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            return result(1, "page can't be fetched: " + e);
        }
        Matcher title = TITLE.matcher(page);
        if (!title.find()) {
            return result(1, "page has no title");
        }
        Matcher meta = DESCRIPTION.matcher(page);
        Matcher content = meta.find() ? CONTENT.matcher(meta.group()) : null;
        JSONObject article = new JSONObject(true);
        article.put("content_url", url);
        article.put("title", title.group(1).trim());
        article.put("title_img_url", "");
        article.put("description", content != null && content.find() ? content.group(2).trim() : "");
        JSONObject r = result(0, "success");
        r.put("article_info", article);
        return r;
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------ accounts

    private void getUser(HttpExchange ex, Map<String, String> p) throws IOException {
        String key = p.get("key");
        StandInState.Account a = state.account(key);
        if (a == null) {
            for (StandInState.Account x : state.accounts()) {
                if (key != null && (key.equals(x.akeyid) || key.equals(x.phone))) {
                    a = x;
                }
            }
        }
        if (a == null) {
            json(ex, result(1, "user not found"));
        } else if (p.get("passwd") != null && !p.get("passwd").equals(a.password)) {
            json(ex, result(2, "wrong password"));
        } else {
            JSONObject r = result(0, "success");
            r.put("user_name", a.username);
            json(ex, r);
        }
    }

    private JSONObject smsRequest(String username) {
        if (username == null || username.isEmpty()) {
            return result(1, "no phone number");
        }
        String phone = username.startsWith("u") ? username.substring(1) : username;
        String reqId = UUID.randomUUID().toString().replace("-", "");
        // No SMS leaves this stub. The six-digit code (nextInt(1000000) zero-padded, so 42 becomes
        // "000042") is only kept in sms, where lastSmsCode hands it back to the caller. A real SMS
        // service delivers it to the phone.
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        sms.put(reqId, new SmsRequest(reqId, phone, code));
        JSONObject r = result(0, "sms code sent");
        r.put("reqid", reqId);
        return r;
    }

    /**
     * Password reset, step 1: a GET gives a request id; the POST of that id with the username
     * sends the code to the user's phone, if the user is registered.
     */
    private JSONObject resetRequest(Map<String, String> p) {
        String reqId = p.get("reqid");
        if (reqId == null) {
            reqId = UUID.randomUUID().toString().replace("-", "");
            resetIds.add(reqId);
            JSONObject r = result(0, "request id");
            r.put("reqid", reqId);
            return r;
        }
        String username = p.get("username");
        if (!resetIds.remove(reqId)) {
            return result(1, "unknown request id");
        }
        if (state.account(username) == null) {
            return result(1, "user is not registered");
        }
        String phone = username.startsWith("u") ? username.substring(1) : username;
        // As in smsRequest, the reset code is only stored, keyed by the same request id the GET
        // handed out, and is never delivered to the phone.
        sms.put(reqId, new SmsRequest(reqId, phone, String.format("%06d", RANDOM.nextInt(1000000))));
        return result(0, "sms code sent");
    }

    private void registerUser(HttpExchange ex, Map<String, String> p) throws Exception {
        String reqId = p.get("reqid");
        if (reqId == null) {
            json(ex, smsRequest(p.get("username")));
            return;
        }
        SmsRequest r = sms.get(reqId);
        if (r == null || !r.verified) {
            json(ex, result(3, "sms code not verified"));
            return;
        }
        String name = p.get("name");
        if (name == null || name.isEmpty()) {
            name = "u" + r.phone;
        }
        if (state.account(name) != null) {
            json(ex, result(4, "user exists"));
            return;
        }
        StandInState.Account a = state.addAccount(name, p.get("password"));
        a.phone = r.phone;
        if (p.get("nickname") != null) {
            a.nickname = p.get("nickname");
        }
        accounts.create(name, p.get("password"));
        sms.remove(reqId);
        JSONObject out = result(0, "success");
        out.put("username", name);
        json(ex, out);
    }

    private void verifySms(HttpExchange ex, Map<String, String> p) throws IOException {
        SmsRequest r = sms.get(p.get("reqid"));
        if (r == null || !r.code.equals(p.get("smscode"))) {
            json(ex, result(1, "wrong sms code"));
            return;
        }
        r.verified = true;
        json(ex, result(0, "success"));
    }

    private void resetPassword(HttpExchange ex, Map<String, String> p) throws Exception {
        SmsRequest r = sms.get(p.get("reqid"));
        String code = p.get("smscode");
        if (r == null || !r.code.equals(code)) {
            json(ex, result(1, "wrong sms code"));
            return;
        }
        StandInState.Account a = state.accountByPhone(r.phone);
        if (a == null) {
            a = state.account(p.get("username"));
        }
        if (a == null) {
            a = state.account("u" + r.phone);
        }
        if (a == null) {
            json(ex, result(2, "user not found"));
            return;
        }
        a.password = p.get("password");
        accounts.changePassword(a.username, a.password);
        sms.remove(r.reqId);
        json(ex, result(0, "success"));
    }

    /**
     * Account application: a GET with the phone number sends the SMS code and gives its request
     * id; the multipart POST of that id with the code, the form and its pictures (the parts named
     * Filedata) stores the application, to be examined.
     */
    private JSONObject applyUser(Map<String, String> p, Map<String, Part> parts) {
        String reqId = p.get("reqid");
        if (reqId == null) {
            return smsRequest(p.get("phonenumber"));
        }
        SmsRequest r = sms.get(reqId);
        if (r == null || !r.code.equals(p.get("smscode"))) {
            return result(1, "wrong sms code");
        }
        List<byte[]> pictures = new ArrayList<>();
        for (Part part : parts.values()) {
            if ("Filedata".equals(part.name)) {
                pictures.add(part.bytes);
            }
        }
        state.addApplication(new StandInState.AccountApplication(r.phone, p.get("name"), p.get("sex"),
                p.get("id_card"), p.get("group"), p.get("remark"), p.get("password"), pictures));
        sms.remove(reqId);
        return result(0, "success");
    }

    /** The applications made with this phone number and ID number, with their status. */
    private JSONObject queryApplications(Map<String, String> p) {
        JSONArray list = new JSONArray();
        for (StandInState.AccountApplication a : state.applications()) {
            if (a.phone.equals(p.get("phonenumber")) && a.idCard.equals(p.get("id_card"))) {
                JSONObject o = new JSONObject(true);
                o.put("status", a.status);
                o.put("request_timestamp", a.requestTimestamp);
                o.put("name", a.name);
                o.put("suggest", a.suggest);
                list.add(o);
            }
        }
        JSONObject r = list.isEmpty() ? result(1, "no application found") : result(0, "success");
        r.put("list", list);
        return r;
    }

    private JSONArray departments() {
        JSONArray list = new JSONArray();
        for (StandInState.Department d : state.departments()) {
            JSONObject o = new JSONObject(true);
            o.put("id", d.id);
            o.put("parent_id", d.parentId);
            o.put("name", d.name);
            o.put("count", state.memberCount(d.id));
            o.put("is_virtual", false);
            o.put("priority", 0);
            list.add(o);
        }
        return list;
    }

    // ------------------------------------------------------------------ app upgrade

    /**
     * The release the state offers, when its version is newer than the client's current_version
     * (result_code 0, the details under "info"); otherwise result_code 1.
     */
    private JSONObject upgrade(Map<String, String> p) {
        StandInState.AppRelease release = state.appRelease();
        JSONObject r = new JSONObject(true);
        if (release == null || compareVersions(release.version, p.get("current_version")) <= 0) {
            r.put("result_code", 1);
            r.put("description", "already the newest version");
            return r;
        }
        r.put("result_code", 0);
        JSONObject info = new JSONObject(true);
        info.put("firmware_url", downloadUrlPrefix() + release.fileKey);
        info.put("version", release.version);
        info.put("moudle", p.get("module"));
        info.put("md5", release.md5);
        info.put("release_notes", release.releaseNotes);
        info.put("force_upgrade", release.forceUpgrade);
        info.put("is_cancel", release.cancelable);
        r.put("info", info);
        return r;
    }

    /** Compares dotted versions part by part, numerically where both parts are numbers. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String s = i < x.length ? x[i] : "0";
            String t = i < y.length ? y[i] : "0";
            int c = s.matches("\\d+") && t.matches("\\d+")
                    ? Long.compare(Long.parseLong(s), Long.parseLong(t)) : s.compareTo(t);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ file store

    private void upload(HttpExchange ex, Map<String, String> p, Map<String, Part> parts) throws Exception {
        Part file = parts.get("file");
        // The token is only checked for presence, and its value is never examined, so any
        // non-empty token string is accepted.
        if (file == null || p.get("token") == null) {
            send(ex, 400, "application/json", result(400, "token and file are required").toJSONString()
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        String key = p.get("key");
        if (key == null || key.isEmpty()) {
            key = UUID.randomUUID().toString().replace("-", "");
        }
        state.putFile(new StandInState.StoredFile(key, file.bytes, file.contentType));
        JSONObject r = new JSONObject(true);
        r.put("key", key);
        r.put("hash", hex(MessageDigest.getInstance("SHA-1").digest(file.bytes)));
        r.put("fsize", file.bytes.length);
        // the store's return body also names the stored type and, for an image, its size
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(file.bytes));
        r.put("mimeType", file.contentType == null ? "application/octet-stream" : file.contentType);
        r.put("width", image == null ? "" : String.valueOf(image.getWidth()));
        r.put("height", image == null ? "" : String.valueOf(image.getHeight()));
        r.put("name", file.fileName);
        r.put("size", file.bytes.length);
        json(ex, r);
    }

    private void download(HttpExchange ex, String key) throws IOException {
        StandInState.StoredFile f = state.file(key);
        if (f == null) {
            send(ex, 404, "text/plain", ("no such file: " + key).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, f.contentType == null ? "application/octet-stream" : f.contentType, f.bytes);
    }

    // ------------------------------------------------------------------ helpers

    static JSONObject result(int code, String description) {
        JSONObject r = new JSONObject(true);
        r.put("return_code", code);
        r.put("description", description);
        return r;
    }

    private static void json(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8",
                com.alibaba.fastjson.JSON.toJSONString(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        for (byte x : d) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** One part of a multipart/form-data body. */
    public static final class Part {
        public final String name;
        public final String fileName;
        public final String contentType;
        public final byte[] bytes;

        Part(String name, String fileName, String contentType, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** A multipart/form-data reader, enough for OkHttp's MultipartBody. */
    static final class Multipart {
        static Map<String, Part> parse(byte[] body, String contentType) {
            Map<String, Part> parts = new LinkedHashMap<>();
            String boundary = null;
            for (String s : contentType.split(";")) {
                s = s.trim();
                if (s.startsWith("boundary=")) {
                    boundary = s.substring("boundary=".length()).replace("\"", "");
                }
            }
            if (boundary == null) {
                return parts;
            }
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delimiter, 0);
            while (pos >= 0) {
                int start = pos + delimiter.length;
                if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                    break;
                }
                start += 2; // CRLF
                int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headerEnd < 0) {
                    break;
                }
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                int next = indexOf(body, delimiter, headerEnd + 4);
                if (next < 0) {
                    break;
                }
                int end = next - 2; // CRLF before the delimiter
                byte[] data = new byte[Math.max(0, end - (headerEnd + 4))];
                System.arraycopy(body, headerEnd + 4, data, 0, data.length);
                String name = null;
                String fileName = null;
                String type = null;
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        name = attribute(line, "name");
                        fileName = attribute(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        type = line.substring("content-type:".length()).trim();
                    }
                }
                if (name != null) {
                    // parts of the same name (several files under one field) are all kept
                    parts.put(parts.containsKey(name) ? name + "#" + parts.size() : name,
                            new Part(name, fileName, type, data));
                }
                pos = next;
            }
            return parts;
        }

        private static String attribute(String header, String key) {
            for (String s : header.split(";")) {
                s = s.trim();
                if (s.startsWith(key + "=")) {
                    return s.substring(key.length() + 1).replace("\"", "");
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
