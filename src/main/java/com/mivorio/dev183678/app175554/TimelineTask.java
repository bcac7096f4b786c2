package com.mivorio.dev183678.app175554;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Base AsyncTask for timeline loads, where subclasses supply fetchTweets(Twitter, ...). The
 * callback is held weakly so a pending task does not keep it alive.
 */
abstract class TimelineTask extends AsyncTask
{
	/**
	 * Application OAuth consumer key
	 */
	private String consumerKey = "";

	/**
	 * Application OAuth consumer secret key
	 */
	private String consumerSecret = "";

	/**
	 * Twitter access token
	 */
	private String accessToken = "";

	/**
	 * Twitter access token secret
	 */
	private String accessTokenSecret = "";

	/**
	 * Query parameters
	 */
	private HashMap<String, String> params;

	/**
	 * Paging parameters used for pagination
	 */
	protected Paging paging;

	/**
	 * Flag handed back to the callback together with the results
	 */
	private boolean newerTweets;

	/**
	 * Initial query parameters
	 */
	private ConcurrentHashMap<String, String> initialParams;

	/**
	 * Interface for reporting feed loads to the client
	 */
	private WeakReference<TimelineCallback> callbackRef;

	/**
	 * Loaded once by the first constructor, which requires the MivorioApplication instance to
	 * exist by then.
	 */
	private static String missingCredentialsMessage;

	public TimelineTask(ConcurrentHashMap<String, String> params, TimelineCallback callback, String consumerKey,
			String consumerSecret, String accessToken, String accessTokenSecret,
			Paging paging, boolean newerTweets)
	{
		// The callback later receives this copy, so changes to the caller's map after construction
		// are not reflected in it.
		this.params = new HashMap<String, String>(params);

		this.paging = paging;
		this.newerTweets = newerTweets;

		initialParams = params;
		callbackRef = new WeakReference<TimelineCallback>(callback);

		this.consumerKey = consumerKey;
		this.consumerSecret = consumerSecret;
		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;

		if (missingCredentialsMessage == null)
		{
			missingCredentialsMessage = MivorioApplication.getInstance().getString(R.string.twitter_missing_oath_credentials);
		}
	}

	/**
	 * Returns now plus retryAfter seconds in createDateFormat's pattern. Example: 900 gives a time
	 * 15 minutes ahead, and 0 gives the current time.
	 */
	private static String formatRetryTime(int retryAfter)
	{
		String retry = null;
		Date retryDate;
		Calendar startCalendar = Calendar.getInstance();
		if (startCalendar != null)
		{
			Date now = new Date();
			startCalendar.setTime(now);
			startCalendar.add(Calendar.SECOND, retryAfter);
			retryDate = startCalendar.getTime();
			if (retryDate != null)
			{
				SimpleDateFormat sdf = createDateFormat();
				retry = sdf.format(retryDate);
			}
		}

		return retry;
	}

	/**
	 * Formatting and parsing share one pattern so stored strings round-trip. "Z" keeps the offset,
	 * so comparisons survive time zone changes. A new instance is made per call because
	 * SimpleDateFormat is not thread-safe.
	 */
	private static SimpleDateFormat createDateFormat()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
	}

	/**
	 * Returns null for null, empty or unparsable input.
	 */
	private static Date parseDate(String dateString)
	{
		Date result = null;

		if (dateString != null && !dateString.equals(""))
		{
			SimpleDateFormat sdf = createDateFormat();

			try
			{
				result = sdf.parse(dateString);
			}
			catch (ParseException e)
			{
			}
		}

		return result;
	}

	public abstract List<Tweet> fetchTweets(Twitter twitter, String... params);

	/**
	 * Uses application-only auth, so only the consumer key and secret obtain the bearer token. Any
	 * failure is reported through reportError and yields null.
	 */
	private List<Tweet> fetchTweets(String... params)
	{
		ConfigurationBuilder cb = new ConfigurationBuilder();
		cb.setIncludeEntitiesEnabled(true).setApplicationOnlyAuthEnabled(true)
				.setOAuthConsumerKey(consumerKey).setOAuthConsumerSecret(consumerSecret);

		TwitterFactory tf = new TwitterFactory(cb.build());
		Twitter twitter = tf.getInstance();
		try
		{
			twitter.getOAuth2Token();
		}
		catch (TwitterException e)
		{
			// Status code 1024 marks missing or invalid credentials
			e = new TwitterException(e.getMessage(), e, 1024);
			reportError(e);
			return null;
		}

		try
		{
			return fetchTweets(twitter, params);
		}
		catch (IllegalStateException e)
		{
			TwitterException twitterException = new TwitterException(e);
			reportError(twitterException);
		}

		return null;
	}

	protected final void reportError(TwitterException e)
	{
		// Routes the error to onProgressUpdate on the UI thread. The result still reaches
		// onPostExecute.
		publishProgress(new TwitterException[]{e});
	}

	// Runs on a background thread and must not touch any UI components;
	// interaction with the UI happens in onPreExecute, onPostExecute,
	// onProgressUpdate or onCancelled.
	@Override
	protected List<Tweet> doInBackground(Object[] params)
	{
		// execute(...) on the raw task hands over an Object[]; the screen name is its String.
		return fetchTweets(Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onCancelled(Object result)
	{
		callbackRef = null;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		List<Tweet> feedEntries = (List<Tweet>) result;

		if (callbackRef != null)
		{
			TimelineCallback callbackObj = callbackRef.get();
			if (callbackObj != null)
				callbackObj.onTimelineLoaded(feedEntries, params, newerTweets, paging);
		}
	}

	@Override
	protected void onPreExecute()
	{
		// The callback returns a stored retry-until time, or "" for none. While now is earlier
		// than that time, the task shows the limit and cancels before any request; otherwise it
		// clears the stored time via saveRetryTime(""). An unparsable stored value is left untouched.
		String dateString = "";

		if (callbackRef != null)
		{
			TimelineCallback callbackObj = callbackRef.get();
			if (callbackObj != null)
				dateString = callbackObj.loadRetryTime();
		}

		if (!dateString.equals(""))
		{
			Date retryDate = parseDate(dateString);
			// Now is round-tripped through the same format so both dates have whole-second
			// precision.
			Date now = parseDate(formatRetryTime(0));

			if (retryDate == null || now == null)
			{
				// Do nothing; can't compare dates
			}
			else if (now.compareTo(retryDate) < 0)
			{
				// We arrived too early, abort
				if (callbackRef != null)
				{
					TimelineCallback callbackObj = callbackRef.get();
					if (callbackObj != null)
						callbackObj.showRateLimitUntil(retryDate);
				}

				// Cancelling before doInBackground makes onCancelled run instead of onPostExecute,
				// so onTimelineLoaded is never called.
				cancel(true);
			}
			else
			{
				// We may proceed as normal
				if (callbackRef != null)
				{
					TimelineCallback callbackObj = callbackRef.get();
					if (callbackObj != null)
						callbackObj.saveRetryTime("");
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Object[] exs)
	{
		TwitterException[] exArray = (TwitterException[])exs;

		// We end up here when actual exceptions have been thrown
		if (exArray == null)
			return;

		TwitterException e = exArray[0];
		if (e == null)
			return;

		if (e.exceededRateLimitation())
		{
			// retryAfter is in seconds. Only these two status codes yield a value, and 0 stores
			// nothing.
			int retryAfter = 0;

			// Different kinds of rate limitation exceptions
			if (e.getStatusCode() == TwitterException.ENHANCE_YOUR_CLAIM)
				retryAfter = e.getRetryAfter();

			else if (e.getStatusCode() == TwitterException.BAD_REQUEST)
			{
				RateLimitStatus rateLimitStatus = e.getRateLimitStatus();
				if (rateLimitStatus != null)
					retryAfter = rateLimitStatus.getSecondsUntilReset();
			}

			if (retryAfter != 0)
			{
				String dateString = formatRetryTime(retryAfter);
				if (dateString != null && callbackRef != null)
				{
					TimelineCallback callbackObj = callbackRef.get();
					if (callbackObj != null)
						callbackObj.saveRetryTime(dateString);
				}
			}
		}
		else
		{
			TimelineCallback callbackObj = callbackRef.get();
			if (callbackObj != null)
			{
				// Extract a potential error message, then adapt it as necessary
				String msg = e.getErrorMessage();
				if (msg == null)
					msg = e.getMessage();
				if (e.getStatusCode() == 1024)
					msg = missingCredentialsMessage;
				if (e.isCausedByNetworkIssue())
				{
					msg = MivorioApplication.getInstance().getString(R.string.network_connection_error);
				}

				Context context = MivorioApplication.getAppContext();
				// Connectivity is queried only when ACCESS_NETWORK_STATE is granted, since the
				// query needs that permission.
				boolean hasNetworkPermission = PackageManager.PERMISSION_GRANTED == context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);

				if (hasNetworkPermission)
				{
					if (!NetworkChecker.isConnected(context))
					{
						msg = MivorioApplication.getInstance().getString(R.string.no_data_connection);
					}
				}
				
				callbackObj.showError(msg);
			}
		}
	}

	/**
	 * loadRetryTime returns the stored retry-until string or "", and saveRetryTime stores one, with
	 * "" clearing it. All methods are called on the UI thread.
	 */
	public interface TimelineCallback
	{
		public void onTimelineLoaded(List<Tweet> tweets,
				HashMap<String, String> currentParams, boolean newerTweets, Paging paging);

		public void saveRetryTime(String dateString);

		public String loadRetryTime();

		public void showRateLimitUntil(Date retryDate);

		public void showError(String message);
	}
}
