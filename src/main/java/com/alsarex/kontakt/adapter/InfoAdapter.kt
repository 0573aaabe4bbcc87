/*
 * Shows a mixed list of profile-info rows in a RecyclerView: headers, field/value pairs,
 * sub-fields, three-part field rows, users, community contacts and community links, plus one
 * trailing footer row. getItemViewType maps each item's runtime class to an integer code,
 * onCreateViewHolder turns that code into a holder, and onBindViewHolder checks the item class
 * again and casts the holder. These three methods must agree on that mapping. The footer's kind is
 * chosen from the loading and empty flags at the moment its type is requested. Taps on users,
 * contacts and links go through one shared listener that starts activities or opens URLs.
 */
package com.alsarex.kontakt.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.model.FavouriteLink
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.User
import app.kontakt.extensions.startActivityWithParcelables
import app.kontakt.extensions.buildMentionSpannable
import app.kontakt.extensions.openCommunityLink
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.UsersView
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiCommunityFull

/**
 * The glide request manager is handed to every user-style holder, which loads its images with it.
 */
class InfoAdapter(var glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One listener instance serves every user, contact and link row bound by this adapter.
     */
    private var listener: UsersView.CombinedListener = ItemClickListener()
    /**
     * Footer state: loading wins over empty when both are true. Nothing here calls notify, so
     * callers must refresh the footer after changing either flag.
     */
    var loading: Boolean = false
    var empty: Boolean = false

    class ItemClickListener : UsersView.CombinedListener {
        override fun onUserClick(view: View, user: User?) {
            val c = view.context

            c?.let {
                // The user goes to UserActivity under this key and may be null.
                val extras = mapOf(
                        "com.alsarex.kontakt.adapter.user" to user
                )
                c.startActivityWithParcelables(UserActivity::class.java, extras)
            }
        }

        override fun onGroupClick(view: View, group: Group?) {
            val c = view.context

            c?.let {
                // The group goes to GroupActivity under this key and may be null.
                val extras = mapOf(
                        "com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group
                )
                c.startActivityWithParcelables(GroupActivity::class.java, extras)
            }
        }

        override fun onLinkClick(view: View, link: Link?) {
            // A null link is ignored, so the tap does nothing.
            link?.let {
                ThemeUtils.openLink(it, view.context)
            }
        }

        override fun onFavouriteLinkClick(view: View, link: FavouriteLink?) {
            // A null favourite link is ignored; otherwise the link opens itself with the view's
            // context.
            link?.let {
                it.openUrl(view.context)
            }
        }

        override fun onCommunityLinkClick(view: View, link: VKApiCommunityFull.Link?) {
            // A null community link is ignored; otherwise it opens through the openCommunityLink
            // extension.
            link?.let {
                it.openCommunityLink(view.context)
            }
        }
    }

    /**
     * Callers fill and change this list directly. The adapter does not notify itself of changes,
     * so the caller must.
     */
    val items: MutableList<Any> = arrayListOf()

    override fun getItemCount(): Int {
        // One extra row is always reserved for the footer. For example, 3 items give 4 rows, and
        // position 3 is the footer; an empty list still shows one footer row.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Only the footer position reaches this branch. Its type is 3 (loading), 8 (empty) or 100,
        // and 100 falls through to the blank holder in onCreateViewHolder.
        if (position >= items.size) {
            return if (loading) {
                3
            } else if (empty) {
                8
            } else {
                100
            }
        }

        val item = items[position]

        // Checks run top to bottom and the first match wins, which matters because these model
        // classes are open and could be subclassed. Any other class gets 14, which also becomes a
        // blank View.
        return when (item) {
            is VKApiCommunityFull.Link -> 18
            is VKApiCommunityFull.Contact -> 17
            is Header -> 11
            is FieldValue -> 12
            is SubField -> 15
            is FieldValueSubvalue -> 13
            is User -> 16
            else -> 14
        }
    }

    /**
     * Here i is the view-type code from getItemViewType, not a position.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
        return when (i) {
            11 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.info_header_item, parent, false)
                InfoHeaderHolder(v)
            }
            12 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.info_field_value_item, parent, false)
                InfoFieldValueHolder(v)
            }
            15 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.info_subfield_value_item, parent, false)
                InfoSubFieldValueHolder(v)
            }
            13 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.info_field_value_subvalue_item, parent, false)
                InfoFieldValueSubvalueHolder(v)
            }
            3 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_loading_item, parent, false)
                FeedPostAdapter.LoadingHolder(v)
            }
            8 -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_item, parent, false)
                FeedPostAdapter.EmptyHolder(v)
            }
            // Users and community contacts share the same UsersView-based holder; the holder's
            // bind method later tells them apart.
            16, 17 -> {
                val userView = UsersView(parent.context)
                userView.isClickable = true
                userView.isFocusable = true
                // Rows span the full width and take the height of their content.
                userView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                CommonUserAdapter.ItemViewHolder(userView, glide)
            }
            // Links get the same holder setup under their own type code, so they are recycled
            // separately from user and contact rows.
            18 -> {
                val userView = UsersView(parent.context)
                userView.isClickable = true
                userView.isFocusable = true
                userView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                CommonUserAdapter.ItemViewHolder(userView, glide)
            }
            else -> {
                // Unknown codes, such as 14 and 100, get a bare View that shows nothing.
                EmptyHolder(View(parent.context))
            }

        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
        // Footer rows are bound by holder class, not by flag, so a holder reflects the flags read
        // when its type was requested.
        if (i >= items.size) {
            if (holder is FeedPostAdapter.LoadingHolder) {
                holder.progressBar?.isIndeterminate = true

                val itemView = holder.itemView
                // The spinner is tinted with the current theme colour. MULTIPLY blends that colour
                // into the drawable's existing pixels.
                val color = ThemeUtils.getThemeColor(itemView.context)

                val dr = holder.progressBar?.indeterminateDrawable
                dr?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
            } else if (holder is FeedPostAdapter.EmptyHolder) {
                holder.messageView.text = holder.messageView.context.resources.getString(R.string.empty_list)
            } else if (holder is FeedPostAdapter.AllDataLoadedHolder) {
                holder.messageView.text = holder.messageView.context.resources.getString(R.string.list_all_data_loaded)
            }
        } else {
            // The item type decides how the holder is bound
            val item = items[i]
            // Each cast relies on getItemViewType having created the matching holder for that
            // class. If the two mappings drift apart, the bind throws ClassCastException.
            when (item) {
                is Header -> {
                    (holder as InfoHeaderHolder).bindHeader(item)
                }
                is SubField -> {
                    (holder as InfoSubFieldValueHolder).bindSubField(item)
                }
                is FieldValue -> {
                    (holder as InfoFieldValueHolder).bindFieldValue(item)
                }
                is FieldValueSubvalue -> {
                    (holder as InfoFieldValueSubvalueHolder).bindSubvalue(item)
                }
                is User -> {
                    (holder as CommonUserAdapter.ItemViewHolder).bindUserClickable(item, listener)
                }
                is VKApiCommunityFull.Contact -> {
                    (holder as CommonUserAdapter.ItemViewHolder).bindContact(item, listener)
                }
                is VKApiCommunityFull.Link -> {
                    (holder as CommonUserAdapter.ItemViewHolder).bindVkLink(item, listener)
                }
                else -> when (holder) {
                    is FeedPostAdapter.LoadingHolder -> {
                        holder.progressBar?.isIndeterminate = true
                    }
                    is FeedPostAdapter.LoadMoreHolder -> {
                    }
                }
            }
        }
    }

    open class Header(val header: String)

    /**
     * When listener is set, a tap anywhere on the row is passed to it; when null, the value text
     * stays interactive instead.
     */
    open class FieldValue(val header: String, val value: String, val listener: View.OnClickListener? = null)

    /**
     * All three properties are lateinit. Binding an instance before field, value and subvalue are
     * set throws UninitializedPropertyAccessException.
     */
    open class FieldValueSubvalue {
        lateinit var field: String
        lateinit var value: String
        lateinit var subvalue: String
    }

    open class SubField(val header: String, val value: String)

    class InfoHeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        @BindView(R.id.field)
        lateinit var mFieldView: TextView

        init {
            // Binding must happen in init so the lateinit views exist before bindHeader runs.
            ButterKnife.bind(this, view)
        }

        fun bindHeader(info: Header) {
            // The header is trimmed and passed through buildMentionSpannable with a listener that
            // does nothing.
            mFieldView.text = buildMentionSpannable(info.header.trim(), HeaderNoOpListener)
        }

        object HeaderNoOpListener : View.OnClickListener {
            override fun onClick(v: View) {}
        }
    }

    class InfoFieldValueHolder(view: View) : RecyclerView.ViewHolder(view) {

        @BindView(R.id.field)
        lateinit var mFieldView: TextView

        @BindView(R.id.value)
        lateinit var mValueView: TextView

        /**
         * The root view is kept so that each bind can attach a click listener to the whole row.
         */
        private val rootView: View

        init {
            // Zeroes the padding and the margins before views are bound.
            view.setPadding(0, 0, 0, 0)
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
            // Binding runs after the padding and margins have been reset.
            ButterKnife.bind(this, view)
            rootView = view
        }

        fun bindFieldValue(info: FieldValue) {
            mFieldView.text = info.header.trim()
            mValueView.text = buildMentionSpannable(info.value.trim(), FieldValueNoOpListener)

            // A new delegating listener is set on every bind, so a recycled holder always forwards
            // taps to its current item.
            rootView.setOnClickListener(DelegatingClickListener(info))

            // If the row has its own listener, the value text is made non-clickable and
            // non-focusable. Taps then fall through to the row instead of being consumed by the
            // text.
            mValueView.isClickable = info.listener == null
            mValueView.linksClickable = info.listener == null
            mValueView.isFocusable = info.listener == null
        }

        object FieldValueNoOpListener : View.OnClickListener {
            override fun onClick(v: View) {}
        }

        /**
         * Wraps the item so that a null listener on it turns a tap into a no-op rather than an
         * error.
         */
        class DelegatingClickListener(private val info: FieldValue) : View.OnClickListener {
            override fun onClick(v: View) {
                info.listener?.onClick(v)
            }
        }
    }

    class InfoFieldValueSubvalueHolder(view: View) : RecyclerView.ViewHolder(view) {

        @BindView(R.id.field)
        lateinit var mFieldView: TextView

        @BindView(R.id.value)
        lateinit var mValueView: TextView

        @BindView(R.id.subvalue)
        lateinit var mSubvalueView: TextView

        init {
            // Padding and margins are zeroed the same way as in the field/value holder.
            view.setPadding(0, 0, 0, 0)
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
            ButterKnife.bind(this, view)
        }

        /**
         * All three lateinit properties of info must be set, or reading them throws.
         */
        fun bindSubvalue(info: FieldValueSubvalue) {
            mFieldView.text = info.field.trim()
            mValueView.text = buildMentionSpannable(info.value.trim(), SubvalueNoOpListener)
            // The value and the subvalue each get their own no-op span listener.
            mSubvalueView.text = buildMentionSpannable(info.subvalue.trim(), SubvalueDetailNoOpListener)
        }

        object SubvalueNoOpListener : View.OnClickListener {
            override fun onClick(v: View) {}
        }

        object SubvalueDetailNoOpListener : View.OnClickListener {
            override fun onClick(v: View) {}
        }
    }

    class InfoSubFieldValueHolder(view: View) : RecyclerView.ViewHolder(view) {

        @BindView(R.id.field)
        lateinit var mFieldView: TextView

        @BindView(R.id.value)
        lateinit var mValueView: TextView

        init {
            // Padding and margins are zeroed, as in the other field holders.
            view.setPadding(0, 0, 0, 0)
            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(0, 0, 0, 0)
            ButterKnife.bind(this, view)
        }

        fun bindSubField(info: SubField) {
            mFieldView.text = info.header.trim()
            // Only the value goes through buildMentionSpannable; the header stays plain trimmed
            // text.
            mValueView.text = buildMentionSpannable(info.value.trim(), SubFieldNoOpListener)
        }

        object SubFieldNoOpListener : View.OnClickListener {
            override fun onClick(v: View) {}
        }
    }

    /**
     * Holds the bare View made for view types this adapter has no layout for.
     */
    class EmptyHolder(v: View) : RecyclerView.ViewHolder(v)

    companion object {

    }
}
