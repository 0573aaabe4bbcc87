// Stand-in for the social network's polls.* API methods: the polls of ApiData, their voters per
// answer, votes added and taken back by the account.
package kontakt.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PollsMethods {
    private PollsMethods() {}

    static void register(Map<String, ApiMethod> m) {
        m.put("polls.getById", (d, p) -> {
            JsonObject poll = poll(d, p);
            count(d, poll);
            return poll;
        });
        m.put("polls.addVote", (d, p) -> {
            JsonObject poll = poll(d, p);
            Map<Long, Set<Long>> votes = votes(d, poll);
            List<String> ids = p.list("answer_ids");
            // Any number of answer ids is taken here, even for a poll that does not allow multiple
            // answers, which the real service refuses.
            for (String id : ids)
                if (!votes.containsKey(Long.parseLong(id))) throw new ApiMethod.Error(252, "Invalid answer id");
            for (String id : ids) votes.get(Long.parseLong(id)).add((long) d.me);
            count(d, poll);
            return new com.google.gson.JsonPrimitive(1);
        });
        m.put("polls.deleteVote", (d, p) -> {
            JsonObject poll = poll(d, p);
            boolean removed = false;
            for (Set<Long> users : votes(d, poll).values()) removed |= users.remove((long) d.me);
            count(d, poll);
            return new com.google.gson.JsonPrimitive(removed ? 1 : 0);
        });
        m.put("polls.getVoters", (d, p) -> {
            JsonObject poll = poll(d, p);
            Map<Long, Set<Long>> votes = votes(d, poll);
            boolean extended = p.has("fields");
            JsonArray r = new JsonArray();
            for (String id : p.list("answer_ids")) {
                Set<Long> users = votes.get(Long.parseLong(id));
                if (users == null) throw new ApiMethod.Error(252, "Invalid answer id");
                List<Long> list = new java.util.ArrayList<>(users);
                if (p.flag("friends_only")) list.removeIf(u -> !d.friends.contains(u));
                int from = Math.min(list.size(), p.i("offset", 0));
                int to = Math.min(list.size(), from + p.i("count", 100));
                JsonArray items = new JsonArray();
                for (long u : list.subList(from, to)) {
                    if (!extended) items.add(u);
                    else if (d.users.containsKey(u)) items.add(d.userView(d.users.get(u)));
                }
                JsonObject page = new JsonObject();
                page.addProperty("count", list.size());
                page.add("items", items);
                JsonObject answer = new JsonObject();
                answer.addProperty("answer_id", Long.parseLong(id));
                answer.add("users", page);
                r.add(answer);
            }
            return r;
        });
    }

    private static JsonObject poll(ApiData d, ApiMethod.Params p) throws ApiMethod.Error {
        JsonObject poll = d.poll(p.num("owner_id", d.me), p.need("poll_id"));
        if (poll == null) throw new ApiMethod.Error(251, "Invalid poll id");
        return poll;
    }

    private static Map<Long, Set<Long>> votes(ApiData d, JsonObject poll) {
        Map<Long, Set<Long>> votes = d.pollVotes.computeIfAbsent(poll.get("owner_id").getAsLong() + "_" + poll.get("id").getAsLong(), k -> new LinkedHashMap<>());
        for (JsonElement a : poll.getAsJsonArray("answers")) votes.computeIfAbsent(ApiData.id(a), k -> new LinkedHashSet<>());
        return votes;
    }

    /** Writes the poll's counts, each answer's votes and share, and the account's answers into it. */
    static void count(ApiData d, JsonObject poll) {
        Map<Long, Set<Long>> votes = votes(d, poll);
        Set<Long> voters = new LinkedHashSet<>();
        for (Set<Long> users : votes.values()) voters.addAll(users);
        JsonArray mine = new JsonArray();
        for (JsonElement e : poll.getAsJsonArray("answers")) {
            JsonObject a = e.getAsJsonObject();
            Set<Long> users = votes.get(ApiData.id(a));
            a.addProperty("votes", users.size());
            a.addProperty("rate", voters.isEmpty() ? 0 : Math.round(users.size() * 10000.0 / voters.size()) / 100.0);
            if (users.contains((long) d.me)) mine.add(ApiData.id(a));
        }
        poll.addProperty("votes", voters.size());
        poll.add("answer_ids", mine);
    }
}
