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
                if (filter.equals("postponed") || filter.equals("suggests")) continue;
                list.add(x);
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
