/*
 * Opens Lyrix on its history page, switches that page's inner pager to the downloads tab, and
 * checks that two favourites written straight to the database are listed newest first and narrowed
 * by the filter field. Views are looked up through the page fragment on every call because its
 * view may not exist yet.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class FavoritesTest extends LyrixTestBase {
    /** A view of the history page (Lyrix's page 2, a pager of history and downloads). */
    private static View page(int id) {
        // Lyrix.mAdapter is static state of the running Lyrix; getView is null until the fragment
        // has a view, so this returns null instead of throwing.
        View v = Lyrix.mAdapter.getItem(2).getView();
        return v == null ? null : v.findViewById(id);
    }

    private static List<String> rows() {
        ListView list = (ListView) page(R.id.listViewFavorites);
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            r.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        return r;
    }

    @Test
    public void downloadedPageListsAndFilters() {
        ActivityController<Lyrix> lyrix = Robolectric.buildActivity(Lyrix.class).setup();
        Lyrix.mPager.setCurrentItem(2);
        // The page's views appear after the pager switch, so its inner pager is waited for before
        // use.
        assertTrue(waitFor(() -> page(R.id.historyPager) != null));
        ((ViewPager) page(R.id.historyPager)).setCurrentItem(1);

        DBHelper db = new DBHelper(context);
        db.addFavorite("Velvet Harbor", "Quiet Pier", "velvet-harbor-quiet-pier", "The pier", "0", "1");
        settle(20);
        db.addFavorite("Nova Quill", "Paper Moon Engine", "nova-quill-paper-moon-engine", "Fold me", "0", "1");
        lyrix.pause().resume(); // back from the song screens
        // The rows written above are expected to appear only after the resume, and newest first.
        assertTrue(waitFor(() -> rows().size() == 2));
        assertEquals(List.of("NOVA QUILL - PAPER MOON ENGINE", "VELVET HARBOR - QUIET PIER"), rows());
        assertEquals(View.VISIBLE, page(R.id.filterView).getVisibility());
        assertEquals(View.GONE, page(R.id.errorMsgF).getVisibility());

        ((EditText) page(R.id.filterEdit)).setText("PIER");
        // PIER keeps only the Quiet Pier row; clearing the field brings both rows back.
        assertTrue(waitFor(() -> rows().equals(List.of("VELVET HARBOR - QUIET PIER"))));
        ((EditText) page(R.id.filterEdit)).setText("");
        assertTrue(waitFor(() -> rows().size() == 2));
    }
}
