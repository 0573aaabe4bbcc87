// Stand-in for the social network's likes.* API methods: likes.add / likes.delete change an item's
// (a post's, a photo's, a video's, a product's, or a comment's under a post, a video, a photo or a product) like count and its list of likers in ApiData; likes.getList reads who liked or reposted it.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class LikesMethods {
    private LikesMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("likes.add", (d, p) -> like(d, p, true));
        m.put("likes.delete", (d, p) -> like(d, p, false));
        m.put("likes.getList", (d, p) -> {
            String type = p.str("type", "post");
            long owner = p.num("owner_id", d.me), id = p.need("item_id");
            JsonObject item = item(d, type, owner, id);
            List<Long> ids = new ArrayList<>();
            if (p.str("filter", "likes").equals("copies")) {
                // Reposters: the walls whose posts quote this one.
                for (JsonObject x : d.posts) {
                    if (!x.has("copy_history")) continue;
                    JsonObject c = x.getAsJsonArray("copy_history").get(0).getAsJsonObject();
                    if (type.equals("post") && c.get("owner_id").getAsLong() == owner && c.get("id").getAsLong() == id) ids.add(x.get("owner_id").getAsLong());
                }
            } else {
                ids.addAll(likers(d, type, owner, id));
            }
            if (p.flag("friends_only")) ids.removeIf(u -> !d.friends.contains(u));
            if (p.flag("skip_own")) ids.remove((long) d.me);
            int from = Math.min(ids.size(), p.i("offset", 0));
            // count is used as given with no upper bound, so any page size is served here, while
            // the real likes.getList caps count.
            int to = Math.min(ids.size(), from + p.i("count", 100));
            JsonArray items = new JsonArray();
            for (long u : ids.subList(from, to)) {
                if (!p.flag("extended")) items.add(u);
                else if (u > 0 && d.users.containsKey(u)) {
                    JsonObject v = d.userView(d.users.get(u));
                    v.addProperty("type", "profile");
                    items.add(v);
                } else if (u < 0 && d.groups.containsKey(-u)) {
                    JsonObject v = d.groupView(d.groups.get(-u));
                    v.addProperty("type", "group");
                    items.add(v);
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", ids.size());
            r.add("items", items);
            return r;
        });
    }

    private static JsonObject item(ApiData d, String type, long owner, long id) throws ApiMethod.Error {
        JsonObject item = type.equals("photo") ? d.photo(owner, id) : type.equals("post") ? d.post(owner, id)
                : type.equals("video") ? ItemComments.find(d.videos, owner, id)
                : type.equals("comment") ? d.wallComment(owner, id) : type.equals("video_comment") ? ItemComments.find(d.videoComments, owner, id)
                : type.equals("photo_comment") ? ItemComments.find(d.photoComments, owner, id)
                : type.equals("market") ? d.product(owner, id) : type.equals("market_comment") ? ItemComments.find(d.marketComments, owner, id) : null;
        if (item == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: object not found");
        return item;
    }

    private static Set<Long> likers(ApiData d, String type, long owner, long id) {
        return d.likers.computeIfAbsent(type + owner + "_" + id, k -> new LinkedHashSet<>());
    }

    private static JsonObject like(ApiData d, ApiMethod.Params p, boolean add) throws ApiMethod.Error {
        String type = p.str("type", "post");
        long owner = p.num("owner_id", d.me), id = p.need("item_id");
        JsonObject item = item(d, type, owner, id);
        JsonObject likes = item.getAsJsonObject("likes");
        boolean liked = likes.get("user_likes").getAsInt() == 1;
        if (add != liked) {
            likes.addProperty("count", likes.get("count").getAsInt() + (add ? 1 : -1));
            likes.addProperty("user_likes", add ? 1 : 0);
        }
        if (add) likers(d, type, owner, id).add((long) d.me);
        else likers(d, type, owner, id).remove((long) d.me);
        JsonObject r = new JsonObject();
        r.addProperty("likes", likes.get("count").getAsInt());
        return r;
    }
}
