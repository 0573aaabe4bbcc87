// Stand-in for the social network's fave.* API methods: a community's screen adds it to the
// account's favourites and removes it (the community's is_favorite).
package kontakt.stubs.server;

import com.google.gson.JsonPrimitive;
import java.util.Map;

final class FaveMethods {
    private FaveMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("fave.addPage", (d, p) -> {
            GroupsMethods.group(d, p).addProperty("is_favorite", 1);
            return new JsonPrimitive(1);
        });
        m.put("fave.removePage", (d, p) -> {
            GroupsMethods.group(d, p).addProperty("is_favorite", 0);
            return new JsonPrimitive(1);
        });
    }
}
