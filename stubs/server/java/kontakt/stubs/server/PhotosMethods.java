// Stand-in for the social network's photos.get and photos.getAll API methods, used by the profile
// screens' execute scripts.
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PhotosMethods {
    private PhotosMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("photos.get", (d, p) -> {
            String album = p.str("album_id", "");
            long albumId = album.equals("profile") ? -6 : album.equals("wall") ? -7 : album.equals("saved") ? -15 : p.num("album_id", Long.MIN_VALUE);
            return list(d, p, albumId);
        });
        m.put("photos.getAll", (d, p) -> list(d, p, Long.MIN_VALUE));
    }

    /** {count, items} of the owner's photos in the album (any album for MIN_VALUE), newest first. */
    private static JsonObject list(ApiData d, ApiMethod.Params p, long albumId) {
        long owner = p.num("owner_id", d.me);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject x : d.photos)
            if (x.get("owner_id").getAsLong() == owner && (albumId == Long.MIN_VALUE || x.get("album_id").getAsLong() == albumId)) found.add(x);
        found.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        if (p.has("rev") && !p.flag("rev")) java.util.Collections.reverse(found);
        int from = Math.min(found.size(), p.i("offset", 0));
        int to = Math.min(found.size(), from + p.i("count", 50));
        JsonObject r = new JsonObject();
        r.addProperty("count", found.size());
        r.add("items", ApiData.array(found.subList(from, to)));
        return r;
    }
}
