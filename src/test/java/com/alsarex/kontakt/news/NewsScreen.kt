package com.alsarex.kontakt.news

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.alsarex.kontakt.R
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import kontakt.stubs.app.AppDriver
import kontakt.stubs.server.StubServers

/** Reaches into the news tab as a user's swipes and scrolls would. */
object NewsScreen {

    fun newsFragment(screen: Activity): Fragment =
        (screen as FragmentActivity).supportFragmentManager.fragments.first { it.javaClass.name == "app.settings.NewsFragment" }

    /** Swipes the news tab's pager to page [index] and returns that page's fragment. */
    fun openPage(screen: Activity, index: Int): Fragment {
        val news = newsFragment(screen)
        val pager = news.requireView().findViewById<ViewPager>(R.id.viewpager)!!
        pager.currentItem = index
        AppDriver.waitUntil { true }
        return (pager.adapter as androidx.fragment.app.FragmentPagerAdapter).getItem(index)
    }

    /** The texts shown inside [view] (a page of the pager, a list row). */
    fun texts(view: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return texts
    }

    /** Every text of [page]'s list, scrolling it row by row from the top. */
    fun allTexts(page: Fragment): List<String> {
        val list = list(page)
        val texts = mutableListOf<String>()
        for (i in 0 until list.adapter!!.itemCount) {
            list.scrollToPosition(i)
            AppDriver.waitUntil { true }
            texts += texts(list)
        }
        return texts
    }

    /** The row of [page]'s list that shows [text]; while none shows it, the list scrolls half its height on, as a user looks down it, and back to the top at its end. */
    fun row(page: Fragment, text: String): View? {
        val list = list(page)
        val found = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in texts(it) }
        if (found == null) if (list.canScrollVertically(1)) list.scrollBy(0, list.height / 2) else list.scrollToPosition(0)
        return found
    }

    /** Checks that [view] shows one tab strip and that it scrolls (fixed tabs cut their labels on a phone's width). */
    fun checkOneScrollableTabStrip(view: View) {
        val strips = mutableListOf<TabLayout>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TabLayout) strips += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        check(strips.size == 1 && strips[0].tabMode == TabLayout.MODE_SCROLLABLE) { "tab strips: ${strips.map { it.tabMode }}" }
    }

    fun list(page: Fragment): RecyclerView = page.requireView().findViewById<RecyclerView>(R.id.recyclerView)!!

    /** Scrolls [page]'s list to its last row. */
    fun scrollToEnd(page: Fragment) {
        val list = list(page)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppDriver.waitUntil { true }
        list.scrollBy(0, 10)
        AppDriver.waitUntil { true }
    }

    /** Pulls [page]'s list down, as the swipe gesture does. */
    fun pullToRefresh(page: Fragment) {
        val layout = page.requireView().findViewById<SwipeRefreshLayout>(R.id.refreshContainer)!!
        val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (field.get(layout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    /** Adds a post to [owner]'s wall on the server, made from the seed's post 201. */
    fun addPost(servers: StubServers, owner: Long, id: Long, date: Long, text: String): JsonObject {
        val data = servers.apiData()
        val post = data.posts.first { it.get("id").asLong == 201L }.deepCopy()
        post.addProperty("id", id); post.addProperty("owner_id", owner); post.addProperty("from_id", owner)
        post.addProperty("date", date); post.addProperty("text", text)
        data.posts.add(post)
        return post
    }
}
