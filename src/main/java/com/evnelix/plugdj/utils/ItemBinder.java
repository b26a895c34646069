/*
 * Binds one list value of type T to a RecyclerView holder at its position.
 */
package com.evnelix.plugdj.utils;

import android.support.v7.widget.RecyclerView;

public interface ItemBinder<T>
{
    void bindItem(final RecyclerView.ViewHolder holder, final T value, final int position);
}
