/*
 * Lists rooms followed by one extra load-more row. getItemCount reports one more than the item
 * count. The last position gets view type 1 and a LoadMoreViewHolder; every other position is cast
 * to PDJRoom and bound to a RoomViewHolder. A room row shows the favourite state, the NSFW flag,
 * the population, the name and host parsed as HTML, and a Glide-loaded image. Tapping the row or
 * the favourite icon passes the holder's current room to the matching ItemBinder with action 0.
 * The load-more progress bar takes its style from the optional ProgressBarStyle.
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

class CommunitiesAdapter(
        private val onRoomClickListener: ItemBinder<PDJRoom>,
        private val onFavoriteClickListener: ItemBinder<PDJRoom>,
        private val items: List<Any>,
        private val loadMoreController: ProgressBarStyle?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The translation is read once, when the adapter is constructed.
     */
    private val dashboard: PDJDashboardSection = PlugDJApplication.getTranslation().dashboard

    // The extra position after the last room shows the load-more row
    override fun getItemViewType(position: Int): Int {
        return when (position) {
            // With 10 rooms, positions 0 to 9 get type 0 and position 10 gets type 1.
            items.size -> 1
            else -> 0
        }
    }

    /**
     * Returns null for any view type other than 0 or 1; getItemViewType produces only those two.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        var viewHolder : RecyclerView.ViewHolder? = null
        when(viewType){
            0 -> {
                val v : View = LayoutInflater.from(parent.context)
                        .inflate(R.layout.community_item, parent, false)
                viewHolder = RoomViewHolder(v)
            }
            1 -> {
                val v : View = LayoutInflater.from(parent.context)
                        .inflate(R.layout.community_loadmore, parent, false)
                viewHolder = LoadMoreViewHolder(v)
            }
        }
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is RoomViewHolder -> {
                val item = items[position] as PDJRoom
                // Stored on the holder so both click listeners report the room this view now
                // shows.
                holder.room = item
                // Both branches set the colour filter and the drawable, so a recycled view never
                // keeps the previous room's favourite look.
                if(item.isFavorite){
                    holder.favoriteIcon.setColorFilter(Color.parseColor("#aa75ff"), PorterDuff.Mode.SRC_ATOP)
                    holder.favoriteIcon.setImageDrawable(holder.rootView.resources.getDrawable(R.drawable.icon_fav_fill))
                } else {
                    holder.favoriteIcon.setColorFilter(Color.parseColor("#7c828e"), PorterDuff.Mode.SRC_ATOP)
                    holder.favoriteIcon.setImageDrawable(holder.rootView.resources.getDrawable(R.drawable.icon_fav_line))
                }
                if(item.isNSFW){
                    holder.nsfwIcon.setVisibility(View.VISIBLE)
                } else {
                    holder.nsfwIcon.setVisibility(View.GONE)
                }
                holder.populationText.text = item.population.toString()
                holder.nameText.setText(Html.fromHtml(item.name), TextView.BufferType.SPANNABLE)
                // %username% in the translated template is replaced by host, or by an empty string
                // when host is null, and the result is rendered as HTML.
                holder.hostText.setText(Html.fromHtml(dashboard.ROOM_HOSTED_BY.replace("%username%", item.host ?: "")), TextView.BufferType.SPANNABLE)

                // A case-insensitive comparison with the empty string, so only a non-empty image
                // value is loaded.
                if(!item.image.equals("", true)){
                    Glide.with(holder.rootView.context)
                            .load(item.image.replace("default", "mqdefault"))
                            .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                            .into(holder.roomImage)
                } else {
                    // A room with no image shows the room_none drawable instead.
                    holder.roomImage.setImageResource(R.drawable.room_none)
                }
            }
            is LoadMoreViewHolder -> {
                if(loadMoreController != null){
                    // The style's indeterminate flag works as a once-only guard. The first bind
                    // sets it, shows the bar and applies the style; later binds skip all three and
                    // leave the bar as it was.
                    if(!(loadMoreController.isIndeterminate)){
                        loadMoreController.isIndeterminate = true
                        holder.progressBar.visibility = View.VISIBLE
                        loadMoreController.apply(holder.progressBar)
                    }
                } else {
                    // With no controller the bar is hidden on every bind.
                    holder.progressBar.visibility = View.GONE
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // The +1 is the load-more row, so an empty room list still yields one row.
        return items.size + 1
    }

    inner class LoadMoreViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val rootView : View = v
        val progressBar : MaterialProgressBar = itemView.findViewById(R.id.progressbar)
    }

    inner class RoomViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rootView : View = v
        /**
         * Null until the first bind, so a click before binding passes null to the listener.
         */
        var room: PDJRoom? = null
        private val populationIcon: ImageView = itemView.findViewById(R.id.population_iv)
        val favoriteIcon: ImageView = itemView.findViewById(R.id.fav_iv)
        val populationText: TextView = itemView.findViewById(R.id.population_tv)
        val roomImage: ImageView = itemView.findViewById(R.id.image_iv)
        val hostText: TextView = itemView.findViewById(R.id.host_tv)
        val nameText: TextView = itemView.findViewById(R.id.name_tv)
        val nsfwIcon: ImageView = itemView.findViewById(R.id.nsfw_iv)

        init {
            favoriteIcon.setOnClickListener {
                onFavoriteClickListener.bindItem(this, room, 0)
            }

            rootView.setOnClickListener {
                onRoomClickListener.bindItem(this, room,0)
            }
        }
    }
}
