/*
 * Stand-in for Firebase Dynamic Links (see FirebaseDynamicLinks): a built link. The stand-in
 * cannot shorten links, so the short link is the long one.
 */
package com.google.firebase.dynamiclinks;

import android.net.Uri;

public interface ShortDynamicLink {
    Uri getShortLink();
}
