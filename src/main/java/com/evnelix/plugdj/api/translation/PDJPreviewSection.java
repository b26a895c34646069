/*
 * Holds the default English title string for the preview screen.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJPreviewSection extends Section {
    public String ACTIVITY_TITLE = "Preview";
}
