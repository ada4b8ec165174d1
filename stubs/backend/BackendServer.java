/*
 * Stand-in for the app's REST backend (ApiHttpClient.API_URL), which can't be had here. An HTTP
 * server on a local port that keeps accounts, sources, subscriptions and saved items in memory,
 * seeded from seed.json beside it, and serves the RSS files in feeds/ that the sources point at.
 * Every call that the app makes under /rest is answered as {success, msg, codemsg, result}.
 */
package backend;

import com.scottyab.aescrypt.AESCrypt;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final String AES_PASSWORD = "YOUR_AES_PASSWORD";

    private final HttpServer mServer;
    private final String mBaseUrl;
    private final List<JSONObject> mSubjects = new ArrayList<>();
    private final List<JSONObject> mTags = new ArrayList<>();
    private final List<JSONObject> mSources = new ArrayList<>();
    private final List<JSONObject> mAccounts = new ArrayList<>();
    private final List<JSONObject> mItems = new ArrayList<>();
    private final Map<String, Set<String>> mSubscriptions = new HashMap<>();
    private JSONObject mScripts;
    private int mNextId = 1000;

    /** Starts on a free port of the loopback address, with the seed's state. */
    public BackendServer() throws IOException, JSONException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mBaseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mServer.getAddress().getPort();
        seed(new JSONObject(new String(read(resource("seed.json")), StandardCharsets.UTF_8)));
        mServer.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        mServer.start();
    }

    /** The address that the app's API_URL is this plus "/rest". */
    public String url() {
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    private static InputStream resource(String name) {
        return BackendServer.class.getResourceAsStream(name);
    }

    private void seed(JSONObject seed) throws JSONException {
        addAll(mSubjects, seed.getJSONArray("subjects"));
        addAll(mTags, seed.getJSONArray("tags"));
        addAll(mSources, seed.getJSONArray("sources"));
        for (JSONObject source : mSources) {
            source.put("sourceUrl", mBaseUrl + "/feeds/" + source.remove("feed"));
        }
        addAll(mAccounts, seed.getJSONArray("accounts"));
        for (JSONObject account : mAccounts) {
            JSONArray subscribed = (JSONArray) account.remove("subscriptions");
            for (int i = 0; i < subscribed.length(); i++) subscriptions(account).add(subscribed.getString(i));
        }
        addAll(mItems, seed.getJSONArray("items"));
        for (JSONObject item : mItems) item.put("id", mNextId++);
        mScripts = seed.getJSONObject("scripts");
    }

    private static void addAll(List<JSONObject> list, JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
    }

    private Set<String> subscriptions(JSONObject account) throws JSONException {
        String id = account.getString("id");
        if (!mSubscriptions.containsKey(id)) mSubscriptions.put(id, new LinkedHashSet<String>());
        return mSubscriptions.get(id);
    }

    // region HTTP

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath();
        if (path.startsWith("/feeds/")) {
            InputStream feed = resource("feeds/" + path.substring("/feeds/".length()));
            if (feed == null) send(exchange, 404, "text/plain", new byte[0]);
            else send(exchange, 200, "application/rss+xml; charset=utf-8", read(feed));
            return;
        }
        if (!path.startsWith("/rest/")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String token = exchange.getRequestHeaders().getFirst("A-Token-Header");
        JSONObject reply = route(exchange.getRequestMethod(), path.substring("/rest".length()), query, body, token);
        send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (raw == null) return form;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return form;
    }

    private Matcher mMatch;

    private boolean matches(String method, String path, String expectedMethod, String pattern) {
        mMatch = Pattern.compile(pattern).matcher(path);
        return method.equals(expectedMethod) && mMatch.matches();
    }

    // endregion

    private JSONObject route(String method, String path, Map<String, String> q, String body, String token) throws Exception {
        JSONObject in = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
        if (matches(method, path, "POST", "/account/login")) return login(in);
        if (matches(method, path, "GET", "/account/token/login")) {
            JSONObject account = byToken(token);
            return account == null ? fail("登录失败", "登录信息已失效,请重新登录.") : ok(user(account));
        }
        if (matches(method, path, "POST", "/account/add")) return register(in);
        if (matches(method, path, "POST", "/account/check")) {
            return find("name", in.optString("name")) == null ? ok(null) : fail("提示", "该昵称已被使用.");
        }
        if (matches(method, path, "POST", "/account/(qq|weixin)/login")) return socialLogin(mMatch.group(1), in);
        if (matches(method, path, "GET", "/bibliosubject")) return ok(page(mSubjects, 0, mSubjects.size()));
        if (matches(method, path, "GET", "/rss/tags")) return ok(page(mTags, 0, mTags.size()));
        if (matches(method, path, "GET", "/rss/list")) return ok(catalogue(q.get("rssTagId"), q, byToken(token)));
        if (matches(method, path, "GET", "/rss/([^/]+)/sources")) return ok(catalogue(mMatch.group(1), q, byToken(token)));
        if (matches(method, path, "GET", "/rss/recommend")) {
            List<JSONObject> recommended = new ArrayList<>();
            for (JSONObject source : mSources) if (source.optBoolean("recommend")) recommended.add(source);
            return ok(sourcePage(recommended, q));
        }
        if (matches(method, path, "POST", "/rss/check")) {
            JSONObject source = sourceByUrl(in.optString("sourceUrl"));
            if (source == null) return fail("提示", "未找到该订阅源.");
            return ok(new JSONObject().put("id", source.get("id")).put("rssName", source.get("rssName"))
                    .put("sourceUrl", source.get("sourceUrl")));
        }
        if (matches(method, path, "GET", "/scriptdata/comment/([^/]+)")) {
            JSONObject script = mScripts.optJSONObject(mMatch.group(1));
            if (script == null) return fail("提示", "不支持该搜索源.");
            return ok(new JSONObject().put("contents", AESCrypt.encrypt(AES_PASSWORD, script.toString())));
        }
        if (matches(method, path, "POST", "/subject/share")) {
            JSONObject account = byToken(token);
            if (account == null) return fail("提示", "请先登录.");
            return saveItem(account, parseForm(body).get("data"));
        }
        if (!matches(method, path, method, "/account/([^/]+)(/.*)")) return fail("错误", "未知的请求: " + path);
        JSONObject account = byToken(token);
        if (account == null || !account.getString("id").equals(mMatch.group(1))) return fail("提示", "请先登录.");
        return accountRoute(method, mMatch.group(2), account, in, q);
    }

    /** The calls under /account/{id}, for the token's own account. */
    private JSONObject accountRoute(String method, String path, JSONObject account, JSONObject in, Map<String, String> q) throws Exception {
        if (matches(method, path, "POST", "/subscription(/delete)?")) {
            boolean delete = mMatch.group(1) != null;
            JSONArray ids = in.getJSONArray("rssSourceIdList");
            for (int i = 0; i < ids.length(); i++) {
                if (sourceById(ids.getString(i)) == null) return fail("提示", "订阅源不存在.");
            }
            for (int i = 0; i < ids.length(); i++) {
                if (delete) subscriptions(account).remove(ids.getString(i));
                else subscriptions(account).add(ids.getString(i));
            }
            return ok(null);
        }
        if (matches(method, path, "POST", "/owner/rss")) {
            JSONObject source = sourceByUrl(in.getString("sourceUrl"));
            if (source == null) {
                source = new JSONObject().put("id", String.valueOf(mNextId++)).put("rssName", in.getString("rssName"))
                        .put("factor", "").put("iconUrl", "").put("sourceUrl", in.getString("sourceUrl"))
                        .put("tagId", "").put("updatedOn", System.currentTimeMillis() / 1000);
                mSources.add(source);
            }
            subscriptions(account).add(source.getString("id"));
            return ok(null);
        }
        if (matches(method, path, "GET", "/rss")) {
            List<JSONObject> own = new ArrayList<>();
            for (String id : subscriptions(account)) own.add(sourceById(id));
            return ok(sourcePage(own, q));
        }
        if (matches(method, path, "GET", "/subjects/qingti")) return ok(favorites(account, q));
        if (matches(method, path, "GET", "/subjects/app")) {
            // Base64 of the URL, line-wrapped.
            String url = new String(Base64.decode(q.get("url"), Base64.DEFAULT), StandardCharsets.UTF_8);
            JSONObject item = itemByUrl(account, url);
            return ok(item == null ? 0 : item.getInt("id"));
        }
        if (matches(method, path, "DELETE", "/subject/([^/]+)")) {
            for (JSONObject item : mItems) {
                if (item.get("accountId").equals(account.get("id")) && String.valueOf(item.get("id")).equals(mMatch.group(1))) {
                    mItems.remove(item);
                    return ok(null);
                }
            }
            return fail("提示", "收藏不存在.");
        }
        if (matches(method, path, "POST", "/password/rest")) {
            if (!account.getString("password").equals(in.optString("oldPassword"))) return fail("修改失败", "旧密码不正确.");
            account.put("password", in.getString("password"));
            return ok(null);
        }
        if (matches(method, path, "POST", "/modify")) {
            String field = in.keys().next();
            if (field.equals("name") && find("name", in.getString("name")) != null) return fail("提示", "该昵称已被使用.");
            account.put(field, in.getString(field));
            return ok(user(account));
        }
        if (matches(method, path, "POST", "/images")) {
            account.put("iconUrl", in.getString("iconUrl"));
            return ok(user(account));
        }
        return fail("错误", "未知的请求: " + path);
    }

    // region Accounts

    private JSONObject login(JSONObject in) throws JSONException {
        String name = in.optString("userName");
        JSONObject account = find("name", name);
        if (account == null) account = find("email", name);
        if (account == null || !account.optString("password").equals(in.optString("password"))) {
            return fail("登录失败", "用户名或密码错误.");
        }
        return ok(user(account));
    }

    private JSONObject register(JSONObject in) throws JSONException {
        if (in.optString("email").isEmpty() || in.optString("password").isEmpty() || in.optString("name").isEmpty()) {
            return fail("注册失败", "邮箱、密码和昵称都不能为空.");
        }
        if (find("email", in.getString("email")) != null) return fail("注册失败", "该邮箱已被注册.");
        if (find("name", in.getString("name")) != null) return fail("注册失败", "该昵称已被使用.");
        JSONObject account = newAccount(in.getString("name"));
        account.put("email", in.getString("email")).put("password", in.getString("password"))
                .put("subjectCode", in.optString("subjectCode"));
        return ok(user(account));
    }

    /** Finds the account of a QQ or WeChat openId, or makes it. */
    private JSONObject socialLogin(String kind, JSONObject in) throws JSONException {
        String openId = in.optString("openId");
        if (openId.isEmpty()) return fail("登录失败", "缺少openId.");
        JSONObject account = find(kind + "OpenId", openId);
        if (account == null) {
            account = newAccount(in.optString("nickname")).put(kind + "OpenId", openId).put("email", "")
                    .put("iconUrl", in.optString("headimgurl"));
        }
        return ok(user(account));
    }

    private JSONObject newAccount(String name) throws JSONException {
        JSONObject account = new JSONObject().put("id", String.valueOf(mNextId++)).put("name", name)
                .put("accessToken", UUID.randomUUID().toString());
        mAccounts.add(account);
        return account;
    }

    private JSONObject find(String field, String value) {
        for (JSONObject account : mAccounts) {
            if (!value.isEmpty() && value.equals(account.optString(field))) return account;
        }
        return null;
    }

    private JSONObject byToken(String token) {
        return token == null ? null : find("accessToken", token);
    }

    private static JSONObject user(JSONObject account) throws JSONException {
        return new JSONObject().put("id", account.get("id")).put("name", account.get("name"))
                .put("email", account.optString("email")).put("accessToken", account.get("accessToken"))
                .put("iconUrl", account.optString("iconUrl"));
    }

    // endregion

    // region Sources

    private JSONObject sourceById(String id) {
        for (JSONObject source : mSources) if (source.optString("id").equals(id)) return source;
        return null;
    }

    private JSONObject sourceByUrl(String url) {
        for (JSONObject source : mSources) if (source.optString("sourceUrl").equals(url)) return source;
        return null;
    }

    /** The catalogue, filtered by tag and name; an empty or "null" filter lets everything through. */
    private JSONObject catalogue(String tagId, Map<String, String> q, JSONObject account) throws JSONException {
        String name = q.get("rssName");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject source : mSources) {
            if (!isBlank(tagId) && !tagId.equals(source.optString("tagId"))) continue;
            if (!isBlank(name) && !source.getString("rssName").toLowerCase().contains(name.toLowerCase())) continue;
            found.add(source);
        }
        JSONObject page = sourcePage(found, q);
        JSONArray items = page.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int saveCnt = 0;
            for (Set<String> subscribed : mSubscriptions.values()) if (subscribed.contains(item.getString("id"))) saveCnt++;
            boolean mine = account != null && subscriptions(account).contains(item.getString("id"));
            item.put("saveCnt", saveCnt).put("subscriptionCode", mine ? "1" : "0");
        }
        return page;
    }

    private static boolean isBlank(String filter) {
        return filter == null || filter.isEmpty() || filter.equals("null");
    }

    /** A page of sources, where page is the count already shown. */
    private static JSONObject sourcePage(List<JSONObject> sources, Map<String, String> q) throws JSONException {
        return page(sources, number(q.get("page"), 0), number(q.get("size"), 20));
    }

    private static int number(String text, int otherwise) {
        return text == null || text.isEmpty() ? otherwise : Integer.parseInt(text);
    }

    private static JSONObject page(List<JSONObject> all, int offset, int size) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = Math.max(offset, 0); i < all.size() && i < offset + size; i++) {
            items.put(new JSONObject(all.get(i).toString()));
        }
        return new JSONObject().put("total", all.size()).put("items", items);
    }

    // endregion

    // region Saved items

    private JSONObject itemByUrl(JSONObject account, String url) throws JSONException {
        for (JSONObject item : mItems) {
            if (item.get("accountId").equals(account.get("id")) && item.getString("url").equals(url)) return item;
        }
        return null;
    }

    private JSONObject saveItem(JSONObject account, String data) throws JSONException {
        if (data == null) return fail("收藏失败", "缺少数据.");
        JSONObject in = new JSONObject(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
        JSONObject item = itemByUrl(account, in.getString("url"));
        if (item == null) {
            item = new JSONObject().put("id", mNextId++).put("accountId", account.get("id"));
            mItems.add(item);
        }
        item.put("title", in.optString("title")).put("source", in.optString("source"))
                .put("authors", in.optString("author")).put("original_abstract", in.optString("originalAbstract"))
                .put("url", in.getString("url")).put("from_type", in.optInt("from_type", 1))
                .put("updated_at", System.currentTimeMillis() / 1000);
        return ok(item.getInt("id"));
    }

    /** A page of the account's items, newest first (of two saved at once, the later); pages count from 1. */
    private JSONObject favorites(JSONObject account, Map<String, String> q) throws JSONException {
        int fromType = number(q.get("fromType"), -1);
        String title = isBlank(q.get("title")) ? "" : q.get("title").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject item : mItems) {
            if (!item.get("accountId").equals(account.get("id"))) continue;
            if (fromType != -1 && item.getInt("from_type") != fromType) continue;
            if (!item.getString("title").toLowerCase().contains(title)) continue;
            int at = 0;
            while (at < found.size() && found.get(at).getLong("updated_at") > item.getLong("updated_at")) at++;
            found.add(at, item);
        }
        int size = number(q.get("size"), 10);
        return page(found, (number(q.get("page"), 1) - 1) * size, size);
    }

    // endregion

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("success", true).put("msg", "").put("codemsg", "")
                .put("result", result == null ? JSONObject.NULL : result);
    }

    private static JSONObject fail(String msg, String codemsg) throws JSONException {
        return new JSONObject().put("success", false).put("msg", msg).put("codemsg", codemsg).put("result", JSONObject.NULL);
    }
}
