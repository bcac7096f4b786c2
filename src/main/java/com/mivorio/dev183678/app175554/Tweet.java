package com.mivorio.dev183678.app175554;

import twitter4j.Status;
import twitter4j.User;

/**
 * Pairs a twitter4j Status with its author's avatar URL. The getters return "" or -1 when the
 * status or user is null, so callers need no null checks of their own.
 */
public final class Tweet
{
	/** Tweet status */
	Status status = null;
	/** Tweet user's avatar URL */
	final String avatarUrl;

	public Tweet(Status status, String avatarUrl)
	{
		this.status = status;
		this.avatarUrl = avatarUrl;
	}

	public boolean hasStatus()
	{
		return status != null;
	}

	/**
	 * -1 stands for "no status". The adapter maps that case to RecyclerView.NO_ID.
	 */
	public long getStatusId()
	{
		if (status != null)
			return status.getId();
		else
			return -1;
	}

	public String getUserName()
	{
		String userName = "";
		if (status != null)
		{
			User user = status.getUser();
			if (user != null)
				userName = user.getName();
		}
		return userName;
	}

	public String getScreenName()
	{
		String screenName = "";
		if (status != null)
		{
			User user = status.getUser();
			if (user != null)
				screenName = user.getScreenName();
		}
		return screenName;
	}

	public String getText()
	{
		String text = "";
		if (status != null)
		{
			text = status.getText();
		}
		return text;
	}
}
