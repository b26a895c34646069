/*
 * Shows booth bans in a RecyclerView, newest first. The constructor sorts the caller's own list in
 * place, so the caller sees the new order too. Each row shows the username, a translated duration
 * label, and a "banned by" line: the HTML-escaped moderator, wrapped in a colour tag, replaces
 * %moderator% in the translated template. A row click calls clickListener with the holder, the ban
 * last bound to it, and action 0.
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
import com.evnelix.plugdj.api.model.PDJBoothBan
import com.evnelix.plugdj.api.model.PDJBoothBanDuration
import com.evnelix.plugdj.api.translation.PDJBoothBanListSection

import java.util.Collections
import java.util.Comparator

class BoothBanAdapter(
        private val bans: MutableList<PDJBoothBan>,
        private val clickListener: (holder: RecyclerView.ViewHolder, ban: PDJBoothBan, action: Int) -> Unit,
        private val boothBanListSection: PDJBoothBanListSection) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Sorts once, in place. Bans added to the list later are not re-sorted by this adapter.
        Collections.sort(bans, TimestampComparator)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = createBanViewHolder(parent, viewType)

    /**
     * Every row uses the one layout, so all positions share view type 0.
     */
    override fun getItemViewType(position: Int): Int = 0

    fun createBanViewHolder(parent: ViewGroup, viewType: Int): BanViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.ban_item, parent, false)
        return BanViewHolder(v)
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val x = h as BanViewHolder

        val ban = bans[position]
        x.usernameView.text = ban.username

        // Each of the listed durations selects its own string from boothBanListSection.
        when (ban.duration) {
            PDJBoothBanDuration.SHORT -> {
                x.durationView.text = boothBanListSection.BOOTH_BAN_DURATION_FOR_15_MIN
            }
            PDJBoothBanDuration.MEDIUM -> {
                x.durationView.text = boothBanListSection.BOOTH_BAN_DURATION_FOR_ONE_HOUR
            }
            PDJBoothBanDuration.LONG -> {
                x.durationView.text = boothBanListSection.BOOTH_BAN_DURATION_FOR_ONE_DAY
            }
            PDJBoothBanDuration.FOREVER -> {
                x.durationView.text = boothBanListSection.BOOTH_BAN_DURATION_FOREVER
            }
        }

        // The moderator is escaped before it goes into the markup, so only the font tag is parsed
        // as HTML. For example, a moderator "a<b" is inserted as "a&lt;b".
        x.bannedByView.text = Html.fromHtml(
                boothBanListSection.BANNED_BY.replace(
                        "%moderator%",
                        "<font color='#788691'>" + TextUtils.htmlEncode(ban.moderator.toString()) + "</font>"
                )
        )
        // Rebinding replaces the holder's item, so a recycled row's click reports the ban it now
        // shows.
        x.item = bans[position]
    }

    override fun getItemCount(): Int = bans.size

    inner class BanViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Set in onBindViewHolder; the click listener reads it at the moment of the click.
         */
        lateinit var item: PDJBoothBan

        private val rootView = v
        val usernameView: TextView = v.findViewById(R.id.banned_user)
        val bannedByView: TextView = v.findViewById(R.id.banned_by)
        val durationView: TextView = v.findViewById(R.id.duration)

        init {
            rootView.setOnClickListener {
                clickListener(this, item, 0)
            }
        }
    }

    // Newest bans first
    private object TimestampComparator : Comparator<PDJBoothBan> {
        private fun compareTimestamps(ban: PDJBoothBan, ban1: PDJBoothBan): Int {
            // Comparing ban1 to ban reverses the order. For timestamps 5 and 9, compare(ban@5,
            // ban@9) is 9.compareTo(5), which is positive, so the ban at 9 sorts first.
            return ban1.timestamp.compareTo(ban.timestamp)
        }

        override fun compare(o: PDJBoothBan, o1: PDJBoothBan): Int {
            return compareTimestamps(o, o1)
        }
    }
}
