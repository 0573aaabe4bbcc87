// Stand-in for the social network's groups.* API methods that the friends/groups tab and the
// profile screens call: a user's communities (the account's by its role in them) and community details; the community screen's
// join and leave (which also accept and decline an invitation, as from its notification); its
// members, and for its admins the join requests, bans and invited users; the account's invitations; searching
// communities by name.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class GroupsMethods {
    private GroupsMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("groups.get", (d, p) -> {
            long uid = p.num("user_id", d.me);
            List<Long> ids = new ArrayList<>(d.groupsOf(uid));
            // admin_level 3 is an admin, 2 an editor, 1 a moderator; each filter takes that role and those above it
            List<String> filter = p.list("filter");
            // Only the role filters act here; the real method's filters by community kind, such as
            // groups, publics and events, are ignored, and every community is kept.
            int level = filter.contains("moder") ? 1 : filter.contains("editor") ? 2 : filter.contains("admin") ? 3 : 0;
            if (level > 0) ids.removeIf(id -> uid != d.me || d.groups.get(id).get("admin_level").getAsInt() < level);
            int from = Math.min(ids.size(), p.i("offset", 0));
            int to = Math.min(ids.size(), from + p.i("count", 1000));
            JsonArray items = new JsonArray();
            for (long id : ids.subList(from, to)) {
                if (p.flag("extended")) items.add(d.groupView(d.groups.get(id)));
                else items.add(id);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", ids.size());
            r.add("items", items);
            return r;
        });
        m.put("groups.getById", (d, p) -> {
            List<String> ids = p.has("group_ids") ? p.list("group_ids") : p.list("group_id");
            if (ids.isEmpty()) throw ApiMethod.Error.param("group_ids");
            JsonArray r = new JsonArray();
            for (String s : ids) {
                JsonObject g = null;
                for (JsonObject x : d.groups.values())
                    if (x.get("id").getAsString().equals(s.replace("-", "")) || s.equals(ApiData.str(x, "screen_name"))) g = x;
                if (g == null) throw new ApiMethod.Error(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
                r.add(d.groupView(g));
            }
            return r;
        });
        m.put("groups.join", (d, p) -> {
            // joining accepts the community's invitation, if there is one
            long id = group(d, p).get("id").getAsLong();
            d.groupInvites.removeIf(i -> i.get("group_id").getAsLong() == id);
            // The account becomes a member at once, whatever the community's type, whereas on the
            // real API joining a closed community only sends a join request.
            d.myGroups.add(id);
            return new JsonPrimitive(1);
        });
        m.put("groups.leave", (d, p) -> {
            // leaving a community that the account is invited to declines the invitation
            long id = group(d, p).get("id").getAsLong();
            boolean invited = d.groupInvites.removeIf(i -> i.get("group_id").getAsLong() == id);
            if (!d.myGroups.remove(id) && !invited)
                throw new ApiMethod.Error(15, "Access denied: you are not a member of this community");
            return new JsonPrimitive(1);
        });
        m.put("groups.getMembers", (d, p) -> FriendsMethods.page(d, members(d, group(d, p)), p, p.has("fields")));
        m.put("groups.getRequests", (d, p) -> FriendsMethods.page(d, managed(d, p, d.groupRequests), p, true));
        m.put("groups.getInvitedUsers", (d, p) -> FriendsMethods.page(d, managed(d, p, d.groupInvited), p, true));
        m.put("groups.approveRequest", (d, p) -> {
            long id = group(d, p).get("id").getAsLong(), user = p.need("user_id");
            if (!managed(d, p, d.groupRequests).remove(user)) throw new ApiMethod.Error(15, "Access denied: no request from this user");
            d.groupMembers.computeIfAbsent(id, k -> new LinkedHashSet<>()).add(user);
            return new JsonPrimitive(1);
        });
        m.put("groups.removeUser", (d, p) -> {
            long user = p.need("user_id");
            boolean request = managed(d, p, d.groupRequests).remove(user);
            if (!d.groupMembers.computeIfAbsent(group(d, p).get("id").getAsLong(), k -> new LinkedHashSet<>()).remove(user) && !request)
                throw new ApiMethod.Error(15, "Access denied: the user is not a member");
            return new JsonPrimitive(1);
        });
        m.put("groups.getBanned", (d, p) -> {
            List<JsonObject> bans = bans(d, p);
            JsonArray items = new JsonArray();
            for (JsonObject b : bans.subList(Math.min(bans.size(), p.i("offset", 0)), Math.min(bans.size(), p.i("offset", 0) + p.i("count", 20)))) {
                long owner = b.get("owner_id").getAsLong();
                JsonObject item = new JsonObject();
                item.addProperty("type", owner > 0 ? "profile" : "group");
                item.add(owner > 0 ? "profile" : "group", owner > 0 ? d.userView(d.users.get(owner)) : d.groupView(d.groups.get(-owner)));
                item.add("ban_info", b);
                items.add(item);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", bans.size());
            r.add("items", items);
            return r;
        });
        m.put("groups.ban", (d, p) -> {
            long owner = p.need("owner_id");
            if (owner > 0 ? !d.users.containsKey(owner) : !d.groups.containsKey(-owner)) throw ApiMethod.Error.param("owner_id");
            List<JsonObject> bans = bans(d, p);
            bans.removeIf(b -> b.get("owner_id").getAsLong() == owner);
            JsonObject b = new JsonObject();
            b.addProperty("owner_id", owner);
            b.addProperty("reason", p.i("reason", 0));
            b.addProperty("comment", p.str("comment", ""));
            b.addProperty("comment_visible", p.i("comment_visible", 0));
            b.addProperty("end_date", p.num("end_date", 0));
            b.addProperty("date", ApiData.now());
            b.addProperty("admin_id", d.me);
            bans.add(b);
            d.groupMembers.getOrDefault(group(d, p).get("id").getAsLong(), new LinkedHashSet<>()).remove(owner);
            return new JsonPrimitive(1);
        });
        m.put("groups.unban", (d, p) -> {
            long owner = p.need("owner_id");
            if (!bans(d, p).removeIf(b -> b.get("owner_id").getAsLong() == owner)) throw new ApiMethod.Error(15, "Access denied: the user is not banned");
            return new JsonPrimitive(1);
        });
        m.put("groups.search", (d, p) -> {
            String q = p.str("q", "").toLowerCase();
            if (q.isEmpty()) throw ApiMethod.Error.param("q");
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject g : d.groups.values())
                if (ApiData.str(g, "name").toLowerCase().contains(q) && (!p.has("type") || p.str("type").equals(ApiData.str(g, "type")))) found.add(g);
            JsonArray items = new JsonArray();
            for (JsonObject g : found.subList(Math.min(found.size(), p.i("offset", 0)), Math.min(found.size(), p.i("offset", 0) + p.i("count", 20))))
                items.add(d.groupView(g));
            JsonObject r = new JsonObject();
            r.addProperty("count", found.size());
            r.add("items", items);
            return r;
        });
        m.put("groups.getInvites", (d, p) -> {
            JsonArray items = new JsonArray();
            int offset = p.i("offset", 0);
            for (JsonObject i : d.groupInvites.subList(Math.min(offset, d.groupInvites.size()), Math.min(d.groupInvites.size(), offset + p.i("count", 20)))) {
                JsonObject g = d.groupView(d.groups.get(i.get("group_id").getAsLong()));
                g.add("invited_by", i.get("invited_by"));
                items.add(g);
            }
            JsonObject r = new JsonObject();
            r.addProperty("count", d.groupInvites.size());
            r.add("items", items);
            if (p.flag("extended")) d.addOwners(r, d.groupInvites.stream().map(i -> i.get("invited_by").getAsLong()).toList());
            return r;
        });
    }

    /** The seeded members and, if a member, the account. */
    static Set<Long> members(ApiData d, JsonObject g) {
        long id = g.get("id").getAsLong();
        Set<Long> r = new LinkedHashSet<>();
        if (d.myGroups.contains(id)) r.add((long) d.me);
        r.addAll(d.groupMembers.getOrDefault(id, Set.of()));
        return r;
    }

    /** A list that only the community's admins see (error 15 for others), by community id. */
    static Set<Long> managed(ApiData d, ApiMethod.Params p, Map<Long, Set<Long>> lists) throws ApiMethod.Error {
        JsonObject g = group(d, p);
        if (g.get("is_admin").getAsInt() == 0) throw new ApiMethod.Error(15, "Access denied: you are not an admin of this community");
        return lists.computeIfAbsent(g.get("id").getAsLong(), k -> new LinkedHashSet<>());
    }

    static List<JsonObject> bans(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        managed(d, p, d.groupRequests);
        return d.groupBans.computeIfAbsent(group(d, p).get("id").getAsLong(), k -> new ArrayList<>());
    }

    /** The community that group_id names; error 125 for one that the data lacks. */
    static JsonObject group(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        JsonObject g = d.groups.get(Math.abs(p.need("group_id")));
        if (g == null) throw new ApiMethod.Error(125, "Invalid group id");
        return g;
    }
}
