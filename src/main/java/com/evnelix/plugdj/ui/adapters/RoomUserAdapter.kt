/*
 * Binds a list of room users to RecyclerView rows, each showing a username, a role badge, a
 * username colour and a vote or grab icon. The list is sorted once at construction, and every row
 * is then bound from the user's role fields plus the shared room state's vote and grab maps.
 * Global-role styling is applied after room-role styling, so it wins wherever both set a value. A
 * tap on a row passes the holder and the user last bound to it to the supplied listener.
 */
package com.evnelix.plugdj.ui.adapters

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import java.util.Collections

class RoomUserAdapter(private val roomState: PDJRoomState,
                      private val userList: MutableList<PDJRoomUser>,
                      private val clickListener : (RoomUserViewHolder, PDJRoomUser, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Sorts the caller's list in place by PDJRoomUser's natural order, so positions refer to
        // that order. The caller sees the change too, and later edits to the list are not
        // re-sorted here.
        Collections.sort(userList)
    }

    /**
     * Every row shares one view type and the user_item layout.
     */
    override fun getItemViewType(position: Int): Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.user_item, parent, false)

        return RoomUserViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as RoomUserViewHolder).apply {
            val currentItem = userList[position]
            usernameView.text = currentItem.username

            // CO_HOST and HOST share the host badge. For NONE, a silver user with sub == 1 gets
            // the sub badge and any other silver user gets the tinted silver badge. A non-silver
            // user gets a cleared image, so a recycled holder does not keep the previous row's
            // badge.
            when (currentItem.role) {
                PDJRoomRole.CO_HOST, PDJRoomRole.HOST -> roleView.setImageResource(R.drawable.icon_chat_host)
                PDJRoomRole.MANAGER -> roleView.setImageResource(R.drawable.icon_chat_manager)
                PDJRoomRole.BOUNCER -> roleView.setImageResource(R.drawable.icon_chat_bouncer)
                PDJRoomRole.RDJ -> roleView.setImageResource(R.drawable.icon_chat_dj)
                PDJRoomRole.NONE -> if (currentItem.isSilver) {
                    if (currentItem.sub == 1) {
                        roleView.setImageResource(R.drawable.icon_chat_sub)
                    } else {
                        // getDrawable can return null, and then the safe call skips tinting and
                        // setImageDrawable receives null, which clears the badge.
                        val d = ContextCompat.getDrawable(rootView.context, R.drawable.icon_chat_silver_sub)
                        d?.setColorFilter(Color.parseColor("#8391ae"), PorterDuff.Mode.SRC_ATOP)

                        roleView.setImageDrawable(d)
                    }
                } else {
                    roleView.setImageBitmap(null)
                }
            }

            // A global role icon takes precedence over the room role icon
            when (currentItem.gRole) {
                // Global roles not listed here fall through to the else branch and keep the room
                // badge set above.
                PDJGlobalRole.SITE_MODERATOR -> roleView.setImageResource(R.drawable.icon_chat_site_moderator)
                PDJGlobalRole.ADMIN -> roleView.setImageResource(R.drawable.icon_chat_admin)
                PDJGlobalRole.BRAND_AMBASSADOR -> roleView.setImageResource(R.drawable.icon_chat_ba)
                PDJGlobalRole.PLOT -> roleView.setImageResource(R.drawable.icon_chat_plot_member)
                PDJGlobalRole.PROMOTER -> roleView.setImageResource(R.drawable.icon_chat_promoter)
                else -> {}
            }

            // For example, role NONE, isSilver true and sub 0 gives the silver_sub colour, while
            // any room role other than NONE gives purple.
            if (currentItem.role == PDJRoomRole.NONE) {
                if (currentItem.isSilver) {
                    if (currentItem.sub == 1) {
                        usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.gold_sub))
                    } else {
                        usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.silver_sub))
                    }
                } else {
                    usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.pleb_color))
                }
            } else {
                usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.purple))
            }

            // Runs after the room-role colour, so an ADMIN who is also HOST ends up blue_admin
            // rather than purple.
            if (currentItem.gRole == PDJGlobalRole.PROMOTER) {
                usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.promoter))
            } else if (currentItem.gRole == PDJGlobalRole.PLOT) {
                usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.plot))
            } else if (currentItem.gRole == PDJGlobalRole.SITE_MODERATOR) {
                usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.moderator))
            } else if (currentItem.gRole == PDJGlobalRole.BRAND_AMBASSADOR) {
                usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.green_ba))
            } else if (currentItem.gRole == PDJGlobalRole.ADMIN) {
                usernameView.setTextColor(ContextCompat.getColor(rootView.context, R.color.blue_admin))
            }

            // A user missing from votes counts as 0. A vote of -1 also shows no icon, just like no
            // vote, and only 1 shows the like icon.
            val vote = if (roomState.votes.containsKey(currentItem.id)) roomState.votes[currentItem.id] else 0
            when (vote) {
                0, -1 -> voteView.setImageBitmap(null)
                1 -> voteView.setImageResource(R.drawable.icon_like)
            }
            // Applied after the vote icon, so a user who both liked and grabbed shows only the
            // grab icon.
            if (roomState.grabs.containsKey(currentItem.id)) {
                voteView.setImageResource(R.drawable.icon_grab)
            }

            // Records the bound user for the holder's click handler.
            item = userList[position]
        }
    }

    override fun getItemCount(): Int = userList.size

    /**
     * Declared inner so the holder can reach the adapter's clickListener.
     */
    inner class RoomUserViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val rootView = v
        val usernameView : TextView = rootView.findViewById(R.id.username_tv)
        val roleView : ImageView = rootView.findViewById(R.id.role_iv)
        val voteView : ImageView = rootView.findViewById(R.id.vote_iv)
        init {
            // Reads item when the tap happens, so the listener gets the user most recently bound
            // to this holder. The third argument is always 0.
            rootView.setOnClickListener { clickListener(this, item, 0) }
        }

        lateinit var item : PDJRoomUser
    }
}
