// Stand-in for the social network's video.get and video.add API methods: the owners' videos in
// ApiData, newest first, with their owners' profiles and groups when extended; adding one of them
// to a user's or a community's videos (target_id).
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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
        m.put("video.add", (d, p) -> {
            long owner = p.need("owner_id"), id = p.need("video_id"), target = p.num("target_id", d.me);
            JsonObject v = d.videos.stream().filter(x -> x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id)
                    .findFirst().orElseThrow(() -> new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: video not found"));
            if (target < 0 && (!d.groups.containsKey(-target) || d.groups.get(-target).get("is_admin").getAsInt() == 0))
                throw new ApiMethod.Error(15, "Access denied: you can't add videos to this community");
            JsonObject copy = v.deepCopy();
            copy.addProperty("owner_id", target);
            copy.addProperty("date", ApiData.now());
            d.videos.add(copy);
            return new JsonPrimitive(1);
        });
    }
}
