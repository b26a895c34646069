/*
 * Gson factory that gives a wrapping adapter only to enums with a constant named exactly Unknown,
 * and returns null for every other type so that Gson tries its next factory. The wrapper reads
 * each value as a JsonElement, lets the delegate decode it, and falls back to Unknown when the
 * delegate gives null; writing passes straight through.
 */
package com.evnelix.plugdj.utils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads an enum value that no constant names (e.g. a new backend status) as the enum's "Unknown"
 * constant where it has one, instead of null; every other type keeps Gson's own adapter.
 */
public class CustomTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        Class<? super T> rawType = type.getRawType();
        if (!rawType.isEnum()) {
            return null;
        }
        T unknown = null;
        for (Object constant : rawType.getEnumConstants()) {
            if (((Enum) constant).name().equals("Unknown")) {
                unknown = (T) constant;
            }
        }
        if (unknown == null) {
            return null;
        }
        // getDelegateAdapter skips this factory, so the delegate is the adapter Gson would pick
        // without it, never this wrapper again.
        final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
        final T fallback = unknown;
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                JsonElement element = elementAdapter.read(in);
                // A JSON null stays null rather than becoming Unknown.
                if (element == null || element.isJsonNull()) {
                    return null;
                }
                T value = delegate.fromJsonTree(element);
                // Gson's enum adapter gives null for a name that no constant has, so "Banned2" on
                // such an enum is read as Unknown.
                return value != null ? value : fallback;
            }
        };
    }
}
