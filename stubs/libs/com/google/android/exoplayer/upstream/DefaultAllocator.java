/*
 * Stand-in for ExoPlayer r1.5 (the v1 API, not served by any registry reached here): an
 * allocator of buffers of one size; the stand-in allocates nothing.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {
    private final int individualAllocationSize;

    public DefaultAllocator(int individualAllocationSize) {
        this.individualAllocationSize = individualAllocationSize;
    }
}
