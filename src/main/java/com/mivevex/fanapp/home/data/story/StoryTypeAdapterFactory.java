package com.mivevex.fanapp.home.data.story;

import com.mivevex.shared.util.BCLog;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates the type adapter for {@code List<Story>}: a list of StoryDTOs is read, and each DTO is turned
 * into the Story implementation registered for its story type. DTOs of unregistered types are skipped.
 **/
public final class StoryTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Set on the first call to create and never cleared. After that, registerStoryClass throws,
     * because adapter discovery has already run and would never see later classes.
     */
    private final AtomicBoolean mFrozen = new AtomicBoolean(false);
    private final ConcurrentHashMap<String, Class<?>> mRegisteredStoryClasses = new ConcurrentHashMap<>();

    // This map gets filled once, in `discoverTypeAdapters`, then never modified.
    private final ConcurrentHashMap<String, TypeAdapter> mDiscoveredTypeAdapters = new ConcurrentHashMap<>();

    /**
     * Adds a new story type to the factory.
     *
     * @param storyClass Implementor of Story; needs `StoryType` annotation.
     * @return This instance.
     * @throws IllegalArgumentException If `storyClass` does not have the `StoryType` annotation, or if
     *                                  its story type is already registered to another class.
     * @throws IllegalStateException    If this {@link StoryTypeAdapterFactory#create(Gson, TypeToken)} method has already
     *                                  been called. All {@link StoryType}s must be registered before calling create.
     */
    public StoryTypeAdapterFactory registerStoryClass(Class<? extends Story> storyClass) {
        if (mFrozen.get()) {
            throw new IllegalStateException("Cannot register additional story classes after the StoryTypeAdapterFactory.create has been called.");
        }

        if (!storyClass.isAnnotationPresent(StoryType.class)) {
            throw new IllegalArgumentException("Class " + storyClass.getName() + " is not annotated with @StoryType.");
        }

        StoryType storyTypeAnnotation = storyClass.getAnnotation(StoryType.class);
        // putIfAbsent keeps the first class registered for a story type. A second class with the
        // same type value is refused below, and the first one stays registered.
        Class<?> previouslyRegistered = mRegisteredStoryClasses.putIfAbsent(storyTypeAnnotation.value(), storyClass);

        // anything except `null` result from putIfAbsent means someone else is here
        if (previouslyRegistered != null) {
            throw new IllegalArgumentException("Could not register " + storyClass.getName()
                                               + " for story type \"" + storyTypeAnnotation.value() + "\"" +
                                               ", " + previouslyRegistered.getName() + " was already registered.");
        }
        return this;
    }

    /**
     * Freeze the list of registered story classes, then create the type adapter for stories, using all of the
     * classes that have been registered to handle all of the various story types.
     *
     * @param gson Default typeadapter discovery.
     * @param type Should only ever be `List<Story>`.
     */
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // Setup the type adapter discovery. First time here, this will actually discover the type adapters
        // for the registered story classes.
        discoverTypeAdapters(gson, mRegisteredStoryClasses);

        // The empty anonymous subclass records LinkedList<Story> as its generic superclass. This
        // lets the check compare the requested type's type argument, not only the raw List class.
        List<Story> dummyList = new LinkedList<Story>() {};
        if (type.isAssignableFrom(dummyList.getClass())) {
            // Passing this factory as the skip point makes Gson return the List<StoryDTO> adapter
            // from the factories after this one.
            TypeAdapter delegate = gson.getDelegateAdapter(this, TypeToken.getParameterized(List.class, StoryDTO.class));
            // Each Adapter gets its own snapshot of the maps, so it never reads the factory's maps
            // after this point.
            return (TypeAdapter<T>) new Adapter(delegate,
                    // make a copy, in case other stuff gets registered
                    new HashMap<>(mDiscoveredTypeAdapters),
                    // make a copy, in case other stuff gets registered
                    new HashMap<>(mRegisteredStoryClasses));
        }
        // Returning null tells Gson this factory does not handle the type, and Gson moves on to
        // the next factory.
        return null;
    }

    /**
     * Freezes registration and looks up the type adapters of the registered story classes. Like
     * `registerStoryClass`, no new story types can be added after the
     * {@link StoryTypeAdapterFactory#create(Gson, TypeToken)} method has been called.
     */
    private void discoverTypeAdapters(Gson gson, Map<String, Class<?>> registeredStoryClasses) {
        // getAndSet both freezes registration and reports whether an earlier call already did.
        // Only the first call ever fills mDiscoveredTypeAdapters.
        if (mFrozen.getAndSet(true)) {
            // Only discover the type adapters once, the first time `create` is called.
            return;
        }
        for (Map.Entry<String, Class<?>> entry : registeredStoryClasses.entrySet()) {
            // These per-class adapters are used only by Adapter.write. Reading goes through
            // StoryDTO and the registered constructors.
            TypeAdapter typeAdapter = gson.getAdapter(entry.getValue());
            mDiscoveredTypeAdapters.put(entry.getKey(), typeAdapter);
        }
    }

    /**
     * Reads by decoding a StoryDTO list and building a Story from each DTO. Writes each story with
     * the adapter discovered for its class.
     */
    public static class Adapter extends TypeAdapter<List<Story>> {

        private final TypeAdapter<? extends List<StoryDTO>> mDtoDelegate;
        private final HashMap<String, Class<?>> mStoryClasses;
        private final HashMap<String, Constructor<?>> mConstructors;
        private final HashMap<String, TypeAdapter> mStoryTypeAdapters;

        public Adapter(
                TypeAdapter<? extends List<StoryDTO>> dtoDelegate,
                HashMap<String, TypeAdapter> storyTypeAdapters,
                HashMap<String, Class<?>> storyClasses
        ) {
            mDtoDelegate = dtoDelegate;
            mStoryTypeAdapters = storyTypeAdapters;
            mStoryClasses = storyClasses;
            mConstructors = new HashMap<>();
        }

        /**
         * Return a constructor which takes a single `StoryDTO` as the only argument for the given
         * storyType.
         *
         * @throws IllegalStateException If the registered storyType does not have the correct constructor.
         */
        private Constructor<?> getConstructor(String storyType) {
            // Filled lazily, one reflective lookup per story type, and reused on every later read.
            if (mConstructors.containsKey(storyType)) {
                // Already looked up for this story type.
                return mConstructors.get(storyType);
            }
            try {
                // Only reached for story types present in mStoryClasses, because read checks
                // containsKey first.
                Constructor<?> constructor = mStoryClasses.get(storyType).getDeclaredConstructor(StoryDTO.class);
                mConstructors.put(storyType, constructor);
                return constructor;
            } catch (NoSuchMethodException e) {
                // Unlike instantiation failures, which read only logs, a missing constructor
                // propagates out of read and aborts the whole list.
                throw new IllegalStateException("Registered class " + mStoryClasses.get(storyType).getName()
                        + " does not have a single argument constructor which takes a single argument of type StoryDTO.");
            }
        }

        @Override
        public List<Story> read(JsonReader reader) throws IOException {
            // read never returns null. An absent or null list gives an empty list.
            List<Story> retval = new LinkedList<>();

            List<StoryDTO> storyDtos = mDtoDelegate.read(reader);
            if (storyDtos == null) {
                return retval; // just return the empty list if outside stream reads as `null`
            }

            for (StoryDTO dto : storyDtos) {
                String storyType = dto.storyType;
                // DTOs with an unregistered type are dropped without a log. A null storyType is
                // dropped too, because the keys were copied from a ConcurrentHashMap, which holds
                // no null keys.
                if (!mStoryClasses.containsKey(storyType)) {
                    continue;
                }
                try {
                    // An exception thrown by the story's constructor arrives wrapped in
                    // InvocationTargetException. It is logged, that one story is dropped, and the
                    // remaining DTOs are still read.
                    retval.add((Story) getConstructor(storyType).newInstance(dto));
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException e1) {
                    BCLog.dataLog.error(e1, "Could not instantiate a new story using the constructor for " + mStoryClasses.get(storyType).getName());
                }
            }
            return retval;
        }

        /**
         * Writes each story whose type has a discovered type adapter; other stories are skipped.
         * @param writer the JsonWriter for this object
         * @param storyList all of the Stories in the list
         * @throws IOException if writing fails
         */
        @Override
        public void write(JsonWriter writer, List<Story> storyList) throws IOException {
            writer.beginArray();
            for (Story story : storyList) {
                if (mStoryTypeAdapters.containsKey(story.getStoryType())) {
                    TypeAdapter<Story> storyTypeAdapter = (TypeAdapter<Story>) mStoryTypeAdapters.get(story.getStoryType());
                    storyTypeAdapter.write(writer, story);
                }
            }
            writer.endArray();
        }
    }
}
