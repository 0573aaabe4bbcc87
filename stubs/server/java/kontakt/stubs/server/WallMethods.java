// Stand-in for the social network's wall.* API methods: posts in ApiData shown on walls, and
// reposts of them and of photos.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class WallMethods {
    private WallMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("wall.get", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            if (p.has("domain")) {
                JsonObject u = d.findUser(p.str("domain"));
                if (u != null) owner = u.get("id").getAsLong();
            }
            String filter = p.str("filter", "all");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : d.posts) {
                if (x.get("owner_id").getAsLong() != owner) continue;
                boolean byOwner = x.get("from_id").getAsLong() == owner;
                if (filter.equals("owner") && !byOwner || filter.equals("others") && byOwner) continue;
                // postponed posts are listed by the postponed filter alone
                if (filter.equals("postponed") != postponed(x) || filter.equals("suggests")) continue;
                list.add(x);
            }
            // the pinned post comes first, the rest newest first
            list.sort((a, b) -> a.get("is_pinned").getAsInt() != b.get("is_pinned").getAsInt()
                ? b.get("is_pinned").getAsInt() - a.get("is_pinned").getAsInt()
                : Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int from = Math.min(list.size(), p.i("offset", 0));
            int to = Math.min(list.size(), from + p.i("count", 20));
            JsonObject r = new JsonObject();
            r.addProperty("count", list.size());
            r.add("items", ApiData.array(list.subList(from, to)));
            if (p.flag("extended")) d.addOwners(r, owners(list.subList(from, to), owner));
            return r;
        });
        m.put("wall.post", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            JsonObject r = new JsonObject();
            if (p.has("post_id")) {
                // publishing a postponed post now
                JsonObject x = post(d, p);
                if (!postponed(x)) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: post is not postponed");
                x.addProperty("post_type", "post");
                x.addProperty("date", ApiData.now());
                r.addProperty("post_id", x.get("id").getAsLong());
                return r;
            }
            String text = p.str("message", "");
            JsonArray attachments = attachments(d, p.list("attachments"));
            if (text.isEmpty() && attachments.size() == 0) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
            long publish = p.num("publish_date", 0);
            JsonObject x = new JsonObject();
            x.addProperty("id", d.posts.stream().mapToLong(y -> y.get("id").getAsLong()).max().orElse(0) + 1);
            x.addProperty("owner_id", owner);
            x.addProperty("from_id", owner < 0 && !p.flag("from_group") ? d.me : owner);
            x.addProperty("date", publish > ApiData.now() ? publish : ApiData.now());
            x.addProperty("text", text);
            if (publish > ApiData.now()) x.addProperty("post_type", "postpone");
            x.addProperty("friends_only", p.flag("friends_only") ? 1 : 0);
            x.addProperty("can_delete", 1);
            x.addProperty("can_pin", owner == d.me ? 1 : 0);
            x.addProperty("can_edit", 1);
            x.addProperty("is_pinned", 0);
            x.add("attachments", attachments);
            d.posts.add(d.normPost(x));
            if (p.flag("close_comments")) x.getAsJsonObject("comments").addProperty("can_post", 0);
            r.addProperty("post_id", x.get("id").getAsLong());
            return r;
        });
        m.put("wall.delete", (d, p) -> {
            d.posts.remove(post(d, p));
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("wall.pin", (d, p) -> {
            JsonObject x = post(d, p);
            // one pinned post a wall
            for (JsonObject y : d.posts) if (y.get("owner_id").getAsLong() == x.get("owner_id").getAsLong()) y.addProperty("is_pinned", 0);
            x.addProperty("is_pinned", 1);
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("wall.unpin", (d, p) -> {
            post(d, p).addProperty("is_pinned", 0);
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("wall.search", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            if (p.has("domain")) {
                JsonObject u = d.findUser(p.str("domain"));
                if (u != null) owner = u.get("id").getAsLong();
            }
            String q = p.str("query", "").toLowerCase();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : d.posts) {
                if (x.get("owner_id").getAsLong() != owner || postponed(x)) continue;
                if (p.flag("owners_only") && x.get("from_id").getAsLong() != owner) continue;
                if (x.get("text").getAsString().toLowerCase().contains(q)) list.add(x);
            }
            list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int from = Math.min(list.size(), p.i("offset", 0));
            int to = Math.min(list.size(), from + p.i("count", 20));
            JsonObject r = new JsonObject();
            r.addProperty("count", list.size());
            r.add("items", ApiData.array(list.subList(from, to)));
            if (p.flag("extended")) d.addOwners(r, owners(list.subList(from, to), owner));
            return r;
        });
        m.put("wall.repost", (d, p) -> {
            String object = p.str("object", "");
            if (!object.matches("wall-?\\d+_\\d+|photo-?\\d+_\\d+(_\\w+)?")) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: object is invalid");
            boolean photo = object.startsWith("photo");
            String[] ids = object.substring(photo ? 5 : 4).split("_");
            JsonObject x = photo ? d.photo(Long.parseLong(ids[0]), Long.parseLong(ids[1])) : d.post(Long.parseLong(ids[0]), Long.parseLong(ids[1]));
            if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: object not found");
            // The repost goes on the user's wall, or on the group's with group_id, quoting the post.
            long wall = p.has("group_id") ? -p.num("group_id", 0) : d.me;
            JsonObject repost = new JsonObject();
            repost.addProperty("id", d.posts.stream().mapToLong(y -> y.get("id").getAsLong()).max().orElse(0) + 1);
            repost.addProperty("owner_id", wall);
            repost.addProperty("from_id", wall);
            repost.addProperty("date", ApiData.now());
            repost.addProperty("text", p.str("message", ""));
            // a photo is attached to the new post, a post is quoted
            JsonArray history = new JsonArray();
            if (photo) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("type", "photo");
                attachment.add("photo", x.deepCopy());
                history.add(attachment);
            } else history.add(x.deepCopy());
            repost.add(photo ? "attachments" : "copy_history", history);
            d.posts.add(d.normPost(repost));
            JsonObject reposts = x.getAsJsonObject("reposts"), likes = x.getAsJsonObject("likes");
            reposts.addProperty("count", reposts.get("count").getAsInt() + 1);
            reposts.addProperty("user_reposted", 1);
            if (likes.get("user_likes").getAsInt() == 0) {
                likes.addProperty("count", likes.get("count").getAsInt() + 1);
                likes.addProperty("user_likes", 1);
            }
            JsonObject r = new JsonObject();
            r.addProperty("success", 1);
            r.addProperty("post_id", repost.get("id").getAsLong());
            r.addProperty("reposts_count", reposts.get("count").getAsInt());
            r.addProperty("likes_count", likes.get("count").getAsInt());
            return r;
        });
    }

    static boolean postponed(JsonObject post) { return post.get("post_type").getAsString().equals("postpone"); }

    /** The post on the owner's wall, or error 100 when there is none. */
    private static JsonObject post(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        JsonObject x = d.post(p.num("owner_id", d.me), p.need("post_id"));
        if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: post not found");
        return x;
    }

    /** The attachments that wall.post names ("photo100_3,doc100_1,https://..."), as the post's attachments. */
    private static JsonArray attachments(ApiData d, List<String> names) throws ApiMethod.Error {
        JsonArray out = new JsonArray();
        for (String name : names) {
            JsonObject a = new JsonObject();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(photo|video|doc|poll)(-?\\d+)_(\\d+)(_\\w+)?").matcher(name);
            if (m.matches()) {
                String type = m.group(1);
                long owner = Long.parseLong(m.group(2)), id = Long.parseLong(m.group(3));
                JsonObject x = null;
                if (type.equals("photo")) x = d.photo(owner, id);
                else if (type.equals("poll")) x = d.poll(owner, id);
                else for (JsonObject y : type.equals("video") ? d.videos : d.docs)
                    if (y.get("owner_id").getAsLong() == owner && y.get("id").getAsLong() == id) x = y;
                if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: attachments is invalid");
                a.addProperty("type", type);
                a.add(type, x);
            } else if (name.startsWith("http://") || name.startsWith("https://")) {
                JsonObject link = new JsonObject();
                link.addProperty("url", name);
                link.addProperty("title", name);
                a.addProperty("type", "link");
                a.add("link", link);
            } else throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: attachments is invalid");
            out.add(a);
        }
        return out;
    }

    static List<Long> owners(List<JsonObject> posts, long extra) {
        List<Long> ids = new ArrayList<>();
        ids.add(extra);
        for (JsonObject x : posts) {
            ids.add(x.get("owner_id").getAsLong());
            ids.add(x.get("from_id").getAsLong());
        }
        return ids;
    }
}
