/*
 * Fills a menu row holder's name and image from the row's name and icon views; the lookup fails on
 * a missing or mistyped view, and unbind does nothing.
 */
package com.alsarex.kontakt.dialogs

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import butterknife.Unbinder
import butterknife.internal.Utils

import com.alsarex.kontakt.R

class RecyclerBottomSheetDialogViewHolderBinding(target:RecyclerBottomSheetDialog.BottomSheetMenuAdapter.ViewHolder, source: View):Unbinder{init{
target.name=Utils.findRequiredViewAsType(source,R.id.name,"field 'name'",TextView::class.java)
        target.image=Utils.findRequiredViewAsType(source,R.id.icon,"field 'image'",ImageView::class.java)}
override fun unbind(){}}
