/*
 * Gson String adapter: serializing wraps the output of Utils.escapeUnicode in a JSON primitive,
 * while deserializing reads the element as text, turns "&lt;" and "&amp;" back into "<" and "&",
 * and passes the result through Utils.unescapeString.
 */
package com.evnelix.plugdj.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

public class HtmlStringAdapter implements JsonDeserializer<String>, JsonSerializer<String>

{
    @Override
    public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
    {
        return fromJsonString(json, typeOfT, context);
    }

    @Override
    public JsonElement serialize(String src, Type typeOfSrc, JsonSerializationContext context)
    {
        return toJsonPrimitive(src, typeOfSrc, context);
    }

    public JsonElement toJsonPrimitive(String source, Type type, JsonSerializationContext context)
    {
        return new JsonPrimitive(Utils.escapeUnicode(source));
    }

    public String fromJsonString(JsonElement input, Type type, JsonDeserializationContext context)
    {
        try
        {
            String jsonValue;
            if(input.isJsonNull())
            {
                // A JSON null is read through toString(), which gives its JSON text rather than a
                // Java null.
                jsonValue = input.toString();
            }
            else
            {
                try
                {
                    jsonValue = input.getAsString();
                }
                catch(Exception ex)
                {
                    // Elements that cannot be read as one string, such as objects, fall back to
                    // their JSON text.
                    jsonValue = input.toString();
                }
            }

            if(jsonValue != null)
            {
                // The order matters: "&lt;" is replaced before "&amp;", so "&amp;lt;" becomes
                // "&lt;" and not "<".
                jsonValue = jsonValue.replace("&lt;", "<").replace("&amp;", "&");
            }

            return Utils.unescapeString(new String(jsonValue.getBytes("UTF-8"), Charset.forName("UTF-8")));
        }
        catch(UnsupportedEncodingException ex)
        {
            ex.printStackTrace();
        }

        // This is reached only after getBytes reports an unsupported encoding and its stack trace
        // is printed.
        return null;
    }
}
