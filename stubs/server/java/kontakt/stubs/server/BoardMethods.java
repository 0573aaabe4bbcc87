// Stand-in for the social network's board.* API methods: a community's discussion topics, a
// topic's comments (paged from start_comment_id) and writing a comment, with its photos or sticker
// (which the topic's comment count and update show); editing and deleting one.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class BoardMethods {
    private BoardMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("board.getTopics", (d, p) -> {
            long group = GroupsMethods.group(d, p).get("id").getAsLong();
            List<String> ids = p.list("topic_ids");
            List<JsonObject> all = new ArrayList<>();
            for (JsonObject t : d.topics)
                if (t.get("group_id").getAsLong() == group && (ids.isEmpty() || ids.contains(t.get("id").getAsString()))) all.add(t);
            JsonArray items = new JsonArray();
            List<Long> owners = new ArrayList<>();
            for (JsonObject t : all.subList(Math.min(all.size(), p.i("offset", 0)), Math.min(all.size(), p.i("offset", 0) + p.i("count", 40)))) {
                JsonObject v = t.deepCopy();
                v.remove("group_id");
                v.addProperty("comments", comments(d, group, t.get("id").getAsLong()).size());
                items.add(v);
                owners.add(t.get("created_by").getAsLong());
                owners.add(t.get("updated_by").getAsLong());
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", all.size());
            r.add("items", items);
            r.addProperty("default_order", 1);
            r.addProperty("can_add_topics", GroupsMethods.group(d, p).get("is_admin").getAsInt());
            if (p.flag("extended")) d.addOwners(r, owners);
            return r;
        });
        m.put("board.getComments", (d, p) -> {
            long group = GroupsMethods.group(d, p).get("id").getAsLong();
            List<JsonObject> all = comments(d, group, topic(d, p, group).get("id").getAsLong());
            if ("desc".equals(p.str("sort", "asc"))) java.util.Collections.reverse(all);
            // with start_comment_id the offset counts from that comment
            int start = 0;
            for (int i = 0; i < all.size(); i++) if (all.get(i).get("id").getAsLong() == p.num("start_comment_id", 0)) start = i;
            int from = Math.min(all.size(), start + p.i("offset", 0));
            JsonArray items = new JsonArray();
            List<Long> owners = new ArrayList<>();
            for (JsonObject c : all.subList(from, Math.min(all.size(), from + p.i("count", 20)))) {
                JsonObject v = c.deepCopy();
                v.remove("group_id");
                v.remove("topic_id");
                items.add(v);
                owners.add(c.get("from_id").getAsLong());
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", all.size());
            r.add("items", items);
            if (p.flag("extended")) d.addOwners(r, owners);
            return r;
        });
        m.put("board.createComment", (d, p) -> {
            long group = GroupsMethods.group(d, p).get("id").getAsLong();
            JsonObject t = topic(d, p, group);
            if (t.get("is_closed").getAsInt() != 0) throw new ApiMethod.Error(15, "Access denied: the topic is closed");
            if (!p.has("message") && !p.has("attachments") && !p.has("sticker_id")) throw ApiMethod.Error.param("message");
            long id = d.topicComments.stream().mapToLong(c -> c.get("id").getAsLong()).max().orElse(0) + 1;
            long from = p.flag("from_group") ? -group : d.me;
            JsonObject c = new JsonObject();
            c.addProperty("id", id);
            c.addProperty("group_id", group);
            c.addProperty("topic_id", t.get("id").getAsLong());
            c.addProperty("from_id", from);
            c.addProperty("date", ApiData.now());
            c.addProperty("text", p.str("message", ""));
            c.add("attachments", WallMethods.attachments(d, p));
            d.topicComments.add(c);
            t.addProperty("updated", c.get("date").getAsLong());
            t.addProperty("updated_by", from);
            return new JsonPrimitive(id);
        });
        registerChanges(m);
    }

    /** board.deleteComment and board.editComment: the topic's comment that comment_id names, the account's own (or any, for the community's admin). */
    static void registerChanges(Map<String, ApiMethod> m) {
        m.put("board.deleteComment", (d, p) -> {
            JsonObject c = comment(d, p, true);
            d.topicComments.remove(c);
            return new JsonPrimitive(1);
        });
        m.put("board.editComment", (d, p) -> {
            JsonObject c = comment(d, p, false);
            if (!p.has("message") && !p.has("attachments")) throw ApiMethod.Error.param("message");
            // Only the text is replaced here; attachments passed to board.editComment are not
            // stored, whereas the real method replaces the comment's attachments with them.
            c.addProperty("text", p.str("message", ""));
            return new JsonPrimitive(1);
        });
    }

    private static JsonObject comment(ApiData d, ApiMethod.Params p, boolean adminMay) throws ApiMethod.Error {
        JsonObject g = GroupsMethods.group(d, p);
        long group = g.get("id").getAsLong(), id = p.need("comment_id");
        for (JsonObject c : comments(d, group, topic(d, p, group).get("id").getAsLong())) {
            if (c.get("id").getAsLong() != id) continue;
            boolean own = c.get("from_id").getAsLong() == d.me || c.get("from_id").getAsLong() == -group && g.get("is_admin").getAsInt() == 1;
            if (!own && !(adminMay && g.get("is_admin").getAsInt() == 1)) throw new ApiMethod.Error(15, "Access denied");
            return c;
        }
        throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
    }

    static JsonObject topic(ApiData d, ApiMethod.Params p, long group) throws ApiMethod.Error {
        long id = p.need("topic_id");
        for (JsonObject t : d.topics)
            if (t.get("group_id").getAsLong() == group && t.get("id").getAsLong() == id) return t;
        throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: topic_id is invalid");
    }

    static List<JsonObject> comments(ApiData d, long group, long topic) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : d.topicComments)
            if (c.get("group_id").getAsLong() == group && c.get("topic_id").getAsLong() == topic) r.add(c);
        return r;
    }
}
