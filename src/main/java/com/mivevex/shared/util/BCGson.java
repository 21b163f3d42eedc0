package com.mivevex.shared.util;

import com.google.gson.FieldNamingStrategy;

import com.mivevex.shared.platform.Configuration;
import com.mivevex.shared.platform.Platform;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.DateUtils;

public class BCGson {

    /** Server date text to and from the Unix seconds the annotated fields hold. */
    public static class JsonDateTypeAdapter extends TypeAdapter<Long> {
        @Override
        public void write(JsonWriter out, Long value) throws IOException {
            out.value(DateUtils.formatDate(value == null ? null : value * 1000L));
        }

        @Override
        public Long read(JsonReader in) throws IOException {
            Long millis = DateUtils.parseDate(in.nextString());
            return millis == null ? null : millis / 1000L;
        }
    }
    
    /**
     * A subclass of TypeAdapter that deserializes integer timestamps as a Date object.
     * Use with caution! If you declare a Date member in an object for GSON to populate,
     * you must be sure the corresponding JSON string contains the date in Unix timestamp
     * form, in seconds. (Millisecond datestamps will create dates in the ~1970 range.)
     */
    public static class UnixTimestampDateTypeAdapter extends TypeAdapter<Date> {

        private UnixTimestampDateTypeAdapter() {}

        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Milliseconds are truncated to whole seconds. For example, 1,500 ms is written as 1
            // and reads back as 1,000 ms.
            out.value(value.getTime() / 1000L);
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            return new Date(in.nextLong() * 1000L);
        }
    }

    /**
     * A subclass of TypeAdapter for reading/writing boolean fields that
     * are sometimes null or integer.
     */
    public static class NullOrOneBooleanTypeAdapter extends TypeAdapter<Boolean> {

        private NullOrOneBooleanTypeAdapter() {}

        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            out.value(value);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            // A JSON null reads as false, never as a null Boolean. A number is true when nonzero:
            // 0 gives false, while 1 or -1 give true. Strings and any other token throw
            // IllegalStateException.
            JsonToken token = in.peek();
            switch (token) {
                case NULL:
                    in.nextNull();
                    return false;
                case BOOLEAN:
                    return in.nextBoolean();
                case NUMBER:
                    long num = in.nextLong();
                    return (num != 0L);
                default:
                    throw new IllegalStateException("Expected null or number for boolean JSON value but found " + token);
            }
        }

    }

    /**
     * A custom FieldNamingStrategy for use with a Gson instance.
     * Translates CamelCase field names to snake_case.
     */
    public static class SnakeCaseFieldNamingStrategy implements FieldNamingStrategy {

        public static final Pattern PREFIX_PATTERN = Pattern.compile("\\Am[A-Z]");
        public static final Pattern CAMEL_CASE_PATTERN = Pattern.compile("([a-z])([A-Z0-9])");

        @Override
        public String translateName(Field f) {
            String name = f.getName();
            // Only a leading 'm' followed by an uppercase letter is dropped, so mode stays mode
            // while mTrackId becomes TrackId.
            if (PREFIX_PATTERN.matcher(name).lookingAt()) {
                //  This is Hungarian-style notation
                name = name.substring(1);
            }

            Matcher m = CAMEL_CASE_PATTERN.matcher(name);
            StringBuilder result = new StringBuilder();
            // Each match ends one word: the text before it, its lowercase letter, '_', then the
            // next character lowercased. Moving the region past the match makes regionStart the
            // start of the next chunk. Examples: mTrackId gives track_id, trackURL gives
            // track_url, albumArt2 gives album_art_2.
            while (m.find()) {
                // Locale.ROOT keeps the lowercasing independent of the device locale.
                result.append(name.substring(m.regionStart(), m.start()).toLowerCase(Locale.ROOT))
                        .append(m.group(1))
                        .append('_')
                        .append(m.group(2).toLowerCase(Locale.ROOT));
                m.region(m.end(), name.length());
            }

            // Appends whatever follows the last match, or the whole name when nothing matched.
            result.append(name.substring(m.regionStart()).toLowerCase(Locale.ROOT));
            return result.toString();
        }
    }

    
    private static Map<Type, TypeAdapter> sTypeAdapters = new HashMap<Type, TypeAdapter>();

    private static Set<TypeAdapterFactory> sTypeAdapterFactories = new HashSet<TypeAdapterFactory>();

    private static Gson sCustomGson = null;

    /**
     * Built at class load with only the Date adapter, not the Boolean adapters registered below.
     * It never reads Platform, so it works before Platform.init.
     */
    private static final Gson sDefaultGson =
            new GsonBuilder()
                    .disableHtmlEscaping()
                    .setFieldNamingStrategy(new SnakeCaseFieldNamingStrategy())
                    .registerTypeAdapter(Date.class, new UnixTimestampDateTypeAdapter().nullSafe())
                    .create();

    /**
     * This returns a Gson instance intended for a wide variety of objects.
     */
    public static synchronized Gson getCustomGson() {
        // Built lazily and cached. A registration clears the cache, but instances already returned
        // keep their old adapters. The first build needs Platform.init, since
        // makeCustomGsonBuilder reads the environment.
        if (sCustomGson == null) {
            sCustomGson = makeCustomGsonBuilder().create();
        }
        return sCustomGson;
    }

    /**
     * Returns GSON configured to handle the most boring and commonly-encountered json-to-type mappings.
     */
    public static Gson getDefaultGson() {
        return sDefaultGson;
    }

    /**
     * Returns a GsonBuilder configured similarly to getCustomGson().
     */
    public static synchronized GsonBuilder makeCustomGsonBuilder() {
        GsonBuilder b = new GsonBuilder()
                .disableHtmlEscaping()
                .setFieldNamingStrategy(new BCGson.SnakeCaseFieldNamingStrategy());

        // The map holds one adapter per type, so registering a type again replaces the earlier
        // adapter. Factories come from a HashSet and are added in no defined order.
        for (Map.Entry<Type, TypeAdapter> entry : sTypeAdapters.entrySet()) {
            b.registerTypeAdapter(entry.getKey(), entry.getValue());
        }
        
        for (TypeAdapterFactory factory : sTypeAdapterFactories) {
            b.registerTypeAdapterFactory(factory);
        }

        if (Platform.getConfiguration().getEnvironment() == Configuration.Environment.DEVELOPMENT) {
            b.setPrettyPrinting();
        }

        return b;
    }

    /**
     * Registers a type adapter for getCustomGson and discards the cached instance.
     */
    public static synchronized void registerTypeAdapter(Type type, TypeAdapter adapter) {
        sTypeAdapters.put(type, adapter);
        sCustomGson = null;
    }

    public static synchronized void registerTypeAdapterFactory(TypeAdapterFactory factory) {
        sTypeAdapterFactories.add(factory);
        sCustomGson = null;
    }

    static {
        // Static initializers run in text order, so this block must stay below the sTypeAdapters
        // and sTypeAdapterFactories initializers. Placed above them, it would hit a null
        // collection.
        registerTypeAdapter(Boolean.class, new NullOrOneBooleanTypeAdapter());
        // The boxed and the primitive boolean types each need their own registration.
        registerTypeAdapter(boolean.class, new NullOrOneBooleanTypeAdapter());

        registerTypeAdapter(Date.class, new UnixTimestampDateTypeAdapter().nullSafe());
    }
    
}
