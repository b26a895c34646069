/*
 * An AppEvent holding an int code, a count and the varargs int array exactly as passed, with no
 * accessors.
 */
package com.evnelix.plugdj.api.appevents;

public class MediaMoveEvent implements AppEvent {
    private int code;
    private int count;
    private int[] values;

    public MediaMoveEvent(int code, int count, int... values) {
        this.code = code;
        this.count = count;
        this.values = values;
    }

}
