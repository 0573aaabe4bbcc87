/*
 * Sends poll requests: listing the voters for one answer, and voting or cancelling votes. Each is
 * a single asynchronous VK call whose reply goes straight to the caller's callback, with no login
 * check and no checks on the arguments.
 */
package app.vk.api

import com.alsarex.kontakt.vk.api.model.KontactVoteOrDeleteResponse
import com.alsarex.kontakt.vk.api.model.VKApiVotersResponse
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteVoteOrCancelRequest
import com.alsarex.kontakt.vk.api.requests.polls.VKPollsGetVotersRequest
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback

object PollsApi {

    /**
     * Arguments are passed through positionally in declaration order, plus a fixed profile field
     * list requested for each voter.
     */
    fun getVoters(pollId: Int, answerId: Int, ownerId: Int, isBoard: Boolean, offset: Int, count: Int, friendsOnly: Boolean, callback: VKApiCallback<VKApiVotersResponse>?) {
        VK.execute(
            VKPollsGetVotersRequest(
                pollId,
                answerId,
                ownerId,
                isBoard,
                offset,
                count,
                friendsOnly,
                "first_name,photo_400_orig,photo_id,online,online_mobile,last_seen,photo_200,photo_100,photo_max,photo_max_orig,sex,city,can_write_private_message,bdate,is_hidden_from_feed,verified"
            ),
            callback
        )
    }

    /**
     * vote picks which action the single execute request performs on answerIds for this poll.
     */
    fun voteOrCancel(vote: Boolean, pollId: Int, answerIds: ArrayList<Int>, ownerId: Int, isBoard: Boolean, callback: VKApiCallback<KontactVoteOrDeleteResponse>?) {
        // Voting and cancelling share one request and one response type, so the callback's type
        // alone does not show which action ran.
        VK.execute(
            VKExecuteVoteOrCancelRequest(
                vote,
                pollId,
                answerIds,
                ownerId,
                isBoard
            ),
            callback
        )
    }
}
