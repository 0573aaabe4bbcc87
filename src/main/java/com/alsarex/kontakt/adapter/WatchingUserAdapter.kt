/*
 * Adds one placeholder row with a select button to CommonUserAdapter for when isListEmpty is true.
 * In that case getItemCount reports 1 and getItemViewType returns 921, which onCreateViewHolder
 * inflates as WatchingEmptyViewHolder. Otherwise every call goes to the superclass.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class WatchingUserAdapter(glide: RequestManager) : CommonUserAdapter(glide) {

    /**
     * Receives clicks on the placeholder's button. It is held weakly, so the adapter does not keep
     * its owner alive, and it is read on each bind.
     */
    var listener: WeakReference<View.OnClickListener>? = null

    override fun getItemCount(): Int {
        if (isListEmpty()) {
            return 1
        } else {
            return super.getItemCount()
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (isListEmpty()) 921 else super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is WatchingEmptyViewHolder) {
            holder.bindListener(listener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 921) {
            val v: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.view_watching_empty_item, parent, false)

            return WatchingEmptyViewHolder(v)
        }

        return super.onCreateViewHolder(parent, viewType)
    }

    class WatchingEmptyViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        @BindView(R.id.select_button)
        lateinit var mSelectButton: Button

        init {
            ButterKnife.bind(this, v)
        }

        fun bindListener(listenerReference: WeakReference<View.OnClickListener>?) {
            // A new wrapper is installed on each bind, so the button uses the listener field as it
            // was when the row was last bound.
            mSelectButton.setOnClickListener(WeakClickListener(listenerReference))
        }
    }
}
