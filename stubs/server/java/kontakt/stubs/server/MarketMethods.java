// Stand-in for the social network's market.* API methods: the communities' products in ApiData
// (seed.json's "products"), found by their ids (getById), with their likes, comment and repost
// rights and views when extended; the comments under a product (ItemComments, ApiData.marketComments).
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Map;

final class MarketMethods {
    private MarketMethods() {}

    /** The fields that market.getById gives only when extended. */
    private static final String[] EXTENDED = {"likes", "can_comment", "can_repost", "views_count"};

    static void register(Map<String, ApiMethod> m) {
        m.put("market.getById", (d, p) -> {
            // the products named "<owner_id>_<id>"
            JsonArray items = new JsonArray();
            for (String key : p.list("item_ids")) {
                String[] ids = key.split("_");
                JsonObject x = ids.length < 2 ? null : d.product(Long.parseLong(ids[0]), Long.parseLong(ids[1]));
                if (x == null) continue;
                x = x.deepCopy();
                if (!p.flag("extended")) for (String k : EXTENDED) x.remove(k);
                items.add(x);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", items.size());
            r.add("items", items);
            return r;
        });
        ItemComments.register(m, "market", "market", "item_id", d -> d.marketComments, ApiData::product);
    }
}
