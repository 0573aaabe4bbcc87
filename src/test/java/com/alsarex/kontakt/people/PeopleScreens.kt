package com.alsarex.kontakt.people

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kontakt.stubs.app.AppDriver

/** What a user of the people screens does: finds a shown text and taps it, reads whole lists. */
object PeopleScreens {

    private fun views(v: View): Sequence<View> = sequence {
        if (!v.isShown) return@sequence
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }.toList()

    /** Taps the shown text, or the nearest of its parents that takes clicks. */
    fun tap(activity: Activity, text: String) = tap(activity.window.decorView, text)

    fun tap(root: View, text: String) {
        var v: View? = views(root).first { it is TextView && it.text.toString() == text }
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        v!!.performClick()
    }

    /** The texts of every row of each shown list, scrolled through from top to bottom. */
    fun listTexts(activity: Activity): List<String> {
        val texts = LinkedHashSet<String>()
        for (rv in views(activity.window.decorView).filterIsInstance<RecyclerView>().toList()) {
            for (i in 0 until (rv.adapter?.itemCount ?: 0)) {
                rv.scrollToPosition(i)
                AppDriver.waitUntil(200) { false }
                texts += AppDriver.visibleTexts(activity)
            }
        }
        return texts.toList()
    }
}
