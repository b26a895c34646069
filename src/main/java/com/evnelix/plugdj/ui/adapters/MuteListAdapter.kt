package com.evnelix.plugdj.ui.adapters

import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJMute
import com.evnelix.plugdj.api.translation.PDJMuteListSection
import com.evnelix.plugdj.utils.Utils

/**
 * Class that represents the adapter for the mute list
 * @param mutes The list of mutes
 * @param clickListener The lambda that's called when a mute item is clicked
 * @param muteListSection Language section which is responsible for localization
 */
internal class MuteListAdapter(
    private val mutes: List<PDJMute>,
    private val clickListener: (MuteListAdapter.BannedUserViewHolder, PDJMute, Int) -> Unit,
    private val muteListSection: PDJMuteListSection
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(parent, viewType)
    }

    override fun getItemViewType(viewType: Int) = 0

    /**
     * Class that represents our view holder. It shows the user name, the moderator who muted
     * the user and the time until the mute expires
     *
     * @param v The root view
     */
    inner class BannedUserViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        lateinit var item: PDJMute
        private val rootView: View = v
        val usernameView: TextView = itemView.findViewById(R.id.banned_user)
        val bannedByView: TextView = itemView.findViewById(R.id.banned_by)
        val durationView: TextView = itemView.findViewById(R.id.duration)

        init {
            rootView.setOnClickListener {
                // item is lateinit, so this relies on onBindViewHolder having run before the row
                // can be clicked. The third argument is always 0.
                clickListener(this, item, 0)
            }
        }
    }

    /**
     * Creates an instance of the view holder.
     */
    fun inflateViewHolder(parent: ViewGroup, viewType: Int): MuteListAdapter.BannedUserViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself. The parent only
        // supplies layout params.
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.ban_item, parent, false)

        return BannedUserViewHolder(view)
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because getItemViewType always returns 0 and onCreateViewHolder only
        // builds BannedUserViewHolder.
        val x = h as MuteListAdapter.BannedUserViewHolder
        val mute = mutes[position]
        x.usernameView.text = mute.username
        x.durationView.text = "Expires in " + Utils.formatTime(mute.expires)
        // Only the exact, case-sensitive %moderator% placeholder in the localized text is
        // replaced, and the name is wrapped in a coloured font tag.
        x.bannedByView.text = Html.fromHtml(muteListSection.MUTED_BY
                .replace("%moderator%", "<font color='#788691'>" + mute.moderator + "</font>", false))
        // The click listener reads this, so it must follow every rebind.
        x.item = mutes[position]
    }

    override fun getItemCount() = mutes.size
}
