/*
 * Holds the default English title for the list of present users.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJUserlistSection extends Section {
    public String TITLE = "People here now";
}
