/*
 * Shows a list of apps grouped under titles and subtitles, followed by one trailing row that the
 * base class creates and binds. The runtime type of each element picks its row: an Int makes a
 * title, a String makes a subtitle and anything else makes an app row. getItemViewType and
 * onBindViewHolder both repeat that split. App rows build their shown name from a fixed id list
 * and pass clicks to an optional listener.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.vk.api.requests.apps.VKAppsGetShortRequest
import com.bumptech.glide.RequestManager

class UserAppsAdapter(glide: RequestManager) : CommonAdapter<Any>(glide) {

    /**
     * Ids that get a "VK " prefix in front of the app title; the first entry is the only one that
     * gets no extra suffix word.
     */
    private val appIds = listOf(
        2274003,
        3140623,
        3682744,
        3697615,
        3502557
    )

    private var listener: OnAppClickListener? = null

    /**
     * Rows receive the listener when they are bound, so rows already bound keep the previous value
     * until they are rebound.
     */
    fun setListener(listener: OnAppClickListener?) {
        this.listener = listener
    }

    override fun getItemCount(): Int {
        // The extra position past the items is the one that getItemViewType and onBindViewHolder
        // leave to the base class.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // The last position equals items.size and has no element, so it must go to the base class
        // before items is indexed.
        if (position >= itemCount - 1) {
            return super.getItemViewType(position)
        }
        return when (items[position]) {
            is Int -> Holder.VIEW_TYPE_TITLE
            is String -> Holder.VIEW_TYPE_SUBTITLE
            else -> Holder.VIEW_TYPE_APP
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleViewHolder -> { } // do nothing
            is SubtitleViewHolder -> {
                // The safe cast leaves the row unbound if the element at a subtitle position is
                // not a String.
                items.getOrNull(position)?.let { item -> (item as? String)?.let { holder.setSubtitle(it) } }
            }
            is AppViewHolder -> {
                // Any element that is not an Int or a String gets the app layout, but only
                // VKApiAppShort elements are bound here.
                items.getOrNull(position)?.let { item -> (item as? VKAppsGetShortRequest.VKApiAppShort)?.let { holder.bind(it, listener) } }
            }
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            Holder.VIEW_TYPE_TITLE -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.user_apps_title, parent, false)
                TitleViewHolder(view)
            }
            Holder.VIEW_TYPE_SUBTITLE -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.user_apps_subtitle, parent, false)
                SubtitleViewHolder(view)
            }
            Holder.VIEW_TYPE_APP -> {
                val view = LayoutInflater
                    .from(parent.context)
                    .inflate(R.layout.user_apps_app, parent, false)
                AppViewHolder(view, glide)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    private class TitleViewHolder(v: View) : RecyclerView.ViewHolder(v)

    private class SubtitleViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val subtitleView: TextView = v.findViewById(R.id.subtitle)

        fun setSubtitle(text: String) {
            subtitleView.text = text
        }
    }

    /**
     * Inner so that bind can read appIds from the adapter.
     */
    private inner class AppViewHolder(v: View, private val glide: RequestManager) :
        RecyclerView.ViewHolder(v) {

        private val layout: LinearLayout = v.findViewById(R.id.layout)
        private val icon: ImageView = v.findViewById(R.id.appImage)
        private val nameView: TextView = v.findViewById(R.id.appName)

        fun bind(app: VKAppsGetShortRequest.VKApiAppShort, listener: OnAppClickListener?) {
            GlideHelper.loadAvatar(icon.context, glide, app.iconUrl, icon)

            // For example, the second id in appIds shows "VK ", then the apps_suffix_for string
            // and a space, then the title; the first id shows only "VK " and the title, and
            // unlisted ids show the bare title.
            var name = ""
            if (appIds.contains(app.appId)) {
                name += "VK "
                if (app.appId != appIds.first()) name += "${layout.context.getString(R.string.apps_suffix_for)} "
            }
            name += app.title
            nameView.text = name

            layout.setOnClickListener { listener?.onAppClick(app) }
        }
    }

    /**
     * The three values must stay distinct from one another and from any type the base class uses,
     * or onCreateViewHolder would build the wrong holder.
     */
    private object Holder {

        /**
         * The View Type for a title view (Int)
         */
        const val VIEW_TYPE_TITLE = 12332
        /**
         * The View Type for a subtitle view (String)
         */
        const val VIEW_TYPE_SUBTITLE = 12333
        /**
         * The View Type for a app view (VKAppsGetShortRequest.VKApiAppShort)
         */
        const val VIEW_TYPE_APP = 12334
    }

    interface OnAppClickListener {
        fun onAppClick(app: VKAppsGetShortRequest.VKApiAppShort)
    }
}
