/*
 * Shows a mixed list of headers, comment rows, cards of ready-made views, chat messages and posts
 * in one RecyclerView. getItemViewType maps each item's runtime class to a view-type code,
 * onCreateViewHolder builds the holder for that code, and onBindViewHolder checks the item's class
 * again to cast the holder and bind it. The public items list is the shared state; the adapter
 * never notifies itself of changes to it. Items of any other class get a blank View and are not
 * bound.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.holder.MessageLayoutHolder
import app.kontakt.extensions.getSelectedColor
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Message
import com.alsarex.kontakt.model.Post
import com.alsarex.kontakt.ui.view.SettingsSubTextItemView
import com.bumptech.glide.RequestManager

/**
 * glide is handed to every message and post holder this adapter creates.
 */
class MixedItemAdapter(var glide: RequestManager) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	companion object {
		const val VIEW_TYPE_HEADER = 1303
		const val VIEW_TYPE_COMMENT = 1301
		const val VIEW_TYPE_CARD = 1300
	}

	open class HeaderItem(var text: String)
	class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
		private val root = v
		private val title: TextView = v.findViewById(R.id.text)
		fun bind(settingsHeader: HeaderItem) {
			title.text = settingsHeader.text
			title.setTextColor(root.context.getSelectedColor())
		}
	}

	open class CommentItem(var text: String)
	class CommentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
		private val item: SettingsSubTextItemView = v.findViewById(R.id.item)
		fun bind(settingsComment: CommentItem) {
			item.bind(settingsComment.text, null)
		}
	}

	open class CardItem(var views: List<View>)
	class CardViewHolder(v: View) : RecyclerView.ViewHolder(v) {
		private val layout: LinearLayoutCompat = v.findViewById(R.id.card_layout)
		/**
		 * The card's View objects themselves are moved into this layout, so binding the same
		 * CardItem in a second holder takes them away from the first.
		 */
		fun bind(card: CardItem) {
			layout.removeAllViews()
			// Views still attached to another parent are detached from it first
			for (view in card.views) {
				(view.parent as? ViewGroup)?.removeView(view)
				// A parent that is not a ViewGroup cannot be detached here, so such a view is
				// skipped, because addView throws for a view that still has a parent.
				if (view.parent == null) {
					view.layoutParams = LinearLayoutCompat.LayoutParams(
						LinearLayoutCompat.LayoutParams.MATCH_PARENT,
						LinearLayoutCompat.LayoutParams.WRAP_CONTENT
					)
					layout.addView(view)
				}
			}
		}
	}

	class EmptyViewHolder(v: View) : RecyclerView.ViewHolder(v) {}

	val items = ArrayList<Any>()

	override fun getItemCount(): Int {
		return items.size
	}

	/**
	 * Outgoing messages map to 1202 and incoming ones to 1201, which match the in and out layouts
	 * chosen in onCreateViewHolder.
	 */
	override fun getItemViewType(position: Int) = when (val item = items[position]) {
        is CardItem -> VIEW_TYPE_CARD
        is CommentItem -> VIEW_TYPE_COMMENT
        is HeaderItem -> VIEW_TYPE_HEADER
        is Message -> if (item.isOut) 1202 else 1201
        is Post -> 0
        // Unsupported items get an empty placeholder view
        else -> 14
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// Only the Message branch uses a safe cast and skips a mismatched holder; the other
		// branches throw ClassCastException on a mismatch, and unmatched items bind nothing.
		when (val item = items[position]) {
			is CardItem -> (holder as CardViewHolder).bind(item)
			is CommentItem -> (holder as CommentViewHolder).bind(item)
			is HeaderItem -> (holder as HeaderViewHolder).bind(item)
			is Message -> (holder as? MessageLayoutHolder)?.bindMessage(0, 0, item, null, HashSet(), item.isOut, null, null, null, null, null, null)
			is Post -> (holder as FeedPostAdapter.PostHolder).bindCompactPost(item, true, false, false, 0, null, null, null)
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		return when (viewType) {
			// attachToRoot is false because RecyclerView attaches the item view itself.
			VIEW_TYPE_CARD -> CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_settings_card, parent, false))
			VIEW_TYPE_COMMENT -> CommentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_settings_comment, parent, false))
			VIEW_TYPE_HEADER -> HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_settings_header, parent, false))
			1201 -> MessageLayoutHolder(LayoutInflater.from(parent.context).inflate(R.layout.message_in_item, parent, false), glide)
			1202 -> MessageLayoutHolder(LayoutInflater.from(parent.context).inflate(R.layout.message_out_item, parent, false), glide)
			0 -> FeedPostAdapter.PostHolder(LayoutInflater.from(parent.context).inflate(R.layout.card_post, parent, false), glide)
			else -> EmptyViewHolder(View(parent.context))
		}
	}
}
