/*
 * Pads a loaded comment off the main thread, then makes it the adapter's header item and notifies
 * the list. Last, it calls stopRefreshingFor and the success callback, both reached through weak
 * references.
 */
package com.alsarex.kontakt.fragment

import android.app.Activity
import com.alsarex.kontakt.adapter.CommentsAdapter
import com.alsarex.kontakt.model.Comment
import com.alsarex.kontakt.model.MainComment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Корутина загрузки одного комментария. Шаги:
 *
 * 1. [GetCommentTask] в фоне применяет `applyCommentPadding`
 * 2. `setParentComment` + вставляем или заменяем `MainComment` в начале адаптера
 * 3. Вызываем [stopRefreshingFor] для фрагмента и success-callback, если они ещё доступны
 */
internal class GetCommentCoroutine(
    private val adapter: CommentsAdapter,
    private val comment: Comment,
    private val thread: TreeCommentsFragment.GetCommentThread,
    private val activity: Activity,
) {
    suspend fun run(scope: CoroutineScope) {
        // async followed by await suspends run until padding on Dispatchers.IO finishes, so the
        // adapter only ever receives an already padded comment.
        scope.async(Dispatchers.IO) {
            GetCommentTask(comment, activity, thread).run()
        }.await()

        adapter.setParentComment(comment)
        if (adapter.items.isEmpty()) {
            adapter.items.add(0, MainComment(0, comment))
            adapter.notifyItemInserted(0)
        } else if (adapter.items.firstOrNull() is MainComment) {
            adapter.items[0] = MainComment(0, comment)
            adapter.notifyItemChanged(0)
        } else {
            adapter.items.add(0, MainComment(0, comment))
            adapter.notifyItemInserted(0)
        }
        // If the fragment or callback has already been collected, its step is skipped.
        thread.fragmentRef.get()?.let { stopRefreshingFor(it) }

        thread.callbackRef?.get()?.onSuccess()
    }
}
