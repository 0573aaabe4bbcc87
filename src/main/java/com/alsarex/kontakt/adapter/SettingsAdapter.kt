/*
 * Shows one RecyclerView list that mixes settings headers, comments, cards of ready-made views,
 * chat messages and feed posts. Callers fill the public items list. getItemViewType maps each
 * entry's runtime class to a view-type number, onCreateViewHolder inflates the layout for that
 * number, and onBindViewHolder checks the class again and casts the holder to fill it. These three
 * must stay in step, so adding an item kind means adding a constant, a type case, a layout case
 * and a bind case.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.holder.AvatarMessageHolder
import app.chat.holder.MessageLayoutHolder
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.navigation.ThemeUtils
import com.alsarex.kontakt.ui.view.SettingsColorPickerView
import com.alsarex.kontakt.ui.view.SettingsSubTextItemView
import com.bumptech.glide.RequestManager

/**
 * glide is passed on to the post and message holders, which load their images with it.
 */
class SettingsAdapter(var glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Carries no data. Its type 1302 has no case in onCreateViewHolder, so the row gets an
     * EmptyViewHolder and the as? cast in onBindViewHolder skips binding.
     */
    open class SettingsColorPicker {

    }

    open class SettingsHeader(text: String) {
        val text: String

        init {
            this.text = text
        }
    }

    open class SettingsComment(text: String) {
        val text: String

        init {
            this.text = text
        }
    }

    /**
     * Holds View objects that are already built. Binding moves these same instances into the
     * holder's layout, so a card's views sit in whichever holder bound that card last.
     */
    open class SettingsCard(views: List<View>) {
        val views: List<View>

        init {
            this.views = views
        }
    }

    /**
     * Callers change this list directly, and nothing in this class calls a notify method, so
     * callers must notify RecyclerView after they edit it.
     */
    val items: ArrayList<Any> = ArrayList()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The checks run in the same order as in getItemViewType. Each cast relies on the holder
        // having been created for the type returned for this same position.
        val o: Any = items[position]
        if (o is SettingsCard) {
            (holder as SettingsCardViewHolder).bindCard(o)
        } else if (o is SettingsComment) {
            (holder as SettingsCommentViewHolder).bindComment(o)
        } else if (o is SettingsHeader) {
            (holder as SettingsHeaderViewHolder).bindHeader(o)
        } else if (o is SettingsColorPicker) {
            (holder as? SettingsColorPickerViewHolder)?.bindColorPicker(o)
        } else if (o is Message) {
            if (holder is MessageLayoutHolder) {
                val message: Message = o as Message
                holder.bindMessage(0, 0, message, null, HashSet(), message.isOut, null, null, null, null, null, null)
            } else if (holder is AvatarMessageHolder) {
                val message: Message = o as Message
                holder.bindMessage(0, 0, message, null, HashSet(), message.isOut, null, null, null, null, null, null)
            }
        } else if (o is Post) {
            (holder as FeedPostAdapter.PostHolder).bindPost(o, true, false, false, 0, null, null, null)
        }

    }

    override fun getItemViewType(position: Int): Int {
        val o: Any = items[position]

        if (o is SettingsCard) {
            return VIEW_TYPE_SETTINGS_CARD
        } else if (o is SettingsComment) {
            return VIEW_TYPE_SETTINGS_COMMENT
        } else if (o is SettingsHeader) {
            return VIEW_TYPE_SETTINGS_HEADER
        } else if (o is SettingsColorPicker) {
            return VIEW_TYPE_SETTINGS_COLOR_PICKER
        } else if (o is Message && o.isOut) {
            return 1202
        } else if (o is Message && !o.isOut) {
            return 1201
        } else if (o is Post) {
            // 0 selects the card_post layout with the feed adapter's PostHolder in
            // onCreateViewHolder.
            return 0
        }
        // Any other class ends up here. 14 has no case in onCreateViewHolder, so such an entry
        // shows as an empty View.
        return 14
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            0 -> {
                val v: View = LayoutInflater.from(parent.context)
                        .inflate(R.layout.card_post, parent, false)

                return FeedPostAdapter.PostHolder(v, glide)
            }

            VIEW_TYPE_SETTINGS_HEADER -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_settings_header, parent, false)

                return SettingsHeaderViewHolder(v)
            }

            1201 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_in_item, parent, false)

                return MessageLayoutHolder(v, glide)
            }

            1202 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.message_out_item, parent, false)

                return MessageLayoutHolder(v, glide)
            }

            VIEW_TYPE_SETTINGS_CARD ->  {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_settings_card, parent, false)

                return SettingsCardViewHolder(v)
            }

            VIEW_TYPE_SETTINGS_COMMENT -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.view_settings_comment, parent, false)

                return SettingsCommentViewHolder(v)
            }
        }

        // Any other view type gets an empty placeholder view
        return EmptyViewHolder(View(parent.context))
    }

    override fun getItemCount(): Int {
        return items.size
    }

    class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v) {}

    class SettingsCardViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        @BindView(R.id.card_layout)
        lateinit var mCardLayoutView: LinearLayoutCompat

        init {
            ButterKnife.bind(this, v)
        }

        fun bindCard(card: SettingsCard) {
            // Clearing first drops the views of the card this recycled holder showed before. Those
            // views lose their parent and can be attached to another holder.
            mCardLayoutView.removeAllViews()

            for (view: View in card.views) {
                // A View can have only one parent, and adding an attached one throws
                // IllegalStateException. Views from the previous bind were detached above and are
                // added again. Views still held by another card's layout are detached from it first.
                (view.parent as? ViewGroup)?.removeView(view)
                if (view.parent == null) {
                    // Each view's params are replaced with LinearLayoutCompat ones, whatever type
                    // it carried from an earlier parent, so it fills the card's width and wraps
                    // its height.
                    view.layoutParams = LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    mCardLayoutView.addView(view)
                }
            }
        }
    }

    class SettingsCommentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        @BindView(R.id.item)
        lateinit var mItemView: SettingsSubTextItemView

        init {
            ButterKnife.bind(this, v)
        }

        fun bindComment(settingsComment: SettingsComment) {
            mItemView.bind(settingsComment.text, null)
        }
    }

    class SettingsHeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val rootView: View

        @BindView(R.id.text)
        lateinit var mTextView: TextView

        init {
            rootView = v
            ButterKnife.bind(this, v)
        }

        fun bindHeader(settingsHeader: SettingsHeader) {
            mTextView.text = settingsHeader.text
            // The colour is read from the theme on every bind, so a theme change shows once the
            // header is bound again.
            mTextView.setTextColor(ThemeUtils.getTextColor(rootView.context))
        }
    }

    class SettingsColorPickerViewHolder protected constructor(view: View) : RecyclerView.ViewHolder(view) {

        @JvmField
        @BindView(R.id.item)
        var mItemView: SettingsColorPickerView? = null

        fun bindColorPicker(settingsColorPicker: SettingsColorPicker) {
        }
    }

    /**
     * Settings kinds use 1300 to 1303. Posts use 0, messages use 1201 and 1202, and unknown
     * entries use 14. All of these numbers must stay distinct, or two kinds would share holders.
     */
    companion object {
        const val VIEW_TYPE_SETTINGS_HEADER = 1303
        const val VIEW_TYPE_SETTINGS_COLOR_PICKER = 1302
        const val VIEW_TYPE_SETTINGS_COMMENT = 1301
        const val VIEW_TYPE_SETTINGS_CARD = 1300
    }
}
