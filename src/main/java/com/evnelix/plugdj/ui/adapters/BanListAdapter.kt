/*
 * Shows bans in a RecyclerView, sorted newest first once at construction by reordering the
 * caller's list in place. Each row is inflated from a layout and then bound with the username, a
 * duration label from the translation section, and a "banned by" line with the moderator's name
 * escaped and colored. Tapping a row passes its holder and the ban it last bound to the click
 * listener.
 */
package com.evnelix.plugdj.ui.adapters

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJBan
import com.evnelix.plugdj.api.model.PDJBanDuration
import com.evnelix.plugdj.api.translation.PDJBanListSection
import java.util.Collections

class BanListAdapter(private val bans: MutableList<PDJBan>,
                     private val clickListener: (BanViewHolder, PDJBan, Int) -> Unit,
                     private val banListSection: PDJBanListSection) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Newest bans first
    object TimestampComparator : Comparator<PDJBan> {
        /**
         * The arguments are swapped, so timestamps 9 and 5 give 9.compareTo(5) > 0 and 9 sorts
         * first.
         */
        override fun compare(a: PDJBan, b: PDJBan): Int = b.timestamp.compareTo(a.timestamp)
    }

    init {
        // The list passed in is sorted itself, and bans added later are not re-sorted.
        Collections.sort(bans, TimestampComparator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateBanViewHolder(parent, viewType)
    }

    override fun getItemViewType(position: Int): Int {
        // There is only one view type, and inflateBanViewHolder ignores it.
        return 0
    }

    fun inflateBanViewHolder(parent: ViewGroup, i: Int): BanViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.ban_item, parent, false).let {
            BanViewHolder(it)
        }
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
        val x = h as BanViewHolder
        val ban = bans[i]
        x.bannedUser.text = ban.username
        when(ban.duration) {
            PDJBanDuration.HOUR -> x.duration.text = banListSection.BAN_DURATION_FOR_ONE_HOUR
            PDJBanDuration.DAY -> x.duration.text = banListSection.BAN_DURATION_FOR_ONE_DAY
            PDJBanDuration.FOREVER -> x.duration.text = banListSection.BAN_DURATION_FOREVER
        }
        // The name is escaped before it replaces %moderator%, so markup in it shows as text while
        // fromHtml renders the font tag.
        x.bannedBy.text = Html.fromHtml(banListSection.BANNED_BY.replace("%moderator%", "<font color='#788691'>" + TextUtils.htmlEncode(ban.moderator.toString())+"</font>"))
        // Sets the ban the click handler uses; item is lateinit, so a click before the first bind
        // throws.
        x.item = bans[i]
    }

    override fun getItemCount(): Int {
        return bans.size
    }

    inner class BanViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val rootView = v
        val bannedUser = rootView.findViewById<TextView>(R.id.banned_user)
        val bannedBy = rootView.findViewById<TextView>(R.id.banned_by)
        val duration = rootView.findViewById<TextView>(R.id.duration)
        lateinit var item: PDJBan
        init {
            rootView.setOnClickListener {
                // The third argument is always 0, not the row position.
                clickListener(this, item, 0)
            }
        }
    }
}
