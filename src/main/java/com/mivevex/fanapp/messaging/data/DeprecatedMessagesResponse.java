/*
 * Response body for a message list, exposing the generation time in milliseconds and the list of
 * message stories.
 */
package com.mivevex.fanapp.messaging.data;

import java.util.Collections;
import java.util.List;

import com.mivevex.shared.network.data.EmptyResponse;

@Deprecated
public class DeprecatedMessagesResponse extends EmptyResponse
{
	private long mGenerated;
	private List<DeprecatedMessageStory> mMessages;

	public long getGeneratedMillis()
	{
		// The server time is in seconds; the long multiply scales it to milliseconds.
		return mGenerated * 1000L;
	}

	public List<DeprecatedMessageStory> getMessages()
	{
		if (mMessages == null)
		{
			// Replaces a missing list with the shared empty list, so callers never get null,
			// though the result cannot be modified.
			mMessages = Collections.emptyList();
		}
		return mMessages;
	}
}
