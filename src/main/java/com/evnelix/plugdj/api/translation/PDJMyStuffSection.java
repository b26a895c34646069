/*
 * Holds the one English text of the My Stuff screen, its title.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJMyStuffSection extends Section {

    public String ACTIVITY_TITLE = "My Stuff";
}
