/*
 * Checks RegHelper's JSON getters as the screens use them: keys that are missing, hold an empty
 * string or hold the string "null" give a default, values convert between strings and numbers, and
 * a present value that can't be converted throws instead of defaulting.
 */
package com.tellaro.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The lenient getters every screen reads the server's answers with. */
@RunWith(RobolectricTestRunner.class)
public class RegHelperTest {

    @Test
    public void missingEmptyAndNullKeysGiveDefaults() throws Exception {
        // The keys hold an empty string, the four-letter string "null" and the text "{}" as a
        // string, not as an object.
        JSONObject o = new JSONObject("{\"a\":\"\",\"b\":\"null\",\"c\":\"{}\"}");
        assertEquals("", RegHelper.getJSONString(o, "missing"));
        assertEquals("", RegHelper.getJSONString(o, "b"));
        // An empty string gives the caller's default, here 7; without a default, as on the next
        // line, the result is 0.
        assertEquals(7, RegHelper.getJSONInt(o, "a", 7));
        assertEquals(0, RegHelper.getJSONInt(o, "b"));
        assertEquals(0L, RegHelper.getJSONLong(o, "missing"));
        assertEquals(0.0, RegHelper.getJSONDouble(o, "b"), 0);
        // getJSONObjectText answers a yes or no, and the string "{}" counts as no.
        assertFalse(RegHelper.getJSONObjectText(o, "c"));
        assertEquals("[]", RegHelper.getJSONArrayText(o, "c"));
        assertFalse(RegHelper.getJSONBoolean(o, "missing"));
    }

    @Test
    public void presentValuesAreReadAcrossTypes() throws Exception {
        // Numbers are given as strings ("42", "1.5") and a string is read from a number (12), so
        // each getter has to convert.
        JSONObject o = new JSONObject("{\"n\":\"42\",\"s\":12,\"d\":\"1.5\",\"list\":[1],\"ok\":true}");
        assertEquals(42, RegHelper.getJSONInt(o, "n"));
        assertEquals("12", RegHelper.getJSONString(o, "s"));
        assertEquals(1.5, RegHelper.getJSONDouble(o, "d"), 0);
        assertEquals("[1]", RegHelper.getJSONArrayText(o, "list"));
        assertTrue(RegHelper.getJSONObjectText(o, "list"));
        assertTrue(RegHelper.getJSONBoolean(o, "ok"));
        // removeBOM drops a leading byte order mark.
        assertEquals("x", RegHelper.removeBOM("\ufeffx"));
    }

    @Test(expected = JSONException.class)
    public void wrongTypeThrows() throws Exception {
        // A string that is present but not a number throws JSONException, unlike the empty or
        // "null" cases above.
        RegHelper.getJSONInt(new JSONObject("{\"n\":\"abc\"}"), "n");
    }
}
