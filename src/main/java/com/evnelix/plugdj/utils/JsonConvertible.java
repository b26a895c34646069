package com.evnelix.plugdj.utils;

import com.evnelix.plugdj.PlugDJ;

/**
 * An object that renders itself as JSON through the app's shared Gson.
 */
public interface JsonConvertible {

    String toJson();

    static String toJson(Object object) {
        return PlugDJ.gson.toJson(object);
    }
}
