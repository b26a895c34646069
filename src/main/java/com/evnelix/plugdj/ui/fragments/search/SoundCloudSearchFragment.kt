/*
 * Shows SoundCloud search results for `query` in a list and loads more pages on demand. When the
 * view is created, the first search runs on the shared executor. If it returns a result, a
 * MediaAdapter is built over the page's media list, with a callback that fetches the next page,
 * and the adapter is attached on the main thread. A null result or any exception shows the
 * no-results text instead. `query` must be set before the view is created, because the background
 * task reads it.
 */
package com.evnelix.plugdj.ui.fragments.search

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.evnelix.plugdj.PlugDJ
import com.evnelix.plugdj.PlugDJApplication
import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.PDJMedia
import com.evnelix.plugdj.api.other.SoundCloudSearch
import com.evnelix.plugdj.ui.adapters.MediaAdapter
import com.evnelix.plugdj.utils.ProgressBarStyle
import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class SoundCloudSearchFragment : Fragment() {

    /**
     * Passed to the search as is, and replaced by an empty string in the no-results text when
     * null.
     */
    var query: String? = null
    /**
     * Holds the most recently fetched page, whose nextHref points to the page to load next.
     */
    var mediaResult: SoundCloudSearch.SearchResult? = null
    /**
     * The adapter receives this same list instance, so pages appended here appear after
     * notifyDataSetChanged.
     */
    var mediaList: MutableList<PDJMedia>? = null
    var adapter: MediaAdapter? = null

    private lateinit var searchRecyclerView: RecyclerView
    lateinit var progressBar: MaterialProgressBar
    private lateinit var noResultsView: TextView

    companion object {
        @JvmField
        var TAG = "SOUNDCLOUD_SEARCH_FRAGMENT"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_search, container, false)

        // Returns the bare layout without binding views or starting a search.
        if (activity!!.isFinishing) {
            PlugDJ.logDebug("Activity is Finishing. ")
            return root
        }

        PlugDJApplication.getRemoteConfig(context).getBoolean("ads")

        searchRecyclerView = root.findViewById(R.id.search_rv)
        progressBar = root.findViewById(R.id.progressbar)
        noResultsView = root.findViewById(R.id.nothing_tv)

        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.isAutoMeasureEnabled = true
        searchRecyclerView.layoutManager = linearLayoutManager
        // The network search runs on the executor; views are only touched inside runOnMainThread
        // blocks.
        PlugDJ.getExecutorService().execute {
            try {
                mediaResult = SoundCloudSearch.search(query)
                if (mediaResult != null) {
                    mediaList = mediaResult!!.media

                    // Fetches the next page of results and appends it to the list
                    var callback = object : ProgressBarStyle() {
                        override fun apply(progressBar: MaterialProgressBar) {
                            PlugDJ.getExecutorService().execute {
                                // Each load replaces mediaResult, so the next load reads nextHref
                                // from the page fetched most recently. The fetch runs off the main
                                // thread, and only the list update is posted back. The last page
                                // has no nextHref: nothing more is asked.
                                val nextResult = SoundCloudSearch.searchWithUrl(query, mediaResult!!.nextHref ?: return@execute)
                                if (nextResult != null) {
                                    mediaResult = nextResult
                                }
                                PlugDJ.runOnMainThread {
                                    if (nextResult != null) {
                                        mediaList!!.addAll(nextResult.media)
                                        adapter?.notifyDataSetChanged()
                                    }
                                    // Called whether or not a page arrived, so the load indicator
                                    // also settles after a failed fetch.
                                    setIndeterminate(false)
                                }
                            }
                        }
                    }

                    adapter = MediaAdapter(mediaList as MutableList<Any>, callback)
                    PlugDJ.runOnMainThread {
                        searchRecyclerView.adapter = adapter
                        // The spinner is hidden only once the first page is bound.
                        progressBar.visibility = View.GONE
                    }
                } else {
                    showNothingFound()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                showNothingFound()
            }

        }

        return root
    }

    private fun showNothingFound() {
        PlugDJ.runOnMainThread {
            // Replaces the %query% placeholder in the layout's text, for example "No results for
            // %query%" with query "lofi" becomes "No results for lofi".
            noResultsView.text = noResultsView.text.toString().replace("%query%", query ?: "")
            noResultsView.visibility = View.VISIBLE
            progressBar.visibility = View.GONE
        }
    }

}
