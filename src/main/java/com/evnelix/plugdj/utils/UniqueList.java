/*
 * ArrayList whose add and addAll methods match duplicates by equals. By default a duplicate is
 * skipped; with replaceDuplicates set, the old copy is removed and the element is added at the new
 * place.
 */
package com.evnelix.plugdj.utils;

import java.util.ArrayList;
import java.util.Collection;

public class UniqueList<T> extends ArrayList<T>

{
    private boolean replaceDuplicates = false;

    @Override
    public boolean addAll(Collection<? extends T> collection)
    {
        if(collection != null)
        {
            for(T t : collection)
            {
                add(t);
            }

            // The method returns true for any non-null collection, even when every element was a
            // duplicate.
            return true;
        }

        return false;
    }

    @Override
    public boolean addAll(int index, Collection<? extends T> collection)
    {
        if(collection != null)
        {
            for(T t : collection)
            {
                boolean had = contains(t);
                add(index, t);
                // This moves the insertion point past the element just placed, so the input keeps
                // its order: index 0 with {c,d} turns [a,b] into [c,d,a,b].
                if (replaceDuplicates || !had) index = indexOf(t) + 1;
            }

            return true;
        }

        return false;
    }

    @Override
    public void add(int index, T element)
    {
        if(contains(element) && replaceDuplicates)
        {
            int existing = indexOf(element);
            remove(existing);
            // Removing the old copy shifts later items left, so a target past it drops by one: in
            // [a,b,c], add(3, a) yields [b,c,a].
            super.add(existing < index ? index - 1 : index, element);
        }
        else if(contains(element) && !replaceDuplicates)
        {
            // TODO: Should it just fail silently?
        }
        else
        {
            super.add(index, element);
        }
    }

    @Override
    public boolean add(T t)
    {
        if(contains(t) && replaceDuplicates)
        {
            remove(indexOf(t));
            return super.add(t);
        }
        else
        {
            if(contains(t) && !replaceDuplicates)
            {
                return false;
            }
        }

        return super.add(t);
    }

    public void setReplaceDuplicates(boolean replaceDuplicates)
    {
        this.replaceDuplicates = replaceDuplicates;
    }
}
