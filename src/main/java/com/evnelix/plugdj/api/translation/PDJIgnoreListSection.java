/*
 * Holds the English texts of the ignored-users list and its stop-ignoring dialog, whose content
 * keeps a %username% token.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJIgnoreListSection extends Section {

    public String TITLE = "Ignored users";
    public String STOP_IGNORING_DIALOG_CONTENT = "Stop ignoring %username%?";
    public String STOP_IGNORING_DIALOG_POSITIVE = "STOP IGNORING";
    public String STOP_IGNORING_DIALOG_NEGATIVE = "CANCEL";
}
