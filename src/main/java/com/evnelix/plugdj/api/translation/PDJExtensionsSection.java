/*
 * Holds the English texts of the extensions screen and of each extension's option and info
 * dialogs; %name%, %version%, %authors% and %description% are tokens left for the caller.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJExtensionsSection extends Section {

    public String ACTIVITY_TITLE = "Extensions";
    public String EXTENSION_ENABLING = "Enabling %name%...";
    public String EXTENSION_DISABLING = "Disabling %name%...";
    public String EXTENSION_OPTION_DIALOG_TITLE = "%name%";
    public String EXTENSION_OPTION_DIALOG_CANCEL = "CANCEL";
    public String EXTENSION_OPTION_DIALOG_UNINSTALL = "UNINSTALL";
    public String EXTENSION_OPTION_DIALOG_DISABLE = "DISABLE";
    public String EXTENSION_OPTION_DIALOG_ENABLE = "ENABLE";
    /**
     * Embedded newlines put version and authors on separate lines, then a blank line before the
     * description.
     */
    public String EXTENSION_INFO_DIALOG_CONTENT = "Version: %version%\nAuthors: %authors%\n\n%description%";
    public String EXTENSION_INFO_DIALOG_OPTIONS = "OPTIONS";
    public String EXTENSION_INFO_DIALOG_CANCEL = "CLOSE";
}
