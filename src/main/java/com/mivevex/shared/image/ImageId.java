/*
 * Wraps a numeric image id in a value type that Gson reads and writes through the nested Adapter.
 * The adapter reads each token as a string and parses it, so 123 and "123" give the same id, while
 * writing emits a bare number. Equality and hashing use only the number.
 */
package com.mivevex.shared.image;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The server's id of an image. Read from JSON as a number; toString and fromString encode it as
 * decimal text.
 */
@JsonAdapter(ImageId.Adapter.class)
public final class ImageId {
    public final long id;

    public ImageId(long id) {
        this.id = id;
    }

    /**
     * Surrounding spaces are trimmed, so " 42 " gives 42. Non-decimal text or a value beyond long
     * range throws NumberFormatException.
     */
    public static ImageId fromString(String encoding) {
        return new ImageId(Long.parseLong(encoding.trim()));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ImageId && ((ImageId) obj).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }

    public static class Adapter extends TypeAdapter<ImageId> {
        @Override
        public ImageId read(JsonReader in) throws IOException {
            // A JSON null gives a null ImageId rather than an error; nextNull consumes the token
            // so that reading moves on.
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            // numbers may come quoted
            return fromString(in.nextString());
        }

        @Override
        public void write(JsonWriter out, ImageId value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // Written as a JSON number, never quoted.
                out.value(value.id);
            }
        }
    }
}
