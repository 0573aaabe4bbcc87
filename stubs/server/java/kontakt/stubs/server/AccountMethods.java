// Stand-in for the social network's account.* API methods of the profile editor, the black list and
// the security settings: the signed-in account's profile info (read and saved into ApiData's user),
// its banned users and its password.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.Map;

final class AccountMethods {
    private AccountMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("account.getProfileInfo", (d, p) -> {
            JsonObject u = d.users.get((long) d.me);
            JsonObject r = new JsonObject();
            for (String k : new String[]{"first_name", "last_name", "maiden_name", "screen_name", "sex", "relation", "bdate",
                    "bdate_visibility", "home_town", "country", "city", "status", "phone", "relation_partner"})
                if (u.has(k)) r.add(k, u.get(k));
            ApiData.defaults(r, "relation", 0, "bdate_visibility", 1, "home_town", "", "phone", "");
            return r;
        });
        m.put("account.saveProfileInfo", (d, p) -> {
            JsonObject u = d.users.get((long) d.me);
            boolean changed = false;
            for (String k : new String[]{"first_name", "last_name", "maiden_name", "screen_name", "bdate", "home_town", "status"})
                if (p.map.containsKey(k)) {
                    u.addProperty(k, p.str(k));
                    changed = true;
                }
            for (String k : new String[]{"sex", "relation", "bdate_visibility"})
                if (p.has(k)) {
                    u.addProperty(k, p.i(k, 0));
                    changed = true;
                }
            // A partner is named with a relation that takes one; any other relation drops them.
            if (p.has("relation_partner_id")) {
                JsonObject partner = d.users.get(p.num("relation_partner_id", 0));
                if (partner == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: relation_partner_id is invalid");
                JsonObject view = new JsonObject();
                for (String k : new String[]{"id", "first_name", "last_name"}) view.add(k, partner.get(k));
                u.add("relation_partner", view);
                changed = true;
            } else if (p.has("relation")) u.remove("relation_partner");
            if (p.has("screen_name")) u.addProperty("domain", p.str("screen_name"));
            if (p.has("country_id")) {
                if (p.num("country_id", 0) == 0) u.remove("country"); // 0 clears it, as the real API does
                else u.add("country", DatabaseMethods.find(d, "countries", p.num("country_id", 0)));
                changed = true;
            }
            if (p.has("city_id")) {
                if (p.num("city_id", 0) == 0) u.remove("city"); // 0 clears it, as the real API does
                else u.add("city", DatabaseMethods.find(d, "cities", p.num("city_id", 0)));
                changed = true;
            }
            JsonObject r = new JsonObject();
            r.addProperty("changed", changed ? 1 : 0);
            return r;
        });
        m.put("account.getBanned", (d, p) -> {
            JsonObject r = FriendsMethods.page(d, d.banned, p, false);
            JsonArray ids = r.getAsJsonArray("items");
            java.util.List<Long> owners = new java.util.ArrayList<>();
            for (JsonElement e : ids) owners.add(e.getAsLong());
            d.addOwners(r, owners);
            return r;
        });
        m.put("account.ban", (d, p) -> {
            long id = p.need("owner_id");
            if (!d.users.containsKey(id) || id == d.me) throw new ApiMethod.Error(15, "Access denied: user not found");
            if (!d.banned.add(id)) throw new ApiMethod.Error(15, "Access denied: user already blacklisted");
            return new JsonPrimitive(1);
        });
        m.put("account.changePassword", (d, p) -> {
            if (!d.password.equals(p.str("old_password", ""))) throw new ApiMethod.Error(15, "Access denied: wrong old password");
            String password = p.str("new_password", "");
            d.password = password;
            JsonObject r = new JsonObject();
            r.addProperty("token", d.token);
            return r;
        });
        m.put("account.unban", (d, p) -> {
            long id = p.need("owner_id");
            if (!d.banned.remove(id)) throw new ApiMethod.Error(15, "Access denied: user not blacklisted");
            return new JsonPrimitive(1);
        });
    }
}
