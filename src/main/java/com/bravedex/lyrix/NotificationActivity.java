/*
 * Shows the user's notifications from the server and lets the user open each one, mark it read or
 * visit the linked profile. onCreate builds the views and starts a GetNotif task. The task parses
 * the JSON into Notification objects and hands them to NotificationAdapter in onPostExecute; the
 * adapter shares the notifs list with the activity. The adapter counts read and unread items on
 * every data change and uses those counts to draw the "unread" and "other" section headers, which
 * line up only while unread items come first, the order sortAdapter produces. Marking an item read
 * updates the server through a background call and the local flag together, and a row tap leaves
 * the re-sort to onResume through the static shouldUpdate flag.
 */
package com.bravedex.lyrix;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationActivity extends AppLyrixActivity
{
    SharedPreferences prefs;
    ListView lvNotif;
    NotificationAdapter adapter;
    ImageButton btnBack;
    ImageLoader imgLoader;
    ProgressX progressX;
    View emptyView;
    ImageView logoLyrix;
    TextView notifHeaderText;
    SwipeRefreshLayout swipeLayout;
    DBHelper mDb;
    /**
     * Backing list handed to the adapter, so the adapter's clear, addAll and sort change this same
     * list object.
     */
    List<Notification> notifs = new ArrayList<>();
    /**
     * True from a GetNotif task's onPreExecute to its onPostExecute; a swipe during that window is
     * dropped instead of starting a second request.
     */
    boolean isLoading = false;
    /**
     * Static so a row tap can set it just before another activity opens; when this screen resumes
     * it re-sorts once and clears the flag.
     */
    static boolean shouldUpdate;

    @Override
    protected void onResume()
    {
        super.onResume();
        if (shouldUpdate && adapter != null)
        {
            // Items tapped while this screen was open were marked read without a re-sort; sorting
            // now moves them below the unread ones.
            sortAdapter();
            shouldUpdate = false;
        }
    }

    private void sortAdapter()
    {
        // ArrayAdapter.sort reorders the backing list in place and notifies, which also recounts
        // the section headers through the override below.
        adapter.sort(new Comparator<Notification>()
        {
            @Override
            public int compare(Notification lhs, Notification rhs)
            {
                // Unread maps to 0 and read to 1, so unread items sort first; unread against read
                // gives 0 - 1 = -1.
                int diff = (lhs.isRead ? 1 : 0) - (rhs.isRead ? 1 : 0);
                if (diff == 0)
                {
                    // Within the same read state the operands are swapped so newer dates come
                    // first.
                    return rhs.date.compareTo(lhs.date);
                }

                return diff;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        // On Lollipop and later the content is laid out behind a transparent navigation bar and a
        // tinted status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().setNavigationBarColor(getResources().getColor(android.R.color.transparent));
            getWindow().setStatusBarColor(getResources().getColor(R.color.actionBarColorTrans));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
        btnBack = (ImageButton) findViewById(R.id.btnBack);
        lvNotif = (ListView) findViewById(R.id.notifList);
        imgLoader = ImageLoader.getInstance();
        logoLyrix = (ImageView) findViewById(R.id.logoLyrix);
        notifHeaderText = (TextView) findViewById(R.id.notifHeaderText);
        progressX = (ProgressX) findViewById(R.id.progressX);

        swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeLayout.setColorSchemeResources(R.color.lyrixBlue, R.color.lyrixPink);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe during a running load only hides the spinner that the swipe itself
                // started.
                if (isLoading)
                {
                    swipeLayout.setRefreshing(false);
                }
                else
                {
                    // Refresh mode keeps the list visible and later replaces its contents rather
                    // than appending to them.
                    new GetNotif(true).execute("/get/notifs");
                }
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mDb = new DBHelper(this);
        prefs = Utils.getPrefs(this);
        adapter = new NotificationAdapter(this, notifs);
        lvNotif.setAdapter(adapter);
        emptyView = Utils.getEmptyView(this, findViewById(R.id.mainView), this.getString(R.string.notificationsEmpty), R.drawable.img_notif_empty);

        if (Lyrix.firebaseRemoteConfig != null)
        {
            Utils.setLogoStyle(logoLyrix, Lyrix.firebaseRemoteConfig.getString(Lyrix.APP_LOGO_STYLE));
        }
        logoLyrix.setVisibility(View.INVISIBLE);
        btnBack.setVisibility(View.INVISIBLE);
        notifHeaderText.setVisibility(View.INVISIBLE);

        logoLyrix.startAnimation(Utils.logoBarAnimation);
        btnBack.startAnimation(Utils.iconsBarAnimation);
        notifHeaderText.startAnimation(Utils.iconsBarAnimation);

        // The first load uses the full-screen progress and hides the list until the result
        // arrives.
        new GetNotif().execute("/get/notifs");
    }

    private class NotificationAdapter extends ArrayAdapter<Notification>
    {
        Context context;
        List<Notification> notifications;
        NotificationManager notifM;
        /**
         * Rebuilt on every notifyDataSetChanged; getView compares them with the list size and row
         * position to place section headers.
         */
        int readCount = 0;
        int unReadCount = 0;

        public NotificationAdapter(Context context, List<Notification> objects)
        {
            super(context, 0, objects);
            this.notifications = objects;
            this.context = context;
            // Used to cancel the matching system notification when a row is tapped.
            notifM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        @Override
        public void notifyDataSetChanged()
        {
            // Counts restart from zero on each change notification so they match the list after a
            // clear, add, sort or local read change.
            readCount = unReadCount = 0;
            for (Notification n : notifications)
            {
                if (n.isRead)
                {
                    readCount = readCount + 1;
                }
                else
                {
                    unReadCount = unReadCount + 1;
                }
            }
            super.notifyDataSetChanged();
        }

        /**
         * Holds the row's child views in the row's tag so a recycled row skips the findViewById
         * lookups.
         */
        class NotificationHolder
        {
            TextView notifText;
            TextView notifDate;
            ImageView img;
            View notifView;
            View section;
            TextView sectionTitle;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            NotificationHolder holder;
            // ListView passes a previously used row as convertView; only rows it doesn't have yet
            // are inflated.
            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                holder = new NotificationHolder();
                convertView = inflater.inflate(R.layout.notif_item, parent, false);
                holder.img = (ImageView) convertView.findViewById(R.id.notifImg);
                holder.notifText = (TextView) convertView.findViewById(R.id.notifText);
                holder.notifDate = (TextView) convertView.findViewById(R.id.notifDate);
                holder.notifView = convertView.findViewById(R.id.notifView);
                holder.section = convertView.findViewById(R.id.section);
                holder.sectionTitle = (TextView) convertView.findViewById(R.id.sectionTitle);
                Utils.setFont(context, holder.sectionTitle);
                convertView.setTag(holder);
            }
            else
            {
                holder = (NotificationHolder) convertView.getTag();
            }

            // With every item in one state no header is drawn. Otherwise, with 3 unread and 2
            // read, position 0 gets the unread header, position 3 (3 - 3 = 0) gets the other
            // header, and positions 1, 2 and 4 get none. Every branch sets the visibility because
            // a recycled row may still show an old header.
            if (unReadCount == notifications.size() || readCount == notifications.size())
            {
                holder.section.setVisibility(View.GONE);
            }
            else
            {
                if (position == 0 && unReadCount > 0)
                {
                    holder.section.setVisibility(View.VISIBLE);
                    holder.sectionTitle.setText(getString(R.string.notificationsUnread));
                }
                else if (position - unReadCount == 0)
                {
                    holder.section.setVisibility(View.VISIBLE);
                    holder.sectionTitle.setText(getString(R.string.notificationsOther));
                }
                else
                {
                    holder.section.setVisibility(View.GONE);
                }
            }

            // The text is HTML from the server and is rendered as styled text.
            holder.notifText.setText(Html.fromHtml(notifications.get(position).text));
            holder.notifDate.setText(Utils.getRelativeDate(notifications.get(position).date));
            String src = notifications.get(position).img;
            // For profile and song items the linked user's avatar is loaded from the API instead
            // of the item's img field.
            if (notifications.get(position).type.equals("profile") || notifications.get(position).type.equals("song"))
            {
                src = BuildConfig.API_BASEURL + "/get/user_img/" + notifications.get(position).userLink;
            }
            imgLoader.displayImage(src, holder.img);

            // Only unread rows get the long-press menu; read rows have the listener removed
            // because a recycled row could still carry one from an unread item.
            if (notifications.get(position).isRead == false)
            {
                holder.notifView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                        builder.setItems(new String[]{"Mark as read"}, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // which is the index of the chosen menu entry; the single entry is
                                // index 0.
                                switch (which)
                                {
                                    // Mark as read notif
                                    case 0:
                                        Analytics.logEvent(getApplicationContext(), Analytics.Event.notif_mark_as_read);
                                        Bundle b = new Bundle();
                                        b.putString("idNotif", notifications.get(position).id);
                                        // isRead is false in this handler, so this always sends
                                        // read = true.
                                        b.putBoolean("read", !notifications.get(position).isRead);
                                        Utils.doMiscBackground(NotificationActivity.this, b, MiscBackground.UPDATE_READ);
                                        notifications.get(position).isRead = true;
                                        // Recounts the headers, then the sort moves the item out
                                        // of the unread group at once.
                                        notifyDataSetChanged();
                                        sortAdapter();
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
                holder.notifView.setOnLongClickListener(null);
            }

            holder.notifView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removes any system notification posted under the item's id; the id must
                    // parse as an int or parseInt throws.
                    notifM.cancel(Integer.parseInt(notifications.get(position).id));
                    // Song items open through Utils.GoToSong; every other type opens the intent
                    // that Utils.getNotificationIntent builds from type and link.
                    if (notifications.get(position).type.equals("song"))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString(Analytics.Parameter.origin.name(), "notification");
                        bundle.putString(Analytics.Parameter.song_link.name(), notifications.get(position).link);
                        Analytics.logEvent(getApplicationContext(), Analytics.Event.song_open, bundle);
                        new Utils.GoToSong(NotificationActivity.this, notifications.get(position).link);
                    }
                    else
                    {
                        Bundle b = new Bundle();
                        b.putString(Analytics.Parameter.origin.name(), "notification");
                        b.putString(Analytics.Parameter.link.name(), notifications.get(position).link);
                        Analytics.logEvent(getApplicationContext(), Analytics.Event.open_link, b);
                        startActivity(Utils.getNotificationIntent(NotificationActivity.this, notifications.get(position).type, notifications.get(position).link));
                    }
                    // Marks the item read on the server and locally but keeps the current order;
                    // shouldUpdate makes onResume re-sort when the user comes back.
                    if (notifications.get(position).isRead == false)
                    {
                        Bundle b = new Bundle();
                        b.putString("idNotif", notifications.get(position).id);
                        b.putBoolean("read", !notifications.get(position).isRead);
                        Utils.doMiscBackground(NotificationActivity.this, b, MiscBackground.UPDATE_READ);
                        notifications.get(position).isRead = true;
                        shouldUpdate = true;
                    }
                }
            });

            holder.img.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    String type = notifications.get(position).type;
                    // Avatar taps open a profile only for profile and song items with a non-empty
                    // userLink; other avatar taps do nothing.
                    if (type.equals("profile") || type.equals("song"))
                    {
                        if (notifications.get(position).userLink.length() > 0)
                        {
                            Bundle b = new Bundle();
                            b.putString(Analytics.Parameter.origin.name(), "notification");
                            b.putString(Analytics.Parameter.user_id.name(), notifications.get(position).userLink);
                            Analytics.logEvent(getApplicationContext(), Analytics.Event.visit_profile, b);
                            Intent intent = new Intent(context, UserProfileActivity.class);
                            intent.putExtra("idUser", notifications.get(position).userLink);
                            startActivity(intent);
                        }
                    }
                }
            });

            return convertView;
        }
    }

    private class GetNotif extends JSONRequest
    {
        /**
         * Filled in doWithJSON and moved into the adapter only in onPostExecute when the request
         * succeeded.
         */
        List<Notification> listNotif = new ArrayList<>();
        boolean isRefresh = false;

        public GetNotif()
        {
            super(getApplicationContext());
        }

        /**
         * Used by swipe refresh and puts the task in refresh mode: the swipe spinner replaces the
         * full-screen progress, and the adapter is cleared before the new items are added.
         */
        public GetNotif(boolean isRefresh)
        {
            super(getApplicationContext());
            this.isRefresh = true;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            emptyView.setVisibility(View.GONE);
            if (isRefresh == false)
            {
                progressX.showAndStartProgress();
                lvNotif.setVisibility(View.GONE);
            }
            else
            {
                swipeLayout.setRefreshing(true);
            }

            isLoading = true;
        }

        @Override
        public void raiseError(String message)
        {
            // Marking the task failed keeps onPostExecute from touching the adapter, so the list
            // keeps its previous contents.
            status = Status.FAILED;
            Utils.showMessage(NotificationActivity.this, message, false, Utils.LyrixToast.ERROR);
        }

        @Override
        public void doWithJSON(JSONObject jsonObj) throws JSONException
        {
            JSONArray notifs = jsonObj.getJSONArray("data");
            for (int i = 0; i < notifs.length(); i++)
            {
                JSONObject notif = notifs.getJSONObject(i);
                String text = notif.getString("text");
                String img = notif.getString("img");
                String link = notif.getString("link");
                String userLink = notif.getString("userLink");
                String type = notif.getString("type");
                String dateGot = notif.getString("timestamp");
                String id = notif.getString("idNotif");
                // Timestamps are read as UTC with the pattern yyyy-MM-dd HH:mm:ss, so the relative
                // dates shown later start from the right instant.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                // An entry whose timestamp doesn't parse, or which lacks isRead, is skipped and
                // the rest are kept; a missing field read above the try throws JSONException out
                // of the method.
                try
                {
                    Date parsedDate = f.parse(dateGot);
                    // Only the string "1" counts as read; any other value is unread.
                    boolean isRead = notif.getString("isRead").equals("1");
                    Notification n = new Notification(id, text, parsedDate, type, link, userLink, img, isRead);
                    this.listNotif.add(n);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            if (isRefresh == false)
            {
                lvNotif.setVisibility(View.VISIBLE);
                progressX.dismissProgress();
            }
            else
            {
                swipeLayout.setRefreshing(false);
            }
            // Attaching the empty view only now keeps it from showing while the first load is
            // running.
            lvNotif.setEmptyView(emptyView);
            isLoading = false;

            if (status == Status.SUCCESS)
            {
                if (isRefresh)
                {
                    // A refresh replaces the list, while a first load adds to the still empty
                    // list.
                    adapter.clear();
                }
                adapter.addAll(this.listNotif);
                // addAll already notifies through this override; the section counts are
                // recounted once more here.
                adapter.notifyDataSetChanged();
                // Whichever of the list or the empty view will show is set invisible and given the
                // content animation.
                if (adapter.getCount() > 0)
                {
                    lvNotif.setVisibility(View.INVISIBLE);
                    lvNotif.startAnimation(Utils.contentPageAnimation);
                }
                else
                {
                    emptyView.setVisibility(View.INVISIBLE);
                    emptyView.startAnimation(Utils.contentPageAnimation);
                }
            }
        }
    }

    /**
     * Record of one server entry; isRead is the only field changed after construction, when the
     * user reads the item.
     */
    private class Notification
    {
        String text;
        Date date;
        String type;
        String link;
        String userLink;
        boolean isRead;
        String img;
        String id;

        private Notification(String id, String text, Date date, String type, String link, String userLink, String img, boolean isRead)
        {
            this.text = text;
            this.date = date;
            this.type = type;
            this.link = link;
            this.userLink = userLink;
            this.isRead = isRead;
            this.img = img;
            this.id = id;
        }
    }

    @Override
    protected void onPause()
    {
        // Sets a flag in Lyrix (shouldGetNotif) when this screen leaves, before Lyrix resumes.
        Lyrix.shouldGetNotif = true;
        super.onPause();
    }
}
