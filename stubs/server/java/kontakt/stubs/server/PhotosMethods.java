// Stand-in for the social network's photos.* API methods: photos and albums in ApiData, read by the
// profile and album screens; the album and photo writes (create, edit, delete, move) change them;
// the upload servers' addresses, and the saves that turn uploaded files into an album's photos or
// the owner's new profile photo;
// photos.getMessagesUploadServer and photos.saveMessagesPhoto turn an upload into a photo for a message;
// photos.getWallUploadServer and photos.saveWallPhoto into a photo of the wall's album for a post;
// photos.getChatUploadServer names the address for a chat's photo; makeCover sets an album's cover,
// copy saves another's photo among the account's saved photos, search finds photos by their text;
// report keeps the account's report of a photo; a photo's comments (ItemComments).
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class PhotosMethods {
    private PhotosMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("photos.getMessagesUploadServer", (d, p) -> uploadServer(d, -3));
        m.put("photos.saveMessagesPhoto", (d, p) -> savePhoto(d, p, d.me, -3));
        m.put("photos.getWallUploadServer", (d, p) -> uploadServer(d, -7));
        m.put("photos.getChatUploadServer", (d, p) -> {
            long chatId = p.need("chat_id");
            if (!d.conversations.containsKey(2000000000L + chatId)) throw new ApiMethod.Error(927, "Chat does not exist");
            JsonObject r = new JsonObject();
            r.addProperty("upload_url", d.uploadUrl("chat_photo") + "?chat_id=" + chatId);
            return r;
        });
        m.put("photos.saveWallPhoto", (d, p) -> savePhoto(d, p, p.has("group_id") ? -p.num("group_id", 0) : d.me, -7));
        m.put("photos.get", (d, p) -> {
            String album = p.str("album_id", "");
            long albumId = album.equals("profile") ? -6 : album.equals("wall") ? -7 : album.equals("saved") ? -15 : p.num("album_id", Long.MIN_VALUE);
            return list(d, p, albumId);
        });
        m.put("photos.getAll", (d, p) -> list(d, p, Long.MIN_VALUE));
        ItemComments.register(m, "photos", "photo", d -> d.photoComments, ApiData::photo);
        m.put("photos.getAlbums", PhotosMethods::albums);
        m.put("photos.getById", (d, p) -> {
            JsonArray r = new JsonArray();
            for (String key : p.list("photos")) {
                String[] ids = key.split("_");
                JsonObject x = d.photo(Long.parseLong(ids[0]), Long.parseLong(ids[1]));
                if (x != null) r.add(x);
            }
            return r;
        });
        m.put("photos.createAlbum", (d, p) -> {
            String title = p.str("title", "");
            if (title.length() < 2) throw ApiMethod.Error.param("title");
            JsonObject a = new JsonObject();
            a.addProperty("id", d.albums.stream().mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1);
            a.addProperty("owner_id", p.has("group_id") ? -p.num("group_id", 0) : d.me);
            a.addProperty("title", title);
            a.addProperty("description", p.str("description", ""));
            a.addProperty("created", ApiData.now());
            a.addProperty("updated", ApiData.now());
            a.addProperty("thumb_id", 0);
            a.addProperty("size", 0);
            d.albums.add(a);
            return a;
        });
        m.put("photos.editAlbum", (d, p) -> {
            JsonObject a = album(d, p.num("owner_id", d.me), p.need("album_id"));
            if (p.has("title")) a.addProperty("title", p.str("title"));
            if (p.has("description")) a.addProperty("description", p.str("description"));
            a.addProperty("updated", ApiData.now());
            return new JsonPrimitive(1);
        });
        m.put("photos.deleteAlbum", (d, p) -> {
            long owner = p.has("group_id") ? -p.num("group_id", 0) : d.me, id = p.need("album_id");
            d.albums.remove(album(d, owner, id));
            d.photos.removeIf(x -> x.get("owner_id").getAsLong() == owner && x.get("album_id").getAsLong() == id);
            return new JsonPrimitive(1);
        });
        m.put("photos.delete", (d, p) -> {
            if (!d.photos.remove(ownPhoto(d, p))) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: photo not found");
            return new JsonPrimitive(1);
        });
        m.put("photos.getUploadServer", (d, p) -> {
            long owner = p.has("group_id") ? -p.num("group_id", 0) : d.me, id = p.need("album_id");
            album(d, owner, id);
            JsonObject r = new JsonObject();
            r.addProperty("upload_url", d.uploadUrl("album") + "?aid=" + id);
            r.addProperty("album_id", id);
            r.addProperty("user_id", d.me);
            return r;
        });
        m.put("photos.save", (d, p) -> {
            long owner = p.has("group_id") ? -p.num("group_id", 0) : d.me, id = p.need("album_id");
            album(d, owner, id);
            String list = p.str("photos_list", "");
            if (!Uploads.hash(list).equals(p.str("hash", ""))) throw ApiMethod.Error.param("hash");
            JsonArray r = new JsonArray();
            for (com.google.gson.JsonElement key : com.google.gson.JsonParser.parseString(list).getAsJsonArray()) {
                ApiData.Upload file = d.uploads.get(key.getAsString());
                if (file == null) throw ApiMethod.Error.param("photos_list");
                r.add(addPhoto(d, owner, id, file, p.str("caption", "")));
            }
            return r;
        });
        m.put("photos.getOwnerPhotoUploadServer", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            if (owner != d.me) throw new ApiMethod.Error(15, "Access denied");
            JsonObject r = new JsonObject();
            r.addProperty("upload_url", d.uploadUrl("owner") + "?owner=" + owner);
            return r;
        });
        m.put("photos.saveOwnerPhoto", (d, p) -> {
            String key = p.str("photo", "");
            ApiData.Upload file = d.uploads.get(key);
            if (file == null || !Uploads.hash(key).equals(p.str("hash", ""))) throw ApiMethod.Error.param("photo");
            JsonObject x = addPhoto(d, d.me, -6, file, "");
            JsonObject u = d.users.get((long) d.me);
            for (String k : new String[]{"photo_50", "photo_100", "photo_200", "photo_200_orig", "photo_400_orig", "photo_max", "photo_max_orig"})
                u.addProperty(k, file.url);
            u.addProperty("photo_id", d.me + "_" + x.get("id").getAsLong());
            u.addProperty("has_photo", 1);
            JsonObject r = new JsonObject();
            r.addProperty("photo_hash", p.str("hash"));
            r.addProperty("photo_src", file.url);
            r.addProperty("photo_src_big", file.url);
            r.addProperty("photo_src_small", file.url);
            r.addProperty("saved", 1);
            return r;
        });
        m.put("photos.makeCover", (d, p) -> {
            JsonObject x = ownPhoto(d, p);
            if (x.get("album_id").getAsLong() != p.need("album_id")) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: album_id");
            album(d, x.get("owner_id").getAsLong(), p.need("album_id")).addProperty("cover_id", x.get("id").getAsLong());
            return new JsonPrimitive(1);
        });
        m.put("photos.copy", (d, p) -> {
            // a copy of another's photo among the account's saved photos
            JsonObject x = d.photo(p.num("owner_id", d.me), p.need("photo_id"));
            if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: photo not found");
            JsonObject copy = x.deepCopy();
            copy.addProperty("id", d.photos.stream().filter(o -> o.get("owner_id").getAsLong() == d.me).mapToLong(o -> o.get("id").getAsLong()).max().orElse(0) + 1);
            copy.addProperty("owner_id", d.me);
            copy.addProperty("album_id", -15);
            copy.addProperty("date", ApiData.now());
            copy.add("likes", ApiData.counter(0));
            d.photos.add(d.normPhoto(copy));
            return copy.get("id");
        });
        m.put("photos.search", (d, p) -> {
            // everyone's photos whose description holds q (any case), newest first
            String q = p.str("q", "").trim().toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject x : d.photos) if (x.get("text").getAsString().toLowerCase().contains(q)) found.add(x);
            found.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int from = Math.min(found.size(), p.i("offset", 0));
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", ApiData.array(found.subList(from, Math.min(found.size(), from + p.i("count", 100)))));
            return r;
        });
        m.put("photos.report", (d, p) -> {
            JsonObject x = d.photo(p.need("owner_id"), p.need("photo_id"));
            if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: photo not found");
            return d.report("photo", p.need("owner_id"), p.need("photo_id"), p.str("reason", "0"));
        });
        m.put("photos.move", (d, p) -> {
            JsonObject x = ownPhoto(d, p);
            long target = p.need("target_album_id");
            album(d, x.get("owner_id").getAsLong(), target);
            x.addProperty("album_id", target);
            return new JsonPrimitive(1);
        });
    }

    /** A new photo of the signed-in account (or of the community [owner]) in the album, served from the uploaded file. */
    private static JsonObject addPhoto(ApiData d, long owner, long albumId, ApiData.Upload file, String text) {
        JsonObject x = new JsonObject();
        x.addProperty("id", d.photos.stream().mapToLong(o -> o.get("id").getAsLong()).max().orElse(0) + 1);
        x.addProperty("owner_id", owner);
        x.addProperty("album_id", albumId);
        x.addProperty("date", ApiData.now());
        x.addProperty("text", text);
        JsonArray sizes = new JsonArray();
        // Each size gets fixed square dimensions of 75, 130 and 604, whatever the uploaded image
        // measures, and all three point at the one uploaded file. The real service reports each
        // scaled copy's own width and height.
        for (Object[] t : new Object[][]{{"s", 75}, {"m", 130}, {"x", 604}}) {
            JsonObject o = new JsonObject();
            o.addProperty("type", (String) t[0]);
            o.addProperty("url", file.url);
            o.addProperty("src", file.url);
            o.addProperty("width", (Integer) t[1]);
            o.addProperty("height", (Integer) t[1]);
            sizes.add(o);
        }
        x.add("sizes", sizes);
        d.photos.add(d.normPhoto(x));
        return x;
    }

    /** {count, items} of the owner's albums: the system ones that hold photos (need_system), then its own. */
    private static JsonObject albums(ApiData d, ApiMethod.Params p) {
        long owner = p.num("owner_id", d.me);
        List<String> only = p.list("album_ids");
        List<JsonObject> found = new ArrayList<>();
        if (p.flag("need_system")) {
            Object[][] system = {{-6L, "Profile photos"}, {-7L, "Wall photos"}, {-15L, "Saved photos"}};
            for (Object[] s : system) {
                JsonObject a = new JsonObject();
                a.addProperty("id", (Long) s[0]);
                a.addProperty("owner_id", owner);
                a.addProperty("title", (String) s[1]);
                if (count(d, owner, (Long) s[0]) > 0) found.add(a);
            }
        }
        for (JsonObject a : d.albums) if (a.get("owner_id").getAsLong() == owner) found.add(a.deepCopy());
        if (!only.isEmpty()) found.removeIf(a -> !only.contains(a.get("id").getAsString()));
        for (JsonObject a : found) {
            long id = a.get("id").getAsLong();
            a.addProperty("size", count(d, owner, id));
            // the cover that photos.makeCover chose while it is in the album, else the newest photo
            JsonObject cover = a.has("cover_id") ? d.photo(owner, a.get("cover_id").getAsLong()) : null;
            if (cover != null && cover.get("album_id").getAsLong() != id) cover = null;
            if (cover == null)
                for (JsonObject x : d.photos)
                    if (x.get("owner_id").getAsLong() == owner && x.get("album_id").getAsLong() == id && (cover == null || x.get("date").getAsLong() > cover.get("date").getAsLong())) cover = x;
            a.addProperty("thumb_id", cover == null ? 0 : cover.get("id").getAsLong());
            if (p.flag("need_covers")) a.addProperty("thumb_src", cover == null ? d.img("camera") : d.img("p" + owner + "_" + cover.get("id").getAsLong()));
            if (p.flag("photo_sizes") && cover != null) a.add("sizes", cover.get("sizes"));
        }
        JsonObject r = new JsonObject();
        r.addProperty("count", found.size());
        r.add("items", ApiData.array(found));
        return r;
    }

    private static long count(ApiData d, long owner, long albumId) {
        return d.photos.stream().filter(x -> x.get("owner_id").getAsLong() == owner && x.get("album_id").getAsLong() == albumId).count();
    }

    private static JsonObject album(ApiData d, long owner, long id) throws ApiMethod.Error {
        for (JsonObject a : d.albums) if (a.get("owner_id").getAsLong() == owner && a.get("id").getAsLong() == id) return a;
        throw new ApiMethod.Error(114, "Invalid album id");
    }

    /** The signed-in account's photo named by owner_id and photo_id; error 15 for another's. */
    private static JsonObject ownPhoto(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        JsonObject x = d.photo(p.num("owner_id", d.me), p.need("photo_id"));
        if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: photo not found");
        if (x.get("owner_id").getAsLong() != d.me) throw new ApiMethod.Error(15, "Access denied");
        return x;
    }

    /** {count, items} of the owner's photos in the album (any album for MIN_VALUE), newest first. */
    private static JsonObject list(ApiData d, ApiMethod.Params p, long albumId) {
        long owner = p.num("owner_id", d.me);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject x : d.photos)
            if (x.get("owner_id").getAsLong() == owner && (albumId == Long.MIN_VALUE || x.get("album_id").getAsLong() == albumId)) found.add(x);
        found.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
        // With no rev given, the list stays newest first here. The real photos.get treats a
        // missing rev as 0, which is oldest first, so in this stub only an explicit rev=0 gives
        // oldest first.
        if (p.has("rev") && !p.flag("rev")) java.util.Collections.reverse(found);
        int from = Math.min(found.size(), p.i("offset", 0));
        int to = Math.min(found.size(), from + p.i("count", 50));
        JsonObject r = new JsonObject();
        r.addProperty("count", found.size());
        r.add("items", ApiData.array(found.subList(from, to)));
        return r;
    }

    /** The photo upload address, answered for [album] as the get-upload-server methods answer. */
    private static JsonObject uploadServer(ApiData d, long album) {
        JsonObject r = new JsonObject();
        r.addProperty("upload_url", d.uploadUrl("photo"));
        r.addProperty("album_id", album);
        r.addProperty("user_id", d.me);
        return r;
    }

    /** The photo that an upload to the `photo` address makes in [album] of [owner], as the save methods answer it. */
    private static JsonArray savePhoto(ApiData d, ApiMethod.Params p, long owner, long album) throws ApiMethod.Error {
        ApiData.Upload file = d.uploads.get(p.str("photo", ""));
        if (file == null || !file.kind.equals("photo")) throw ApiMethod.Error.param("photo");
        long id = 1;
        for (JsonObject x : d.photos) if (x.get("owner_id").getAsLong() == owner) id = Math.max(id, x.get("id").getAsLong() + 1);
        JsonObject photo = new JsonObject();
        photo.addProperty("id", id);
        photo.addProperty("owner_id", owner);
        photo.addProperty("album_id", album);
        photo.addProperty("date", ApiData.now());
        JsonArray sizes = new JsonArray();
        // Each of the three sizes reports a fixed 604 by 453 and points at the same uploaded file.
        // The real service gives each size its own scaled copy with its true dimensions.
        for (String t : new String[]{"s", "m", "x"}) {
            JsonObject o = new JsonObject();
            o.addProperty("type", t);
            o.addProperty("url", file.url);
            o.addProperty("width", 604);
            o.addProperty("height", 453);
            sizes.add(o);
        }
        photo.add("sizes", sizes);
        d.photos.add(d.normPhoto(photo));
        JsonArray r = new JsonArray();
        r.add(photo);
        return r;
    }
}
