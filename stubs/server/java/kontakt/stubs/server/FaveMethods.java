// Stand-in for the social network's fave.* API methods: the account's bookmarks in ApiData.faves
// (people and communities, posts, videos, articles, links, products), listed by fave.getPages,
// fave.get and fave.getLinks, added and removed; a bookmarked user, community, post, video or product
// (ApiData.products) is marked is_favorite. fave.getPhotos lists the photos that the account liked.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class FaveMethods {
    private FaveMethods() {}

    /** The seed's bookmarks: each names its type and either its object's ids or the object itself. */
    static void load(ApiData d, JsonArray seed) {
        if (seed != null) for (JsonElement e : seed) {
            JsonObject f = e.getAsJsonObject();
            d.faves.add(f);
            mark(d, f, true);
        }
    }

    static void register(Map<String, ApiMethod> m) {
        m.put("fave.addPage", (d, p) -> {
            JsonObject f = page(d, p);
            if (find(d, f) == null) {
                f.addProperty("added_date", ApiData.now());
                d.faves.add(0, f);
            }
            mark(d, f, true);
            return new JsonPrimitive(1);
        });
        m.put("fave.removePage", (d, p) -> remove(d, page(d, p)));
        m.put("fave.getPages", (d, p) -> {
            String type = p.str("type", "users").equals("groups") ? "group" : "user";
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject f : d.faves) {
                if (!f.get("type").getAsString().equals(type)) continue;
                JsonObject o = object(d, f);
                if (o == null) continue;
                JsonObject it = new JsonObject();
                it.addProperty("type", type);
                it.addProperty("description", "");
                it.addProperty("updated_date", f.has("added_date") ? f.get("added_date").getAsLong() : 0);
                // Tags are always an empty array in this stub, whereas the real fave.getPages
                // returns the tags the account gave the bookmark.
                it.add("tags", new JsonArray());
                it.add(type, type.equals("user") ? d.userView(o) : d.groupView(o));
                list.add(it);
            }
            return page(list, p, 50);
        });
        m.put("fave.get", (d, p) -> {
            String type = p.str("item_type", "");
            List<JsonObject> list = new ArrayList<>();
            List<Long> owners = new ArrayList<>();
            for (JsonObject f : d.faves) {
                String t = f.get("type").getAsString();
                if (t.equals("user") || t.equals("group") || !type.isEmpty() && !t.equals(type)) continue;
                JsonObject o = object(d, f);
                if (o == null) continue;
                JsonObject it = new JsonObject();
                it.addProperty("type", t);
                // This stub always sends seen as true and tags as an empty array, whereas the real
                // fave.get reports whether the bookmark was viewed and which tags it carries.
                it.addProperty("seen", true);
                it.addProperty("added_date", f.has("added_date") ? f.get("added_date").getAsLong() : 0);
                it.add("tags", new JsonArray());
                it.add(t, o.deepCopy());
                if (o.has("owner_id")) owners.add(o.get("owner_id").getAsLong());
                if (o.has("from_id")) owners.add(o.get("from_id").getAsLong());
                list.add(it);
            }
            JsonObject r = page(list, p, 50);
            if (p.flag("extended")) d.addOwners(r, owners);
            return r;
        });
        m.put("fave.getLinks", (d, p) -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject f : d.faves) if (f.get("type").getAsString().equals("link")) list.add(f.getAsJsonObject("link"));
            return page(list, p, 50);
        });
        m.put("fave.getPhotos", (d, p) -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : d.photos) if (x.getAsJsonObject("likes").get("user_likes").getAsInt() == 1) list.add(x);
            list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            return page(list, p, 50);
        });
        m.put("fave.addPost", (d, p) -> add(d, "post", p.need("owner_id"), p.need("id")));
        m.put("fave.addVideo", (d, p) -> add(d, "video", p.need("owner_id"), p.need("id")));
        m.put("fave.addProduct", (d, p) -> add(d, "product", p.need("owner_id"), p.need("id")));
        m.put("fave.removePost", (d, p) -> remove(d, ref("post", p.need("owner_id"), p.need("id"))));
        m.put("fave.removeVideo", (d, p) -> remove(d, ref("video", p.need("owner_id"), p.need("id"))));
        m.put("fave.removeProduct", (d, p) -> remove(d, ref("product", p.need("owner_id"), p.need("id"))));
        m.put("fave.removeArticle", (d, p) -> remove(d, ref("article", p.need("owner_id"), p.need("article_id"))));
        m.put("fave.removeLink", (d, p) -> {
            JsonObject f = new JsonObject();
            f.addProperty("type", "link");
            f.addProperty("id", p.str("link_id", ""));
            return remove(d, f);
        });
    }

    /** The user or community that fave.addPage / removePage name. */
    private static JsonObject page(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        if (p.has("user_id")) {
            long id = p.need("user_id");
            if (!d.users.containsKey(id)) throw new ApiMethod.Error(113, "Invalid user id");
            JsonObject f = new JsonObject();
            f.addProperty("type", "user");
            f.addProperty("id", id);
            return f;
        }
        JsonObject f = new JsonObject();
        f.addProperty("type", "group");
        f.addProperty("id", GroupsMethods.group(d, p).get("id").getAsLong());
        return f;
    }

    private static JsonObject ref(String type, long owner, long id) {
        JsonObject f = new JsonObject();
        f.addProperty("type", type);
        f.addProperty("owner_id", owner);
        f.addProperty("id", id);
        return f;
    }

    private static JsonElement add(ApiData d, String type, long owner, long id) throws ApiMethod.Error {
        JsonObject f = ref(type, owner, id);
        if (object(d, f) == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: object not found");
        if (find(d, f) == null) {
            f.addProperty("added_date", ApiData.now());
            d.faves.add(0, f);
        }
        mark(d, f, true);
        return new JsonPrimitive(1);
    }

    private static JsonElement remove(ApiData d, JsonObject f) throws ApiMethod.Error {
        JsonObject found = find(d, f);
        if (found == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: not in favourites");
        d.faves.remove(found);
        mark(d, found, false);
        return new JsonPrimitive(1);
    }

    /** The bookmark of the same type and ids as [f], or null. */
    private static JsonObject find(ApiData d, JsonObject f) {
        String type = f.get("type").getAsString();
        for (JsonObject x : d.faves) {
            if (!x.get("type").getAsString().equals(type)) continue;
            JsonObject a = ids(x), b = ids(f);
            if (a.get("id").getAsString().equals(b.get("id").getAsString())
                    && (!a.has("owner_id") || !b.has("owner_id") || a.get("owner_id").getAsLong() == b.get("owner_id").getAsLong())) return x;
        }
        return null;
    }

    /** The ids of a bookmark: its own, or those of the object it holds. */
    private static JsonObject ids(JsonObject f) {
        String type = f.get("type").getAsString();
        JsonObject o = f.has(type) ? f.getAsJsonObject(type) : f;
        JsonObject r = new JsonObject();
        r.add("id", o.get("id"));
        if (o.has("owner_id")) r.add("owner_id", o.get("owner_id"));
        return r;
    }

    /** The object that a bookmark stands for, as the data holds it now; null once it is gone. */
    private static JsonObject object(ApiData d, JsonObject f) {
        String type = f.get("type").getAsString();
        if (f.has(type)) return f.getAsJsonObject(type);
        long id = f.get("id").getAsLong();
        switch (type) {
            case "user": return d.users.get(id);
            case "group": return d.groups.get(id);
            case "post": return d.post(f.get("owner_id").getAsLong(), id);
            case "video":
                for (JsonObject v : d.videos)
                    if (v.get("owner_id").getAsLong() == f.get("owner_id").getAsLong() && v.get("id").getAsLong() == id) return v;
                return null;
            case "product": return d.product(f.get("owner_id").getAsLong(), id);
            default: return null;
        }
    }

    private static void mark(ApiData d, JsonObject f, boolean on) {
        JsonObject o = object(d, f);
        if (o == null) return;
        String type = f.get("type").getAsString();
        if (type.equals("user") || type.equals("group")) o.addProperty("is_favorite", on ? 1 : 0);
        else o.addProperty("is_favorite", on);
    }

    private static JsonObject page(List<JsonObject> list, ApiMethod.Params p, int count) {
        int from = Math.min(list.size(), p.i("offset", 0));
        int to = Math.min(list.size(), from + p.i("count", count));
        JsonObject r = new JsonObject();
        r.addProperty("count", list.size());
        JsonArray items = new JsonArray();
        for (JsonObject x : list.subList(from, to)) items.add(x.deepCopy());
        r.add("items", items);
        return r;
    }
}
