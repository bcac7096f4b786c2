/*
 * Wraps Uri.Builder with chainable setters. It also records when the fragment is empty, so
 * toString appends a bare '#' for that case.
 */
package com.mivorio.dev183678.app175554;

import android.net.Uri;

public final class UrlBuilder
{
	public static final String TAG = "de";
	Uri.Builder builder;

	/** Set when the fragment is empty, so toString() keeps the bare '#' */
	private boolean trailingHash;

	public UrlBuilder()
	{
		builder = new Uri.Builder();
	}

	private UrlBuilder(android.net.Uri uri)
	{
		Uri.Builder uriBuilder;
		if (uri != null)
		{
			String fragment = uri.getEncodedFragment();
			// An empty encoded fragment on the source URI sets the flag. A null URI starts from an
			// empty builder with the flag off.
			trailingHash = fragment != null && fragment.isEmpty();
			uriBuilder = uri.buildUpon();
		}
		else
		{
			uriBuilder = new Uri.Builder();
		}

		builder = uriBuilder;
	}

	public static UrlBuilder of(android.net.Uri uri)
	{
		return new UrlBuilder(uri);
	}

	public UrlBuilder scheme(String scheme)
	{
		builder.scheme(scheme);
		return this;
	}

	public UrlBuilder encodedQuery(String query)
	{
		builder.encodedQuery(query);
		return this;
	}

	public UrlBuilder encodedFragment(String fragment)
	{
		// A null fragment clears the flag and "" sets it. encodedFragment("") therefore makes
		// toString end in "#".
		trailingHash = fragment != null && fragment.isEmpty();
		builder.encodedFragment(fragment);
		return this;
	}

	@Override
	public String toString()
	{
		if (trailingHash)
			return builder.toString() + "#";
		else
			return builder.toString();
	}
}
