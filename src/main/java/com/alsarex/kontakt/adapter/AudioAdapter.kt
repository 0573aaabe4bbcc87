/*
 * Shows a RecyclerView list that mixes section headers with audio entries. getItemViewType marks
 * each position as SECTION or AUDIO, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder casts the item back to the type its holder expects. Positions past the items,
 * and view types it does not know, are passed to CommonAdapter. Each audio row is given a click
 * handler that wraps the adapter's listener.
 */
package com.alsarex.kontakt.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import butterknife.BindView
import butterknife.ButterKnife
import com.alsarex.kontakt.R
import com.alsarex.kontakt.model.Audio
import com.alsarex.kontakt.ui.view.AudioView
import app.util.SectionItem

class AudioAdapter(glide: com.bumptech.glide.RequestManager) : CommonAdapter<Any>(glide) {
    /**
     * Starts as a no-op, so there is a listener to hand to AudioClickHandler whenever a row is
     * bound.
     */
    private var clickListener: AudioClickListener = NoOpAudioClickListener()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            AUDIO -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.audio_list_item, parent, false)
                AudioViewHolder(v)
            }
            SECTION -> {
                val section = LayoutInflater.from(parent.context).inflate(R.layout.section_item, parent, false)
                SectionViewHolder(section)
            }
            else -> super.onCreateViewHolder(parent, viewType)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is SectionViewHolder -> holder.bind(items[position] as SectionItem)
            is AudioViewHolder -> holder.bind(items[position] as Audio, clickListener)
            else -> super.onBindViewHolder(holder, position)
        }
    }

    /**
     * Any item that is not a SectionItem becomes AUDIO, so such items must be Audio for the cast
     * in onBindViewHolder to succeed.
     */
    override fun getItemViewType(position: Int): Int {
        // Positions at or beyond items.size use CommonAdapter's own view type.
        if (position >= items.size) {
            return super.getItemViewType(position)
        }
        return if (items[position] is SectionItem) SECTION else AUDIO
    }

    interface AudioClickListener {
        fun onAudioClick(v: View, audio: Audio)
    }

    class AudioViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val view = v
        @BindView(R.id.audio)
        lateinit var mAudioView: AudioView

        init {
            ButterKnife.bind(this, v)
        }

        fun bind(audio: Audio, listener: AudioClickListener?) {
            mAudioView.bind(audio)
            // A new handler on each bind captures this row's audio, so a recycled view reports the
            // item it currently shows.
            mAudioView.setOnClickListener(AudioClickHandler(listener, audio))
        }
    }

    class SectionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        @BindView(R.id.title)
        lateinit var mTitle: TextView

        init {
            ButterKnife.bind(this, v)
        }

        fun bind(item: SectionItem) {
            mTitle.text = item.title
        }
    }

    /**
     * These codes must differ from each other and from CommonAdapter's view types, or rows would
     * reach the wrong holder.
     */
    companion object {
        val SECTION = 406
        val AUDIO = 405
    }
}
