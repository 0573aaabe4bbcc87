/*
 * Click callbacks for a group's tabs; only the edit callback receives the clicked view.
 */
package com.alsarex.kontakt.interfaces

import android.view.View

interface GroupTabListener {
    fun onAudiosClick()

    fun onMarketClick()

    fun onWallClick()

    fun onEditClick(view: View)
}
