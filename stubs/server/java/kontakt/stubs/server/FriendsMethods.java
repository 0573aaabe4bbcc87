// Stand-in for the social network's friends.* API methods: the signed-in account's friends,
// friend requests and their changes (friends.add / friends.delete) kept in ApiData; a user's
// friends online and searched by name.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FriendsMethods {
    private FriendsMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("friends.get", (d, p) -> {
            long uid = p.num("user_id", d.me);
            List<Long> ids = new ArrayList<>();
            ids.addAll(d.friendsOf(uid));
            if ("name".equals(p.str("order")))
                ids.sort((a, b) -> d.users.get(a).get("first_name").getAsString().compareTo(d.users.get(b).get("first_name").getAsString()));
            return page(d, ids, p, p.has("fields"));
        });
        m.put("friends.getOnline", (d, p) -> {
            List<Long> ids = new ArrayList<>();
            for (long id : d.friendsOf(p.num("user_id", d.me))) if (d.users.get(id).get("online").getAsInt() == 1) ids.add(id);
            int from = Math.min(ids.size(), p.i("offset", 0));
            return ApiData.array(ids.subList(from, Math.min(ids.size(), from + p.i("count", 5000))));
        });
        m.put("friends.search", (d, p) -> {
            // the user's friends whose name holds q (any case)
            String q = p.str("q", "").trim().toLowerCase();
            List<Long> ids = new ArrayList<>();
            for (long id : d.friendsOf(p.num("user_id", d.me))) {
                JsonObject u = d.users.get(id);
                if ((u.get("first_name").getAsString() + " " + u.get("last_name").getAsString()).toLowerCase().contains(q)) ids.add(id);
            }
            return page(d, ids, p, true);
        });
        m.put("friends.getRequests", (d, p) -> {
            List<Long> ids = new ArrayList<>(p.flag("out") ? d.requestsOut : d.requestsIn);
            // With suggested set, this stub always returns an empty list, whereas the real method
            // returns suggested friends instead of requests.
            if (p.flag("suggested")) ids.clear();
            JsonObject r = page(d, ids, p, false);
            if (p.flag("extended")) {
                JsonArray items = new JsonArray();
                for (com.google.gson.JsonElement id : r.getAsJsonArray("items")) {
                    JsonObject o = new JsonObject();
                    o.add("user_id", id);
                    if (p.flag("need_mutual")) {
                        JsonObject mu = new JsonObject();
                        // Mutual friends are always reported as none here, whereas the real method
                        // counts and lists them.
                        mu.addProperty("count", 0);
                        mu.add("users", new JsonArray());
                        o.add("mutual", mu);
                    }
                    items.add(o);
                }
                r.add("items", items);
            }
            return r;
        });
        m.put("friends.getMutual", (d, p) -> {
            List<Long> ids = new ArrayList<>(d.friendsOf(p.num("source_uid", d.me)));
            ids.retainAll(d.friendsOf(p.need("target_uid")));
            JsonArray r = new JsonArray();
            for (long id : ids.subList(Math.min(ids.size(), p.i("offset", 0)), Math.min(ids.size(), p.i("offset", 0) + p.i("count", 1000)))) r.add(id);
            return r;
        });
        m.put("friends.getSuggestions", (d, p) -> {
            // People with a friend in common, not yet friends, asked or blocked.
            List<Long> ids = new ArrayList<>();
            for (long id : d.users.keySet()) {
                if (id == d.me || d.friendStatus(id) != 0 || d.banned.contains(id)) continue;
                Set<Long> common = new java.util.HashSet<>(d.friendsOf(id));
                common.retainAll(d.friends);
                if (!common.isEmpty()) ids.add(id);
            }
            return page(d, ids, p, true);
        });
        m.put("friends.areFriends", (d, p) -> {
            JsonArray r = new JsonArray();
            for (long id : p.ids("user_ids")) {
                JsonObject o = new JsonObject();
                o.addProperty("user_id", id);
                o.addProperty("friend_status", d.friendStatus(id));
                if (d.friendStatus(id) == 2) o.addProperty("read_state", 0); // an incoming request not yet seen
                r.add(o);
            }
            return r;
        });
        m.put("friends.add", (d, p) -> {
            long id = p.need("user_id");
            if (!d.users.containsKey(id) || id == d.me) throw new ApiMethod.Error(177, "Cannot add this user to friends as user not found");
            if (d.friends.contains(id)) throw new ApiMethod.Error(176, "Cannot add this user to friends as they are already friends");
            if (d.requestsIn.remove(id)) {
                d.friends.add(id);
                return new JsonPrimitive(2);
            }
            return new JsonPrimitive(d.requestsOut.add(id) ? 1 : 4);
        });
        m.put("friends.delete", (d, p) -> {
            long id = p.need("user_id");
            JsonObject r = new JsonObject();
            r.addProperty("success", 1);
            if (d.friends.remove(id)) {
                d.requestsIn.add(id); // the other person stays a follower, as on the real site
                r.addProperty("friend_deleted", 1);
            } else if (d.requestsOut.remove(id)) r.addProperty("out_request_deleted", 1);
            else if (d.requestsIn.remove(id)) r.addProperty("in_request_deleted", 1);
            else throw new ApiMethod.Error(15, "Access denied: user is not a friend");
            return r;
        });
    }

    /** {count, items} of ids or, with fields, of user objects, cut by offset and count. */
    static JsonObject page(ApiData d, Collection<Long> all, ApiMethod.Params p, boolean objects) {
        List<Long> ids = new ArrayList<>(all);
        int from = Math.min(ids.size(), p.i("offset", 0));
        int to = Math.min(ids.size(), from + p.i("count", 5000));
        JsonArray items = new JsonArray();
        for (long id : ids.subList(from, to)) {
            if (objects) items.add(d.userView(d.users.get(id)));
            else items.add(id);
        }
        JsonObject r = new JsonObject();
        r.addProperty("count", ids.size());
        r.add("items", items);
        return r;
    }
}
