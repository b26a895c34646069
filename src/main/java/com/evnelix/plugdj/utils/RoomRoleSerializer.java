/*
 * Gson serializer that turns each PDJRoomRole into a single JSON primitive made from getId();
 * typeOfSrc and context go unused.
 */
package com.evnelix.plugdj.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.evnelix.plugdj.api.model.PDJRoomRole;

import java.lang.reflect.Type;

/**
 * Sends a room role as its numeric role id.
 */
public class RoomRoleSerializer implements JsonSerializer<PDJRoomRole>
{
    @Override
    public JsonElement serialize(PDJRoomRole src, Type typeOfSrc, JsonSerializationContext context)
    {
        return new JsonPrimitive(src.getId());
    }
}
