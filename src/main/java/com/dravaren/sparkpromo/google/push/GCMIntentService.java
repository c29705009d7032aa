/*
 * Handles incoming cloud messages on an IntentService worker thread and turns them into one
 * status-bar notification. Error and deleted-message intents become a notification that shows
 * their extras. Data messages with a recipient and text become a notification with an optional
 * title, a downloaded large icon and a link. Tapping a notification that has a link sends an
 * intent with a click flag back to this same service, which waits for the screen to unlock and
 * then opens the link. Handling ends by releasing the wake lock taken by the broadcast receiver.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.dravaren.sparkpromo.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GCMIntentService extends IntentService {

    static final String TAG = "GCMIntentService";

    /**
     * This fixed id is shared by all notifications posted here, so each new one replaces the
     * previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Intents with no extras only reach the wake lock release below.
        if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
           /*
            * Filter messages based on message type. Since it is likely that GCM
            * will be extended in the future with new message types, just ignore
            * any message types you're not interested in, or that you don't
            * recognize.
            */
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                sendNotification("Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: " +
                        extras.toString());
            } else if ("gcm".equals(messageType)) {

                String recipient = extras.getString("recipient");
                String title = extras.getString("title");
                String message = extras.getString("msg");
                String icon = extras.getString("icon");
                String link = extras.getString("link");

                // Messages missing either recipient or msg are dropped without a notification;
                // title, icon and link may be null.
                if(recipient != null && message != null)
                    sendNotification(message, title, icon, link);

            } else if (extras.getInt("click", 0) != 0) {

                // Handles the click intents built in sendNotification, which carry click=1
                // together with the link to open.
                Log.i(TAG, "SparkPromo Push notification clicked.");

                String link = extras.getString("link");

                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if(keyguardManager == null){
                    Log.e(TAG,"No KeyguardManager.");
                }

                // Polls every 100 ms until the keyguard is gone, which blocks this worker thread,
                // so any intents queued behind this one wait until the user unlocks the screen.
                if (keyguardManager != null && keyguardManager.inKeyguardRestrictedInputMode()) {
                    Log.i(TAG, "Wait for screen unlock.");
                    try {
                        while(keyguardManager.inKeyguardRestrictedInputMode()){
                            Log.i(TAG, "Screen is still locked. Wait with opening link.");
                            Thread.sleep(100);
                        }

                        Log.i(TAG, "Screen is now unlocked. Open link (" + link + ").");
                    }
                    catch (Exception ex){
                        Log.e(TAG, "Error in waiting for screen unlock: " + ex.getMessage());
                    }

                    // The link is opened even if the wait was interrupted or failed.
                    openLink(link);
                }
                else{
                    Log.i(TAG, "Screen is unlocked. Open link (" + link + ").");
                    openLink(link);
                }
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void openLink(String link){

        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(link));
            // A Service context has no task of its own, so the activity has to be started in a new
            // task.
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            //Open only when there is an application that know how to launch this intent
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
            }
            else{
                Log.e(TAG, "SparkPromo Push Failed to open link. No activity found.");
            }
        } catch (Exception ex) {
            // Any exception while building or starting the intent is logged and swallowed, so the
            // tap then has no effect.
            Log.e(TAG, "SparkPromo Push Failed to open link (" + link + "): " + ex.getMessage());
            ex.printStackTrace();
        }

    }

    private void sendNotification(String msg) {
        sendNotification(msg, null, null, null);
    }

    private void sendNotification(String msg, String title, String icon, String link) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The color is a fully opaque ARGB accent. Big-text style shows the whole message when the
        // notification is expanded, while the content text is what the collapsed view shows.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.notif_icon)
                .setColor(Color.argb(255,37, 135, 154))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(msg))
                .setContentText(msg)
                .setSound(soundUri)
                .setAutoCancel(true);

        // A null or empty title falls back to the app name.
        if(title != null && !title.isEmpty()){
            mBuilder.setContentTitle(title);
        }
        else{
            mBuilder.setContentTitle(getString(R.string.app_name));
        }

        // The icon is fetched synchronously on this worker thread before the notification is
        // posted; when the download yields nothing, no large icon is set.
        InputStream is = DownloadFromUrl(icon);
        if(is != null) {
            Bitmap bm = BitmapFactory.decodeStream(is);
            mBuilder.setLargeIcon(bm);
        }

        PendingIntent contentIntent = null;
        try {

            //With a link the click is routed back to this service to open it, otherwise the app is launched
            if(link != null && !link.isEmpty()) {
                Intent resultIntent = new Intent(this, GCMIntentService.class);
                resultIntent.putExtra("link", link);
                resultIntent.putExtra("click", 1);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites
                // its extras, so it carries the link of the most recent notification.
                contentIntent = PendingIntent.getService(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            else {
                PackageManager manager = getPackageManager();
                Intent i = manager.getLaunchIntentForPackage(getPackageName());
                contentIntent = PendingIntent.getActivity(this, 0, i, 0);
            }

        } catch (Exception ex) {
            Log.e(TAG, "SparkPromo Push creating pending intent failed");
            ex.printStackTrace();
            // If no pending intent can be built, the notification is not posted at all.
            return;
        }

        mBuilder.setContentIntent(contentIntent);

        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * Reads the whole response into memory one byte at a time through a buffer and returns it as
     * an in-memory stream, so the connection is no longer needed when the bitmap is decoded.
     */
    public InputStream DownloadFromUrl(String link) {


        InputStream stream = null;

        try {
            URL url = new URL(link);

            URLConnection ucon = url.openConnection();
            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);

            int current = 0;

            while ((current = bis.read()) != -1) {
                buffer.write(current);
            }
            bis.close();

            stream = new ByteArrayInputStream(buffer.toByteArray());

        } catch (IOException e) {

        }

        // Any IOException, including a MalformedURLException from a bad link, leaves the result
        // null.
        return stream;
    }

}
