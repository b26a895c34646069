/*
 * Lists badges grouped under category headers in one RecyclerView, choosing the view type and
 * holder from each item's class. Badge rows show the badge, report taps to the ItemBinder and
 * carry a selected mark. setSelectedBadge updates live badge holders through weak references
 * collected at creation, while onBindViewHolder keeps newly bound rows consistent with the same
 * selection.
 */
package com.evnelix.plugdj.ui.adapters

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.badge.Badge
import com.evnelix.plugdj.android.badge.BadgeCategory
import com.evnelix.plugdj.android.badge.widget.BadgeView
import com.evnelix.plugdj.utils.ItemBinder
import java.lang.ref.WeakReference

class BadgeAdapter(private val plugDj: PlugDJInstance, private val items: List<Any>,
                   private val onClickListener: ItemBinder<Badge>) : RecyclerView.Adapter<ViewHolder>() {

    // Created badge holders, so a selection change can update the ones still alive
    private val holders = mutableListOf<WeakReference<BadgeViewHolder>>()
    private var selectedBadge: Badge? = null;

    override fun getItemViewType(position: Int): Int {
        // Items of any other class map to -1, for which onCreateViewHolder returns null instead of
        // a holder.
        return when (items[position]) {
            is Badge -> 1
            is BadgeCategory -> 2
            else -> -1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder? {
        return when (viewType) {
            1 -> BadgeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_badge, parent, false))
            2 -> CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_badge_category, parent, false))
            else -> null
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder) {
            is BadgeViewHolder -> {
                // Both casts rely on getItemViewType having matched this holder type to the class
                // of the item at this position.
                val badge = items[position] as Badge
                holder.badge = badge
                holder.badgeView.setBadge(badge)
                // This is recomputed on every bind because recycled holders may keep the mark from
                // an earlier badge.
                holder.badgeView.isSelected = selectedBadge == badge
            }
            is CategoryViewHolder -> {
                holder.textView.text = (items[position] as BadgeCategory).name
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun setSelectedBadge(badge: Badge?) {
        // Live holders are updated in place and collected references are pruned. Passing null
        // clears the mark on every holder that is bound to a badge.
        selectedBadge = badge

        val iter = holders.iterator()
        while (iter.hasNext()) {
            val holder = iter.next().get()

            if (holder == null) {
                iter.remove()
                continue
            }

            holder.badgeView.isSelected = badge == holder.badge
        }
    }

    inner class BadgeViewHolder(v: View) : ViewHolder(v) {
        val badgeView: BadgeView = itemView.findViewById(R.id.badgeView)
        var badge: Badge? = null

        init {
            badgeView.setBadgeBackground(-1)
            // Only the badge view takes the click, not the whole row.
            badgeView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The call reports the badge bound at click time, which is null before the
                    // first bind.
                    onClickListener.bindItem(this@BadgeViewHolder, badge, 0)
                }
            })

            holders.add(WeakReference(this))
        }
    }

    inner class CategoryViewHolder(v: View) : ViewHolder(v) {
        /**
         * The category layout's root view must itself be a TextView, or this cast throws.
         */
        val textView: TextView = v as TextView
    }
}
