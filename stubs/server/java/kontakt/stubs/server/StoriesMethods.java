// Stand-in for the social network's stories.* API methods: the owners' stories in ApiData (seed.json's
// stories, each with the ids of the users who viewed it), the feed of the account's own, its friends'
// and its communities' stories less the owners it hid (stories_banned), a story's viewers, the ban
// list and its changes, deleting a story, and the photo and video upload servers and stories.save that
// turn an uploaded file into a new photo or video story of the account.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StoriesMethods {
    private StoriesMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("stories.get", (d, p) -> {
            Map<Long, List<JsonObject>> byOwner = new LinkedHashMap<>();
            if (p.has("owner_id")) {
                byOwner.put(p.num("owner_id", 0), new ArrayList<>());
            } else {
                byOwner.put((long) d.me, new ArrayList<>());
                for (long id : d.friends) if (!d.storiesBanned.contains(id)) byOwner.put(id, new ArrayList<>());
                for (long id : d.myGroups) if (!d.storiesBanned.contains(-id)) byOwner.put(-id, new ArrayList<>());
            }
            for (JsonObject s : d.stories) {
                List<JsonObject> of = byOwner.get(s.get("owner_id").getAsLong());
                if (of != null) of.add(view(d, s));
            }
            JsonArray items = new JsonArray();
            List<Long> owners = new ArrayList<>();
            for (Map.Entry<Long, List<JsonObject>> e : byOwner.entrySet()) {
                if (e.getValue().isEmpty()) continue;
                e.getValue().sort((a, b) -> Long.compare(a.get("date").getAsLong(), b.get("date").getAsLong()));
                items.add(ApiData.array(e.getValue()));
                owners.add(e.getKey());
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", items.size());
            r.add("items", items);
            if (p.flag("extended")) d.addOwners(r, owners);
            return r;
        });
        m.put("stories.getById", (d, p) -> {
            List<JsonObject> found = new ArrayList<>();
            List<Long> owners = new ArrayList<>();
            for (String key : p.list("stories")) {
                String[] ids = key.split("_");
                JsonObject s = story(d, Long.parseLong(ids[0]), Long.parseLong(ids[1]));
                if (s == null) continue;
                found.add(view(d, s));
                owners.add(s.get("owner_id").getAsLong());
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", ApiData.array(found));
            if (p.flag("extended")) d.addOwners(r, owners);
            return r;
        });
        m.put("stories.getViewers", (d, p) -> {
            JsonObject s = story(d, p.need("owner_id"), p.need("story_id"));
            if (s == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: story not found");
            if (s.get("owner_id").getAsLong() != d.me) throw new ApiMethod.Error(15, "Access denied");
            List<Long> viewers = new ArrayList<>();
            for (com.google.gson.JsonElement e : s.getAsJsonArray("viewers")) viewers.add(e.getAsLong());
            int from = Math.min(viewers.size(), p.i("offset", 0));
            int to = Math.min(viewers.size(), from + p.i("count", 100));
            JsonArray items = new JsonArray();
            for (long id : viewers.subList(from, to))
                if (p.flag("extended")) items.add(d.userView(d.users.get(id)));
                else items.add(id);
            JsonObject r = new JsonObject();
            r.addProperty("count", viewers.size());
            r.add("items", items);
            return r;
        });
        m.put("stories.getBanned", (d, p) -> {
            JsonObject r = new JsonObject();
            r.addProperty("count", d.storiesBanned.size());
            r.add("items", ApiData.array(d.storiesBanned));
            if (p.flag("extended")) d.addOwners(r, d.storiesBanned);
            return r;
        });
        m.put("stories.banOwner", (d, p) -> {
            List<Long> ids = p.ids("owners_ids");
            if (ids.isEmpty()) throw ApiMethod.Error.param("owners_ids");
            d.storiesBanned.addAll(ids);
            return new JsonPrimitive(1);
        });
        m.put("stories.unbanOwner", (d, p) -> {
            List<Long> ids = p.ids("owners_ids");
            if (ids.isEmpty()) throw ApiMethod.Error.param("owners_ids");
            d.storiesBanned.removeAll(ids);
            return new JsonPrimitive(1);
        });
        m.put("stories.delete", (d, p) -> {
            JsonObject s = story(d, p.num("owner_id", d.me), p.need("story_id"));
            if (s == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: story not found");
            if (s.get("owner_id").getAsLong() != d.me) throw new ApiMethod.Error(15, "Access denied");
            d.stories.remove(s);
            return new JsonPrimitive(1);
        });
        m.put("stories.getPhotoUploadServer", (d, p) -> {
            if (!p.flag("add_to_news") && p.list("user_ids").isEmpty()) throw ApiMethod.Error.param("add_to_news");
            JsonObject r = new JsonObject();
            r.addProperty("upload_url", d.uploadUrl("story"));
            r.add("user_ids", ApiData.array(p.ids("user_ids")));
            return r;
        });
        m.put("stories.getVideoUploadServer", (d, p) -> {
            if (!p.flag("add_to_news") && p.list("user_ids").isEmpty()) throw ApiMethod.Error.param("add_to_news");
            JsonObject r = new JsonObject();
            r.addProperty("upload_url", d.uploadUrl("story_video"));
            r.add("user_ids", ApiData.array(p.ids("user_ids")));
            return r;
        });
        m.put("stories.save", (d, p) -> {
            List<JsonObject> saved = new ArrayList<>();
            for (String key : p.list("upload_results")) {
                ApiData.Upload file = d.uploads.get(key);
                if (file == null) throw ApiMethod.Error.param("upload_results");
                JsonObject s = new JsonObject();
                s.addProperty("id", d.stories.stream().mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1);
                s.addProperty("owner_id", d.me);
                s.addProperty("date", ApiData.now());
                s.addProperty("type", file.kind.equals("story_video") ? "video" : "photo");
                s.add("photo", photo(s, file.url));
                if (file.kind.equals("story_video")) s.add("video", video(s, file.url));
                s.add("viewers", new JsonArray());
                d.stories.add(s);
                saved.add(view(d, s));
            }
            if (saved.isEmpty()) throw ApiMethod.Error.param("upload_results");
            JsonObject r = new JsonObject();
            r.addProperty("count", saved.size());
            r.add("items", ApiData.array(saved));
            return r;
        });
    }

    private static JsonObject story(ApiData d, long owner, long id) {
        for (JsonObject s : d.stories) if (s.get("owner_id").getAsLong() == owner && s.get("id").getAsLong() == id) return s;
        return null;
    }

    /** The story's photo object, its sizes all at [url]. */
    static JsonObject photo(JsonObject s, String url) {
        JsonObject ph = new JsonObject();
        ph.addProperty("id", s.get("id").getAsLong());
        ph.addProperty("owner_id", s.get("owner_id").getAsLong());
        ph.addProperty("date", s.get("date").getAsLong());
        JsonArray sizes = new JsonArray();
        // Every size here points at the same uploaded file with fixed dimensions, unlike the real
        // service, which gives each size its own scaled image.
        for (Object[] t : new Object[][]{{"m", 130, 231}, {"x", 604, 1074}}) {
            JsonObject o = new JsonObject();
            o.addProperty("type", (String) t[0]);
            o.addProperty("url", url);
            o.addProperty("src", url);
            o.addProperty("width", (Integer) t[1]);
            o.addProperty("height", (Integer) t[2]);
            sizes.add(o);
        }
        ph.add("sizes", sizes);
        return ph;
    }

    /** The story's video object, played from [url], its preview at the same address. */
    static JsonObject video(JsonObject s, String url) {
        JsonObject v = new JsonObject();
        v.addProperty("id", s.get("id").getAsLong());
        v.addProperty("owner_id", s.get("owner_id").getAsLong());
        v.addProperty("date", s.get("date").getAsLong());
        // Every video story gets a fixed duration of 15 seconds here, whatever the uploaded clip's
        // real length, which the real service reports instead.
        v.addProperty("duration", 15);
        JsonObject files = new JsonObject();
        files.addProperty("mp4_360", url);
        v.add("files", files);
        JsonArray image = new JsonArray();
        JsonObject im = new JsonObject();
        im.addProperty("url", url);
        im.addProperty("width", 360);
        im.addProperty("height", 640);
        image.add(im);
        v.add("image", image);
        return v;
    }

    /** The story as the API shows it to the signed-in account: seen by it or not, its views for the owner. */
    private static JsonObject view(ApiData d, JsonObject s) {
        JsonObject v = s.deepCopy();
        JsonArray viewers = v.getAsJsonArray("viewers");
        v.remove("viewers");
        boolean own = s.get("owner_id").getAsLong() == d.me;
        v.addProperty("seen", own || viewers.contains(new JsonPrimitive(d.me)) ? 1 : 0);
        if (own) v.addProperty("views", viewers.size());
        v.addProperty("can_see", 1);
        v.addProperty("can_reply", own ? 0 : 1);
        v.addProperty("can_share", 1);
        v.addProperty("can_comment", 0);
        // No story ever expires in this stub, however old its date, while the real service ends
        // stories after a day.
        v.addProperty("is_expired", false);
        v.addProperty("is_deleted", false);
        return v;
    }
}
