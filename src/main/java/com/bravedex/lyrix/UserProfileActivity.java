/*
 * Shows another user's profile. It reads the user id from the launching intent, fetches the
 * profile with a JSON request, fills in counters and badges and animates them in. Once the stats
 * finish fading in, it loads that user's latest contributions into a list. Follow and unfollow
 * requests switch the button's look before they are sent and switch it back if they fail. A report
 * button posts a report about the user. Both badges share one tooltip view and its hide timer.
 */
package com.bravedex.lyrix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppLyrixActivity {

	TextView username;
	ImageView profilePic;
	BadgeView verifiedB, scoreB;
	Button followBtn;

	View mainView;

	TextView contributions, followers, lyricViews;
	TextView tooltip;
	/**
	 * True while the shared tooltip is showing. Both toggleTooltip and the timer's finish callback
	 * write to it.
	 */
	boolean isTooltipVis;

	ImageLoader imgLoader;
	TextView titleText;
	ListView contribList;
	ProgressX progressX, progressList;
	View emptyContrib, latestContrib, numbersContainer, badgesContainer, contributionsContainer, followersContainer,
			lyricsViewsContainer;
	ImageButton btnFlag, btnBack;
	AdView adView;

	/**
	 * Hides the tooltip 2200 ms after it is started. The 800 ms tick does nothing.
	 */
	CountDownTimer timerTooltip = new CountDownTimer(2200, 800) {
		@Override
		public void onTick(long l) {

		}

		@Override
		public void onFinish() {
			isTooltipVis = false;
			tooltip.setVisibility(View.GONE);
		}
	};

	/**
	 * If a tooltip is already showing, it is hidden and the timer cancelled, then the call repeats
	 * once. That second pass sees the flag false, so it shows the new text and restarts the 2.2 s
	 * countdown. A second badge tap therefore replaces the text instead of toggling the tooltip
	 * off.
	 */
	public void toggleTooltip(String tooltip){
		if(isTooltipVis){
			this.tooltip.setVisibility(View.GONE);
			isTooltipVis = false;
		    timerTooltip.cancel();
			toggleTooltip(tooltip);
		}
		else {
			this.tooltip.setText(tooltip);
			this.tooltip.setVisibility(View.VISIBLE);
			isTooltipVis = true;
			timerTooltip.start();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile);
		// From Lollipop on, the content is laid out behind the status and navigation bars. The
		// paddingTrans view is shown, the navigation bar is transparent and the status bar takes
		// the translucent action-bar color.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			findViewById(R.id.paddingTrans).setVisibility(View.VISIBLE);
			getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
			getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
		}

		mainView = findViewById(R.id.mainView);
		contribList = (ListView) findViewById(R.id.listContributions);

		profilePic = (ImageView) findViewById(R.id.profilePic);
		progressX = (ProgressX) findViewById(R.id.progressX);
		progressList = (ProgressX) findViewById(R.id.progressList);
		verifiedB = (BadgeView) findViewById(R.id.verifiedBadge);
		scoreB = (BadgeView) findViewById(R.id.scoreBadge);
		username = (TextView) findViewById(R.id.usernameP);
        titleText = (TextView) findViewById(R.id.titleText);
		contributions = (TextView) findViewById(R.id.lyricsAdded);
		followers = (TextView) findViewById(R.id.followers);
		lyricViews = (TextView) findViewById(R.id.lyricsViews);
		imgLoader = ImageLoader.getInstance();
		followBtn = (Button) findViewById(R.id.followBtn);
        btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnFlag = (ImageButton) findViewById(R.id.btnFlag);
		tooltip = (TextView) findViewById(R.id.badgeTooltip);
		adView = findViewById(R.id.bannerProfile);
		numbersContainer = findViewById(R.id.numbersContainer);
		badgesContainer = findViewById(R.id.badgesContainer);
		contributionsContainer = findViewById(R.id.lyricsAddedContainer);
		followersContainer = findViewById(R.id.followersContainer);
		lyricsViewsContainer = findViewById(R.id.lyricsViewsContainer);
		latestContrib = findViewById(R.id.latestContrib);
		emptyContrib = findViewById(R.id.emptyContrib);

		// Sets the text, color and image of the placeholder that GetContributions shows when the
		// user has no contributions.
		TextView emptyText = (TextView) emptyContrib.findViewById(R.id.emptyText);
		emptyText.setText(getString(R.string.noContributions));
		emptyText.setTextColor(Color.parseColor("#c8c8c8"));
		ImageView emptyImg = (ImageView) emptyContrib.findViewById(R.id.emptyImg);
		emptyImg.setImageResource(R.drawable.ic_mylyrix_empty);

		Utils.getPrefs(this);

		AdRequest adRequest = new AdRequest.Builder()
				.build();

		// The banner becomes visible only once an ad has actually loaded.
		adView.setAdListener(new AdListener(){
			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
				adView.setVisibility(View.VISIBLE);
			}
		});

		// An ad is requested only when the user hasn't removed ads, remote config is available and
		// its profile-banner flag is on.
		if(!Lyrix.hasRemovedAds && Lyrix.firebaseRemoteConfig != null){
			if(Lyrix.firebaseRemoteConfig.getBoolean(Lyrix.BANNER_PROFILE_ENABLED))
				adView.loadAd(adRequest);
		}

		verifiedB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleTooltip("Verified User");
				Bundle bundle = new Bundle();
				bundle.putString(Analytics.Parameter.name.name(), "Verified");
				bundle.putString(Analytics.Parameter.user_id.name(), Utils.getUserID(getApplicationContext()));
				Analytics.logEvent(getApplicationContext(), Analytics.Event.profile_badge_click, bundle);
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// These views start hidden and are brought in by animation. btnFlag is animated later by
		// GetInfo, and only when the profile hasn't already been reported.
		titleText.setVisibility(View.INVISIBLE);
		btnBack.setVisibility(View.INVISIBLE);
		btnFlag.setVisibility(View.INVISIBLE);
		latestContrib.setVisibility(View.INVISIBLE);

		titleText.startAnimation(Utils.logoBarAnimation);
		btnBack.startAnimation(Utils.iconsBarAnimation);

		final Intent i = getIntent();
		// Without an idUser extra, no profile is fetched and the report button gets no listener.
		if(i != null && i.hasExtra("idUser")){
			btnFlag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					Bundle bundle = new Bundle();
					bundle.putString(Analytics.Parameter.id.name(), i.getExtras().getString("idUser"));
					bundle.putString(Analytics.Parameter.user_id.name(), Utils.getUserID(getApplicationContext()));
					Analytics.logEvent(getApplicationContext(), Analytics.Event.profile_report, bundle);

					new AddReport(i.getExtras().getString("idUser")).execute("/add/report");

				}
			});
			new GetInfo().execute("/get/user_info/" + i.getExtras().getString("idUser"));
		}

	}

	/**
	 * Loads the profile. doWithJSON copies the response fields into these members, and
	 * onPostExecute reads them to fill the screen. A missing key makes getString throw
	 * JSONException.
	 */
	public class GetInfo extends JSONRequest {
		String _id, _username, _email, _points, _lyrics_added, _lyrics_viewed, _followers, _profile_link,
			_verified, _is_reported, _is_followed;
		JSONObject _score_layout;

		private GetInfo() {
			super(getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressX.showAndStartProgress();
		}

		@Override
		public void raiseError(String error) {
			// Marking the request FAILED makes onPostExecute skip the whole UI fill.
			status = Status.FAILED;
            Utils.showMessage(UserProfileActivity.this, error, true, Utils.LyrixToast.ERROR);
		}

		@Override
		public void doWithJSON(JSONObject jsonObject) throws JSONException {
			_id = jsonObject.getString("id");
			_username = jsonObject.getString("username");
			_email = jsonObject.getString("email");
			_points = jsonObject.getString("score");
			_lyrics_added = jsonObject.getString("lyrics_added");
			_lyrics_viewed = jsonObject.getString("lyrics_views");
			_followers = jsonObject.getString("followers");
			_profile_link = jsonObject.getString("profile_pic");
			_verified = jsonObject.getString("verified");
			_score_layout = jsonObject.getJSONObject("score_layout");
			_is_reported = jsonObject.getString("is_reported");
			_is_followed = jsonObject.getString("is_followed");

		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressX.dismissProgress();
			if(status == Status.SUCCESS)
			{
				// The report button is animated in only when is_reported is not "1". A user
				// already reported doesn't get the button brought in.
				if(!_is_reported.equals("1"))
					btnFlag.startAnimation(Utils.iconsBarAnimation);
				username.setText(_username);
				// The counts arrive as strings and are parsed as long before formatting. A
				// non-numeric value would throw NumberFormatException here.
				contributions.setText(Utils.getFormattedNumber(Long.parseLong(_lyrics_added)));
				lyricViews.setText(Utils.getFormattedNumber(Long.parseLong(_lyrics_viewed)));
				followers.setText(Utils.getFormattedNumber(Long.parseLong(_followers)));
				if(_verified.equals("1"))
					verifiedB.setVisibility(View.VISIBLE);
				else verifiedB.setVisibility(View.GONE);
				// The follow state sets both the button's look and which request a tap sends. An
				// already-followed user gets an unfollow click, and anyone else gets a follow
				// click.
				if(_is_followed.equals("1")){
					toggleisFollowing(true);
					setFollowClick(_id, false);
				}
				else{
					toggleisFollowing(false);
					setFollowClick(_id, true);
				}
				imgLoader.displayImage(_profile_link, profilePic);
				// The badge is made visible before its text, sizes and colors are set from
				// score_layout. If any key is missing, the catch hides it again, so a partial
				// layout never stays on screen.
				try {
					scoreB.setVisibility(View.VISIBLE);
					scoreB.setForegroundText(_score_layout.getString("ft"));
					scoreB.setBackgroundText(_score_layout.getString("bt"));
					scoreB.setForegroundSize(Float.parseFloat(_score_layout.getString("fs")));
					scoreB.setBackgroundSize(Float.parseFloat(_score_layout.getString("bs")));
					scoreB.setForegroundColor(_score_layout.getString("fc"));
					scoreB.setBackgroundColor(_score_layout.getString("bc"));
					scoreB.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							try {
								// The tooltip text comes from the "d" key, which is also the name
								// logged to analytics.
								toggleTooltip(_score_layout.getString("d"));
								Bundle bundle = new Bundle();
								bundle.putString(Analytics.Parameter.id.name(), _id);
								bundle.putString(Analytics.Parameter.name.name(), _score_layout.getString("d"));
								bundle.putString(Analytics.Parameter.user_id.name(), Utils.getUserID(getApplicationContext()));
								Analytics.logEvent(getApplicationContext(), Analytics.Event.profile_badge_click, bundle);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				} catch (JSONException e) {
					scoreB.setVisibility(View.GONE);
				}
				// These views are hidden so they appear only through the animations below, which
				// use fillBefore and fillAfter to hold the start and end frames.
				contributionsContainer.setVisibility(View.INVISIBLE);
				followersContainer.setVisibility(View.INVISIBLE);
				lyricsViewsContainer.setVisibility(View.INVISIBLE);
				badgesContainer.setVisibility(View.INVISIBLE);
				username.setVisibility(View.INVISIBLE);


				// The picture grows from zero to full size about its own center while fading in,
				// over 600 ms.
				ScaleAnimation scaleAnimation = new ScaleAnimation(0f, 1f, 0f,
						1f, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				AlphaAnimation fadeInAnimationProfile = new AlphaAnimation(0f, 1f);
				// Badges slide in from 15 px to the right and the username from 15 px to the left,
				// each while fading in.
				TranslateAnimation animateUserBadgesRight = new TranslateAnimation(15, 0, 0, 0);
				TranslateAnimation animateUsernameLeft = new TranslateAnimation(-15, 0, 0, 0);

				AnimationSet animation = new AnimationSet(true);
				animation.setInterpolator(new LinearOutSlowInInterpolator());
				animation.setDuration(600);
				animation.setFillBefore(true);
				animation.setFillAfter(true);
				animation.addAnimation(fadeInAnimationProfile);
				animation.addAnimation(scaleAnimation);

				AnimationSet animationUserBadges = new AnimationSet(true);
				animationUserBadges.setDuration(600);
				animationUserBadges.setFillAfter(true);
				animationUserBadges.setFillBefore(true);
				animationUserBadges.setInterpolator(new LinearOutSlowInInterpolator());
				animationUserBadges.addAnimation(fadeInAnimationProfile);
				animationUserBadges.addAnimation(animateUserBadgesRight);

				AnimationSet animationUsername = new AnimationSet(true);
				animationUsername.setDuration(600);
				animationUsername.setFillAfter(true);
				animationUsername.setFillBefore(true);
				animationUsername.setInterpolator(new LinearOutSlowInInterpolator());
				animationUsername.addAnimation(fadeInAnimationProfile);
				animationUsername.addAnimation(animateUsernameLeft);

				AlphaAnimation fadeInAnimationLittle = new AlphaAnimation(0f, 1f);
				fadeInAnimationLittle.setDuration(500);
				// The timing is staggered. The small fade starts at 600 / 3 = 200 ms and runs to
				// 700 ms. The container fade then starts at 200 + 500 = 700 ms and ends at 1200
				// ms, so the numbers block appears before its three stat cells.
				fadeInAnimationLittle.setStartOffset(animation.getDuration() / 3);
				fadeInAnimationLittle.setInterpolator(new FastOutLinearInInterpolator());
				fadeInAnimationLittle.setFillAfter(true);
				AlphaAnimation fadeInAnimation = new AlphaAnimation(0f, 1f);
				fadeInAnimation.setDuration(500);
				fadeInAnimation.setStartOffset(fadeInAnimationLittle.getStartOffset() + fadeInAnimationLittle.getDuration());
				fadeInAnimation.setInterpolator(new LinearOutSlowInInterpolator());
				fadeInAnimation.setFillAfter(true);

				numbersContainer.startAnimation(fadeInAnimationLittle);
				contributionsContainer.startAnimation(fadeInAnimation);
				followersContainer.startAnimation(fadeInAnimation);
				lyricsViewsContainer.startAnimation(fadeInAnimation);

				// Contributions are requested only when the container fade ends, so the list
				// starts loading after the stats have appeared.
				fadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						new GetContributions().execute("/get/user/" + _id + "/latest_contrib");
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				profilePic.startAnimation(animation);
				username.startAnimation(animationUsername);
				badgesContainer.startAnimation(animationUserBadges);
				latestContrib.startAnimation(fadeInAnimation);

			}

		}
	}

	/**
	 * Reports the user. onPreExecute opens a blocking progress dialog and builds a POST form with
	 * content_id set to the user id and type set to "user". The response body is ignored.
	 */
	public class AddReport extends JSONRequest{

		ProgressDialog progressDialog;
		String userId;

		public AddReport(String userId){
			super(getApplicationContext());
			this.userId = userId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(UserProfileActivity.this);
			progressDialog.setMessage(getString(R.string.loading));
			progressDialog.show();
			addToForm("content_id", userId);
			addToForm("type", "user");
			method = Method.POST;
		}

		@Override
		public void doWithJSON(JSONObject jsonObject) {

		}

		@Override
		public void raiseError(String error) {
			Utils.showMessage(UserProfileActivity.this, error, true, Utils.LyrixToast.ERROR);
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The dialog is dismissed whatever the outcome. The success toast appears only when
			// status is SUCCESS.
			progressDialog.dismiss();
			if(status == Status.SUCCESS){
				Utils.showMessage(UserProfileActivity.this, getString(R.string.reportUserSuccess), true, Utils.LyrixToast.INFO);
			}
		}
	}

	/**
	 * Loads the user's latest contributed songs into contribList.
	 */
	private class GetContributions extends JSONRequest {

		/**
		 * One row per song with a fixed order of title, artist, link, submitted, approved. Any
		 * missing key aborts parsing with JSONException.
		 */
		private List<List<String>> songRows = new ArrayList<>();

		private GetContributions(){
			super(getApplicationContext());
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			progressList.showAndStartProgress();
			// The list is hidden while loading and shown again only in onPostExecute.
			contribList.setVisibility(View.GONE);
		}

		@Override
		public void doWithJSON(JSONObject jsonObject) throws JSONException {

			JSONArray array = jsonObject.getJSONObject("data").getJSONArray("songs");
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = (JSONObject) array.get(i);
				List<String> list = new ArrayList<>();

				list.add(json.getString("title"));
				list.add(json.getString("artist"));
				list.add(json.getString("link"));
				list.add(json.getString("submitted"));
				list.add(json.getString("approved"));
				songRows.add(list);
			}
		}

		@Override
		public void raiseError(String error) {
			status = Status.FAILED;
			Utils.showMessage(UserProfileActivity.this, error, true, Utils.LyrixToast.ERROR);
		}

		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			progressList.dismissProgress();
			// Builds one "song_contrib" type entry per row, kept parallel to songRows. The other
			// two lists passed to the adapter are empty.
			List<String> types = new ArrayList<>();
            for(List<String> entry : songRows)
                types.add("song_contrib");
			SearchResultsAdapter adapter = new SearchResultsAdapter(UserProfileActivity.this,
					R.layout.result_item, types, songRows, new ArrayList<>(), new ArrayList<>());
			contribList.setAdapter(adapter);
			// A non-empty list is set INVISIBLE and animated in. An empty result leaves the list
			// gone and animates in the empty-state view instead.
			if(adapter.getCount() > 0){
				contribList.setVisibility(View.INVISIBLE);
				contribList.startAnimation(Utils.contentPageAnimation);
			}else{
				contribList.setVisibility(View.GONE);
				emptyContrib.setVisibility(View.VISIBLE);
				emptyContrib.startAnimation(Utils.contentPageAnimation);
			}
			Utils.setListViewHeightBasedOnChildren(contribList);
		}
	}

	/**
	 * Rebinds the follow button. When follow is true, a tap sends a follow request, and otherwise
	 * an unfollow. Each tap logs a profile_follow event whose enabled flag tells the two apart.
	 */
	public void setFollowClick(final String idUser, boolean follow){
		if(follow) {
			followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					bundle.putString(Analytics.Parameter.id.name(), idUser);
					bundle.putBoolean(Analytics.Parameter.enabled.name(), true);
					bundle.putString(Analytics.Parameter.user_id.name(), Utils.getUserID(getApplicationContext()));
					Analytics.logEvent(getApplicationContext(), Analytics.Event.profile_follow, bundle);
					// Building the request is enough to send it, because the constructor calls
					// execute.
					new ExecFollow(idUser);
				}
			});
		}
		else{
			followBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Bundle bundle = new Bundle();
					bundle.putString(Analytics.Parameter.id.name(), idUser);
					bundle.putBoolean(Analytics.Parameter.enabled.name(), false);
					bundle.putString(Analytics.Parameter.user_id.name(), Utils.getUserID(getApplicationContext()));
					Analytics.logEvent(getApplicationContext(), Analytics.Event.profile_follow, bundle);
					new ExecUnFollow(idUser);
				}
			});
		}
	}

	/**
	 * Follows targetUser. It calls execute from its own constructor, so creating it starts the
	 * request. The button switches to "following" before the result is known.
	 */
	public class ExecFollow extends JSONRequest{

		String targetUser;

		private ExecFollow(String user){
			super(getApplicationContext());
			this.targetUser = user;

			execute("/add/follow/" + targetUser);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			toggleisFollowing(true);
			// The listener is removed while the request runs, so repeated taps can't send
			// duplicate follow requests. onPostExecute always binds a new one.
			followBtn.setOnClickListener(null);
			addToForm("lyrix", "lyrix");
			method = Method.POST;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// On success the button becomes an unfollow action. On failure setOpposite restores
			// the not-following look and the follow click.
			if(status == Status.SUCCESS)
				setFollowClick(targetUser, false);
			else setOpposite();
		}

		@Override
		public void doWithJSON(JSONObject jsonObject) {
		}

		@Override
		public void raiseError(String message) {
			// Setting FAILED is what routes onPostExecute to setOpposite.
			status = Status.FAILED;
			Utils.showMessage(UserProfileActivity.this, message, true, Utils.LyrixToast.ERROR);
		}

		private void setOpposite(){
			toggleisFollowing(false);
			setFollowClick(targetUser, true);
		}
	}

	/**
	 * Mirrors ExecFollow for unfollowing. It sends a DELETE with no form fields, switches the
	 * button to "follow" first and restores the following state on failure.
	 */
	public class ExecUnFollow extends JSONRequest{

		String targetUser;

		private ExecUnFollow(String user){
			super(getApplicationContext());
			this.targetUser = user;

			execute("/remove/follow/" + targetUser);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			toggleisFollowing(false);
			// The listener stays cleared until onPostExecute rebinds it, which prevents
			// overlapping unfollow requests.
			followBtn.setOnClickListener(null);
			method = Method.DELETE;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(status == Status.SUCCESS)
				setFollowClick(targetUser, true);
			else setOpposite();
		}

		@Override
		public void doWithJSON(JSONObject jsonObject) {
		}

		@Override
		public void raiseError(String message) {
			status = Status.FAILED;
			Utils.showMessage(UserProfileActivity.this, message, true, Utils.LyrixToast.ERROR);
		}

		private void setOpposite(){
			toggleisFollowing(true);
			setFollowClick(targetUser, false);
		}
	}

	/**
	 * Changes only the button's label and background. The click action is set separately through
	 * setFollowClick.
	 */
	public void toggleisFollowing(boolean isFollowing){
		if(isFollowing){
			followBtn.setText(R.string.following);
			followBtn.setBackgroundResource(R.drawable.unfollow_btn);
		}
		else {
			followBtn.setText(R.string.follow);
			followBtn.setBackgroundResource(R.drawable.follow_btn);
		}
	}
}
