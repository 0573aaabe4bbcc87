// Stand-in for the social network's wall.* API methods: posts in ApiData shown on walls and found
// by their ids (getById, with their copy history), and reposts of them and of photos; the comments under posts (ApiData.wallComments) with their
// threads, written, edited, deleted, restored and reported, and posts' comments closed and opened; posts edited;
// the account's reports of posts (ApiData.reports); its comment helpers serve the comments of videos and photos (ItemComments) too.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class WallMethods {
    private WallMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("wall.get", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            if (p.has("domain")) {
                JsonObject u = d.findUser(p.str("domain"));
                if (u != null) owner = u.get("id").getAsLong();
            }
            String filter = p.str("filter", "all");
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : d.posts) {
                if (x.get("owner_id").getAsLong() != owner) continue;
                boolean byOwner = x.get("from_id").getAsLong() == owner;
                if (filter.equals("owner") && !byOwner || filter.equals("others") && byOwner) continue;
                // postponed posts are listed by the postponed filter alone
                if (filter.equals("postponed") != postponed(x) || filter.equals("suggests")) continue;
                list.add(x);
            }
            // the pinned post comes first, the rest newest first
            list.sort((a, b) -> a.get("is_pinned").getAsInt() != b.get("is_pinned").getAsInt()
                ? b.get("is_pinned").getAsInt() - a.get("is_pinned").getAsInt()
                : Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int from = Math.min(list.size(), p.i("offset", 0));
            int to = Math.min(list.size(), from + p.i("count", 20));
            JsonObject r = new JsonObject();
            r.addProperty("count", list.size());
            r.add("items", ApiData.array(list.subList(from, to)));
            if (p.flag("extended")) d.addOwners(r, owners(list.subList(from, to), owner));
            return r;
        });
        m.put("wall.post", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            JsonObject r = new JsonObject();
            if (p.has("post_id")) {
                // publishing a postponed post now
                JsonObject x = post(d, p);
                if (!postponed(x)) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: post is not postponed");
                x.addProperty("post_type", "post");
                x.addProperty("date", ApiData.now());
                r.addProperty("post_id", x.get("id").getAsLong());
                return r;
            }
            String text = p.str("message", "");
            JsonArray attachments = attachments(d, p.list("attachments"));
            if (text.isEmpty() && attachments.size() == 0) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
            long publish = p.num("publish_date", 0);
            JsonObject x = new JsonObject();
            // Post ids here are counted across every wall, one above the highest stored id. VK
            // numbers posts separately on each wall.
            x.addProperty("id", d.posts.stream().mapToLong(y -> y.get("id").getAsLong()).max().orElse(0) + 1);
            x.addProperty("owner_id", owner);
            x.addProperty("from_id", owner < 0 && !p.flag("from_group") ? d.me : owner);
            x.addProperty("date", publish > ApiData.now() ? publish : ApiData.now());
            x.addProperty("text", text);
            if (publish > ApiData.now()) x.addProperty("post_type", "postpone");
            x.addProperty("friends_only", p.flag("friends_only") ? 1 : 0);
            x.addProperty("can_delete", 1);
            x.addProperty("can_pin", owner == d.me ? 1 : 0);
            x.addProperty("can_edit", 1);
            x.addProperty("is_pinned", 0);
            x.add("attachments", attachments);
            d.posts.add(d.normPost(x));
            if (p.flag("close_comments")) x.getAsJsonObject("comments").addProperty("can_post", 0);
            r.addProperty("post_id", x.get("id").getAsLong());
            return r;
        });
        m.put("wall.edit", (d, p) -> {
            // the author, or the wall's manager, edits the post: its text, attachments and options
            JsonObject x = post(d, p);
            if (x.get("from_id").getAsLong() != d.me && !manages(d, x.get("owner_id").getAsLong())) throw new ApiMethod.Error(15, "Access denied");
            JsonArray attachments = attachments(d, p.list("attachments"));
            if (!p.has("message") && attachments.size() == 0) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
            x.addProperty("text", p.str("message", ""));
            x.add("attachments", attachments);
            if (p.has("friends_only")) x.addProperty("friends_only", p.i("friends_only", 0));
            if (p.has("close_comments")) x.getAsJsonObject("comments").addProperty("can_post", p.flag("close_comments") ? 0 : 1);
            if (p.num("publish_date", 0) > ApiData.now() && postponed(x)) x.addProperty("date", p.num("publish_date", 0));
            x.addProperty("edited", ApiData.now());
            return new JsonPrimitive(1);
        });
        m.put("wall.delete", (d, p) -> {
            // No rights are checked here, so any existing post is removed. VK lets only the post's
            // author or the wall's manager delete it.
            d.posts.remove(post(d, p));
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("wall.pin", (d, p) -> {
            // Any post can be pinned here. VK pins posts only on the account's own wall or on a
            // community wall it manages.
            JsonObject x = post(d, p);
            // one pinned post a wall
            for (JsonObject y : d.posts) if (y.get("owner_id").getAsLong() == x.get("owner_id").getAsLong()) y.addProperty("is_pinned", 0);
            x.addProperty("is_pinned", 1);
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("wall.unpin", (d, p) -> {
            post(d, p).addProperty("is_pinned", 0);
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("wall.getById", (d, p) -> {
            // the posts named "<owner_id>_<id>", each with its copy history as deep as copy_history_depth asks
            int depth = p.i("copy_history_depth", 2);
            List<JsonObject> list = new ArrayList<>();
            List<Long> ownerIds = new ArrayList<>();
            for (String key : p.list("posts")) {
                String[] ids = key.split("_");
                JsonObject x = ids.length < 2 ? null : d.post(Long.parseLong(ids[0]), Long.parseLong(ids[1]));
                if (x == null) continue;
                x = x.deepCopy();
                List<JsonObject> shown = new ArrayList<>(List.of(x));
                if (x.has("copy_history")) {
                    JsonArray history = new JsonArray();
                    for (JsonElement e : x.getAsJsonArray("copy_history")) if (history.size() < depth) history.add(e);
                    for (JsonElement e : history) shown.add(e.getAsJsonObject());
                    x.add("copy_history", history);
                }
                for (JsonObject y : shown) {
                    ownerIds.add(y.get("owner_id").getAsLong());
                    ownerIds.add(y.get("from_id").getAsLong());
                }
                list.add(x);
            }
            if (!p.flag("extended")) return ApiData.array(list);
            JsonObject r = new JsonObject();
            r.add("items", ApiData.array(list));
            d.addOwners(r, ownerIds);
            return r;
        });
        m.put("wall.search", (d, p) -> {
            long owner = p.num("owner_id", d.me);
            if (p.has("domain")) {
                JsonObject u = d.findUser(p.str("domain"));
                if (u != null) owner = u.get("id").getAsLong();
            }
            String q = p.str("query", "").toLowerCase();
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject x : d.posts) {
                if (x.get("owner_id").getAsLong() != owner || postponed(x)) continue;
                if (p.flag("owners_only") && x.get("from_id").getAsLong() != owner) continue;
                if (x.get("text").getAsString().toLowerCase().contains(q)) list.add(x);
            }
            list.sort((a, b) -> Long.compare(b.get("date").getAsLong(), a.get("date").getAsLong()));
            int from = Math.min(list.size(), p.i("offset", 0));
            int to = Math.min(list.size(), from + p.i("count", 20));
            JsonObject r = new JsonObject();
            r.addProperty("count", list.size());
            r.add("items", ApiData.array(list.subList(from, to)));
            if (p.flag("extended")) d.addOwners(r, owners(list.subList(from, to), owner));
            return r;
        });
        m.put("wall.repost", (d, p) -> {
            String object = p.str("object", "");
            if (!object.matches("wall-?\\d+_\\d+|photo-?\\d+_\\d+(_\\w+)?")) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: object is invalid");
            boolean photo = object.startsWith("photo");
            String[] ids = object.substring(photo ? 5 : 4).split("_");
            JsonObject x = photo ? d.photo(Long.parseLong(ids[0]), Long.parseLong(ids[1])) : d.post(Long.parseLong(ids[0]), Long.parseLong(ids[1]));
            if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: object not found");
            // The repost goes on the user's wall, or on the group's with group_id, quoting the post.
            long wall = p.has("group_id") ? -p.num("group_id", 0) : d.me;
            JsonObject repost = new JsonObject();
            repost.addProperty("id", d.posts.stream().mapToLong(y -> y.get("id").getAsLong()).max().orElse(0) + 1);
            repost.addProperty("owner_id", wall);
            repost.addProperty("from_id", wall);
            repost.addProperty("date", ApiData.now());
            repost.addProperty("text", p.str("message", ""));
            // a photo is attached to the new post, a post is quoted
            JsonArray history = new JsonArray();
            if (photo) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("type", "photo");
                attachment.add("photo", x.deepCopy());
                history.add(attachment);
            } else history.add(x.deepCopy());
            repost.add(photo ? "attachments" : "copy_history", history);
            d.posts.add(d.normPost(repost));
            JsonObject reposts = x.getAsJsonObject("reposts"), likes = x.getAsJsonObject("likes");
            reposts.addProperty("count", reposts.get("count").getAsInt() + 1);
            reposts.addProperty("user_reposted", 1);
            if (likes.get("user_likes").getAsInt() == 0) {
                likes.addProperty("count", likes.get("count").getAsInt() + 1);
                likes.addProperty("user_likes", 1);
            }
            JsonObject r = new JsonObject();
            r.addProperty("success", 1);
            r.addProperty("post_id", repost.get("id").getAsLong());
            r.addProperty("reposts_count", reposts.get("count").getAsInt());
            r.addProperty("likes_count", likes.get("count").getAsInt());
            return r;
        });
        m.put("wall.getComments", (d, p) -> {
            JsonObject post = post(d, p);
            long root = p.num("comment_id", 0);
            // the post's top-level comments, or with comment_id the replies of that comment's thread
            List<JsonObject> level = new ArrayList<>();
            for (JsonObject c : comments(d, post)) {
                JsonArray stack = c.getAsJsonArray("parents_stack");
                if (root == 0 ? stack.size() == 0 : stack.size() > 0 && stack.get(0).getAsLong() == root) level.add(c);
            }
            if (p.str("sort", "asc").equals("desc")) java.util.Collections.reverse(level);
            int from = Math.min(level.size(), start(level, p) + p.i("offset", 0));
            int to = Math.min(level.size(), from + p.i("count", 10));
            boolean canPost = post.getAsJsonObject("comments").get("can_post").getAsInt() == 1;
            List<Long> owners = new ArrayList<>();
            JsonArray items = new JsonArray();
            for (JsonObject c : level.subList(from, to)) {
                JsonObject v = c.deepCopy();
                owners.add(c.get("from_id").getAsLong());
                if (root == 0) {
                    List<JsonObject> replies = new ArrayList<>();
                    for (JsonObject x : comments(d, post)) {
                        JsonArray stack = x.getAsJsonArray("parents_stack");
                        if (stack.size() > 0 && stack.get(0).getAsLong() == c.get("id").getAsLong()) replies.add(x);
                    }
                    JsonObject thread = new JsonObject();
                    thread.addProperty("count", replies.size());
                    JsonArray shown = new JsonArray();
                    for (JsonObject x : replies.subList(0, Math.min(replies.size(), p.i("thread_items_count", 0)))) {
                        shown.add(x.deepCopy());
                        owners.add(x.get("from_id").getAsLong());
                    }
                    thread.add("items", shown);
                    thread.addProperty("can_post", canPost);
                    thread.addProperty("show_reply_button", true);
                    thread.addProperty("groups_can_post", true);
                    v.add("thread", thread);
                }
                items.add(v);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", root == 0 ? comments(d, post).size() : level.size());
            r.addProperty("current_level_count", level.size());
            r.add("items", items);
            r.addProperty("can_post", canPost);
            r.addProperty("show_reply_button", true);
            r.addProperty("groups_can_post", true);
            if (p.flag("extended")) d.addOwners(r, owners);
            return r;
        });
        m.put("wall.getComment", (d, p) -> {
            JsonObject c = comment(d, p);
            JsonObject r = new JsonObject();
            r.add("items", ApiData.array(List.of(c.deepCopy())));
            if (p.flag("extended")) d.addOwners(r, List.of(c.get("from_id").getAsLong()));
            return r;
        });
        m.put("wall.createComment", (d, p) -> {
            JsonObject post = post(d, p);
            JsonObject counter = post.getAsJsonObject("comments");
            if (counter.get("can_post").getAsInt() != 1) throw new ApiMethod.Error(213, "Access to status replies denied");
            JsonObject c = newComment(d, p, d.wallComments, post.get("owner_id").getAsLong());
            c.addProperty("post_id", post.get("id").getAsLong());
            JsonArray stack = new JsonArray();
            JsonObject parent = d.wallComment(post.get("owner_id").getAsLong(), c.get("reply_to_comment").getAsLong());
            if (parent != null) {
                // a reply joins the thread of the top-level comment it answers
                JsonArray ps = parent.getAsJsonArray("parents_stack");
                stack.add(ps.size() > 0 ? ps.get(0).getAsLong() : parent.get("id").getAsLong());
            }
            c.add("parents_stack", stack);
            d.wallComments.add(d.normComment(c));
            counter.addProperty("count", counter.get("count").getAsInt() + 1);
            JsonObject r = new JsonObject();
            r.addProperty("comment_id", c.get("id").getAsLong());
            r.add("parents_stack", stack.deepCopy());
            return r;
        });
        m.put("wall.editComment", (d, p) -> editComment(d, p, comment(d, p)));
        m.put("wall.reportPost", (d, p) -> d.report("post", post(d, p).get("owner_id").getAsLong(), p.need("post_id"), p.str("reason", "0")));
        m.put("wall.deleteComment", (d, p) -> setDeleted(d, p, true));
        m.put("wall.restoreComment", (d, p) -> setDeleted(d, p, false));
        m.put("wall.closeComments", (d, p) -> setCommentsOpen(d, p, false));
        m.put("wall.openComments", (d, p) -> setCommentsOpen(d, p, true));
        m.put("wall.reportComment", (d, p) -> {
            JsonObject c = comment(d, p);
            return d.report("comment", c.get("owner_id").getAsLong(), c.get("id").getAsLong(), String.valueOf(p.num("reason", 0)));
        });
    }

    private static JsonObject post(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        JsonObject post = d.post(p.num("owner_id", d.me), p.need("post_id"));
        if (post == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: post_id is invalid");
        return post;
    }

    private static JsonObject comment(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        JsonObject c = d.wallComment(p.num("owner_id", d.me), p.need("comment_id"));
        if (c == null || c.get("deleted").getAsBoolean()) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        return c;
    }

    /** The comments under a post that are not deleted, oldest first. */
    private static List<JsonObject> comments(ApiData d, JsonObject post) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject c : d.wallComments)
            if (c.get("owner_id").getAsLong() == post.get("owner_id").getAsLong() && c.get("post_id").getAsLong() == post.get("id").getAsLong()
                    && !d.normComment(c).get("deleted").getAsBoolean()) r.add(c);
        r.sort((a, b) -> Long.compare(a.get("date").getAsLong(), b.get("date").getAsLong()));
        return r;
    }

    /** Whether the account runs the wall: its own, or a community it administers. */
    private static boolean manages(ApiData d, long owner) {
        return owner == d.me || owner < 0 && d.groups.containsKey(-owner) && d.groups.get(-owner).get("is_admin").getAsInt() == 1;
    }

    /** The comment's author or the wall's manager deletes (or restores) it. */
    private static JsonElement setDeleted(ApiData d, ApiMethod.Params p, boolean deleted) throws ApiMethod.Error {
        JsonObject c = d.wallComment(p.num("owner_id", d.me), p.need("comment_id"));
        return setDeleted(d, c, deleted, c == null ? null : d.post(c.get("owner_id").getAsLong(), c.get("post_id").getAsLong()));
    }

    /** The author of [c] or the manager of its owner deletes (or restores) it; the comments counter of [item] (its post, video or photo) follows. */
    static JsonElement setDeleted(ApiData d, JsonObject c, boolean deleted, JsonObject item) throws ApiMethod.Error {
        if (c == null || c.get("deleted").getAsBoolean() != !deleted) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: comment_id is invalid");
        if (c.get("from_id").getAsLong() != d.me && !manages(d, c.get("owner_id").getAsLong())) throw new ApiMethod.Error(15, "Access denied");
        c.addProperty("deleted", deleted);
        countComments(item, deleted ? -1 : 1);
        return new JsonPrimitive(1);
    }

    /** Adds [delta] to the comments counter of [item]: a post's and a photo's is {"count"}, a video's a number; a product has none. */
    static void countComments(JsonObject item, int delta) {
        JsonElement counter = item.get("comments");
        if (counter == null) return;
        if (counter.isJsonObject()) counter.getAsJsonObject().addProperty("count", counter.getAsJsonObject().get("count").getAsInt() + delta);
        else item.addProperty("comments", counter.getAsInt() + delta);
    }

    /** A new comment of the account (of the owner with from_group) under an item of [owner], from the message,
     *  attachments, sticker and reply_to_comment (a comment of [store]) of [p]; the caller names its item and stores it. */
    static JsonObject newComment(ApiData d, ApiMethod.Params p, List<JsonObject> store, long owner) throws ApiMethod.Error {
        if (!p.has("message") && !p.has("attachments") && !p.has("sticker_id")) throw ApiMethod.Error.param("message");
        JsonObject c = new JsonObject();
        c.addProperty("id", store.stream().mapToLong(x -> x.get("id").getAsLong()).max().orElse(0) + 1);
        c.addProperty("owner_id", owner);
        c.addProperty("from_id", p.flag("from_group") ? owner : d.me);
        c.addProperty("date", ApiData.now());
        c.addProperty("text", p.str("message", ""));
        if (p.has("reply_to_comment")) {
            JsonObject parent = store.stream().filter(x -> x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == p.num("reply_to_comment", 0))
                    .findFirst().orElseThrow(() -> ApiMethod.Error.param("reply_to_comment"));
            c.addProperty("reply_to_comment", parent.get("id").getAsLong());
            c.addProperty("reply_to_user", parent.get("from_id").getAsLong());
        } else c.addProperty("reply_to_comment", 0);
        c.add("attachments", attachments(d, p));
        return c;
    }

    /** The account's own comment [c] takes the message and attachments of [p]. */
    static JsonElement editComment(ApiData d, ApiMethod.Params p, JsonObject c) throws ApiMethod.Error {
        if (c.get("from_id").getAsLong() != d.me) throw new ApiMethod.Error(15, "Access denied");
        if (!p.has("message") && !p.has("attachments")) throw ApiMethod.Error.param("message");
        c.addProperty("text", p.str("message", ""));
        c.add("attachments", attachments(d, p));
        return new JsonPrimitive(1);
    }

    /** Where a page of [level] starts: at the comment that start_comment_id names, else at the first. */
    static int start(List<JsonObject> level, ApiMethod.Params p) {
        if (p.has("start_comment_id"))
            for (int i = 0; i < level.size(); i++) if (level.get(i).get("id").getAsLong() == p.num("start_comment_id", 0)) return i;
        return 0;
    }

    private static JsonElement setCommentsOpen(ApiData d, ApiMethod.Params p, boolean open) throws ApiMethod.Error {
        JsonObject post = post(d, p);
        if (!manages(d, post.get("owner_id").getAsLong())) throw new ApiMethod.Error(15, "Access denied");
        JsonObject counter = post.getAsJsonObject("comments");
        counter.addProperty("can_post", open ? 1 : 0);
        counter.addProperty("can_close", open ? 1 : 0);
        counter.addProperty("can_open", open ? 0 : 1);
        return new JsonPrimitive(1);
    }

    /** The attachments named by "attachments" (photos, videos and documents of ApiData) and a sticker by sticker_id. */
    static JsonArray attachments(ApiData d, ApiMethod.Params p) {
        JsonArray atts = new JsonArray();
        for (String a : p.list("attachments")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(photo|video|doc)(-?\\d+)_(\\d+)(_\\w+)?").matcher(a);
            if (!m.matches()) continue;
            long owner = Long.parseLong(m.group(2)), id = Long.parseLong(m.group(3));
            JsonObject item = m.group(1).equals("photo") ? d.photo(owner, id) : ItemComments.find(m.group(1).equals("video") ? d.videos : d.docs, owner, id);
            if (item == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("type", m.group(1));
            o.add(m.group(1), item.deepCopy());
            atts.add(o);
        }
        if (p.num("sticker_id", 0) > 0) {
            JsonObject o = new JsonObject();
            o.addProperty("type", "sticker");
            o.add("sticker", d.sticker(p.num("sticker_id", 0)));
            atts.add(o);
        }
        return atts;
    }

    static boolean postponed(JsonObject post) { return post.get("post_type").getAsString().equals("postpone"); }

    /** The attachments that wall.post names ("photo100_3,doc100_1,https://..."), as the post's attachments. */
    private static JsonArray attachments(ApiData d, List<String> names) throws ApiMethod.Error {
        JsonArray out = new JsonArray();
        for (String name : names) {
            JsonObject a = new JsonObject();
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(photo|video|doc|poll)(-?\\d+)_(\\d+)(_\\w+)?").matcher(name);
            if (m.matches()) {
                String type = m.group(1);
                long owner = Long.parseLong(m.group(2)), id = Long.parseLong(m.group(3));
                JsonObject x = null;
                if (type.equals("photo")) x = d.photo(owner, id);
                else if (type.equals("poll")) x = d.poll(owner, id);
                else for (JsonObject y : type.equals("video") ? d.videos : d.docs)
                    if (y.get("owner_id").getAsLong() == owner && y.get("id").getAsLong() == id) x = y;
                if (x == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: attachments is invalid");
                a.addProperty("type", type);
                a.add(type, x);
            } else if (name.startsWith("http://") || name.startsWith("https://")) {
                JsonObject link = new JsonObject();
                link.addProperty("url", name);
                link.addProperty("title", name);
                a.addProperty("type", "link");
                a.add("link", link);
            } else throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: attachments is invalid");
            out.add(a);
        }
        return out;
    }

    static List<Long> owners(List<JsonObject> posts, long extra) {
        List<Long> ids = new ArrayList<>();
        ids.add(extra);
        for (JsonObject x : posts) {
            ids.add(x.get("owner_id").getAsLong());
            ids.add(x.get("from_id").getAsLong());
        }
        return ids;
    }
}
