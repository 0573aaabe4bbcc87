// Stand-in for the social network's pages.* API methods: the wiki pages of ApiData ("pages" in the
// seed), found by owner and title or id, each viewed at the view_url that ApiServer serves.
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import java.util.Map;

final class PagesMethods {
    private PagesMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("pages.get", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            JsonObject page = find(d, owner, p.str("title"), p.num("page_id", 0));
            if (page == null) throw new ApiMethod.Error(140, "Page not found");
            JsonObject r = page.deepCopy();
            r.remove("source");
            r.addProperty("view_url", d.imgBase.replace("/img/", "/pages/") + "page" + owner + "_" + page.get("id").getAsLong());
            if (p.flag("need_source")) r.add("source", page.get("source"));
            if (p.flag("need_html")) r.addProperty("html", "<p>" + page.get("source").getAsString() + "</p>");
            return r;
        });
    }

    /** The page of [owner] titled [title], or with id [id] when no title is given. */
    static JsonObject find(ApiData d, long owner, String title, long id) {
        for (JsonObject x : d.pages) {
            long xOwner = x.has("group_id") ? -x.get("group_id").getAsLong() : x.get("user_id").getAsLong();
            if (xOwner != owner) continue;
            if (title != null ? x.get("title").getAsString().equals(title) : x.get("id").getAsLong() == id) return x;
        }
        return null;
    }
}
