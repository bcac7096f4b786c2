package com.mivorio.dev183678.app175554;

import android.text.format.DateUtils;

import java.util.Date;

/**
 * Dates of tweets as the list shows them.
 */
public final class TimeFormatter
{
	private TimeFormatter()
	{
	}

	/**
	 * The date relative to now, in the user's language: "5 minutes ago", "3 hours ago",
	 * "Yesterday", "4 days ago"; a week or more back, the date itself.
	 */
	public static String formatRelative(Date date, Date now)
	{
		return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
