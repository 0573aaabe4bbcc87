/*
 * On click, opens a profile through ThemeUtils, choosing the user or the group variant by the
 * owner's runtime type.
 */
package com.alsarex.kontakt.adapter

import android.content.Context
import android.view.View
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.navigation.ThemeUtils
import com.vk.sdk.api.model.VKApiOwner

internal class OwnerClickAction(val owner: VKApiOwner, val context: Context) : View.OnClickListener {

    /**
     * An owner that is neither a User nor a Group matches no branch, so the click then does
     * nothing.
     */
    override fun onClick(view: View) {
        when (owner) {
            is User -> ThemeUtils.openProfile(context, owner)
            is Group -> ThemeUtils.openGroupProfile(context, owner)
        }
    }
}
