// Stand-in for the social network's stored data: the seed.json accounts, friends, groups,
// conversations, messages, posts, photos and notifications, held in memory. Writes made through
// the API methods change these objects, so later reads return them.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ApiData {
    /** The account that the method being answered was called for (the seed's account when none is). */
    public int me;
    public final String token, username;
    /** The account's password; account.changePassword changes it. */
    public String password;
    final String imgBase;
    public final Map<Long, JsonObject> users = new LinkedHashMap<>();
    public final Map<Long, JsonObject> groups = new LinkedHashMap<>();
    public final Set<Long> friends = new LinkedHashSet<>(), requestsIn = new LinkedHashSet<>(), requestsOut = new LinkedHashSet<>();
    public final Set<Long> myGroups = new LinkedHashSet<>();
    /** The account's black list (user ids). */
    public final Set<Long> banned = new LinkedHashSet<>();
    /** Friends of other users (the account's own are in friends). */
    final Map<Long, Set<Long>> otherFriends = new java.util.HashMap<>();
    /** Countries and cities of the database.* methods. */
    final JsonObject database;
    /** Per community id: its other members, join requests and bans; the account's invitations. */
    public final Map<Long, Set<Long>> groupMembers = new LinkedHashMap<>(), groupRequests = new LinkedHashMap<>();
    public final Map<Long, List<JsonObject>> groupBans = new LinkedHashMap<>();
    public final List<JsonObject> groupInvites = new ArrayList<>();
    /** Per community id: the users invited to it (groups.getInvitedUsers). */
    public final Map<Long, Set<Long>> groupInvited = new LinkedHashMap<>();
    /** Board topics and their comments (each names its group_id and topic_id). */
    public final List<JsonObject> topics = new ArrayList<>(), topicComments = new ArrayList<>();
    /** Conversations by peer id. */
    public final Map<Long, JsonObject> conversations = new LinkedHashMap<>();
    public final List<JsonObject> messages = new ArrayList<>();
    /** Messages deleted as spam (messages.delete with spam), kept as they were. */
    public final List<JsonObject> spam = new ArrayList<>();
    /** Messages deleted with messages.delete, as they were, for messages.restore. */
    public final List<JsonObject> deleted = new ArrayList<>();
    public final List<JsonObject> posts = new ArrayList<>();
    /** Comments on wall posts; a reply carries reply_to_comment and the ids of its thread in parents_stack. */
    public final List<JsonObject> wallComments = new ArrayList<>();
    public final List<JsonObject> photos = new ArrayList<>();
    public final List<JsonObject> notifications = new ArrayList<>();
    /** Owner ids hidden from the news feed (newsfeed.addBan), and "owner_id_post_id" of hidden posts. */
    public final Set<Long> newsfeedBanned = new LinkedHashSet<>();
    public final Set<String> ignoredPosts = new LinkedHashSet<>();
    /** The owners' own photo albums (system albums come from the photos). */
    public final List<JsonObject> albums = new ArrayList<>();
    /** Who liked each item, by "type owner_item" (e.g. "post-2_200"); likes.add adds the user. */
    public final Map<String, Set<Long>> likers = new LinkedHashMap<>();
    public final List<JsonObject> docs = new ArrayList<>();
    /** Voice messages saved by docs.save from an audio_message upload (attached as doc<owner>_<id>). */
    public final List<JsonObject> audioMessages = new ArrayList<>();
    /** Polls ("polls" in the seed), the voters of each answer ("owner_id_id" to answer id to users), wiki pages. */
    public final List<JsonObject> polls = new ArrayList<>(), pages = new ArrayList<>();
    public final Map<String, Map<Long, Set<Long>>> pollVotes = new LinkedHashMap<>();
    public final List<JsonObject> videos = new ArrayList<>();
    /** Comments under videos, by owner_id and video_id. */
    public final List<JsonObject> videoComments = new ArrayList<>();
    /** Comments under photos, by owner_id and photo_id. */
    public final List<JsonObject> photoComments = new ArrayList<>();
    /** The owners' stories, each with the ids of its viewers; the owners whose stories the account hid. */
    public final List<JsonObject> stories = new ArrayList<>();
    public final Set<Long> storiesBanned = new LinkedHashSet<>();
    /** The account's bookmarks (fave.*), newest first. */
    public final List<JsonObject> faves = new ArrayList<>();
    /** The communities' products (market items, seed.json's products). */
    public final List<JsonObject> products = new ArrayList<>();
    /** Comments under products, by owner_id and item_id. */
    public final List<JsonObject> marketComments = new ArrayList<>();
    /** The sticker packs of the store (seed.json's store_products). */
    public final List<JsonObject> storeProducts = new ArrayList<>();
    /** Reports sent by the account (photos.report, video.report, wall.reportPost, users.report, and wall.reportComment,
     *  video.reportComment and photos.reportComment): type, owner_id, item_id, reason. */
    public final List<JsonObject> reports = new ArrayList<>();
    /** The invite link of each group chat (by peer id) that messages.getInviteLink made. */
    public final Map<Long, String> inviteLinks = new LinkedHashMap<>();
    /** Short links (vk.cc/...) and where they lead (utils.checkLink). */
    final Map<String, String> shortLinks = new LinkedHashMap<>();
    /** Apps of apps.get, each with the ids of the users who use it. */
    final List<JsonObject> apps = new ArrayList<>();
    /** Files sent to the upload address, by the key the upload answered. */
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    final JsonObject counters;
    long notificationsLastViewed;
    /** Long poll event counter: each new or edited message gets the next pts. */
    int pts = 1000;
    /** The pts at which each message (by id) was last added or edited. */
    final Map<Long, Integer> messagePts = new java.util.HashMap<>();
    /** Long poll updates other than new and edited messages (flags, reads, online), by their pts. */
    final Map<Integer, JsonArray> lpEvents = new java.util.TreeMap<>();

    /** Every account that can sign in: the seed's account, then its other_accounts. */
    final List<JsonObject> accounts = new ArrayList<>();

    /** The account of [token], or null. */
    JsonObject accountOf(String token) {
        for (JsonObject a : accounts) if (a.get("access_token").getAsString().equals(token)) return a;
        return null;
    }

    /** The account that signs in with these, or null; the seed's account with its current password. */
    JsonObject accountFor(String username, String password) {
        for (JsonObject a : accounts) {
            String pass = a == accounts.get(0) ? this.password : a.get("password").getAsString();
            if (a.get("username").getAsString().equals(username) && pass.equals(password)) return a;
        }
        return null;
    }

    ApiData(JsonObject seed, String apiHost) {
        JsonObject acc = seed.getAsJsonObject("account");
        me = acc.get("user_id").getAsInt();
        token = acc.get("access_token").getAsString();
        username = acc.get("username").getAsString();
        password = acc.get("password").getAsString();
        accounts.add(acc);
        if (seed.has("other_accounts"))
            for (JsonElement e : seed.getAsJsonArray("other_accounts")) accounts.add(e.getAsJsonObject());
        imgBase = "https://" + apiHost + "/img/";
        for (JsonElement e : seed.getAsJsonArray("users")) users.put(id(e), normUser(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("groups")) groups.put(id(e), normGroup(e.getAsJsonObject()));
        longs(seed.getAsJsonArray("friends"), friends);
        longs(seed.getAsJsonArray("friend_requests_in"), requestsIn);
        longs(seed.getAsJsonArray("friend_requests_out"), requestsOut);
        longs(seed.getAsJsonArray("my_groups"), myGroups);
        longs(seed.getAsJsonArray("banned"), banned);
        database = seed.getAsJsonObject("database");
        if (seed.has("apps")) for (JsonElement e : seed.getAsJsonArray("apps")) apps.add(e.getAsJsonObject());
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("friends_of").entrySet())
            longs(e.getValue().getAsJsonArray(), otherFriends.computeIfAbsent(Long.parseLong(e.getKey()), k -> new LinkedHashSet<>()));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("group_members").entrySet())
            longs(e.getValue().getAsJsonArray(), groupMembers.computeIfAbsent(Long.parseLong(e.getKey()), k -> new LinkedHashSet<>()));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("group_requests").entrySet())
            longs(e.getValue().getAsJsonArray(), groupRequests.computeIfAbsent(Long.parseLong(e.getKey()), k -> new LinkedHashSet<>()));
        for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("group_bans").entrySet())
            for (JsonElement b : e.getValue().getAsJsonArray())
                groupBans.computeIfAbsent(Long.parseLong(e.getKey()), k -> new ArrayList<>()).add(b.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("group_invites")) groupInvites.add(e.getAsJsonObject());
        if (seed.has("group_invited"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("group_invited").entrySet())
                longs(e.getValue().getAsJsonArray(), groupInvited.computeIfAbsent(Long.parseLong(e.getKey()), k -> new LinkedHashSet<>()));
        if (seed.has("invite_links"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("invite_links").entrySet()) inviteLinks.put(Long.parseLong(e.getKey()), e.getValue().getAsString());
        if (seed.has("short_links"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("short_links").entrySet()) shortLinks.put(e.getKey(), e.getValue().getAsString());
        for (JsonElement e : seed.getAsJsonArray("board_topics")) topics.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("board_comments")) topicComments.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("photos")) photos.add(normPhoto(e.getAsJsonObject()));
        for (JsonElement e : seed.getAsJsonArray("messages")) addMessage(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("conversations")) {
            JsonObject c = e.getAsJsonObject();
            conversations.put(c.getAsJsonObject("peer").get("id").getAsLong(), c);
        }
        if (seed.has("polls")) for (JsonElement e : seed.getAsJsonArray("polls")) polls.add(e.getAsJsonObject());
        if (seed.has("poll_votes"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("poll_votes").entrySet())
                for (Map.Entry<String, JsonElement> a : e.getValue().getAsJsonObject().entrySet())
                    longs(a.getValue().getAsJsonArray(), pollVotes.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>()).computeIfAbsent(Long.parseLong(a.getKey()), k -> new LinkedHashSet<>()));
        for (JsonObject poll : polls) PollsMethods.count(this, poll);
        if (seed.has("pages")) for (JsonElement e : seed.getAsJsonArray("pages")) pages.add(e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("posts")) posts.add(normPost(e.getAsJsonObject()));
        if (seed.has("wall_comments")) for (JsonElement e : seed.getAsJsonArray("wall_comments")) wallComments.add(normComment(e.getAsJsonObject()));
        if (seed.has("likers"))
            for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("likers").entrySet()) longs(e.getValue().getAsJsonArray(), likers.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()));
        for (JsonElement e : seed.getAsJsonArray("notifications")) notifications.add(e.getAsJsonObject());
        counters = seed.getAsJsonObject("counters");
        if (seed.has("albums")) for (JsonElement e : seed.getAsJsonArray("albums")) albums.add(e.getAsJsonObject());
        if (seed.has("docs")) for (JsonElement e : seed.getAsJsonArray("docs")) docs.add(e.getAsJsonObject());
        if (seed.has("videos")) for (JsonElement e : seed.getAsJsonArray("videos")) videos.add(normVideo(e.getAsJsonObject()));
        if (seed.has("video_comments")) for (JsonElement e : seed.getAsJsonArray("video_comments")) videoComments.add(normComment(e.getAsJsonObject()));
        if (seed.has("stories"))
            for (JsonElement e : seed.getAsJsonArray("stories")) {
                JsonObject st = e.getAsJsonObject();
                if (!st.has("photo")) st.add("photo", StoriesMethods.photo(st, img("s" + st.get("owner_id").getAsLong() + "_" + st.get("id").getAsLong())));
                stories.add(st);
            }
        longs(seed.getAsJsonArray("stories_banned"), storiesBanned);
        if (seed.has("products")) for (JsonElement e : seed.getAsJsonArray("products")) products.add(e.getAsJsonObject());
        if (seed.has("market_comments")) for (JsonElement e : seed.getAsJsonArray("market_comments")) marketComments.add(normComment(e.getAsJsonObject()));
        FaveMethods.load(this, seed.getAsJsonArray("faves"));
        if (seed.has("store_products")) for (JsonElement e : seed.getAsJsonArray("store_products")) storeProducts.add(e.getAsJsonObject());
        notificationsLastViewed = seed.get("notifications_last_viewed").getAsLong();
    }

    /** One uploaded file: its name, bytes and the address it is served from. */
    public static final class Upload {
        public final String name, url;
        public final byte[] bytes;
        /** The upload address's kind (/upload/<kind>): doc, photo, audio_message. */
        public String kind = "doc";

        Upload(String name, byte[] bytes, String url) {
            this.name = name;
            this.bytes = bytes;
            this.url = url;
        }
    }

    String uploadUrl(String kind) { return imgBase.replace("/img/", "/upload/") + kind; }

    /** Stores an uploaded file; returns its key. */
    String addUpload(String name, byte[] bytes) {
        String key = "u" + (uploads.size() + 1);
        uploads.put(key, new Upload(name, bytes, imgBase.replace("/img/", "/files/") + key + "/" + name));
        return key;
    }

    static long id(JsonElement e) { return e.getAsJsonObject().get("id").getAsLong(); }

    static void longs(JsonArray a, Collection<Long> into) {
        if (a != null) for (JsonElement e : a) into.add(e.getAsLong());
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    String img(String name) { return imgBase + name + ".png"; }

    private JsonObject normUser(JsonObject u) {
        String pic = u.has("has_photo") && u.get("has_photo").getAsInt() == 0 ? img("camera") : img("u" + u.get("id").getAsLong());
        for (String k : new String[]{"photo_50", "photo_100", "photo_200", "photo_200_orig", "photo_400_orig", "photo_max", "photo_max_orig"})
            if (!u.has(k)) u.addProperty(k, pic);
        defaults(u, "is_closed", false, "can_access_closed", true, "online_mobile", 0, "can_write_private_message", 1,
                "can_post", 1, "can_see_all_posts", 1, "blacklisted", 0, "blacklisted_by_me", 0, "is_favorite", 0,
                "is_hidden_from_feed", 0, "has_mobile", 1, "timezone", 3, "nickname", "", "site", "", "maiden_name", "");
        if (!u.has("last_seen")) {
            JsonObject ls = new JsonObject();
            ls.addProperty("time", 1700000000L);
            ls.addProperty("platform", 7);
            u.add("last_seen", ls);
        }
        return u;
    }

    private JsonObject normGroup(JsonObject g) {
        String pic = img("g" + g.get("id").getAsLong());
        for (String k : new String[]{"photo_50", "photo_100", "photo_200"}) if (!g.has(k)) g.addProperty(k, pic);
        defaults(g, "is_admin", 0, "admin_level", 0, "is_advertiser", 0, "is_favorite", 0, "is_hidden_from_feed", 0,
                "can_see_all_posts", 1, "can_suggest", 0, "is_messages_blocked", 0, "status", "", "site", "");
        return g;
    }

    JsonObject normPhoto(JsonObject p) {
        String name = "p" + p.get("owner_id").getAsLong() + "_" + p.get("id").getAsLong();
        if (!p.has("sizes")) {
            JsonArray sizes = new JsonArray();
            Object[][] s = {{"s", 75, 56}, {"m", 130, 98}, {"x", 604, 453}, {"y", 807, 605}, {"z", 1280, 960}};
            for (Object[] t : s) {
                JsonObject o = new JsonObject();
                o.addProperty("type", (String) t[0]);
                o.addProperty("url", img(name));
                o.addProperty("src", img(name));
                o.addProperty("width", (Integer) t[1]);
                o.addProperty("height", (Integer) t[2]);
                sizes.add(o);
            }
            p.add("sizes", sizes);
        }
        defaults(p, "text", "", "can_comment", 1, "has_tags", false);
        for (String k : new String[]{"likes", "comments", "reposts", "tags"}) if (!p.has(k)) p.add(k, counter(0));
        JsonObject likes = p.getAsJsonObject("likes");
        defaults(likes, "user_likes", 0);
        return p;
    }

    JsonObject normVideo(JsonObject v) {
        String name = "v" + v.get("owner_id").getAsLong() + "_" + v.get("id").getAsLong();
        if (!v.has("image")) {
            JsonArray image = new JsonArray();
            JsonObject o = new JsonObject();
            o.addProperty("url", img(name));
            o.addProperty("width", 320);
            o.addProperty("height", 240);
            image.add(o);
            v.add("image", image);
        }
        defaults(v, "description", "", "views", 0, "comments", 0, "can_add", 1, "player", imgBase.replace("/img/", "/files/") + name + ".mp4");
        // files named in the seed ("mp4_360": "waves.mp4") are stored as uploads and served from /files/
        if (v.has("files"))
            for (Map.Entry<String, JsonElement> f : v.getAsJsonObject("files").entrySet())
                if (!f.getValue().getAsString().contains("://")) {
                    String file = f.getValue().getAsString();
                    f.setValue(new JsonPrimitive(uploads.get(addUpload(file, file.getBytes(StandardCharsets.UTF_8))).url));
                }
        for (String k : new String[]{"likes", "reposts"}) if (!v.has(k)) v.add(k, counter(0));
        defaults(v.getAsJsonObject("likes"), "user_likes", 0);
        return v;
    }

    JsonObject normPost(JsonObject p) {
        defaults(p, "post_type", "post", "text", "", "marked_as_ads", 0, "can_delete", p.get("owner_id").getAsLong() == me ? 1 : 0,
                "can_pin", 0, "is_pinned", 0, "is_favorite", false, "to_id", p.get("owner_id").getAsLong());
        for (String k : new String[]{"likes", "comments", "reposts", "views"}) if (!p.has(k)) p.add(k, counter(0));
        defaults(p.getAsJsonObject("likes"), "user_likes", 0, "can_like", 1, "can_publish", 1);
        long owner = p.get("owner_id").getAsLong();
        boolean manages = owner == me || owner < 0 && groups.containsKey(-owner) && groups.get(-owner).get("is_admin").getAsInt() == 1;
        defaults(p.getAsJsonObject("comments"), "can_post", 1, "groups_can_post", true, "can_close", manages ? 1 : 0, "can_open", 0);
        defaults(p.getAsJsonObject("reposts"), "user_reposted", 0);
        JsonArray atts = new JsonArray();
        if (p.has("attachments")) {
            for (JsonElement e : p.getAsJsonArray("attachments")) {
                JsonObject a = e.getAsJsonObject();
                if (a.has("photo_ref")) {
                    JsonArray ref = a.getAsJsonArray("photo_ref");
                    JsonObject ph = photo(ref.get(0).getAsLong(), ref.get(1).getAsLong());
                    a = new JsonObject();
                    a.addProperty("type", "photo");
                    a.add("photo", ph);
                } else if (a.has("poll_ref")) {
                    JsonArray ref = a.getAsJsonArray("poll_ref");
                    JsonObject poll = poll(ref.get(0).getAsLong(), ref.get(1).getAsLong());
                    a = new JsonObject();
                    a.addProperty("type", "poll");
                    a.add("poll", poll);
                }
                atts.add(a);
            }
        }
        p.add("attachments", atts);
        return p;
    }

    JsonObject normComment(JsonObject c) {
        defaults(c, "text", "", "reply_to_comment", 0, "reply_to_user", 0, "deleted", false);
        if (!c.has("likes")) c.add("likes", counter(0));
        defaults(c.getAsJsonObject("likes"), "user_likes", 0, "can_like", 1);
        if (!c.has("parents_stack")) c.add("parents_stack", new JsonArray());
        return c;
    }

    JsonObject wallComment(long owner, long id) {
        for (JsonObject c : wallComments) if (c.get("owner_id").getAsLong() == owner && c.get("id").getAsLong() == id) return c;
        return null;
    }

    static JsonObject counter(int n) {
        JsonObject o = new JsonObject();
        o.addProperty("count", n);
        return o;
    }

    static void defaults(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            if (o.has(k)) continue;
            Object v = kv[i + 1];
            if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else o.addProperty(k, (String) v);
        }
    }

    // ---- users and groups

    /** 0 none, 1 request sent, 2 request received, 3 friends. */
    int friendStatus(long id) {
        return friends.contains(id) ? 3 : requestsOut.contains(id) ? 1 : requestsIn.contains(id) ? 2 : 0;
    }

    /** The user's friends; the account is among them exactly while they are among its friends. */
    Set<Long> friendsOf(long id) {
        if (id == me) return friends;
        Set<Long> r = new LinkedHashSet<>(otherFriends.getOrDefault(id, Set.of()));
        for (Map.Entry<Long, Set<Long>> e : otherFriends.entrySet()) if (e.getValue().contains(id)) r.add(e.getKey());
        if (friends.contains(id)) r.add((long) me);
        else r.remove((long) me);
        return r;
    }

    /** The user's followers: those who asked for friendship and were not taken; the account is
     *  among another user's while its request to them waits. */
    Set<Long> followersOf(long id) {
        if (id == me) return requestsIn;
        return requestsOut.contains(id) ? Set.of((long) me) : Set.of();
    }

    JsonObject findUser(String idOrName) {
        for (JsonObject u : users.values())
            if (u.get("id").getAsString().equals(idOrName) || idOrName.equals(str(u, "screen_name")) || idOrName.equals(str(u, "domain"))) return u;
        return null;
    }

    /** A copy of the user as the API shows it to the signed-in account. */
    JsonObject userView(JsonObject u) {
        JsonObject v = u.deepCopy();
        long id = v.get("id").getAsLong();
        v.addProperty("friend_status", friendStatus(id));
        if (banned.contains(id)) v.addProperty("blacklisted_by_me", 1);
        JsonObject c = new JsonObject();
        c.addProperty("friends", friendsOf(id).size());
        Set<Long> mutual = new LinkedHashSet<>(friendsOf(id));
        mutual.retainAll(friends);
        c.addProperty("mutual_friends", id == me ? 0 : mutual.size());
        c.addProperty("photos", (int) photos.stream().filter(p -> p.get("owner_id").getAsLong() == id).count());
        c.addProperty("groups", groupsOf(id).size());
        c.addProperty("videos", 0);
        c.addProperty("audios", 0);
        c.addProperty("followers", followersOf(id).size());
        c.addProperty("pages", 0);
        c.addProperty("gifts", 0);
        v.add("counters", c);
        return v;
    }

    /** Keeps the account's report of an item (of [type], e.g. "photo", "post", "user") as the API's report methods do; 1. */
    JsonPrimitive report(String type, long owner, long item, String reason) {
        JsonObject r = new JsonObject();
        r.addProperty("type", type);
        r.addProperty("owner_id", owner);
        r.addProperty("item_id", item);
        r.addProperty("reason", reason);
        reports.add(r);
        return new JsonPrimitive(1);
    }

    /** The communities that the user is a member of: the account's own, or those whose members name them. */
    Set<Long> groupsOf(long id) {
        if (id == me) return myGroups;
        Set<Long> r = new LinkedHashSet<>();
        for (Map.Entry<Long, Set<Long>> e : groupMembers.entrySet()) if (e.getValue().contains(id)) r.add(e.getKey());
        return r;
    }

    /** A sticker as the API shows it: its pack (the store product that holds it) and its images, plain and with a background. */
    JsonObject sticker(long id) {
        long product = 0;
        for (JsonObject x : storeProducts)
            for (JsonElement s : x.getAsJsonObject("product").getAsJsonArray("stickers"))
                if (s.getAsJsonObject().get("sticker_id").getAsLong() == id) product = x.getAsJsonObject("product").get("id").getAsLong();
        JsonObject st = new JsonObject();
        st.addProperty("sticker_id", id);
        st.addProperty("product_id", product);
        for (String kind : new String[]{"images", "images_with_background"}) {
            JsonArray images = new JsonArray();
            for (int size : new int[]{64, 128, 256, 352}) {
                JsonObject im = new JsonObject();
                im.addProperty("url", img("sticker" + id + (kind.equals("images") ? "" : "b") + "_" + size));
                im.addProperty("width", size);
                im.addProperty("height", size);
                images.add(im);
            }
            st.add(kind, images);
        }
        return st;
    }

    JsonObject groupView(JsonObject g) {
        JsonObject v = g.deepCopy();
        boolean member = myGroups.contains(g.get("id").getAsLong());
        v.addProperty("is_member", member ? 1 : 0);
        v.addProperty("member_status", member ? 1 : 0);
        return v;
    }

    /** profiles and groups arrays for the owner ids (negative ids are groups). */
    void addOwners(JsonObject into, Collection<Long> ownerIds) {
        JsonArray profiles = new JsonArray(), grps = new JsonArray();
        for (long id : new LinkedHashSet<>(ownerIds)) {
            if (id > 0 && id < 2000000000L && users.containsKey(id)) profiles.add(userView(users.get(id)));
            else if (id < 0 && groups.containsKey(-id)) grps.add(groupView(groups.get(-id)));
        }
        into.add("profiles", profiles);
        into.add("groups", grps);
    }

    // ---- messages

    JsonObject addMessage(JsonObject m) {
        long peer = m.get("peer_id").getAsLong();
        if (!m.has("id")) m.addProperty("id", messagePts.keySet().stream().mapToLong(Long::longValue).max().orElse(0) + 1);
        if (!m.has("date")) m.addProperty("date", now());
        m.addProperty("out", m.get("from_id").getAsLong() == me ? 1 : 0);
        m.addProperty("conversation_message_id", (int) messages.stream().filter(x -> x.get("peer_id").getAsLong() == peer).count() + 1);
        defaults(m, "text", "", "important", false, "is_hidden", false, "random_id", 0);
        if (!m.has("attachments")) m.add("attachments", new JsonArray());
        if (!m.has("fwd_messages")) m.add("fwd_messages", new JsonArray());
        messagePts.put(m.get("id").getAsLong(), ++pts);
        messages.add(m);
        return m;
    }

    /** A message that [from] sends to the account, as their own client would. */
    public synchronized JsonObject receiveMessage(long from, String text) {
        return receiveMessage(from, from, text);
    }

    /** A message that [from] writes in conversation [peer] (a group chat's too), as their own client would. */
    public synchronized JsonObject receiveMessage(long peer, long from, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("peer_id", peer);
        m.addProperty("from_id", from);
        m.addProperty("text", text);
        conversation(peer);
        return addMessage(m);
    }

    /** The sender edits message [id]. */
    public synchronized void editMessage(long id, String text) {
        JsonObject m = message(id);
        m.addProperty("text", text);
        m.addProperty("update_time", now());
        messagePts.put(id, ++pts);
    }

    /** The peer reads the account's messages to them: out_read moves to the last one. */
    public synchronized void readByPeer(long peer) {
        long last = 0;
        for (JsonObject m : history(peer)) if (m.get("out").getAsInt() == 1) last = Math.max(last, m.get("id").getAsLong());
        conversations.get(peer).addProperty("out_read", last);
        lpEvent(7, peer, last);
    }

    /** Message [id] is deleted for everyone. */
    public synchronized void deleteForAll(long id) {
        JsonObject m = message(id);
        messages.remove(m);
        lpEvent(2, id, 128 | 131072, m.get("peer_id").getAsLong());
    }

    /** The account reads the peer's messages (here, or on another device): in_read moves to the last one, which the long poll tells. */
    public synchronized void readByAccount(long peer) {
        long last = 0;
        for (JsonObject m : history(peer)) if (m.get("out").getAsInt() == 0) last = Math.max(last, m.get("id").getAsLong());
        if (last <= conversations.get(peer).get("in_read").getAsLong()) return;
        conversations.get(peer).addProperty("in_read", last);
        lpEvent(6, peer, last);
    }

    /** User [id] comes online (from the web) or goes offline. */
    public synchronized void setOnline(long id, boolean online) {
        users.get(id).addProperty("online", online ? 1 : 0);
        lpEvent(online ? 8 : 9, -id, online ? 7 : 0, now());
    }

    void lpEvent(long... values) {
        JsonArray u = new JsonArray();
        for (long v : values) u.add(v);
        lpEvents.put(++pts, u);
    }

    JsonObject message(long id) {
        for (JsonObject m : messages) if (m.get("id").getAsLong() == id) return m;
        return null;
    }

    List<JsonObject> history(long peer) {
        List<JsonObject> r = new ArrayList<>();
        for (JsonObject m : messages) if (m.get("peer_id").getAsLong() == peer) r.add(m);
        return r;
    }

    /** The conversation with its computed last message and unread count; created on first use. */
    JsonObject conversation(long peer) {
        JsonObject c = conversations.get(peer);
        if (c == null) {
            c = new JsonObject();
            JsonObject p = new JsonObject();
            p.addProperty("id", peer);
            p.addProperty("type", peer >= 2000000000L ? "chat" : peer < 0 ? "group" : "user");
            p.addProperty("local_id", peer >= 2000000000L ? peer - 2000000000L : peer);
            c.add("peer", p);
            c.addProperty("in_read", 0);
            c.addProperty("out_read", 0);
            conversations.put(peer, c);
        }
        List<JsonObject> h = history(peer);
        long last = h.isEmpty() ? 0 : h.get(h.size() - 1).get("id").getAsLong();
        long inRead = c.get("in_read").getAsLong();
        int unread = 0;
        for (JsonObject m : h) if (m.get("out").getAsInt() == 0 && m.get("id").getAsLong() > inRead) unread++;
        JsonObject v = c.deepCopy();
        v.addProperty("last_message_id", last);
        v.addProperty("unread_count", unread);
        defaults(v, "important", false, "unanswered", false, "is_marked_unread", false);
        JsonObject cw = new JsonObject();
        cw.addProperty("allowed", true);
        v.add("can_write", cw);
        JsonObject sort = new JsonObject();
        sort.addProperty("major_id", 0);
        sort.addProperty("minor_id", last);
        v.add("sort_id", sort);
        return v;
    }

    /** Owner ids a set of messages refers to (authors, user peers, chat members). */
    List<Long> messageOwners(Collection<JsonObject> ms) {
        List<Long> ids = new ArrayList<>();
        ids.add((long) me);
        for (JsonObject m : ms) {
            ids.add(m.get("from_id").getAsLong());
            long peer = m.get("peer_id").getAsLong();
            if (peer < 2000000000L) ids.add(peer);
        }
        return ids;
    }

    // ---- wall, photos

    JsonObject post(long owner, long id) {
        for (JsonObject p : posts) if (p.get("owner_id").getAsLong() == owner && p.get("id").getAsLong() == id) return p;
        return null;
    }

    JsonObject product(long owner, long id) {
        for (JsonObject x : products) if (x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id) return x;
        return null;
    }

    JsonObject poll(long owner, long id) {
        for (JsonObject x : polls) if (x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id) return x;
        return null;
    }

    JsonObject photo(long owner, long id) {
        for (JsonObject p : photos) if (p.get("owner_id").getAsLong() == owner && p.get("id").getAsLong() == id) return p;
        return null;
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonArray array(Collection<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            if (o instanceof JsonElement) a.add((JsonElement) o);
            else if (o instanceof Number) a.add(new JsonPrimitive((Number) o));
            else a.add(String.valueOf(o));
        }
        return a;
    }
}
