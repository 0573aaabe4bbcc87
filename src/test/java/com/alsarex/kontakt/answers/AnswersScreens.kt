package com.alsarex.kontakt.answers

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import androidx.recyclerview.widget.RecyclerView
import app.settings.AnswersFragment
import com.alsarex.kontakt.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import kontakt.stubs.app.AppDriver
import org.robolectric.shadows.ShadowPopupMenu

/** Reaches the answers tab's pages as a user's taps would. */
object AnswersScreens {

    /** Selects the answers tab, then its page [index] (0 answers, 1 comments, 2 watching). */
    fun openPage(screen: Activity, index: Int): Fragment {
        screen.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.navigation_answers
        check(AppDriver.waitUntil { answers(screen)?.view?.findViewById<TabLayout>(R.id.tabs)?.getTabAt(index) != null })
        answers(screen)!!.requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(index)!!.select()
        AppDriver.waitUntil { true }
        return answers(screen)!!.childFragmentManager.fragments.first { it.isVisible && it.userVisibleHint }
    }

    private fun answers(screen: Activity): Fragment? =
        (screen as FragmentActivity).supportFragmentManager.fragments.firstOrNull { it is AnswersFragment && it.isVisible }

    /** The texts shown inside [view]. */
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

    /** The text view inside [view] that shows [text]. */
    fun textView(view: View, text: String): TextView? {
        if (!view.isShown) return null
        if (view is TextView && view.text?.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) textView(view.getChildAt(i), text)?.let { return it }
        return null
    }

    fun list(page: Fragment): RecyclerView = page.requireView().findViewById(R.id.recyclerView)

    /** Scrolls [page]'s list to its last row, as a fling to the end does. */
    fun scrollToEnd(page: Fragment) {
        val list = list(page)
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        AppDriver.waitUntil { true }
        list.scrollBy(0, 10)
        AppDriver.waitUntil { true }
    }
}

/** The pages of a screen whose tabs switch a view pager (bookmarks, liked, search). */
object TabScreens {

    /** Swipes [screen]'s pager to page [index] and returns that page's fragment. */
    fun openPage(screen: Activity, index: Int): Fragment {
        check(AppDriver.waitUntil { screen.findViewById<ViewPager>(R.id.viewpager)?.adapter != null })
        val pager = screen.findViewById<ViewPager>(R.id.viewpager)
        pager.currentItem = index
        AppDriver.waitUntil { true }
        return (pager.adapter as FragmentPagerAdapter).getItem(index)
    }

    /** The row of [page]'s list that shows [text]. */
    fun row(page: Fragment, text: String): View? {
        val list = AnswersScreens.list(page)
        return (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { text in AnswersScreens.texts(it) }
    }

    /** Taps the item [id] of the popup menu that the app showed last. */
    fun pickFromPopup(id: Int) {
        check(AppDriver.waitUntil { ShadowPopupMenu.getLatestPopupMenu() != null })
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
        AppDriver.waitUntil { true }
    }
}
