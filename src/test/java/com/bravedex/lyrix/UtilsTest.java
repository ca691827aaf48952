/*
 * Unit tests of Utils helpers. They cover number abbreviation from ten thousand, relative dates
 * that switch to day and month after four days, the artist part taken from a song link, and the
 * intent each notification type opens.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class UtilsTest extends LyrixTestBase {
    @Test
    public void formattedNumberAbbreviatesFromTenThousand() {
        // 9999 stays as digits; 12345 gives 12.3K with one decimal, while 12000 drops the zero to
        // 12K.
        assertEquals("9999", Utils.getFormattedNumber(9999));
        assertEquals("12.3K", Utils.getFormattedNumber(12345));
        assertEquals("12K", Utils.getFormattedNumber(12000));
        assertEquals("1.5M", Utils.getFormattedNumber(1500000));
        assertEquals("3B", Utils.getFormattedNumber(3000000000L));
    }

    @Test
    public void relativeDateIsShortUnderFourDaysThenDayAndMonth() {
        long now = System.currentTimeMillis(), min = 60_000, hour = 60 * min, day = 24 * hour;
        // A date one hour ahead still gives 0m.
        assertEquals("0m", Utils.getRelativeDate(new Date(now + hour)));
        assertEquals("30m", Utils.getRelativeDate(new Date(now - 30 * min - 1000)));
        assertEquals("5h", Utils.getRelativeDate(new Date(now - 5 * hour - min)));
        // Four days less an hour is under four days, so it still shows 3d.
        assertEquals("3d", Utils.getRelativeDate(new Date(now - 4 * day + hour)));
        Calendar march = Calendar.getInstance();
        march.set(2024, Calendar.MARCH, 7, 12, 0);
        // A date well in the past shows a two-digit day and a short month name.
        assertEquals("07 Mar", Utils.getRelativeDate(march.getTime()));
    }

    @Test
    public void artistLinkTakesOneLinkWordPerArtistWord() {
        // The artist has three words, so the first three hyphen-separated words of the link are
        // taken.
        assertEquals("the-paper-comets", Utils.getArtistFromLink("The Paper Comets", "the-paper-comets-slow-comet"));
        // The result is lowercased: Quill-Paper-Moon gives quill.
        assertEquals("quill", Utils.getArtistFromLink("Quill", "Quill-Paper-Moon"));
    }

    @Test
    public void notificationIntentOpensProfileLinkOrLyrix() {
        Intent profile = Utils.getNotificationIntent(context, "profile", "2");
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("2", profile.getStringExtra("idUser"));
        Intent link = Utils.getNotificationIntent(context, "link", "https://songtext.example/a");
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("https://songtext.example/a"), link.getData());
        // The type song opens Lyrix itself.
        assertEquals(Lyrix.class.getName(), Utils.getNotificationIntent(context, "song", "x").getComponent().getClassName());
    }
}
