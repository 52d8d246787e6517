/*
 * Checks how JsonBufferHelper cuts a byte stream into complete JSON objects across calls:
 * leftovers carry over, string contents and split UTF-8 characters are respected, and bad input,
 * overflow and clear discard data.
 */
package com.bratelio.serialsdk.utils;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonBufferHelperTest {

    private final JsonBufferHelper helper = new JsonBufferHelper();

    private List<String> append(String s) {
        List<String> out = new ArrayList<>();
        for (JSONObject obj : helper.append(s.getBytes(StandardCharsets.UTF_8))) {
            out.add(obj.toString());
        }
        return out;
    }

    @Test
    public void cutsStreamIntoObjects() {
        assertEquals(List.of("{\"a\":1}"), append("{\"a\":1}{\"b\""));
        // The pending {"b" from the first call is completed by :2}, and the nested object that
        // follows comes out whole.
        assertEquals(List.of("{\"b\":2}", "{\"c\":{\"d\":3}}"), append(":2}{\"c\":{\"d\":3}}"));
    }

    @Test
    public void bracesInStringsDoNotCut() {
        // Braces and an escaped quote inside a string value must not end or start an object.
        assertEquals(List.of("{\"a\":\"x}\\\"{y\"}"), append("{\"a\":\"x}\\\"{y\"}"));
    }

    @Test
    public void characterSplitAcrossChunksSurvives() {
        byte[] bytes = "{\"a\":\"中\"}".getBytes(StandardCharsets.UTF_8);
        // The first 7 bytes stop one byte into the 3-byte encoding of 中, so nothing is emitted
        // until the rest arrives.
        assertEquals(0, helper.append(Arrays.copyOfRange(bytes, 0, 7)).size());
        assertEquals("中", helper.append(Arrays.copyOfRange(bytes, 7, bytes.length)).get(0).optString("a"));
    }

    @Test
    public void brokenJsonAndTextAroundAreDropped() {
        // Stray text and the invalid {"a":} are dropped, and the next call shows nothing is left
        // over.
        assertEquals(List.of("{\"b\":2}"), append("xx{\"a\":}{\"b\":2}yy"));
        assertEquals(List.of("{\"c\":3}"), append("{\"c\":3}"));
    }

    @Test
    public void bufferOver4096IsCleared() {
        // The 6-byte prefix plus 4100 x's passes 4096 bytes, so the buffer is emptied and the
        // closing "} completes nothing.
        assertEquals(List.of(), append("{\"k\":\"" + "x".repeat(4100)));
        assertEquals(List.of(), append("\"}"));
    }

    @Test
    public void clearDropsPartialObject() {
        append("{\"a\"");
        helper.clear();
        // After clear, :1} is stray text, so only {"b":2} comes out.
        assertEquals(List.of("{\"b\":2}"), append(":1}{\"b\":2}"));
    }
}
