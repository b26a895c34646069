/*
 * Shows a room's DJ waitlist in a RecyclerView, one row per waiting user, in the order of the
 * booth's waiting-DJ ids. At construction it turns those ids into PDJRoomUser entries through
 * roomState. On the first fill, any id the room state cannot resolve starts an asynchronous user
 * load, and each finished load re-runs the same fill on the main thread. Binding shows a 1-based
 * position, the username, a role icon and name color, and a move handle that setMoveEnabled
 * toggles for all rows. Row clicks go to clickListener.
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
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.model.PDJUser
import com.evnelix.plugdj.manager.UserManager
import com.evnelix.plugdj.utils.Callback

class WaitlistAdapter(private val roomState: PDJRoomState, private val clickListener: (WaitlistViewHolder, PDJRoomUser, Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val userManager: UserManager = PlugDJ.getInstance().userManager
    /**
     * Holds the rows in waitlist order. Ids that roomState cannot resolve have no entry, so row
     * positions can differ from indexes in waitingDJs.
     */
    private val users = mutableListOf<PDJRoomUser>()
    /**
     * Read by every bind to show or hide the move handle.
     */
    private var moveEnabled = false

    init {
        // Fills the list at construction, so the first layout already has every user that the room
        // state knows.
        loadWaitingDjs(roomState.booth.waitingDJs)
    }

    /**
     * There is only one row layout, so every position reports view type 0.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }
    
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return inflateViewHolder(parent, viewType)
    }

    /**
     * Passes false for attachToRoot because RecyclerView attaches the row view itself.
     */
    fun inflateViewHolder(parent: ViewGroup, viewType: Int): WaitlistViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.waitlist_dj_item, parent, false)
        return WaitlistViewHolder(contactView)
    }

    /**
     * Rebinds every row so each move handle picks up the new visibility.
     */
    fun setMoveEnabled(enabled: Boolean) {
        moveEnabled = enabled
        notifyDataSetChanged()
    }

    /**
     * A non-empty list counts as already loaded. That case rebuilds from the ids without starting
     * any user loads.
     */
    fun loadWaitingDjs(djs: List<Int>) {
        if(users.isEmpty()) {
            for (userId in djs) {
                val user = roomState.getUser(userId)
                if (user != null) {
                    users.add(user)
                } else {
                    // The callback ignores the loaded user and re-runs this method with the same
                    // id list on the main thread. A loaded user then shows only if
                    // roomState.getUser returns it on that pass.
                    userManager.loadUser(userId, true, true, object : Callback<PDJUser> {
                        override fun call(data: PDJUser) {
                            onUserLoaded(data)
                        }

                        fun onUserLoaded(user: PDJUser) {
                            PlugDJ.runOnMainThread(Runnable { loadWaitingDjs(djs) })
                        }
                    })
                }
            }
            // Don't wait for users to load
            notifyDataSetChanged()
        } else {
            // Rebuilds from scratch so removed or reordered ids are reflected. For ids [5, 9, 2]
            // where 9 is unknown, the rows are users 5 and 2, shown as positions 1 and 2.
            users.clear()
            for (userId in djs) {
                val user = roomState.getUser(userId)
                if (user != null) {
                    users.add(user)
                }
            }
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as WaitlistViewHolder

        // Set item views based on your views and data model
        holder.positionView.text = "" + (position + 1)
        val user = users[position]
        holder.usernameView.text = user.username
        // The icon is hidden only for users with no room role, no global role and no silver
        // status.
        if (user.role != PDJRoomRole.NONE || user.isSilver || user.gRole != PDJGlobalRole.NONE) {
            holder.roleIcon.visibility = View.VISIBLE
        } else {
            holder.roleIcon.visibility = View.GONE
        }
        // The room-role icon is set first. The global-role block below overwrites it, so a bouncer
        // who is also ADMIN shows the admin icon.
        when (user.role) {
            PDJRoomRole.NONE -> if (user.isSilver) {
                if (user.sub == 1)
                    holder.roleIcon.setImageResource(R.drawable.icon_chat_sub)
                else {
                    val drawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.icon_chat_silver_sub)
                    // Tints the silver-sub drawable before showing it. Non-sub silver users get
                    // this tinted icon, and sub == 1 users get the plain sub icon.
                    drawable?.setColorFilter(Color.parseColor("#8391ae"), PorterDuff.Mode.SRC_ATOP)
                    holder.roleIcon.setImageDrawable(drawable)
                }
            } else
                holder.roleIcon.setImageBitmap(null)
            PDJRoomRole.RDJ -> holder.roleIcon.setImageResource(R.drawable.icon_chat_dj)
            PDJRoomRole.BOUNCER -> holder.roleIcon.setImageResource(R.drawable.icon_chat_bouncer)
            PDJRoomRole.MANAGER -> holder.roleIcon.setImageResource(R.drawable.icon_chat_manager)
            PDJRoomRole.HOST, PDJRoomRole.CO_HOST -> holder.roleIcon.setImageResource(R.drawable.icon_chat_host)
            else -> {}
        }
        when (user.gRole) {
            PDJGlobalRole.PROMOTER -> holder.roleIcon.setImageResource(R.drawable.icon_chat_promoter)
            PDJGlobalRole.PLOT  -> holder.roleIcon.setImageResource(R.drawable.icon_chat_plot_member)
            PDJGlobalRole.SITE_MODERATOR -> holder.roleIcon.setImageResource(R.drawable.icon_chat_site_moderator)
            PDJGlobalRole.BRAND_AMBASSADOR -> holder.roleIcon.setImageResource(R.drawable.icon_chat_ba)
            PDJGlobalRole.ADMIN -> holder.roleIcon.setImageResource(R.drawable.icon_chat_admin)
            else -> {}
        }
        // The color follows the same precedence as the icon: first room role or subscription, then
        // any listed global role replaces it.
        if (user.role == PDJRoomRole.NONE) {
            if (user.isSilver) {
                if (user.sub == 1)
                    holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.gold_sub))
                else
                    holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.silver_sub))
            } else {
                holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.pleb_color))
            }
        } else
            holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.purple))
        if (user.gRole == PDJGlobalRole.PROMOTER) {
            holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.promoter))
        } else if (user.gRole == PDJGlobalRole.PLOT) {
            holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.plot))
        } else if (user.gRole == PDJGlobalRole.SITE_MODERATOR) {
            holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.moderator))
        } else if (user.gRole == PDJGlobalRole.BRAND_AMBASSADOR) {
            holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.green_ba))
        } else if (user.gRole == PDJGlobalRole.ADMIN) {
            holder.usernameView.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.blue_admin))
        }

        // Both branches set visibility because recycled rows keep the state of their previous
        // bind.
        if (moveEnabled) {
            holder.moveIcon.visibility = View.VISIBLE
        } else {
            holder.moveIcon.visibility = View.GONE
        }

        // The click handler reads this field, so a row passes the user it currently shows.
        holder.item = users[position]
    }

    override fun getItemCount(): Int {
        return users.size
    }

    /**
     * An inner class, so it can reach the adapter's clickListener.
     */
    inner class WaitlistViewHolder internal constructor(val v: View) : RecyclerView.ViewHolder(v) {
        lateinit var item: PDJRoomUser
        val moveIcon: ImageView = v.findViewById(R.id.move)
        val positionView: TextView = v.findViewById(R.id.pos_tv)
        val usernameView: TextView = v.findViewById(R.id.username_tv)
        val roleIcon: ImageView = v.findViewById(R.id.role_iv)
        
        init {
            v.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The third argument is always 0.
                    clickListener(this@WaitlistViewHolder, item, 0)
                }

            })
        }
    }
}
