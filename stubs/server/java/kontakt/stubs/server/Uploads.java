// Stand-in for the social network's upload servers: POST /upload/<kind> with a multipart body
// stores its files in ApiData.uploads and answers as that kind's server does: {"file": key} (the key
// that docs.save takes); an album's server {server, photos_list, hash, aid} for photos.save; the
// owner photo server {server, photo, hash, ...} for photos.saveOwnerPhoto; the story server
// {"response":{"upload_result"}} for stories.save; a message photo's server {file, server, photo, hash} for
// photos.saveMessagesPhoto; a chat photo's server {"response": file} for messages.setChatPhoto; the video server
// {video_id, owner_id, size} (the file joins the video that video.save made); a story video's as a story's. An album's, the owner
// photo's, a story's and a chat photo's server answer {"error"} for a file that is no
// picture, the documents server for an empty file. Each stored file keeps its kind. GET /files/<key>/<name> hands the stored bytes back.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

final class Uploads {
    private Uploads() {}

    static void receive(ApiServer server, HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        JsonObject r = new JsonObject();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            r.addProperty("error", "no file");
            StubHttp.send(ex, 400, r);
            return;
        }
        String boundary = "--" + type.substring(b + 9).replace("\"", "");
        // headers and parts are ASCII; ISO-8859-1 keeps each byte as one char, so offsets match the body
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int head = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", head) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        if (head < 0 || start < 4 || end < 0) {
            r.addProperty("error", "no file");
            StubHttp.send(ex, 400, r);
            return;
        }
        String kind = ex.getRequestURI().getPath().substring("/upload/".length());
        Map<String, String> query = new java.util.LinkedHashMap<>();
        StubHttp.parse(ex.getRequestURI().getRawQuery(), query);
        ApiData d = server.data();
        JsonArray keys = new JsonArray();
        // each part with a file name is one file (an album's server takes file1..file5)
        while (head >= 0 && start >= 4 && end >= 0) {
            String name = text.substring(head + 10, text.indexOf('"', head + 10));
            byte[] bytes = java.util.Arrays.copyOfRange(body, start, end);
            synchronized (d) {
                keys.add(d.addUpload(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), bytes));
            }
            head = text.indexOf("filename=\"", end);
            start = text.indexOf("\r\n\r\n", head) + 4;
            end = text.indexOf("\r\n" + boundary, start);
        }
        String key = keys.get(0).getAsString();
        String refused = refusal(kind, d, keys);
        if (refused != null) {
            synchronized (d) {
                for (int i = 0; i < keys.size(); i++) d.uploads.remove(keys.get(i).getAsString());
            }
            r.addProperty("error", refused);
            StubHttp.send(ex, 200, r);
            return;
        }
        synchronized (d) {
            for (int i = 0; i < keys.size(); i++) d.uploads.get(keys.get(i).getAsString()).kind = kind;
        }
        switch (kind) {
            case "photo":
                // as the message photo server: the server, photo and hash that photos.saveMessagesPhoto takes
                r.addProperty("file", key);
                r.addProperty("server", 1);
                r.addProperty("photo", key);
                r.addProperty("hash", key);
                break;
            case "album":
                r.addProperty("server", 1);
                r.addProperty("photos_list", keys.toString());
                r.addProperty("hash", hash(keys.toString()));
                r.addProperty("aid", Integer.parseInt(query.getOrDefault("aid", "0")));
                break;
            case "owner":
                r.addProperty("server", 1);
                r.addProperty("photo", key);
                r.addProperty("hash", hash(key));
                r.addProperty("mid", Integer.parseInt(query.getOrDefault("owner", "0")));
                r.addProperty("message_code", 0);
                r.addProperty("profile_aid", -6);
                break;
            case "chat_photo":
                // as the chat photo server: one string that messages.setChatPhoto takes, naming the file and the chat
                r.addProperty("response", key + ":" + query.getOrDefault("chat_id", "0"));
                break;
            case "video":
                // as the video upload server: the file becomes the video that video.save made
                synchronized (d) {
                    for (JsonObject v : d.videos)
                        if (v.get("owner_id").getAsString().equals(query.get("owner_id")) && v.get("id").getAsString().equals(query.get("video_id")))
                            v.getAsJsonObject("files").addProperty("mp4_360", d.uploads.get(key).url);
                }
                r.addProperty("video_id", Long.parseLong(query.getOrDefault("video_id", "0")));
                r.addProperty("owner_id", Long.parseLong(query.getOrDefault("owner_id", "0")));
                r.addProperty("size", d.uploads.get(key).bytes.length);
                break;
            case "story_video":
            case "story":
                JsonObject result = new JsonObject();
                result.addProperty("upload_result", key);
                r.add("response", result);
                break;
            default:
                r.addProperty("file", key);
        }
        StubHttp.send(ex, 200, r);
    }

    /** Why the [kind]'s server refuses the uploaded files [keys], or null: the photo servers (an album's, the owner
     *  photo's, a story's, a chat's) take pictures only, the documents server no empty file. */
    private static String refusal(String kind, ApiData d, JsonArray keys) throws IOException {
        boolean photos = kind.equals("album") || kind.equals("owner") || kind.equals("story") || kind.equals("chat_photo");
        for (int i = 0; i < keys.size(); i++) {
            byte[] bytes = d.uploads.get(keys.get(i).getAsString()).bytes;
            if (photos && javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(bytes)) == null) return "ERR_UPLOAD_BAD_IMAGE: not an image";
            if (kind.equals("doc") && bytes.length == 0) return "ERR_UPLOAD_FILE_EMPTY: file is empty";
        }
        return null;
    }

    /** The hash that an upload answers and that the *.save methods check against what was uploaded. */
    static String hash(String uploaded) { return Integer.toHexString(uploaded.hashCode()); }

    static void file(ApiServer server, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        ApiData.Upload u = parts.length > 2 ? server.data().uploads.get(parts[2]) : null;
        if (u == null) StubHttp.send(ex, 404, "text/plain", new byte[0]);
        else StubHttp.send(ex, 200, "application/octet-stream", u.bytes);
    }
}
