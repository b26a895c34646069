/*
 * Shows the user's avatar inventory as a grid, with a spinner that filters it by category. Once
 * the view exists, it fetches the category map from AvatarManager2 or reuses the one already
 * loaded. setupCategorySpinner then fills the spinner, and each spinner change swaps that
 * category's avatars into the AvatarAdapter. Binding an item marks it selected and stores it in
 * currentAvatar. onPause sends that avatar to the manager only when it differs from the user's
 * current avatarID.
 */
package com.evnelix.plugdj.ui.fragments.inventory

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.avatar.AvatarItem
import com.evnelix.plugdj.android.avatar.AvatarManager2
import com.evnelix.plugdj.android.avatar.AvatarType
import com.evnelix.plugdj.android.avatar.PDJAvatarCategory
import com.evnelix.plugdj.android.avatar.PDJAvatarInfo
import com.evnelix.plugdj.ui.adapters.AvatarAdapter
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.utils.Callback
import com.evnelix.plugdj.utils.ItemBinder
import com.evnelix.plugdj.utils.Utils

class AvatarsInventoryFragment : BaseFragment() {
    lateinit var avatarsRecycler: RecyclerView
    lateinit var categoriesSpinner: Spinner
    /**
     * Grid span count, computed from the view's context in onCreateView.
     */
    private var columnCount: Int = 0
    /**
     * Starts as the user's current avatar and is replaced by each avatar the binder handles;
     * onPause reads it to decide whether to call setAvatar.
     */
    lateinit var currentAvatar: AvatarItem
    private lateinit var avatarManager: AvatarManager2
    lateinit var adapter: AvatarAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Returning null here skips inflation, so the lateinit views and currentAvatar stay unset.
        if (this.activity!!.isFinishing) {
            PlugDJ.logDebug("Activity is Finishing.")
            return null
        }

        val scheduler = pdjActivity.plugDJ!!
        this.avatarManager = scheduler.avatarManager

        val myAvatarID = scheduler.me.avatarID!!
        // Resolves the user's avatarID to its NORMAL-type AvatarItem; a null result throws here.
        currentAvatar = avatarManager.getAvatar(myAvatarID, AvatarType.NORMAL)!!
        val rootView = inflater.inflate(R.layout.fragment_avatars_inventory, container, false)
        categoriesSpinner = rootView.findViewById(R.id.avatar_categories_spinner)
        avatarsRecycler = rootView.findViewById(R.id.avatars)
        columnCount = Utils.getColumnCount(rootView.context, 110)

        PlugDJ.logDebug("col: $columnCount")

        val gridLayoutManager = GridLayoutManager(rootView.context, columnCount)
        gridLayoutManager.spanSizeLookup = AvatarSpanSizeLookup()

        avatarsRecycler.layoutManager = gridLayoutManager
        // The adapter starts empty and is filled only once a category is selected.
        adapter = AvatarAdapter(scheduler, ArrayList(), object : ItemBinder<PDJAvatarInfo> {
            override fun bindItem(holder: RecyclerView.ViewHolder?, item: PDJAvatarInfo, position: Int) {
                val avatarHolder = holder as AvatarAdapter.AvatarViewHolder
                // Highlights the bound avatar, then looks up its NORMAL AvatarItem so
                // currentAvatar matches the highlight.
                adapter.setSelectedAvatar(avatarHolder.avatarInfo!!)

                val avatarInfo = avatarHolder.avatarInfo!!
                val avatar = avatarManager.getAvatar(avatarInfo.id, AvatarType.NORMAL)!!
                currentAvatar = avatar
            }

        })
        avatarsRecycler.adapter = adapter

        // An empty category list triggers loadInventory, which sets up the spinner in its
        // callback; otherwise the manager's cached avatarInfos are used straight away.
        if (avatarManager.categories.isEmpty()) {
            avatarManager.loadInventory(object : Callback<MutableMap<PDJAvatarCategory, MutableList<PDJAvatarInfo>>?> {
                override fun call(arg: MutableMap<PDJAvatarCategory, MutableList<PDJAvatarInfo>>?) {
                    @Suppress("UNCHECKED_CAST")
                    val infosByCategory = arg as Map<PDJAvatarCategory, List<PDJAvatarInfo>>?
                    if (infosByCategory != null) {
                        // A null result leaves the spinner and grid empty.
                        setupCategorySpinner(infosByCategory)
                    }
                }
            })
        } else {
            setupCategorySpinner(avatarManager.avatarInfos)
        }
        return rootView
    }

    private fun setupCategorySpinner(infosByCategory: Map<PDJAvatarCategory, List<PDJAvatarInfo>>) {
        // categoryNames keeps the map's key order, so a spinner position indexes both this array
        // and the localized labels.
        val categoryNames = infosByCategory.keys.map { it.name }.toTypedArray()
        // Each label comes from the "userAvatars" section keyed by category name and is cast to
        // String.
        val localizedCategoryNames = categoryNames.map { pdjActivity.plugDJ!!.getSection("userAvatars")[it] as String }
        categoriesSpinner.adapter = ArrayAdapter(context!!, android.R.layout.simple_spinner_dropdown_item, localizedCategoryNames)
        categoriesSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The selected position is mapped back to a category by comparing names against
                // avatarManager.categories.
                val selectedCategory = avatarManager.categories.firstOrNull { it.name == categoryNames[position] }
                @Suppress("UNCHECKED_CAST")
                val categoryAvatars = infosByCategory[selectedCategory] as MutableList<PDJAvatarInfo>
                // A copy of the list is handed to the adapter.
                adapter.replaceAvatars(ArrayList(categoryAvatars))
            }
        }

        // The lookup passes the current avatar's name as the category id. When a category is
        // found, setSelection picks it, and the listener then loads that category's avatars.
        val currentAvatarCategory = avatarManager.getCategoryById(currentAvatar.name)
        if (currentAvatarCategory != null) {
            categoriesSpinner.setSelection(categoryNames.indexOf(currentAvatarCategory.name))
        }

        val selectedAvatarInfo = avatarManager.getAvatarInfo(currentAvatar)
        if (selectedAvatarInfo != null) {
            // Posting defers the highlight to a later message-queue pass instead of applying it
            // inside this call.
            avatarsRecycler.post { adapter.setSelectedAvatar(selectedAvatarInfo) }
        }
    }

    override fun onPause() {
        val scheduler = PlugDJ.getInstance()
        // The isInitialized check covers the case where onCreateView returned early and
        // currentAvatar was never set.
        if (scheduler != null && this::currentAvatar.isInitialized) {
            val myAvatarID = scheduler.me.avatarID
            if (myAvatarID != currentAvatar.name) {
                avatarManager.setAvatar(currentAvatar.name)
            }
        }

        super.onPause()
    }

    private class AvatarSpanSizeLookup : GridLayoutManager.SpanSizeLookup() {
        override fun getSpanSize(position: Int): Int {
            // Every grid cell spans one column.
            return 1
        }
    }

    companion object {

        private var TAG = "AvatarsInventoryFragment"
        fun getTag(): String {
            return AvatarsInventoryFragment.TAG
        }
    }
}
