// Stand-in for the social network's docs.* API methods: the accounts' documents in ApiData, listed by
// type and searched by title; docs.getUploadServer hands out the upload address of ApiServer, and
// docs.save turns an uploaded file into a new document of the signed-in account (a voice message when
// it came to the audio_message address that docs.getMessagesUploadServer gives for type=audio_message);
// docs.edit renames one of the account's documents, docs.add copies another's document into the account's.
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class DocsMethods {
    private DocsMethods() {}

    /** Document types by extension, as the API numbers them (8: other). */
    private static final String[][] TYPES = {{}, {"txt", "pdf", "doc", "docx", "odt"}, {"zip", "rar", "7z"}, {"gif"},
            {"jpg", "jpeg", "png"}, {"mp3", "ogg", "wav"}, {"mp4", "avi", "mkv"}, {"epub", "fb2", "djvu"}};

    static void register(Map<String, ApiMethod> m) {
        m.put("docs.get", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            int type = p.i("type", 0);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject x : d.docs)
                if (x.get("owner_id").getAsLong() == owner && (type == 0 || x.get("type").getAsInt() == type)) found.add(x);
            return page(found, p);
        });
        m.put("docs.search", (d, p) -> {
            String q = p.str("q", "").toLowerCase(Locale.ROOT);
            if (q.isEmpty()) throw ApiMethod.Error.param("q");
            List<JsonObject> found = new ArrayList<>();
            if (p.flag("search_own"))
                for (JsonObject x : d.docs) if (x.get("owner_id").getAsLong() == d.me && matches(x, q)) found.add(x);
            for (JsonObject x : d.docs) if (x.get("owner_id").getAsLong() != d.me && matches(x, q)) found.add(x);
            return page(found, p);
        });
        for (String name : new String[]{"docs.getUploadServer", "docs.getWallUploadServer", "docs.getMessagesUploadServer"})
            m.put(name, (d, p) -> {
                JsonObject r = new JsonObject();
                r.addProperty("upload_url", d.uploadUrl("audio_message".equals(p.str("type")) ? "audio_message" : "doc"));
                return r;
            });
        m.put("docs.save", (d, p) -> {
            ApiData.Upload file = d.uploads.get(p.str("file", ""));
            if (file == null) throw ApiMethod.Error.param("file");
            if (file.kind.equals("audio_message")) return saveAudioMessage(d, file);
            String title = p.str("title", file.name);
            String ext = file.name.contains(".") ? file.name.substring(file.name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
            JsonObject doc = new JsonObject();
            doc.addProperty("id", d.docs.stream().mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1);
            doc.addProperty("owner_id", d.me);
            doc.addProperty("title", title);
            doc.addProperty("size", file.bytes.length);
            doc.addProperty("ext", ext);
            doc.addProperty("type", type(ext));
            doc.addProperty("date", ApiData.now());
            doc.addProperty("url", file.url);
            d.docs.add(doc);
            JsonObject r = new JsonObject();
            r.addProperty("type", "doc");
            r.add("doc", doc);
            return r;
        });
        m.put("docs.edit", (d, p) -> {
            long owner = p.num("owner_id", d.me), id = p.need("doc_id");
            String title = p.str("title", "");
            if (title.isEmpty()) throw ApiMethod.Error.param("title");
            if (owner != d.me) throw new ApiMethod.Error(15, "Access denied");
            JsonObject doc = d.docs.stream().filter(x -> x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id)
                    .findFirst().orElseThrow(() -> new ApiMethod.Error(1150, "Invalid document id"));
            doc.addProperty("title", title);
            if (p.str("tags") != null) doc.addProperty("tags", p.str("tags"));
            return new JsonPrimitive(1);
        });
        m.put("docs.add", (d, p) -> {
            long owner = p.need("owner_id"), id = p.need("doc_id");
            JsonObject doc = d.docs.stream().filter(x -> x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id)
                    .findFirst().orElseThrow(() -> new ApiMethod.Error(1150, "Invalid document id"));
            JsonObject copy = doc.deepCopy();
            long newId = d.docs.stream().mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1;
            copy.addProperty("id", newId);
            copy.addProperty("owner_id", d.me);
            copy.addProperty("date", ApiData.now());
            d.docs.add(copy);
            return new JsonPrimitive(newId);
        });
        m.put("docs.delete", (d, p) -> {
            long owner = p.num("owner_id", d.me), id = p.need("doc_id");
            if (owner != d.me) throw new ApiMethod.Error(15, "Access denied");
            if (!d.docs.removeIf(x -> x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id))
                throw new ApiMethod.Error(1150, "Invalid document id");
            return new JsonPrimitive(1);
        });
    }

    /** A voice message from an audio_message upload: kept among ApiData.audioMessages, in the docs' id space. */
    private static JsonObject saveAudioMessage(ApiData d, ApiData.Upload file) {
        JsonObject am = new JsonObject();
        long id = 1;
        for (JsonObject x : d.docs) id = Math.max(id, x.get("id").getAsLong() + 1);
        for (JsonObject x : d.audioMessages) id = Math.max(id, x.get("id").getAsLong() + 1);
        am.addProperty("id", id);
        am.addProperty("owner_id", d.me);
        // The duration is always 1 and the waveform is always empty, whatever the upload holds;
        // the real API reports the recording's own length and waveform.
        am.addProperty("duration", 1);
        am.add("waveform", new com.google.gson.JsonArray());
        // Both links point at the uploaded file itself, with no conversion; the real API serves
        // separate ogg and mp3 encodings.
        am.addProperty("link_ogg", file.url);
        am.addProperty("link_mp3", file.url);
        d.audioMessages.add(am);
        JsonObject r = new JsonObject();
        r.addProperty("type", "audio_message");
        r.add("audio_message", am);
        return r;
    }

    static int type(String ext) {
        for (int t = 1; t < TYPES.length; t++) for (String e : TYPES[t]) if (e.equals(ext)) return t;
        return 8;
    }

    private static boolean matches(JsonObject doc, String q) {
        return doc.get("title").getAsString().toLowerCase(Locale.ROOT).contains(q);
    }

    private static JsonObject page(List<JsonObject> found, ApiMethod.Params p) {
        int from = Math.min(found.size(), p.i("offset", 0));
        int to = Math.min(found.size(), from + p.i("count", 20));
        JsonObject r = new JsonObject();
        r.addProperty("count", found.size());
        r.add("items", ApiData.array(found.subList(from, to)));
        return r;
    }
}
