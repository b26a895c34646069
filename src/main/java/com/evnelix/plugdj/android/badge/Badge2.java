/*
 * Cuts one badge image out of a shared sprite sheet: the sheet is looked up by url in a static
 * bitmap cache, and the crop starts at x, y and is 70 by 70 pixels when the url contains "large",
 * else 30 by 30. Instances are looked up by badge id in a second static cache.
 */
package com.evnelix.plugdj.android.badge;

import android.graphics.Bitmap;

import com.crashlytics.android.Crashlytics;
import com.evnelix.plugdj.utils.TextBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Badge2 {

    private String key;
    private String url;
    private int x;
    private int y;
    private Bitmap bitmap;

    private static Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());
    private static Map<String, Badge2> instanceCache = Collections.synchronizedMap(new HashMap<>());

    public static Badge2 findCached(String badgeId, boolean large) {
        if (badgeId == null) {
            return null;
        }
        // For id "abc", the large lookup key is "abc.large" and the small one is "abc".
        String key = large ? new TextBuilder(badgeId).append(".large").toString() : badgeId;
        return instanceCache.get(key);
    }

    public String getKey() {
        return key;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getBitmap() {
        // Lazy initialization.
        if (bitmap == null) {
            crop();
        } else if (bitmap.isRecycled()) {
            crop();
        }

        return bitmap;
    }

    private boolean isLarge() {
        return getUrl().contains("large");
    }

    private void crop() {
        // Without a cached sheet, the key and url are recorded for crash reports and the bitmap
        // stays as it was, so getBitmap can return null or a recycled bitmap.
        Bitmap sheet = bitmapCache.get(url);
        if (sheet == null) {
            Crashlytics.setString("b:" + getKey(), getUrl());
            return;
        }
        Bitmap spriteImage = sheet.copy(Bitmap.Config.ARGB_8888, sheet.isMutable());
        if (isLarge()) {
            bitmap = Bitmap.createBitmap(spriteImage, x, y, 70, 70);
        } else {
            bitmap = Bitmap.createBitmap(spriteImage, x, y, 30, 30);
        }
        spriteImage.recycle();
    }
}
