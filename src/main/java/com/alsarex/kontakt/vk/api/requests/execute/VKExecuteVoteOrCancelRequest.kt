/*
 * Builds a VK execute request whose code parameter is a VKScript program that either replaces the
 * user's vote in a poll or withdraws it. The constructor chooses one of two scripts. Both scripts
 * read the poll before changing it and read it again afterwards, so one round trip returns the
 * call result and the fresh poll. parse hands the reply to KontactVoteOrDeleteResponse.
 */
package com.alsarex.kontakt.vk.api.requests.execute

import com.alsarex.kontakt.vk.api.model.KontactVoteOrDeleteResponse
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

open class VKExecuteVoteOrCancelRequest(vote: Boolean, pollId: Int, answerIds: ArrayList<Int>, ownerId: Int, isBoard: Boolean) : VKRequest<KontactVoteOrDeleteResponse>("execute") {

    /**
     * Both scripts are built, but only one is sent. The ids are concatenated straight into the
     * script text, and isBoard becomes 1 or 0. answerIds is joined with commas inside quotes, so
     * [3, 7] becomes "3,7" and an empty list becomes "".
     */
    init {
        // VKScript: drops any existing vote, then votes for the given answers and returns the updated poll
        val voteCode = "var p = {owner_id:" + ownerId + ",poll_id:" + pollId + ",is_board:" + (if (isBoard) 1 else 0) + ",};" +
                "var poll = API.polls.getById(p);" +
                "if (poll.answer_ids.length > 0) {" +
                "API.polls.deleteVote(p + {answer_ids:poll.answer_ids});" +
                "}" +
                "var res = API.polls.addVote(p + {answer_ids:\"" + answerIds.joinToString(",") + "\"});" +
                "return {res:res,poll:API.polls.getById(p)};"
        // VKScript: removes the existing vote, if any, and returns the updated poll
        val deleteCode = "var p = {owner_id:" + ownerId + ",poll_id:" + pollId + ",is_board:" + (if (isBoard) 1 else 0) + ",};" +
                "var poll = API.polls.getById(p);" +
                "var res = 0;" +
                "if (poll.answer_ids.length > 0) {" +
                "res = API.polls.deleteVote(p + {answer_ids:poll.answer_ids});" +
                "}" +
                "return {res:res,poll:API.polls.getById(p)};"
        // When vote is false, the delete script leaves res at 0 if the user had no vote to remove.
        addParam("code", if (vote) voteCode else deleteCode)
    }

    override fun parse(r: JSONObject) = KontactVoteOrDeleteResponse(r)

}
