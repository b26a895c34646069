/*
 * Event holding a PDJMedia array; the reference is stored directly, without copying.
 */
package com.evnelix.plugdj.api.appevents;

import com.evnelix.plugdj.api.model.PDJMedia;

public class MediaArrayEvent implements AppEvent {
    private PDJMedia[] medias;

    public MediaArrayEvent(PDJMedia[] medias) {
        this.medias = medias;
    }
}
