// Stand-in for the social network's messages.* API methods: conversations and their messages in
// ApiData; messages.send (with its photo, video, doc and voice message attachments and a sticker) and messages.edit change
// them, so later reads return the change; messages.pin and unpin set a group chat's pinned_message;
// deleteConversation empties a history; markAsRead reads a conversation; a group chat's title, members and
// photo change with their service messages, and its invite link.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class MessagesMethods {
    private MessagesMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("messages.getConversations", (d, p) -> {
            List<JsonObject> convs = new ArrayList<>();
            for (long peer : d.conversations.keySet()) {
                JsonObject c = d.conversation(peer);
                if ("unread".equals(p.str("filter")) && c.get("unread_count").getAsInt() == 0) continue;
                if (c.get("last_message_id").getAsLong() > 0) convs.add(c);
            }
            convs.sort((a, b) -> Long.compare(b.get("last_message_id").getAsLong(), a.get("last_message_id").getAsLong()));
            int unread = 0;
            for (JsonObject c : convs) if (c.get("unread_count").getAsInt() > 0) unread++;
            int from = Math.min(convs.size(), p.i("offset", 0));
            // count has no upper bound here, so a large count returns every conversation in one
            // page, while the real messages.getConversations caps count at 200.
            int to = Math.min(convs.size(), from + p.i("count", 20));
            JsonArray items = new JsonArray();
            List<JsonObject> last = new ArrayList<>();
            for (JsonObject c : convs.subList(from, to)) {
                JsonObject item = new JsonObject();
                item.add("conversation", c);
                JsonObject msg = d.message(c.get("last_message_id").getAsLong());
                item.add("last_message", msg);
                last.add(msg);
                items.add(item);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", convs.size());
            r.addProperty("unread_count", unread);
            r.add("items", items);
            if (p.flag("extended")) d.addOwners(r, withChatMembers(d, last));
            return r;
        });
        m.put("messages.getConversationsById", (d, p) -> {
            JsonArray items = new JsonArray();
            List<JsonObject> last = new ArrayList<>();
            for (long peer : p.ids("peer_ids")) {
                if (!d.conversations.containsKey(peer) && d.history(peer).isEmpty()) continue;
                JsonObject c = d.conversation(peer);
                items.add(c);
                JsonObject msg = d.message(c.get("last_message_id").getAsLong());
                if (msg != null) last.add(msg);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", items.size());
            r.add("items", items);
            if (p.flag("extended")) d.addOwners(r, withChatMembers(d, last));
            return r;
        });
        m.put("messages.getHistory", (d, p) -> {
            long peer = p.num("peer_id", p.num("user_id", 0));
            if (peer == 0) throw ApiMethod.Error.param("peer_id");
            List<JsonObject> h = new ArrayList<>(d.history(peer));
            Collections.reverse(h); // newest first
            int from = p.i("offset", 0);
            if (p.has("start_message_id") && p.num("start_message_id", 0) > 0) {
                long start = p.num("start_message_id", 0);
                int at = 0;
                while (at < h.size() && h.get(at).get("id").getAsLong() > start) at++;
                from += at;
            }
            from = Math.max(0, Math.min(h.size(), from));
            // As in getConversations, count is not capped here, while the real messages.getHistory
            // gives at most 200 messages per page.
            int to = Math.min(h.size(), from + p.i("count", 20));
            List<JsonObject> pageItems = new ArrayList<>(h.subList(from, to));
            if (p.flag("rev")) Collections.reverse(pageItems);
            JsonObject r = new JsonObject();
            r.addProperty("count", h.size());
            r.add("items", ApiData.array(pageItems));
            if (p.flag("extended")) {
                d.addOwners(r, withChatMembers(d, pageItems));
                JsonArray convs = new JsonArray();
                convs.add(d.conversation(peer));
                r.add("conversations", convs);
            }
            return r;
        });
        m.put("messages.getById", (d, p) -> {
            List<JsonObject> found = new ArrayList<>();
            for (long id : p.ids("message_ids")) {
                JsonObject msg = d.message(id);
                if (msg != null) found.add(msg);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", ApiData.array(found));
            if (p.flag("extended")) d.addOwners(r, d.messageOwners(found));
            return r;
        });
        m.put("messages.send", (d, p) -> {
            long peer = p.num("peer_id", p.num("user_id", 0));
            if (peer == 0) throw ApiMethod.Error.param("peer_id");
            if (!p.has("message") && !p.has("attachment") && !p.has("forward_messages") && !p.has("sticker_id"))
                throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
            long randomId = p.num("random_id", 0);
            if (randomId != 0)
                for (JsonObject x : d.history(peer))
                    if (x.get("random_id").getAsLong() == randomId && x.get("out").getAsInt() == 1) return x.get("id"); // a resend
            JsonObject msg = new JsonObject();
            msg.addProperty("peer_id", peer);
            msg.addProperty("from_id", d.me);
            msg.addProperty("text", p.str("message", ""));
            msg.addProperty("random_id", randomId);
            JsonArray atts = new JsonArray();
            if (p.num("sticker_id", 0) > 0) {
                JsonObject a = new JsonObject();
                a.addProperty("type", "sticker");
                a.add("sticker", d.sticker(p.num("sticker_id", 0)));
                atts.add(a);
            }
            for (String ref : p.str("attachment", "").split(",")) {
                JsonObject a = attachment(d, ref.trim());
                if (a != null) atts.add(a);
            }
            msg.add("attachments", atts);
            JsonArray fwd = new JsonArray();
            for (long id : p.ids("forward_messages")) if (d.message(id) != null) fwd.add(d.message(id).deepCopy());
            msg.add("fwd_messages", fwd);
            if (p.num("reply_to", 0) > 0 && d.message(p.num("reply_to", 0)) != null)
                msg.add("reply_message", d.message(p.num("reply_to", 0)).deepCopy());
            d.addMessage(msg);
            JsonObject conv = d.conversations.get(peer);
            if (conv == null) d.conversation(peer);
            markRead(d, peer);
            return msg.get("id");
        });
        m.put("messages.edit", (d, p) -> {
            JsonObject msg = d.message(p.need("message_id"));
            // Error 909 is given here for a missing message or one the account did not send, and
            // the message's age is never checked, while the real method's 909 is about a message
            // too old to edit.
            if (msg == null || msg.get("out").getAsInt() != 1) throw new ApiMethod.Error(909, "Can't edit this message, because it's too old");
            if (p.map.containsKey("message")) msg.addProperty("text", p.str("message"));
            msg.addProperty("update_time", ApiData.now());
            d.messagePts.put(msg.get("id").getAsLong(), ++d.pts);
            return new JsonPrimitive(1);
        });
        m.put("messages.markAsRead", (d, p) -> {
            // start_message_id and message_ids are ignored and the whole conversation is read,
            // while the real messages.markAsRead can read only up to start_message_id.
            markRead(d, p.num("peer_id", 0));
            return new JsonPrimitive(1);
        });
        m.put("messages.getLongPollServer", (d, p) -> {
            JsonObject r = new JsonObject();
            r.addProperty("key", "stub-lp-key");
            r.addProperty("server", d.imgBase.replace("https://", "").replace("/img/", "/im"));
            r.addProperty("ts", d.pts);
            if (p.flag("need_pts")) r.addProperty("pts", d.pts);
            return r;
        });
        m.put("messages.getLongPollHistory", (d, p) -> {
            long since = p.num("pts", d.pts);
            List<JsonObject> changed = new ArrayList<>();
            JsonArray history = new JsonArray();
            for (JsonObject x : d.messages) {
                if (d.messagePts.get(x.get("id").getAsLong()) <= since) continue;
                changed.add(x);
                JsonArray ev = new JsonArray();
                ev.add(x.has("update_time") ? 5 : 4);
                ev.add(x.get("id"));
                ev.add(x.get("out").getAsInt() == 1 ? 2 : 1);
                ev.add(x.get("peer_id"));
                history.add(ev);
            }
            JsonObject msgs = new JsonObject();
            msgs.addProperty("count", changed.size());
            msgs.add("items", ApiData.array(changed));
            JsonObject r = new JsonObject();
            r.add("history", history);
            r.add("messages", msgs);
            d.addOwners(r, d.messageOwners(changed));
            JsonArray convs = new JsonArray();
            for (JsonObject x : changed) convs.add(d.conversation(x.get("peer_id").getAsLong()));
            r.add("conversations", convs);
            r.addProperty("new_pts", d.pts);
            // more is always 0 and every changed message comes back at once, since events_limit
            // and msgs_limit are ignored; the real messages.getLongPollHistory sets more to 1 when
            // it had to cut the list.
            r.addProperty("more", 0);
            return r;
        });
        registerChatActions(m);
        registerGroupChats(m);
        registerSearch(m);
        m.put("messages.getHistoryAttachments", (d, p) -> {
            long peer = p.need("peer_id");
            String type = p.str("media_type", "photo");
            JsonArray all = new JsonArray();
            List<JsonObject> h = new ArrayList<>(d.history(peer));
            Collections.reverse(h); // newest first
            for (JsonObject x : h)
                for (com.google.gson.JsonElement a : x.getAsJsonArray("attachments")) {
                    if (!type.equals(a.getAsJsonObject().get("type").getAsString())) continue;
                    JsonObject item = new JsonObject();
                    item.add("message_id", x.get("id"));
                    item.add("from_id", x.get("from_id"));
                    item.add("date", x.get("date"));
                    item.add("attachment", a);
                    all.add(item);
                }
            // start_from is read as a plain index here, and next_from is the index where this page
            // stopped, so passing it back gives the next page; the real method's next_from is an
            // opaque cursor string.
            int from = Math.min(all.size(), p.i("start_from", 0));
            int to = Math.min(all.size(), from + p.i("count", 30));
            JsonArray items = new JsonArray();
            for (int i = from; i < to; i++) items.add(all.get(i));
            JsonObject r = new JsonObject();
            r.add("items", items);
            r.addProperty("next_from", Integer.toString(to));
            return r;
        });
    }

    /**
     * messages.search: the messages whose text holds q (any case), in one conversation with peer_id,
     * newest first, with their conversations; messages.searchConversations: the conversations whose
     * peer's name or chat title holds q.
     */
    static void registerSearch(Map<String, ApiMethod> m) {
        m.put("messages.search", (d, p) -> {
            String q = p.str("q", "").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject x : d.messages) {
                if (p.has("peer_id") && x.get("peer_id").getAsLong() != p.num("peer_id", 0)) continue;
                if (x.get("text").getAsString().toLowerCase().contains(q)) found.add(x);
            }
            Collections.reverse(found); // newest first
            int from = Math.min(found.size(), p.i("offset", 0));
            List<JsonObject> page = found.subList(from, Math.min(found.size(), from + p.i("count", 20)));
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", ApiData.array(page));
            if (p.flag("extended")) {
                d.addOwners(r, withChatMembers(d, page));
                JsonArray convs = new JsonArray();
                List<Long> peers = new ArrayList<>();
                for (JsonObject x : page) if (!peers.contains(x.get("peer_id").getAsLong())) peers.add(x.get("peer_id").getAsLong());
                for (long peer : peers) convs.add(d.conversation(peer));
                r.add("conversations", convs);
            }
            return r;
        });
        m.put("messages.searchConversations", (d, p) -> {
            String q = p.str("q", "").toLowerCase();
            List<JsonObject> found = new ArrayList<>();
            List<Long> owners = new ArrayList<>();
            for (long peer : d.conversations.keySet()) {
                JsonObject c = d.conversation(peer);
                String name;
                if (c.has("chat_settings")) name = c.getAsJsonObject("chat_settings").get("title").getAsString();
                else if (d.users.containsKey(peer)) name = d.users.get(peer).get("first_name").getAsString() + " " + d.users.get(peer).get("last_name").getAsString();
                else if (d.groups.containsKey(-peer)) name = d.groups.get(-peer).get("name").getAsString();
                else continue;
                if (!name.toLowerCase().contains(q)) continue;
                found.add(c);
                owners.add(peer);
            }
            found = found.subList(0, Math.min(found.size(), p.i("count", 20)));
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", ApiData.array(found));
            if (p.flag("extended")) d.addOwners(r, owners);
            return r;
        });
    }

    /**
     * Group chats (peer 2000000000 + chat_id): messages.getChat shows one with its members;
     * messages.editChat renames it; messages.removeChatUser takes a member out (the account
     * itself leaves it).
     */
    static void registerGroupChats(Map<String, ApiMethod> m) {
        m.put("messages.createChat", (d, p) -> {
            long chatId = 1;
            while (d.conversations.containsKey(2000000000L + chatId)) chatId++;
            long peer = 2000000000L + chatId;
            d.conversation(peer);
            JsonObject settings = new JsonObject();
            settings.addProperty("title", p.str("title", ""));
            settings.addProperty("owner_id", d.me);
            settings.addProperty("state", "in");
            JsonArray active = new JsonArray();
            active.add(d.me);
            for (long id : p.ids("user_ids")) if (id != d.me) active.add(id);
            settings.add("active_ids", active);
            settings.addProperty("members_count", active.size());
            settings.add("admin_ids", new JsonArray());
            settings.addProperty("is_group_channel", false);
            d.conversations.get(peer).add("chat_settings", settings);
            // the chat opens with the service message of its creation
            chatAction(d, peer, "chat_create", 0, p.str("title", ""));
            return new JsonPrimitive(chatId);
        });
        m.put("messages.getChat", (d, p) -> {
            JsonObject settings = chatSettings(d, p.need("chat_id"));
            JsonObject chat = new JsonObject();
            chat.addProperty("id", p.num("chat_id", 0));
            chat.addProperty("type", "chat");
            chat.add("title", settings.get("title"));
            chat.add("admin_id", settings.get("owner_id"));
            chat.addProperty("members_count", settings.getAsJsonArray("active_ids").size());
            JsonObject photo = settings.getAsJsonObject("photo");
            if (photo != null) for (String k : photo.keySet()) chat.add(k, photo.get(k));
            chat.addProperty("left", "left".equals(settings.get("state").getAsString()) ? 1 : 0);
            JsonArray users = new JsonArray();
            for (com.google.gson.JsonElement id : settings.getAsJsonArray("active_ids")) {
                JsonObject u = d.users.get(id.getAsLong());
                if (u == null) continue;
                JsonObject v = d.userView(u);
                v.add("invited_by", settings.get("owner_id"));
                users.add(v);
            }
            chat.add("users", users);
            // the chat's own push settings, as account.setSilenceMode last set them
            for (com.google.gson.JsonElement c : SettingsMethods.pushSettings(d).getAsJsonObject("conversations").getAsJsonArray("items"))
                if (c.getAsJsonObject().get("peer_id").getAsLong() == 2000000000L + p.num("chat_id", 0)) chat.add("push_settings", c);
            return chat;
        });
        m.put("messages.editChat", (d, p) -> {
            chatSettings(d, p.need("chat_id")).addProperty("title", p.str("title", ""));
            chatAction(d, 2000000000L + p.need("chat_id"), "chat_title_update", 0, p.str("title", ""));
            return new JsonPrimitive(1);
        });
        m.put("messages.addChatUser", (d, p) -> {
            long chatId = p.need("chat_id"), user = p.need("user_id");
            JsonObject settings = chatSettings(d, chatId);
            JsonArray active = settings.getAsJsonArray("active_ids");
            if (!d.users.containsKey(user)) throw new ApiMethod.Error(113, "Invalid user id");
            if (active.contains(new JsonPrimitive(user))) throw new ApiMethod.Error(15, "Access denied: user already in the chat");
            active.add(user);
            settings.addProperty("members_count", active.size());
            chatAction(d, 2000000000L + chatId, "chat_invite_user", user, null);
            return new JsonPrimitive(1);
        });
        m.put("messages.getInviteLink", (d, p) -> {
            long peer = p.need("peer_id");
            chatSettings(d, peer - 2000000000L);
            // a new link replaces the old one on reset, and the old one stops working
            if (p.flag("reset") || !d.inviteLinks.containsKey(peer))
                d.inviteLinks.put(peer, "https://vk.me/join/" + Integer.toHexString(java.util.Objects.hash(peer, System.nanoTime())));
            JsonObject r = new JsonObject();
            r.addProperty("link", d.inviteLinks.get(peer));
            return r;
        });
        m.put("messages.joinChatByInviteLink", (d, p) -> {
            String link = p.str("link", "");
            for (Map.Entry<Long, String> e : d.inviteLinks.entrySet())
                if (link.equals(e.getValue())) {
                    JsonArray active = chatSettings(d, e.getKey() - 2000000000L).getAsJsonArray("active_ids");
                    if (!active.contains(new JsonPrimitive(d.me))) active.add(d.me);
                    chatSettings(d, e.getKey() - 2000000000L).addProperty("members_count", active.size());
                    chatSettings(d, e.getKey() - 2000000000L).addProperty("state", "in");
                    JsonObject r = new JsonObject();
                    r.addProperty("chat_id", e.getKey() - 2000000000L);
                    return r;
                }
            throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: link is invalid");
        });
        m.put("messages.deleteChatPhoto", (d, p) -> {
            JsonObject settings = chatSettings(d, p.need("chat_id"));
            settings.remove("photo");
            return chatPhotoAnswer(d, p.need("chat_id"), chatAction(d, 2000000000L + p.need("chat_id"), "chat_photo_remove", 0, null));
        });
        m.put("messages.setChatPhoto", (d, p) -> {
            // file is what the chat photo upload server answered: the upload's key and the chat's id
            String[] file = p.str("file", "").split(":");
            ApiData.Upload upload = d.uploads.get(file[0]);
            if (upload == null || file.length < 2 || !upload.kind.equals("chat_photo")) throw ApiMethod.Error.param("file");
            long chatId = Long.parseLong(file[1]);
            JsonObject photo = new JsonObject();
            for (String k : new String[]{"photo_50", "photo_100", "photo_200"}) photo.addProperty(k, upload.url);
            chatSettings(d, chatId).add("photo", photo);
            return chatPhotoAnswer(d, chatId, chatAction(d, 2000000000L + chatId, "chat_photo_update", 0, null));
        });
        m.put("messages.removeChatUser", (d, p) -> {
            JsonObject settings = chatSettings(d, p.need("chat_id"));
            long user = p.num("user_id", p.num("member_id", 0));
            JsonArray active = settings.getAsJsonArray("active_ids");
            if (!active.remove(new JsonPrimitive(user))) throw new ApiMethod.Error(935, "User not found in chat");
            settings.addProperty("members_count", active.size());
            if (user == d.me) settings.addProperty("state", "left");
            chatAction(d, 2000000000L + p.need("chat_id"), "chat_kick_user", user, null);
            return new JsonPrimitive(1);
        });
    }

    /**
     * The service message of a change to the chat (its type, the member it names, the title it gives), by
     * the account; its id. Like the account's other messages, the long poll brings it to the account's clients.
     */
    private static long chatAction(ApiData d, long peer, String type, long member, String text) {
        JsonObject msg = new JsonObject();
        msg.addProperty("peer_id", peer);
        msg.addProperty("from_id", d.me);
        JsonObject action = new JsonObject();
        action.addProperty("type", type);
        if (member != 0) action.addProperty("member_id", member);
        if (text != null) action.addProperty("text", text);
        msg.add("action", action);
        return d.addMessage(msg).get("id").getAsLong();
    }

    /** What messages.setChatPhoto and deleteChatPhoto answer: the service message's id and the chat. */
    private static JsonObject chatPhotoAnswer(ApiData d, long chatId, long messageId) throws ApiMethod.Error {
        JsonObject settings = chatSettings(d, chatId);
        JsonObject chat = new JsonObject();
        chat.addProperty("id", chatId);
        chat.addProperty("type", "chat");
        chat.add("title", settings.get("title"));
        chat.add("admin_id", settings.get("owner_id"));
        chat.add("users", settings.get("active_ids"));
        if (settings.has("photo")) for (String k : settings.getAsJsonObject("photo").keySet()) chat.add(k, settings.getAsJsonObject("photo").get(k));
        JsonObject r = new JsonObject();
        r.addProperty("message_id", messageId);
        r.add("chat", chat);
        return r;
    }

    private static JsonObject chatSettings(ApiData d, long chatId) throws ApiMethod.Error {
        JsonObject c = d.conversations.get(2000000000L + chatId);
        if (c == null || !c.has("chat_settings")) throw new ApiMethod.Error(927, "Chat does not exist");
        return c.getAsJsonObject("chat_settings");
    }

    /**
     * The chat screen's message actions: messages.delete takes messages out of their history (and
     * keeps them among the spam with spam=1); messages.markAsImportant sets their important flag and
     * answers the ids it changed; messages.getImportantMessages lists the flagged ones, newest first.
     */
    static void registerChatActions(Map<String, ApiMethod> m) {
        m.put("messages.delete", (d, p) -> {
            JsonObject r = new JsonObject();
            for (long id : p.ids("message_ids")) {
                JsonObject msg = d.message(id);
                r.addProperty(Long.toString(id), msg != null ? 1 : 0);
                if (msg != null) d.messages.remove(msg);
                if (msg != null && p.flag("spam")) d.spam.add(msg);
                if (msg != null) d.deleted.add(msg);
            }
            return r;
        });
        m.put("messages.restore", (d, p) -> {
            long id = p.need("message_id");
            JsonObject msg = null;
            for (JsonObject x : d.deleted) if (x.get("id").getAsLong() == id) msg = x;
            if (msg == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: message_id");
            d.deleted.remove(msg);
            int at = 0;
            while (at < d.messages.size() && d.messages.get(at).get("id").getAsLong() < id) at++;
            d.messages.add(at, msg);
            return new JsonPrimitive(1);
        });
        m.put("messages.deleteConversation", (d, p) -> {
            // the whole history with the peer goes; the conversation leaves the list with it
            long peer = p.num("peer_id", p.num("user_id", 0));
            if (peer == 0) throw ApiMethod.Error.param("peer_id");
            long last = 0;
            for (JsonObject x : d.history(peer)) {
                last = Math.max(last, x.get("id").getAsLong());
                d.messages.remove(x);
            }
            JsonObject r = new JsonObject();
            r.addProperty("last_deleted_id", last);
            return r;
        });
        m.put("messages.pin", (d, p) -> {
            long peer = p.need("peer_id");
            JsonObject msg = d.message(p.need("message_id"));
            if (msg == null || msg.get("peer_id").getAsLong() != peer) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: message_id");
            JsonObject settings = chatSettings(d, peer - 2000000000L);
            JsonObject pinned = msg.deepCopy();
            pinned.remove("out");
            pinned.remove("important");
            pinned.remove("random_id");
            settings.add("pinned_message", pinned);
            return pinned;
        });
        m.put("messages.unpin", (d, p) -> {
            JsonObject settings = chatSettings(d, p.need("peer_id") - 2000000000L);
            if (settings.remove("pinned_message") == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: peer_id");
            return new JsonPrimitive(1);
        });
        m.put("messages.getImportantMessages", (d, p) -> {
            List<JsonObject> marked = new ArrayList<>();
            for (JsonObject x : d.messages) if (x.get("important").getAsBoolean()) marked.add(x);
            Collections.reverse(marked); // newest first
            int from = Math.min(marked.size(), p.i("offset", 0));
            List<JsonObject> page = marked.subList(from, Math.min(marked.size(), from + p.i("count", 20)));
            JsonObject msgs = new JsonObject();
            msgs.addProperty("count", marked.size());
            msgs.add("items", ApiData.array(page));
            JsonObject r = new JsonObject();
            r.add("messages", msgs);
            if (p.flag("extended")) d.addOwners(r, d.messageOwners(page));
            return r;
        });
        m.put("messages.markAsImportant", (d, p) -> {
            JsonArray changed = new JsonArray();
            for (long id : p.ids("message_ids")) {
                JsonObject msg = d.message(id);
                if (msg == null) continue;
                msg.addProperty("important", p.flag("important"));
                changed.add(id);
            }
            return changed;
        });
    }

    /** The attachment that a messages.send "attachment" entry (photo<owner>_<id>, video<owner>_<id>, doc<owner>_<id>[_key]) names, or null. */
    private static JsonObject attachment(ApiData d, String ref) {
        java.util.regex.Matcher am = java.util.regex.Pattern.compile("(photo|video|doc)(-?\\d+)_(\\d+)(_\\w+)?").matcher(ref);
        if (!am.matches()) return null;
        long owner = Long.parseLong(am.group(2)), id = Long.parseLong(am.group(3));
        JsonObject a = new JsonObject();
        if (!am.group(1).equals("doc")) {
            JsonObject item = am.group(1).equals("photo") ? d.photo(owner, id) : ItemComments.find(d.videos, owner, id);
            if (item == null) return null;
            a.addProperty("type", am.group(1));
            a.add(am.group(1), item.deepCopy());
            return a;
        }
        for (JsonObject x : d.docs)
            if (x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id) {
                a.addProperty("type", "doc");
                a.add("doc", x.deepCopy());
                return a;
            }
        for (JsonObject x : d.audioMessages)
            if (x.get("owner_id").getAsLong() == owner && x.get("id").getAsLong() == id) {
                a.addProperty("type", "audio_message");
                a.add("audio_message", x.deepCopy());
                return a;
            }
        return null;
    }

    private static void markRead(ApiData d, long peer) {
        if (d.conversations.containsKey(peer)) d.readByAccount(peer);
    }

    private static List<Long> withChatMembers(ApiData d, List<JsonObject> msgs) {
        List<Long> ids = d.messageOwners(msgs);
        for (JsonObject x : msgs) {
            JsonObject c = d.conversations.get(x.get("peer_id").getAsLong());
            if (c != null && c.has("chat_settings")) for (com.google.gson.JsonElement e : c.getAsJsonObject("chat_settings").getAsJsonArray("active_ids")) ids.add(e.getAsLong());
        }
        return ids;
    }
}
