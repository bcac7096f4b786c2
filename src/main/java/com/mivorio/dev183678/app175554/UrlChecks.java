package com.mivorio.dev183678.app175554;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/** Checks and display forms of the links a web screen meets. */
public final class UrlChecks
{
	private static final String ASSET_PREFIX = "file:///android_asset/";

	private UrlChecks()
	{
	}

	/** A link into this app: mivorio://&lt;screen&gt;[/&lt;page&gt;], opened by IntentUtils.openAppLink. */
	public static boolean isAppLink(Uri uri)
	{
		return "mivorio".equals(uri.getScheme());
	}

	/** Pages that stay in the WebView even when links open outside: local files, about:, javascript:, data:. */
	public static boolean isInternalUrl(Uri uri)
	{
		String scheme = uri.getScheme();
		return "file".equals(scheme) || "about".equals(scheme) || "javascript".equals(scheme)
				|| "data".equals(scheme);
	}

	/** The URI as a reader sees it, with its escapes decoded. */
	public static String getDisplayUrl(Uri uri)
	{
		return Uri.decode(uri.toString());
	}

	/** A page of the app's own assets is shown by its path inside the assets. */
	public static String formatForDisplay(String displayUrl)
	{
		if (displayUrl.startsWith(ASSET_PREFIX))
			return displayUrl.substring(ASSET_PREFIX.length());
		return displayUrl;
	}

	/**
	 * The number of a tel: link without its separators and with keypad letters as digits, e.g.
	 * "tel:1-800-FLOWERS" becomes "tel:18003569377". A bare '#' (parsed as a fragment) belongs to
	 * the number; a query stays as it is.
	 */
	public static Uri toDialUri(Uri uri)
	{
		String ssp = uri.getEncodedSchemeSpecificPart();
		int queryStart = ssp.indexOf('?');
		String number = Uri.decode(queryStart < 0 ? ssp : ssp.substring(0, queryStart));
		if (uri.getEncodedFragment() != null)
			number += "#" + Uri.decode(uri.getEncodedFragment());
		number = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.convertKeypadLettersToDigits(number));
		return Uri.parse(uri.getScheme() + ":" + Uri.encode(number, "+*,;")
				+ (queryStart < 0 ? "" : ssp.substring(queryStart)));
	}
}
