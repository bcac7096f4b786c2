package com.mivorio.dev183678.app175554;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Re-encodes the query of a URI before it is handed to another app, and holds the codec that
 * EncodingQuerySanitizer uses. The flags are read in two places: EncodingQuerySanitizer reads 1, 2,
 * 8, 16 and 4096 while parsing, and encode reads 4 while writing (4: a space is written as '+').
 */
public final class UriConverter
{
	private UriConverter()
	{
	}

	/**
	 * Parses the query of the URI through EncodingQuerySanitizer with the flags and writes it back
	 * through UrlBuilder. A URI without a query is returned as it is.
	 */
	public static Uri convert(Uri uri, int flags)
	{
		String query = uri.getEncodedQuery();
		if (query == null)
			return uri;

		EncodingQuerySanitizer sanitizer = new EncodingQuerySanitizer(flags);
		sanitizer.setAllowUnregisteredParamaters(true);
		sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
		sanitizer.parseQuery(query);
		String newQuery = EncodingQuerySanitizer.encodeParams(sanitizer, query.length(), flags);

		UrlBuilder builder = UrlBuilder.of(uri);
		if (uri.isOpaque())
		{
			// An opaque URI (mailto:, sms:, geo:) keeps its query inside the opaque part.
			String ssp = uri.getEncodedSchemeSpecificPart();
			String head = ssp.substring(0, ssp.indexOf('?'));
			builder.builder.encodedOpaquePart(newQuery.isEmpty() ? head : head + "?" + newQuery);
		}
		else
		{
			builder.encodedQuery(newQuery);
		}
		return Uri.parse(builder.toString());
	}

	/**
	 * The URI to hand to an app outside: the scheme in lower case, everything else as it is. A URI
	 * without a scheme cannot be opened outside.
	 */
	public static Uri toExternalUri(Uri uri)
	{
		String scheme = uri.getScheme();
		if (scheme == null)
			throw new IllegalArgumentException("No scheme: " + uri);
		return Uri.parse(UrlBuilder.of(uri).scheme(scheme.toLowerCase(Locale.ROOT)).toString());
	}

	/** Rewrites an already escaped text by the flags: with 4 a space ("%20") is written as '+'. */
	public static String encode(String encoded, int flags)
	{
		if ((flags & 4) != 0)
			return encoded.replace("%20", "+");
		return encoded;
	}

	/** Strict decode: the text must be well-formed escapes of UTF-8, otherwise nothing ("") is left. */
	public static String decode(String value)
	{
		String decoded = percentDecode(value, true);
		return decoded == null ? "" : decoded;
	}

	/** Lenient decode: a text that is not well-formed is kept as it is. */
	public static String decodeLenient(String value)
	{
		String decoded = percentDecode(value, true);
		return decoded == null ? value : decoded;
	}

	/** A '+' stands for a space. */
	public static String replacePlus(String value)
	{
		return value.replace('+', ' ');
	}

	/**
	 * Decodes each "%XX" escape; a '%' without two hex digits stays, bytes that are not UTF-8 become
	 * U+FFFD. A '+' is left alone.
	 */
	public static String unescape(String value)
	{
		return percentDecode(value, false);
	}

	// Returns null in strict mode when the text is not well-formed.
	private static String percentDecode(String value, boolean strict)
	{
		if (value.indexOf('%') < 0)
			return value;

		StringBuilder out = new StringBuilder(value.length());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int length = value.length();
		for (int i = 0; i < length; i++)
		{
			char c = value.charAt(i);
			if (c == '%' && i + 2 < length)
			{
				int high = hexDigit(value.charAt(i + 1));
				int low = hexDigit(value.charAt(i + 2));
				if (high >= 0 && low >= 0)
				{
					bytes.write(high * 16 + low);
					i += 2;
					continue;
				}
			}
			if (c == '%' && strict)
				return null;
			if (!flushBytes(bytes, out, strict))
				return null;
			out.append(c);
		}
		if (!flushBytes(bytes, out, strict))
			return null;
		return out.toString();
	}

	// Only ASCII hex digits count in an escape.
	private static int hexDigit(char c)
	{
		return c < 128 ? Character.digit(c, 16) : -1;
	}

	private static boolean flushBytes(ByteArrayOutputStream bytes, StringBuilder out, boolean strict)
	{
		if (bytes.size() == 0)
			return true;
		CodingErrorAction action = strict ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
		try
		{
			out.append(StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(action)
					.onUnmappableCharacter(action)
					.decode(ByteBuffer.wrap(bytes.toByteArray())));
		}
		catch (CharacterCodingException e)
		{
			return false;
		}
		bytes.reset();
		return true;
	}
}
