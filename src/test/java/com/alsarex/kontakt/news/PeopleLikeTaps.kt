package com.alsarex.kontakt.news

import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView

/** Finds views as a user's eye would: a shown text, a list in a pop-up. */
object PeopleLikeTaps {

    fun find(root: View, text: (String) -> Boolean): View? {
        if (!root.isShown) return null
        if (root is TextView && text(root.text.toString())) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), text)?.let { return it }
        return null
    }

    fun listIn(root: View): ListView {
        if (root is ListView) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) runCatching { return listIn(root.getChildAt(i)) }
        error("no list in $root")
    }
}
