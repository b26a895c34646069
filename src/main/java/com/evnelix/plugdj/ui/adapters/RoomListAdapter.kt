/*
 * Feeds a RecyclerView with the rooms in items, followed by one extra footer row used to load
 * more. getItemCount and getItemViewType agree on the layout: every index below items.size is a
 * room row (type 0), and the index equal to items.size is the footer (type 1). onCreateViewHolder
 * inflates the matching layout and onBindViewHolder fills it in. Each room row keeps its bound
 * position, so its click handlers can look the room up in the shared items list and pass it to the
 * room or favorite ItemBinder.
 */
package com.evnelix.plugdj.ui.adapters

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJRoom
import com.evnelix.plugdj.api.translation.PDJDashboardSection
import com.evnelix.plugdj.utils.ItemBinder
import com.evnelix.plugdj.utils.ProgressBarStyle
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class RoomListAdapter(
    private val roomClickListener: ItemBinder<PDJRoom>,
    private val favoriteClickListener: ItemBinder<PDJRoom>,
    private val items: ArrayList<Any>,
    private val loadMoreListener: ProgressBarStyle?,
    @Suppress("UNUSED_PARAMETER") listType: Int
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The translation is read once, when the adapter is built, and reused for every host line.
     */
    private val dashboardSection: PDJDashboardSection = PlugDJApplication.getTranslation().dashboard

    // The extra row after the last room is the "load more" footer
    override fun getItemViewType(position: Int): Int = if (position == items.size) 1 else 0

    /**
     * Any viewType other than 0 or 1 gives null, but getItemViewType only ever returns those two
     * values.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        when (viewType) {
            0 -> {
                val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.community_item, parent, false)
                return RoomViewHolder(viewItem)
            }
            1 -> {
                val viewItem = LayoutInflater.from(parent.context).inflate(R.layout.community_loadmore, parent, false)
                return LoadMoreViewHolder(viewItem)
            }
            else -> return null
        }
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        if (h is RoomViewHolder) {
            // items holds Any, so this cast assumes every entry below items.size is a PDJRoom.
            val room = items[position] as PDJRoom
            h.itemPosition = position
            // Both branches set the tint and the drawable. Holders are recycled, so a row that
            // showed a favorite would otherwise keep that icon when it is rebound to a room that
            // is not one.
            if (room.isFavorite) {
                h.favoriteIcon.setColorFilter(Color.parseColor("#aa75ff"), PorterDuff.Mode.SRC_ATOP)
                h.favoriteIcon.setImageDrawable(h.roomView.resources.getDrawable(R.drawable.icon_fav_fill))
            } else {
                h.favoriteIcon.setColorFilter(Color.parseColor("#7c828e"), PorterDuff.Mode.SRC_ATOP)
                h.favoriteIcon.setImageDrawable(h.roomView.resources.getDrawable(R.drawable.icon_fav_line))
            }
            if (room.isNSFW) {
                h.nsfwIcon.visibility = View.VISIBLE
            } else {
                h.nsfwIcon.visibility = View.GONE
            }
            h.populationText.text = room.population.toString()
            // The name goes through Html.fromHtml, so any markup or entities in it show as
            // formatted text.
            h.nameText.setText(Html.fromHtml(room.name), TextView.BufferType.SPANNABLE)
            // Each %username% in the translated text is replaced case-sensitively. A null host
            // turns into an empty name.
            h.hostText.setText(
                Html.fromHtml(dashboardSection.ROOM_HOSTED_BY.replace("%username%", room.host ?: "", false)),
                TextView.BufferType.SPANNABLE
            )

            if (!room.image.equals("", true)) {
                // Every "default" in the URL becomes "mqdefault", so ".../default.jpg" loads
                // ".../mqdefault.jpg". Glide caches the result on disk.
                Glide.with(h.roomView.context).load(room.image.replace("default", "mqdefault", false))
                    .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                    .into(h.roomImage)
            } else {
                h.roomImage.setImageResource(R.drawable.room_none)
            }
        } else if (h is LoadMoreViewHolder) {
            // The footer is set up only while isIndeterminate is false. Setting it true here makes
            // later binds of the footer skip the apply call. Without a listener, the bar is
            // hidden.
            if (loadMoreListener != null) {
                if (!loadMoreListener.isIndeterminate) {
                    loadMoreListener.isIndeterminate = true
                    h.progressBar.visibility = View.VISIBLE
                    loadMoreListener.apply(h.progressBar)
                }
            } else {
                h.progressBar.visibility = View.GONE
            }
        }
    }

    override fun getItemCount(): Int {
        // The footer adds one row: 3 rooms give 4 rows, and position 3 is the footer.
        return items.size + 1
    }

    inner class RoomViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Updated on each bind, so the click handlers below read the room currently shown rather
         * than the one the holder was created for.
         */
        var itemPosition = 0
        val roomView = v

        val roomImage: ImageView = v.findViewById<ImageView>(R.id.image_iv)
        private val populationIcon: ImageView = v.findViewById<ImageView>(R.id.population_iv)
        val populationText: TextView = v.findViewById<TextView>(R.id.population_tv)
        val nameText: TextView = v.findViewById<TextView>(R.id.name_tv)
        val favoriteIcon: ImageView = v.findViewById<ImageView>(R.id.fav_iv)
        val nsfwIcon: ImageView = v.findViewById<ImageView>(R.id.nsfw_iv)
        val hostText: TextView = v.findViewById<TextView>(R.id.host_tv)

        init {
            roomView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    roomClickListener.bindItem(this@RoomViewHolder, items[itemPosition] as PDJRoom, 0)
                }
            })
            favoriteIcon.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    favoriteClickListener.bindItem(this@RoomViewHolder, items[itemPosition] as PDJRoom, 0)
                }
            })
        }
    }

    inner class LoadMoreViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        private val rootView = v
        val progressBar: MaterialProgressBar = v.findViewById<MaterialProgressBar>(R.id.progressbar)
    }
}
