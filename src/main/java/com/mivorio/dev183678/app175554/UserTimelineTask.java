/*
 * Fetches one user's timeline for TimelineTask. The first parameter is taken as the screen name
 * and stripped of surrounding whitespace and leading '@' characters. getUserTimeline is called
 * with the task's paging when present, and each status is wrapped in a Tweet with its author's
 * avatar URL, a retweet being replaced by the status it retweets. A TwitterException is passed to
 * reportError and the result is null.
 */
package com.mivorio.dev183678.app175554;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.Twitter;
import twitter4j.TwitterException;

final class UserTimelineTask extends TimelineTask
{
	public UserTimelineTask(ConcurrentHashMap<String, String> params,
			TimelineCallback callback, String consumerKey, String consumerSecret, String accessToken,
			String accessTokenSecret, Paging paging,
			boolean newerTweets)
	{
		super(params, callback, consumerKey, consumerSecret, accessToken, accessTokenSecret,
				paging,
				newerTweets);
	}

	@Override
	public List<Tweet> fetchTweets(Twitter twitter, String... params)
	{
		if (params == null)
			return null;

		twitter4j.Status status;
		List<twitter4j.Status> statuses = null;

		// Extract screen name
		String screenName = params[0];
		// Example: "  @@abc " becomes "abc". A null or empty name is left as it is.
		if (screenName != null && !screenName.equals(""))
		{
			// Strip any leading @ characters and surrounding whitespace
			screenName = screenName.trim();
			if (screenName != null)
			{
				int index = 0;
				while (index < screenName.length() && screenName.charAt(index) == '@')
					index++;
				screenName = screenName.substring(index).trim();
			}
		}

		// Fetch query results
		if (twitter == null || isCancelled())
		{
			// A task cancelled before the request makes no request and returns null.
			statuses = null;
		}
		else
		{
			try
			{
				if (paging != null)
					statuses = twitter.getUserTimeline(screenName, paging);
				else
					statuses = twitter.getUserTimeline(screenName);
			}
			catch (TwitterException e)
			{
				e.printStackTrace();
				reportError(e);
				statuses = null;
			}
		}

		// Process the list of statuses
		List<Tweet> entries = null;
		// A failed or skipped request returns null rather than an empty list.
		if (statuses != null && twitter != null)
		{
			entries = new ArrayList<Tweet>();

			for (twitter4j.Status element : statuses)
			{
				// Cancellation partway through the loop returns the tweets collected so far.
				if (isCancelled())
					break;

				String avatarUrl;
				status = element;

				// A retweet is replaced by the status it retweets, so the row shows that status's
				// author, avatar and text.
				if (status.isRetweet())
				{
					twitter4j.Status retweetStatus = status.getRetweetedStatus();
					if (retweetStatus != null)
						status = retweetStatus;
				}

				avatarUrl = status.getUser().getProfileImageURL().toString();
				if (avatarUrl != null)
				{
					Tweet entry = new Tweet(status, avatarUrl);
					entries.add(entry);
				}
			}
		}

		return entries;
	}
}
