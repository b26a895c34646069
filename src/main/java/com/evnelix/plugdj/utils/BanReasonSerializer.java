/*
 * Gson serializer that replaces a ban reason with one JSON primitive holding its getType() value,
 * so the output carries that value alone rather than the object's fields.
 */
package com.evnelix.plugdj.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evnelix.plugdj.api.model.PDJBanReason;

import java.lang.reflect.Type;

public class BanReasonSerializer implements JsonSerializer<PDJBanReason>
{
    @Override
    public JsonElement serialize(PDJBanReason src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.getType());
    }
}
