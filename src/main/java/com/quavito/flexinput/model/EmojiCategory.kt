/*
 * An icon value with its list of emoji strings, parcelable through code generated by @Parcelize.
 */
package com.quavito.flexinput.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class EmojiCategory(val icon: Int, val emojis: List<String>) : Parcelable
