/*
 * Background WorkManager job: for the current user, it skips work if the suggest service is
 * already initialized, otherwise collects allowed sticker ids from every loaded pack and uploads
 * them.
 */
package com.alsarex.kontakt.worker

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alsarex.kontakt.data.user.UserSession
import com.alsarex.kontakt.model.KSticker
import com.alsarex.kontakt.stickers.StickerPacksLoader
import com.alsarex.kontakt.stickers.StickerSuggestService

/**
 * Единоразово отправляет идентификаторы доступных стикеров текущего пользователя
 * в [StickerSuggestService], если это ещё не было сделано.
 *
 * @see CoroutineWorker
 * @see StickerSuggestService
 */
class SuggestInitWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {

        val sticsLoader = StickerPacksLoader()
        val userId = UserSession.currentUserId()
        // A user id of 0 is logged as no user set, and retry lets WorkManager run the job again
        // later instead of failing it.
        if (userId == 0) {
            Log.d("SuggestInitWorker", "User is not set")
            return Result.retry()
        }

        val suggestService = StickerSuggestService()
        // Checked before loading packs, so runs after a finished upload do no loading.
        val taskIsDone = suggestService.isInitialized(userId)

        if (taskIsDone) {
            return Result.success()
        }

        val packs = sticsLoader.loadPacks(userId)
        val stickers = mutableListOf<KSticker>()
        packs.forEach {
            stickers.addAll(it.getStickersArray())
        }

        // Only allowed stickers are sent, as string ids; for example, stickers 5 (allowed) and 7
        // (not allowed) yield ["5"].
        val stickersIdsToSend = stickers.filter { it.isAllowed }.map { it.stickerId.toString() }

        val isSuccess = suggestService.uploadStickerIds(userId, stickersIdsToSend)

        // A failed upload returns retry, so the next run starts again from the initialization
        // check.
        return if (isSuccess) Result.success() else Result.retry()
    }
}
