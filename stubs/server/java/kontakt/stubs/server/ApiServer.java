// Stand-in for the social network's API server: POST https://HOST/method/<name> with a form body,
// answering {"response":...} or {"error":{...}} from the in-memory ApiData, plus the sign-in
// endpoint GET /oauth/token and placeholder pictures under /img/.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

final class ApiServer {
    /** Method name to handler; each namespace class adds its own (see register()). */
    final Map<String, ApiMethod> methods = new TreeMap<>();
    private final HttpsServer server = StubTls.newServer();
    private ApiData data;

    ApiServer() {
        UsersMethods.register(methods);
        FriendsMethods.register(methods);
        GroupsMethods.register(methods);
        MessagesMethods.register(methods);
        WallMethods.register(methods);
        PhotosMethods.register(methods);
        NotificationsMethods.register(methods);
        AccountMethods.register(methods);
        DatabaseMethods.register(methods);
        NewsfeedMethods.register(methods);
        FaveMethods.register(methods);
        SettingsMethods.register(methods);
        LikesMethods.register(methods);
        DocsMethods.register(methods);
        VideoMethods.register(methods);
        BoardMethods.register(methods);
        SearchMethods.register(methods);
        StoreMethods.register(methods);
        AppsMethods.register(methods);
        StoriesMethods.register(methods);
        PollsMethods.register(methods);
        PagesMethods.register(methods);
        UtilsMethods.register(methods);
        MarketMethods.register(methods);
        methods.put("execute", (d, p) -> VkScript.run(this, d, p));
    }

    String host() { return "127.0.0.1:" + server.getAddress().getPort(); }

    ApiData data() { return data; }

    void start(JsonObject seed) {
        load(seed);
        server.createContext("/method/", this::method);
        server.createContext("/oauth/token", this::oauth);
        server.createContext("/img/", this::image);
        server.createContext("/upload/", ex -> Uploads.receive(this, ex));
        server.createContext("/files/", ex -> Uploads.file(this, ex));
        server.createContext("/pages/", this::page);
        server.createContext("/im", new LongPollEndpoint(this::data));
        server.start();
    }

    void load(JsonObject seed) {
        data = new ApiData(seed, host());
    }

    void stop() { StubHttp.stop(server); }

    /** Method calls being answered now, and when the last one ended (see StubServers.awaitQuiet). */
    private int calls;
    private long lastCallEnded;

    synchronized boolean quietFor(long ms) {
        return calls == 0 && System.currentTimeMillis() - lastCallEnded >= ms;
    }

    private void method(HttpExchange ex) throws IOException {
        synchronized (this) { calls++; }
        try {
            answerMethod(ex);
        } finally {
            synchronized (this) { calls--; lastCallEnded = System.currentTimeMillis(); }
        }
    }

    private void answerMethod(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/method/".length());
            Map<String, String> params = StubHttp.params(ex);
            StubHttp.send(ex, 200, answer(name, params));
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject err = error(1, "Unknown error occurred: " + e, Map.of());
            StubHttp.send(ex, 200, err);
        }
    }

    /** The whole JSON answer for one method call, checking the token first. */
    JsonObject answer(String name, Map<String, String> params) {
        JsonObject account = data.accountOf(params.get("access_token"));
        if (account == null)
            return error(5, "User authorization failed: invalid access_token (4).", params);
        ApiMethod m = methods.get(name);
        if (m == null) return error(3, "Unknown method passed", params);
        try {
            JsonElement r;
            synchronized (data) {
                data.me = account.get("user_id").getAsInt();
                r = m.call(data, new ApiMethod.Params(params));
            }
            if (r instanceof JsonObject && ((JsonObject) r).has("__execute")) return ((JsonObject) r).getAsJsonObject("__execute");
            JsonObject o = new JsonObject();
            o.add("response", r);
            return o;
        } catch (ApiMethod.Error e) {
            return error(e.code, e.getMessage(), params);
        }
    }

    /** Runs a method inside execute; the token was checked by execute itself. */
    JsonElement call(String name, Map<String, String> params) throws ApiMethod.Error {
        ApiMethod m = methods.get(name);
        if (m == null || name.equals("execute")) throw new ApiMethod.Error(3, "Unknown method passed");
        return m.call(data, new ApiMethod.Params(params));
    }

    static JsonObject error(int code, String msg, Map<String, String> params) {
        JsonObject e = new JsonObject();
        e.addProperty("error_code", code);
        e.addProperty("error_msg", msg);
        JsonArray rp = new JsonArray();
        for (Map.Entry<String, String> kv : params.entrySet()) {
            if (kv.getKey().equals("access_token")) continue;
            JsonObject o = new JsonObject();
            o.addProperty("key", kv.getKey());
            o.addProperty("value", kv.getValue());
            rp.add(o);
        }
        e.add("request_params", rp);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return o;
    }

    /** GET /oauth/token?username=..&password=..: what the sign-in page would hand back. */
    private void oauth(HttpExchange ex) throws IOException {
        // Only username and password are read here; client_id, client_secret and grant_type, which
        // the real direct sign-in also requires, are ignored.
        Map<String, String> p = StubHttp.params(ex);
        JsonObject o = new JsonObject();
        JsonObject account;
        synchronized (data) { account = data.accountFor(p.get("username"), p.get("password")); }
        if (account != null) {
            o.addProperty("access_token", account.get("access_token").getAsString());
            o.addProperty("user_id", account.get("user_id").getAsInt());
            o.addProperty("expires_in", 0);
            StubHttp.send(ex, 200, o);
        } else {
            o.addProperty("error", "invalid_client");
            o.addProperty("error_description", "Username or password is incorrect");
            StubHttp.send(ex, 401, o);
        }
    }

    /** GET /pages/page<owner>_<id>: a wiki page as its view_url shows it. */
    private void page(HttpExchange ex) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("/pages/page(-?\\d+)_(\\d+)").matcher(ex.getRequestURI().getPath());
        JsonObject page;
        synchronized (data) { page = m.matches() ? PagesMethods.find(data, Long.parseLong(m.group(1)), null, Long.parseLong(m.group(2))) : null; }
        if (page == null) { StubHttp.send(ex, 404, "text/html", new byte[0]); return; }
        String html = "<html><head><title>" + page.get("title").getAsString() + "</title></head><body><p>" + page.get("source").getAsString() + "</p></body></html>";
        StubHttp.send(ex, 200, "text/html", html.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** A plain coloured square for any picture link, so image loading has something to decode. */
    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath();
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(0x406080 ^ (name.hashCode() & 0x3f3f3f));
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, c.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        StubHttp.send(ex, 200, "image/png", out.toByteArray());
    }
}
