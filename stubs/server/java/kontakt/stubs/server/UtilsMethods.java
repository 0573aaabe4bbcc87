// Stand-in for the social network's utils.* API methods: utils.resolveScreenName tells whether a
// screen name is a user's or a community's and gives its id; utils.checkLink gives where a link
// leads (a short vk.cc link from ApiData.shortLinks, "short_links" in the seed; any other link as it is).
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.Map;

final class UtilsMethods {
    private UtilsMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("utils.resolveScreenName", (d, p) -> {
            String name = p.str("screen_name", "").replaceAll("^.*/", "");
            JsonObject r = new JsonObject();
            JsonObject u = d.findUser(name);
            if (u != null && !name.matches("\\d+")) {
                r.addProperty("type", "user");
                r.add("object_id", u.get("id"));
                return r;
            }
            for (JsonObject g : d.groups.values())
                if (name.equals(ApiData.str(g, "screen_name"))) {
                    r.addProperty("type", "group");
                    r.add("object_id", g.get("id"));
                    return r;
                }
            return new JsonArray(); // as the API answers a name that nothing holds
        });
        m.put("utils.checkLink", (d, p) -> {
            String url = p.str("url", "");
            if (url.isEmpty()) throw ApiMethod.Error.param("url");
            String link = url;
            int at = url.indexOf("vk.cc/");
            if (at >= 0) {
                link = d.shortLinks.get(url.substring(at));
                if (link == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: url is invalid");
            }
            JsonObject r = new JsonObject();
            r.addProperty("status", "not_banned");
            r.addProperty("link", link);
            return r;
        });
    }
}
