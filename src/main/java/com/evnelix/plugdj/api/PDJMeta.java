/*
 * Room metadata: slug, name, id and description, host id and name, welcome text, population and
 * guest counts, favorite flag and minimum chat level.
 */
package com.evnelix.plugdj.api;

public interface PDJMeta {

    public String getSlug();

    public String getName();

    public String getDescription();

    public String getWelcomeMessage();

    public int getId();

    public int getHostId();

    public String getHostName();

    public int getPopulation();

    public int getGuestCount();

    public boolean isFavorite();

    public int getMinChatLevel();

}
