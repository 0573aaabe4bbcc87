/*
 * Extends the feed post adapter so its items list can also hold section headers and audio entries.
 * getItemViewType maps a SectionItem to 406 and any other item to 405. onCreateViewHolder inflates
 * the matching layout for those two codes, and onBindViewHolder casts the item according to the
 * holder's class. Holders and view types it does not handle go to the parent adapter.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.util.SectionItem
import com.alsarex.kontakt.R
import com.alsarex.kontakt.adapter.FeedPostAdapter
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.ui.view.AudioView
import com.bumptech.glide.RequestManager

class MixedAdapter(glide: RequestManager) : FeedPostAdapter<Any>(glide) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder

        when (viewType) {
            406 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.section_item, parent, false)
                holder = SectionViewHolder(itemView)
            }
            405 -> {
                val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.audio_list_item, parent, false)
                holder = AudioViewHolder(itemView)
            }
            else -> holder = super.onCreateViewHolder(parent, viewType)
        }

        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SectionViewHolder -> holder.bind(items[position] as SectionItem)
            is AudioViewHolder -> holder.bind(items[position] as Audio, audioClickListener)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position >= items.size) {
            // Positions at or past items.size are not read from items and keep the parent's view
            // type.
            return super.getItemViewType(position)
        }

        return when (items[position]) {
            is SectionItem -> 406
            else -> 405
        }
    }

    /**
     * Defaults to a listener that ignores clicks; bind passes this field to each AudioViewHolder.
     */
    private var audioClickListener: AudioClickListener = NoOpAudioClickListener()

    interface AudioClickListener {
        fun onClick(view: View, audio: Audio)
    }

    class NoOpAudioClickListener : AudioClickListener {
        override fun onClick(view: View, audio: Audio) {
        }
    }

    class SectionViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val titleView = rootView.findViewById<TextView>(R.id.title)

        fun bind(item: SectionItem) {
            titleView.text = item.title
        }
    }

    class AudioViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView) {
        private val audioView = rootView.findViewById<AudioView>(R.id.audio)

        fun bind(audio: Audio, listener: AudioClickListener?) {
            audioView.bind(audio)
            // The click handler is replaced on each bind, so a recycled row reports the audio it
            // currently shows.
            audioView.setOnClickListener { v ->
                listener?.onClick(v, audio)
            }
        }
    }
}
