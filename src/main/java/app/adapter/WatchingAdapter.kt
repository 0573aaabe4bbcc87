/*
 * Shows a user's friend-added and friend-removed history, or a single purchase row when not paid.
 * When unpaid, the list is one row of type 906 bound from user and userId. When paid, each entry
 * of items becomes a 905 row, and positions past items.size are left to FeedPostAdapter. Both
 * holders report clicks to the weakly held WatchingListener.
 */
package app.adapter

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.model.WatchingStatus
import com.bumptech.glide.RequestManager

import app.util.GlideHelper
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.isColoredLinksEnabled

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date

class WatchingAdapter(glide: RequestManager) : FeedPostAdapter<WatchingStatus>(glide) {

    var listener: WeakReference<WatchingListener>? = null
    var userId: Int? = null

    var user: User? = null
    /**
     * Defaults to false, so only the purchase row shows until setPaid(true). Setting it does not
     * notify, so the caller must refresh the adapter.
     */
    private var paid = false

    fun setPaid(paid: Boolean) {
        this.paid = paid
    }

    class WatchingViewHolder(private val view: View, private val glide: RequestManager) : RecyclerView.ViewHolder(view) {

        private val photo = view.findViewById<ImageView>(R.id.photo)
        private val badge = view.findViewById<ImageView>(R.id.badge)
        private val title = view.findViewById<TextView>(R.id.title)
        private val date = view.findViewById<TextView>(R.id.date)

        fun bind(watching: WatchingStatus, listener: WeakReference<WatchingListener>?) {
            // With no user, the photo, badge, title and click handler are cleared, and only the
            // date is set.
            if (watching.user != null) {
                GlideHelper.loadAvatar(view.context, glide, watching.user?.smallPhoto, photo)
                val name = watching.user!!.fullName()
                val text: String
                // Only the exact type "added" gets the plus badge and added text. Any other value,
                // including null, is shown as a removal.
                val isAdded = watching.type == "added"
                val isFemale = watching.user?.sex == 1
                // Users with sex 1 get "a" as the format argument of the chosen string. Everyone
                // else gets an empty string.
                val postfix = if (isFemale) "a" else ""
                if (isAdded) {
                    badge.setImageResource(R.drawable.badge_plus_green)
                    val added = String.format(badge.context.getString(R.string.watching_added_to_friends), postfix)
                    text = "$name $added"
                } else {
                    badge.setImageResource(R.drawable.badge_minus_red)
                    val deleted = String.format(badge.context.getString(R.string.watching_deleted_from_friends), postfix)
                    text = "$name $deleted"
                }
                // The text starts with the name, so the span over 0 to name.length colors exactly
                // the name.
                val spannable = SpannableString(text)
                // When colored links are off, the theme's highlightLinkColor is read, falling back
                // to blue_500, and the TypedArray is recycled once the color is read.
                val color = if (badge.context.isColoredLinksEnabled()) {
                    badge.context.getSelectedColor()
                } else {
                    @SuppressLint("Recycle")
                    val ta = badge.context.theme.obtainStyledAttributes(intArrayOf(R.attr.highlightLinkColor))
                    ta.getColor(0, ContextCompat.getColor(badge.context, R.color.blue_500)).also { ta.recycle() }
                }
                spannable.setSpan(ForegroundColorSpan(color), 0, name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                title.text = spannable
                view.setOnClickListener { v -> listener?.get()?.onUserClick(v, watching.user!!) }
            } else {
                // Clearing Glide cancels a pending avatar load, so a recycled row cannot later
                // receive another user's photo.
                glide.clear(photo)
                photo.setImageDrawable(null)
                badge.setImageDrawable(null)
                title.text = null
                view.setOnClickListener(null)
            }

            // The date is in seconds. The 1000L keeps the product in Long, so a value like
            // 1700000000 does not overflow when scaled to milliseconds. The default time zone
            // applies.
            val dateString = SimpleDateFormat("dd.MM.yyyy HH:mm").format(Date(watching.date * 1000L))
            date.text = dateString
        }
    }

    class BuyViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val text = v.findViewById<TextView>(R.id.text)
        private val buyButton = v.findViewById<TextView>(R.id.buy_button)

        init {
            // as? leaves layout params without margins untouched.
            v.setPadding(0, 0, 0, 0)
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
        }

        private fun dispatchBuyClick(listener: WeakReference<WatchingListener>?, v: View) {
            listener?.get()?.onBuyClick(v)
        }

        fun bind(user: User?, userId: Int?, listener: WeakReference<WatchingListener>?) {
            // If user or userId is null, this bind changes nothing, so the row keeps its existing
            // text and handler.
            if (user != null && userId != null) {
                val text = text.context.getString(R.string.watching_subscribe_text)
                val pronoun = if (user.sex == 1) this.text.context.getString(R.string.her) else this.text.context.getString(R.string.his)
                this.text.text = String.format(text, pronoun, user.first_name)
                this.buyButton.text = buyButton.context.getString(R.string.watching_subscribe_button_free_text)
                buyButton.setOnClickListener { v -> dispatchBuyClick(listener, v) }
            }
        }
    }

    override fun getItemCount(): Int {
        // For example, being unpaid with 20 loaded items gives a count of 1.
        return if (paid) {
            super.getItemCount()
        } else {
            1
        }
    }

    // 905: watching status item, 906: "not paid" item
    override fun getItemViewType(position: Int): Int {
        if (paid) {
            // For example, with 5 items, positions 0 to 4 get 905 and position 5 onward uses the
            // base type.
            if (position >= items.size) {
                return super.getItemViewType(position)
            } else {
                return 905
            }
        } else {
            return 906
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 905) {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.view_watching_item, parent, false)
            return WatchingViewHolder(v, glide)
        }
        if (viewType == 906) {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.view_watching_is_not_paid_item, parent, false)
            return BuyViewHolder(v)
        }
        return super.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BuyViewHolder) {
            holder.bind(user, userId, listener)
        } else if (holder is WatchingViewHolder) {
            // No shift is needed, because 905 is only returned for positions below items.size.
            val watching = items[position]
            holder.bind(watching, listener)
        } else {
            super.onBindViewHolder(holder, position)
        }
    }

    /**
     * onUserClick comes from a watching row with that row's user. onBuyClick comes from the
     * purchase row's button.
     */
    interface WatchingListener {
        fun onUserClick(view: View, user: User)
        fun onBuyClick(view: View)
    }
}
