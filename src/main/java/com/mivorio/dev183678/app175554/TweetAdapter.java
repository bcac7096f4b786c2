/*
 * Shows tweets as RecyclerView rows, filling in the name, the screen name, the text with
 * accent-coloured spans for mentions, hashtags and URLs, a relative date, and an avatar. The
 * avatar comes from ImageLoader's cache or from a queued load request. A click opens the tweet,
 * and a long press builds a share/follow context menu whose items carry the row index. openTweet
 * first tries an app URI, then the web URL through IntentUtils.openUrl, then the browser, and
 * shows a toast only when all three fail. The adapter reads the list it was given rather than a
 * copy.
 */
package com.mivorio.dev183678.app175554;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public final class TweetAdapter extends RecyclerView.Adapter
{
	private final LayoutInflater inflater;
	private int layoutId;

	private int descriptionId;
	private int dateId;
	private int thumbnailId;
	private int nameId;
	private int screenNameId;

	/** The context the adapter was created with */
	private Context context = null;
	
	/** Adapter content */
	ArrayList<Tweet> tweets;

	private Bitmap placeholderBitmap = null;
	private boolean loaded = false;

	private int accentColor;

	private ImageLoader imageLoader = ImageLoader.getInstance();

	public TweetAdapter(Context context, ArrayList<Tweet> tweets)
	{
		super();
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		layoutId = R.layout.twitter_list_row;
		descriptionId = R.id.twitter_description;
		dateId = R.id.twitter_date;
		thumbnailId = R.id.thumbnail;
		nameId = R.id.twitter_name;
		screenNameId = R.id.twitter_screenname;

		this.tweets = tweets;

		accentColor = ThemeUtils.resolveColor(context, R.attr.colorAccent);
	}

	private static String buildTweetUrl(Tweet entry, int entryType, boolean forApp)
	{
		if (entry == null)
			return null;

		String url = "";

		switch (entryType)
		{
			case 1: // User link
			{
				if (entry.hasStatus())
				{
					url = forApp ? "twitter://user?screen_name=" : "https://mobile.twitter.com/";
					url += entry.getScreenName();
				}
				break;
			}

			default: // Default to user tweet action
			{
				if (entry.hasStatus())
				{
					String screenName = entry.getScreenName();
					long id = entry.getStatusId();

					url = forApp ? "twitter://tweet?status_id=" : "https://mobile.twitter.com/";
					if (!forApp)
						url += screenName + "/status/";
					url += id;
				}
				break;
			}
		}

		return url;
	}

	public Tweet getTweet(int index)
	{
		return tweets.get(index);
	}

	public void openTweet(Context context, int index, int type)
	{
		// An index of -1, which getAdapterPosition returns for no position, or an empty list does
		// nothing. An out-of-range index is caught and leaves tweet null, so the click is ignored.
		boolean hasData = index >= 0 && getItemCount() != 0;

		Tweet tweet = null;
		if (hasData)
		{
			try
			{
				tweet = getTweet(index);
			}
			catch (IndexOutOfBoundsException ignored)
			{
			}
		}

		String url = null;
		if (tweet != null)
		{
			// Open in app where possible; if the app can't handle the URI
			// we'll get an ActivityNotFoundException and retry with plain web URL.
			url = buildTweetUrl(tweet, type, true);

			// An empty URL, from a tweet without a status, opens nothing.
			if (url != null && !url.equals(""))
			{
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					// Limiting the intent to this package makes startActivity throw
					// ActivityNotFoundException when no such app handles it, which starts the web
					// fallback below.
					intent.setPackage("com.twitter.android");

					context.startActivity(intent);

					return;
				}
				catch (ActivityNotFoundException e)
				{
					// App isn't installed, open plain web URL
					url = buildTweetUrl(tweet, type, false);

					try
					{
						IntentUtils.openUrl(context, url);
						return;
					}
					catch (ActivityNotFoundException ignored)
					{
					}

					// Otherwise try the browser
					try
					{
						IntentUtils.openInBrowser(context, url);
						return;
					}
					catch (ActivityNotFoundException notFound)
					{
						Toast.makeText(context, context.getString(R.string.error_loading_twitter_url),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public int getItemCount()
	{
		return tweets.size();
	}

	@Override
	public long getItemId(int position)
	{
		Tweet tweet = tweets.get(position);

		// The status id serves as the item id, and a tweet without a status gets NO_ID.
		return tweet != null && tweet.hasStatus() ? tweet.getStatusId() : RecyclerView.NO_ID;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
	{
		TweetViewHolder holder = (TweetViewHolder) viewHolder;
		if (holder == null)
			return;
		
		Tweet tweet = tweets.get(position);
		// A tweet without a status still fills the row, with empty texts, so a reused row keeps
		// nothing of the tweet it showed before.
		if (holder == null || tweet == null)
			return;

		// Fill in the data fields for this row
		if (holder.thumbnailView != null)
		{
			// A null avatar URL becomes the cache key "". The tag is set to the URL here and set
			// back to null once a cached bitmap is applied directly.
			String imageUrl = tweet.avatarUrl != null ? tweet.avatarUrl : "";

			ImageTarget target = new ImageTarget(holder.thumbnailView, imageUrl);
			holder.thumbnailView.setTag(imageUrl);

			Bitmap bitmap;
			BitmapDrawable cachedDrawable;
			// contains can be true while get still returns null, and that case counts as a miss.
			if (imageLoader.cache.contains(imageUrl) && (bitmap = imageLoader.cache.get(imageUrl)) != null)
			{
				cachedDrawable = new BitmapDrawable(bitmap);
			}
			else
			{
				// Queue the image and make sure the loader thread is running
				ImageLoader.LoadRequest request = imageLoader.new LoadRequest((byte) 0);
				request.url = imageUrl;
				request.target = target;
				imageLoader.queue.add(request);
				// A NEW thread is started. A TERMINATED one is replaced, since a Java Thread can't
				// be started twice. A thread that is already running is left as is.
				if (imageLoader.thread.getState() != Thread.State.NEW)
				{
					if (imageLoader.thread.getState() == Thread.State.TERMINATED)
					{
						imageLoader.thread = new Thread(imageLoader.loaderRunnable);
						imageLoader.thread.start();
					}
				}
				else
				{
					imageLoader.thread.start();
				}
				cachedDrawable = null;
			}

			// On a cache miss the view's current drawable is left unchanged here.
			if (cachedDrawable != null)
			{
				holder.thumbnailView.setImageDrawable(cachedDrawable);
				holder.thumbnailView.setTag(null);
			}
		}

		// When there is no user name, the "@"-prefixed screen name moves to the name line and the
		// screen-name line is blanked. Example: ("", "abc") shows "@abc" and "". ("Ann", "abc")
		// shows "Ann" and "@abc".
		String userName = tweet.getUserName();
		String screenName = tweet.getScreenName();
		if (!screenName.equals(""))
			screenName = "@" + screenName;
		if (userName.equals(""))
		{
			userName = screenName;
			screenName = "";
		}

		if (holder.userNameView != null)
			holder.userNameView.setText(userName);
		if (holder.screenNameView != null)
			holder.screenNameView.setText(screenName);
		if (holder.textView != null)
		{
			// This length is passed to applyLinkSpan as the bound that entity offsets are pulled
			// back within.
			int length = tweet.getText().length();
			holder.textView.setText(tweet.getText(), TextView.BufferType.SPANNABLE);

			UserMentionEntity[] mentions = tweet.status != null ? tweet.status
					.getUserMentionEntities() : null;
			if (mentions != null)
			{
				Spannable spannable = (Spannable) holder.textView.getText();
				for (UserMentionEntity mention : mentions)
					applyLinkSpan(spannable, mention.getStart(), mention.getEnd(), length);
			}

			HashtagEntity[] hashtags = tweet.status != null ? tweet.status.getHashtagEntities()
					: null;
			if (hashtags != null)
			{
				Spannable spannable = (Spannable) holder.textView.getText();
				for (HashtagEntity hashtag : hashtags)
					applyLinkSpan(spannable, hashtag.getStart(), hashtag.getEnd(), length);
			}

			URLEntity[] urls = tweet.status != null ? tweet.status.getURLEntities() : null;
			if (urls != null)
			{
				Spannable spannable = (Spannable) holder.textView.getText();
				for (URLEntity url : urls)
					applyLinkSpan(spannable, url.getStart(), url.getEnd(), length);
			}
		}
			
		if (holder.dateView != null)
		{
			Date postDate = tweet.status != null ? tweet.status.getCreatedAt() : null;
			Date currentDate = new Date();

			if (postDate != null)
			{
				String relativeDate = TimeFormatter.formatRelative(postDate, currentDate);
				holder.dateView.setText(relativeDate);
			}
			else
			{
				holder.dateView.setText("");
			}
		}
	}

	/**
	 * When an entity ends past cut, both ends move back by the overflow, so the span keeps its
	 * width and ends at the end of the text. Example: cut 10, start 8, end 12 gives delta 2 and a
	 * span from 6 to 10. A span that is still invalid, such as a negative start after shifting, is
	 * caught, and that entity stays uncoloured.
	 */
	private void applyLinkSpan(Spannable spannable, int start, int end, int cut)
	{
		if (spannable != null && start >= 0 && end >= 0)
		{
			int delta = 0;
			if (end > cut)
				delta = end - cut;

			try
			{
				spannable.setSpan(new ForegroundColorSpan(accentColor), start - delta, end - delta,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			catch (IndexOutOfBoundsException ignored)
			{
			}
		}
	}

	/**
	 * The view ids come from the adapter's constructor. Any view the layout lacks stays null, and
	 * binding skips it.
	 */
	public final class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener
	{
		TextView userNameView = null;
		TextView screenNameView = null;
		TextView textView = null;
		TextView dateView = null;
		ImageView thumbnailView = null;
		int position = 0;
		
		public TweetViewHolder(View itemView)
		{
			super(itemView);

			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
			userNameView = (TextView) itemView.findViewById(nameId);
			screenNameView = (TextView) itemView.findViewById(screenNameId);
			textView = (TextView) itemView.findViewById(descriptionId);
			dateView = (TextView) itemView.findViewById(dateId);
			thumbnailView = (ImageView) itemView.findViewById(thumbnailId);
		}

		@Override
		public void onClick(View v)
		{
			final Context context = v.getContext();
			final int index = getAdapterPosition();

			// Type 0 takes the default branch, which links to the status itself.
			openTweet(context, index, 0);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			// The row index becomes the group id of every item added, so a selected item carries
			// its row.
			int index = getAdapterPosition();
			if (menu == null || index < 0)
				return;

			Tweet tweet = TweetAdapter.this.getTweet(index);
			if (tweet == null)
				return;

			String userName = tweet.getUserName();
			String screenName = tweet.getScreenName();
			// The header falls back from the user name to the screen name to "Twitter". Without a
			// screen name the follow item uses a plain label; otherwise the label is formatted
			// with "@" plus the screen name.
			if (userName == null || userName.equals(""))
				userName = screenName;
			if (userName == null || userName.equals(""))
				userName = "Twitter";
			if (screenName == null || screenName.equals(""))
			{
				menu.setHeaderTitle(userName);
				menu.add(index, R.id.share, Menu.NONE, R.string.twitter_menu_share);
				menu.add(index, R.id.follow_user, Menu.NONE, R.string.twitter_menu_follow_user);
			}
			else
			{
				menu.setHeaderTitle(userName);
				menu.add(index, R.id.share, Menu.NONE, R.string.twitter_menu_share);
				menu.add(index, R.id.follow_user, Menu.NONE, v.getContext().getString(R.string.twitter_menu_follow_username, "@" + screenName));
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds rows to the parent itself. The parent
		// still supplies the layout params.
		View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

		return new TweetViewHolder(itemView);
	}
}
