/*
 * Orders badge categories by display name with case-sensitive String.compareTo;
 * fetchBadgeCategories sorts with it.
 */
package com.evnelix.plugdj.android.badge

import java.util.Comparator

object CategoryNameComparator : Comparator<BadgeCategory> {
  override fun compare(o1: BadgeCategory, o2: BadgeCategory): Int {
    return o1.name.compareTo(o2.name)
  }
}
