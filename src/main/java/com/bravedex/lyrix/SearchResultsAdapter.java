/*
 * Binds a mixed list of artists, albums and songs to list rows, choosing each row's look and its
 * tap and long-press actions from the type string at the same position in all_items_type. Artists,
 * albums and songs sit in three separate lists shown in that order, so a row's index into albums
 * or songs is its position minus the sizes of the lists before it. Taps log an analytics event and
 * open the artist, album or song screen, and song taps may also add a history entry through
 * DBHelper. Long presses offer a jump to the artist and, for history and favourite rows, removal
 * of the entry followed by a rebuild of HistoryFragment's pager. The filter narrows the favourites
 * list by artist or title and turns every remaining row into a "song_fav" row.
 */
package com.bravedex.lyrix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravedex.lyrix.Analytics.Event;
import com.bravedex.lyrix.Analytics.Parameter;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchResultsAdapter extends ArrayAdapter<String> implements Filterable
{

	/**
	 * Each inner list is one item's fields by index. Artists are [name, link] and albums are
	 * [title, artist, artist link, album link]. Songs are [title, artist, link, submitted,
	 * approved, extra], except favourites, which are [id, title, artist, link, submitted,
	 * approved], and user songs, which are [title, artist, link, approved].
	 */
	List<List<String>> artists,albums, songs, songs_orig;
	/**
	 * all_items_type holds one type string per visible row and is the list handed to the
	 * ArrayAdapter superclass, so its size is the row count getView is asked for.
	 */
	List<String> all_items_type, all_items_type_orig;
	Context context;
	int resource;
	/**
	 * Defaults to false; section headers above the first artist, album or song row appear only
	 * when it is true.
	 */
	boolean hasSection=false;
    /**
     * Built once, so getFilter hands out the same filter object each time.
     */
    private ItemFilter mFilter = new ItemFilter();
    SharedPreferences prefs;
    Random rand = new Random();
    /**
     * Read once when the adapter is built, so a later change to the "toggleHistory" preference
     * only takes effect in a new adapter.
     */
    boolean historySave;
    DBHelper mDb;


	/**
	 * Stores the given lists by reference rather than copying them, so changes the caller makes to
	 * them show up on the next redraw.
	 */
	public SearchResultsAdapter(Context context, int resource, List<String> all_items_type, List<List<String>> songs, List<List<String>> artists,List<List<String>> albums) {
		super(context,resource,all_items_type);
		this.context=context;
		this.resource=resource;


		this.songs=songs;
		// songs_orig keeps the unfiltered favourites list so every filter pass starts from the
		// full set. publishResults replaces songs, not this list, so songs_orig keeps pointing at the
		// list passed in.
		this.songs_orig=songs;
		this.artists=artists;
		this.albums=albums;
		this.all_items_type=all_items_type;
		// Assigned the same list object as all_items_type, so clearing one in publishResults
		// empties the other too.
		this.all_items_type_orig=all_items_type;
        this.prefs = Utils.getPrefs(context);
        historySave = prefs.getBoolean("toggleHistory", true);
        this.mDb = new DBHelper(context);



	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		final ResultHolder holder;

		// A null convertView means no row is being recycled, so a new one is inflated and its
		// child views are looked up once and cached in a ResultHolder.
		if(row==null)
		{
			// The cast requires the context passed to the constructor to be an Activity; any other
			// context type throws ClassCastException here.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
					holder = new ResultHolder();



			row = inflater.inflate(resource, parent, false);
				holder.iconContainer =  row.findViewById(R.id.iconContainer);
                holder.txtTitle = (TextView) row.findViewById(R.id.textView1);
                holder.itemIcon = (BadgeView) row.findViewById(R.id.itemIcon);
                holder.sectionLayout = (LinearLayout) row.findViewById(R.id.section);
                holder.sectionTitle = (TextView) row.findViewById(R.id.sectionTitle);
	    	    holder.songRank = (TextView) row.findViewById(R.id.songRank);


                // New rows start with the header hidden; each type branch below then sets its
                // visibility again, because recycled rows keep the state left by the previous
                // item.
                holder.sectionLayout.setVisibility(View.GONE);
			
			Utils.setFont(context, holder.sectionTitle);
            Utils.setFont(context, holder.txtTitle);

			// The holder travels with the row through the tag, so a recycled row skips the
			// findViewById lookups.
			row.setTag(holder);
		}
		else
		{
			holder = (ResultHolder)row.getTag();
		}
		
		
		// Only one of the type checks below matches a given string, so each row runs exactly one
		// branch even though they are separate if statements.
		if(all_items_type.get(position).equals("artist"))
		{
					// Artist rows fill the first positions, so the row position indexes artists
					// directly.
					final List<String> artist_info = artists.get(position);
					final String artist_name = artist_info.get(0);
                    final String link = artist_info.get(1);
				
					// The artist name is wrapped in a font tag and rendered through Html.fromHtml
					// so it shows in the accent colour.
					String _artist_name = "<font color='#EE145C'>" + artist_name.toUpperCase() + "</font>";
                    holder.iconContainer.setBackgroundResource(R.drawable.artist_icon_square);
                    holder.txtTitle.setText(Html.fromHtml(_artist_name), TextView.BufferType.SPANNABLE);
                    holder.itemIcon.setBackgroundText("\uf007");
			
			// Only the very first row can carry the artists header, because artists always come
			// first.
			if(position == 0 && hasSection)
			{
				holder.sectionLayout.setVisibility(View.VISIBLE);
				holder.sectionTitle.setText(context.getString(R.string.artistsTitle));
			}
			else
			{
				holder.sectionLayout.setVisibility(View.GONE);
			}

			
			// CustomClickListener plays a short pulse on the icon before doClick runs, so the
			// screen opens only after the animation reaches its peak.
			row.setOnClickListener(new CustomClickListener(holder) {

                @Override
                public void doClick() {


                    Bundle parameters = new Bundle();
                    parameters.putString(Parameter.artist.name(), artist_name);
                    parameters.putString(Parameter.link.name(), link);
                    parameters.putString(Parameter.origin.name(), "search");
                    Analytics.logEvent(getContext(), Event.artist_open, parameters);

                    Intent intent = new Intent(context, ArtistActivity.class);
                    intent.putExtra("artist",artist_name);
                    intent.putExtra("link", link);
                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    // Lyrix.showAds runs right after the artist screen is started, whenever an
                    // artist row is tapped.
                    Lyrix.showAds();
                }


			});
			// A recycled row may still hold another kind's long-press menu.
			row.setOnLongClickListener(null);


		}
		
		// Suggestion rows are drawn like artist rows but never show a header, and this branch
		// attaches no listener of its own.
		if(all_items_type.get(position).equals("artist_suggest")) {
            final List<String> _artist = artists.get(position);
            final String suggest_name = _artist.get(0);
            final String link = _artist.get(1);
            String _artist_name = "<font color='#EE145C'>" + suggest_name.toUpperCase() + "</font>";

            holder.iconContainer.setBackgroundResource(R.drawable.artist_icon_square);
            holder.txtTitle.setText(Html.fromHtml(_artist_name), TextView.BufferType.SPANNABLE);
            holder.itemIcon.setBackgroundText("\uf007");

            holder.sectionLayout.setVisibility(View.GONE);

            // The name and link stay on the holder, which other code can reach through
            // row.getTag().
            holder.artistName = suggest_name;
            holder.link = link;
        }

        if(all_items_type.get(position).equals("album_suggest")) {
            // Albums follow the artists, so the offset is subtracted; for example, with 3 artists,
            // position 4 reads albums.get(1).
            List<String> album = albums.get(position - artists.size());
            final String album_title = album.get(0);
            final String artist = album.get(1);
            final String artist_link = album.get(2);
            final String album_link = album.get(3);
            // Albums show as "ARTIST - TITLE", with only the artist part coloured.
            String album_title_final = "<font color='#EE145C'>" + artist.toUpperCase() + "</font>"+ " - " +album_title.toUpperCase();
            holder.txtTitle.setText(Html.fromHtml(album_title_final), TextView.BufferType.SPANNABLE);
            holder.iconContainer.setBackgroundResource(R.drawable.album_icon_square);
            holder.itemIcon.setBackgroundText("\uf00b");
            holder.sectionLayout.setVisibility(View.GONE);
            holder.albumLink = album_link;
            holder.albumTitle = album_title;
        }

		if(all_items_type.get(position).equals("album"))
		{
            // Same offset as for suggestions; with 3 artists and hasSection true, position 3 reads
            // albums.get(0) and also shows the albums header.
            List<String> album = albums.get(position - artists.size());
            final String album_title = album.get(0);
			final String artist = album.get(1);
            final String artist_link = album.get(2);
            final String album_link = album.get(3);
			String album_title_final = "<font color='#EE145C'>" + artist.toUpperCase() + "</font>"+ " - " +album_title.toUpperCase();
			holder.txtTitle.setText(Html.fromHtml(album_title_final), TextView.BufferType.SPANNABLE);
            holder.iconContainer.setBackgroundResource(R.drawable.album_icon_square);
            holder.itemIcon.setBackgroundText("\uf00b");


			if(position - artists.size() == 0 && hasSection)
			{
				holder.sectionLayout.setVisibility(View.VISIBLE);
				holder.sectionTitle.setText(context.getString(R.string.albumsTitle));
			}
			else
			{
				holder.sectionLayout.setVisibility(View.GONE);
			}
			
			// Album taps use a plain listener, so the album screen opens at once with no icon
			// animation.
			row.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {


					Bundle parameters = new Bundle();
					parameters.putString(Parameter.artist.name(), artist);
					parameters.putString(Parameter.link.name(), album_link);
					parameters.putString(Parameter.album.name(), album_title);
					parameters.putString(Parameter.origin.name(), "search");
					Analytics.logEvent(getContext(), Event.album_open, parameters);

					Intent intent = new Intent(context, AlbumActivity.class);
					intent.putExtra("artist",artist);
					intent.putExtra("album",album_title);
                    intent.putExtra("artist_link", artist_link);
                    intent.putExtra("album_link", album_link);

					context.startActivity(intent);
					((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
					Lyrix.showAds();
				}
			});
			
			// The long-press menu offers a single entry, which opens the album's artist using the
			// artist link stored in the album's fields.
			row.setOnLongClickListener(new OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					String[] options = new String[1];
					options[0] = context.getString(R.string.goArtist);
					builder.setItems(options, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch(which)
							{
								case 0:
									Bundle parameters = new Bundle();
									parameters.putString(Parameter.artist.name(), artist);
									parameters.putString(Parameter.link.name(), artist_link);
									// Origin is recorded as "album" here, which tells this jump
									// apart from an artist opened directly from search.
									parameters.putString(Parameter.origin.name(), "album");
									Analytics.logEvent(getContext(), Event.artist_open, parameters);

									Intent intent = new Intent(context, ArtistActivity.class);
									intent.putExtra("artist",artist);
                                    intent.putExtra("link", artist_link);
									context.startActivity(intent);
									((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
									break;
							}
						}
					});
					builder.show();
					// Returning true consumes the long press, so the row's tap listener does not
					// also fire.
					return true;
				}
			});
			
		}
		
		
		
		// All four song types share the same field layout, apart from index 5, which only history
		// and top rows read.
		if(all_items_type.get(position).equals("song") || all_items_type.get(position).equals("song_hist")
                || all_items_type.get(position).equals("song_contrib") || all_items_type.get(position).equals("song_top"))
		{
            // Songs come after artists and albums; with 2 artists and 3 albums, position 6 reads
            // songs.get(1).
            List<String> song = songs.get(position - (albums.size()+artists.size()));
            final String song_title = song.get(0);
            final String artist = song.get(1);
            final String link = song.get(2);
            // submitted and approved are compared against the strings "0" and "1" further down,
            // not parsed as numbers.
            final String submitted = song.get(3);
            final String approved = song.get(4);
			String song_title_final = "<font color='#ed145b'>" + artist.toUpperCase() + "</font>"+ " - " +song_title.toUpperCase();
			holder.txtTitle.setText(Html.fromHtml(song_title_final), TextView.BufferType.SPANNABLE);
            holder.itemIcon.setBackgroundText("\uf001");
            holder.iconContainer.setBackgroundResource(R.drawable.song_icon_square);

			
			// The songs header shows only on the first song row, when position minus both earlier
			// list sizes is 0.
			if(position - (albums.size()+artists.size()) == 0 && hasSection)
			{
				holder.sectionLayout.setVisibility(View.VISIBLE);
				holder.sectionTitle.setText(context.getString(R.string.songsTitle));
			}
			else
			{
				holder.sectionLayout.setVisibility(View.GONE);
			}
			
			// History rows get a two-entry menu: go to the artist, or delete the history entry.
			if(all_items_type.get(position).equals("song_hist"))
			{
				// For history rows, index 5 holds the database id that deleteHistory takes.
				final String id = song.get(5);

				row.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View arg0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						String[] options = new String[2];
						options[0] = context.getString(R.string.goArtist);
						options[1] = context.getString(R.string.removeHistory);
						builder.setItems(options, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch(which)
								{
									case 0:
										Bundle parameters = new Bundle();
										parameters.putString(Parameter.artist.name(), artist);
										// The artist link is derived from the artist name and the
										// song link through Utils.getArtistFromLink, since song
										// rows carry no artist link of their own.
										parameters.putString(Parameter.link.name(), Utils.getArtistFromLink(artist, link));
										parameters.putString(Parameter.origin.name(), all_items_type.get(position));
										Analytics.logEvent(getContext(), Event.artist_open, parameters);

										// The analytics event above is logged before this check,
										// so it is recorded even when submitted is not "0" and no
										// screen opens.
										if(submitted.equals("0"))
										{
											Intent intent = new Intent(context, ArtistActivity.class);
											intent.putExtra("artist",artist);
                                            intent.putExtra("link", Utils.getArtistFromLink(artist, link));
											context.startActivity(intent);
											((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
										}
										break;
									case 1:
										mDb.deleteHistory(id);
										// Setting the adapter to null and back makes the pager
										// drop its pages and rebuild them from
										// HistoryFragment.adapter, so the deleted entry
										// disappears; the pager then returns to page 0.
										HistoryFragment.pager.setAdapter(null);
										HistoryFragment.pager.setAdapter(HistoryFragment.adapter);
										HistoryFragment.pager.setCurrentItem(0);
										Analytics.logEvent(getContext(), Event.history_remove);
										break;
								}
							}
						});
						builder.show();
						return true;
					}
				});
				
			}
			else
			{
                // Top-chart rows carry their rank at index 5 and show it in songRank.
                if(all_items_type.get(position).equals("song_top")) {
                    String rank = song.get(5);
                    holder.songRank.setText(rank);
                    holder.songRank.setVisibility(View.VISIBLE);
                }

                // Non-history songs offer the artist jump only when submitted is "0"; otherwise
                // the handler returns false and no menu appears.
                row.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View arg0) {
                        if(submitted.equals("0")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            String[] options = new String[1];
                            options[0] = context.getString(R.string.goArtist);
                            builder.setItems(options, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case 0:

                                            Bundle parameters = new Bundle();
                                            parameters.putString(Parameter.artist.name(), artist);
                                            parameters.putString(Parameter.link.name(), Utils.getArtistFromLink(artist, link));
                                            parameters.putString(Parameter.origin.name(), all_items_type.get(position));
                                            Analytics.logEvent(getContext(), Event.artist_open, parameters);

                                            Intent intent = new Intent(context, ArtistActivity.class);
                                            intent.putExtra("artist", artist);
                                            intent.putExtra("link", Utils.getArtistFromLink(artist, link));
                                            context.startActivity(intent);
                                            ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                                            break;

                                    }
                                }
                            });
                            builder.show();
                            return true;
                        }
                        // Returning false leaves the long press unconsumed, so the row behaves as
                        // if it had no long-press handler.
                        return false;
                    }
                });
			}
			
			// The song tap gathers all song fields into the intent and opens SongActivity after
			// the icon pulse.
			row.setOnClickListener(new CustomClickListener(holder) {

                @Override
                public void doClick() {
                    Intent intent = new Intent(context, SongActivity.class);

                    // When the link is already a favourite, its stored id is passed along too, so
                    // the song screen can find the saved entry.
                    if (mDb.isFavorite(link)) {
                        intent.putExtra("id", mDb.getFavoriteId(link));
                    }
                    Bundle parameters = new Bundle();
                    parameters.putString(Parameter.artist.name(), artist);
                    parameters.putString(Parameter.song_title.name(), song_title);
                    parameters.putString(Parameter.origin.name(), all_items_type.get(position));
                    parameters.putString(Parameter.song_link.name(), link);
                    Analytics.logEvent(getContext(), Event.song_open, parameters);

                    intent.putExtra("artist",artist);
                    intent.putExtra("title",song_title);
                    intent.putExtra("link", link);
                    intent.putExtra("submitted", submitted);
                    intent.putExtra("approved", approved);

                    // History is skipped only for songs that are submitted but not yet approved;
                    // submitted "1" with approved "1" is saved, as is submitted "0" with approved
                    // "0".
                    if(historySave && !(approved.equals("0") && submitted.equals("1")))
                        mDb.addSongHistory(artist, song_title, link, submitted, approved);

                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    Lyrix.showAds();
                }


            });
		}


        // User-submitted songs fill the list on their own, so their rows index songs by the raw
        // position with no offset.
        if(all_items_type.get(position).equals("song_user"))
        {



	        List<String> song = songs.get(position);
	        final String song_title = song.get(0);
	        final String artist = song.get(1);
	        final String link = song.get(2);
	        final String approved = song.get(3);
	        String song_title_final = "<font color='#ed145b'>" + artist.toUpperCase() + "</font>"+ " - " +song_title.toUpperCase();
	        holder.txtTitle.setText(Html.fromHtml(song_title_final), TextView.BufferType.SPANNABLE);
	        holder.itemIcon.setBackgroundText("\uf001");
	        holder.iconContainer.setBackgroundResource(R.drawable.song_icon_square);

	        //First song after the ones awaiting review starts the posted section
	        if(position - MyLyricsActivity.nonApprovedCount == 0){
		        // For example, with nonApprovedCount 2, row 0 shows the review header and row 2
		        // shows the posted header; with 0, row 0 matches this branch and shows the posted
		        // header.
		        holder.sectionLayout.setVisibility(View.VISIBLE);
		        holder.sectionTitle.setText(context.getString(R.string.postedSection));
	        }
			//First song awaiting review starts the review section
            else if(position == 0 && MyLyricsActivity.nonApprovedCount > 0){
		        holder.sectionLayout.setVisibility(View.VISIBLE);
		        holder.sectionTitle.setText(context.getString(R.string.reviewSection));
	        }
            else{
		        holder.sectionLayout.setVisibility(View.GONE);
	        }

            row.setOnClickListener(new CustomClickListener(holder) {

                @Override
                public void doClick() {
                    Intent intent = new Intent(context, SongActivity.class);

                    if (mDb.isFavorite(link)) {
                        intent.putExtra("id", mDb.getFavoriteId(link));
                    }
                    Bundle parameters = new Bundle();
                    parameters.putString(Parameter.artist.name(), artist);
                    parameters.putString(Parameter.song_title.name(), song_title);
                    parameters.putString(Parameter.origin.name(), all_items_type.get(position));
                    parameters.putString(Parameter.song_link.name(), link);
                    Analytics.logEvent(getContext(), Event.song_open, parameters);

                    intent.putExtra("artist",artist);
                    intent.putExtra("title",song_title);
                    intent.putExtra("link", link);
                    // These rows have no submitted field, so "1" is always sent for them.
                    intent.putExtra("submitted", "1");
                    intent.putExtra("approved", approved);

                    // A user song enters history only once approved is anything other than "0".
                    if(historySave && !approved.equals("0"))
                        mDb.addSongHistory(artist, song_title, link, "1", approved);

                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    Lyrix.showAds();
                }


            });
        }
		
		// Favourite rows use their own layout with the id first, and they are what the filter
		// produces.
		if(all_items_type.get(position).equals("song_fav"))
        {
            List<String> song = songs.get(position - (albums.size()+artists.size()));
            final String id = song.get(0);
            final String song_title = song.get(1);
            final String artist = song.get(2);
            final String link = song.get(3);
            final String submitted = song.get(4);
            final String approved = song.get(5);
            String song_title_final = "<font color='#ed145b'>" + artist.toUpperCase() + "</font>" + " - " + song_title.toUpperCase();
            holder.txtTitle.setText(Html.fromHtml(song_title_final), TextView.BufferType.SPANNABLE);
            holder.itemIcon.setBackgroundText("\uf001");
            holder.iconContainer.setBackgroundResource(R.drawable.song_icon_square);


            if (position - (albums.size() + artists.size()) == 0 && hasSection) {
                holder.sectionLayout.setVisibility(View.VISIBLE);
                holder.sectionTitle.setText(context.getString(R.string.songsTitle));
            } else {
                holder.sectionLayout.setVisibility(View.GONE);
            }

            row.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    String[] options = new String[2];
                    options[0] = context.getString(R.string.goArtist);
                    options[1] = context.getString(R.string.removeDownloaded);
                    builder.setItems(options, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case 0:
                                    // This branch opens the artist screen before logging the
                                    // event, the reverse of the other artist jumps.
                                    Intent intent = new Intent(context, ArtistActivity.class);
                                    intent.putExtra("artist", artist);
                                    intent.putExtra("link", Utils.getArtistFromLink(artist, link));
                                    context.startActivity(intent);
                                    ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                                    Bundle parameters = new Bundle();
                                    parameters.putString(Parameter.artist.name(), artist);
                                    parameters.putString(Parameter.link.name(), Utils.getArtistFromLink(artist, link));
                                    parameters.putString(Parameter.origin.name(), all_items_type.get(position));
                                    Analytics.logEvent(getContext(), Event.artist_open, parameters);
                                    break;
                                case 1:
                                    // Deleting uses the favourite's id from index 0, then rebuilds
                                    // the pager the same way as history removal, but selects page
                                    // 1.
                                    mDb.deleteFavorite(id);
                                    HistoryFragment.pager.setAdapter(null);
                                    HistoryFragment.pager.setAdapter(HistoryFragment.adapter);
                                    HistoryFragment.pager.setCurrentItem(1);
                                    Analytics.logEvent(getContext(), Event.favorite_remove);
                                    break;
                            }
                        }
                    });
                    builder.show();
                    return true;
                }
            });

            row.setOnClickListener(new CustomClickListener(holder) {

                @Override
                public void doClick() {
                    Intent intent = new Intent(context, SongActivity.class);
                    intent.putExtra("artist", artist);
                    intent.putExtra("title", song_title);
                    intent.putExtra("link", link);
                    // The favourite id is always passed, unlike the other song rows, which add it
                    // only after an isFavorite lookup.
                    intent.putExtra("id", id);
                    intent.putExtra("submitted", submitted);
                    intent.putExtra("approved", approved);

                    Bundle parameters = new Bundle();
                    parameters.putString(Parameter.artist.name(), artist);
                    parameters.putString(Parameter.song_title.name(), song_title);
                    parameters.putString(Parameter.origin.name(), all_items_type.get(position));
                    parameters.putString(Parameter.song_link.name(), link);
                    Analytics.logEvent(getContext(), Event.song_open, parameters);

                    //Log the lyric in history if the setting is on
                    if(historySave)
                        mDb.addSongHistory(artist, song_title, link, submitted, approved);

                    context.startActivity(intent);
                    ((Activity) context).overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                    Lyrix.showAds();
                }


            });
        }

		// Every branch sets up the same recycled row, so a type string that matches no branch
		// returns the row with whatever text and listeners it last had.
		return row;
	}

    @Override
    public Filter getFilter() {
        // Each call returns the single ItemFilter built with the adapter.
        return mFilter;
    }

    private class ItemFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {

            // The query is lowercased, and so is each field below, which makes the match
            // case-insensitive; an empty query is contained in every string and keeps every row.
            String filterString = constraint.toString().toLowerCase();

			FilterResults results = new FilterResults();

			// Filtering always starts from songs_orig, so typing then deleting characters widens
			// the results back out instead of narrowing an already filtered list.
			final List<List<String>> list = songs_orig;

			int count = list.size();
			final ArrayList<List<String>> nlist = new ArrayList<List<String>>(count);

            String artistText ="" ;
            String titleText ="";

			List<String> filterableList;

            // Filter runs this loop off the UI thread, so it only reads the lists and builds a new
            // one without touching adapter state.
            for (int i = 0; i<count ; i++){
                filterableList = list.get(i);
                // In the favourite layout, index 2 is the artist and index 1 is the title.
                artistText = filterableList.get(2);
                titleText = filterableList.get(1);

                artistText = artistText.toLowerCase();
                titleText = titleText.toLowerCase();

                // A substring of either field is enough; for example, "lo" keeps a favourite
                // titled "Hello" by any artist.
                if (artistText.contains(filterString) || titleText.contains(filterString)) {
                    nlist.add(filterableList);
                }
            }


			// Matching rows keep their original order, and the results list shares the same inner
			// lists rather than copies.
			results.values = nlist;
			results.count = nlist.size();

			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
            // publishResults runs on the UI thread with the list built in performFiltering.
            ArrayList<List<String>> temp = (ArrayList<List<String>>)results.values;
            // Both lists change here, on the UI thread, so they keep the same length for each redraw.
            songs = temp;
            // all_items_type is the superclass's backing list, so rewriting it in place changes
            // the row count that getView is asked for.
            all_items_type.clear();
            // Every filtered row becomes "song_fav", so getView reads it with the favourite field
            // layout.
            for (int i = 0; i < temp.size(); i++) all_items_type.add("song_fav");
            notifyDataSetChanged();
		}

	} 

	static class ResultHolder {
        View iconContainer;
        BadgeView itemIcon;
        TextView txtTitle;
		LinearLayout sectionLayout;
		TextView sectionTitle;
        TextView songRank;
        String artistName;
        String link;
        String albumTitle;
        String albumLink;
    }

    /**
     * Wraps a row click so the icon pulses first and the subclass's doClick runs partway through;
     * the holder gives it the icon view to animate.
     */
    private abstract class CustomClickListener implements OnClickListener {

        ResultHolder holder;

        private  CustomClickListener(ResultHolder holder){
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            // Scales the icon from 1.0 to 1.1 around its own centre.
            ScaleAnimation anim = new ScaleAnimation(1f, 1.1f, 1f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setInterpolator(new LinearInterpolator());
            anim.setDuration(100);
            // One reversed repeat makes a 100 ms grow followed by a 100 ms shrink back to normal
            // size.
            anim.setRepeatCount(1);
            anim.setRepeatMode(Animation.REVERSE);

            anim.setAnimationListener(new AnimationListener() {
                public void onAnimationStart(Animation animation) {

                }

                public void onAnimationRepeat(Animation animation) {
                    // The action fires when the animation turns around, about 100 ms after the
                    // tap, while the icon is at full size; the shrink back plays alongside the
                    // newly opened screen.
                    doClick();
                }
                public void onAnimationEnd(Animation animation) {

                }
            });

            //Start animating the image
            holder.itemIcon.startAnimation(anim);
        }

        /**
         * Subclasses put the row's real tap action here; it runs once per tap, from the animation
         * listener.
         */
        public abstract void doClick();
    }
	
}
