/*
 * Checks how EmbeddedHttpMockHandler chooses an answer from the entries in a mocked-data.json
 * written to Robolectric's external storage directory. Each answer call builds a bare ResponseData
 * holding only the url and lets completeResponse fill in status, message and headers for the given
 * method. The handler's parsed list sits in the static field ms_jsonArray, which outlives a single
 * test, so it is cleared by reflection after the file is written and before the handler is built.
 */
package com.zenrevo.it.util;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Mock mode's answers, from a mocked-data.json on external storage. */
@RunWith(RobolectricTestRunner.class)
public class EmbeddedHttpMockHandlerTest {

    /**
     * A partial-match entry for /v1/a comes before an exact entry for /v1/a/b, and the exact /v1/c
     * entry lists INV in upper case and answers with a JSON object rather than a string.
     */
    private static final String ENTRIES = "["
            + "{\"method\": \"GET\", \"hosts\": [\"inv\"], \"endpoint\": \"/v1/a\", \"matchPartialUrl\": true, \"statusCode\": 200, \"responseHeaders\": {}, \"response\": \"first\"},"
            + "{\"method\": \"GET\", \"hosts\": [\"inv\"], \"endpoint\": \"/v1/a/b\", \"matchPartialUrl\": false, \"statusCode\": 201, \"responseHeaders\": {}, \"response\": \"second\"},"
            + "{\"method\": \"GET\", \"hosts\": [\"other\", \"INV\"], \"endpoint\": \"/v1/c\", \"matchPartialUrl\": false, \"statusCode\": 202, \"responseHeaders\": {\"h\": \"1\"}, \"response\": {\"x\": 1}}]";

    /**
     * Only the url is set beforehand; completeResponse supplies everything else.
     */
    private static EmbeddedHttpAsyncTask.ResponseData answer(EmbeddedHttpMockHandler handler, String method, String url) {
        EmbeddedHttpAsyncTask.ResponseData response = new EmbeddedHttpAsyncTask.ResponseData();
        response.url = url;
        handler.completeResponse(method, response);
        return response;
    }

    @Test
    public void theFirstMatchingEntryAnswers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = Environment.getExternalStorageDirectory();
        dir.mkdirs();
        Files.writeString(new File(dir, "mocked-data.json").toPath(), ENTRIES);
        ReflectionHelpers.setStaticField(EmbeddedHttpMockHandler.class, "ms_jsonArray", null);
        EmbeddedHttpMockHandler handler = new EmbeddedHttpMockHandler(activity);

        // /v1/a/b fits both of the first two entries; the earlier prefix entry wins, so the status
        // is 200, not 201.
        EmbeddedHttpAsyncTask.ResponseData prefix = answer(handler, "GET", "https://inv/v1/a/b");
        assertEquals(200, prefix.statusCode);
        assertEquals("first", prefix.message);
        // Lower-case method, upper-case path V1/C and host inv against INV still hit the exact
        // entry; the object response and the headers come back as compact JSON text.
        EmbeddedHttpAsyncTask.ResponseData whole = answer(handler, "get", "https://inv/V1/C");
        assertEquals(202, whole.statusCode);
        assertEquals("{\"x\":1}", whole.message);
        assertEquals("{\"h\":\"1\"}", whole.responseHeaders);
        // A prefix match keeps case: /v1/A does not start with /v1/a, so nothing matches and the
        // answer is 500 tagged [0x004].
        EmbeddedHttpAsyncTask.ResponseData prefixKeepsCase = answer(handler, "GET", "https://inv/v1/A");
        assertEquals(500, prefixKeepsCase.statusCode);
        assertEquals("[0x004] Request mock not found", prefixKeepsCase.message);
        // No entry is for POST, so the same not-found message comes back.
        assertEquals("[0x004] Request mock not found", answer(handler, "POST", "https://inv/v1/a").message);
        // An ftp url gets a different message, tagged [0x001].
        assertEquals("[0x001] Invalid request url", answer(handler, "GET", "ftp://inv/v1/a").message);
    }
}
