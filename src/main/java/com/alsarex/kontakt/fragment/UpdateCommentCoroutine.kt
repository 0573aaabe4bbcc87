package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Замена / вставка обновлённого комментария в адаптере.
 *
 * Шаги: UpdateCommentTask в фоне, затем поиск по ссылке или id в адаптере →
 * замена или добавление в конец, плюс `scrollToEnd` у фрагмента, если он есть.
 */
internal class UpdateCommentCoroutine(
    private val adapter: CommentsAdapter,
    private val comment: Comment,
    private val thread: TreeCommentsFragment.UpdateCommentThread,
    private val newComment: Comment,
    private val fragment: TreeCommentsFragment?,
    private val activity: Activity,
) {
    suspend fun run(scope: CoroutineScope) {
        scope.async(Dispatchers.IO) {
            UpdateCommentTask(newComment, activity, thread).run()
        }.await()

        // A comment matches by identity with the old object or by thread.commentId, so a reloaded
        // copy is found too, and the first match wins.
        val id = adapter.items.indexOfFirst { item ->
            item is Comment && (comment === item || item.id == thread.commentId)
        }
        // With no match, the new comment is appended. For example, if size becomes 5 after add,
        // position 4 is notified.
        if (id >= 0) {
            adapter.items[id] = newComment
            adapter.notifyItemChanged(id)
        } else {
            adapter.items.add(newComment)
            adapter.notifyItemInserted(adapter.items.size - 1)
        }
        fragment?.scrollToEnd()
    }
}
