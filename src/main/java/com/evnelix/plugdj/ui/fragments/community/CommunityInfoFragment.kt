/*
 * Shows the current room's name, host, description and welcome message, and lets a global admin or
 * a room co-host or higher edit the three texts. onCreateView reads the room state once, fills the
 * text views and wires each edit button to a listener that opens a shared input dialog with a type
 * code. The dialog callback sends the new text through the room manager and logs an analytics
 * event; the dialog itself never touches the views. Fresh texts and permission changes arrive
 * through onAppEvent, which is registered in onCreateView and unregistered in onDestroyView.
 */
package com.evnelix.plugdj.ui.fragments.community

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.analytics.HitBuilders
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.events.ModStaffEvent
import com.evnelix.plugdj.api.events.RoomDescriptionUpdateEvent
import com.evnelix.plugdj.api.events.RoomNameUpdateEvent
import com.evnelix.plugdj.api.events.RoomWelcomeUpdateEvent
import com.evnelix.plugdj.api.events.UserUpdateEvent
import com.evnelix.plugdj.api.model.PDJGlobalRole
import com.evnelix.plugdj.api.model.PDJRoomRole
import com.evnelix.plugdj.api.model.PDJRoomState
import com.evnelix.plugdj.api.websocket.model.EventHandler
import com.evnelix.plugdj.manager.WebSocketEventDispatcher
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.ui.views.PlugIconOnlyButton

class CommunityInfoFragment : BaseFragment(), WebSocketEventDispatcher.WebSocketEventListener {
    /**
     * Handles each registered event type: user or staff changes recompute edit permission, and
     * each meta update refreshes only its matching text. Event types not listed fall through the
     * when without effect.
     */
    override fun onAppEvent(pdj: PlugDJ, eventHandler: EventHandler?, roomState: PDJRoomState, obj: Any?) {
        when (eventHandler) {
            is UserUpdateEvent, is ModStaffEvent -> {
                val u = roomState.getUser(pdjActivity.plugDJ!!.me.id)
                // Same rule as onCreateView, comparing role ids numerically, so rank follows id
                // order; either the global role or the room role alone is enough to show all three
                // buttons.
                val canEdit = u!!.gRole.id >= PDJGlobalRole.ADMIN.id || u.role.id >= PDJRoomRole.CO_HOST.id
                for (v in arrayOf<View>(editNameButton, editDescButton, editWelcomeButton)) {
                    v.visibility = if (canEdit) View.VISIBLE else View.GONE
                }
            }
            is RoomNameUpdateEvent -> nameTv.text = formatText(roomState.meta.name)
            is RoomDescriptionUpdateEvent -> descTv.text = formatText(roomState.meta.description)
            is RoomWelcomeUpdateEvent -> welcomeTv.text = formatText(roomState.meta.welcome)
        }
    }

    /**
     * Bound in onCreateView before event registration; reading any of these lateinit views earlier
     * would throw.
     */
    private lateinit var nameTv: TextView
    private lateinit var hostTv: TextView
    private lateinit var descTv: TextView
    private lateinit var welcomeTv: TextView
    private lateinit var editNameButton: PlugIconOnlyButton
    private lateinit var editDescButton: PlugIconOnlyButton
    private lateinit var editWelcomeButton: PlugIconOnlyButton

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_community_info, container, false)
        nameTv = view.findViewById(R.id.community_name_tv) as TextView
        hostTv = view.findViewById(R.id.host_tv) as TextView
        descTv = view.findViewById(R.id.community_desc_tv) as TextView
        welcomeTv = view.findViewById(R.id.community_welcome_tv) as TextView

        val manager = pdjActivity.plugDJ!!.roomManager
        val state = manager.roomState

        nameTv.text = formatText(state!!.meta.name)
        // The layout's host text serves as a template whose "%username%" is replaced once here; no
        // event refreshes it afterwards.
        hostTv.text = hostTv.text.toString().replace("%username%", state.meta.hostName)
        descTv.text = formatText(state.meta.description)
        welcomeTv.text = formatText(state.meta.welcome)

        val u = state.getUser(pdjActivity.plugDJ!!.me.id)
        // Buttons without permission are set to GONE rather than disabled, so onAppEvent can make
        // them VISIBLE again when roles change.
        val canEdit = u!!.gRole.id >= PDJGlobalRole.ADMIN.id || u.role.id >= PDJRoomRole.CO_HOST.id
        editNameButton = view.findViewById(R.id.edit_community_name_bt)
        editNameButton.setOnClickListener(EditNameClickListener(state, canEdit, this))
        if (!canEdit)
            editNameButton.visibility = View.GONE
        editDescButton = view.findViewById(R.id.edit_community_desc_bt)
        editDescButton.setOnClickListener(EditDescClickListener(state, canEdit, this))
        if (!canEdit)
            editDescButton.visibility = View.GONE
        editWelcomeButton = view.findViewById(R.id.edit_welcome_msg_bt)
        editWelcomeButton.setOnClickListener(EditWelcomeClickListener(state, canEdit, this))
        if (!canEdit)
            editWelcomeButton.visibility = View.GONE

        // Registered only after every view is bound, so onAppEvent never sees an unset lateinit
        // field.
        pdjActivity.plugDJ?.sessionManager?.register(this, RoomDescriptionUpdateEvent::class.java,
                RoomNameUpdateEvent::class.java, RoomWelcomeUpdateEvent::class.java,
                UserUpdateEvent::class.java, ModStaffEvent::class.java)
        return view
    }

    // Unescapes HTML entities and expands the %u (own username) and %r (room name) placeholders.
    private fun formatText(s: String?): String {
        // Returns "??UNKNOWN??" for null input. Entities are unescaped before the placeholders are
        // expanded. For example, "Tom &amp; %u" with username "ann" becomes "Tom & ann".
        return s?.replace("&amp;", "&")
                ?.replace("&quot;", "\"")
                ?.replace("&apos;", "\'")
                ?.replace("&gt;", ">")
                ?.replace("&lt;", "<")
                ?.replace("%u", PlugDJ.getInstance().me.username!!)
                ?.replace("%r", PlugDJ.getInstance().roomManager.roomState!!.meta.name) ?: "??UNKNOWN??"
    }

    /**
     * Opens the dialog with type 0 in single-line mode; the description and welcome listeners use
     * types 1 and 2 with the default multiline input.
     */
    class EditNameClickListener(val state: PDJRoomState?, val canEdit: Boolean, val fragment: CommunityInfoFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.showEditDialog(0, "Edit Community Name", state!!.meta.name, false)
        }

    }

    class EditDescClickListener(val state: PDJRoomState?, val canEdit: Boolean, val fragment: CommunityInfoFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.showEditDialog(1, "Edit Community Description", state!!.meta.description)
        }

    }

    class EditWelcomeClickListener(val state: PDJRoomState?, val canEdit: Boolean, val fragment: CommunityInfoFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.showEditDialog(2, "Edit Welcome Message", state!!.meta.welcome)
        }

    }

    /**
     * type picks the room-manager call in the callback: 0 name, 1 description, 2 welcome message;
     * any other value sends the analytics event with no label and changes nothing. text prefills
     * the input, and multiline adds the multi-line input flag and an eight-line minimum height.
     */
    private fun showEditDialog(type: Int, title: String, text: String? = "", multiline: Boolean = true) {
        var type = type
        val EDITOR = object : MaterialDialog.InputCallback {
            override fun onInput(materialDialog: MaterialDialog, sequence: CharSequence) {

                // Runs when the user confirms with EDIT; the entered text goes to the room manager
                // as typed, without the unescaping that formatText applies for display.
                val tracker = (activity!!.application as PlugDJApplication).tracker

                val s = HitBuilders.EventBuilder()
                        .setCategory("Community Info/Settings")
                        .setAction("Edit Info")

                when (type) {
                    0 -> {
                        pdjActivity.plugDJ!!.roomManager.updateRoomName(sequence.toString())
                        s.setLabel("Name")
                    }
                    1 -> {
                        pdjActivity.plugDJ!!.roomManager.updateRoomDescription(sequence.toString())
                        s.setLabel("Description")
                    }
                    2 -> {
                        pdjActivity.plugDJ!!.roomManager.setRoomMessage(sequence.toString())
                        s.setLabel("Welcome Message")
                    }
                }

                tracker.send(s.build())
            }
        }
        // For example, the name dialog passes multiline false and gets plain TYPE_CLASS_TEXT, so
        // the entry stays on one line.
        val i = if (multiline) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_CLASS_TEXT

        val dialog = MaterialDialog.Builder(context!!)
                .inputType(i)
                .title(title)
                .input("", text, EDITOR)
                .positiveText("EDIT")
                .negativeText("CANCEL")
                .build()

        val editText = dialog.inputEditText!!
        // Keeps the text anchored at the top, which matters once multiline mode stretches the box
        // to eight lines.
        editText.gravity = Gravity.TOP
        if (multiline) {
            dialog.inputEditText!!.minLines = 8
        }
        dialog.show()
    }

    override fun onDestroyView() {
        // Pairs with the register call in onCreateView and runs before the views are torn down, so
        // no event reaches views of a destroyed layout.
        pdjActivity.plugDJ?.sessionManager?.unregister(this)
        super.onDestroyView()
    }

    companion object {
        /**
         * Exposes TAG to Java callers as a plain static field rather than through a companion
         * getter.
         */
        @JvmField
        var TAG = "COMMUNITY_INFO_FRAGMENT"
    }
}
