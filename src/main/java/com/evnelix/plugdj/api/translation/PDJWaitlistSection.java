/*
 * Holds the default English title for the DJ wait list.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJWaitlistSection extends Section {
    public String TITLE = "DJ Wait List";
}
