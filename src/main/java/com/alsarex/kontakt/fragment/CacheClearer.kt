/*
 * Resetting this task empties the shared PendingList.pending collection.
 */
package com.alsarex.kontakt.fragment

import app.data.PendingList
import tasks.AbstractTask

class CacheClearer : AbstractTask() {

    override fun reset() {
        PendingList.pending.clear()
    }

}
