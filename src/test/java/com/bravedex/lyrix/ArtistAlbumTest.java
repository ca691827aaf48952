/*
 * Opens the artist screen from an intent carrying an artist name and link, and checks the name
 * header and the three rows loaded from the API. It then taps the first row and checks that the
 * album screen it starts shows that row's title and lists two rows of its own.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArtistAlbumTest extends LyrixTestBase {
    /**
     * Collects the text of each child's textView1 in order; getChildCount covers only rows the
     * ListView has laid out, so callers poll for the expected count before reading.
     */
    private static List<String> rows(ListView list) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            r.add(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString());
        return r;
    }

    @Test
    public void artistPageListsAlbumsAndSongsAndOpensAlbumPage() {
        Utils.initAnims(); // as Lyrix's start does
        Intent i = new Intent(context, ArtistActivity.class).putExtra("artist", "Velvet Harbor").putExtra("link", "velvet-harbor");
        ArtistActivity artist = Robolectric.buildActivity(ArtistActivity.class, i).setup().get();
        assertEquals("VELVET HARBOR", ((TextView) artist.findViewById(R.id.artistName)).getText().toString());
        ListView artistList = artist.findViewById(R.id.listViewArtist);
        // Rows arrive from a background request, so waitFor keeps running the main looper until
        // three are shown, or gives up after about ten seconds.
        assertTrue(waitFor(() -> artistList.getChildCount() == 3));
        assertEquals(List.of("VELVET HARBOR - LOW TIDE LIGHTS", "VELVET HARBOR - SALT AND LANTERNS", "VELVET HARBOR - QUIET PIER"),
                rows(artistList));

        artistList.getChildAt(0).performClick();
        // Robolectric only records the start, so launchNext finds the AlbumActivity intent the
        // artist screen started and builds that activity from it.
        AlbumActivity album = launchNext(artist, AlbumActivity.class);
        assertEquals("VELVET HARBOR - LOW TIDE LIGHTS", ((TextView) album.findViewById(R.id.albumTitle)).getText().toString());
        ListView albumList = album.findViewById(R.id.listViewAlbum);
        assertTrue(waitFor(() -> albumList.getChildCount() == 2));
        assertEquals(List.of("VELVET HARBOR - SALT AND LANTERNS", "VELVET HARBOR - QUIET PIER"), rows(albumList));
    }
}
