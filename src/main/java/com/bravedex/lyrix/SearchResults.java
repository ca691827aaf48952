/*
 * Shows the search results screen and, beside it, a list of promotional stories and an optional
 * banner ad. Creating the fragment with a query starts the search at once, while onCreateView
 * inflates the layout, stores its views in static fields and starts a POST request for stories.
 * Each story the server returns is skipped if the local database already marks it viewed, so
 * opening or dismissing a story records it there and hides it on later loads. checkAdapter runs
 * after every load or removal so the story list and its separator appear only while the adapter
 * holds items.
 */
package com.bravedex.lyrix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults extends Fragment {
	/**
	 * Set true when a story list shows or a banner loads, and set false when ads are removed;
	 * nothing else here clears it.
	 */
	static boolean miscShown = false;
	/**
	 * The views below are static, so each onCreateView overwrites values shared by every instance
	 * and by any code reading them through the class.
	 */
	static ProgressX progress;
	static View view;
	static TextView txt;
	static TextView errorTxt;
	static View lineView;
	static ListView lv;
	static Context context;
	static View emptyView;
	AdView adViewM;
	static View searchTitleContainer;
	ImageLoader imgLoader;
	ListView storyLv;
	View storySeparator;
	/**
	 * Recreated empty in each onCreateView; GetStories fills it and removeStory empties it.
	 */
	static StoryListAdapter storyAdapter;
	DBHelper mDb;
	/**
	 * One story row; an id of "0" marks a story that can be neither dismissed nor recorded as
	 * viewed, and an empty image or story URL skips the image or the click handler.
	 */
	public class StoryItem {
		private String storyId;
		private String storyText;
		private String imgUrl;
		private String storyUrl;
		public StoryItem(String storyId,String storyText,String imgUrl,String storyUrl){
			this.storyId = storyId;
			this.storyText = storyText;
			this.imgUrl = imgUrl;
			this.storyUrl = storyUrl;
		}
	}
	/**
	 * Keeps a reference to the list it wraps, so getView reads items by position from the same
	 * list that add and remove change.
	 */
	public class StoryListAdapter extends ArrayAdapter<StoryItem>{
		List<StoryItem> objects;
		public StoryListAdapter(Context context, int resource, List<StoryItem> objects) {
			super(context, resource, objects);
			this.objects = objects;
		}
		private class StoryHolder {
			ImageView img;
			TextView txt;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Holder pattern: a fresh row is inflated and its child views cached in the tag, while
			// a recycled row reuses the cached holder.
			StoryHolder holder = null;
			if (convertView == null) {
				LayoutInflater mInflater = getActivity().getLayoutInflater();
				convertView = mInflater.inflate(R.layout.story_item, parent, false);
				holder = new StoryHolder();
				holder.img = (ImageView) convertView.findViewById(R.id.storyImg);
				holder.txt = (TextView) convertView.findViewById(R.id.storyText);
				convertView.setTag(holder);
			} else {
				holder = (StoryHolder) convertView.getTag();
			}
			// Story text is HTML and is rendered, not shown as raw markup.
			holder.txt.setText(Html.fromHtml(objects.get(position).storyText));
			if(objects.get(position).imgUrl.length() > 0){
				// Cached on disk and in memory, drawn with rounded corners at the default radius
				// and scaled to the view exactly.
				imgLoader.displayImage(objects.get(position).imgUrl,holder.img,new DisplayImageOptions.Builder()
						.cacheOnDisc(true)
						.cacheInMemory(true)
						.displayer(new StoryImageRoundedDisplayer(getResources().getDimensionPixelSize(R.dimen.defaultRadius),0))
						.imageScaleType(ImageScaleType.EXACTLY)
						.build());
			}
			if(objects.get(position).storyUrl.length() > 0){
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle b = new Bundle();
						// The analytics event carries the story id and link so opens can be
						// matched to stories.
						b.putString(Analytics.Parameter.id.name(),objects.get(position).storyId);
						b.putString(Analytics.Parameter.link.name(),objects.get(position).storyUrl);
						Analytics.logEvent(getContext(), Analytics.Event.open_story,b);
						Intent viewStory = new Intent(Intent.ACTION_VIEW);
						viewStory.setData(Uri.parse(objects.get(position).storyUrl));
						startActivity(viewStory);
						// Recording the id makes GetStories skip this story next time; removing it
						// updates the list now.
						if(!objects.get(position).storyId.equals("0")) {
							mDb.addStoryView(objects.get(position).storyId);
							removeStory(position);
						}
					}
				});
			}
			if(!objects.get(position).storyId.equals("0")) {
				// Long press offers a single Dismiss choice; returning true consumes the press so
				// a normal click does not also fire.
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						AlertDialog.Builder diBuilder = new AlertDialog.Builder(context);
						String[] items = new String[]{"Dismiss"};
						diBuilder.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Index 0 is the only item, Dismiss.
								if (which == 0) {
									Bundle b = new Bundle();
									b.putString(Analytics.Parameter.id.name(),objects.get(position).storyId);
									b.putString(Analytics.Parameter.link.name(),objects.get(position).storyUrl);
									Analytics.logEvent(getContext(), Analytics.Event.close_story,b);
									mDb.addStoryView(objects.get(position).storyId);
									removeStory(position);
								}
							}
						});
						diBuilder.show();
						return true;
					}
				});
			}
			return convertView;
		}
	}
	/**
	 * Posts the app build number to the story endpoint and adds the one story in the reply unless
	 * it is already viewed; onPostExecute always runs checkAdapter, so a failed load leaves the
	 * list hidden when it is empty.
	 */
	private class GetStories extends JSONRequest {

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			addToForm("buildNumber",Integer.toString(BuildConfig.VERSION_CODE));
			method = Method.POST;
		}

		@Override
		public void doWithJSON(JSONObject json) throws JSONException {
			String storyText,storyUrl,imgUrl,storyId;
			storyText = json.getString("storyText");
			storyUrl = json.getString("storyUrl");
			imgUrl = json.getString("storyImgUrl");
			storyId = json.getString("storyId");
			// The viewed check against the local database filters out stories opened or dismissed
			// earlier.
			if(!mDb.isStoryViewed(storyId)){
				storyAdapter.add(new StoryItem(storyId,storyText,imgUrl,storyUrl));
			}
		}		
		
		@Override
		public void raiseError(String error) {
			// A failed story load only marks the request failed; no message reaches the user.
			status = Status.FAILED;
		}
		
		@Override
		protected void onPostExecute(Void result){
			super.onPostExecute(result);
			checkAdapter();
		}
		
	}
	/**
	 * Looks up the item by position before removing it, then rechecks visibility so removing the
	 * last story hides the list.
	 */
	private void removeStory(int position){
		storyAdapter.remove(storyAdapter.getItem(position));
		checkAdapter();
	}
	private void checkAdapter(){
		// A count of zero hides both the list and its separator with GONE, so they take no space.
		if(storyAdapter.getCount() > 0){
			miscShown = true;
			storyLv.setVisibility(View.VISIBLE);
			storySeparator.setVisibility(View.VISIBLE);
		} else{
			storyLv.setVisibility(View.GONE);
			storySeparator.setVisibility(View.GONE);
		}
	}
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {      
	    super.setUserVisibleHint(true);

	    // Acts only once the fragment is visible: it loads a new banner under the same flags as
	    // onCreateView, or hides it when ads are removed.
	    if (this.isVisible()) {
	        if(adViewM != null){
	            // When the user has removed ads, the banner is hidden instead of loaded. It loads only
	            // while the remote config flag is on, as in onCreateView.
	            if(!Lyrix.hasRemovedAds) {
	            	if (Lyrix.firebaseRemoteConfig != null && Lyrix.firebaseRemoteConfig.getBoolean(Lyrix.BANNER_RESULTS_ENABLED))
	            		adViewM.loadAd(new AdRequest.Builder().build());
	            } else{
	            	miscShown = false;
	            	adViewM.setVisibility(View.GONE);
	            }
	        }
	    }
	}
	SharedPreferences prefs;
	boolean isSearch = false;
	/**
	 * The no-argument constructor lets the system recreate the fragment; it starts no search.
	 */
	public SearchResults(){}
	/**
	 * Starts the search before any view exists.
	 */
	public SearchResults(String query){
		isSearch = true;
		new SearchAsync(query,true,false,null).execute("/get/search");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		context = getActivity();
		imgLoader = ImageLoader.getInstance();
		mDb = new DBHelper(context);
		view = inflater.inflate(R.layout.search_results, container, false);
		txt = (TextView) view.findViewById(R.id.searchTitle);
		errorTxt = (TextView) view.findViewById(R.id.errorMsg);
		lineView = view.findViewById(R.id.lineView);
		lv = (ListView) view.findViewById(R.id.listView1);
		searchTitleContainer = view.findViewById(R.id.searchTitleContainer);
		storyLv = (ListView) view.findViewById(R.id.storyList);
		storyAdapter = new StoryListAdapter(getActivity(), R.layout.story_item,new ArrayList<StoryItem>());
		storySeparator = view.findViewById(R.id.storySeparator);
		emptyView = Utils.getEmptyView(getActivity(), view, getString(R.string.noResults),R.drawable.ic_lyrix_error);
		storyLv.setAdapter(storyAdapter);
        progress = (ProgressX) view.findViewById(R.id.progressX);
		Utils.setFont(getActivity(), txt);
		Utils.setFont(getActivity(),errorTxt);
		prefs = Utils.getPrefs(context);
		// On recreation with saved state, the last query is run again only when one is held,
		// direct search was not used and the directSearch preference is off.
		if(savedInstanceState != null && SearchAsync.query != null && !SearchAsync.hasUsedDirect && !prefs.getBoolean("directSearch", false)){
			isSearch = true;
			new SearchAsync(SearchAsync.query,false,false,null).execute("/get/search");
		}
		adViewM = (AdView)view.findViewById(R.id.bannerResults);
		AdRequest adRequest = new AdRequest.Builder()
		.build();
		// The banner becomes visible only once an ad has actually loaded.
		AdListener adListener = new AdListener(){
			@Override
			public void onAdLoaded(){
				super.onAdLoaded();
				miscShown = true;
				adViewM.setVisibility(View.VISIBLE);
			}
		};
		adViewM.setAdListener(adListener);
		// Loads only when ads are not removed, remote config is available and the results-banner
		// flag is on.
		if(!Lyrix.hasRemovedAds && Lyrix.firebaseRemoteConfig != null &&  Lyrix.firebaseRemoteConfig.getBoolean(Lyrix.BANNER_RESULTS_ENABLED))
			adViewM.loadAd(adRequest);
		// Stories are fetched again each time the view is created.
		new GetStories().execute("/get/last_story");
		return view;
	}
	
    @Override
    public void onDestroy(){
        // Releases the ad view before the fragment is destroyed.
        if (adViewM != null) adViewM.destroy();
        super.onDestroy();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState); 
	}
}
