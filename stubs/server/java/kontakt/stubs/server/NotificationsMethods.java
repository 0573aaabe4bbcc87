// Stand-in for the social network's notifications.get / notifications.markAsViewed API methods,
// behind the answers tab.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NotificationsMethods {
    private NotificationsMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("notifications.get", (d, p) -> {
            List<JsonObject> list = new ArrayList<>(d.notifications);
            list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int from = Math.min(list.size(), (int) p.num("start_from", 0));
            int to = Math.min(list.size(), from + p.i("count", 30));
            JsonArray items = new JsonArray();
            List<Long> owners = new ArrayList<>();
            owners.add((long) d.me);
            for (JsonObject n : list.subList(from, to)) items.add(item(d, n, owners));
            JsonObject r = new JsonObject();
            r.addProperty("count", list.size());
            r.add("items", items);
            d.addOwners(r, owners);
            r.add("photos", new JsonArray());
            r.add("videos", new JsonArray());
            r.add("apps", new JsonArray());
            r.addProperty("last_viewed", d.notificationsLastViewed);
            r.addProperty("next_from", to < list.size() ? String.valueOf(to) : "");
            return r;
        });
        m.put("notifications.markAsViewed", (d, p) -> {
            d.notificationsLastViewed = ApiData.now();
            return new JsonPrimitive(1);
        });
    }

    /**
     * Seed items name posts by [owner_id, id]: "parent_post" (what was liked or commented) with
     * "feedback_from" user ids, or "post" (a post left on the account's wall) as the feedback.
     */
    private static JsonObject item(ApiData d, JsonObject n, List<Long> owners) {
        JsonObject o = new JsonObject();
        o.add("type", n.get("type"));
        o.add("date", n.get("date"));
        if (n.has("parent_post")) {
            JsonObject post = ref(d, n.getAsJsonArray("parent_post"));
            o.add("parent", post);
            owners.add(post.get("from_id").getAsLong());
            JsonArray from = new JsonArray();
            for (JsonElement id : n.getAsJsonArray("feedback_from")) {
                JsonObject f = new JsonObject();
                f.add("from_id", id);
                from.add(f);
                owners.add(id.getAsLong());
            }
            JsonObject fb = new JsonObject();
            fb.addProperty("count", from.size());
            fb.add("items", from);
            o.add("feedback", fb);
        } else if (n.has("post")) {
            JsonObject post = ref(d, n.getAsJsonArray("post"));
            o.add("feedback", post);
            owners.add(post.get("from_id").getAsLong());
        }
        return o;
    }

    private static JsonObject ref(ApiData d, JsonArray r) {
        JsonObject post = d.post(r.get(0).getAsLong(), r.get(1).getAsLong());
        if (post == null) throw new IllegalStateException("seed.json notification names a missing post " + r);
        return post;
    }
}
