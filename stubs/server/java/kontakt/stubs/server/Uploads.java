// Stand-in for the social network's upload servers: POST /upload/<kind> with a multipart body
// stores its first file in ApiData.uploads and answers {"file": key} (the key that docs.save and the
// other *.save methods take; a photo upload also answers server, photo and hash, photo being the key);
// GET /files/<key>/<name> hands the stored bytes back.
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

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
        String name = text.substring(head + 10, text.indexOf('"', head + 10));
        byte[] bytes = java.util.Arrays.copyOfRange(body, start, end);
        ApiData d = server.data();
        String key;
        synchronized (d) {
            key = d.addUpload(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), bytes);
        }
        String kind = ex.getRequestURI().getPath().substring("/upload/".length());
        d.uploads.get(key).kind = kind;
        r.addProperty("file", key);
        // photo uploads answer as the photo upload servers do: the server, photo and hash that photos.save* take
        if (kind.equals("photo")) {
            r.addProperty("server", 1);
            r.addProperty("photo", key);
            r.addProperty("hash", key);
        }
        StubHttp.send(ex, 200, r);
    }

    static void file(ApiServer server, HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        ApiData.Upload u = parts.length > 2 ? server.data().uploads.get(parts[2]) : null;
        if (u == null) StubHttp.send(ex, 404, "text/plain", new byte[0]);
        else StubHttp.send(ex, 200, "application/octet-stream", u.bytes);
    }
}
