/*
 * Shows the user's badges in a grid grouped under category headers, and equips the chosen badge
 * when the screen pauses. onCreateView loads the badge manager and the currently equipped badge,
 * then fills one flat list with each category followed by its badges. It uses cached categories or
 * fetches them first. The adapter's binder callback updates the selected badge, and onPause
 * compares it with the equipped one.
 */
package com.evnelix.plugdj.ui.fragments.inventory

import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJInstance
import com.evnelix.plugdj.R
import com.evnelix.plugdj.android.badge.Badge
import com.evnelix.plugdj.android.badge.BadgeCategory
import com.evnelix.plugdj.android.badge.BadgeManager
import com.evnelix.plugdj.ui.adapters.BadgeAdapter
import com.evnelix.plugdj.ui.fragments.BaseFragment
import com.evnelix.plugdj.utils.Callback
import com.evnelix.plugdj.utils.ItemBinder
import com.evnelix.plugdj.utils.Utils

class BadgesInventoryFragment : BaseFragment() {

    private lateinit var badgeManager: BadgeManager
    lateinit var badgessRecycler: RecyclerView
    lateinit var adapter: BadgeAdapter
    private var spanCount: Int = 0
    var badge: Badge? = null
    private val items: MutableList<Any> = ArrayList()

    companion object {

        val TAG: String = "BadgesInventoryFragment"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // When the activity is finishing, no layout is inflated and the fragment has no view.
        if (activity!!.isFinishing) {
            PlugDJ.logDebug("Activity is Finishing.")
            return null
        }
        val activity = pdjActivity
        val instance = activity.plugDJ!!
        badgeManager = instance.badgeManager
        // The badge stays null when the user has no badge name.
        badge = instance.me.badge?.let { badgeManager.getBadge(it) }
        val v = inflater.inflate(R.layout.fragment_badges_inventory, container, false)
        badgessRecycler = v.findViewById<View>(R.id.badges) as RecyclerView
        spanCount = Utils.getColumnCount(v.context, 100)
        val manager = GridLayoutManager(v.context, spanCount)
        // Category headers take the full row, badges one cell each
        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Positions index the same list handed to BadgeAdapter, so spans line up only while
            // both share that order.
            override fun getSpanSize(i: Int): Int {
                return if (items[i] is BadgeCategory) spanCount else 1
            }
        }
        badgessRecycler.layoutManager = manager
        if (badgeManager.categories.isEmpty()) {
            badgeManager.fetchBadgeCategories(object : Callback<List<BadgeCategory>> {
                override fun call(categories: List<BadgeCategory>?) {
                    // Populating touches the view, so it is posted to the main thread.
                    PlugDJ.runOnMainThread(Runnable { populateAdapter(categories!!) })
                }
            })
        } else {
            populateAdapter(badgeManager.categories)
        }
        return v
    }

    private fun populateAdapter(categories: List<BadgeCategory>) {
        // Clearing keeps a repeated population from duplicating entries. For example, categories
        // with 3 and 2 badges give 7 items, with headers at 0 and 4.
        items.clear()
        for (category: BadgeCategory in categories) {
            items.add(category)
            val badges = category.badges
            for (x: Badge in badges) {
                items.add(x)
            }
        }

        val scheduler = PlugDJInstance.getCurrent()

        adapter = BadgeAdapter(scheduler, items, object: ItemBinder<Badge> {
            override fun bindItem(holder: RecyclerView.ViewHolder, x: Badge, i: Int) {
                // The bound badge becomes the selection, and the adapter is told to mark it.
                badge = x
                adapter.setSelectedBadge(badge)
            }
        })
        badgessRecycler.adapter = adapter
        // Highlights the badge that was equipped when the screen opened.
        adapter.setSelectedBadge(badge)
    }

    override fun onPause() {
        val s = PlugDJ.getInstance()
        if (s != null && badge != null) {
            val equipped = s.me.badge
            // Names are compared so the equip call is skipped when nothing changed.
            if (equipped != badge!!.name) {
                badgeManager.equipBadge(badge!!.name)
            }
        }
        super.onPause()
    }
}
