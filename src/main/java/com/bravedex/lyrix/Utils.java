/*
 * Static helpers shared across the app: they build and hold UI animations, keep login and ad state
 * in one private SharedPreferences file, format numbers and dates for display, build intents,
 * empty views and toasts, and run two background requests. The preference helpers here all go
 * through getPrefs, so they share one store. The animation fields stay null until initAnims runs,
 * and findAllTextViews needs array to be assigned first. GoToSong starts its request from its
 * constructor and, on success, opens SongActivity with the song's details. The remove-ads helpers
 * keep Lyrix.hasRemovedAds and Lyrix.removeAdsBtn in step with an encrypted preference.
 */
package com.bravedex.lyrix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import com.cloudinary.android.signed.Signature;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Filled by findAllTextViews and keyed by view id; nothing here creates it, so a caller must
     * assign it before that method runs.
     */
    static SparseArray<TextView> array;
    public static final String PREF_USER_ID = "uid";
    public static final String PREF_ACCESS_TOKEN = "at";
    public static final String strContinue = "sfCon";

    public static int headerAnimationDuration = 200;
    public static int contentAnimationDuration = 300;
    public static int contentLineAnimationDuration = 300;
    public static int iconsAnimationDuration = 300;
    public static int titleAnimationDuration = 300;
    public static int favoriteAnimationDuration = 200;
    public static int logoAnimationDuration = 200;

    public static ScaleAnimation favoriteBtnAnimation;
    public static ScaleAnimation headerBarAnimation;
    public static ScaleAnimation lineContentAnimation;
    public static AlphaAnimation iconsBarAnimation;
    public static AlphaAnimation titleBarAnimation;
    public static AlphaAnimation contentPageAnimation;
    public static AlphaAnimation contentPageReverseAnimation;
    public static AlphaAnimation logoBarAnimation;

    /**
     * Chooses the icon and background drawable that showMessage puts on its custom toast.
     */
    enum LyrixToast {
        SUCCESS,
        ERROR,
        INFO,
    }

    /**
     * Must run before any of the animation fields are used, since they stay null until this call;
     * it rebuilds every one of them, so later changes to the duration fields only take effect
     * after another call.
     */
    public static void initAnims(){
        favoriteBtnAnimation = new ScaleAnimation(1, 1.2f, 1, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        favoriteBtnAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        // The scale runs up to 1.2 over half the duration and then reverses once, so the whole
        // pulse lasts favoriteAnimationDuration: 100 ms up plus 100 ms back for the default 200.
        favoriteBtnAnimation.setDuration(favoriteAnimationDuration / 2);
        favoriteBtnAnimation.setRepeatMode(Animation.REVERSE);
        favoriteBtnAnimation.setRepeatCount(1);

        // Grows width from 0 to full about the view's centre while height stays fixed; fill before
        // and after hold the start and end states outside the run.
        lineContentAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        lineContentAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        lineContentAnimation.setFillAfter(true);
        lineContentAnimation.setFillBefore(true);
        lineContentAnimation.setDuration(contentLineAnimationDuration);

        contentPageReverseAnimation = new AlphaAnimation(1.0f, 0.0f);
        contentPageReverseAnimation.setFillAfter(true);
        contentPageReverseAnimation.setDuration(contentAnimationDuration);
        contentPageReverseAnimation.setInterpolator(new LinearOutSlowInInterpolator());

        contentPageAnimation = new AlphaAnimation(0.0f, 1.0f);
        contentPageAnimation.setFillAfter(true);
        contentPageAnimation.setDuration(contentAnimationDuration);
        contentPageAnimation.setInterpolator(new LinearOutSlowInInterpolator());

        logoBarAnimation = new AlphaAnimation(0.0f, 1.0f);
        logoBarAnimation.setFillAfter(true);
        logoBarAnimation.setDuration(logoAnimationDuration);
        logoBarAnimation.setInterpolator(new LinearOutSlowInInterpolator());

        iconsBarAnimation = new AlphaAnimation(0.0f, 1.0f);
        iconsBarAnimation.setFillAfter(true);
        // Icons and title wait logoAnimationDuration (200 ms by default) so they fade in once the
        // logo fade has finished; the header bar below starts halfway through the logo fade.
        iconsBarAnimation.setStartOffset(logoAnimationDuration);
        iconsBarAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        iconsBarAnimation.setDuration(iconsAnimationDuration);

        titleBarAnimation = new AlphaAnimation(0.0f, 1.0f);
        titleBarAnimation.setFillAfter(true);
        titleBarAnimation.setDuration(titleAnimationDuration);
        titleBarAnimation.setInterpolator(new FastOutLinearInInterpolator());
        titleBarAnimation.setStartOffset(logoAnimationDuration);

        headerBarAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        headerBarAnimation.setInterpolator(new LinearOutSlowInInterpolator());
        headerBarAnimation.setFillAfter(true);
        headerBarAnimation.setFillBefore(true);
        headerBarAnimation.setStartOffset(logoAnimationDuration / 2);
        headerBarAnimation.setDuration(headerAnimationDuration);
    }

    public static void setFavoriteIcon(ImageView btn, boolean isFavorite, FirebaseRemoteConfig remoteConfig){
        // The remoteConfig argument plays no part; only isFavorite picks between the downloaded
        // and download drawables.
        if (isFavorite) {
            btn.setImageResource(R.drawable.ic_downloaded);
        }
        else {
            btn.setImageResource(R.drawable.ic_download);
        }
    }

    public static void setLogoStyle(ImageView view, String whichStyle){

        if(view == null)
            return;

        // whichStyle must be non-null, because a switch on a null String throws; any value other
        // than "white" gets the default banner.
        switch (whichStyle){
            case "white":
                view.setImageResource(R.drawable.ic_logo_banner_white);
                break;
            default:
                view.setImageResource(R.drawable.ic_logo_banner);
                break;
        }
    }


    public static String getAccessToken(Context ctx){
        return getPrefs(ctx).getString(PREF_ACCESS_TOKEN, "");
    }

    public static void deleteAccessToken(Context ctx){
        getPrefs(ctx).edit().remove(PREF_ACCESS_TOKEN).apply();
    }

    public static void addAccessToken(Context ctx, String token) {
        getPrefs(ctx).edit().putString(PREF_ACCESS_TOKEN, token).apply();
    }

    public static String getUserID(Context ctx){
        return getPrefs(ctx).getString(PREF_USER_ID, "");
    }

    public static void setUserID(Context ctx, String uid){
        getPrefs(ctx).edit().putString(PREF_USER_ID, uid).apply();
    }

    public static void deleteUserID(Context ctx){
        getPrefs(ctx).edit().remove(PREF_USER_ID).apply();
    }

    public static boolean hasAccessToken(Context ctx){
        // True only when the key exists and its stored value is non-null; a stored empty token
        // still counts as present.
        return getPrefs(ctx).contains(PREF_ACCESS_TOKEN) && getPrefs(ctx).getString(PREF_ACCESS_TOKEN, null) != null;
    }

    public static String getFormattedNumber(long num){
        // Counts below 10000 come back as plain digits, so 9999 stays "9999".
        if(num < 10000)
            return num + "";

        final long k = 1000;
        final char[] c = new char[]{'K', 'M', 'B', 'T', 'P', 'E'};

        // Picks the suffix from the power of 1000: for 2500000, log(2500000)/log(1000) is about
        // 2.13, so AmtLen is 2 and the suffix is c[1], 'M'.
        int AmtLen = (int)(Math.log(num) / Math.log(k));
        // A value that rounds up to 1000 of one suffix is shown as 1 of the next.
        if (num / Math.pow(k, AmtLen) >= 999.95) AmtLen++;

        // For 10000, AmtLen is 1 and 10000/1000 formats as "10.0K"; with 999950, the check above
        // raises AmtLen to 2 and 0.99995 formats as "1.0M".
        String str = String.format(Locale.US, "%.1f%c", num / Math.pow(k, AmtLen), c[AmtLen - 1]);

        // Drops a trailing ".0" so whole values read "10K" or "1M" rather than "10.0K".
        return str.replace(".0", "");
    }

    public static Intent getNotificationIntent(Context ctx, String actionType, String query){

        // Any actionType other than "profile" or "link" leaves this intent, which opens the Lyrix
        // activity.
        Intent resultIntent = new Intent(ctx, Lyrix.class);

        Intent notifyIntent;
        switch (actionType){
            case "profile":
                notifyIntent = new Intent(ctx, UserProfileActivity.class);
                notifyIntent.putExtra("idUser", query);
                resultIntent = notifyIntent;
                break;
            case "link":
                notifyIntent = new Intent(Intent.ACTION_VIEW);
                notifyIntent.setData(Uri.parse(query));
                resultIntent = notifyIntent;
                break;
            default:
                break;
        }

        return resultIntent;
    }

    private static final String ABBR_DAY = "d";
    private static final String ABBR_HOUR = "h";
    private static final String ABBR_MINUTE = "m";

    public static String getRelativeDate(Date date){
        long time = date.getTime();

        // Dates in the future are clamped to zero age, so they show as "0m".
        long duration = Math.max(System.currentTimeMillis() - time, 0);

        // Whole days elapsed; anything up to 3 full days, that is just under 4 days, gets a short
        // relative form.
        long result = duration / 1000 / 60 / 60 / 24;

        //Return days, hours or minutes for recent dates
        if(result <= 3){
            // Takes the largest unit that fits and truncates: 2 h 30 min gives "2h", 3 days 23 h
            // gives "3d", 45 s gives "0m"; from 4 days on the date is shown as day and short
            // month.
            if(duration >= DateUtils.DAY_IN_MILLIS){
                result = duration / DateUtils.DAY_IN_MILLIS;
                return result + ABBR_DAY;
            }
            else if(duration >= DateUtils.HOUR_IN_MILLIS){
                result = duration / DateUtils.HOUR_IN_MILLIS;
                return result + ABBR_HOUR;
            }
            else{
                result = duration / DateUtils.MINUTE_IN_MILLIS;
                return result + ABBR_MINUTE;
            }
        }
        else
            return new SimpleDateFormat("dd MMM").format(date);
    }

    public static View getEmptyView(Context ctx, View viewGroup, String emptyText, int imgID){
        // ctx must be an Activity, since the cast throws for other contexts.
        LayoutInflater inflater = ((Activity)ctx).getLayoutInflater();
        // Inflating against the parent without attaching gives the view the parent's layout
        // params; it is then added to the parent explicitly.
        View header = inflater.inflate(R.layout.empty_layout, (ViewGroup) viewGroup, false);

        TextView textView = (TextView) header.findViewById(R.id.emptyText);
        ImageView emptyImg = (ImageView) header.findViewById(R.id.emptyImg);
        // An imgID of 0 means no image, so the image view is hidden rather than left blank.
        if(imgID == 0)
            emptyImg.setVisibility(View.GONE);
        else {
            emptyImg.setImageResource(imgID);
            emptyImg.setVisibility(View.VISIBLE);
        }
        textView.setText(emptyText);

        ((ViewGroup)viewGroup).addView(header);

        return header;
    }

    public static void subscribeToAll(final Context context) {
        FirebaseMessaging.getInstance().subscribeToTopic("all")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        SharedPreferences settings = Utils.getPrefs(context);
                        // Only a successful subscription sets "isSub"; a failure leaves whatever
                        // value was stored before.
                        if(task.isSuccessful())
                            settings.edit().putBoolean("isSub", true).apply();
                    }
                });
    }

    public static String getRegistrationToken(Context context) throws IOException {
        FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
        return instanceID.getToken();
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        // Each row gets the list's current width in UNSPECIFIED mode, so a list not yet laid out
        // (width 0) measures its rows against 0.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View mView = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row view is passed back in as the convert view, so the adapter may
            // reuse one view for measuring every row.
            mView = listAdapter.getView(i, mView, listView);
            if (i == 0) {
                mView.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            mView.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += mView.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Adds one divider between each pair of rows: three rows of 50 px with 2 px dividers give
        // 150 + 2 × 2 = 154 px; an empty adapter gives 0.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Fetches one song's details and opens SongActivity for it. The request starts in the
     * constructor, so creating an instance is enough; onPreExecute shows a blocking dialog,
     * doWithJSON stores the fields, and onPostExecute navigates only when status is SUCCESS.
     */
    public static class GoToSong extends JSONRequest {
        String link;
        String title;
        String artist;
        String approved;
        String submitted;

        DBHelper mDb;
        Context context;
        ProgressDialog progress;
        SharedPreferences prefs;

        public GoToSong(Context ctx, String idSong){
            this.context = ctx;
            execute("/get/song_info/" + idSong);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progress = new ProgressDialog(context);
            // The dialog cannot be cancelled, so it stays until onPostExecute dismisses it,
            // whatever the outcome.
            progress.setCancelable(false);
            progress.setMessage(context.getString(R.string.loading));
            progress.show();
            mDb = new DBHelper(context);
            prefs = getPrefs(context);
        }

        @Override
        public void raiseError(String err) {
            // Marking the task FAILED makes onPostExecute skip navigation after showing the error
            // toast.
            this.status = Status.FAILED;
            showMessage(context, err, true, LyrixToast.ERROR);
        }

        @Override
        public void doWithJSON(JSONObject jsonObject) throws JSONException {
            // Every key must be present; a missing one throws JSONException out of this method.
            title = jsonObject.getString("title");
            artist = jsonObject.getString("artist");
            submitted = jsonObject.getString("submitted");
            approved = jsonObject.getString("approved");
            link = jsonObject.getString("link");
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            progress.dismiss();

            if(status == Status.SUCCESS) {
                Intent intent = new Intent(context, SongActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The favourite row id is passed only when the link is already stored as a
                // favourite.
                if (mDb.isFavorite(link))
                    intent.putExtra("id", mDb.getFavoriteId(link));
                intent.putExtra("artist", artist);
                intent.putExtra("title", title);
                intent.putExtra("link", link);
                intent.putExtra("submitted", submitted);
                intent.putExtra("approved", approved);

                // Closes any SongActivity still open before the new one starts.
                if (SongActivity.activity != null)
                    SongActivity.activity.finish();

                // History is kept unless the "toggleHistory" setting is off (it defaults to on),
                // and never for songs whose approved value is "0".
                if(prefs.getBoolean("toggleHistory", true) && !approved.equals("0"))
                    mDb.addSongHistory(artist, title, link, submitted, approved);

                context.startActivity(intent);
            }

        }
    }

    public static void doMiscBackground(Context context, Bundle bundle, int type){
        Intent intent = new Intent(context, MiscBackground.class);
        // Writes "type" into the caller's bundle, so the caller's bundle itself carries the key
        // afterwards.
        bundle.putInt("type", type);
        intent.putExtras(bundle);

        context.startService(intent);

    }

    public static boolean isEmailValid(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static void setFont(Context context, TextView tv){
        Typeface typeface = Lyrix.font;
        tv.setTypeface(typeface);
    }

    public static SharedPreferences getPrefs(Context context) {
        // Every preference helper reads and writes this one private file, so keys such as
        // PREF_ACCESS_TOKEN must stay unique within it.
        return context.getSharedPreferences("com.bravedex.lyrix", Context.MODE_PRIVATE);
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // When no view has focus, getCurrentFocus returns null and the exception is caught, so
            // the call quietly does nothing.
            inputMethodManager.hideSoftInputFromWindow(
                    activity.getCurrentFocus().getWindowToken(), 0);
        }
        catch (Exception e){

        }
    }

    /**
     * Walks the whole tree depth-first; a ViewGroup is only recursed into and never stored itself.
     */
    public static void findAllTextViews(ViewGroup rootView){
        int childCount = rootView.getChildCount();

        for (int i=0; i<childCount; ++i) {

            View v = rootView.getChildAt(i);

            if (v instanceof ViewGroup)
                findAllTextViews((ViewGroup) v);

            else if (v instanceof TextView) {
                final TextView tv = (TextView) v;
                // Views sharing an id overwrite earlier entries, so views without an id all land
                // under the single key View.NO_ID.
                array.put(tv.getId(), tv);
            }
        }
    }

    public static void showMessage(Context context, String message, boolean longDuration, LyrixToast whichToast) {
        // Contexts that are not Activities get no toast at all.
        if(!(context instanceof Activity))
            return;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the layout becomes the toast's own view.
        View layout = inflater.inflate(R.layout.custom_toast, null);

        TextView snackText = layout.findViewById(R.id.toastText);
        ImageView imgToast = layout.findViewById(R.id.toastIcon);

        snackText.setText(message);

        switch (whichToast){
            case INFO:
                imgToast.setImageResource(R.drawable.ic_toast_info);
                layout.setBackgroundResource(R.drawable.toast_info_bg);
                break;
            case ERROR:
                imgToast.setImageResource(R.drawable.ic_toast_error);
                layout.setBackgroundResource(R.drawable.toast_error_bg);
                break;
            case SUCCESS:
                imgToast.setImageResource(R.drawable.ic_toast_check);
                layout.setBackgroundResource(R.drawable.toast_success_bg);
                break;
        }

        Toast toast = new Toast(context);
        toast.setView(layout);
        toast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        toast.show();
    }

    public static String getArtistFromLink(String artist, String songLink) {
        String result;

        // Counts whitespace characters in the artist name; the link then keeps that many plus one
        // dash-separated parts, so "Pink Floyd" with "pink-floyd-time" gives "pink-floyd".
        int count = artist.length() - artist.replaceAll("\\s", "").length();

        if(count > 0) {
            result = "";
            String [] artistLink = songLink.split("-");
            for(int i = 0; i <= count; i++){
                result += (i > 0 ? "-" : "") + artistLink[i];
            }
        }
        else{
            result = songLink.split("-")[0];
        }

        return result.toLowerCase();
    }

    public static String getPsuedoUniqueID(){
        // Starts with "35" and adds the last digit of the length of each of seven build fields,
        // giving a nine-character string whose hash forms the UUID's high bits.
        String devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);

        try {
            // The serial is read by reflection; if that fails for any reason, the low bits are 0
            // and the id rests on the build fields alone.
            String serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(devIDShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception exception) {
            return new UUID(devIDShort.hashCode(), 0).toString();
        }
    }

    /**
     * Asks the API to sign an upload for one folder type and timestamp and returns a Signature
     * built from the reply, or null when anything fails.
     */
    public static class GetUploadSignature extends AsyncTask<String, String, Signature> {

        long timestamp;
        String type;
        Context context;
        String _signature;
        String _apiKey;
        /**
         * The timestamp passed here is both sent to the server and put into the returned
         * Signature, so the two always match.
         */
        public GetUploadSignature (Context ctx, long ts, String typeFolder){
            this.type = typeFolder;
            this.timestamp = ts;
            this.context = ctx;
        }

        @Override
        protected Signature doInBackground(String... endPoints) {
            try {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.readTimeout(35, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                // endPoints[0] is the endpoint path appended to the API base.
                String URL = BuildConfig.API_BASEURL + endPoints[0];

                Headers.Builder headerBuilder = new Headers.Builder();
                // The bearer header is sent only when a token is stored.
                if(hasAccessToken(context))
                    headerBuilder.add("Authorization", "Bearer " + getAccessToken(context));
                Headers headers = headerBuilder.build();

                MultipartBody.Builder multipartBuilder = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM);
                multipartBuilder.addFormDataPart("type", type);
                multipartBuilder.addFormDataPart("timestamp", Long.toString(timestamp));

                Request request = new Request.Builder()
                        .url(URL)
                        .headers(headers)
                        .post(multipartBuilder.build())
                        .build();

                Response response = client.newCall(request).execute();

                // The reply must be a JSON object carrying "api_key" and "signature"; otherwise
                // parsing throws and the task returns null.
                String res = response.body().string();

                JSONObject jsonObject = new JSONObject(res);
                _apiKey = jsonObject.getString("api_key");
                _signature = jsonObject.getString("signature");

                return new Signature(_signature, _apiKey, timestamp);
            } catch (Exception e){
                e.printStackTrace();
                // Any failure, from network to JSON, ends as a null result.
                return null;
            }
        }
    }

    /**
     * Decrypts the stored value with the keystore key and compares it with this device's id plus
     * the fixed suffix; a match turns the removed-ads state on and hides the button, anything else
     * turns it off and shows it.
     */
    public static boolean checkIfRemoveAds(Context context) {
        String uuid = getPrefs(context).getString("HVBkdnja68", "");
        Store store = new Store(context);
        // The key is created on first use, so a fresh install gets a new key and any value stored
        // earlier will not decrypt to a match.
        if(!store.hasKey("rm_ads"))
            store.generateSymmetricKey("rm_ads", null);
        SecretKey key = store.getSymmetricKey("rm_ads", null);
        Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);

        if(uuid.length() > 0){
            if(crypto.decrypt(uuid, key).equals(Utils.getPsuedoUniqueID() + "67hdyb51Ec")){
                Lyrix.hasRemovedAds = true;
                if(Lyrix.removeAdsBtn != null)
                    Lyrix.removeAdsBtn.setVisibility(View.GONE);
                return true;
            }
            else {
                Lyrix.hasRemovedAds = false;
                if(Lyrix.removeAdsBtn != null)
                    Lyrix.removeAdsBtn.setVisibility(View.VISIBLE);
                return false;
            }
        }
        else {
            Lyrix.hasRemovedAds = false;
            if(Lyrix.removeAdsBtn != null)
                Lyrix.removeAdsBtn.setVisibility(View.VISIBLE);
            return false;
        }
    }

    /**
     * Clears both the in-memory flag and the stored value, so the next checkIfRemoveAds also
     * returns false.
     */
    public static void unsetRemoveAds(Context context) {

        if(Lyrix.removeAdsBtn != null)
            Lyrix.removeAdsBtn.setVisibility(View.VISIBLE);

        Lyrix.hasRemovedAds = false;
        getPrefs(context).edit().remove("HVBkdnja68").apply();
    }

    /**
     * Stores the device id plus the same suffix that checkIfRemoveAds expects, encrypted under the
     * same key alias, then turns the in-memory state on; the two methods must keep the alias and
     * suffix identical.
     */
    public static void setRemoveAds(Context context){
        Store store = new Store(context);
        if(!store.hasKey("rm_ads"))
            store.generateSymmetricKey("rm_ads", null);
        SecretKey key = store.getSymmetricKey("rm_ads", null);
        Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);
        String encrypted = crypto.encrypt(Utils.getPsuedoUniqueID() + "67hdyb51Ec", key);
        getPrefs(context).edit().putString("HVBkdnja68", encrypted).apply();

        Lyrix.hasRemovedAds = true;
        if(Lyrix.removeAdsBtn != null)
            Lyrix.removeAdsBtn.setVisibility(View.GONE);
    }
}
