// Stand-in for the social network's database.* API methods: the countries and cities of the
// seed's "database" key, for the profile editor's and the people search's pickers.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;

final class DatabaseMethods {
    private DatabaseMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("database.getCountries", (d, p) -> {
            JsonArray items = new JsonArray();
            // need_all is never read, so every seeded country is listed; the real method gives
            // only a short default list unless need_all is 1.
            for (JsonElement e : d.database.getAsJsonArray("countries"))
                if (!p.has("code") || p.list("code").contains(e.getAsJsonObject().get("id").getAsString())) items.add(e);
            return page(items, p);
        });
        m.put("database.getCities", (d, p) -> {
            long country = p.need("country_id");
            String q = p.str("q", "").toLowerCase();
            JsonArray items = new JsonArray();
            for (JsonElement e : d.database.getAsJsonArray("cities")) {
                JsonObject c = e.getAsJsonObject();
                if (c.get("country_id").getAsLong() != country || !c.get("title").getAsString().toLowerCase().startsWith(q)) continue;
                JsonObject o = new JsonObject();
                o.add("id", c.get("id"));
                o.add("title", c.get("title"));
                items.add(o);
            }
            return page(items, p);
        });
    }

    /** {id, title} of the country or city with this id, as users carry it. */
    static JsonObject find(ApiData d, String kind, long id) throws ApiMethod.Error {
        for (JsonElement e : d.database.getAsJsonArray(kind)) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("id").getAsLong() != id) continue;
            JsonObject o = new JsonObject();
            o.add("id", c.get("id"));
            o.add("title", c.get("title"));
            return o;
        }
        throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: " + kind + " id is invalid");
    }

    private static JsonObject page(JsonArray all, ApiMethod.Params p) {
        int from = Math.min(all.size(), p.i("offset", 0));
        int to = Math.min(all.size(), from + p.i("count", 100));
        JsonArray items = new JsonArray();
        for (int i = from; i < to; i++) items.add(all.get(i));
        JsonObject r = new JsonObject();
        r.addProperty("count", all.size());
        r.add("items", items);
        return r;
    }
}
