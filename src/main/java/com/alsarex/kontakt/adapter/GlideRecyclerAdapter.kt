/*
 * Shows a mixed list of info rows (headers, field and value pairs, links, users, VK community
 * contacts and links) followed by exactly one footer row whose look depends on the loading and
 * empty flags. getItemViewType picks a view type from each item's runtime class,
 * onCreateViewHolder builds the holder for that type, and onBindViewHolder casts the holder back
 * by item class, so the three methods must keep the same class-to-type-to-holder mapping. User,
 * contact and VK link rows share a UsersView-based holder that receives the Glide RequestManager
 * when it is created and sends taps through AdapterClickListener. Callers fill items directly and
 * set the footer flags through the setters.
 */
package com.alsarex.kontakt.adapter

import android.graphics.PorterDuff
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alsarex.kontakt.R
import com.alsarex.kontakt.activity.GroupActivity
import com.alsarex.kontakt.activity.UserActivity
import com.alsarex.kontakt.adapter.FeedPostAdapter.AllDataLoadedHolder
import com.alsarex.kontakt.adapter.FeedPostAdapter.EmptyHolder
import com.alsarex.kontakt.adapter.FeedPostAdapter.LoadMoreHolder
import com.alsarex.kontakt.adapter.FeedPostAdapter.LoadingHolder
import com.alsarex.kontakt.model.FavouriteLink
import com.alsarex.kontakt.model.Group
import com.alsarex.kontakt.model.Link
import com.alsarex.kontakt.model.User
import com.alsarex.kontakt.ui.view.UsersView
import com.bumptech.glide.RequestManager
import com.vk.sdk.api.model.VKApiCommunityFull
import app.kontakt.extensions.buildMentionSpannable
import app.kontakt.extensions.getSelectedColor
import app.kontakt.extensions.openLink
import app.kontakt.extensions.openCommunityLink
import app.kontakt.extensions.startActivityWithParcelables

public open class GlideRecyclerAdapter(glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Callers add to this list directly, and nothing here notifies RecyclerView when it changes.
     * Kotlin already generates a JVM getter named getItems for this property, which is why the
     * explicit getItems function at the bottom is renamed to getItemList for the JVM.
     */
    val items: MutableList<Any> = mutableListOf()
    /**
     * Read only in onCreateViewHolder, so setGlide reaches only holders created after the call.
     */
    private var glide = glide

    /**
     * A fixed handler, passed to every user, contact and VK link row at bind time.
     */
    private var listener: UsersView.CombinedListener = AdapterClickListener()

    /**
     * Footer flags: loading wins over empty, and with both false the footer asks for
     * TYPE_LOAD_MORE.
     */
    private var loading = false;
    private var empty = false;

    companion object {
        private const val TYPE_LOADING = 3
        private const val TYPE_EMPTY = 8
        private const val TYPE_LOAD_MORE = 100
        private const val HEADER_INFO = 11
        private const val FIELD_VALUE_INFO = 12
        private const val FIELD_SUBVALUE_INFO = 13
        private const val ERROR = 14
        private const val SUBFIELD_VALUE_INFO = 15
        private const val USER_INFO = 16
        private const val VK_CONTACT_INFO = 17
        private const val VK_LINK_INFO = 18
    }

    override fun getItemCount(): Int {
        // The extra row past the items is always the footer, so an empty list still shows one row.
        return items.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // Footer row: loading=true with empty=true gives TYPE_LOADING. loading=false with
        // empty=false gives TYPE_LOAD_MORE, which has no branch in onCreateViewHolder and so gets
        // a BlankViewHolder.
        if (position >= items.size) return if (loading) TYPE_LOADING else if (empty) TYPE_EMPTY else TYPE_LOAD_MORE
        val item = items[position]
        if (item is VKApiCommunityFull.Link) return VK_LINK_INFO
        if (item is VKApiCommunityFull.Contact) return VK_CONTACT_INFO
        if (item is HeaderInfo) return HEADER_INFO
        // The names cross here: LinkInfo maps to FIELD_VALUE_INFO, FieldValueInfo to
        // SUBFIELD_VALUE_INFO and FieldInfo to FIELD_SUBVALUE_INFO. A subclass of any of these
        // classes takes its parent's type, and any unmatched item gets ERROR and a blank holder.
        if (item is LinkInfo) return FIELD_VALUE_INFO
        if (item is FieldValueInfo) return SUBFIELD_VALUE_INFO
        if (item is FieldInfo) return FIELD_SUBVALUE_INFO
        if (item is User) return USER_INFO
        else return ERROR
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val list = items
        if (position < list.size) {
            val item = list[position]
            // Each cast relies on getItemViewType and onCreateViewHolder having given this item's
            // class the matching holder. If the mappings drift apart, the cast throws
            // ClassCastException.
            if (item is HeaderInfo) (holder as HeaderViewHolder).bind(item)
            else if (item is FieldValueInfo) (holder as SubfieldViewHolder).bind(item)
            else if (item is LinkInfo) (holder as FieldValueViewHolder).bind(item)
            else if (item is FieldInfo) (holder as FieldSubvalueViewHolder).bind(item)
            else if (item is User)
                (holder as CommonUserAdapter.ItemViewHolder).bindUserClickable(item, listener)
            else if (item is VKApiCommunityFull.Contact)
                (holder as CommonUserAdapter.ItemViewHolder).bindContact(item, listener)
            else if (item is VKApiCommunityFull.Link)
                (holder as CommonUserAdapter.ItemViewHolder).bindVkLink(item, listener)
            else if (holder is LoadingHolder)
                holder.progressBar?.isIndeterminate = true
            else if (holder is LoadMoreHolder) return
        } else {
            // The footer spinner is recolored on every bind: the color from getSelectedColor is
            // multiplied into its indeterminate drawable.
            if (holder is LoadingHolder) {
                holder.progressBar?.isIndeterminate = true
                val color = holder.itemView.context.getSelectedColor()
                holder.progressBar?.indeterminateDrawable?.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
            } else if (holder is EmptyHolder)
                // The message text is set on every bind from the string resources of the holder's
                // own context.
                holder.messageView.text = holder.messageView.context.resources.getString(R.string.empty_list)
            else if (holder is AllDataLoadedHolder)
                holder.messageView.text = holder.messageView.context.resources.getString(R.string.list_all_data_loaded)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_LOADING -> return FeedPostAdapter.LoadingHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_loading_item, parent, false))
            TYPE_EMPTY -> return FeedPostAdapter.EmptyHolder(LayoutInflater.from(parent.context).inflate(R.layout.layout_empty_item, parent, false))
            FIELD_VALUE_INFO -> return FieldValueViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.info_field_value_item, parent, false))
            SUBFIELD_VALUE_INFO -> return SubfieldViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.info_subfield_value_item, parent, false))
            HEADER_INFO -> return HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.info_header_item, parent, false))
            FIELD_SUBVALUE_INFO -> return FieldSubvalueViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.info_field_value_subvalue_item, parent, false))
            // One holder class serves users, VK contacts and VK links. Which bind method runs is
            // decided later in onBindViewHolder by item class.
            USER_INFO, VK_LINK_INFO, VK_CONTACT_INFO -> {
                val userView = UsersView(parent.context)
                userView.setClickable(true)
                userView.setFocusable(true)
                // Set explicitly because the view is built in code rather than inflated against
                // the parent: full width, height from content.
                userView.layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                return CommonUserAdapter.ItemViewHolder(userView, glide)
            }
            else -> return BlankViewHolder(View(parent.context))
        }
    }

    /**
     * Placeholder holder for ERROR, TYPE_LOAD_MORE and any other unmapped type; onBindViewHolder
     * leaves it untouched.
     */
    public class BlankViewHolder(v: View): RecyclerView.ViewHolder(v) {

    }

    open class FieldValueInfo(private val header: String, private val value: String) {

        fun getHeader(): String = header
        fun getValue(): String = value

    }

    /**
     * When listener is non-null, FieldValueViewHolder.bind routes taps to it through the whole row
     * and stops the value text from taking clicks itself.
     */
    open class LinkInfo(private val header: String, private val value: String, private val listener: View.OnClickListener? = null) {

        fun getHeader(): String = header
        fun getValue(): String = value
        fun getListener(): View.OnClickListener? = listener

    }

    open class FieldInfo {

        /**
         * Reading any getter before its property is assigned throws
         * UninitializedPropertyAccessException, and FieldSubvalueViewHolder.bind reads all three.
         */
        private lateinit var field: String
        private lateinit var value: String
        private lateinit var subvalue: String

        fun getField(): String = field
        fun getValue(): String = value
        fun getSubvalue(): String = subvalue

    }

    open class HeaderInfo(private val header: String) {

        fun getHeader(): String = header

    }

    public class FieldValueViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        private val view = mView
        private val field: TextView = mView.findViewById(R.id.field)
        private val value: TextView = mView.findViewById(R.id.value)

        init {
            // Padding is always zeroed, but margins are zeroed only when the view carries
            // FrameLayout.LayoutParams; other layout params keep their margins.
            mView.setPadding(0, 0, 0, 0)
            val layout = mView.layoutParams
            (layout as? FrameLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
        }

        fun bind(item: LinkInfo) {
            field.text = item.getHeader().trim()
            // The click callback given for mention spans is a no-op.
            value.text = buildMentionSpannable(item.getValue().trim()) { view -> ignoreClick(view) }
            // Reset on every bind, so a recycled row always forwards to the current item's
            // listener; a null listener makes the tap do nothing.
            view.setOnClickListener { onInfoClick(item, view) }
            // With a listener, the value text becomes non-clickable and non-focusable so taps on
            // it reach the row's click listener. Without one, it keeps its own link handling.
            value.isClickable = item.getListener() == null
            value.linksClickable = item.getListener() == null
            value.isFocusable = item.getListener() == null
        }

        private fun ignoreClick(view: View) {
        }

        private fun onInfoClick(item: LinkInfo, view: View) {
            item.getListener()?.onClick(view)
        }

    }

    public class FieldSubvalueViewHolder: RecyclerView.ViewHolder {
        private val field: TextView
        private val value: TextView
        private val subvalue: TextView

        constructor(v: View): super(v) {
            field = v.findViewById(R.id.field)
            value = v.findViewById(R.id.value)
            subvalue = v.findViewById(R.id.subvalue)
            // Same padding and margin reset as FieldValueViewHolder.
            v.setPadding(0, 0, 0, 0)
            val layout = v.layoutParams
            (layout as? FrameLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
        }

        fun bind(item: FieldInfo) {
            field.text = item.getField().trim()
            value.text = buildMentionSpannable(item.getValue().trim()) { view -> onValueClick(view) }
            subvalue.text = buildMentionSpannable(item.getSubvalue().trim()) { view -> onSubvalueClick(view) }
        }

        private fun onValueClick(view: View) {
        }

        private fun onSubvalueClick(view: View) {
        }

    }

    public class HeaderViewHolder: RecyclerView.ViewHolder {
        private val field: TextView

        constructor(v: View): super(v) {
            // Unlike the other info holders, the header keeps its layout's padding and margins.
            field = v.findViewById(R.id.field)
        }

        fun bind(item: HeaderInfo) {
            field.text = buildMentionSpannable(item.getHeader().trim()) { view -> onHeaderClick(view) }
        }

        private fun onHeaderClick(view: View) {
        }

    }

    public class SubfieldViewHolder: RecyclerView.ViewHolder {
        private val field: TextView
        private val value: TextView

        constructor(v: View): super(v) {
            field = v.findViewById(R.id.field)
            value = v.findViewById(R.id.value)
            v.setPadding(0, 0, 0, 0)
            val layout = v.layoutParams
            (layout as? FrameLayout.LayoutParams)?.setMargins(0, 0, 0, 0)
        }

        fun bind(item: FieldValueInfo) {
            field.text = item.getHeader().trim()
            value.text = buildMentionSpannable(item.getValue().trim()) { view -> onValueClick(view) }
        }

        private fun onValueClick(view: View) {
        }

    }

    /**
     * Each handler takes the context from the tapped view.
     */
    class AdapterClickListener : UsersView.CombinedListener {

        override fun onUserClick(view: View, user: User?) {
            val context = view.context
            if (context != null) {
                // The user is passed even when null. The extra key is this literal string, so the
                // receiving activity has to read the same key.
                context.startActivityWithParcelables(
                    UserActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.user" to user)
                )
            }
        }

        override fun onGroupClick(view: View, group: Group?) {
            val context = view.context
            if (context != null) {
                // Uses a different key prefix from onUserClick, and also passes a null group
                // through.
                context.startActivityWithParcelables(
                    GroupActivity::class.java,
                    mapOf("com.alsarex.kontakt.adapter.FeedPostAdapter.group" to group)
                )
            }
        }

        override fun onCommunityLinkClick(view: View, link: VKApiCommunityFull.Link?) {
            // A null link is ignored, as in onLinkClick and onFavouriteLinkClick.
            if (link != null) {
                val context = view.context
                link.openCommunityLink(context)
            }
        }

        override fun onLinkClick(view: View, link: Link?) {
            if (link != null) {
                val context = view.context
                link.openLink(context)
            }
        }

        override fun onFavouriteLinkClick(view: View, link: FavouriteLink?) {
            if (link != null) {
                val context = view.context
                link.openUrl(context)
            }
        }

    }

    /* Getters and setters */

    @JvmName("getItemList")
    public fun getItems(): List<Any> = items

    public fun setGlide(glide: RequestManager) {
        this.glide = glide
    }

    /**
     * Only stores the flag and makes no notify call, so the footer row switches holders only after
     * the caller notifies the adapter.
     */
    public fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    /**
     * Has no visible effect while loading is true.
     */
    public fun setEmpty(empty: Boolean) {
        this.empty = empty
    }

}
