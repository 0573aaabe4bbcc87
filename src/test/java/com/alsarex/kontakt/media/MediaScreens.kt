package com.alsarex.kontakt.media

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.NavigationAdapter
import com.google.android.material.tabs.TabLayout
import kontakt.stubs.app.AppDriver
import kontakt.stubs.app.AppStart
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog

/** Reaching the media screens as a user does: the drawer's menu rows, a list's rows. */
object MediaScreens {

    /** Clicks the drawer row titled [title] (scrolled into view) and returns the activity it starts. */
    fun fromDrawer(main: Activity, title: String): Activity {
        val list = main.findViewById<RecyclerView>(R.id.navigationRecyclerView)
        val items = (list.adapter as NavigationAdapter).items
        val position = items.indexOfFirst { it is NavigationAdapter.MenuItem && it.name == title }
        clickRow(list, position)
        return AppStart.follow(main)
    }

    /** Picks the first item (a photo, or the clip of PhotoUploadTest.VideoGallery) on the device page of the attachment picker that [attachButton] opens, and closes the picker. */
    fun pickFirstDeviceItem(attachButton: View) {
        attachButton.performClick()
        lateinit var picker: Dialog
        assertTrue(AppDriver.waitUntil { ShadowDialog.getLatestDialog()?.also { picker = it }?.findViewById<TabLayout>(R.id.add_content_tabs)?.tabCount == 5 })
        picker.findViewById<TabLayout>(R.id.add_content_tabs).getTabAt(3)!!.select()
        fun lists(v: View): List<RecyclerView> = (if (v is RecyclerView && v.isShown) listOf(v) else emptyList()) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { lists(g.getChildAt(it)) } } ?: emptyList())
        lateinit var photo: View
        assertTrue(AppDriver.waitUntil {
            lists(picker.window!!.decorView).firstOrNull { it.adapter?.itemCount == 2 && it.childCount == 2 }?.also { photo = it.getChildAt(0) } != null
        })
        photo.performClick()
        picker.dismiss()
        AppDriver.waitUntil { true }
    }

    /** The texts shown inside [root]. */
    fun texts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is android.widget.TextView && !v.text.isNullOrBlank()) texts += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return texts
    }

    /** Clicks the item titled [title] of the popup menu shown last (AndroidX's popup menu draws its list in a window of its own). */
    fun clickPopupItem(title: String) {
        fun lists(v: View): List<android.widget.ListView> = when (v) {
            is android.widget.ListView -> listOf(v)
            is android.view.ViewGroup -> (0 until v.childCount).flatMap { lists(v.getChildAt(it)) }
            else -> emptyList()
        }
        val global = Class.forName("android.view.WindowManagerGlobal")
        val windows = global.getDeclaredField("mViews").apply { isAccessible = true }
        fun popupList() = (windows.get(global.getMethod("getInstance").invoke(null)) as List<*>)
            .filterIsInstance<View>().asReversed().flatMap { lists(it) }.firstOrNull { it.isShown }
        AppDriver.waitUntil { (popupList()?.childCount ?: 0) > 0 }
        val list = popupList()!!
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == title }
        list.performItemClick(list.getChildAt(position), position, list.adapter.getItemId(position))
    }

    /** Scrolls [list] to [position] and clicks that row's view. */
    fun clickRow(list: RecyclerView, position: Int, child: Int = 0) {
        list.scrollToPosition(position)
        AppDriver.waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        val row = list.findViewHolderForAdapterPosition(position)!!.itemView
        (if (child == 0) row else row.findViewById<View>(child)).performClick()
    }
}

/** The dialog window's texts of a dialog fragment (a bottom sheet draws outside the activity). */
fun dialogTexts(fragment: androidx.fragment.app.DialogFragment): List<String> {
    val texts = mutableListOf<String>()
    fun walk(v: View) {
        if (!v.isShown) return
        if (v is android.widget.TextView && !v.text.isNullOrBlank()) texts += v.text.toString()
        if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    fragment.dialog?.window?.decorView?.let { walk(it) }
    return texts
}
