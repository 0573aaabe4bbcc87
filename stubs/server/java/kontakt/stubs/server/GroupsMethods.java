// Stand-in for the social network's groups.* API methods that the friends/groups tab and the
// profile screens call: the account's communities and community details; the community screen's
// join and leave.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class GroupsMethods {
    private GroupsMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("groups.get", (d, p) -> {
            long uid = p.num("user_id", d.me);
            List<Long> ids = new ArrayList<>(uid == d.me ? d.myGroups : List.of());
            if (p.str("filter", "").contains("admin") || p.str("filter", "").contains("moder") || p.str("filter", "").contains("editor"))
                ids.removeIf(id -> d.groups.get(id).get("is_admin").getAsInt() == 0);
            int from = Math.min(ids.size(), p.i("offset", 0));
            int to = Math.min(ids.size(), from + p.i("count", 1000));
            JsonArray items = new JsonArray();
            for (long id : ids.subList(from, to)) {
                if (p.flag("extended")) items.add(d.groupView(d.groups.get(id)));
                else items.add(id);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", ids.size());
            r.add("items", items);
            return r;
        });
        m.put("groups.getById", (d, p) -> {
            List<String> ids = p.has("group_ids") ? p.list("group_ids") : p.list("group_id");
            if (ids.isEmpty()) throw ApiMethod.Error.param("group_ids");
            JsonArray r = new JsonArray();
            for (String s : ids) {
                JsonObject g = null;
                for (JsonObject x : d.groups.values())
                    if (x.get("id").getAsString().equals(s.replace("-", "")) || s.equals(ApiData.str(x, "screen_name"))) g = x;
                if (g == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
                r.add(d.groupView(g));
            }
            return r;
        });
        m.put("groups.join", (d, p) -> {
            d.myGroups.add(group(d, p).get("id").getAsLong());
            return new JsonPrimitive(1);
        });
        m.put("groups.leave", (d, p) -> {
            if (!d.myGroups.remove(group(d, p).get("id").getAsLong()))
                throw new ApiMethod.Error(15, "Access denied: you are not a member of this community");
            return new JsonPrimitive(1);
        });
    }

    /** The community that group_id names; error 125 for one that the data lacks. */
    static JsonObject group(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        JsonObject g = d.groups.get(Math.abs(p.need("group_id")));
        if (g == null) throw new ApiMethod.Error(125, "Invalid group id");
        return g;
    }
}
