// Stand-in for the social network's users.*, account.*, stats.*, status.* and stories.* API methods that the
// app calls at start and on the profile tab: a user's subscriptions, the account's reports of users,
// its own status and its communities' (status.set).
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.List;
import java.util.Map;

/**
 * Registers handlers, keyed by API method name, that read and change the shared ApiData: user
 * lookups, search and subscriptions paged through FriendsMethods.page, user reports, status and
 * online marks, and counters that list only names above zero.
 */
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
        m.put("users.getSubscriptions", (d, p) -> {
            // the communities the user is in and the people they follow (whose followers they are among)
            long uid = p.num("user_id", d.me);
            if (!d.users.containsKey(uid)) throw new ApiMethod.Error(113, "Invalid user id");
            List<Long> people = new java.util.ArrayList<>();
            for (long id : d.users.keySet()) if (d.followersOf(id).contains(uid)) people.add(id);
            List<Long> groups = new java.util.ArrayList<>(d.groupsOf(uid));
            JsonObject r = new JsonObject();
            if (p.flag("extended")) {
                List<JsonObject> items = new java.util.ArrayList<>();
                for (long id : groups) items.add(d.groupView(d.groups.get(id)));
                for (long id : people) {
                    JsonObject u = d.userView(d.users.get(id));
                    u.addProperty("type", "profile");
                    items.add(u);
                }
                int from = Math.min(items.size(), p.i("offset", 0));
                r.addProperty("count", items.size());
                r.add("items", ApiData.array(items.subList(from, Math.min(items.size(), from + p.i("count", 20)))));
                return r;
            }
            r.add("users", FriendsMethods.page(d, people, p, false));
            r.add("groups", FriendsMethods.page(d, groups, p, false));
            return r;
        });
        m.put("users.report", (d, p) -> {
            long id = p.need("user_id");
            if (!d.users.containsKey(id)) throw new ApiMethod.Error(113, "Invalid user id");
            if (!List.of("porn", "spam", "insult", "advertisment").contains(p.str("type", ""))) throw ApiMethod.Error.param("type");
            return d.report("user", id, id, p.str("type"));
        });
        m.put("status.set", (d, p) -> {
            // the account's status, or with group_id the status of a community it runs
            JsonObject owner = d.users.get((long) d.me);
            if (p.has("group_id")) {
                owner = GroupsMethods.group(d, p);
                if (owner.get("is_admin").getAsInt() == 0) throw new ApiMethod.Error(15, "Access denied: no access to the community's status");
            }
            owner.addProperty("status", p.str("text", ""));
            return new JsonPrimitive(1);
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
        // Device registration, unregistration and visitor tracking only answer 1 and record
        // nothing here, unlike the real API, which stores the device or the visit.
        ApiMethod one = (d, p) -> new JsonPrimitive(1);
        // the account's own online mark, as others see it
        m.put("account.setOnline", (d, p) -> { d.users.get((long) d.me).addProperty("online", 1); return new JsonPrimitive(1); });
        m.put("account.setOffline", (d, p) -> { d.users.get((long) d.me).addProperty("online", 0); return new JsonPrimitive(1); });
        m.put("account.registerDevice", one);
        m.put("account.unregisterDevice", one);
        m.put("stats.trackVisitor", one);
        // Stories are always an empty list in this stub, whatever the account follows, whereas the
        // real method returns the stories of the account's feed.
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
