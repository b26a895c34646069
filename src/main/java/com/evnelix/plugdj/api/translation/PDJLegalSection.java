/*
 * Holds the one English text of the legal screen, its title.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJLegalSection extends Section {

    public String ACTIVITY_TITLE = "Legal";
}
