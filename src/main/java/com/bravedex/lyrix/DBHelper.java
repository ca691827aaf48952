/*
 * Stores the app's local lists in three SQLite tables: history rows typed song, album or artist,
 * favorites with their lyrics, and bare story ids that mark viewed stories. Writers stamp rows
 * with the current time as Timestamp text. The history adders first update a matching row and
 * insert only when nothing matched, so a revisit refreshes the time instead of adding a row.
 * Readers return raw cursors, single values from the first matching row, or, for history and
 * favorites, lists of string lists ordered newest first.
 */
package com.bravedex.lyrix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for browsing history, favorites and viewed story ids. Every write method opens the
 * writable database itself; a returned Cursor is the caller's to close, and every other one is
 * closed here.
 */
public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "Lyrix.db";

    public DBHelper(Context context) {
        // Schema version 3: a fresh install runs onCreate, and opening a file made at a lower
        // version runs onUpgrade.
        super(context, DATABASE_NAME, null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each statement uses "if not exists", so onUpgrade can call this on an existing database
        // and only missing tables are made. The timestamp columns are declared integer but receive
        // Timestamp text, which SQLite keeps as text.
        db.execSQL(
                "create table if not exists history(id integer primary key, " +
                        "type text," +
                        " artist text, title text, link text, artist_link, album_link, timestamp integer, " +
                        "submitted integer default 0, approved integer default 0)"
        );
        db.execSQL("create table if not exists favorites(id integer primary key, " +
                "artist text, title text, link text, lyrics text, timestamp integer, " +
                "submitted integer default 0, approved integer default 0)"
        );
        // Only ids, with no key or uniqueness, so addStoryView can store one id many times;
        // isStoryViewed only checks for any match.
        db.execSQL(
                "create table if not exists story_view (id integer)"
        );

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a move to version 3 alters tables, adding the story table and the
        // submitted/approved columns that onCreate already includes. The old history and favorites
        // tables must lack those columns, since SQLite rejects adding a column that exists.
        if (newVersion == 3) {
            db.execSQL(
                    "create table if not exists story_view (id integer)"
            );
            db.execSQL("alter table history add column submitted integer default 0");
            db.execSQL("alter table history add column approved integer default 0");
            db.execSQL("alter table favorites add column submitted integer default 0");
            db.execSQL("alter table favorites add column approved integer default 0");
        }
        // Runs after every upgrade so any table missing from the old file gets created; existing
        // tables are left as they are.
        onCreate(db);
    }

    /**
     * Records a song visit keyed by link: the update rewrites artist, title, flags, type and time
     * on any history row with that link, and a new row is inserted only when zero rows changed.
     * Opening one link twice leaves a single row carrying the second visit's time.
     */
    public boolean addSongHistory(String artist, String title, String link, String submitted, String approved) {
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist", artist);
        contentValues.put("title", title);
        contentValues.put("link", link);
        contentValues.put("submitted", submitted);
        contentValues.put("approved", approved);
        contentValues.put("type", "song");
        // Timestamp.toString() text runs from year down to fractions of a second, so the text sort
        // in the list queries follows time order.
        contentValues.put("timestamp", timestamp.toString());
        // The match is on link alone, whatever the matched row's type.
        if (db.update("history", contentValues, "link=?", new String[]{link}) == 0) {
            db.insert("history", null, contentValues);
            return true;
        }
        return true;
    }

    public boolean addStoryView(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("id", id);
        db.insert("story_view", null, contentValues);
        return true;
    }

    /**
     * Same update-then-insert keyed on link; title, flags and album links are not put, so an
     * update leaves them as they were and an insert leaves them null or at their default 0.
     */
    public boolean addArtistHistory(String artist, String link) {
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist", artist);
        contentValues.put("link", link);
        contentValues.put("type", "artist");
        contentValues.put("timestamp", timestamp.toString());
        if (db.update("history", contentValues, "link=?", new String[]{link}) == 0) {
            db.insert("history", null, contentValues);
            return true;
        }
        return true;
    }

    /**
     * Album rows have no link value and are matched on the pair of artist and album links, so one
     * album under one artist keeps one row with the newest time.
     */
    public boolean addAlbumHistory(String artist, String title, String artistLink, String albumLink) {
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist", artist);
        contentValues.put("title", title);
        contentValues.put("artist_link", artistLink);
        contentValues.put("album_link", albumLink);
        contentValues.put("type", "album");
        contentValues.put("timestamp", timestamp.toString());
        if (db.update("history", contentValues, "artist_link=? and album_link=?", new String[]{artistLink, albumLink}) == 0) {
            db.insert("history", null, contentValues);
            return true;
        }
        return true;
    }


    /**
     * Plain insert with no lookup by link, so two calls for one song give two rows with separate
     * ids.
     */
    public boolean addFavorite(String artist, String title, String link, String lyrics, String submitted, String approved) {
        java.sql.Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("artist", artist);
        contentValues.put("title", title);
        contentValues.put("link", link);
        contentValues.put("lyrics", lyrics);
        contentValues.put("submitted", submitted);
        contentValues.put("approved", approved);
        contentValues.put("timestamp", timestamp.toString());
        db.insert("favorites", null, contentValues);
        return true;
    }


    public Cursor getDataHistory(String link) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from history where link=?", new String[]{String.valueOf(link)});
        return res;
    }

    public Cursor getDataFavorites(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from favorites where id=?", new String[]{String.valueOf(id)});
        return res;
    }

    public int historyCount() {
        // queryNumEntries returns a long; the cast to int is exact for counts up to
        // Integer.MAX_VALUE.
        int numRows = (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "history");
        return numRows;
    }

    public int favoritesCount() {
        int numRows = (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "favorites");
        return numRows;
    }

    /**
     * Changes only the timestamp, which moves the row within getAllHistory's newest-first order;
     * returns true even when no row has this id.
     */
    public boolean updateHistory(int id, java.sql.Timestamp timestamp) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("timestamp", timestamp.toString());
        db.update("history", contentValues, "id=?", new String[]{Integer.toString(id)});
        return true;
    }


    public boolean updateFavorite(int id, String lyrics) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("lyrics", lyrics);
        db.update("favorites", contentValues, "id=?", new String[]{Integer.toString(id)});
        return true;
    }

    /**
     * Returns the number of rows removed, so 0 means no favorite had this id.
     */
    public int deleteFavorite(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("favorites",
                "id=?",
                new String[]{id});
    }

    public int deleteHistory(String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("history",
                "id=?",
                new String[]{id});
    }

    /**
     * moveToFirst does not affect getCount; the answer is whether the query matched at least one
     * row, and the cursor is closed first.
     */
    public boolean isFavorite(String link) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from favorites where link=?", new String[]{String.valueOf(link)});
        res.moveToFirst();
        int count = res.getCount();
        res.close();
        if (count > 0) {
            return true;
        } else {
            return false;
        }

    }

    public boolean isStoryViewed(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from story_view where id=?", new String[]{String.valueOf(id)});
        res.moveToFirst();
        int count = res.getCount();
        res.close();
        if (count > 0) {
            return true;
        } else {
            return false;
        }

    }


    /**
     * Walks every history row newest first and files it by its type column; the result always
     * holds three lists in the order songs, albums, artists, any of which may be empty, and rows
     * of another type are skipped. Item fields: song = title, artist, link, submitted, approved,
     * id; album = title, artist, artist link, album link, id; artist = artist, link, id. Changing
     * the order of the adds changes every index a reader sees.
     */
    public List<List<List<String>>> getAllHistory() {
        List<List<List<String>>> historyAllList = new ArrayList<>();
        List<List<String>> songsHistoryList = new ArrayList<>();
        List<List<String>> albumsHistoryList = new ArrayList<>();
        List<List<String>> artistsHistoryList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from history order by timestamp desc", null);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
        // runs and three empty lists come back.
        res.moveToFirst();
        while (!res.isAfterLast()) {
            List<String> songHistoryItem = null;
            List<String> albumHistoryItem = null;
            List<String> artistHistoryItem = null;
            String type = res.getString(res.getColumnIndex("type"));
            if (type.equals("song")) {
                songHistoryItem = new ArrayList<String>();
                songHistoryItem.add(res.getString(res.getColumnIndex("title")));
                songHistoryItem.add(res.getString(res.getColumnIndex("artist")));
                songHistoryItem.add(res.getString(res.getColumnIndex("link")));
                // The flags are read as strings, so the default 0 arrives as "0".
                songHistoryItem.add(res.getString(res.getColumnIndex("submitted")));
                songHistoryItem.add(res.getString(res.getColumnIndex("approved")));
                songHistoryItem.add(res.getString(res.getColumnIndex("id")));
                songsHistoryList.add(songHistoryItem);
            } else if (type.equals("album")) {
                albumHistoryItem = new ArrayList<String>();
                albumHistoryItem.add(res.getString(res.getColumnIndex("title")));
                albumHistoryItem.add(res.getString(res.getColumnIndex("artist")));
                albumHistoryItem.add(res.getString(res.getColumnIndex("artist_link")));
                albumHistoryItem.add(res.getString(res.getColumnIndex("album_link")));
                albumHistoryItem.add(res.getString(res.getColumnIndex("id")));
                albumsHistoryList.add(albumHistoryItem);

            } else if (type.equals("artist")) {
                artistHistoryItem = new ArrayList<String>();
                artistHistoryItem.add(res.getString(res.getColumnIndex("artist")));
                artistHistoryItem.add(res.getString(res.getColumnIndex("link")));
                artistHistoryItem.add(res.getString(res.getColumnIndex("id")));
                artistsHistoryList.add(artistHistoryItem);

            }
            res.moveToNext();

        }
        res.close();
        historyAllList.add(songsHistoryList);
        historyAllList.add(albumsHistoryList);
        historyAllList.add(artistsHistoryList);
        return historyAllList;
    }


    /**
     * Items are id, title, artist, link, submitted, approved, newest first; the id comes first
     * here, unlike history items, and lyrics are left out.
     */
    public List<List<String>> getAllFavorites() {
        List<List<String>> favoritesList = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from favorites order by timestamp desc", null);
        res.moveToFirst();

        while (!res.isAfterLast()) {

            List<String> favoritesItem = new ArrayList<String>();
            favoritesItem.add(res.getString(res.getColumnIndex("id")));
            favoritesItem.add(res.getString(res.getColumnIndex("title")));
            favoritesItem.add(res.getString(res.getColumnIndex("artist")));
            favoritesItem.add(res.getString(res.getColumnIndex("link")));
            favoritesItem.add(res.getString(res.getColumnIndex("submitted")));
            favoritesItem.add(res.getString(res.getColumnIndex("approved")));
            favoritesList.add(favoritesItem);
            res.moveToNext();
        }
        res.close();

        return favoritesList;
    }

    public int deleteAllHistory() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause removes every row; the return value is how many went.
        return db.delete("history", null, null);
    }

    public int deleteAllFavorites() {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("favorites", null, null);
    }

    /**
     * Reads the first matching row without checking that moveToFirst found one, so the link must
     * already be stored. With two favorites for one link, whichever row SQLite returns first
     * supplies the id.
     */
    public String getFavoriteId(String link) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from favorites where link=?", new String[]{String.valueOf(link)});
        res.moveToFirst();
        String id = res.getString(res.getColumnIndex("id"));
        res.close();
        return id;
    }

    public String getLyrics(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is bound as text; the integer primary key's affinity makes SQLite compare it as a
        // number.
        Cursor res = db.rawQuery("select * from favorites where id=?", new String[]{String.valueOf(id)});
        res.moveToFirst();
        String lyrics = res.getString(res.getColumnIndex("lyrics"));
        res.close();
        return lyrics;

    }

    /**
     * Same first-row read by id, so the id must exist.
     */
    public String getLinkFavorite(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select * from favorites where id=?", new String[]{String.valueOf(id)});
        res.moveToFirst();
        String link = res.getString(res.getColumnIndex("link"));
        res.close();
        return link;

    }
}
