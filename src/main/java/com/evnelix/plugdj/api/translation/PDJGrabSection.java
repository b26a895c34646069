/*
 * Holds the one English text of the grab screen, its title.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJGrabSection extends Section {

    public String ACTIVITY_TITLE = "Grab";
}
