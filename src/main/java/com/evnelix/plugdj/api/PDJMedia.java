/*
 * Media item with numeric id and format, content id string, image URL and int duration.
 */
package com.evnelix.plugdj.api;

import java.net.URL;

public interface PDJMedia {

    public int getId();

    public String getAuthor();

    public String getTitle();

    public String getContentId();

    public int getFormat();

    public URL getImage();

    public int getDuration();

}
