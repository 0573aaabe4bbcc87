// Stand-in for the social network's account settings methods that the settings screens call:
// push notification settings (account.getPushSettings, setPushSettings, setSilenceMode) and the
// privacy settings (account.getPrivacySettings, setPrivacy). Each ApiData keeps its own copy, so a
// reset of the servers to the seed also resets these to the account's defaults.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.util.Map;
import java.util.WeakHashMap;

public final class SettingsMethods {
    private SettingsMethods() {}

    /** The push notification kinds of account.getPushSettings, each on by default. */
    static final String[] PUSH_KEYS = {"msg", "chat", "friend", "friend_found", "friend_accepted", "reply", "comment",
            "mention", "like", "repost", "wall_post", "wall_publish", "group_invite", "group_accepted", "event_soon",
            "tag_photo", "app_request", "sdk_open", "new_post", "birthday"};

    private static final Map<ApiData, JsonObject> push = new WeakHashMap<>();
    private static final Map<ApiData, JsonObject> privacy = new WeakHashMap<>();

    /** The account's push settings as account.getPushSettings answers them. */
    public static synchronized JsonObject pushSettings(ApiData d) {
        return push.computeIfAbsent(d, k -> {
            JsonObject r = new JsonObject();
            r.addProperty("disabled", 0);
            r.addProperty("disabled_until", 0);
            JsonObject conversations = new JsonObject();
            conversations.addProperty("count", 0);
            conversations.add("items", new JsonArray());
            r.add("conversations", conversations);
            JsonObject settings = new JsonObject();
            for (String key : PUSH_KEYS) settings.add(key, values("on"));
            r.add("settings", settings);
            return r;
        });
    }

    /** The account's privacy settings as account.getPrivacySettings answers them. */
    public static synchronized JsonObject privacySettings(ApiData d) {
        return privacy.computeIfAbsent(d, k -> {
            JsonObject r = new JsonObject();
            JsonArray settings = new JsonArray();
            // Only these four privacy settings exist in this stub, far fewer than the real service
            // lists, so account.setPrivacy rejects any other key.
            settings.add(setting("closed_profile", "Closed profile", "binary", "profile", null));
            settings.add(setting("status_replies", "Who can reply to my status", "list", "profile", "all"));
            settings.add(setting("mail_send", "Who can message me", "list", "communication", "all"));
            settings.add(setting("groups", "Who can see my groups", "list", "communication", "friends"));
            r.add("settings", settings);
            JsonArray sections = new JsonArray();
            sections.add(titled("name", "profile", "My profile"));
            sections.add(titled("name", "communication", "Contact me"));
            r.add("sections", sections);
            JsonArray categories = new JsonArray();
            categories.add(titled("value", "all", "All users"));
            categories.add(titled("value", "friends", "Friends only"));
            categories.add(titled("value", "friends_of_friends", "Friends and friends of friends"));
            categories.add(titled("value", "only_me", "Only me"));
            r.add("supported_categories", categories);
            return r;
        });
    }

    static void register(Map<String, ApiMethod> m) {
        m.put("account.getPushSettings", (d, p) -> pushSettings(d).deepCopy());
        m.put("account.setPushSettings", (d, p) -> {
            JsonObject settings = pushSettings(d).getAsJsonObject("settings");
            if (p.has("settings")) {
                JsonObject sent = JsonParser.parseString(p.str("settings")).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : sent.entrySet())
                    if (settings.has(e.getKey())) settings.add(e.getKey(), e.getValue());
            }
            if (p.has("key") && settings.has(p.str("key"))) {
                JsonArray value = new JsonArray();
                for (String v : p.list("value")) value.add(v);
                settings.add(p.str("key"), value);
            }
            return new JsonPrimitive(1);
        });
        m.put("account.setSilenceMode", (d, p) -> {
            // time: -1 for ever, 0 to turn the sound back on, else seconds from now
            long time = p.num("time", 0);
            long until = time > 0 ? ApiData.now() + time : time;
            JsonObject s = pushSettings(d);
            if (p.has("peer_id")) {
                JsonObject conversations = s.getAsJsonObject("conversations");
                JsonArray items = conversations.getAsJsonArray("items");
                long peer = p.num("peer_id", 0);
                for (int i = items.size() - 1; i >= 0; i--)
                    if (items.get(i).getAsJsonObject().get("peer_id").getAsLong() == peer) items.remove(i);
                JsonObject c = new JsonObject();
                c.addProperty("peer_id", peer);
                c.addProperty("sound", p.i("sound", 1));
                c.addProperty("disabled_until", until);
                items.add(c);
                conversations.addProperty("count", items.size());
            } else {
                s.addProperty("disabled", time == 0 ? 0 : 1);
                s.addProperty("disabled_until", until);
            }
            return new JsonPrimitive(1);
        });
        m.put("account.getPrivacySettings", (d, p) -> privacySettings(d).deepCopy());
        m.put("account.setPrivacy", (d, p) -> {
            String key = p.str("key");
            for (JsonElement e : privacySettings(d).getAsJsonArray("settings")) {
                JsonObject s = e.getAsJsonObject();
                if (!s.get("key").getAsString().equals(key)) continue;
                JsonObject value = new JsonObject();
                if (s.get("type").getAsString().equals("binary")) {
                    value.addProperty("is_enabled", Boolean.parseBoolean(p.str("value", "false")) || p.str("value", "").equals("1"));
                } else {
                    // "friends" or a category with owners: ids, "-id" for the excluded ones
                    JsonArray allowed = new JsonArray(), excluded = new JsonArray();
                    for (String v : p.has("value") ? p.list("value") : p.list("category")) {
                        if (v.matches("-\\d+")) excluded.add(Long.parseLong(v.substring(1)));
                        else if (v.matches("\\d+")) allowed.add(Long.parseLong(v));
                        else value.addProperty("category", v);
                    }
                    if (allowed.size() + excluded.size() > 0) {
                        JsonObject owners = new JsonObject();
                        if (allowed.size() > 0) owners.add("allowed", allowed);
                        if (excluded.size() > 0) owners.add("excluded", excluded);
                        value.add("owners", owners);
                    }
                }
                s.add("value", value);
                return value.deepCopy();
            }
            throw ApiMethod.Error.param("key");
        });
    }

    private static JsonArray values(String v) {
        JsonArray a = new JsonArray();
        a.add(v);
        return a;
    }

    private static JsonObject setting(String key, String title, String type, String section, String category) {
        JsonObject s = new JsonObject();
        s.addProperty("key", key);
        s.addProperty("title", title);
        s.addProperty("type", type);
        s.addProperty("section", section);
        JsonObject value = new JsonObject();
        if (category == null) {
            value.addProperty("is_enabled", false);
        } else {
            value.addProperty("category", category);
            JsonArray supported = new JsonArray();
            for (String c : new String[]{"all", "friends", "friends_of_friends", "only_me"}) supported.add(c);
            s.add("supported_categories", supported);
        }
        s.add("value", value);
        return s;
    }

    private static JsonObject titled(String k, String v, String title) {
        JsonObject o = new JsonObject();
        o.addProperty(k, v);
        o.addProperty("title", title);
        return o;
    }
}
