/*
 * Shows a room's staff as one list: a header row for each staff role that has members, then that
 * role's users, ordered by role and then by name. rebuild reads the staff from roomState into
 * items, sorts them and refreshes the list. getItemViewType tells headers and users apart, and the
 * create and bind methods use that same code. A click on a user row calls clickListener with the
 * row's holder and user.
 */
package com.evnelix.plugdj.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.translation.PDJStaffSection
import java.util.Collections
import kotlin.reflect.KFunction

/**
 * clickListener is kept as a KFunction and called through an unchecked cast, so it must take a
 * UserViewHolder, a PDJRoomUser and an Int; staffSection supplies the header texts.
 */
class StaffListAdapter(private val roomState: PDJRoomState, private val clickListener: KFunction<Unit>, private val staffSection: PDJStaffSection) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds RoleSection headers and PDJRoomUser rows in display order; nothing but rebuild changes
     * it.
     */
    private val items = mutableListOf<Any>()

    /**
     * items is filled here, before the list first asks for the item count.
     */
    init { rebuild() }

    override fun getItemViewType(position: Int): Int {
        // 0 marks a header and 1 a user; onCreateViewHolder and onBindViewHolder depend on these
        // same two numbers.
        return when (items[position]) {
            is RoleSection -> 0
            else -> 1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder? {
        return when (viewType) {
            0 -> RoleViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.role_item, parent, false))
            1 -> UserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.staff_item, parent, false))
            else -> null
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            0 -> {
                holder as RoleViewHolder

                val section = items[position] as RoleSection

                holder.itemPosition = position

                // The HOST header stands for hosts and co-hosts alike, since rebuild never adds a
                // CO_HOST header.
                when (section.role) {
                    PDJRoomRole.HOST,
                    PDJRoomRole.CO_HOST -> {
                        holder.iconView.setImageResource(R.drawable.icon_chat_host)
                        holder.roleView.text = staffSection.SECTION_HOST_AND_CO_HOST
                    }
                    PDJRoomRole.MANAGER -> {
                        holder.iconView.setImageResource(R.drawable.icon_chat_manager)
                        holder.roleView.text = staffSection.SECTION_MANAGERS
                    }
                    PDJRoomRole.BOUNCER -> {
                        holder.iconView.setImageResource(R.drawable.icon_chat_bouncer)
                        holder.roleView.text = staffSection.SECTION_BOUNCERS
                    }
                    PDJRoomRole.RDJ -> {
                        holder.iconView.setImageResource(R.drawable.icon_chat_dj)
                        holder.roleView.text = staffSection.SECTION_RDJS
                    }
                    else -> {}
                }
            }

            1 -> {
                holder as UserViewHolder

                val user = items[position] as PDJRoomUser

                holder.usernameView.text = user.username
                (items[position] as PDJRoomUser).apply {
                    holder.item = this
                }
            }
        }
    }

    /**
     * Matches the role exactly, so CO_HOST users are not counted as HOST.
     */
    private fun getUsersWithRole(role: PDJRoomRole): MutableList<PDJRoomUser> {
        val users = mutableListOf<PDJRoomUser>()

        for (user in roomState.staff) if (user.role == role) users.add(user)

        return users
    }

    /**
     * Users and headers share one sort key; any other object sorts as NONE.
     */
    private fun getRole(from: Any): PDJRoomRole {
        return when (from) {
            is PDJRoomUser -> from.role
            is RoleSection -> from.role
            else -> PDJRoomRole.NONE
        }
    }

    /**
     * Reads roomState.staff afresh each time, so call it again after the staff changes; it
     * replaces every item and redraws the whole list.
     */
    fun rebuild() {
        items.clear()

        // A header is added only for a role with at least one member; staff with any other role
        // are still listed, just without a header.
        if (!getUsersWithRole(PDJRoomRole.HOST).isEmpty() || !getUsersWithRole(PDJRoomRole.CO_HOST).isEmpty()) items.add(RoleSection(PDJRoomRole.HOST))
        if (!getUsersWithRole(PDJRoomRole.MANAGER).isEmpty()) items.add(RoleSection(PDJRoomRole.MANAGER))
        if (!getUsersWithRole(PDJRoomRole.BOUNCER).isEmpty()) items.add(RoleSection(PDJRoomRole.BOUNCER))
        if (!getUsersWithRole(PDJRoomRole.RDJ).isEmpty()) items.add(RoleSection(PDJRoomRole.RDJ))

        items.addAll(roomState.staff)

        Collections.sort(items, object : Comparator<Any> {
            override fun compare(lhso: Any?, rhso: Any?): Int {
                val lhs = getRole(lhso!!)
                val rhs = getRole(rhso!!)

                // Returning 1 when lhs has the lower id puts higher role ids first.
                if (lhs.id < rhs.id) return 1
                if (lhs.id > rhs.id) return -1

                if (lhs.id == rhs.id) {
                    // Within one role, the header sorts before its users.
                    if (lhso is PDJRoomUser && rhso is RoleSection) return 1
                    if (lhso is RoleSection && rhso is PDJRoomUser) return -1

                    val lhU = (lhso as PDJRoomUser).username
                    val rhU = (rhso as PDJRoomUser).username

                    // Names compare in lower case, and a null name counts as "UNKNOWN (NULL)";
                    // managers "bob" and "Amy" come out as the MANAGER header, then Amy, then bob.
                    return (lhU ?: "UNKNOWN (NULL)").toLowerCase().compareTo((rhU ?: "UNKNOWN (NULL)").toLowerCase())
                }

                return 1
            }
        })

        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    inner class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val usernameView = itemView.findViewById<TextView>(R.id.username_tv)
        lateinit var item: PDJRoomUser

        init {
            itemView.setOnClickListener {
                // The listener is a function reference called with this holder, the user and 0
                @Suppress("UNCHECKED_CAST")
                (clickListener as (UserViewHolder, PDJRoomUser, Int) -> Unit)(this, item, 0)
            }
        }
    }

    private class RoleSection(val role: PDJRoomRole)

    class RoleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val roleView = itemView.findViewById<TextView>(R.id.role_tv)
        val iconView = itemView.findViewById<ImageView>(R.id.role_iv)
        /**
         * Set to the row's adapter position on each bind.
         */
        var itemPosition: Int = 0
    }
}
