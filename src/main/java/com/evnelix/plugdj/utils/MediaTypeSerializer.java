/*
 * Gson serializer that writes a PDJMediaType as a bare JSON primitive holding its getType() value
 * rather than as an object.
 */
package com.evnelix.plugdj.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evnelix.plugdj.api.model.PDJMediaType;

import java.lang.reflect.Type;

public class MediaTypeSerializer implements JsonSerializer<PDJMediaType>
{
    @Override
    public JsonElement serialize(PDJMediaType src, Type typeOfSrc, JsonSerializationContext context)
    {
        return toJsonElement(src, typeOfSrc, context);
    }

    /**
     * This method is public so it can be called without Gson, and the type and context arguments
     * are unused.
     */
    public JsonElement toJsonElement(PDJMediaType source, Type type, JsonSerializationContext context)
    {
        return new JsonPrimitive(source.getType());
    }
}
