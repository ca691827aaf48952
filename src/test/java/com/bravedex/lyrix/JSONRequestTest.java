/*
 * Checks how JSONRequest picks between its two callbacks and sets its status field, using a
 * subclass that only records what it received. Requests go to the API server set up by
 * LyrixTestBase, except in the last test, which starts its own HTTP server on a loopback port to
 * read the header and body actually sent. A 401 is checked both ways: by default it restarts Lyrix
 * with the expiry prompt, and with ignoreAuthError the message goes to raiseError instead.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class JSONRequestTest extends LyrixTestBase {
    /** A caller that records which callback JSONRequest chose. */
    static class Probe extends JSONRequest {
        /**
         * Each field stays null unless its callback ran, so one null field shows the other path
         * was taken.
         */
        String error;
        JSONObject json;

        Probe(Context c) {
            super(c);
        }

        /**
         * The flag is passed on unchanged; the 401 test uses it to receive the expiry message
         * instead of a restart.
         */
        Probe(Context c, boolean ignoreAuthError) {
            super(c, ignoreAuthError);
        }

        @Override
        public void doWithJSON(JSONObject response) {
            json = response;
        }

        @Override
        public void raiseError(String msg) {
            error = msg;
        }
    }

    /**
     * execute runs the task in the background; waiting for FINISHED while the looper runs lets the
     * result reach the callbacks before the probe is read.
     */
    private static Probe run(Probe p, String path) {
        p.execute(path);
        assertTrue(waitFor(() -> p.getStatus() == AsyncTask.Status.FINISHED));
        return p;
    }

    @Test
    public void failedResultRaisesTheMessageWithItsCode() {
        Probe failed = run(new Probe(context), "/add/report");
        // The error text is the server message with its code in brackets, R1 here.
        assertEquals("Missing report (R1)", failed.error);
        assertNull(failed.json);
        assertEquals(JSONRequest.Status.FAILED, failed.status);

        Probe ok = run(new Probe(context), "/get/last_story");
        assertNull(ok.error);
        assertEquals("1", ok.json.optString("storyId"));
        assertEquals(JSONRequest.Status.SUCCESS, ok.status);
    }

    @Test
    public void http401RestartsLyrixWithTheExpiryPrompt() {
        Utils.addAccessToken(context, "expired-token");
        // The stored token is expected to be refused with 401, after which neither callback runs.
        Probe p = run(new Probe(context), "/get/notif_count");
        assertNull(p.error);
        assertNull(p.json);
        assertTrue(Lyrix.shouldPromptExpiration);
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Lyrix.class.getName(), restart.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking with the two flags checks that both are set while allowing any others.
        assertEquals(flags, restart.getFlags() & flags);

        // Reset so the ignoring run can be shown to leave the flag false.
        Lyrix.shouldPromptExpiration = false;
        Probe ignoring = run(new Probe(context, true), "/get/notif_count");
        assertEquals("Your session has expired, please sign in again (401)", ignoring.error);
        assertFalse(Lyrix.shouldPromptExpiration);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void jsonBodyIsSentAsJson() throws Exception {
        String[] got = new String[2];
        // Port 0 lets the system choose a free port, read back through getAddress to build the
        // request URL.
        com.sun.net.httpserver.HttpServer api = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // The handler records the Content-Type and raw body in got, then answers a success result
        // with status 200 and the exact length.
        api.createContext("/", ex -> {
            got[0] = ex.getRequestHeaders().getFirst("Content-Type");
            got[1] = new String(ex.getRequestBody().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            byte[] answer = "{\"result\":\"success\"}".getBytes();
            ex.sendResponseHeaders(200, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        api.start();
        try {
            Probe p = new Probe(context);
            p.method = JSONRequest.Method.POST;
            p.setJSONPost("{\"title\":\"Quiet Pier\"}");
            // executeFull takes a whole URL instead of a path on the API base, which lets the
            // request reach this server.
            p.executeFull("http://127.0.0.1:" + api.getAddress().getPort() + "/songs");
            assertTrue(waitFor(() -> p.getStatus() == AsyncTask.Status.FINISHED));
            assertEquals(JSONRequest.Status.SUCCESS, p.status);
        } finally {
            // Stopping in finally frees the port even when an assertion inside fails; the captured
            // values are checked afterwards.
            api.stop(0);
        }
        // startsWith allows a charset parameter after the media type.
        assertTrue(got[0], got[0].startsWith("application/json"));
        assertEquals("{\"title\":\"Quiet Pier\"}", got[1]);
    }
}
