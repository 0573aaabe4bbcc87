package cache

import com.alsarex.kontakt.model.User

object AppCache {
    val apps = ArrayList<User>()

    fun setUsers(users: MutableList<User>) {
        apps.clear()
        apps.addAll(users)
    }
}
