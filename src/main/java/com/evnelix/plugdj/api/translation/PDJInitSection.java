/*
 * Holds the English texts shown at start-up: the optional and forced update dialogs, the
 * maintenance notice and a generic error. MAINTENANCE_MODE_TEXT has the same default as the field
 * of that name in PDJOtherSection, but the two fields are separate.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJInitSection extends Section {

    public String UPDATE_DIALOG_TITLE = "Update available";
    public String UPDATE_DIALOG_TEXT = "A new version of the app is available.";
    public String UPDATE_DIALOG_BUTTON_OK = "UPDATE";
    public String UPDATE_DIALOG_BUTTON_CONTINUE = "CONTINUE";
    public String UPDATE_FORCED_DIALOG_TEXT = "This version is no longer supported. Please update the app to continue.";
    public String UPDATE_FORCED_DIALOG_BUTTON_EXIT = "EXIT";
    public String MAINTENANCE_MODE_TITLE = "Maintenance";
    public String MAINTENANCE_MODE_TEXT = "We are down for maintenance. Please try again later.";
    public String SOMETHING_WENT_WRONG_TEXT = "Something went wrong. Please try again later.";
}
