/*
 * Watches broadcasts that carry a now-playing "track" extra and, when song identification is
 * turned on in the preferences, looks the song up on the server. GetMatchSong shows an ongoing
 * low-priority notification while the search runs. It copies the first search result into an
 * intent aimed at the main Lyrix activity. On a match it replaces the progress notification with a
 * tappable one, optionally saves the song to history and logs an analytics event. The prefs field
 * is shared between the receiver and its inner request.
 */
package com.bravedex.lyrix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicListener extends BroadcastReceiver {
    
    String actionReceiver = "";
    private SharedPreferences prefs;
    @Override
    public void onReceive(Context context, Intent recvIntent) {
        if(recvIntent != null) {
            // The action is stored only when present, so a broadcast without one leaves the
            // earlier value in place.
            if(recvIntent.getAction() != null)
                actionReceiver = recvIntent.getAction();
            
            if(recvIntent.hasExtra("track")) {
                // A missing artist becomes an empty string, which onPreExecute treats the same as
                // no artist.
                String artist = recvIntent.hasExtra("artist") ? recvIntent.getStringExtra("artist") : "";
                String track = recvIntent.getStringExtra("track");
                prefs = Utils.getPrefs(context);
                
                // Three gates: a non-null track, the "songId" preference (off unless set) and a
                // non-empty track name.
                if(track != null && prefs.getBoolean("songId", false) && track.length() > 0)
                    new GetMatchSong(context, artist, track).execute("/get/search");
            }
        }
    }
    
    private class GetMatchSong extends JSONRequest {
        private Context context;
        NotificationManager mNotifyManager;
        DBHelper mDb;
        String track, artist, link;
        Intent songIntent;
        
        protected GetMatchSong(Context context, String artist, String track) {
            this.context = context;
            this.track = track;
            this.artist = artist;
            // FLAG_ACTIVITY_CLEAR_TOP means that if a Lyrix activity is already in the task,
            // tapping the result closes the activities above it instead of stacking on top.
            this.songIntent = new Intent(this.context, Lyrix.class);
            this.songIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            prefs = Utils.getPrefs(context);
            mDb = new DBHelper(context);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Notification id 1 is shared with the result notification, so onPostExecute can
            // cancel this one and post the result under the same id.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.ic_stat_lyrix_id)
                    .setContentTitle("Lyrix")
                    .setAutoCancel(false)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setOngoing(true)
                    .setContentText(context.getString(R.string.songIdFetching));
            mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyManager.notify(1, mBuilder.build());
            String query;
            
            // Example: artist "A" and track "B" give the query "A B"; an empty or null artist
            // gives just "B".
            if(artist != null && artist.length() > 0)
                query = artist + " " + this.track;
            else
                query = this.track;
            
            addToForm("query", query);
            addToForm("sg", "lyrix");
            method = Method.POST;
        }
        
        @Override
        public void raiseError(String message) {
            status = Status.FAILED;
        }
        
        @Override
        public void doWithJSON(JSONObject response) throws JSONException {
            // Only the first entry of data.songs is used; an empty array leaves songIntent without
            // a "title" extra, which onPostExecute reads as no match.
            JSONObject data = response.getJSONObject("data");
            JSONArray songs = data.getJSONArray("songs");

            if(songs.length() > 0) {
                JSONObject song = (JSONObject) songs.get(0);
                link = song.getString("link");

                songIntent.putExtra("link", link);
                songIntent.putExtra("idNotif", "1");
                songIntent.putExtra("type", "song_id");
                songIntent.putExtra("title", song.getString("title"));
                songIntent.putExtra("artist", song.getString("artist"));
                songIntent.putExtra("submitted", song.getString("submitted"));
                songIntent.putExtra("approved", song.getString("approved"));
            }
        }
        
        @Override
        public void doException(Exception e) {
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress notification is removed whatever the outcome, so it does not linger
            // after a failed or empty search.
            mNotifyManager.cancel(1);
            
            // Both checks are needed, because SUCCESS alone can mean the search returned no songs.
            if(status == Status.SUCCESS && songIntent.hasExtra("title")) {
                // History saving is on by default when "toggleHistory" has never been set.
                if(prefs.getBoolean("toggleHistory", true)) {
                    mDb.addSongHistory(
                            songIntent.getStringExtra("artist"),
                            songIntent.getStringExtra("title"),
                            songIntent.getStringExtra("link"),
                            songIntent.getStringExtra("submitted"),
                            songIntent.getStringExtra("approved")
                    );
                }

                // Request code 1 with FLAG_UPDATE_CURRENT means a later match replaces the extras
                // of any matching pending intent that an earlier notification still holds.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 1, songIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                Lyrix.shouldRunIntent = true;
                // The notification text uses the track and artist from the broadcast, not the
                // title and artist of the matched song.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setContentTitle("Lyrix")
                        .setContentText(context.getString(R.string.songIdNotif, track, artist))
                        .setTicker("Lyrics for " + track + " by " + artist)
                        .setAutoCancel(true).setSmallIcon(R.drawable.ic_stat_lyrix_id)
                        .setContentIntent(contentIntent);
                mNotifyManager.notify(1, builder.build());
                // The analytics event records the matched song's title, artist and link rather
                // than the broadcast values.
                Bundle params = new Bundle();
                params.putString(Analytics.Parameter.song_title.name(), songIntent.getStringExtra("title"));
                params.putString(Analytics.Parameter.artist.name(), songIntent.getStringExtra("artist"));
                params.putString(Analytics.Parameter.link.name(), songIntent.getStringExtra("link"));
                Analytics.logEvent(context, Analytics.Event.song_id_notif, params);
            }
        }
    }
}
