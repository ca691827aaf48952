/*
 * Opens Lyrix on its history page, writes two song history rows directly, and after a pause and
 * resume checks them listed newest first. A long press on the top row and the second item of its
 * menu remove that one entry; then the clear button's confirmation empties the history, which is
 * expected to show the error message, hide the list and disable the button.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class HistoryTest extends LyrixTestBase {
    /** A view of the history page (Lyrix's page 2, a pager of history and downloads). */
    private static View page(int id) {
        View v = Lyrix.mAdapter.getItem(2).getView();
        return v == null ? null : v.findViewById(id);
    }

    private static List<String> rows() {
        ListView list = (ListView) page(R.id.listViewHistory);
        List<String> r = new ArrayList<>();
        // The null check returns an empty list while the fragment has no view, so early polls keep
        // waiting instead of throwing.
        for (int i = 0; list != null && i < list.getChildCount(); i++)
            r.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        return r;
    }

    @Test
    public void historyListsRemovesOneAndClearsAll() {
        ActivityController<Lyrix> lyrix = Robolectric.buildActivity(Lyrix.class).setup();
        Lyrix.mPager.setCurrentItem(2);
        assertTrue(waitFor(() -> page(R.id.historyPager) != null));
        DBHelper db = new DBHelper(context);
        db.addSongHistory("Velvet Harbor", "Quiet Pier", "velvet-harbor-quiet-pier", "0", "1");
        settle(20);
        db.addSongHistory("Nova Quill", "Paper Moon Engine", "nova-quill-paper-moon-engine", "0", "1");
        lyrix.pause().resume(); // back from the song screens
        assertTrue(waitFor(() -> rows().size() == 2));
        assertEquals(List.of("NOVA QUILL - PAPER MOON ENGINE", "VELVET HARBOR - QUIET PIER"), rows());
        assertTrue(page(R.id.clearHistory).isEnabled());

        assertTrue("press consumed, no tap on release", ((ListView) page(R.id.listViewHistory)).getChildAt(0).performLongClick());
        // clickOnItem(1) picks the menu's second entry; the remaining row and a count of one show
        // it deleted the newest entry only.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(waitFor(() -> rows().equals(List.of("VELVET HARBOR - QUIET PIER"))));
        assertEquals(1, db.historyCount());

        page(R.id.clearHistory).performClick();
        // The clear button opens a confirmation whose message is checked before its positive
        // button is pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.historyDialog), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The emptied state arrives on a later looper pass, so the error message is waited for
        // before the list and button are checked.
        assertTrue(waitFor(() -> page(R.id.errorMsg).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, page(R.id.listViewHistory).getVisibility());
        assertFalse(page(R.id.clearHistory).isEnabled());
        assertEquals(0, db.historyCount());
    }
}
