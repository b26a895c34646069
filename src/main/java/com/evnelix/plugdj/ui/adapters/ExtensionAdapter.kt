/*
 * Shows extensions in a RecyclerView, one row each with name, icon and a switch checked from the
 * extension manager's whitelist. Each holder remembers the extension bound to it, so switch and
 * row clicks send that extension plus an action code to the shared item binder. Replacing the list
 * redraws every row.
 */
package com.evnelix.plugdj.ui.adapters

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SwitchCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.extension.ExtensionManager
import com.evnelix.plugdj.api.PDJExtensionInfo
import com.evnelix.plugdj.utils.ItemBinder

class ExtensionAdapter(
        private val clickListener: ItemBinder<PDJExtensionInfo>,
        extensions: List<PDJExtensionInfo>,
        private val extensionManager: ExtensionManager): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Copied so later replaceExtensions calls change only the adapter's own list, not the
     * caller's.
     */
    private val extensions = ArrayList<PDJExtensionInfo>(extensions)

    /**
     * One row type, so every holder is an ExtensionViewHolder.
     */
    override fun getItemViewType(position: Int) = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.extension_item, parent, false)
        return ExtensionViewHolder(v)
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val x = h as ExtensionViewHolder

        val info = extensions[position]!!

        x.nameView.text = info.name
        x.bannerView.setImageDrawable(info.icon)
        // Set on every bind because a recycled holder keeps the previous row's switch state.
        x.switchView.isChecked = extensionManager.isWhitelisted(info)
        // Stored so later clicks on this recycled holder report the extension it now shows.
        x.extension = info
    }

    fun replaceExtensions(extensions: List<PDJExtensionInfo>) {
        this.extensions.clear()
        this.extensions.addAll(extensions)
        // Refreshes the whole list, since no per-item changes are worked out.
        notifyDataSetChanged()
    }

    override fun getItemCount() = extensions.size

    inner class ExtensionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val rootView = v
        val nameView = v.findViewById<View>(R.id.extensionName) as TextView
        val bannerView = v.findViewById<View>(R.id.extensionBanner) as ImageView
        val switchView = v.findViewById<View>(R.id.extensionSwitch) as SwitchCompat
        var extension: PDJExtensionInfo? = null

        init {
            // Action 1 when the switch was turned on, 2 when turned off
            switchView.setOnClickListener {
                extension?.let {
                    clickListener.bindItem(this, it, if (switchView.isChecked) 1 else 2)
                }
            }

            rootView.setOnClickListener {
                // Action 0 means the row itself was tapped, not the switch.
                clickListener.bindItem(this, extension, 0)
            }
        }
    }
}
