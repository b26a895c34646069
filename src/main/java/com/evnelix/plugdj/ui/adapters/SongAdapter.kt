/*
 * Lists a playlist's items. PDJMedia entries get song rows, and any other entry gets a plain empty
 * View. The room state is taken once at construction from the PlugDJ instance's room manager. Row
 * 0 is highlighted only when the room state says this user is the current DJ and the playback's
 * playlistID equals this playlist's id. showMoreIcon sets the more button's icon and clickability
 * on each song row at bind time. Clicks pass the holder's media to onClickListener, with action 0
 * for the row area and 1 for the more button.
 */
package com.evnelix.plugdj.ui.adapters

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJMedia
import com.evnelix.plugdj.api.model.PDJPlaylist
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton
import com.evnelix.plugdj.utils.ItemBinder
import com.evnelix.plugdj.utils.Utils

class SongAdapter(private val playlist: PDJPlaylist, private val itemList: ArrayList<Any>, private val onClickListener: ItemBinder<PDJMedia>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Captured once, so later changes of the room manager's state object are not seen by this
     * adapter.
     */
    private val roomState: PDJRoomState?
    @get:JvmName("isShowMoreIcon")
    var showMoreIcon: Boolean = false

    init {
        val dj = PlugDJ.getInstance()
        roomState = dj.roomManager.roomState
    }

    override fun getItemViewType(position: Int): Int {
        // Type 0 for PDJMedia entries and -1 for anything else.
        return when (itemList[position]) {
            is PDJMedia -> {
                0
            }
            else -> {
                -1
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        when (viewType) {
            0 -> {
                val v = LayoutInflater.from(parent.context)
                        .inflate(R.layout.song_item, parent, false)
                return SongViewHolder(v)
            }
            else -> return object : RecyclerView.ViewHolder(View(parent.context)) {}
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SongViewHolder) {
            val media = itemList[position] as PDJMedia
            holder.media = media
            holder.authorView.text = media.author
            holder.titleView.text = media.title
            holder.timeView.text = Utils.formatTime(media.duration)
            Glide.with(holder.rootView.context)
                    .load(media.image)
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(holder.thumbView)
            // Row 0 is highlighted, with its more button hidden, only when this user is the
            // current DJ and playback comes from this playlist.
            //Check if we are DJ and we already playing.
            if (position == 0 && roomState != null && roomState.booth.currentDJ == PlugDJ.getInstance().me.id && roomState.playback!!.playlistID == playlist.id) {
                    holder.rootView.setBackgroundColor(Color.parseColor("#925AFF"))
                    holder.moreButton.visibility = View.GONE
            } else {
                // The else branch resets the background and shows the button again, so a recycled
                // row does not keep a highlight it had at position 0.
                holder.rootView.setBackgroundColor(Color.parseColor("#111317"))
                holder.moreButton.visibility = View.VISIBLE
            }
            // True gives icon_more and a button that is not clickable; false gives icon_more_dots
            // and a clickable button. Visibility is still set by the block above.
            if (showMoreIcon) {
                holder.moreButton.setIcon(R.drawable.icon_more)
                holder.moreButton.isClickable = false
            } else {
                holder.moreButton.setIcon(R.drawable.icon_more_dots)
                holder.moreButton.isClickable = true
            }
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    inner class SongViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rootView: View = v
        val titleView: TextView = rootView.findViewById(R.id.title_tv)
        val authorView: TextView = rootView.findViewById(R.id.author_tv)
        val timeView: TextView = rootView.findViewById(R.id.time_tv)
        val thumbView: ImageView = rootView.findViewById(R.id.thumb_iv)
        val moreButton: PlugIconOnlyButton = rootView.findViewById(R.id.more_btn)
        var media: PDJMedia? = null
        private var clickableLayout: RelativeLayout = rootView.findViewById(R.id.clickable)

        init {
            // Before the first bind, media is null and is passed on as null.
            moreButton.setOnClickListener { onClickListener.bindItem(this, media, 1) }
            clickableLayout = rootView.findViewById(R.id.clickable)
            clickableLayout?.setOnClickListener { onClickListener.bindItem(this, media, 0) }
        }
    }
}
