// Stand-in for the social network's comment methods of videos, photos and products (video.*, photos.*
// and market.* getComments, createComment, editComment, deleteComment, restoreComment, reportComment):
// the comments under each item, kept in ApiData (videoComments, photoComments, marketComments) by
// owner_id and the item's id, read, written, edited, deleted, restored and reported with the wall's comment helpers
// (WallMethods); the item's comments counter (a product has none) follows them.
package kontakt.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

final class ItemComments {
    private ItemComments() {}

    /** The item [id] of [owner] (a video, a photo), or null. */
    interface Items {
        JsonObject find(ApiData d, long owner, long id);
    }

    /** The comment methods of namespace [ns] for the items of [kind] ("video", "photo": named by kind_id),
     *  whose comments [store] keeps and [items] finds. */
    static void register(Map<String, ApiMethod> m, String ns, String kind, Function<ApiData, List<JsonObject>> store, Items items) {
        register(m, ns, kind, kind + "_id", store, items);
    }

    /** The same for items that [idKey] names (a product: item_id). */
    static void register(Map<String, ApiMethod> m, String ns, String kind, String idKey, Function<ApiData, List<JsonObject>> store, Items items) {
        m.put(ns + ".getComments", (d, p) -> {
            long owner = p.num("owner_id", d.me), id = p.need(idKey);
            item(d, items, owner, id);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject c : store.apply(d))
                if (c.get("owner_id").getAsLong() == owner && c.get(idKey).getAsLong() == id && !d.normComment(c).get("deleted").getAsBoolean()) found.add(c);
            found.sort(Comparator.comparingLong(c -> c.get("date").getAsLong()));
            if (p.str("sort", "asc").equals("desc")) Collections.reverse(found);
            int from = Math.min(found.size(), WallMethods.start(found, p) + p.i("offset", 0));
            int to = Math.min(found.size(), from + p.i("count", 20));
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", ApiData.array(found.subList(from, to)));
            if (p.flag("extended")) {
                List<Long> authors = new ArrayList<>();
                for (JsonObject c : found.subList(from, to)) authors.add(c.get("from_id").getAsLong());
                d.addOwners(r, authors);
            }
            return r;
        });
        m.put(ns + ".createComment", (d, p) -> {
            long owner = p.num("owner_id", d.me), id = p.need(idKey);
            JsonObject item = item(d, items, owner, id);
            JsonObject c = WallMethods.newComment(d, p, store.apply(d), owner);
            c.addProperty(idKey, id);
            store.apply(d).add(d.normComment(c));
            WallMethods.countComments(item, 1);
            // the API answers the new comment's id alone
            return new JsonPrimitive(c.get("id").getAsLong());
        });
        m.put(ns + ".editComment", (d, p) -> WallMethods.editComment(d, p, comment(d, p, store)));
        m.put(ns + ".deleteComment", (d, p) -> setDeleted(d, p, store, items, idKey, true));
        m.put(ns + ".restoreComment", (d, p) -> setDeleted(d, p, store, items, idKey, false));
        m.put(ns + ".reportComment", (d, p) ->
                d.report(kind + "_comment", p.need("owner_id"), comment(d, p, store).get("id").getAsLong(), p.str("reason", "0")));
    }

    /** The comment of [store] that owner_id (the account's by default) and comment_id name, not deleted. */
    private static JsonObject comment(ApiData d, ApiMethod.Params p, Function<ApiData, List<JsonObject>> store) throws ApiMethod.Error {
        JsonObject c = find(store.apply(d), p.num("owner_id", d.me), p.need("comment_id"));
        if (c == null || c.get("deleted").getAsBoolean()) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        return c;
    }

    private static JsonElement setDeleted(ApiData d, ApiMethod.Params p, Function<ApiData, List<JsonObject>> store, Items items, String idKey, boolean deleted) throws ApiMethod.Error {
        JsonObject c = find(store.apply(d), p.num("owner_id", d.me), p.need("comment_id"));
        return WallMethods.setDeleted(d, c, deleted, c == null ? null : items.find(d, c.get("owner_id").getAsLong(), c.get(idKey).getAsLong()));
    }

    /** The comment [id] of [owner] among [store], or null. */
    static JsonObject find(List<JsonObject> store, long owner, long id) {
        for (JsonObject c : store) if (c.get("owner_id").getAsLong() == owner && c.get("id").getAsLong() == id) return c;
        return null;
    }

    private static JsonObject item(ApiData d, Items items, long owner, long id) throws ApiMethod.Error {
        JsonObject item = items.find(d, owner, id);
        if (item == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: item not found");
        return item;
    }
}
