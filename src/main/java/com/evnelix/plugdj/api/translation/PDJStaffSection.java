/*
 * Holds the default English staff-list title and the headings for its four role groups.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJStaffSection extends Section {
    public String TITLE = "Community staff";
    public String SECTION_HOST_AND_CO_HOST = "Host & Co-Hosts";
    public String SECTION_MANAGERS = "Managers";
    public String SECTION_BOUNCERS = "Bouncers";
    public String SECTION_RDJS = "Resident DJs";
}
