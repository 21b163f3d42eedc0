/*
 * Predicates that compare a comment's fan ID with the fan ID of the account from AppServices; the
 * two methods return exact opposites.
 */
package app.filter;

import com.mivevex.fanapp.messaging.data.DeprecatedComment;

import services.AppServices;

public class CommentFilters
{
	public static boolean isByCurrentFan(DeprecatedComment comment)
	{
		return comment.getFanId() == AppServices.getAccount().getFanId();
	}

	public static boolean isByOtherFan(DeprecatedComment comment)
	{
		return comment.getFanId() != AppServices.getAccount().getFanId();
	}
}
