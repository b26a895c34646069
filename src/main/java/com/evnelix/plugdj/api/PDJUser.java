/*
 * User record: int id, level and role ids, username, avatar, language and badge strings, join
 * date, and subscriber and silver flags.
 */
package com.evnelix.plugdj.api;

import java.util.Date;

public interface PDJUser {

    public int getId();

    public String getAvatarId();

    public int getLevel();

    public String getUsername();

    public int getGlobalRoleId();

    public int getRoleId();

    public String getLanguage();

    public boolean isSubscriber();

    public String getBadge();

    public Date getJoinedDate();

    public boolean isSilver();

}
