// Stand-in for the social network's newsfeed.* API methods: the feed of friends' and groups' posts
// in ApiData (paged by next_from, a plain offset), posts found by their text (newsfeed.search),
// recommended posts from sources that the user
// doesn't follow, hidden posts (ignoreItem), the ban list of hidden sources, and the posts under
// which the account's discussions go on (getComments: its own posts and those it commented on).
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NewsfeedMethods {
    private NewsfeedMethods() {}

    /** Item types that newsfeed.get's filters name; other words in filters are ignored. */
    private static final List<String> TYPES = List.of("post", "photo", "photo_tag", "wall_photo", "friend", "note", "audio", "video");

    static void register(Map<String, ApiMethod> m) {
        m.put("newsfeed.get", (d, p) -> {
            List<Long> sources = new ArrayList<>();
            if (p.has("source_ids")) {
                for (String s : p.list("source_ids")) {
                    if (s.matches("-?\\d+")) sources.add(Long.parseLong(s));
                    if (s.equals("friends") || s.equals("following")) sources.addAll(d.friends);
                    if (s.equals("groups") || s.equals("pages")) for (long g : d.myGroups) sources.add(-g);
                }
            } else {
                sources.addAll(d.friends);
                for (long g : d.myGroups) sources.add(-g);
            }
            List<String> filters = new ArrayList<>(p.list("filters"));
            filters.retainAll(TYPES);
            List<JsonObject> list = new ArrayList<>();
            if (filters.isEmpty() || filters.contains("post"))
                for (JsonObject x : d.posts) {
                    long owner = x.get("owner_id").getAsLong();
                    if (sources.contains(owner) && !d.newsfeedBanned.contains(owner) && !hidden(d, x) && !WallMethods.postponed(x)) list.add(x);
                }
            return page(d, p, list, 50);
        });
        m.put("newsfeed.search", (d, p) -> {
            // every wall's published posts whose text holds q (any case)
            String q = p.str("q", "").trim().toLowerCase();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : d.posts)
                if (!WallMethods.postponed(x) && x.get("text").getAsString().toLowerCase().contains(q)) list.add(x);
            JsonObject r = page(d, p, list, 30);
            r.addProperty("count", list.size());
            r.addProperty("total_count", list.size());
            return r;
        });
        m.put("newsfeed.getRecommended", (d, p) -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : d.posts) {
                long owner = x.get("owner_id").getAsLong();
                if (owner != d.me && !d.friends.contains(owner) && !d.myGroups.contains(-owner)
                        && !d.newsfeedBanned.contains(owner) && !hidden(d, x) && !WallMethods.postponed(x)) list.add(x);
            }
            return page(d, p, list, 50);
        });
        m.put("newsfeed.getComments", (d, p) -> {
            // posts of the account and posts it commented on, whose last comment is newest first
            Map<JsonObject, List<JsonObject>> threads = new java.util.LinkedHashMap<>();
            for (JsonObject x : d.posts) {
                List<JsonObject> cs = comments(d, x);
                boolean mine = x.get("owner_id").getAsLong() == d.me || cs.stream().anyMatch(c -> c.get("from_id").getAsLong() == d.me);
                if (mine && !cs.isEmpty()) threads.put(x, cs);
            }
            List<JsonObject> list = new ArrayList<>(threads.keySet());
            java.util.function.ToLongFunction<JsonObject> last = x -> threads.get(x).get(threads.get(x).size() - 1).get("date").getAsLong();
            list.sort((a, b) -> Long.compare(last.applyAsLong(b), last.applyAsLong(a)));
            int from = Math.min(list.size(), (int) p.num("start_from", 0));
            int to = Math.min(list.size(), from + p.i("count", 30));
            int shown = p.i("last_comments_count", 0);
            JsonArray items = new JsonArray();
            List<Long> owners = WallMethods.owners(list.subList(from, to), d.me);
            for (JsonObject x : list.subList(from, to)) {
                JsonObject it = x.deepCopy();
                it.addProperty("type", "post");
                it.addProperty("source_id", x.get("owner_id").getAsLong());
                it.addProperty("post_id", x.get("id").getAsLong());
                List<JsonObject> cs = threads.get(x);
                JsonArray shownList = new JsonArray();
                for (JsonObject c : cs.subList(Math.max(0, cs.size() - shown), cs.size())) {
                    shownList.add(c.deepCopy());
                    owners.add(c.get("from_id").getAsLong());
                }
                JsonObject comments = it.getAsJsonObject("comments");
                comments.addProperty("count", cs.size());
                comments.add("list", shownList);
                items.add(it);
            }
            JsonObject r = new JsonObject();
            r.add("items", items);
            d.addOwners(r, owners);
            if (to < list.size()) r.addProperty("next_from", String.valueOf(to)); // the last page has none
            return r;
        });
        m.put("newsfeed.ignoreItem", (d, p) -> {
            // Only the wall type is accepted here. The real newsfeed.ignoreItem also hides other
            // item types, such as photo, video and profilephoto, which this stub rejects with
            // error 100.
            if (!p.str("type", "").equals("wall")) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: type is invalid");
            JsonObject x = d.post(p.need("owner_id"), p.need("item_id"));
            if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: item not found");
            d.ignoredPosts.add(x.get("owner_id").getAsLong() + "_" + x.get("id").getAsLong());
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("newsfeed.addBan", (d, p) -> {
            for (long id : ids(p)) d.newsfeedBanned.add(id);
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("newsfeed.deleteBan", (d, p) -> {
            for (long id : ids(p)) d.newsfeedBanned.remove(id);
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("newsfeed.getBanned", (d, p) -> {
            JsonObject r = new JsonObject();
            if (p.flag("extended")) {
                d.addOwners(r, d.newsfeedBanned);
                return r;
            }
            JsonArray members = new JsonArray(), groups = new JsonArray();
            for (long id : d.newsfeedBanned) (id > 0 ? members : groups).add(Math.abs(id));
            r.add("members", members);
            r.add("groups", groups);
            return r;
        });
    }

    private static boolean hidden(ApiData d, JsonObject post) {
        return d.ignoredPosts.contains(post.get("owner_id").getAsLong() + "_" + post.get("id").getAsLong());
    }

    /** The comments left under a post (deleted ones aside), oldest first. */
    private static List<JsonObject> comments(ApiData d, JsonObject post) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : d.wallComments)
            if (c.get("owner_id").getAsLong() == post.get("owner_id").getAsLong() && c.get("post_id").getAsLong() == post.get("id").getAsLong()
                    && !(c.has("deleted") && c.get("deleted").getAsBoolean())) r.add(c);
        r.sort((a, b) -> Long.compare(a.get("date").getAsLong(), b.get("date").getAsLong()));
        return r;
    }

    /** user_ids as they are, group_ids as negative owner ids. */
    private static List<Long> ids(ApiMethod.Params p) {
        List<Long> r = new ArrayList<>();
        for (String s : p.list("user_ids")) r.add(Long.parseLong(s.trim()));
        for (String s : p.list("group_ids")) r.add(-Long.parseLong(s.trim()));
        return r;
    }

    /** One page of feed items, newest first; next_from is the offset of the next page, absent on the last. */
    private static JsonObject page(ApiData d, ApiMethod.Params p, List<JsonObject> list, int count) {
        list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        int from = Math.min(list.size(), (int) p.num("start_from", 0));
        int to = Math.min(list.size(), from + p.i("count", count));
        JsonArray items = new JsonArray();
        for (JsonObject x : list.subList(from, to)) {
            JsonObject it = x.deepCopy();
            it.addProperty("type", "post");
            it.addProperty("source_id", x.get("owner_id").getAsLong());
            it.addProperty("post_id", x.get("id").getAsLong());
            items.add(it);
        }
        JsonObject r = new JsonObject();
        r.add("items", items);
        d.addOwners(r, WallMethods.owners(list.subList(from, to), d.me));
        if (to < list.size()) r.addProperty("next_from", String.valueOf(to)); // the last page has none
        return r;
    }
}
