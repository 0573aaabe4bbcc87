/*
 * Extends the common user adapter so that User items get a row whose close button removes them
 * from the list. getItemViewType tags User items with 1222, and onCreateViewHolder inflates the
 * removable layout for that code. onBindViewHolder hands each UserViewHolder the adapter's own
 * remove listener. Other item types, and positions past the items list, go to the parent adapter.
 */
package app.adapter

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.NavigationUtils
import app.util.GlideHelper
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.alsarex.kontakt.model.User
import com.bumptech.glide.RequestManager

class RemovableUserAdapter(glide: RequestManager) : CommonUserAdapter(glide) {

    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) {
            return super.getItemViewType(position)
        }

        return when (items[position]) {
            is User -> 1222
            else -> super.getItemViewType(position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            1222 -> {
                val view = inflater.inflate(R.layout.user_removable_item, parent, false)
                UserViewHolder(view, glide)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Removes the first item equal to the user and announces that single removal. It returns false
     * when the user is no longer in items, for example after a second tap on the same row.
     */
    private var removeListener = object : UserRemoveListener {
        override fun removeUser(user: User): Boolean {
            var result = false
            val idx = items.indexOfFirst { it == user }
            if (idx != -1) {
                items.removeAt(idx)
                notifyItemRemoved(idx)
                result = true
            }

            return result
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is UserViewHolder -> holder.bind((items[position] as User), removeListener)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    interface UserRemoveListener {
        fun removeUser(user: User): Boolean
    }

    class UserViewHolder(private val rootView: View, private val glide: RequestManager) : RecyclerView.ViewHolder(rootView) {
        private val photoView = rootView.findViewById<ImageView>(R.id.photo)
        private val onlineView = rootView.findViewById<ImageView>(R.id.online)
        private val titleView = rootView.findViewById<TextView>(R.id.title)
        private val subtitleView = rootView.findViewById<TextView>(R.id.subtitle)
        private val closeView = rootView.findViewById<ImageView>(R.id.close)

        init {
            // Clears padding and, when the layout params carry margins, the margins too, once per
            // holder.
            rootView.setPadding(0, 0, 0, 0)
            (rootView.layoutParams as? ViewGroup.MarginLayoutParams)
                ?.setMargins(0, 0, 0, 0)
        }

        fun bind(user: User, listener: UserRemoveListener?) {
            GlideHelper.loadAvatar(
                rootView.context,
                glide, user.smallPhoto,
                photoView,
            )

            val isOnline = user.online
            // Mobile online takes precedence: when online_mobile is set, the mobile drawable is
            // shown whatever online is. With neither flag set, the indicator is hidden.
            if (user.online_mobile) {
                onlineView.visibility = View.VISIBLE
                // The drawable comes from a theme attribute, so the icon follows the current
                // theme.
                onlineView.setImageResource(
                    NavigationUtils.resolveAttrResourceId(
                        onlineView.context,
                        R.attr.onlineMobileDrawable
                    )
                )
            } else if (isOnline) {
                onlineView.visibility = View.VISIBLE
                onlineView.setImageResource(
                    NavigationUtils.resolveAttrResourceId(
                        onlineView.context,
                        R.attr.onlineDrawable
                    )
                )
            } else {
                onlineView.visibility = View.GONE
            }

            titleView.text = user.fullName()

            val city = user.city
            // A missing city or an empty title clears the subtitle, so a recycled row does not
            // keep an earlier user's city.
            if (city == null || TextUtils.isEmpty(city.title)) {
                subtitleView.text = ""
            }
            else {
                subtitleView.text = city.title
            }

            closeView.setOnClickListener {
                // The user captured at bind time is passed, so removal finds the item by equality
                // rather than by the row's current position.
                listener?.removeUser(user)
            }
        }
    }
}
