package com.mivorio.dev183678.app175554;

import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.net.UrlQuerySanitizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the web screens' link rewrite: the sanitizer's flags and UrlBuilder. */
@RunWith(RobolectricTestRunner.class)
public class UriRulesTest {

    /** The query as parsed with the flags, written back as name=value pairs without re-encoding. */
    private static String parse(int flags, String query) {
        StringBuilder out = new StringBuilder();
        for (UrlQuerySanitizer.ParameterValuePair pair : sanitizer(flags, query).getParameterList())
            out.append('[').append(pair.mParameter).append('|').append(pair.mValue).append(']');
        return out.toString();
    }

    private static EncodingQuerySanitizer sanitizer(int flags, String query) {
        EncodingQuerySanitizer sanitizer = new EncodingQuerySanitizer(flags);
        sanitizer.setAllowUnregisteredParamaters(true);
        sanitizer.setUnregisteredParameterValueSanitizer(UrlQuerySanitizer.getAllButNulLegal());
        sanitizer.parseQuery(query);
        return sanitizer;
    }

    @Test
    public void sanitizerFlagsDecideHowNamesAndValuesAreDecoded() {
        // '+' is a space only by flags 1 (names) and 2 (values), and is replaced before unescaping.
        assertEquals("[a+b|1+2%]", parse(0, "a+b=1%2B2%25"));
        assertEquals("[a b|1+2%]", parse(1, "a+b=1%2B2%25"));
        assertEquals("[a+b|1 2+3]", parse(2, "a+b=1+2%2B3"));
        // 16 decodes a value a second time when it is well-formed, and keeps it as it is if not.
        assertEquals("[v|A]", parse(16, "v=%2541"));
        assertEquals("[v|%41%zz]", parse(16, "v=%2541%zz"));
        // 4096 decodes strictly first: a malformed name is left empty and its entry dropped.
        assertEquals("[b|A]", parse(4096, "%zz=1&b=%2541"));
        // An entry without '=' keeps the sanitizer's marker and is written back without a value.
        assertEquals("[flag|EmPtYeMpTyEmPtY][x|1]", parse(0, "flag&&x=1"));
        assertEquals("flag&x=1", EncodingQuerySanitizer.encodeParams(sanitizer(0, "flag&x=1"), 8, 0));
    }

    @Test
    public void urlBuilderKeepsABareTrailingHash() {
        assertEquals("http://h/p?q#", UrlBuilder.of(Uri.parse("http://h/p?q#")).toString());
        assertEquals("http://h/p?q", UrlBuilder.of(Uri.parse("http://h/p?q#")).encodedFragment(null).toString());
        assertEquals("http://h/p?r#f", UrlBuilder.of(Uri.parse("http://h/p?q#f")).encodedQuery("r").toString());
    }
}
