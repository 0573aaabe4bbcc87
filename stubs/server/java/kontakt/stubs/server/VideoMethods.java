// Stand-in for the social network's video.get API method: the owners' videos in ApiData, newest
// first, with their owners' profiles and groups when extended.
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class VideoMethods {
    private VideoMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("video.get", (d, p) -> {
            List<String> only = p.list("videos");
            long owner = p.num("owner_id", d.me);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject v : d.videos) {
                String key = v.get("owner_id").getAsString() + "_" + v.get("id").getAsString();
                if (only.isEmpty() ? v.get("owner_id").getAsLong() == owner : only.stream().anyMatch(k -> k.startsWith(key))) found.add(v);
            }
            found.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int from = Math.min(found.size(), p.i("offset", 0));
            int to = Math.min(found.size(), from + p.i("count", 100));
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", ApiData.array(found.subList(from, to)));
            if (p.flag("extended")) {
                List<Long> owners = new ArrayList<>();
                for (JsonObject v : found) owners.add(v.get("owner_id").getAsLong());
                d.addOwners(r, owners);
            }
            return r;
        });
    }
}
