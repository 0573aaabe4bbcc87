// Stand-in for the social network's users.*, account.*, stats.* and stories.* API methods that the
// app calls at start and on the profile tab.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Map;

final class UsersMethods {
    private UsersMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("users.get", (d, p) -> {
            JsonArray r = new JsonArray();
            for (String id : p.has("user_ids") ? p.list("user_ids") : java.util.List.of(p.str("user_id", String.valueOf(d.me)))) {
                JsonObject u = d.findUser(id);
                if (u == null) throw new ApiMethod.Error(113, "Invalid user id");
                r.add(d.userView(u));
            }
            return r;
        });
        m.put("users.getFollowers", (d, p) -> {
            if (!d.users.containsKey(p.num("user_id", d.me))) throw new ApiMethod.Error(113, "Invalid user id");
            return FriendsMethods.page(d, d.followersOf(p.num("user_id", d.me)), p, p.has("fields"));
        });
        m.put("users.search", (d, p) -> {
            // By name, and by the filter's sex, city, country and online fields; never the account itself.
            String q = p.str("q", "").toLowerCase();
            java.util.List<Long> ids = new java.util.ArrayList<>();
            for (JsonObject u : d.users.values()) {
                long id = u.get("id").getAsLong();
                String name = (u.get("first_name").getAsString() + " " + u.get("last_name").getAsString()).toLowerCase();
                if (id == d.me || !name.contains(q)) continue;
                if (p.i("sex", 0) != 0 && u.get("sex").getAsInt() != p.i("sex", 0)) continue;
                if (p.has("city") && !(u.has("city") && u.getAsJsonObject("city").get("id").getAsLong() == p.num("city", 0))) continue;
                if (p.has("country") && !(u.has("country") && u.getAsJsonObject("country").get("id").getAsLong() == p.num("country", 0))) continue;
                if (p.flag("online") && u.get("online").getAsInt() != 1) continue;
                ids.add(id);
            }
            return FriendsMethods.page(d, ids, p, true);
        });
        m.put("account.getCounters", (d, p) -> {
            JsonObject c = new JsonObject();
            int messages = 0;
            for (long peer : d.conversations.keySet()) if (d.conversation(peer).get("unread_count").getAsInt() > 0) messages++;
            int notifications = 0;
            for (JsonObject n : d.notifications) if (n.get("date").getAsLong() > d.notificationsLastViewed) notifications++;
            put(c, "friends", d.requestsIn.size());
            put(c, "messages", messages);
            put(c, "notifications", notifications);
            for (Map.Entry<String, com.google.gson.JsonElement> e : d.counters.entrySet()) put(c, e.getKey(), e.getValue().getAsInt());
            // the community invitations waiting for an answer
            put(c, "groups", d.groupInvites.size());
            // Only the asked-for counters, and like the real API only those above zero.
            if (p.has("filter")) c.keySet().removeIf(k -> !p.list("filter").contains(k));
            return c;
        });
        ApiMethod one = (d, p) -> new JsonPrimitive(1);
        // the account's own online mark, as others see it
        m.put("account.setOnline", (d, p) -> { d.users.get((long) d.me).addProperty("online", 1); return new JsonPrimitive(1); });
        m.put("account.setOffline", (d, p) -> { d.users.get((long) d.me).addProperty("online", 0); return new JsonPrimitive(1); });
        m.put("account.registerDevice", one);
        m.put("account.unregisterDevice", one);
        m.put("stats.trackVisitor", one);
        m.put("stories.get", (d, p) -> {
            JsonObject r = new JsonObject();
            r.addProperty("count", 0);
            r.add("items", new JsonArray());
            if (p.flag("extended")) {
                r.add("profiles", new JsonArray());
                r.add("groups", new JsonArray());
            }
            r.addProperty("need_upload_screen", false);
            return r;
        });
    }

    private static void put(JsonObject c, String k, int n) {
        if (n > 0) c.addProperty(k, n);
        else c.remove(k);
    }
}
