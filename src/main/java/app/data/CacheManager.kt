/*
 * Persists cached data per account in two stores: watching-friend ids and statuses go to Realm,
 * keyed by the viewed user id together with APIManager.userId, and plain id lists go to JSON files
 * under filesDir/fileName/userId. The Realm save runs in a background IO coroutine while the load
 * opens and closes its own Realm on the caller's thread, so a load started right after a save may
 * not yet see it. The file helpers share one path layout, so writeCachedIds output is what
 * readCachedIds parses back and what deleteCachedFile removes.
 */
package app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import android.content.Context
import android.util.Log
import app.kontakt.extensions.findWatchingFriendsStorage
import app.kontakt.extensions.openDefaultRealm
import app.kontakt.extensions.queryWatchingStatuses
import app.kontakt.extensions.saveWatchingFriends
import app.kontakt.extensions.saveWatchingStatus
import api.APIManager
import com.alsarex.kontakt.model.WatchingStatus
import com.google.gson.GsonBuilder
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONArray
import org.json.JSONException
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object CacheManager {

    /**
     * Context is only checked for null here; the work launches on Dispatchers.IO and returns at
     * once, and the outcome is only logged by the success or error lambda.
     */
    fun saveWatchingFriendsForUser(context: Context?, ids: List<Int>, activities: List<WatchingStatus>, userId: Int) {
        if (context == null) {
            return
        }
        CoroutineScope(Dispatchers.IO).launch {
            // Friend ids and every status are written in the one block passed to runTransaction;
            // the two lambdas after it are its success and error handlers.
            RealmDatabaseManager.runTransaction({ realm ->
                realm.saveWatchingFriends(userId, APIManager.userId, ids)
                activities.forEach { status ->
                    realm.saveWatchingStatus(userId, APIManager.userId, status)
                }
            }, {
                Log.i("CacheManager", "Saved: $userId")
            }, {
                Log.e("CacheManager", "Error: $userId")
            })
        }
    }

    /**
     * Load watching friends data from cache
     * @return friend ids and their watching statuses, or null if nothing is cached
     */
    fun loadWatchingFriends(context: Context?, userId: Int): Pair<ArrayList<Int>, ArrayList<WatchingStatus>>? {
        if (context == null) {
            return null
        }
        // The Realm opened here is closed on both return paths below.
        val realm = openDefaultRealm()
        var friendIds: ArrayList<Int>?
        var watchinStatuses = ArrayList<WatchingStatus>()

        // Ids are stored as a JSON array string, e.g. "[12,34]" becomes [12, 34]; a missing
        // record, an empty string or malformed JSON all yield null.
        friendIds = realm.findWatchingFriendsStorage(userId, APIManager.userId)?.let { watchingStorage ->
            if (!watchingStorage.ids.isNullOrEmpty()) {
                try {
                    val array = JSONArray(watchingStorage.ids)
                    val list = ArrayList<Int>()
                    for (i in 0 until array.length()) {
                        list.add(array.getInt(i))
                    }
                    list
                } catch (e: JSONException) {
                    Log.e("CacheManager", e.message ?: e.toString())
                    null
                }
            } else null
        }
        // Without ids the method returns null, even if statuses are stored for this pair.
        if (friendIds == null) {
            if (!realm.isClosed)
                realm.close()
            return null
        }
        val storage = realm.queryWatchingStatuses(userId, APIManager.userId)
        // A null query result counts as zero statuses, so a non-null pair can carry an empty
        // status list.
        for (i in 0 until (storage?.size ?: 0)) {
            storage?.get(i)?.let {
                // Each stored record is turned into a WatchingStatus here, before the Realm it
                // came from is closed.
                watchinStatuses.add(WatchingStatus(it))
            }
        }
        if (!realm.isClosed)
            realm.close()
        return Pair(friendIds, watchinStatuses)
    }

    /**
     *  Load id list from file
     *
     * */
    fun readCachedIds(context: Context?, fileName: String, userId: String): List<Int>? {
        if (context == null) {
            return null
        }
        // The cache layout is filesDir/fileName/userId: fileName names a directory and userId the
        // file inside it.
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            return null
        }
        val dialogsFile = File(file, userId)
        if (!dialogsFile.exists()) {
            return null
        }

        var ret: String? = null
        try {
            // Lines are joined without separators, which suits the single-line JSON that
            // writeCachedIds produces.
            FileInputStream(dialogsFile).use { inputStream ->
                val reader = BufferedReader(InputStreamReader(inputStream))
                val builder = StringBuilder()
                var line = reader.readLine()
                while (line != null) {
                    builder.append(line)
                    line = reader.readLine()
                }
                ret = builder.toString()
            }
        } catch (e: FileNotFoundException) {
            Log.e("CacheManager", "File not found: " + e.toString())
        } catch (e: IOException) {
            Log.e("CacheManager", "Can not read file: $e")
        }

        // Read errors leave ret null, so they end here the same way as an empty file.
        if (ret.isNullOrEmpty()) {
            return null
        }
        return try {
            // The TypeToken keeps the List<Int> element type for Gson, e.g. "[1,2,3]" parses to
            // [1, 2, 3]; any parse error returns null.
            val type = object : TypeToken<List<Int>>() {}.type
            Gson().fromJson<List<Int>>(ret, type)
        }
        catch (ex: Exception) {
            Log.e("CacheManager", ex.toString())
            null
        }

    }

    @Suppress("unused")
    @Throws(IOException::class)
    fun writeCachedIds(list: List<Int>, context: Context, fileName: String, userId: String) {

        // createNewFile can throw IOException, which reaches the caller; only errors from the
        // write below are caught and logged.
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            file.mkdirs()
        }
        val dialogsFile = File(file, userId)
        if (!dialogsFile.exists()) {
            dialogsFile.createNewFile()
        }
        val gson = GsonBuilder().create()
        val json = gson.toJson(list)
        try {
            // outputStream() opens without append, so each call replaces the file with the new
            // JSON.
            OutputStreamWriter(dialogsFile.outputStream()).use { outputStreamWriter ->
                outputStreamWriter.write(json)
            }
        } catch (e: IOException) {
            Log.e("CacheManager", "File write failed: $e")
        }

        Log.i("CacheManager", "Saved: $userId")
    }


    @Suppress("unused")
    fun deleteCachedFile(context: Context?, fileName: String, userId: String) {
        if (context == null) {
            return
        }
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            return
        }
        val fileToDelete = File(file, userId)
        if (!fileToDelete.exists()) {
            return
        }
        if (fileToDelete.delete()) {
            Log.i("CacheManager", "deleted: $userId")
        }
    }
}
