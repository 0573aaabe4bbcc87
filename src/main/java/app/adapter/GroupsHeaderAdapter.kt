/*
 * Adds one extra row at the top of the shared user list, holding an invites entry and an admins
 * entry, each with a count badge. getItemCount adds one row, and getItemViewType and
 * onBindViewHolder subtract one before delegating, so inherited rows still index straight into
 * items. removeItem applies the same shift when it notifies. The header fields are plain vars that
 * are read only when row 0 is bound, so a change shows up at the next bind of that row. Taps go to
 * a ButtonListener held through a weak reference.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.kontakt.extensions.formatCount
import app.kontakt.extensions.getSelectedColor
import ui.callback.ButtonListener
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.CommonUserAdapter
import com.bumptech.glide.RequestManager
import java.lang.ref.WeakReference

class GroupsHeaderAdapter(glide: RequestManager) : CommonUserAdapter(glide) {
    var invitesCount = 0
    var adminsCount = 0
    var showHeader = false
    /**
     * Held weakly so the adapter does not keep the listener alive; when this is null or cleared,
     * taps on the header do nothing.
     */
    var callbackRef: WeakReference<ButtonListener>? = null

    /**
     * The position is an index into items, not an adapter position; the notification adds one for
     * the header row, so removing items[2] notifies adapter row 3.
     */
    fun removeItem(position: Int) {
        this.items.removeAt(position)
        notifyItemRemoved(position + 1);
    }

    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val layoutInvites = v.findViewById<ConstraintLayout>(R.id.layoutInvites)
        private val badgeInvites = v.findViewById<TextView>(R.id.badgeInvitesCounter)
        private val layoutAdmin = v.findViewById<ConstraintLayout>(R.id.layoutAdmin)
        private val badgeAdmin = v.findViewById<TextView>(R.id.badgeAdminCounter)
        private val photoAdmin = v.findViewById<AppCompatImageView>(R.id.photoAdmin)
        private val photoInvites = v.findViewById<AppCompatImageView>(R.id.photoInvites)

        private fun onInvitesClicked(callback: WeakReference<ButtonListener>?, view: View) {
            callback?.get()?.let {
                // The invites entry maps to the listener's secondary click.
                it.onSecondaryClick(view)
            }
        }

        private fun onAdminClicked(callback: WeakReference<ButtonListener>?, view: View) {
            callback?.get()?.let {
                // The admins entry maps to the listener's primary click.
                it.onPrimaryClick(view)
            }
        }

        fun bind(showHeader: Boolean, invitesCount: Int, adminsCount: Int, callback: WeakReference<ButtonListener>?) {
            val color = itemView.context.getSelectedColor()
            photoInvites.setColorFilter(color)

            if (showHeader) {
                layoutInvites.visibility = View.VISIBLE
                layoutInvites.setOnClickListener {
                    onInvitesClicked(callback, it)
                }
                badgeInvites.run {
                    // INVISIBLE rather than GONE keeps the badge's space so the entry does not
                    // shift; text is only set when the count is positive, so a hidden badge keeps
                    // its earlier text.
                    visibility = if (invitesCount > 0) {
                        text = invitesCount.formatCount()
                        View.VISIBLE
                    } else
                        View.INVISIBLE
                }

                layoutAdmin.visibility = View.VISIBLE
                layoutAdmin.setOnClickListener {
                    onAdminClicked(callback, it)
                }
                badgeAdmin.run {
                    visibility = if (adminsCount > 0) {
                        text = adminsCount.formatCount()
                        View.VISIBLE
                    } else
                        View.INVISIBLE
                }
            } else {
                // GONE collapses both entries, but row 0 still exists because getItemCount always
                // adds one.
                layoutInvites.visibility = View.GONE
                layoutAdmin.visibility = View.GONE
            }
        }
    }

    override fun getItemCount() = super.getItemCount() + 1

    // Position 0 holds the header (view type 6); the rest are shifted by one.
    override fun getItemViewType(position: Int): Int {
        if (position == 0) return 6
        return super.getItemViewType(position - 1)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header is recognised by holder type, which only onCreateViewHolder's type-6 branch
        // produces.
        if (holder is HeaderViewHolder)
            holder.bind(showHeader, invitesCount, adminsCount, callbackRef)
        else
            super.onBindViewHolder(holder, position - 1)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = if (viewType == 6) {
            val v = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.groups_header_item, parent, false)
            HeaderViewHolder(v)
        } else
            super.onCreateViewHolder(parent, viewType)
        return holder
    }
}
