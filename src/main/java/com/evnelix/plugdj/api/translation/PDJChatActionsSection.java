/*
 * Holds English texts for system alerts and moderation actions shown in chat, as reassignable
 * strings.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJChatActionsSection extends Section {

    /**
     * %minutes% is a literal token; no number is filled in here.
     */
    public String MAINTENANCE_MODE_SYSTEM_ALERT = "plug.dj will be going into maintenance mode in %minutes% minutes! For more information, please check our Twitter page: https://twitter.com/plugdj";
    public String SYSTEM_ALERT = "System Alert";
    public String DECIDED_TO_SKIP = "decided to skip.";
    public String SKIPPED_CURRENT_DJ = "skipped the current DJ.";
    public String REMOVED_FROM_STAFF = "removed %username% from the staff.";
    /**
     * Carries two tokens, %username% and %role%, and both need replacing.
     */
    public String STAFF_ROLE_CHANGED = "set %username% as a %role%.";
}
