/*
 * Exercises DBHelper on the test application's context: song, album and artist history written
 * twice for the same link, favourites found by link and removed by id, and viewed-story markers.
 * Short pauses between writes separate entries in time so the newest-first lists can be checked
 * position by position.
 */
package com.bravedex.lyrix;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

public class DBHelperTest extends LyrixTestBase {
    @Test
    public void historyIsUpsertedByLinkAndListedNewestFirst() {
        DBHelper db = new DBHelper(context);
        // Seven history writes follow, but rows sharing a link are updated instead of duplicated,
        // so the total is four: two songs, one album and one artist.
        db.addSongHistory("Velvet Harbor", "Quiet Pier", "velvet-harbor-quiet-pier", "0", "1");
        db.addAlbumHistory("Velvet Harbor", "Low Tide Lights", "velvet-harbor", "low-tide-lights");
        db.addArtistHistory("Nova Quill", "nova-quill");
        settle(20);
        db.addSongHistory("Nova Quill", "Quiet Static", "nova-quill-quiet-static", "1", "1");
        settle(20);
        db.addSongHistory("Velvet Harbor", "Quiet Pier (live)", "velvet-harbor-quiet-pier", "0", "1");
        db.addAlbumHistory("Velvet Harbor", "Low Tide Lights", "velvet-harbor", "low-tide-lights");
        db.addArtistHistory("Nova Quill", "nova-quill");

        assertEquals(4, db.historyCount());
        // getAllHistory groups rows by kind: songs at index 0, albums at 1, artists at 2, each row
        // starting with the title or name and then the values passed in.
        List<List<List<String>>> all = db.getAllHistory();
        assertEquals(2, all.get(0).size());
        assertEquals(List.of("Quiet Pier (live)", "Velvet Harbor", "velvet-harbor-quiet-pier", "0", "1"), all.get(0).get(0).subList(0, 5));
        // Quiet Static was written between the two Quiet Pier writes yet sits second, so an update
        // moves its row to the front.
        assertEquals("Quiet Static", all.get(0).get(1).get(0));
        assertEquals(List.of("Low Tide Lights", "Velvet Harbor", "velvet-harbor", "low-tide-lights"), all.get(1).get(0).subList(0, 4));
        assertEquals(List.of("Nova Quill", "nova-quill"), all.get(2).get(0).subList(0, 2));
    }

    @Test
    public void favouritesAreFoundByLinkAndRemovedById() {
        DBHelper db = new DBHelper(context);
        db.addFavorite("Velvet Harbor", "Quiet Pier", "velvet-harbor-quiet-pier", "The pier<br>is humming", "0", "1");
        settle(20);
        db.addFavorite("Nova Quill", "Paper Moon Engine", "nova-quill-paper-moon-engine", "Fold me", "0", "1");
        assertTrue(db.isFavorite("velvet-harbor-quiet-pier"));
        // The id returned is the key getLyrics and getLinkFavorite take; the lyrics come back with
        // their <br> markup unchanged.
        String id = db.getFavoriteId("velvet-harbor-quiet-pier");
        assertEquals("The pier<br>is humming", db.getLyrics(id));
        assertEquals("velvet-harbor-quiet-pier", db.getLinkFavorite(id));
        List<List<String>> all = db.getAllFavorites();
        // Each favourite row begins with its id, so title through approved sit at positions 1 to
        // 5, and the later Nova Quill insert comes first.
        assertEquals(List.of("Paper Moon Engine", "Nova Quill", "nova-quill-paper-moon-engine", "0", "1"), all.get(0).subList(1, 6));
        assertEquals(id, all.get(1).get(0));

        // deleteFavorite returns the number of rows removed, one here, leaving only the Nova Quill
        // favourite.
        assertEquals(1, db.deleteFavorite(id));
        assertFalse(db.isFavorite("velvet-harbor-quiet-pier"));
        assertEquals(1, db.favoritesCount());
    }

    @Test
    public void storyViewsAreRememberedById() {
        DBHelper db = new DBHelper(context);
        // An unseen id reports false; marking id 1 leaves id 2 unmarked.
        assertFalse(db.isStoryViewed("1"));
        db.addStoryView("1");
        assertTrue(db.isStoryViewed("1"));
        assertFalse(db.isStoryViewed("2"));
    }
}
