/*
 * Holds suggested fans along with an interval and a chunk size, which stay at 20 and 5 when the
 * response omits them. The suggestions field is read through a custom adapter that accepts either
 * a bare array or an object that wraps a suggestions array. getSuggestedFans turns a missing list
 * into a new empty one.
 */
package com.mivevex.fanapp.fan.data;

import com.mivevex.shared.util.BCGson;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

public class SuggestedFansResponse extends EmptyResponse {

	@JsonAdapter(SuggestionsTypeAdapter.class)
	private List<SuggestedFan> suggestions;

	private int suggestionInterval = 20;
	private int suggestionChunkSize = 5;

	private SuggestedFansResponse() { }

	public static SuggestedFansResponse empty() {
		return new SuggestedFansResponse();
	}

	public List<SuggestedFan> getSuggestedFans() {
		if (suggestions == null) {
			return new ArrayList<>();
		}

		return suggestions;
	}

	public int getSuggestionChunkSize() { return suggestionChunkSize; }

	public int getSuggestionInterval() { return suggestionInterval; }

	/**
	 * Reads suggestions given either as a plain JSON array of fans or as an object wrapping that array.
	 */
	public static class SuggestionsTypeAdapter extends TypeAdapter<List<SuggestedFan>> {
		@Override
		public List<SuggestedFan> read(JsonReader reader) throws IOException {
			final TypeAdapter<SuggestedFan> itemAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(SuggestedFan.class));
			final TypeAdapter<Suggestions> metadataAdapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(Suggestions.class));

			// Reads an array fan by fan until its end, reads an object as Suggestions and returns
			// its inner list, and returns an immutable empty list for JSON null; any other token
			// throws IOException.
			if (reader.peek() == JsonToken.BEGIN_ARRAY) {
				List<SuggestedFan> suggestions = new LinkedList<>();
				reader.beginArray();

				while (reader.peek() != JsonToken.END_ARRAY) {
					SuggestedFan fan = itemAdapter.read(reader);
					suggestions.add(fan);
				}

				reader.endArray();
				return suggestions;
			} else if (reader.peek() == JsonToken.BEGIN_OBJECT) {
				// An object without a suggestions key returns the wrapper's default empty list.
				Suggestions suggestions = metadataAdapter.read(reader);
				return suggestions.getSuggestions();
			} else if (reader.peek() == JsonToken.NULL) {
				return Collections.emptyList();
			} else {
				throw new IOException("Invalid suggestions collection type.");
			}
		}

		/**
		 * Writes the list back as a plain array, the first form that read accepts.
		 */
		@Override
		public void write(JsonWriter out, List<SuggestedFan> value) throws IOException {
			out.beginArray();
			final TypeAdapter<SuggestedFan> adapter = BCGson.getCustomGson().getDelegateAdapter(null, TypeToken.get(SuggestedFan.class));

			for (SuggestedFan fan : value) {
				adapter.write(out, fan);
			}

			out.endArray();
		}
	}

	/**
	 * Matches the object form of the suggestions, and its list starts empty, so a missing key
	 * gives an empty result.
	 */
	public static class Suggestions {
		private List<SuggestedFan> suggestions = new LinkedList<>();

		private Suggestions() {}

		public List<SuggestedFan> getSuggestions() { return suggestions; }
	}
}
