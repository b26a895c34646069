/*
 * Holds the About screen's title as a public, reassignable string.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJAboutSection extends Section {

    public String ACTIVITY_TITLE = "About";
}
