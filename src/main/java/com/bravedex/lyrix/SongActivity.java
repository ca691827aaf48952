/*
 * Shows the lyrics of one song. onCreate reads the song's title, artist, link or favorite id and
 * its submitted and approved flags from the launching intent, animates the header and starts a
 * SongAsync task. That task either requests the lyrics from a server path built from the link or,
 * when given a favorite id, reads them from the local DBHelper and finishes at once inside
 * onPreExecute. Its onPostExecute fills the lyrics view and wires the share, profile and favorite
 * buttons. Toggling the favorite saves or deletes the local copy, then starts a silent SongAsync
 * that rewires the button for the new state.
 */
package com.bravedex.lyrix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.safety.Whitelist;

/**
 * SongActivity goal is to display lyrics of the song.
 */
public class SongActivity extends AppLyrixActivity {

	/**
	 * Fields shared with the inner SongAsync task, which drives the views and reads title and
	 * artist directly.
	 */
	View titleLine;
	TextView headerTitle, lyricsT;
	ImageButton favoriteButton, shareBtn, backButton;
	ImageView logoLyrix;
	ScrollView scrollView;
	ProgressX progressX;
	LinearLayout songHeader, containerLinearLayout;
	String title, artist;
	View submittedByLine;
	String id, approved, submitted, link;
	DBHelper mDb;
	AdView adView;
	TextView submittedBy;
	/**
	 * Points to the most recently started instance; onDestroy of any instance resets it to null.
	 */
	public static Activity activity = null;


	/**
	 * Only ever hides the banner, and only when ads were removed and the view exists; showing it
	 * is left to the ad listener's onAdLoaded.
	 */
	public void checkAds() {
		if (Lyrix.hasRemovedAds) {
			if (adView != null) {
				adView.setVisibility(View.GONE);
			}
		}
	}

	protected void onStart() {
		super.onStart();
		activity = this;
	}

    protected void onDestroy() {
	    super.onDestroy();
	    activity = null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From Lollipop on, the window lays out under the status and navigation bars and the
		// layout's paddingTrans view is made visible; older versions only set the layout.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
			getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
			setContentView(R.layout.song);
			findViewById(R.id.paddingTrans).setVisibility(View.VISIBLE);
		} else {
			setContentView(R.layout.song);
		}

		Utils.initAnims();
		mDb = new DBHelper(getApplicationContext());
		lyricsT = findViewById(R.id.lyrics);
		headerTitle = findViewById(R.id.headerTitle);
		songHeader = findViewById(R.id.songHeader);
		progressX = findViewById(R.id.progressX);
		backButton = findViewById(R.id.btnBack);
		favoriteButton = findViewById(R.id.btnFavorite);
		shareBtn = findViewById(R.id.btnShare);
		containerLinearLayout = findViewById(R.id.containerSong);
		scrollView = findViewById(R.id.scrollView);
		submittedBy = findViewById(R.id.submittedBy);
		submittedByLine = findViewById(R.id.submittedByLine);
		titleLine = findViewById(R.id.lineView);
		logoLyrix = findViewById(R.id.logoLyrix);
		Utils.getPrefs(this);

		adView = findViewById(R.id.bannerLyrics);
		AdRequest adRequest = new AdRequest.Builder().build();
		// The banner keeps its layout visibility until an ad actually loads; the listener then
		// makes it visible.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});
		// An ad is requested only when ads are not removed, remote config exists and it enables
		// the lyrics banner, so a missing config means no request.
		if (!Lyrix.hasRemovedAds && Lyrix.firebaseRemoteConfig != null
				&& Lyrix.firebaseRemoteConfig.getBoolean(Lyrix.BANNER_LYRICS_ENABLED)) {
			adView.loadAd(adRequest);
		}
		// The remove-ads modal appears only when the shared ads counter is exactly 3 or 7, and
		// never for users who removed ads.
		if (Lyrix.adsCount == 3 || Lyrix.adsCount == 7) {
			if (!Lyrix.hasRemovedAds) {
				Analytics.logEvent(getApplicationContext(), Analytics.Event.show_ads_modal);
				RemoveAdsModal adsModal = new RemoveAdsModal();
				adsModal.show(getSupportFragmentManager(), "remove_ads_modal");
			}
		}
		// A 1000 ms countdown ticking every 300 ms, where each tick and the finish re-evaluate the
		// background tint through checkScroll.
		CountDownTimer timer = new CountDownTimer(1000, 300) {
			@Override
			public void onTick(long l) {
				checkScroll();
			}

			@Override
			public void onFinish() {
				checkScroll();
			}
		};

		if (Lyrix.firebaseRemoteConfig != null) Utils.setLogoStyle(logoLyrix, Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE));
		Utils.setFavoriteIcon(favoriteButton, false, Lyrix.firebaseRemoteConfig);
		//Setting Font Everywhere
		Utils.setFont(getApplicationContext(), headerTitle);
		Utils.setFont(getApplicationContext(), this.lyricsT);
		Utils.setFont(getApplicationContext(), this.submittedBy);
		headerTitle.setSelected(true);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		// Header controls start invisible, and the shared Utils animations then play on them.
		logoLyrix.setVisibility(View.INVISIBLE);
		backButton.setVisibility(View.INVISIBLE);
		favoriteButton.setVisibility(View.INVISIBLE);
		headerTitle.setVisibility(View.INVISIBLE);
		songHeader.setVisibility(View.INVISIBLE);
		logoLyrix.startAnimation(Utils.logoBarAnimation);
		backButton.startAnimation(Utils.iconsBarAnimation);
		favoriteButton.startAnimation(Utils.iconsBarAnimation);
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// An id extra means the song is a saved favorite; without it the lyrics are
				// fetched by link.
				if (bundle.containsKey("id")) {
					this.id = bundle.getString("id");
				}
				this.submitted = bundle.getString("submitted");
				this.approved = bundle.getString("approved");
				this.link = bundle.getString("link");
				this.title = bundle.getString("title");
				this.artist = bundle.getString("artist");
				// Requires the artist and title extras, since both are upper-cased; e.g. artist
				// "Abba" and title "Sos" show a bold ABBA followed by - SOS.
				String htmlText = "<b>" + this.artist.toUpperCase() + "</b> - " + this.title.toUpperCase();
				headerTitle.setText(Html.fromHtml(htmlText));
				songHeader.startAnimation(Utils.headerBarAnimation);
				headerTitle.startAnimation(Utils.titleBarAnimation);
				// Each SongAsync constructor starts the task itself, so no reference is kept.
				if (this.id == null) {
					new SongAsync(this.link, this.submitted, this.approved);
				} else {
					new SongAsync(this.id, this.submitted, this.approved, true);
				}
			}
		} else {
			// Reached only when there is no intent: the header is removed and the error text is
			// shown instead of lyrics.
			songHeader.setVisibility(View.GONE);
			lyricsT.setText(R.string.errorText);
		}
	}

	/**
	 * Picks a translucent black container background whose alpha grows with the vertical scroll
	 * offset: above 100 the darkest, above 80 and above 40 lighter ones, below 40 transparent. An
	 * offset of exactly 100 or exactly 40 matches no branch and keeps the previous color.
	 */
	void checkScroll() {
		int scrollY = scrollView.getScrollY();
		if (scrollY > 100) {
			containerLinearLayout.setBackgroundColor(Color.parseColor("#0d000000"));
		} else if (scrollY < 100) {
			if (scrollY > 80) {
				containerLinearLayout.setBackgroundColor(Color.parseColor("#0b000000"));
			} else if (scrollY > 40) {
				containerLinearLayout.setBackgroundColor(Color.parseColor("#05000000"));
			} else if (scrollY < 40) {
				containerLinearLayout.setBackgroundColor(Color.TRANSPARENT);
			}
		}
	}

	/**
	 * Loads the lyrics for the enclosing activity and drives its views. Callers pick a
	 * constructor; each one calls execute itself.
	 */
	public class SongAsync extends JSONRequest {

		/**
		 * The task's own id, link, submitted, approved, html and mDb shadow the activity's fields
		 * of the same names, so the click handlers below read the task's copies, while title and
		 * artist come from the activity.
		 */
		String id, submitted, approved, link, html, lyrics, userSub, idLyrics, idUser;
		boolean isFavorite;
		DBHelper mDb;
		SharedPreferences prefs;
		Random rand;
		boolean isSubmitted = false;
		/**
		 * False for the silent constructors, which skip the progress display and the lyrics text
		 * update, so a favorite toggle only refreshes the buttons.
		 */
		boolean animateStuff = true;


		//Regular
		private SongAsync(String link, String submitted, String approved) {
			this.link = link;
			this.submitted = submitted;
			this.approved = approved;
			this.isFavorite = false;
			// A submitted value of "1" selects the lyrics_l path and any other value the lyrics
			// path, with the link appended; e.g. link "abc" with submitted "1" requests
			// "/get/lyrics_l/abc".
			if (submitted.equals("1")) {
				execute("/get/lyrics_l/" + this.link);
				this.isSubmitted = true;
			} else {
				execute("/get/lyrics/" + this.link);
				this.isSubmitted = false;
			}
		}

		//Favorites
		private SongAsync(String id, String submitted, String approved, boolean discard) {
			// isFavorite true makes onPreExecute take the lyrics and link from the database
			// instead of the server.
			this.isFavorite = true;
			this.id = id;
			this.submitted = submitted;
			this.approved = approved;
			execute(); //Lyrics are read from the local database
		}

		//Silent Favorites - Do not animate Stuff
		private SongAsync(String id, String submitted, String approved, boolean silent, boolean discard) {
			// The boolean parameters are never read; they only give this silent favorites variant
			// its own signature.
			this.animateStuff = false;
			this.isFavorite = true;
			this.id = id;
			this.submitted = submitted;
			this.approved = approved;
			execute(); //Lyrics are read from the local database
		}

		//Silent
		private SongAsync(boolean silent, String link, String submitted, String approved) {
			this.animateStuff = false;
			this.link = link;
			this.submitted = submitted;
			this.approved = approved;
			this.isFavorite = false;
			if (submitted.equals("1")) {
				execute("/get/lyrics_l/" + this.link);
				this.isSubmitted = true;
			} else {
				execute("/get/lyrics/" + this.link);
				this.isSubmitted = false;
			}
		}

		@Override
		protected void onPreExecute() {
			this.rand = new Random();
			this.mDb = new DBHelper(getApplicationContext());
			this.lyrics = getString(R.string.errorText);
			this.prefs = Utils.getPrefs(getApplicationContext());
			//Start Progression
			if (this.animateStuff) {
				titleLine.setVisibility(View.INVISIBLE);
				lyricsT.setVisibility(View.INVISIBLE);
				progressX.showAndStartProgress();
				lyricsT.setVisibility(View.INVISIBLE);
			}
			favoriteButton.setEnabled(false);
			// For favorites the lyrics and link come from the database here. The task is
			// cancelled, status is forced to SUCCESS and onPostExecute is called directly, so the
			// rest of the flow runs as for a successful download.
			if (this.isFavorite) {
				this.html = this.mDb.getLyrics(id);
				this.link = this.mDb.getLinkFavorite(this.id);
				this.lyrics = html;
				favoriteButton.setEnabled(false);
				//Finish as SuccessCalls
				this.cancel(true);
				this.status = JSONRequest.Status.SUCCESS; //Manually set status
				onPostExecute(null);
			}
		}

		@Override
		public void raiseError(String error) {
			// Marking the task FAILED makes onPostExecute leave the favorite button hidden and
			// disabled; the error is also shown as a toast.
			this.status = JSONRequest.Status.FAILED;
			Utils.showMessage(SongActivity.this, error, true,Utils.LyrixToast.ERROR);
		}

		@Override
		public void doWithJSON(JSONObject json) throws JSONException {
			// Only for downloaded songs. It records whether the link is already a local favorite,
			// which sends onPostExecute to the remove branch. Line breaks become <br> so
			// Html.fromHtml keeps them, e.g. "a\r\nb\nc" becomes "a<br>b<br>c"; \r\n is replaced
			// first so it never leaves a stray \r. A missing key throws JSONException.
			if (!this.isFavorite) {
				this.isFavorite = this.mDb.isFavorite(this.link);
				this.html = json.getString("lyrics").replace("\r\n", "<br>").replace("\n", "<br>");
				this.lyrics = this.html;
				this.userSub = json.getString("username");
				this.idLyrics = json.getString("id");
				this.idUser = json.getString("user");
			}
		}

		@Override
		protected void onPostExecute(Void params) {
			// JSONRequest's own onPostExecute runs only when isFavorite is false at this point;
			// the favorites path arrives here straight from onPreExecute.
			if (!this.isFavorite) super.onPostExecute(params);
			int fontSizePercent = this.prefs.getInt("fontSize", 0);
			if (fontSizePercent != 0) {
				// fontSize is a percentage added to 18 sp. For example, a value of 50 gives 18 + 9 = 27 sp.
				// A value of 0 leaves the layout's size.
				lyricsT.setTextSize(18 + (fontSizePercent * 18) / 100.0f);
			}
			if (this.animateStuff) {
				progressX.dismissProgress();
				titleLine.startAnimation(Utils.lineContentAnimation);
				// Square brackets become big bold HTML, so a marker such as "[Chorus]" renders as
				// larger bold Chorus.
				lyricsT.setText(Html.fromHtml(this.lyrics.replace("[", "<big><b>").replace("]", "</b></big>")));
				lyricsT.setVisibility(View.INVISIBLE);
				lyricsT.startAnimation(Utils.contentPageAnimation);
			}
			// Hidden by default; only the SUCCESS branch shows it again.
			favoriteButton.setVisibility(View.GONE);
			if (this.status == JSONRequest.Status.SUCCESS) {
				favoriteButton.setVisibility(View.VISIBLE);
				// The share button appears only when remote config exists and enables it; its
				// listener is set either way.
				if (Lyrix.firebaseRemoteConfig != null && Lyrix.firebaseRemoteConfig.getBoolean(Lyrix.SHARE_LYRICS_BTN_ENABLED)) shareBtn.setVisibility(View.VISIBLE);
				shareBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Analytics.logEvent(getApplicationContext(), Analytics.Event.song_share);
						Intent sendIntent = new Intent();
						sendIntent.setAction(Intent.ACTION_SEND);
						sendIntent.putExtra(Intent.EXTRA_TEXT, "Check out these lyrics… " + title + " by " + artist + "\nhttps://lyrix.example/song/" + link);
						sendIntent.setType("text/plain");
						startActivity(Intent.createChooser(sendIntent, null));
					}
				});
				// Songs that are not favorites show the submitter, count a view and offer adding;
				// the else branch offers removal.
				if (!this.isFavorite) {
					submittedBy.setVisibility(View.VISIBLE);
					submittedByLine.setVisibility(View.VISIBLE);
					submittedBy.setText(Html.fromHtml(getString(R.string.submittedBy, userSub)));
					submittedBy.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString(Analytics.Parameter.user_id.name(), idUser);
							bundle.putString(Analytics.Parameter.origin.name(), "song");
							Analytics.logEvent(getApplicationContext(), Analytics.Event.visit_profile, bundle);
							Intent intent = new Intent(getApplicationContext(), UserProfileActivity.class);
							intent.putExtra("idUser", idUser);
							startActivity(intent);
						}
					});
					// The profile link is removed when the user has no access token or is the
					// submitter.
					if (!Utils.hasAccessToken(getApplicationContext())
							|| Utils.getUserID(getApplicationContext()).equals(idUser)) {
						submittedBy.setOnClickListener(null);
					}
					//Save Lyrics Stats
					Bundle data = new Bundle();
					data.putString("idLyrics", idLyrics);
					Utils.doMiscBackground(getApplicationContext(), data, MiscBackground.ADD_LYRIC_VIEW);
					Utils.setFavoriteIcon(favoriteButton, false, Lyrix.firebaseRemoteConfig);
					favoriteButton.setEnabled(true);
					favoriteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putBoolean(Analytics.Parameter.enabled.name(), true);
							bundle.putString(Analytics.Parameter.artist.name(), artist);
							bundle.putString(Analytics.Parameter.song_title.name(), title);
							bundle.putString(Analytics.Parameter.song_link.name(), link);
							Analytics.logEvent(getApplicationContext(), Analytics.Event.song_favorite, bundle);
							// Stores the downloaded HTML with the song, so the favorites path can
							// show it later without a request.
							mDb.addFavorite(artist, title, link, html, submitted, approved);
							Utils.showMessage(SongActivity.this, getString(R.string.addDownloadedToast), false,Utils.LyrixToast.SUCCESS);
							favoriteButton.setEnabled(false);
							// The new row's id is looked up by link and passed to a silent
							// favorites task, whose onPostExecute rewires this button for removal.
							String id = mDb.getFavoriteId(link);
							// The shared Utils animation gets a new listener on each click, and
							// the icon swaps when the animation repeats.
							ScaleAnimation anim = Utils.favoriteBtnAnimation;
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {
									Utils.setFavoriteIcon(favoriteButton, true, Lyrix.firebaseRemoteConfig);
								}
							});
							favoriteButton.startAnimation(anim);
							new SongActivity.SongAsync(id, submitted, approved, true, true);
							Lyrix.showAds();
						}
					});
				} else {
					favoriteButton.setEnabled(true);
					Utils.setFavoriteIcon(favoriteButton, true, Lyrix.firebaseRemoteConfig);
					favoriteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putBoolean(Analytics.Parameter.enabled.name(), false);
							bundle.putString(Analytics.Parameter.artist.name(), artist);
							bundle.putString(Analytics.Parameter.song_title.name(), title);
							bundle.putString(Analytics.Parameter.song_link.name(), link);
							Analytics.logEvent(getApplicationContext(), Analytics.Event.song_favorite, bundle);
							// Fills the task's id field from the link before deleting that row.
							id = mDb.getFavoriteId(link);
							mDb.deleteFavorite(id);
							Utils.showMessage(SongActivity.this, getString(R.string.rmvDownloadedToast), false,Utils.LyrixToast.INFO);
							ScaleAnimation anim = Utils.favoriteBtnAnimation;
							anim.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {}
								@Override
								public void onAnimationEnd(Animation animation) {}
								@Override
								public void onAnimationRepeat(Animation animation) {
									Utils.setFavoriteIcon(favoriteButton, false, Lyrix.firebaseRemoteConfig);
								}
							});
							favoriteButton.startAnimation(anim);
							// A silent network task reloads the song by link; since the row is
							// gone, doWithJSON finds it is not a favorite and the button returns
							// to the add state.
							new SongActivity.SongAsync(true, link, submitted, approved);
							Lyrix.showAds();
						}
					});
				}
				// Submitted lyrics not yet approved ("1" and "0") never show the favorite button,
				// overriding the visibility set above.
				if (submitted.equals("1") && approved.equals("0")) {
					favoriteButton.setVisibility(View.GONE);
				}
			} else {
				// On failure the button shows the not-favorite icon and stays disabled.
				Utils.setFavoriteIcon(favoriteButton, false, Lyrix.firebaseRemoteConfig);
				favoriteButton.setEnabled(false);
			}
		}

		/**
		 * Parses the text as HTML, turns each literal backslash followed by n into a newline, and
		 * strips every tag through an empty whitelist; pretty printing is off so line breaks are
		 * not reformatted.
		 */
		public String ShowFormattedLyrics(String lyrics) {
			Document doc = Jsoup.parse(lyrics); //Get Normal Lyrics
			doc.outputSettings(new Document.OutputSettings().prettyPrint(false));
			lyrics = Jsoup.clean(doc.html().replaceAll("\\\\n", "\n"), "", Whitelist.none(), new Document.OutputSettings().prettyPrint(false));
			return lyrics;
		}
	}
}
