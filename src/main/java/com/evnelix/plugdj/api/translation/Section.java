/*
 * Base for the section classes; each instance owns two maps.
 */
package com.evnelix.plugdj.api.translation;

import java.util.HashMap;
import java.util.Map;

public abstract class Section {
    /**
     * transient skips both maps in Java serialization; the getters return the live maps, so
     * callers' edits stick.
     */
    private final transient Map<String, String> map = new HashMap(); // translations
    private final transient Map<String, Section> sectionMap = new HashMap();

    public final Map<String, String> getMap() {
        return map;
    }

    public final Map<String, Section> getSectionMap() {
        return sectionMap;
    }
}
