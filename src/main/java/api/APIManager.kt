package api

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.data.RealmDatabaseManager
import app.kontakt.extensions.awaitCommand
import app.kontakt.extensions.saveTemplateCategory
import com.alsarex.kontakt.model.KTemplate
import com.alsarex.kontakt.model.TemplateCategory
import com.alsarex.kontakt.model.WatchingStatus
import com.alsarex.kontakt.vk.api.model.KontactAppMagazinesResponse
import com.alsarex.kontakt.vk.api.model.KontactGroupProfileResponse
import com.alsarex.kontakt.vk.api.model.KontactWatchingEventsResponse
import com.alsarex.kontakt.vk.api.requests.execute.VKExecuteGroupProfileInfoRequest
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.sdk.api.model.VKList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import ui.callback.Result
import java.io.IOException

object APIManager {

    suspend fun getGroupProfileInfo(
        ownerId: Int?,
        isMember: Boolean,
        offset: Int,
        count: Int,
        query: String,
        fields: Int,
        sortingBy: Int
    ): Result<KontactGroupProfileResponse> {
        // Zero is rejected the same as null. This check runs before the login check, so a missing
        // owner reports -4 even when logged out.
        if (ownerId == null || ownerId == 0) {
            val errorMessage = "Один из обязательных параметров null"
            val exception = VKApiExecutionException(-4, "getGroupProfileInfo", false, errorMessage, Bundle.EMPTY)
            return Result.Failure(exception.toString(), exception)
        }
        if (!VK.isLoggedIn()) {
            val errorMessage = "Ошибка авторизации. Вы не авторизованы."
            val exception = VKApiExecutionException(-1, "getGroupProfileInfo", false, errorMessage, Bundle.EMPTY)
            return Result.Failure(exception.toString(), exception)
        }
        val executeGroupProfileInfoRequest = VKExecuteGroupProfileInfoRequest(
            ownerId = ownerId,
            isMember = isMember,
            offset = offset,
            count = count,
            query = query,
            fields = fields,
            sortingBy = sortingBy
        )
        return try {
            val result = executeGroupProfileInfoRequest.awaitCommand()
            Result.Success(result)
        } catch (e: Exception) {
            // Exceptions that are not VKApiExecutionException keep only their toString text, and
            // the cause passed on is null.
            Result.Failure(e.toString(), e as? VKApiExecutionException)
        }
    }

    /**
     * The subclass keeps the generic argument HashMap<String, Any> at runtime so Gson can read it.
     * With Any values, Gson returns JSON numbers as Double.
     */
    internal class HashMapTypeToken : TypeToken<HashMap<String, Any>>()

    internal class TemplatesCallback(
        private val callback: VKApiCallback<VKList<KTemplate>>?,
        private val category: TemplateCategory
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            // OkHttp calls back on its own worker thread, so delivery is posted to the main looper
            // and the VK callback runs on the UI thread.
            val mainLoop = Handler(Looper.getMainLooper())
            mainLoop.post {
                deliverFailure(callback, e)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            // The body can be read only once. A null or empty body goes to deliverEmptyResponse.
            val templatesString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (templatesString != null && templatesString.isNotEmpty()) {
                try {
                    val templateArray = JSONArray(templatesString)
                    val templates = VKList<KTemplate>()
                    val arraySize = templateArray.length()
                    for (i in 0 until arraySize) {
                        // optJSONObject returns null for an element that is not an object, and
                        // that null is passed to KTemplate as is.
                        val templatesJSON = templateArray.optJSONObject(i)
                        val templateFromJSON = KTemplate(templatesJSON)
                        templates.add(templateFromJSON)
                    }
                    // An empty array still reports success with an empty list, but nothing is
                    // stored, so a previously saved copy stays untouched.
                    if (templates.isNotEmpty()) {
                        CoroutineScope(Dispatchers.Main).launch {
                            withContext(Dispatchers.IO) {
                                // The raw JSON text is stored for this category before success
                                // fires, because withContext suspends this Main coroutine until
                                // the Realm transaction returns. The list the caller gets has
                                // therefore already been written.
                                RealmDatabaseManager.runTransaction({ fetcher ->
                                    fetcher.saveTemplateCategory(category.categoryId, templateStorageKey(), templateString = templatesString)
                                }, null, null)
                            }
                            callback?.success(templates)
                        }
                    } else {
                        mainLoop.post {
                            deliverTemplates(callback, templates)
                        }
                    }
                } catch (e: JSONException) {
                    mainLoop.post {
                        deliverJsonError(callback, e)
                    }
                }
            } else {
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<VKList<KTemplate>>?, e: IOException) {
            // The IOException text is appended to the message. The JSON and empty-body paths below
            // build their messages without it.
            callback?.fail(VKApiExecutionException(-5, "getTemplatesForCategoryId", false, "Произошла ошибка" + e,
                Bundle.EMPTY))
        }

        private fun deliverTemplates(callback: VKApiCallback<VKList<KTemplate>>?, templates: VKList<KTemplate>) {
            callback?.success(templates)
        }

        private fun deliverJsonError(callback: VKApiCallback<VKList<KTemplate>>?, e: JSONException) {
            callback?.fail(VKApiExecutionException(-5, "getTemplatesForCategoryId", false, "Произошла ошибка" + e,
                Bundle.EMPTY))
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<VKList<KTemplate>>?) {
            callback?.fail(VKApiExecutionException(-5, "getTemplatesForCategoryId", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

    }

    internal class TemplateCategoriesCallback(
        private val callback: VKApiCallback<VKList<TemplateCategory>>?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val mainLoop = Handler(Looper.getMainLooper())
            mainLoop.post {
                deliverFailure(callback)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val templateCategoryString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (templateCategoryString != null && templateCategoryString.isNotEmpty()) {
                try {
                    val categoryArray = JSONArray(templateCategoryString)
                    val categories = VKList<TemplateCategory>()
                    val arraysSize = categoryArray.length()
                    for (i in 0 until arraysSize) {
                        val category = categoryArray.optJSONObject(i)
                        val categoryFromJSON = TemplateCategory(category)
                        categories.add(categoryFromJSON)
                    }
                    if (categories.isNotEmpty()) {
                        // Non-empty lists are delivered from a Main-dispatcher coroutine and empty
                        // ones through the main Handler. Both paths reach success on the main
                        // thread.
                        CoroutineScope(Dispatchers.Main).launch {
                            callback?.success(categories)
                        }
                    } else {
                        mainLoop.post {
                            deliverCategories(callback, categories)
                        }
                    }
                } catch (e: JSONException) {
                    mainLoop.post {
                        deliverJsonError(callback)
                    }
                }
            } else {
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<VKList<TemplateCategory>>?) {
            // Network errors, bad JSON and an empty body all fall back to loadCategories with the
            // same callback. This class never calls the callback's fail.
            loadCategories(callback)
        }

        private fun deliverCategories(callback: VKApiCallback<VKList<TemplateCategory>>?, categories: VKList<TemplateCategory>) {
            callback?.success(categories)
        }

        private fun deliverJsonError(callback: VKApiCallback<VKList<TemplateCategory>>?) {
            loadCategories(callback)
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<VKList<TemplateCategory>>?) {
            loadCategories(callback)
        }

    }

    internal class WatchingEventsCallback(
        private val callback: VKApiCallback<List<WatchingStatus>>?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val mainLoop = Handler(Looper.getMainLooper())
            mainLoop.post {
                deliverFailure(callback)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val watchingEventsString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (watchingEventsString != null && watchingEventsString.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(watchingEventsString)
                    val parsedResponse = KontactWatchingEventsResponse(jsonArray)
                    mainLoop.post {
                        deliverEvents(callback, parsedResponse)
                    }
                } catch (e: Exception) {
                    mainLoop.post {
                        deliverJsonError(callback)
                    }
                }
            } else {
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<List<WatchingStatus>>?) {
            callback?.fail(VKApiExecutionException(-5, "getWatchingEvents", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverEvents(callback: VKApiCallback<List<WatchingStatus>>?, parsedResponse: KontactWatchingEventsResponse) {
            callback?.success(parsedResponse.activities)
        }

        private fun deliverJsonError(callback: VKApiCallback<List<WatchingStatus>>?) {
            callback?.fail(VKApiExecutionException(-5, "getWatchingEvents", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<List<WatchingStatus>>?) {
            callback?.fail(VKApiExecutionException(-5, "getWatchingEvents", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

    }

    internal class JournalsCallback(
        private val callback: VKApiCallback<KontactAppMagazinesResponse>?
    ) : Callback {

        override fun onFailure(call: Call, e: IOException) {
            val mainLoop = Handler(Looper.getMainLooper())
            mainLoop.post {
                deliverFailure(callback)
            }
        }

        @Throws(IOException::class)
        override fun onResponse(call: Call, response: Response) {
            val journalsString = response.body?.string()
            val mainLoop = Handler(Looper.getMainLooper())
            if (journalsString != null && journalsString.isNotEmpty()) {
                try {
                    val jsonArray = JSONArray(journalsString)
                    val parsedResponse = KontactAppMagazinesResponse(jsonArray)
                    mainLoop.post {
                        deliverMagazines(callback, parsedResponse)
                    }
                } catch (e: JSONException) {
                    mainLoop.post {
                        deliverJsonError(callback)
                    }
                }
            } else {
                mainLoop.post {
                    deliverEmptyResponse(callback)
                }
            }
        }

        private fun deliverFailure(callback: VKApiCallback<KontactAppMagazinesResponse>?) {
            callback?.fail(VKApiExecutionException(-5, "getJournals", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverMagazines(callback: VKApiCallback<KontactAppMagazinesResponse>?, parsedResponse: KontactAppMagazinesResponse) {
            callback?.success(parsedResponse)
        }

        private fun deliverJsonError(callback: VKApiCallback<KontactAppMagazinesResponse>?) {
            callback?.fail(VKApiExecutionException(-5, "getJournals", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

        private fun deliverEmptyResponse(callback: VKApiCallback<KontactAppMagazinesResponse>?) {
            callback?.fail(VKApiExecutionException(-5, "getJournals", false, "Произошла ошибка",
                Bundle.EMPTY))
        }

    }

    internal class ParseAndStoreTask(
        private val json: String,
        private val listener: ActionCallback?
    ) : () -> Unit {

        /**
         * This runs on whichever thread invokes it. Parsing and setSettings happen there, and only
         * the listener calls are posted to the main thread.
         */
        override operator fun invoke() {
            val mainLoop = Handler(Looper.getMainLooper())
            try {
                val gson = Gson()
                val hashMapType = HashMapTypeToken().type
                val hashMap = gson.fromJson<HashMap<String, Any>>(json, hashMapType)
                hashMap.setSettings()
                mainLoop.post {
                    listener?.onSuccess()
                }
            } catch (e: Exception) {
                mainLoop.post {
                    // Any exception from parsing or setSettings reaches the listener as
                    // onError(null), with no detail.
                    listener?.onError(null)
                }
            }
        }
    }

}
