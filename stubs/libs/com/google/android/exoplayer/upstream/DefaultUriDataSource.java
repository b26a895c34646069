/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): the
 * data source for http(s), file and asset addresses; the stand-in keeps its user agent and reads
 * nothing.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

public final class DefaultUriDataSource implements DataSource {
    private final String userAgent;

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.userAgent = userAgent;
    }
}
