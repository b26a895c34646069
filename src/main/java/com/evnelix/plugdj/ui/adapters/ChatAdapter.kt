/*
 * Renders a chat feed of mixed entries (system notices, action notices and boxes of consecutive
 * user messages) into a RecyclerView from a private list it owns. Entries come in through the
 * constructor, addMessage and appendChatItems and leave through removeMessage, removeMessagesByCid
 * and clearMessages. Each of these methods raises the matching RecyclerView notification.
 * getItemViewType picks a holder kind from the entry's class, onCreateViewHolder inflates the
 * layout for that kind, and onBindViewHolder fills the views. Each user box shows its messages in
 * a nested list whose MessagesAdapter is built on first bind and cached in userAdapters, keyed by
 * the same entry object held in chatMessages.
 */
package com.evnelix.plugdj.ui.adapters

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.util.Linkify
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.badge.widget.BadgeView
import com.evnelix.plugdj.api.model.PDJActionChatMessage
import com.evnelix.plugdj.api.model.PDJBoxedUserChatMessages
import com.evnelix.plugdj.api.model.PDJChat
import com.evnelix.plugdj.api.model.PDJChatActionType
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomUser
import com.evnelix.plugdj.api.model.PDJSystemChatMessage
import com.evnelix.plugdj.api.model.PDJUserChatMessage
import com.evnelix.plugdj.utils.ItemBinder
import com.evnelix.plugdj.utils.ItemClickListener

/**
 * The two listeners are not used by this class itself; they are passed on to each
 * BoxedUserViewHolder and each MessagesAdapter it builds.
 */
class ChatAdapter(chatMessagesCopy: List<PDJChat>, private val usernameClickListener: ItemBinder<PDJRoomUser>, private val chatMessageLongClickListener: ItemClickListener<PDJBoxedUserChatMessages>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The session is read once, when the adapter is constructed, and the badge and room managers
     * below come from it, so a later session change is not seen by this adapter.
     */
    private val session = PlugDJInstance.getCurrent()
    private val badgeManager = session.badgeManager
    private val roomManager = session.roomManager
    // Cache of the inner message adapters, one per boxed user message
    private val userAdapters = LinkedHashMap<PDJChat, MessagesAdapter?>()
    /**
     * Backing list for every position-based method; index i here is adapter position i.
     */
    private val chatMessages = mutableListOf<PDJChat>()

    /**
     * Boxed user entries are stored as the result of clone() and other entries as given. Each
     * stored entry is also seeded in userAdapters with a null adapter, which
     * getOrCreateUserAdapter replaces on first bind.
     */
    init {
        chatMessagesCopy.forEach { m ->
            val copy = ((m as? PDJBoxedUserChatMessages)?.clone() ?: m) as PDJChat
            chatMessages.add(copy)
            userAdapters[copy] = null
        }
    }

    /**
     * Integer view types shared by getItemViewType and onCreateViewHolder; the values must stay
     * distinct so each maps to one holder class.
     */
    private object ViewType {
        val userChatType = 1
        val systemChatType = 2
        val emptyChatType = 3
        val actionChatType = 4
        val adChatType = 5
    }

    /**
     * Empties both the entries and the adapter cache together so no cached inner adapter outlives
     * its entry, then rebinds everything.
     */
    fun clearMessages() {
        chatMessages.clear()
        userAdapters.clear()
        notifyDataSetChanged()
    }

    /**
     * Stores a cloned box or the entry as given, the same rule as the constructor. It appends only
     * at the end, so existing rows keep their positions and their alternating colours. No cache
     * slot is added here; getOrCreateUserAdapter creates one on bind.
     */
    fun addMessage(chatItem: PDJChat) {
        val copy = ((chatItem as? PDJBoxedUserChatMessages)?.clone() ?: chatItem) as PDJChat
        chatMessages.add(copy)
        notifyItemInserted(chatMessages.size - 1)
    }

    /**
     * Adds messages to the most recent box whose uid equals i, using lastOrNull, so older boxes
     * from the same user are left alone. If no box matches, nothing changes and no notification
     * fires. The box's own list is changed in place, and notifyItemChanged rebinds only that row.
     */
    fun appendChatItems(i: Int, chatItems: List<PDJUserChatMessage>) {
        chatMessages.filterIsInstance<PDJBoxedUserChatMessages>().lastOrNull { it.uid == i }?.let { messages ->
            val index = chatMessages.indexOf(messages)
            messages.chatMessages.addAll(chatItems)
            notifyItemChanged(index)
        }
    }

    /**
     * Removes the whole first box that reports containing cid, not just the one message. When no
     * box contains it, nothing happens.
     */
    fun removeMessagesByCid(cid: String) {
        chatMessages.filterIsInstance<PDJBoxedUserChatMessages>().firstOrNull { it.containCID(cid) }?.let {
            removeMessage(it)
        }
    }

    /**
     * Drops the entry and its cached inner adapter together. A full rebind is used, so rows after
     * the removed one get their position-based background and the first-row link rule recomputed
     * for their new positions.
     */
    fun removeMessage(chatItem: PDJChat) {
        chatMessages.remove(chatItem)
        userAdapters.remove(chatItem)
        notifyDataSetChanged()
    }

    /**
     * Chooses the holder kind by the entry's runtime class. Any entry that is neither a system nor
     * an action message is treated as a user box, and onBindViewHolder later casts it to
     * PDJBoxedUserChatMessages.
     */
    override fun getItemViewType(i: Int): Int {
        return when(getChatAt(i)) {
            is PDJSystemChatMessage -> {
                ViewType.systemChatType
            }

            is PDJActionChatMessage -> {
                ViewType.actionChatType
            }

            else -> {
                ViewType.userChatType
            }
        }
    }

    /**
     * The i here is a view type from ViewType, not a position. Each kind inflates its own layout
     * with attachToRoot false, since RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder? {
        return when(i) {
            ViewType.userChatType -> {
                BoxedUserViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_item, parent, false), usernameClickListener, chatMessageLongClickListener)
            }

            ViewType.systemChatType -> {
                SystemChatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.systemchat_item, parent, false))
            }

            ViewType.actionChatType -> {
                ActionChatViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.action_chat_item, parent, false))
            }

            ViewType.emptyChatType -> {
                EmptyViewHolder(View(parent.context))
            }

            ViewType.adChatType -> {
                AdViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.chat_ad_item, parent, false))
            }

            else -> {
                null
            }
        }
    }

    // Alternating row background
    private fun getRowBackgroundColor(i: Int): String {
        return when(i%2) {
            0 -> {
                "#111317"
            }

            else -> {
                "#0a0a0a"
            }
        }
    }

    /**
     * Looks up the cached inner adapter for this box and builds one on a miss. A recycled holder
     * rebinding the same entry then reuses that adapter instead of creating a new one.
     */
    private fun getOrCreateUserAdapter(messages: PDJBoxedUserChatMessages): MessagesAdapter {
        var adapter = userAdapters[messages]
        if(adapter == null) {
            adapter = MessagesAdapter(messages, chatMessageLongClickListener)
            userAdapters[messages] = adapter
        }
        return adapter
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, i: Int) {
        when(h) {
            is SystemChatViewHolder -> {
                val systemChatMessage = getChatAt(i) as PDJSystemChatMessage
                h.rootView.setBackgroundColor(Color.parseColor(getRowBackgroundColor(i)))
                // The row at position 0 has link detection turned off, and every other system row
                // turns it back on. Both branches set the flags explicitly because the holder may
                // be reused from another position. The mask is set before setText, because
                // TextView applies the auto-link mask when text is set.
                if(i == 0) {
                    h.messageView.setLinksClickable(false)
                    h.messageView.setAutoLinkMask(0)
                } else {
                    h.messageView.setLinksClickable(true)
                    h.messageView.setAutoLinkMask(Linkify.WEB_URLS)
                }
                // HTML-flagged messages are parsed into styled text; others are shown as plain
                // text.
                if (systemChatMessage.isHtml) {
                    h.messageView.setText(Html.fromHtml(systemChatMessage.message))
                } else {
                    h.messageView.setText(systemChatMessage.message)
                }
            }

            is BoxedUserViewHolder -> {
                // Any exception in this block is logged and swallowed. The holder's user details
                // are then cleared so the previous item's content is not shown.
                try {
                    val userMessagesItem = getChatAt(i) as PDJBoxedUserChatMessages
                    // Stored on the holder so its click and long-click listeners, set up once in
                    // its init, act on whichever box is currently bound.
                    h.messages = userMessagesItem
                    h.chatRecycler.adapter = getOrCreateUserAdapter(userMessagesItem)
                    h.timeView.text = userMessagesItem.firstChatMessage.time
                    // Throws if the box has no user; the catch below then resets the row.
                    val user = userMessagesItem.user!!
                    // Room roles not listed here leave the icon's image untouched. For NONE, the
                    // visibility line below hides the icon.
                    when(user.role) {
                        PDJRoomRole.RDJ -> {
                            h.roomRoleIcon.setImageResource(R.drawable.icon_chat_dj)
                        }

                        PDJRoomRole.BOUNCER -> {
                            h.roomRoleIcon.setImageResource(R.drawable.icon_chat_bouncer)
                        }

                        PDJRoomRole.MANAGER -> {
                            h.roomRoleIcon.setImageResource(R.drawable.icon_chat_manager)
                        }

                        PDJRoomRole.CO_HOST,
                        PDJRoomRole.HOST -> {
                            h.roomRoleIcon.setImageResource(R.drawable.icon_chat_host)
                        }

                        else -> {

                        }
                    }
                    when(user.gRole) {
                        PDJGlobalRole.PROMOTER -> {
                                h.globalRoleIcon.setImageResource(R.drawable.icon_chat_promoter2)
                        }

                        PDJGlobalRole.PLOT -> {
                                h.globalRoleIcon.setImageResource(R.drawable.icon_chat_plot2)
                        }

                        PDJGlobalRole.SITE_MODERATOR -> {
                                h.globalRoleIcon.setImageResource(R.drawable.icon_chat_site_moderator)
                        }

                        PDJGlobalRole.BRAND_AMBASSADOR -> {
                                h.globalRoleIcon.setImageResource(R.drawable.icon_chat_ba)
                        }

                        PDJGlobalRole.ADMIN -> {
                                h.globalRoleIcon.setImageResource(R.drawable.icon_chat_admin2)
                        }

                        else -> {

                        }
                    }
                    // Visibility is decided separately from the image choice above, so a recycled
                    // icon is hidden whenever its role is NONE.
                    h.roomRoleIcon.visibility = if (user.role != PDJRoomRole.NONE)  View.VISIBLE else View.GONE
                    h.globalRoleIcon.visibility = if (user.gRole != PDJGlobalRole.NONE) View.VISIBLE else View.GONE
                    // For silver users, sub == 1 shows the plain sub icon and sub == 0 shows the
                    // silver icon tinted through SRC_ATOP. In both cases the icon is hidden for
                    // brand ambassadors and admins. Users who are not silver never show it.
                    if (user.silver && user.sub == 1) {
                        if(user.gRole == PDJGlobalRole.BRAND_AMBASSADOR || user.gRole == PDJGlobalRole.ADMIN) {
                            h.subIcon.visibility = View.GONE
                        } else {
                            h.subIcon.setImageResource(R.drawable.icon_chat_sub)
                            h.subIcon.visibility = View.VISIBLE
                        }
                    } else if (user.silver && user.sub == 0) {
                        if(user.gRole == PDJGlobalRole.BRAND_AMBASSADOR || user.gRole == PDJGlobalRole.ADMIN) {
                            h.subIcon.visibility = View.GONE
                        } else {
                            val drawable = h.rootView.resources.getDrawable(R.drawable.icon_chat_silver_sub)
                            drawable.setColorFilter(Color.parseColor("#8391ae"), PorterDuff.Mode.SRC_ATOP)
                            h.subIcon.setImageDrawable(drawable)
                            h.subIcon.visibility = View.VISIBLE
                        }
                    } else {
                        h.subIcon.visibility = View.GONE
                    }
                    h.usernameView.text = userMessagesItem.un
                    h.usernameView.setTextColor(user.color)
                    val mentioned = userMessagesItem.firstChatMessage.isMentioned
                    // The mention style depends on the local user, not the sender. Checks run in
                    // order: admin, then brand ambassador, then any room role above NONE, then sub
                    // == 1, then the default. For example, a local bouncer with sub == 1 gets the
                    // staff style, because the staff check comes first.
                    if(mentioned) {
                        val roomState = roomManager.roomState
                        // When the local user is missing from room state, the default mention
                        // style is used.
                        val myUser = roomState?.getUser(PlugDJ.getInstance().me.id)
                        if (myUser?.gRole == PDJGlobalRole.ADMIN) {
                            h.mentionIcon.setBackgroundResource(R.drawable.mention_admin)
                        } else if (myUser?.gRole == PDJGlobalRole.BRAND_AMBASSADOR) {
                            h.mentionIcon.setBackgroundResource(R.drawable.mention_ba)
                        } else if (myUser != null && myUser.role.id > PDJRoomRole.NONE.id) {
                            h.mentionIcon.setBackgroundResource(R.drawable.mention_staff)
                        } else if (myUser?.sub == 1) {
                            h.mentionIcon.setBackgroundResource(R.drawable.mention_sub)
                        } else {
                            h.mentionIcon.setBackgroundResource(R.drawable.mention)
                        }
                    } else {
                        // Clearing the background here keeps a recycled row from showing a
                        // previous mention marker.
                        h.mentionIcon.background = null
                    }
                    // No badge id, or an id the badge manager cannot resolve, both clear the badge
                    // view.
                    val badgeItem = user.badge?.let { badgeManager.getBadge(it) }
                    if(badgeItem != null) {
                        h.badgeView.setBadge(badgeItem)
                    } else {
                        h.badgeView.setBadge(null)
                    }
                    // Set last. The catch below also sets it when an earlier step throws.
                    h.rootView.setBackgroundColor(Color.parseColor(getRowBackgroundColor(i)))
                } catch (e: Exception) {
                    Log.e("plug.dj", "ChatAdapter", e)
                    h.roomRoleIcon.visibility = View.GONE
                    h.globalRoleIcon.visibility = View.GONE
                    h.subIcon.visibility = View.GONE
                    h.mentionIcon.background = null
                    h.badgeView.setBadge(null)
                    // Re-reads the entry with a safe cast and getOrNull, so this line shows no
                    // name rather than throwing again when the cast or index failed.
                    h.usernameView.text = (chatMessages.getOrNull(i) as? PDJBoxedUserChatMessages)?.un
                    // Restores the text colours captured when the holder was built, undoing any
                    // user colour set by an earlier bind.
                    h.usernameView.setTextColor(h.defaultUsernameColors)
                    h.rootView.setBackgroundColor(Color.parseColor(getRowBackgroundColor(i)))
                }
            }

            is ActionChatViewHolder -> {
                val actionChatItem = getChatAt(i) as PDJActionChatMessage
                h.usernameView.text = actionChatItem.un
                // Only a positive uid is looked up in the room state. A uid of 0 or below, a
                // missing room state, or a user absent from it all fall back to the same fixed
                // colour.
                if(actionChatItem.uid > 0) {
                    val roomState = roomManager.roomState
                    val user = roomState?.getUser(actionChatItem.uid)
                    val textColor = user?.color ?: Color.parseColor("#00a0df")
                    h.usernameView.setTextColor(textColor)
                } else {
                    h.usernameView.setTextColor(Color.parseColor("#00a0df"))
                }
                // The three system-like types get a 5 dp padded icon and a bold time. The whole
                // row takes the accent colour while the inner content layout keeps the alternating
                // row colour. Other types get 10 dp padding and alternating colours on both views.
                when(actionChatItem.actionType) {
                    PDJChatActionType.UserNameChangedTOS,
                    PDJChatActionType.MaintenanceAlert,
                    PDJChatActionType.SystemMessage -> {
                        h.actionIcon.setBackgroundResource(R.drawable.roundedsquare)
                        val px = dpToPx(h.rootView.context, 5).toInt()
                        h.actionIcon.setPadding(px, px, px, px)
                        h.timeView.setTextColor(Color.parseColor("#00a0df"))
                        h.rootView.setBackgroundColor(Color.parseColor("#00a0df"))
                        h.contentLayout.setBackgroundColor(Color.parseColor(getRowBackgroundColor(i)))
                    }

                    else -> {
                        h.actionIcon.background = null
                        val px = dpToPx(h.rootView.context, 10).toInt()
                        h.actionIcon.setPadding(px, px, px, px)
                        h.timeView.setTextColor(Color.parseColor("#BABABC"))
                        h.rootView.setBackgroundColor(Color.parseColor(getRowBackgroundColor(i)))
                        h.contentLayout.setBackgroundColor(Color.parseColor(getRowBackgroundColor(i)))
                    }
                }
                h.messageView.text = Html.fromHtml(actionChatItem.message)
                // Moderation and DJ-list actions share one colour, a user skip has its own, and
                // every other type, including the three system-like ones, uses the last colour.
                h.messageView.setTextColor(when(actionChatItem.actionType) {
                    PDJChatActionType.ModStaff,
                    PDJChatActionType.ModBan,
                    PDJChatActionType.ModWaitListBan,
                    PDJChatActionType.ModMute,
                    PDJChatActionType.ModRemoveDJ,
                    PDJChatActionType.ModAddDJ,
                    PDJChatActionType.MinChatLevel,
                    PDJChatActionType.DJCycle,
                    PDJChatActionType.DJListLocked,
                    PDJChatActionType.ModMoveDJ -> Color.parseColor("#ac76ff")

                    PDJChatActionType.Skip -> {
                        Color.parseColor("#ffdd6f")
                    }

                    PDJChatActionType.ModSkip -> {
                        Color.parseColor("#ac76ff")
                    }

                    PDJChatActionType.MaintenanceAlert,
                    PDJChatActionType.SystemMessage,
                    PDJChatActionType.UserNameChangedTOS -> Color.parseColor("#FFFFFF")

                    else -> Color.parseColor("#FFFFFF")
                })
                when(actionChatItem.actionType) {
                    PDJChatActionType.UserNameChangedTOS,
                    PDJChatActionType.MaintenanceAlert,
                    PDJChatActionType.SystemMessage -> h.timeView.setTypeface(null, Typeface.BOLD)

                    else -> {
                        h.timeView.setTypeface(null, Typeface.NORMAL)
                    }
                }
                h.timeView.text = actionChatItem.time
                // Stays -1 when no branch matches, either for an action type not listed or for a
                // modifier value outside those handled below, and -1 is then passed to
                // setImageResource.
                var iconId = -1
                when(actionChatItem.actionType) {
                    PDJChatActionType.UserNameChangedTOS,
                    PDJChatActionType.MaintenanceAlert,
                    PDJChatActionType.SystemMessage -> {
                        iconId = R.drawable.icon_menu
                    }

                    PDJChatActionType.ModStaff -> {
                        // The modifier picks the staff level icon; 5 and 6 share the host icon.
                        when(actionChatItem.modifier) {
                            1 -> {
                                iconId = R.drawable.icon_chat_none
                            }

                            2 -> {
                                iconId = R.drawable.icon_chat_dj
                            }

                            3 -> {
                                iconId = R.drawable.icon_chat_bouncer
                            }

                            4 -> {
                                iconId = R.drawable.icon_chat_manager
                            }

                            5,
                            6 -> {
                                iconId = R.drawable.icon_chat_host
                            }

                        }
                    }

                    PDJChatActionType.ModMoveDJ -> {
                        // For move, add and remove actions, modifier 0 and 1 select between the
                        // two icons of each pair; other values leave iconId at -1.
                        when(actionChatItem.modifier) {
                            0 -> {
                                iconId = R.drawable.icon_move_up
                            }

                            1 -> {
                                iconId = R.drawable.icon_move_down
                            }

                        }
                    }

                    PDJChatActionType.ModAddDJ -> {
                        when(actionChatItem.modifier) {
                            0 -> {
                                iconId = R.drawable.icon_add_waitlist
                            }

                            1 -> {
                                iconId = R.drawable.icon_add_booth
                            }

                        }
                    }

                    PDJChatActionType.ModRemoveDJ -> {
                        when(actionChatItem.modifier) {
                            0 -> {
                                iconId = R.drawable.icon_remove_waitlist
                            }

                            1 -> {
                                iconId = R.drawable.icon_remove_booth
                            }

                        }
                    }

                    PDJChatActionType.ModBan -> iconId = R.drawable.icon_ban
                    PDJChatActionType.ModWaitListBan -> iconId = R.drawable.icon_booth_ban_list
                    PDJChatActionType.Skip -> iconId = R.drawable.action_skip
                    PDJChatActionType.ModSkip -> iconId = R.drawable.action_skip
                    PDJChatActionType.ModMute -> iconId = R.drawable.icon_mute
                    PDJChatActionType.DJCycle -> iconId = R.drawable.icon_add_waitlist

                    PDJChatActionType.DJListLocked -> {
                        // Modifier 0 shows unlocked, and both 1 and 2 show locked.
                        when(actionChatItem.modifier) {
                            0 -> {
                                iconId = R.drawable.icon_chat_unlock
                            }

                            1,
                            2 -> {
                                iconId = R.drawable.icon_chat_lock
                            }

                        }
                    }

                    PDJChatActionType.MinChatLevel -> {
                        iconId = R.drawable.icon_mute
                    }

                    else -> {}
                }

                // Runs after the earlier background choice, so for the three system-like types the
                // rounded square set above is cleared here. Only types that reach else get the
                // rounded square, which they did not have from the first branch.
                when(actionChatItem.actionType) {
                    PDJChatActionType.ModBan,
                    PDJChatActionType.ModWaitListBan,
                    PDJChatActionType.ModMute,
                    PDJChatActionType.ModMoveDJ,
                    PDJChatActionType.ModSkip,
                    PDJChatActionType.ModAddDJ,
                    PDJChatActionType.ModRemoveDJ,
                    PDJChatActionType.MinChatLevel,
                    PDJChatActionType.DJListLocked,
                    PDJChatActionType.DJCycle,
                    PDJChatActionType.UserNameChangedTOS,
                    PDJChatActionType.MaintenanceAlert,
                    PDJChatActionType.SystemMessage-> h.actionIcon.background = null

                    else -> {
                        h.actionIcon.setBackgroundResource(R.drawable.roundedsquare)
                    }
                }
                h.actionIcon.setImageResource(iconId)
            }

        }

    }

    /**
     * Plain index into the backing list; an out-of-range position throws.
     */
    private fun getChatAt(i: Int): PDJChat {
        return chatMessages[i]
    }

    override fun getItemCount(): Int {
        return chatMessages.size
    }

    /**
     * Holds the row root, for its background, and the message text view.
     */
    class SystemChatViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val rootView = v
        val messageView = v.findViewById<TextView>(R.id.chat_message_tv)
    }

    /**
     * Caches the action row's views once per holder; contentLayout is coloured separately from
     * rootView in the bind code.
     */
    inner class ActionChatViewHolder(v: View): RecyclerView.ViewHolder(v) {
        val rootView = v
        val actionIcon = v.findViewById<ImageView>(R.id.action_icon_iv)
        val usernameView = v.findViewById<TextView>(R.id.un_tv)
        val timeView = v.findViewById<TextView>(R.id.time_tv)
        val messageView = v.findViewById<TextView>(R.id.system_info_tv)
        val contentLayout: ConstraintLayout = v.findViewById<ConstraintLayout>(R.id.relativeLayout4)
    }

    /**
     * Looks up its views once at construction and keeps them private to the holder.
     */
    inner class AdViewHolder(v: View): RecyclerView.ViewHolder(v) {
        private val rootView: View
        private val iconImage: ImageView
        private val nameView: TextView
        private val descView: TextView
        private val ratingBar: RatingBar
        private val actionView: TextView
        private val contentFrame: FrameLayout

        init {
            rootView = v
            iconImage = v.findViewById<ImageView>(R.id.icon_iv)
            nameView = v.findViewById<TextView>(R.id.name_tv)
            descView = v.findViewById<TextView>(R.id.desc_tv)
            ratingBar = v.findViewById<RatingBar>(R.id.ratingbar)
            actionView = v.findViewById<TextView>(R.id.action_tv)
            contentFrame = v.findViewById<FrameLayout>(R.id.content_info_fl)
        }
    }

    class EmptyViewHolder(v: View): RecyclerView.ViewHolder(v) {
        private val view: View = v
    }

    /**
     * Sets up its nested message list and all click handling once, at creation. The handlers read
     * the messages field, which is replaced on every bind.
     */
    class BoxedUserViewHolder(v: View, private val usernameClickListener: ItemBinder<PDJRoomUser>, private val chatMessageLongClickListener: ItemClickListener<PDJBoxedUserChatMessages>): RecyclerView.ViewHolder(v) {
        val rootView: View = v
        val badgeView = v.findViewById<BadgeView>(R.id.badgeView)
        val mentionIcon = v.findViewById<ImageView>(R.id.mentionIV)
        val roomRoleIcon = v.findViewById<ImageView>(R.id.room_role_iv)
        val globalRoleIcon = v.findViewById<ImageView>(R.id.global_role_iv)
        val subIcon = v.findViewById<ImageView>(R.id.sub_iv)
        val usernameView = v.findViewById<TextView>(R.id.un_tv)
        val timeView = v.findViewById<TextView>(R.id.time_tv)
        val chatRecycler = v.findViewById<RecyclerView>(R.id.chat_rv)
        /**
         * Captured at construction, before any bind calls setTextColor, so it holds the layout's
         * own colours for the error path to restore.
         */
        val defaultUsernameColors = usernameView.textColors
        var messages: PDJBoxedUserChatMessages? = null

        init {
            // Vertical list with nested scrolling off and no item animator, so the inner list does
            // not scroll on its own inside the outer chat list.
            var layoutManager = LinearLayoutManager(rootView.context)
            layoutManager.orientation = LinearLayoutManager.VERTICAL
            chatRecycler.isNestedScrollingEnabled = false
            chatRecycler.layoutManager = layoutManager
            chatRecycler.itemAnimator = null

            // Badge taps pass 1 and username taps pass 0 as the last argument, so the ItemBinder
            // can tell them apart. Both force-unwrap messages, so a tap before the first bind
            // throws.
            badgeView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    usernameClickListener.bindItem(this@BoxedUserViewHolder, messages!!.user, 1)
                }
            })

            usernameView.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View) {
                    usernameClickListener.bindItem(this@BoxedUserViewHolder, messages!!.user, 0)
                }
            })

            // One handler is shared by the row and its inner list. It passes the current box,
            // which may be null before the first bind, and returns true so the long press is
            // consumed.
            val longClickListener = object: View.OnLongClickListener {
                override fun onLongClick(v: View): Boolean {
                    chatMessageLongClickListener.onItemClick(this@BoxedUserViewHolder, messages, 0)
                return true
                }
            }

            chatRecycler.setOnLongClickListener(longClickListener)
            rootView.setOnLongClickListener(longClickListener)
            chatRecycler.isClickable = true
        }
    }

    /**
     * Converts a dp count to pixels with the screen density; for example, 5 dp at density 2.0
     * gives 10.0, which callers truncate with toInt.
     */
    protected fun dpToPx(context: Context, i: Int): Float {
        val resources = context.resources
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, i.toFloat(), resources.displayMetrics)
    }
}
