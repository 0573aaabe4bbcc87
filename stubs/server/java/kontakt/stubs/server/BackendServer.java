// Stand-in for the app's own backend (https://api.backend.example/v1/...): users (sign-up and
// settings), message template categories and templates, magazines, and the "watching" lists and
// events, from seed.json's "backend" section, held in memory with writes remembered.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BackendServer {
    private final HttpsServer server = StubTls.newServer();
    private JsonObject data;
    /** Users sent by POST /v1/users, by id. */
    final Map<String, JsonObject> users = new LinkedHashMap<>();

    BackendServer(JsonObject seed) {
        load(seed);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    synchronized void load(JsonObject seed) {
        data = seed;
        users.clear();
    }

    String host() { return "127.0.0.1:" + server.getAddress().getPort(); }

    String token() { return data.get("token").getAsString(); }

    void stop() { StubHttp.stop(server); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/v1".length()).replaceAll("/+$", "");
        String verb = ex.getRequestMethod();
        Map<String, String> p = StubHttp.params(ex);
        JsonElement r;
        synchronized (this) {
            r = route(verb, path, p);
        }
        if (r == null) {
            JsonObject e = new JsonObject();
            e.addProperty("error", path.isEmpty() ? "not_found" : "unauthorized");
            StubHttp.send(ex, route404(verb, path) ? 404 : 401, e);
        } else {
            StubHttp.send(ex, 200, r);
        }
    }

    private static boolean route404(String verb, String path) {
        return !(path.equals("/users") || path.equals("/users/me") || path.equals("/categories") || path.matches("/categories/\\d+/templates")
                || path.equals("/magazines") || path.equals("/watchings") || path.equals("/watching_events"));
    }

    /** The JSON answer, or null for an unknown path or a wrong auth_token. */
    private JsonElement route(String verb, String path, Map<String, String> p) {
        if (route404(verb, path)) return null;
        if (verb.equals("POST") && path.equals("/users")) {
            // Sign-up or sign-in of the VK account: remembers the user, hands out the token and settings.
            JsonObject u = new JsonObject();
            for (String k : new String[]{"id", "first_name", "last_name", "sex"}) u.addProperty(k, p.getOrDefault(k, ""));
            users.put(u.get("id").getAsString(), u);
            JsonObject r = data.getAsJsonObject("settings").deepCopy();
            r.addProperty("authentication_token", token());
            r.add("user", u);
            return r;
        }
        if (!token().equals(p.get("auth_token"))) return null;
        switch (verb + " " + path) {
            case "GET /users/me":
                return data.getAsJsonObject("settings").deepCopy();
            case "GET /categories":
                return data.getAsJsonArray("categories");
            case "GET /magazines":
                return data.getAsJsonArray("magazines");
            case "GET /watchings":
                return data.getAsJsonArray("watchings");
            case "PUT /watchings": {
                // status 1 starts watching vk_id, 0 stops.
                JsonArray w = data.getAsJsonArray("watchings");
                long id = Long.parseLong(p.getOrDefault("vk_id", "0"));
                remove(w, id);
                if ("1".equals(p.get("status"))) w.add(id);
                return ok();
            }
            case "POST /watchings": {
                // A bought watching of vk_id.
                JsonArray w = data.getAsJsonArray("watchings");
                long id = Long.parseLong(p.getOrDefault("vk_id", "0"));
                remove(w, id);
                w.add(id);
                return ok();
            }
            case "GET /watching_events": {
                JsonArray r = new JsonArray();
                for (JsonElement e : data.getAsJsonArray("watching_events"))
                    if (e.getAsJsonObject().get("vk_id").getAsString().equals(p.get("vk_id"))) r.add(e);
                return r;
            }
            case "POST /watching_events": {
                JsonObject e = new JsonObject();
                e.addProperty("vk_id", Long.parseLong(p.getOrDefault("vk_id", "0")));
                e.addProperty("friend_vk_id", Long.parseLong(p.getOrDefault("friend_vk_id", "0")));
                e.addProperty("operation", Integer.parseInt(p.getOrDefault("operation", "0")));
                e.addProperty("check_date", ApiData.now());
                data.getAsJsonArray("watching_events").add(e);
                return ok();
            }
            case "DELETE /watching_events": {
                // Drops the events about the friend vk_id (sent when watching of them stops).
                Iterator<JsonElement> it = data.getAsJsonArray("watching_events").iterator();
                while (it.hasNext()) if (it.next().getAsJsonObject().get("friend_vk_id").getAsString().equals(p.get("vk_id"))) it.remove();
                return ok();
            }
            default:
                if (verb.equals("GET") && path.matches("/categories/\\d+/templates")) {
                    JsonArray t = data.getAsJsonObject("templates").getAsJsonArray(path.split("/")[2]);
                    return t == null ? new JsonArray() : t;
                }
                return null;
        }
    }

    private static void remove(JsonArray a, long id) {
        List<JsonElement> drop = new ArrayList<>();
        for (JsonElement e : a) if (e.getAsLong() == id) drop.add(e);
        for (JsonElement e : drop) a.remove(e);
    }

    private static JsonObject ok() {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        return o;
    }
}
