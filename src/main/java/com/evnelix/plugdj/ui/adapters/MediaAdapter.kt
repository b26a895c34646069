/*
 * Shows a list that mixes PDJMedia entries with other items, followed by one extra trailing
 * load-more row. getItemViewType picks each row's type from its position and entry class, and
 * onCreateViewHolder builds the matching holder. Binding fills song rows and wires two taps: one
 * opens PreviewActivity with the media's format and cid, the other opens AddSongActivity with the
 * media as JSON. Binding the load-more row changes the shared ProgressBarStyle passed in by the
 * caller, so the caller sees that loading has started.
 */
package com.evnelix.plugdj.ui.adapters

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJMedia
import com.evnelix.plugdj.ui.AddSongActivity
import com.evnelix.plugdj.ui.PreviewActivity
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton
import com.evnelix.plugdj.utils.ProgressBarStyle
import com.evnelix.plugdj.utils.Utils

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class MediaAdapter(private val itemList: List<Any?>, private val loadMore: ProgressBarStyle) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemViewType(position: Int): Int {
        // The index equal to itemList.size is the extra row; with 3 items, positions 0 to 2 map to
        // entries and 3 to load-more. A null entry is not PDJMedia, so it gets the section type.
        if (position == itemList.size)
            return ITEM_VIEW_LOAD_MORE
        else {
            return if (itemList[position] is PDJMedia) {
                ITEM_VIEW_SONG
            } else {
                ITEM_VIEW_SECTION
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        val itemView: View
        when (viewType) {
            ITEM_VIEW_SONG -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.song_item, parent, false)
                return SongViewHolder(itemView)
            }
            ITEM_VIEW_LOAD_MORE -> {
                itemView = LayoutInflater.from(parent.context).inflate(R.layout.community_loadmore, parent, false)
                return LoadMoreViewHolder(itemView)
            }
        }
        // Section rows, and any other type, get a holder around a bare View, so they show nothing.
        return object : RecyclerView.ViewHolder(View(parent.context)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Song rows are bound to their media; the load-more row starts loading; section rows are left as is.
        if (holder is SongViewHolder) {
            // Safe to cast here because a SongViewHolder is only created for a position whose
            // entry is PDJMedia.
            val media = getMedia(position)
            holder.author.text = media.author
            holder.title.text = media.title
            holder.time.text = Utils.formatTime(media.duration)
            holder.clickable.setOnClickListener { v ->
                val intent = Intent(v.context, PreviewActivity::class.java)
                val bundle = Bundle()
                // PreviewActivity gets only the format type as an int and the cid as a string.
                bundle.putInt("format", media.format.type)
                bundle.putString("cid", media.cid)
                intent.putExtras(bundle)
                v.context.startActivity(intent)
            }
            holder.moreButton.setOnClickListener { v ->
                val intent = Intent(v.context, AddSongActivity::class.java)
                val bundle = Bundle()
                // The whole media object is serialized with Gson so AddSongActivity can rebuild it
                // from the extra.
                bundle.putString("media", Gson().toJson(media))
                intent.putExtras(bundle)
                v.context.startActivity(intent)
            }
            // The thumbnail is reloaded on every bind, so a reused holder does not keep the
            // previous song's image.
            Glide.with(holder.view.context).load(media.image).into(holder.thumb)
        } else if (holder is LoadMoreViewHolder && !loadMore.isIndeterminate) {
            // Load-more row became visible: start loading only once
            loadMore.isIndeterminate = true
            // The progress bar takes the style's current settings, which now include indeterminate
            // mode.
            loadMore.apply(holder.progressBar)
        }
    }

    /**
     * Unchecked cast: a non-PDJMedia or null entry throws ClassCastException, and the load-more
     * index is out of bounds.
     */
    fun getMedia(i: Int): PDJMedia {
        return itemList[i] as PDJMedia
    }

    override fun getItemCount(): Int {
        // The extra 1 is the load-more row, so an empty list still yields one row.
        return itemList.size + 1
    }

    inner class SongViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view: View
        val thumb: ImageView
        val title: TextView
        val author: TextView
        val time: TextView
        val moreButton: PlugIconOnlyButton
        val clickable: RelativeLayout

        init {
            view = v
            thumb = view.findViewById<View>(R.id.thumb_iv) as ImageView
            title = view.findViewById<View>(R.id.title_tv) as TextView
            author = view.findViewById<View>(R.id.author_tv) as TextView
            time = view.findViewById<View>(R.id.time_tv) as TextView
            moreButton = view.findViewById<View>(R.id.more_btn) as PlugIconOnlyButton
            // Icon and scale are set once per holder, so they carry over when the holder is
            // reused.
            moreButton.setIcon(R.drawable.icon_add)
            moreButton.setIconScale(0.8f)
            clickable = view.findViewById<View>(R.id.clickable) as RelativeLayout
        }
    }

    inner class LoadMoreViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val view: View
        val progressBar: MaterialProgressBar

        init {
            view = v
            progressBar = view.findViewById(R.id.progressbar)
        }
    }

    companion object {

        /**
         * Distinct values keep RecyclerView from recycling a holder of one kind for another.
         */
        private const val ITEM_VIEW_SECTION = 2
        private const val ITEM_VIEW_LOAD_MORE = 1
        private const val ITEM_VIEW_SONG = 0
    }
}
