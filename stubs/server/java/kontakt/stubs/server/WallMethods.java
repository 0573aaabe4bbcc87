// Stand-in for the social network's wall.*, newsfeed.* and likes.* API methods: posts in ApiData
// shown on walls and in the news feed; likes.add / likes.delete change the like counts.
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
        m.put("newsfeed.get", (d, p) -> {
            List<Long> sources = new ArrayList<>(d.friends);
            for (long g : d.myGroups) sources.add(-g);
            if (p.has("source_ids")) {
                sources.clear();
                for (String s : p.list("source_ids")) if (s.matches("-?\\d+")) sources.add(Long.parseLong(s));
            }
            List<JsonObject> list = new ArrayList<>();
            String filters = p.str("filters", "post");
            for (JsonObject x : d.posts) if (sources.contains(x.get("owner_id").getAsLong()) && filters.contains("post")) list.add(x);
            list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            // next_from is the offset of the next page, a plain number.
            int from = Math.min(list.size(), (int) p.num("start_from", 0));
            int to = Math.min(list.size(), from + p.i("count", 50));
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
            d.addOwners(r, owners(list.subList(from, to), d.me));
            r.addProperty("next_from", to < list.size() ? String.valueOf(to) : "");
            return r;
        });
        m.put("likes.add", (d, p) -> like(d, p, true));
        m.put("likes.delete", (d, p) -> like(d, p, false));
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

    private static JsonObject like(ApiData d, ApiMethod.Params p, boolean add) throws ApiMethod.Error {
        String type = p.str("type", "post");
        long owner = p.num("owner_id", d.me), id = p.need("item_id");
        JsonObject item = type.equals("photo") ? d.photo(owner, id) : type.equals("post") ? d.post(owner, id) : null;
        if (item == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: object not found");
        JsonObject likes = item.getAsJsonObject("likes");
        boolean liked = likes.get("user_likes").getAsInt() == 1;
        if (add != liked) {
            likes.addProperty("count", likes.get("count").getAsInt() + (add ? 1 : -1));
            likes.addProperty("user_likes", add ? 1 : 0);
        }
        JsonObject r = new JsonObject();
        r.addProperty("likes", likes.get("count").getAsInt());
        return r;
    }
}
