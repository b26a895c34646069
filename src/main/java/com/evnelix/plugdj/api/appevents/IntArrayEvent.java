/*
 * Event holding an index plus a varargs int array.
 */
package com.evnelix.plugdj.api.appevents;

public class IntArrayEvent implements AppEvent {
    private int index;
    private int[] values;

    /**
     * The array reference is kept as passed in, not copied.
     */
    public IntArrayEvent(int index, int... values) {
        this.index = index;
        this.values = values;
    }
}
