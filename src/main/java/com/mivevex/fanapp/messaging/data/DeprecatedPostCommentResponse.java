/*
 * Response body for posting a comment, exposing only the comment the server sent back.
 */
package com.mivevex.fanapp.messaging.data;

import com.mivevex.shared.network.data.EmptyResponse;

@Deprecated
public class DeprecatedPostCommentResponse extends EmptyResponse
{
	private DeprecatedComment mComment;
	@SuppressWarnings("unused")
	private long mGenerated;

	public DeprecatedComment getComment()
	{
		return mComment;
	}
}
