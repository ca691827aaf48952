/*
 * Tests of the story row on the search results page. A story from the API is listed once, and
 * tapping it opens its web link and hides it. A long press offers Dismiss, which records the story
 * as viewed in DBHelper. After a fresh start neither story is listed again. start() restarts Lyrix
 * and waits for the requests begun at start before any check.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class StoriesTest extends LyrixTestBase {
    /**
     * Kept across start() calls so that restartLyrix can replace the previous Lyrix.
     */
    private ActivityController<Lyrix> controller;
    private SearchResults results;

    /** Starts Lyrix as a new process would and waits for the requests it made (the story among them) to end. */
    private Lyrix start() {
        controller = restartLyrix(controller);
        // Page 1 of the adapter is the SearchResults fragment holding the story list.
        results = (SearchResults) Lyrix.mAdapter.getItem(1);
        assertTrue(waitFor(() -> results.getView() != null));
        boolean[] done = {false};
        // An empty task queued after the start's requests. With AsyncTask's default serial
        // executor, its onPostExecute running means the tasks queued before it have ended.
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... v) {
                return null;
            }

            protected void onPostExecute(Void v) {
                done[0] = true;
            }
        }.execute();
        assertTrue(waitFor(() -> done[0]));
        return controller.get();
    }

    private View storyRow() {
        assertTrue(waitFor(() -> results.storyLv.getChildCount() > 0));
        return results.storyLv.getChildAt(0);
    }

    private void assertNoStory() {
        // No story means an empty adapter, with both the list and its separator hidden.
        assertEquals(0, SearchResults.storyAdapter.getCount());
        assertEquals(View.GONE, results.storyLv.getVisibility());
        assertEquals(View.GONE, results.storySeparator.getVisibility());
    }

    @Test
    public void storyShownOpenedAndNotShownAgain() {
        Lyrix lyrix = start();
        assertEquals(1, SearchResults.storyAdapter.getCount());
        assertEquals(View.VISIBLE, results.storyLv.getVisibility());
        assertEquals(View.VISIBLE, results.storySeparator.getVisibility());
        assertEquals("New: share your own lyrics from the profile tab",
                ((TextView) storyRow().findViewById(R.id.storyText)).getText().toString());

        storyRow().performClick();
        Intent opened = shadowOf(lyrix).getNextStartedActivity();
        while (opened != null && !Intent.ACTION_VIEW.equals(opened.getAction())) opened = shadowOf(lyrix).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals("https://songtext.example/stories/1", opened.getDataString());
        assertNoStory();

        start();
        assertNoStory();
    }

    @Test
    public void dismissedStoryIsNotShownAgain() {
        start();
        // performLongClick returns true when the press was consumed, so no tap follows on release.
        assertTrue("press consumed, no tap on release", storyRow().performLongClick());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dismiss", menu.getListView().getAdapter().getItem(0));
        shadowOf(menu).clickOnItem(0);
        assertNoStory();
        assertTrue(new DBHelper(context).isStoryViewed("1"));

        start();
        assertNoStory();
    }
}
