/*
 * Gives gson the full HashMap<String, Badge> type so loadBadges can deserialize the cached map.
 */
package com.evnelix.plugdj.android.badge

import com.google.gson.reflect.TypeToken
import java.util.HashMap

internal class BadgeMapTypeToken : TypeToken<HashMap<String, Badge>>()
