// Stand-in for the social network's user long-poll server (the "server" that messages.getLongPollServer
// names, GET https://HOST/im?act=a_check&key=..&ts=..&wait=..): answers {"ts":..,"updates":[...]} with
// the updates that happened in ApiData after the client's ts, in the long poll's array format
// (4 new message, 5 edited, 2 flags set such as deleted, 6 read by the account, 7 read by the peer,
// 8 and 9 online and offline, 80 unread counter), the account's own changes too.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

final class LongPollEndpoint implements HttpHandler {
    /** The client's read timeout is OkHttp's default 10 s, so a poll is held at most this long. */
    private static final long MAX_WAIT_MS = 5000;
    private final Supplier<ApiData> data;

    LongPollEndpoint(Supplier<ApiData> data) { this.data = data; }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = StubHttp.params(ex);
        ApiData d = data.get();
        long ts;
        try {
            ts = Long.parseLong(p.getOrDefault("ts", ""));
        } catch (NumberFormatException e) {
            StubHttp.send(ex, 200, failed(4, d));
            return;
        }
        if (!"stub-lp-key".equals(p.get("key"))) {
            StubHttp.send(ex, 200, failed(2, d));
            return;
        }
        long wait = Math.min(MAX_WAIT_MS, 1000L * Math.max(0, parse(p.get("wait"))));
        long end = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < end && current(d) <= ts && d == data.get()) sleep();
        if (d != data.get() || ts > current(d)) {
            StubHttp.send(ex, 200, failed(1, data.get()));
            return;
        }
        JsonObject r = new JsonObject();
        synchronized (d) {
            r.addProperty("ts", d.pts);
            r.addProperty("pts", d.pts);
            r.add("updates", updates(d, ts));
        }
        StubHttp.send(ex, 200, r);
    }

    /** New and edited messages from their pts, then the logged events, in pts order. */
    static JsonArray updates(ApiData d, long ts) {
        TreeMap<Integer, JsonArray> byPts = new TreeMap<>();
        for (JsonObject m : d.messages) {
            int at = d.messagePts.get(m.get("id").getAsLong());
            if (at > ts) byPts.put(at, message(d, m));
        }
        for (Map.Entry<Integer, JsonArray> e : d.lpEvents.entrySet()) if (e.getKey() > ts) byPts.put(e.getKey(), e.getValue());
        JsonArray a = new JsonArray();
        for (JsonArray u : byPts.values()) a.add(u);
        if (a.size() > 0) a.add(unreadCounter(d));
        return a;
    }

    /** [4, id, flags, peer, date, subject, text, extras] or, once edited, [5, id, flags, peer, time, text, extras]. */
    private static JsonArray message(ApiData d, JsonObject m) {
        long peer = m.get("peer_id").getAsLong();
        boolean out = m.get("out").getAsInt() == 1;
        JsonObject conv = d.conversations.get(peer);
        long read = conv == null ? 0 : conv.get(out ? "out_read" : "in_read").getAsLong();
        int flags = (out ? 2 : 0) | (m.get("id").getAsLong() > read ? 1 : 0);
        boolean edited = m.has("update_time");
        JsonObject extras = new JsonObject();
        if (peer >= 2000000000L) extras.addProperty("from", m.get("from_id").getAsString());
        if (m.getAsJsonArray("attachments").size() > 0) extras.addProperty("attach1_type", m.getAsJsonArray("attachments").get(0).getAsJsonObject().get("type").getAsString());
        if (m.getAsJsonArray("fwd_messages").size() > 0) extras.addProperty("fwd", "1");
        JsonArray u = new JsonArray();
        u.add(edited ? 5 : 4);
        u.add(m.get("id"));
        u.add(flags);
        u.add(peer);
        u.add(edited ? m.get("update_time") : m.get("date"));
        if (!edited) u.add("");
        u.add(m.get("text").getAsString().replace("\n", "<br>"));
        u.add(extras);
        return u;
    }

    /** [80, conversations with unread messages], as the tab badge counts them. */
    private static JsonArray unreadCounter(ApiData d) {
        int unread = 0;
        for (long peer : d.conversations.keySet()) if (d.conversation(peer).get("unread_count").getAsInt() > 0) unread++;
        JsonArray u = new JsonArray();
        u.add(80);
        u.add(unread);
        return u;
    }

    private static long current(ApiData d) {
        synchronized (d) {
            return d.pts;
        }
    }

    private static JsonObject failed(int code, ApiData d) {
        JsonObject o = new JsonObject();
        o.addProperty("failed", code);
        if (code == 1) o.addProperty("ts", current(d));
        return o;
    }

    private static long parse(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
