/*
 * Shows YouTube search results for the query in a list, fetching the first page on a background
 * executor and posting every view change back to the main thread. The fields hold the query, the
 * latest result, the growing media list and the adapter. The adapter gets a ProgressBarStyle whose
 * apply fetches the next page with the previous result's token and appends it. The query must be
 * set before the view is created, since the first search reads it then.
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
import com.evnelix.plugdj.api.other.YouTubeApi
import com.evnelix.plugdj.ui.adapters.MediaAdapter
import com.evnelix.plugdj.utils.ProgressBarStyle

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

class YoutubeSearchFragment : Fragment() {

    /**
     * Read once the view is created; a null query is passed to search as is and shown as empty
     * text in the no-results message.
     */
    var query: String? = null
    /**
     * Overwritten by each page fetch, so it holds the latest page and its nextPageToken.
     */
    var searchResult: YouTubeApi.SearchResult? = null
    /**
     * The same list object handed to the adapter, so appended pages appear after
     * notifyDataSetChanged.
     */
    var mediaList: MutableList<PDJMedia>? = null
    var adapter: MediaAdapter? = null

    lateinit var youTubeApi: YouTubeApi
    lateinit var progressBar: MaterialProgressBar
    private lateinit var searchRecyclerView: RecyclerView
    private lateinit var noResultsTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_search, container, false)
        // Throws if the fragment is not attached to an activity.
        val activity = activity!!

        if (!activity.isFinishing) {

            PlugDJApplication.getRemoteConfig(context).getBoolean("ads")

            searchRecyclerView = view.findViewById<RecyclerView>(R.id.search_rv)!!
            progressBar = view.findViewById(R.id.progressbar)
            noResultsTextView = view.findViewById(R.id.nothing_tv)

            val layoutManager = LinearLayoutManager(context)
            layoutManager.isAutoMeasureEnabled = true
            searchRecyclerView.setLayoutManager(layoutManager)
            PlugDJ.getExecutorService().execute{
                try {
                    // Assigned only here, before the adapter exists, so the page-loading callback
                    // always finds it set.
                    youTubeApi = YouTubeApi.init()
                    searchResult = youTubeApi.search(query)
                    println(searchResult)
                    if (searchResult != null) {
                        mediaList = searchResult!!.mediaList
                        @Suppress("UNCHECKED_CAST")
                        adapter = MediaAdapter(mediaList as MutableList<Any>, object : ProgressBarStyle(){
                            // Loads the next page of results and appends it to the list
                            override fun apply(progressBar: MaterialProgressBar) {
                                PlugDJ.getExecutorService().execute{
                                    // If this returns null, the list is left unchanged.
                                    searchResult = youTubeApi.search(query, searchResult!!.nextPageToken)
                                    PlugDJ.runOnMainThread{
                                        if (searchResult != null) {
                                            mediaList!!.addAll(searchResult!!.mediaList)
                                            adapter?.notifyDataSetChanged()
                                            setIndeterminate(false)
                                        }
                                    }
                                }
                            }

                        })
                        PlugDJ.runOnMainThread{searchRecyclerView.adapter = adapter}
                    } else {
                        PlugDJ.runOnMainThread{
                            // For example, "No results for %query%" with query "cats" becomes "No
                            // results for cats".
                            val txt = noResultsTextView.text.toString().replace("%query%", query ?: "")
                            noResultsTextView.text = txt
                            noResultsTextView.visibility = View.VISIBLE
                        }
                    }
                    // Runs after either branch, but is skipped when an exception is thrown,
                    // leaving the bar visible.
                    PlugDJ.runOnMainThread{progressBar.visibility = View.GONE}
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            PlugDJ.logDebug("Activity is Finishing.")
        }
        return view
    }

    companion object {
        /**
         * Exposes TAG as a static field to Java callers.
         */
        @JvmField
        var TAG = "YOUTUBE_SEARCH_FRAGMENT"
    }

}
