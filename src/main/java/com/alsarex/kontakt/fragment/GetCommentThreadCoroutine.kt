package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.fragment.TreeCommentsFragment.CommentInsertTask
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.MainComment
import api.APIManager as CommentRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

class GetCommentThreadCoroutine(private val outer: CommentInsertTask, private val comment: Comment, private val activity: Activity, private val adapter: CommentsAdapter) {

    suspend fun run(scope: CoroutineScope) {
        // The adapter is touched only after preparation finishes. If preparation throws, await
        // rethrows and the adapter stays unchanged.
        scope.async(Dispatchers.Default) {
            GetCommentTaskCoroutine(outer, comment, activity).run()
        }.await()

        adapter.setMainComment(comment)
        val adapterItems = adapter.items
        // The main comment is shown as the first item: replace it if present, otherwise insert it
        if (adapterItems.isEmpty()) {
            adapterItems.add(0, MainComment(0, comment))
            adapter.notifyItemInserted(0)
        }
        else {
            if (adapterItems.first() is MainComment) {
                adapterItems.set(0, MainComment(0, comment))
                adapter.notifyItemChanged(0)
            }
            else {
                adapterItems.add(0, MainComment(0, comment))
                adapter.notifyItemInserted(0)
            }
        }
        // The fragment is notified only once position 0 already holds the new main comment.
        val commentsFragment = outer.fragmentReference.get()
        commentsFragment?.let {
            it.onMainCommentUpdated()
        }

        // The stored callback must be a CommentRepository.ActionCallback or the cast throws. A null
        // or cleared reference skips the call.
        outer.callbackReference?.get()?.let {
            (it as CommentRepository.ActionCallback).onSuccess()
        }
    }

}
