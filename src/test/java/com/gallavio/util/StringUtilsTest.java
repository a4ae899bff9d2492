/*
 * Tests the masking helpers on URL parameters, JSON fields, vCard lines and SyncML credential
 * data, each by comparing the exact output string. It also covers decoding of query strings and a
 * UTF-8 round trip of URL encoding.
 */
package com.gallavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;
import java.util.Vector;

import org.junit.Test;

/** Logs keep credentials out: passwords, keys and contact fields are masked in URLs, JSON and vCards; query strings are read back. */
public class StringUtilsTest {

    @Test
    public void urlCredentialsAreMaskedWhateverTheirPlace() {
        // Each credential value becomes the fixed text `xxxx` whatever its length. Other
        // parameters such as `lang` are kept as they are.
        assertEquals("https://h/sapi/login?login=xxxx&password=xxxx&lang=en",
                StringUtils.obscureUrl("https://h/sapi/login?login=bob&password=s3cret&lang=en"));
        // "oldpassword" is its own parameter, not a match of "password"
        assertEquals("https://h/x?oldpassword=xxxx&key=xxxx",
                StringUtils.obscureUrl("https://h/x?oldpassword=old&key=k1"));
    }

    @Test
    public void jsonPasswordsAndVCardValuesAreMasked() {
        assertEquals("{\"userid\":\"xxxx\",\"password\":\"xxxx\",\"lang\":\"en\"}",
                StringUtils.obscureJsonPasswords("{\"userid\":\"bob\",\"password\":\"s3cret\",\"lang\":\"en\"}"));
        // `userid` is masked but `username` is not, so the JSON keys are matched exactly by name.
        assertEquals("{\"username\":\"bob\"}", StringUtils.obscureJsonPasswords("{\"username\":\"bob\"}"));

        String vcard = "BEGIN:VCARD\nVERSION:2.1\nTEL;TYPE=CELL:+391234567\nN:Rossi;Mario\nEND:VCARD";
        // Each masked value becomes nine x's whatever its length; the 10-character phone number
        // and the 11-character name both end up as `xxxxxxxxx`. The `BEGIN`, `VERSION` and `END`
        // lines and the `TEL` parameters stay, and a final newline is added.
        assertEquals("BEGIN:VCARD\nVERSION:2.1\nTEL;TYPE=CELL:xxxxxxxxx\nN:xxxxxxxxx\nEND:VCARD\n",
                StringUtils.obscureVCardFields(vcard));

        String sync = "<SyncHdr><Cred><Meta>b64</Meta><Data>Ym9iOnMzY3JldA==</Data></Cred></SyncHdr>";
        // Only the `Data` inside `Cred` is replaced, again with nine x's. `Meta` is left as it
        // was.
        assertEquals("<SyncHdr><Cred><Meta>b64</Meta><Data>xxxxxxxxx</Data></Cred></SyncHdr>",
                StringUtils.obscureCredentials(sync));
    }

    @Test
    public void queryParamsAreDecodedAndRepeatedNamesKeptInOrder() {
        Map<String, Vector<String>> params = StringUtils.parseQueryParams("app://open?t=1&t=2&name=Mario+Rossi&flag");
        // Repeated names collect their values in order. A plus sign decodes to a space, and a name
        // without `=` maps to an empty string.
        assertEquals(Arrays.asList("1", "2"), params.get("t"));
        assertEquals(Arrays.asList("Mario Rossi"), params.get("name"));
        assertEquals(Arrays.asList(""), params.get("flag"));
        // A URL without a query gives an empty map, not null.
        assertTrue(StringUtils.parseQueryParams("app://open").isEmpty());
    }

    @Test
    public void nonLatinTextIsUrlEncodedAsUtf8() throws Exception {
        // Both non-Latin characters must survive the round trip through `URLDecoder` with UTF-8,
        // so the encoder must write UTF-8 percent escapes.
        String redirect = "app://login/\u20ac/caf\u00e9";
        assertEquals(redirect, java.net.URLDecoder.decode(StringUtils.urlEncode(redirect), "UTF-8"));
    }
}
