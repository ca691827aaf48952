/*
 * Tests search from the main screen against fixture data: how results are grouped under section
 * titles, how recycled rows are reset, the empty state and the direct-search preference. start
 * waits until the page at pager position 3 has a view before any search is made. Results are read
 * from the static views on SearchResults.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchTest extends LyrixTestBase {
    private Lyrix start() {
        Lyrix lyrix = Robolectric.buildActivity(Lyrix.class).setup().get();
        assertTrue(waitFor(() -> Lyrix.mAdapter.getItem(3).getView() != null));
        return lyrix;
    }

    @Test
    public void resultsListArtistsAlbumsAndSongsUnderSectionTitles() {
        start();
        search("nova");
        // A search moves the pager to the results page at position 1.
        assertEquals(1, Lyrix.mPager.getCurrentItem());
        assertTrue(waitFor(() -> SearchResults.lv.getVisibility() == View.VISIBLE));
        assertEquals("nova", SearchResults.txt.getText().toString());
        assertEquals(View.GONE, SearchResults.emptyView.getVisibility());
        // A null section means that row's section header is hidden, as for the second song under
        // the Songs title.
        String[][] rows = {{"Artists", "NOVA QUILL"}, {"Albums", "NOVA QUILL - GLASS ORCHARD"},
                {"Songs", "NOVA QUILL - PAPER MOON ENGINE"}, {null, "NOVA QUILL - QUIET STATIC"}};
        assertEquals(rows.length, SearchResults.lv.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = SearchResults.lv.getAdapter().getView(i, null, SearchResults.lv);
            TextView section = row.findViewById(R.id.sectionTitle);
            // The title text is compared only when the section view is visible; otherwise null is
            // compared.
            assertEquals(rows[i][0], row.findViewById(R.id.section).getVisibility() == View.VISIBLE ? section.getText().toString() : null);
            assertEquals(rows[i][1], ((TextView) row.findViewById(R.id.textView1)).getText().toString());
        }
    }

    @Test
    public void artistRowOnARecycledSongRowHasNoLongPressMenu() {
        start();
        search("nova");
        assertTrue(waitFor(() -> SearchResults.lv.getVisibility() == View.VISIBLE));
        ListAdapter results = SearchResults.lv.getAdapter();
        View songRow = results.getView(2, null, SearchResults.lv);
        // Passes the song row as convertView, so the adapter reuses it for the artist row, which
        // must then carry no long-press listener.
        View artistRow = results.getView(0, songRow, SearchResults.lv);
        // assertSame confirms the view really was reused rather than built anew.
        assertSame(songRow, artistRow);
        assertNull(shadowOf(artistRow).getOnLongClickListener());
    }

    @Test
    public void queryWithoutMatchShowsEmptyView() {
        start();
        search("no such words");
        assertTrue(waitFor(() -> SearchResults.emptyView.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, SearchResults.lv.getVisibility());
        assertEquals(View.GONE, SearchResults.errorTxt.getVisibility());
        assertEquals("No results found.", ((TextView) SearchResults.emptyView.findViewById(R.id.emptyText)).getText().toString());
    }

    @Test
    public void directSearchOpensFirstSongOrElseTheResults() {
        Lyrix lyrix = start();
        // The preference is written to shared preferences directly, after the screen has started.
        Utils.getPrefs(context).edit().putBoolean("directSearch", true).apply();
        search("nova");
        Intent[] song = new Intent[1];
        assertTrue(waitFor(() -> (song[0] = started(lyrix, SongActivity.class)) != null));
        assertEquals("nova-quill-paper-moon-engine", song[0].getStringExtra("link"));
        assertEquals("Paper Moon Engine", song[0].getStringExtra("title"));
        // The pager must stay on page 0, since the results page is skipped.
        assertEquals(0, Lyrix.mPager.getCurrentItem());
        // Opening the song directly must also record exactly one history entry for it.
        assertEquals(1, new DBHelper(context).getDataHistory("nova-quill-paper-moon-engine").getCount());

        // This query must show the results list and start no song, even with direct search on.
        search("glass orchard");
        assertTrue(waitFor(() -> SearchResults.lv.getVisibility() == View.VISIBLE));
        assertEquals(1, Lyrix.mPager.getCurrentItem());
        assertNull(started(lyrix, SongActivity.class));
    }
}
