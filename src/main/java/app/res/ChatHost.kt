package app.res

interface ChatHost {
    fun hideBottomNavigation()

    fun showBottomNavigation()
}
