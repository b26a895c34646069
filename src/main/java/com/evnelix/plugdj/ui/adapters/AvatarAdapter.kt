/*
 * Binds a list of avatar infos to RecyclerView items, each drawing the avatar fetched from the
 * instance's avatar manager. Each item shows a progress bar until its avatar view reports LOADED,
 * and taps go to the supplied ItemBinder. The adapter tracks one selected avatar: binding marks
 * the holder whose info equals it, and setSelectedAvatar updates the live holders directly through
 * weak references gathered as holders are created. replaceAvatars swaps the whole data set in
 * place.
 */
package com.evnelix.plugdj.ui.adapters

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.RecyclerView.ViewHolder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.avatar.AvatarType
import com.evnelix.plugdj.android.avatar.PDJAvatarInfo
import com.evnelix.plugdj.android.avatar.widget.AvatarView
import com.evnelix.plugdj.utils.ItemBinder
import me.zhanghai.android.materialprogressbar.MaterialProgressBar
import java.lang.ref.WeakReference

class AvatarAdapter(private val plugDj: PlugDJInstance, private val avatars: ArrayList<PDJAvatarInfo>,
                    private val onClickListener: ItemBinder<PDJAvatarInfo>) : RecyclerView.Adapter<ViewHolder>() {

    // Created avatar holders, so a selection change can update the ones still alive
    private val holders = mutableListOf<WeakReference<AvatarViewHolder>>()
    private var selectedAvatar: PDJAvatarInfo? = null;

    /**
     * One drawable instance, a four-stop top-to-bottom gradient, is set as the background of every
     * item view that AvatarViewHolder creates.
     */
    private val background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(Color.parseColor("#282c35"), Color.parseColor("#1c1f25"),
                    Color.parseColor("#111317"), Color.parseColor("#282c35")))

    /**
     * There is only one view type, so every position reports the same constant.
     */
    override fun getItemViewType(position: Int): Int {
        return 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return AvatarViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_inventory_avatar, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when(holder) {
            is AvatarViewHolder -> {
                val avatarInfo = avatars[position]
                // The holder keeps the info so that later clicks and selection changes compare
                // against the item it currently shows.
                holder.avatarInfo = avatarInfo
                plugDj.avatarManager.getAvatar(holder.avatarInfo!!.id, AvatarType.NORMAL).apply {
                    holder.avatarView.setAvatar(this, true, false)
                }
                // This is recomputed on every bind because recycled holders may still carry the
                // mark from a previous item.
                holder.avatarView.isSelected = avatarInfo == selectedAvatar
            }
        }
    }

    fun replaceAvatars(list: List<PDJAvatarInfo>) {
        // The list passed to the constructor is cleared and refilled in place, so the caller's
        // list object changes too.
        avatars.clear()
        avatars.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return avatars.size
    }

    fun setSelectedAvatar(avatarInfo: PDJAvatarInfo) {
        selectedAvatar = avatarInfo

        // Dead references are dropped and live holders are updated without a full rebind. A holder
        // that was created but never bound has a null avatarInfo, so it ends up unselected.
        val iter = holders.iterator()
        while (iter.hasNext()) {
            val holder = iter.next().get()

            if (holder == null) {
                iter.remove()
                continue
            }

            holder.avatarView.isSelected = avatarInfo == holder.avatarInfo
        }
    }

    inner class AvatarViewHolder(v: View) : ViewHolder(v) {
        val avatarView: AvatarView = itemView.findViewById(R.id.avatar_view)
        val progressBar = itemView.findViewById<MaterialProgressBar>(R.id.progressbar)
        var avatarInfo: PDJAvatarInfo? = null

        init {
            avatarView.setOnAvatarViewStateChangedListener(object : AvatarView.OnStateChangedListener {
                override fun onStateChanged(state: AvatarView.State?) {
                    // LOADED hides the spinner, and any other state, including null, shows it.
                    when(state) {
                        AvatarView.State.LOADED -> progressBar.visibility = View.GONE
                        else -> progressBar.visibility = View.VISIBLE
                    }
                }
            })
            itemView.background = background
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The call passes the info bound at click time, which is null before the first
                    // bind.
                    onClickListener.bindItem(this@AvatarViewHolder, avatarInfo, 0)
                }
            })

            // The holder is registered at construction, so setSelectedAvatar reaches every holder
            // this adapter creates.
            holders.add(WeakReference(this))
        }
    }
}
