/*
 * Receives Firebase Cloud Messaging data messages and turns them into system notifications.
 * Messages from the "all" topic may carry an appCond version rule that decides whether this build
 * shows them. They can be marked critical to bypass the push setting and post on channel "1". A
 * message from any other sender posts on channel "2" and always sends its tap into the Lyrix
 * activity. Notifications that route into Lyrix set Lyrix.shouldRunIntent as soon as they are
 * built, not when tapped, and messages with no data payload post nothing.
 */
package com.bravedex.lyrix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Map;

public class NotificationReceiver extends FirebaseMessagingService
{
    /**
     * Re-read from Utils.getPrefs for each message that gets built; only pushToggle is read from
     * it, defaulting to on.
     */
    SharedPreferences prefs;

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        String from = message.getFrom();
        Map<String, String> data = message.getData();

        if (data.size() > 0)
        {
            // A null sender falls through to the direct-message branch.
            if (from != null && from.startsWith("/topics/all"))
            {
                String appCond = "";
                if (data.containsKey("appCond"))
                {
                    appCond = data.get("appCond");
                }
                boolean doShow = true;
                // appCond is an operator followed by a version code compared with
                // BuildConfig.VERSION_CODE: ">=120" gives cond ">=" and v 120, "<5" gives "<" and
                // 5, and "!=7" gives "!=" and 7. An unknown operator such as "==5", a non-numeric
                // version or a one-character value ends with doShow false, while a missing or
                // empty appCond shows the message.
                if (appCond != null && appCond.length() > 0)
                {
                    try
                    {
                        String cond = appCond.substring(0, 1);
                        String o = appCond.substring(1, 2);
                        // Without a second "=" the version starts right after the one-character
                        // operator.
                        String version = appCond.substring(1);
                        if (o.equals("="))
                        {
                            cond = cond + "=";
                            version = appCond.substring(2);
                        }
                        int v = Integer.parseInt(version);
                        switch (cond)
                        {
                            case ">":
                                doShow = BuildConfig.VERSION_CODE > v;
                                break;

                            case ">=":
                                doShow = BuildConfig.VERSION_CODE >= v;
                                break;

                            case "<":
                                doShow = BuildConfig.VERSION_CODE < v;
                                break;

                            case "<=":
                                doShow = BuildConfig.VERSION_CODE <= v;
                                break;

                            case "=":
                                doShow = BuildConfig.VERSION_CODE == v;
                                break;

                            case "!=":
                                doShow = BuildConfig.VERSION_CODE != v;
                                break;

                            default:
                                doShow = false;
                                break;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        doShow = false;
                    }
                }
                if (doShow)
                {
                    String link = data.get("link");
                    String text = data.get("text");
                    String showInApp = data.get("showInApp");
                    String id = data.get("id");
                    String isCritical = data.get("isCritical");
                    String title = "Lyrix";
                    // A missing or empty title falls back to "Lyrix".
                    if (data.containsKey("title") && data.get("title").length() > 0)
                    {
                        title = data.get("title");
                    }
                    ImageLoader imgLoader = ImageLoader.getInstance();
                    prefs = Utils.getPrefs(getApplicationContext());

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // The default tap target views the link; with no link the intent has no data.
                    if (link != null) intent.setData(Uri.parse(link));
                    // The request code is the id with "100" put in front as digits, so id "7"
                    // gives 1007. A non-numeric id, or one long enough to leave int range once
                    // prefixed, makes parseInt throw out of the method.
                    PendingIntent pIntent = PendingIntent.getActivity(this, Integer.parseInt("100" + id), intent, PendingIntent.FLAG_ONE_SHOT);
                    // "yes" routes the tap into the app instead of a plain ACTION_VIEW.
                    if ("yes".equals(showInApp))
                    {
                        Intent intentApp = new Intent(getApplicationContext(), Lyrix.class);
                        intentApp.putExtra("idNotif", id);
                        intentApp.putExtra("type", "all_notif");
                        intentApp.putExtra("link", link);
                        Lyrix.shouldRunIntent = true;
                        pIntent = PendingIntent.getActivity(this, Integer.parseInt("100" + id), intentApp, PendingIntent.FLAG_ONE_SHOT);
                    }
                    // The app logo is the large icon unless the message names a non-empty img.
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_lyrix_logo);
                    if (data.containsKey("img") && data.get("img").length() > 0)
                    {
                        // loadImageSync blocks until the image is fetched, which onMessageReceived
                        // allows because it runs off the main thread.
                        bmp = imgLoader.loadImageSync(data.get("img"), DisplayImageOptions.createSimple());
                    }
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "1")
                            .setLargeIcon(bmp)
                            .setContentTitle(title)
                            .setContentText(text)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                            .setAutoCancel(true)
                            .setVibrate(new long[]{50, 100})
                            .setSound(soundUri)
                            .setSmallIcon(R.drawable.ic_stat_lyrix)
                            .setContentIntent(pIntent);
                    NotificationManager mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    // From Android O a notification needs a channel, and the id "1" here must
                    // match the one passed to the builder.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        NotificationChannel mChannel = new NotificationChannel("1", "all", NotificationManager.IMPORTANCE_HIGH);
                        mNotifManager.createNotificationChannel(mChannel);
                    }

                    // Critical messages ignore pushToggle and post under "10" + id, so id "7"
                    // gives 107, apart from the 1007 a non-critical message with that id would
                    // use.
                    if ("yes".equals(isCritical))
                    {
                        mNotifManager.notify(Integer.parseInt("10" + id), notifBuilder.build());
                    }
                    else if (prefs.getBoolean("pushToggle", true))
                    {
                        mNotifManager.notify(Integer.parseInt("100" + id), notifBuilder.build());
                    }
                }
            }
            else
            {
                // Direct messages carry their own type, image, text, link and notification id and
                // skip the version check.
                String type = data.get("type");
                String img = data.get("img");
                String text = data.get("text");
                String link = data.get("link");
                String notifId = data.get("notif_id");

                ImageLoader imgLoader = ImageLoader.getInstance();
                prefs = Utils.getPrefs(getApplicationContext());

                // Every direct notification opens Lyrix with the id, type and link extras set for
                // it to act on.
                Intent intent = new Intent(getApplicationContext(), Lyrix.class);
                intent.putExtra("idNotif", notifId);
                intent.putExtra("type", type);
                intent.putExtra("link", link);
                Lyrix.shouldRunIntent = true;
                // notif_id is used unprefixed as both the request code and the notification id,
                // and it must parse as an int.
                PendingIntent pIntent = PendingIntent.getActivity(this, Integer.parseInt(notifId), intent, PendingIntent.FLAG_ONE_SHOT);
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The large icon is fetched synchronously from img, and the title is always
                // "Lyrix".
                NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this, "2")
                        .setLargeIcon(imgLoader.loadImageSync(img, DisplayImageOptions.createSimple()))
                        .setContentTitle("Lyrix")
                        .setContentText(text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                        .setAutoCancel(true)
                        .setVibrate(new long[]{50, 100})
                        .setSound(soundUri)
                        .setSmallIcon(R.drawable.ic_stat_lyrix)
                        .setContentIntent(pIntent);
                NotificationManager mNotifManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    // Channel "2" uses default importance, below the high importance of the topic
                    // channel.
                    NotificationChannel mChannel = new NotificationChannel("2", "other", NotificationManager.IMPORTANCE_DEFAULT);
                    mNotifManager.createNotificationChannel(mChannel);
                }

                // Direct messages have no critical flag, so pushToggle alone decides whether they
                // show.
                if (prefs.getBoolean("pushToggle", true))
                {
                    mNotifManager.notify(Integer.parseInt(notifId), notifBuilder.build());
                }
            }
        }
    }
}
