/*
 * Gson serializer that writes a PDJMuteReason as a bare JSON primitive holding its getReason()
 * value rather than as an object.
 */
package com.evnelix.plugdj.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evnelix.plugdj.api.model.PDJMuteReason;

import java.lang.reflect.Type;

public class MuteReasonSerializer implements JsonSerializer<PDJMuteReason>
{
    @Override
    public JsonElement serialize(PDJMuteReason src, Type typeOfSrc, JsonSerializationContext context)
    {
        return toJsonElement(src, typeOfSrc, context);
    }

    /**
     * This method is public so it can be called without Gson, and the type and context arguments
     * are unused.
     */
    public JsonElement toJsonElement(PDJMuteReason source, Type type, JsonSerializationContext context)
    {
        return new JsonPrimitive(source.getReason());
    }
}
