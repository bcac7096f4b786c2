package com.mivorio.dev183678.app175554;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Intents for the links that the web screens and the timeline hand to other apps. */
public final class IntentUtils
{
	private IntentUtils()
	{
	}

	/**
	 * Opens the screen of this app that a mivorio://&lt;screen&gt;[/&lt;page&gt;] link names (the
	 * class name, any case); the page goes to the screen as its NAVIGATION_PAGE. Returns false when
	 * the link names no screen of this app or it cannot be started.
	 */
	public static boolean openAppLink(Activity activity, Uri uri)
	{
		String screen = uri.getHost();
		if (screen == null || screen.isEmpty())
			return false;
		try
		{
			ActivityInfo[] activities = activity.getPackageManager()
					.getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
			for (ActivityInfo info : activities)
			{
				String name = info.name.substring(info.name.lastIndexOf('.') + 1);
				if (name.equalsIgnoreCase(screen))
				{
					Intent intent = new Intent().setClassName(activity, info.name);
					String page = uri.getPath();
					if (page != null && !page.isEmpty())
						intent.putExtra("com.mivorio.dev183678.app175554.NAVIGATION_PAGE", page);
					activity.startActivity(intent);
					return true;
				}
			}
		}
		catch (Exception e)
		{
			// The screen is missing or could not start; the caller tells the user.
		}
		return false;
	}

	/**
	 * The intent for an sms: or smsto: link: smsto: composes (ACTION_SENDTO), sms: views
	 * (ACTION_VIEW), both to the number of the link, with the link's "body" as the message text.
	 */
	public static Intent createMessagingIntent(Uri uri, String scheme)
	{
		String ssp = uri.getEncodedSchemeSpecificPart();
		int queryStart = ssp.indexOf('?');
		Intent intent = new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW,
				Uri.parse(scheme + ":" + (queryStart < 0 ? ssp : ssp.substring(0, queryStart))));
		if (queryStart >= 0)
		{
			String body = new Uri.Builder().encodedQuery(ssp.substring(queryStart + 1)).build()
					.getQueryParameter("body");
			if (body != null)
				intent.putExtra("sms_body", body);
		}
		return intent;
	}

	/** Opens the URL in any app that views it; throws ActivityNotFoundException when none does. */
	public static void openUrl(Context context, String url)
	{
		context.startActivity(viewIntent(context, url));
	}

	/** Opens the URL in the browser app; throws ActivityNotFoundException when there is none. */
	public static void openInBrowser(Context context, String url)
	{
		Intent intent = viewIntent(context, url);
		// The browser app is found by its category; the link then goes to it as it is.
		intent.setSelector(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER));
		context.startActivity(intent);
	}

	private static Intent viewIntent(Context context, String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
}
