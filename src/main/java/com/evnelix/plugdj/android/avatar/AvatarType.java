/*
 * The two avatar kinds, normal and DJ, which switch tables look up by ordinal.
 */
package com.evnelix.plugdj.android.avatar;

public enum AvatarType {
    NORMAL, DJ
}
