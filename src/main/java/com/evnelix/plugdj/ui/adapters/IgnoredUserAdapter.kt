/*
 * Shows each ignored user's username in a single-layout list backed by the caller's own mutable
 * list, so changes appear only after the caller notifies the adapter. Each holder keeps the
 * IgnoredUser it last bound. A row click invokes the KFunction3 clickListener with the holder,
 * that user and action 0.
 */
package com.evnelix.plugdj.ui.adapters

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.evnelix.plugdj.R
import com.evnelix.plugdj.api.model.IgnoredUser

import kotlin.reflect.KFunction3

class IgnoredUserAdapter(private val ignoredList: MutableList<IgnoredUser>, private val clickListener: KFunction3<IgnoredUserAdapter.IgnoredUserHolder, IgnoredUser, Int, Unit>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return createHolder(parent, viewType)
    }

    fun createHolder(parent: ViewGroup, viewType: Int): IgnoredUserHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.ignore_item, parent, false)
        return IgnoredUserHolder(v)
    }

    override fun onBindViewHolder(h: RecyclerView.ViewHolder, position: Int) {
        val x: IgnoredUserHolder = h as IgnoredUserHolder

        val thisIgnoredUser = ignoredList [position]
        x.usernameView.text = thisIgnoredUser.username
        // Rebinding replaces the holder's item, so a recycled row's click reports the user it now
        // shows.
        x.item = ignoredList[position]

    }

    override fun getItemCount(): Int {
        return ignoredList.size
    }

    inner class IgnoredUserHolder(v: View) : RecyclerView.ViewHolder(v) {
        private val rootView: View = v
        val usernameView: TextView = rootView.findViewById(R.id.username)
        /**
         * Assigned in onBindViewHolder and read only when the row is clicked.
         */
        lateinit var item: IgnoredUser
        init {
            rootView.setOnClickListener { clickListener(this, item, 0) }
        }
    }
}
