/*
 * Holds upper-case headings for the community info screen; HOSTED_BY carries a literal %username%
 * token.
 */
package com.evnelix.plugdj.api.translation;

public final class PDJCommunityInfoSection extends Section {

    public String HOSTED_BY = "HOSTED BY %username%";
    public String COMMUNITY_DESCRIPTION = "COMMUNITY DESCRIPTION";
    public String WELCOME_MESSAGE = "WELCOME MESSAGE";
    public String COMMUNITY_NAME = "COMMUNITY NAME";
}
