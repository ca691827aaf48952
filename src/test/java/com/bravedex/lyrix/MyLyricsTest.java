/*
 * Signs in as an account the API knows, opens the screen listing that user's lyrics, and checks
 * its two rows: the first under the review section title and the second under the posted section
 * title.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MyLyricsTest extends LyrixTestBase {
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void myLyricsListsReviewThenPostedSections() throws Exception {
        Utils.initAnims(); // as Lyrix's start does
        // The token is stored before the activity is built, so the screen's request is made as
        // this user.
        storeLogin("tobias", "tobias-pass-2");
        MyLyricsActivity my = Robolectric.buildActivity(MyLyricsActivity.class).setup().get();
        ListView list = my.findViewById(R.id.listLyricsUsers);
        assertTrue(waitFor(() -> list.getChildCount() == 2));

        // Both rows have their section header visible, review above posted.
        View review = list.getChildAt(0), posted = list.getChildAt(1);
        assertEquals("THE PAPER COMETS - SLOW COMET", text(review, R.id.textView1));
        assertEquals(View.VISIBLE, review.findViewById(R.id.section).getVisibility());
        assertEquals(context.getString(R.string.reviewSection), text(review, R.id.sectionTitle));
        assertEquals("NOVA QUILL - QUIET STATIC", text(posted, R.id.textView1));
        assertEquals(View.VISIBLE, posted.findViewById(R.id.section).getVisibility());
        assertEquals(context.getString(R.string.postedSection), text(posted, R.id.sectionTitle));
    }
}
