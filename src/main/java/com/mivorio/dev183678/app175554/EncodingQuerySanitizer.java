/*
 * Parses a query string into sanitized name/value entries and can rebuild an encoded query from
 * any sanitizer's entry list. parseQuery splits on '&' and hands each piece to parseEntry. A piece
 * with no '=' gets the marker value "EmPtYeMpTyEmPtY", and encodeParams later writes only the name
 * for that marker. Depending on the flags, parseEntry replaces '+' in the name or value, can run
 * UriConverter.decode before unescape, and can run a lenient decode after it. A parameter whose
 * name becomes empty although it was not empty is dropped.
 */
package com.mivorio.dev183678.app175554;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.List;
import java.util.StringTokenizer;

public final class EncodingQuerySanitizer extends UrlQuerySanitizer
{
	private int flags;

	public EncodingQuerySanitizer()
	{
		super();
	}

	public EncodingQuerySanitizer(int flags)
	{
		super();
		// Keeps only the bits 1, 2, 8, 16 and 4096 (together 0x101B), which are the masks hasFlag
		// is queried with. The no-argument constructor leaves flags at 0, so every optional step
		// is off.
		this.flags = flags & 0x101B;
	}

	/**
	 * capacity only presizes the builder. Names are encoded with no extra allowed characters,
	 * while values keep ','. Both then pass through UriConverter.encode with the caller's flags.
	 * Example: the entries (a, "1,2") and (b, marker) give "a=1,2&b", subject to what that final
	 * encode changes.
	 */
	public static String encodeParams(UrlQuerySanitizer sanitizer, int capacity, int flags)
	{
		StringBuilder builder = new StringBuilder(capacity);
		List<UrlQuerySanitizer.ParameterValuePair> params = sanitizer.getParameterList();
		for (UrlQuerySanitizer.ParameterValuePair param : params)
		{
			// A separator goes in only before the second and later entries, so an empty list
			// yields "".
			if (builder.length() > 0)
				builder.append("&");
			builder.append(UriConverter.encode(
					Uri.encode(param.mParameter, null), flags));

			// Append a value only when the entry had one
			if (!"EmPtYeMpTyEmPtY".equals(param.mValue))
			{
				builder.append("=").append(UriConverter.encode(
						Uri.encode(param.mValue, ","), flags));
			}
		}
		return builder.toString();
	}

	private String maybeDecode(String value)
	{
		return this.hasFlag(4096) ? UriConverter.decode(value) : value;
	}

	private boolean hasFlag(int flagMask)
	{
		return (flags & flagMask) != 0;
	}

	@Override
	protected void parseEntry(String unescapedParamName, String unescapedParamValue)
	{
		boolean invalidParameter = false;
		int origLength = 0;

		// Flag 1 replaces '+' in the name here unless flag 8 is set. With flag 8 the name instead
		// gets a lenient decode after unescape.
		if (hasFlag(1))
		{
			if (!hasFlag(8))
			{
				int length = unescapedParamName.length();
				unescapedParamName = UriConverter.replacePlus(unescapedParamName);
				// A non-empty name that plus replacement turns into "" is dropped. No entry is
				// added.
				invalidParameter = unescapedParamName.length() == 0 && length != 0;
			}
		}
		if (!invalidParameter)
		{
			if (hasFlag(2) && !hasFlag(16))
				unescapedParamValue = UriConverter.replacePlus(unescapedParamValue);

			// This length is taken after plus replacement, and both later empty-name checks
			// compare against it.
			origLength = unescapedParamName.length();
			unescapedParamName = unescape(maybeDecode(unescapedParamName));
			
			invalidParameter = unescapedParamName.length() == 0 && origLength != 0;
		}
		
		if (!invalidParameter)
		{
			// Fetch the correct ValueSanitizer for this parameter
			ValueSanitizer valueSanitizer = getEffectiveValueSanitizer(unescapedParamName);
			// If no sanitizer applies to this name, the entry is skipped entirely.
			if (valueSanitizer == null)
				return;

			unescapedParamValue = unescape(maybeDecode(unescapedParamValue));

			if (hasFlag(8))
			{
				unescapedParamName = UriConverter.decodeLenient(unescapedParamName);
				invalidParameter = unescapedParamName.length() == 0 && origLength != 0;
			}

			if (!invalidParameter)
			{
				if (hasFlag(16))
					unescapedParamValue = UriConverter.decodeLenient(unescapedParamValue);
				unescapedParamValue = valueSanitizer.sanitize(unescapedParamValue);
				addSanitizedEntry(unescapedParamName, unescapedParamValue);
			}
		}
	}

	@Override
	public void parseQuery(String query)
	{
		// Clearing first stops a second parse from adding to the entries of the first. Only the
		// first '=' splits a piece, so "a=b=c" gives name "a" and value "b=c".
		clear();
		StringTokenizer tokens = new StringTokenizer(query, "&");
		while (tokens.hasMoreElements())
		{
			String attributeValuePair = tokens.nextToken();
			if (attributeValuePair.length() <= 0)
				continue;
			int assignmentIndex = attributeValuePair.indexOf('=');
			if (assignmentIndex < 0)
			{
				parseEntry(attributeValuePair, "EmPtYeMpTyEmPtY");
				continue;
			}
			String attribute = attributeValuePair.substring(0, assignmentIndex);
			String value = attributeValuePair.substring(assignmentIndex + 1);
			parseEntry(attribute, value);
		}
	}

	@Override
	public String unescape(String value)
	{
		return UriConverter.unescape(value);
	}
}
