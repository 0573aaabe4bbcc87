// Stand-in for the social network's store.* API methods that the app calls: the sticker packs of
// seed.json's "store_products" (each a product with its stickers, owned by the account when
// "purchased" is 1), listed by store.getStockItems through its filters, and the keywords of the
// account's stickers (store.getStickersKeywords).
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;

final class StoreMethods {
    private StoreMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("store.getStockItems", (d, p) -> {
            if (!"stickers".equals(p.str("type", ""))) throw ApiMethod.Error.param("type");
            List<String> filters = p.list("filters");
            JsonArray items = new JsonArray();
            for (JsonObject x : d.storeProducts) {
                JsonObject product = x.getAsJsonObject("product");
                if (filters.contains("purchased") && product.get("purchased").getAsInt() != 1) continue;
                if (filters.contains("active") && product.get("active").getAsInt() != 1) continue;
                items.add(x);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", items.size());
            r.add("items", items);
            return r;
        });
        m.put("store.getStickersKeywords", (d, p) -> {
            // One dictionary entry a keyword, with the account's stickers that carry it.
            JsonArray dictionary = new JsonArray();
            for (JsonObject x : d.storeProducts) {
                JsonObject product = x.getAsJsonObject("product");
                if (product.get("purchased").getAsInt() != 1) continue;
                for (JsonElement s : product.getAsJsonArray("stickers")) {
                    JsonObject sticker = s.getAsJsonObject();
                    if (!sticker.has("keywords")) continue;
                    JsonObject entry = new JsonObject();
                    entry.add("words", sticker.get("keywords"));
                    JsonArray stickers = new JsonArray();
                    JsonObject one = sticker.deepCopy();
                    one.remove("keywords");
                    stickers.add(one);
                    entry.add("stickers", stickers);
                    dictionary.add(entry);
                }
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", dictionary.size());
            r.add("dictionary", dictionary);
            return r;
        });
    }
}
