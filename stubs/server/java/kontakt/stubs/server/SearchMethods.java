// Stand-in for the social network's search.* API methods: search.getHints finds people and
// communities whose names hold q, the account's friends and communities first, then (with
// search_global) everyone else; an empty q gives the friends and communities alone.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class SearchMethods {
    private SearchMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("search.getHints", (d, p) -> {
            String q = p.str("q", "").trim().toLowerCase();
            List<String> filters = p.has("filters") ? p.list("filters") : List.of("friends", "idols", "publics", "groups", "correspondents", "mutual_friends");
            boolean people = filters.contains("friends") || filters.contains("correspondents") || filters.contains("mutual_friends") || filters.contains("idols");
            boolean communities = filters.contains("groups") || filters.contains("publics");
            boolean global = p.flag("search_global") && !q.isEmpty();
            List<JsonObject> near = new ArrayList<>(), far = new ArrayList<>();
            if (people)
                for (JsonObject u : d.users.values()) {
                    long id = u.get("id").getAsLong();
                    String name = (u.get("first_name").getAsString() + " " + u.get("last_name").getAsString()).toLowerCase();
                    if (id == d.me || !name.contains(q)) continue;
                    if (d.friends.contains(id)) near.add(profile(d, u));
                    else if (global) far.add(profile(d, u));
                }
            if (communities)
                for (JsonObject g : d.groups.values()) {
                    if (!ApiData.str(g, "name").toLowerCase().contains(q)) continue;
                    boolean pub = "page".equals(ApiData.str(g, "type"));
                    if (!filters.contains(pub ? "publics" : "groups")) continue;
                    if (d.myGroups.contains(g.get("id").getAsLong())) near.add(group(d, g));
                    else if (global) far.add(group(d, g));
                }
            near.addAll(far);
            int from = Math.min(near.size(), p.i("offset", 0));
            int to = Math.min(near.size(), from + p.i("limit", 9));
            JsonObject r = new JsonObject();
            r.addProperty("count", near.size());
            r.add("items", ApiData.array(near.subList(from, to)));
            return r;
        });
    }

    private static JsonObject profile(ApiData d, JsonObject u) {
        JsonObject it = new JsonObject();
        it.addProperty("type", "profile");
        it.add("profile", d.userView(u));
        it.addProperty("description", u.has("city") ? u.getAsJsonObject("city").get("title").getAsString() : "");
        return it;
    }

    private static JsonObject group(ApiData d, JsonObject g) {
        JsonObject it = new JsonObject();
        it.addProperty("type", "group");
        it.add("group", d.groupView(g));
        it.addProperty("description", ApiData.str(g, "activity"));
        return it;
    }
}
