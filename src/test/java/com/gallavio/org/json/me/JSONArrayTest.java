/*
 * Parses an object holding a mixed array of strings and an object, writes the array out with
 * toString, and parses that text again to check that every item survives the round trip; reading
 * an absent key must throw JSONException.
 */
package com.gallavio.org.json.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The JSON of the server API: what is parsed can be written back and parsed again. */
public class JSONArrayTest {

    @Test
    public void arrayWrittenBackParsesToTheSameItems() throws Exception {
        JSONObject response = new JSONObject("{\"items\":[\"a\",{\"id\":7,\"shared\":true},\"b\"]}");
        JSONArray items = response.getJSONArray("items");
        assertEquals(3, items.length());
        assertEquals(7, items.getJSONObject(1).getInt("id"));

        // The text from toString must itself be valid JSON for this parse to succeed.
        JSONArray again = new JSONArray(items.toString());
        assertEquals(3, again.length());
        assertEquals("a", again.getString(0));
        assertTrue(again.getJSONObject(1).getBoolean("shared"));
        assertEquals("b", again.getString(2));
    }

    @Test(expected = JSONException.class)
    public void missingKeyIsAnError() throws Exception {
        new JSONObject("{\"a\":1}").getString("b");
    }
}
