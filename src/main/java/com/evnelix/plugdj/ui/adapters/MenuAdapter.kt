/*
 * Renders menu entries in rows with a name and an optional icon. The entry that is the same object
 * as selectedItem is drawn in white, and the others use the text color read from the layout. Each
 * holder records the position it was last bound to, so the click listener it sets up at creation
 * reports that entry's title to the ItemBinder.
 */
package com.evnelix.plugdj.ui.adapters

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.translation.PDJLeftMenuSection
import com.evnelix.plugdj.ui.fragments.MenuFragment
import com.evnelix.plugdj.utils.ItemBinder

class MenuAdapter(private val menuClickListener: ItemBinder<String>, private val menuItems: ArrayList<MenuFragment.MenuItem>, private val selectedItem: MenuFragment.MenuItem) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val leftMenu: PDJLeftMenuSection = PlugDJApplication.getTranslation().leftMenu
    // Text color of an unselected item, read from the first bound view
    private var defaultTextColor = -1

    override fun getItemViewType(position: Int): Int {
        return ITEM_VIEW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.menu_item, parent, false)
        return MenuViewHolder(v)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val x = holder as MenuViewHolder
        x.nameView.text = menuItems[position].title


        // An iconRes of -1 marks an entry with no icon.
        if (menuItems[position].iconRes != -1) {

            // Read before any color is set on this view, so it is the layout's own color.
            if (defaultTextColor == -1)
                defaultTextColor = x.nameView.currentTextColor

            x.iconView.setImageDrawable(x.view.resources.getDrawable(menuItems[position].iconRes))

            // Reference comparison: only that exact object is highlighted, not an equal copy.
            if (menuItems[position] === selectedItem) {
                x.iconView.setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_ATOP)
                x.nameView.setTextColor(Color.parseColor("#FFFFFF"))
            } else {
                x.iconView.setColorFilter(defaultTextColor, PorterDuff.Mode.SRC_ATOP)
                x.nameView.setTextColor(defaultTextColor)
            }
            x.iconView.visibility = View.VISIBLE
        } else {
            x.iconView.visibility = View.GONE
            // A reused holder may still be white from a selected entry, so its color is reset once
            // the default is known.
            if (defaultTextColor != -1) x.nameView.setTextColor(defaultTextColor)
        }
        // Read by the click listener, so a click always maps to the entry last bound here.
        x.itemPosition = position
    }

    override fun getItemCount(): Int = menuItems.size

    inner class MenuViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val view: View
        val nameView: TextView
        val iconView: ImageView
        var itemPosition: Int = 0

        init {
            view = v
            this.nameView = view.findViewById<View>(R.id.name) as TextView
            this.iconView = view.findViewById<View>(R.id.image) as ImageView

            // The position is looked up when clicked, not when created, and 0 is always passed as
            // the third argument.
            view.setOnClickListener { menuClickListener.bindItem(this@MenuViewHolder, menuItems[this@MenuViewHolder.itemPosition].title, 0) }
        }
    }

    companion object {

        /**
         * Every row uses this single type.
         */
        private val ITEM_VIEW = 0
    }
}
