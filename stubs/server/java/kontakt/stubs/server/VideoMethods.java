// Stand-in for the social network's video.get, video.search and video.add API methods: the owners'
// videos in ApiData, newest first, with their owners' profiles and groups when extended; the search
// by title and description with its sort, hd and filters (and the account's own videos only with
// search_own); adding one of them to a user's or a community's videos (target_id), and deleting one
// from the account's or an administered community's videos; a video's comments (ItemComments);
// the account's report of a video; a new video (video.save), whose file the upload server's "video" address takes.
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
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
            return page(d, p, found, 100);
        });
        m.put("video.search", (d, p) -> {
            String q = p.str("q", "").toLowerCase(Locale.ROOT);
            if (q.isEmpty()) throw ApiMethod.Error.param("q");
            List<String> filters = p.list("filters");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject v : d.videos) {
                if (v.get("owner_id").getAsLong() == d.me && !p.flag("search_own")) continue;
                if (!(text(v, "title").contains(q) || text(v, "description").contains(q))) continue;
                int duration = v.get("duration").getAsInt();
                if (p.num("longer", 0) > 0 && duration <= p.num("longer", 0)) continue;
                if (p.num("shorter", 0) > 0 && duration >= p.num("shorter", 0)) continue;
                if (p.flag("hd") && !(file(v, "mp4_720") || file(v, "mp4_1080"))) continue;
                if (filters.contains("mp4") && !(file(v, "mp4_240") || file(v, "mp4_360") || file(v, "mp4_480") || file(v, "mp4_720") || file(v, "mp4_1080"))) continue;
                if (filters.contains("youtube") && !text(v, "platform").equals("youtube")) continue;
                if (filters.contains("vimeo") && !text(v, "platform").equals("vimeo")) continue;
                // short: under 4 minutes, long: over 20 minutes
                if (filters.contains("short") && duration >= 240) continue;
                if (filters.contains("long") && duration <= 1200) continue;
                found.add(v);
            }
            Comparator<JsonObject> byDate = Comparator.comparingLong(v -> -v.get("date").getAsLong());
            int sort = p.i("sort", 0);
            // 0: by date added, 1: by duration, 2: by relevance (title matches first)
            if (sort == 1) found.sort(Comparator.<JsonObject>comparingInt(v -> -v.get("duration").getAsInt()).thenComparing(byDate));
            else if (sort == 2) found.sort(Comparator.<JsonObject>comparingInt(v -> text(v, "title").contains(q) ? 0 : 1).thenComparing(byDate));
            else found.sort(byDate);
            return page(d, p, found, 20);
        });
        m.put("video.report", (d, p) -> {
            long owner = p.need("owner_id"), id = p.need("video_id");
            if (d.videos.stream().noneMatch(v -> v.get("owner_id").getAsLong() == owner && v.get("id").getAsLong() == id))
                throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: video not found");
            return d.report("video", owner, id, p.str("reason", "0"));
        });
        m.put("video.save", (d, p) -> {
            // a new video of the account (or of the community group_id) whose file goes to upload_url
            long owner = p.has("group_id") ? -p.num("group_id", 0) : d.me;
            JsonObject v = new JsonObject();
            v.addProperty("id", d.videos.stream().filter(x -> x.get("owner_id").getAsLong() == owner).mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1);
            v.addProperty("owner_id", owner);
            v.addProperty("title", p.str("name", "Video"));
            v.addProperty("description", p.str("description", ""));
            v.addProperty("duration", 0);
            v.addProperty("date", ApiData.now());
            v.add("files", new JsonObject());
            d.videos.add(d.normVideo(v));
            JsonObject r = new JsonObject();
            r.addProperty("upload_url", d.uploadUrl("video") + "?owner_id=" + owner + "&video_id=" + v.get("id").getAsLong());
            r.add("video_id", v.get("id"));
            r.addProperty("owner_id", owner);
            r.add("title", v.get("title"));
            r.add("description", v.get("description"));
            r.addProperty("access_key", "");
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
        ItemComments.register(m, "video", "video", d -> d.videoComments, (d, owner, id) -> d.videos.stream()
                .filter(v -> v.get("owner_id").getAsLong() == owner && v.get("id").getAsLong() == id).findFirst().orElse(null));
        m.put("video.delete", (d, p) -> {
            // the list it leaves is target_id's (the account's when 0); a video added there is stored under the target
            long id = p.need("video_id"), target = p.num("target_id", 0) == 0 ? d.me : p.num("target_id", 0);
            if ((target > 0 && target != d.me)
                    || (target < 0 && (!d.groups.containsKey(-target) || d.groups.get(-target).get("is_admin").getAsInt() == 0)))
                throw new ApiMethod.Error(15, "Access denied: you can't delete this video");
            if (!d.videos.removeIf(v -> v.get("owner_id").getAsLong() == target && v.get("id").getAsLong() == id))
                throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: video not found");
            return new JsonPrimitive(1);
        });
    }

    private static String text(JsonObject v, String key) {
        return v.has(key) ? v.get(key).getAsString().toLowerCase(Locale.ROOT) : "";
    }

    private static boolean file(JsonObject v, String quality) {
        return v.has("files") && v.getAsJsonObject("files").has(quality);
    }

    /** The page of [found] that offset and count name, with its owners when extended is set. */
    private static JsonObject page(ApiData d, ApiMethod.Params p, List<JsonObject> found, int count) {
        int from = Math.min(found.size(), p.i("offset", 0));
        int to = Math.min(found.size(), from + p.i("count", count));
        JsonObject r = new JsonObject();
        r.addProperty("count", found.size());
        r.add("items", ApiData.array(found.subList(from, to)));
        if (p.flag("extended")) {
            List<Long> owners = new ArrayList<>();
            for (JsonObject v : found) owners.add(v.get("owner_id").getAsLong());
            d.addOwners(r, owners);
        }
        return r;
    }
}
