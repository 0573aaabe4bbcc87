// Stand-in for the social network's apps.get: the seed's apps by id, whether the account uses
// each, and with return_friends the account's friends who use it (ids, and their profiles).
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

final class AppsMethods {
    private AppsMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("apps.get", (d, p) -> {
            JsonArray items = new JsonArray();
            Set<Long> profiles = new LinkedHashSet<>();
            for (String id : p.list("app_ids"))
                for (JsonObject app : d.apps) {
                    if (!app.get("id").getAsString().equals(id.trim())) continue;
                    Set<Long> users = new LinkedHashSet<>();
                    for (JsonElement u : app.getAsJsonArray("users")) users.add(u.getAsLong());
                    // Only id, title, installed and, with return_friends, friends are returned;
                    // the real apps.get also gives each app's type, icons and further fields.
                    JsonObject o = new JsonObject();
                    o.add("id", app.get("id"));
                    o.add("title", app.get("title"));
                    o.addProperty("installed", users.contains((long) d.me));
                    if (p.flag("return_friends")) {
                        JsonArray friends = new JsonArray();
                        for (long u : users)
                            if (d.friends.contains(u)) {
                                friends.add(u);
                                profiles.add(u);
                            }
                        o.add("friends", friends);
                    }
                    items.add(o);
                }
            JsonObject r = new JsonObject();
            r.addProperty("count", items.size());
            r.add("items", items);
            if (p.flag("return_friends")) {
                JsonArray views = new JsonArray();
                for (long u : profiles) views.add(d.userView(d.users.get(u)));
                r.add("profiles", views);
            }
            return r;
        });
    }
}
