/*
 * Receives Firebase Cloud Messaging traffic. Each new registration token is saved to shared
 * preferences and copied into PICmobileActivity.registrationId, and each incoming message with a
 * notification payload is shown as a local notification. fetchToken and getStoredToken are static
 * helpers for getting the installation ID and the saved token. Notification ids come from a static
 * counter that grows by one per shown notification.
 */
package dk.belnolor.PICmobile.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.belnolor.PICmobile.PICmobileActivity;
import dk.belnolor.PICmobile.R;

public class MessageService extends FirebaseMessagingService {

    /**
     * Starts at 1 on each process start. Since every shown notification takes a new id, earlier
     * notifications are not replaced.
     */
    public static int notificationId = 1;

    private static NotificationManager notificationManager;

    public static String fetchToken() {
        FirebaseInstallations.getInstance().getId().addOnSuccessListener(new OnSuccessListener<String>() {
            @Override public void onSuccess(String token) { PICmobileActivity.androidId = token; }
        });
        // Returns before the lookup completes. The ID appears later in
        // PICmobileActivity.androidId, and only if the success callback runs.
        return "";
    }

    public static String getStoredToken(Context context) {
        String token   = "";
        // Same preferences file name and key that onNewToken writes, so this reads back the last
        // saved token, or "" if none was saved.
        String SAVE_KEY = PICmobileActivity.class.getSimpleName();
        SharedPreferences sharedPreferences = context.getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);
        token = sharedPreferences.getString("fcmInstanceIdToken", "");
        if (token.isEmpty()) { Log.v("MessageService", "FCM Token not found."); return ""; }
        return token;
    }

    @Override
    public void onNewToken(String newToken) {
        super.onNewToken(newToken);
        String SAVE_KEY = PICmobileActivity.class.getSimpleName();
        SharedPreferences sharedPreferences = getSharedPreferences(SAVE_KEY, Context.MODE_PRIVATE);
        Log.v("MessageService","Saving FCM token");

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("fcmInstanceIdToken", newToken);
        // apply writes to disk asynchronously, while the in-memory preferences hold the new token
        // at once.
        editor.apply();
        PICmobileActivity.registrationId = newToken;
    }

    private void showNotification(String messageString) {
        if(notificationManager==null) {
            notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // Set up meta data and content
        CharSequence title = "PICmobile Notification";
        final String CHANNEL_ID = "PIC";
        // Creating a channel whose id already exists adds no second channel, so this repeats on
        // every notification without creating duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "PICmobile", NotificationManager.IMPORTANCE_DEFAULT)); }
        Bundle bundle = new Bundle();
        bundle.putInt("id", notificationId);

        // Generate notification
        NotificationCompat.InboxStyle inboxStyle = null;
        // Multi-line text gets an inbox layout with one line per "\n"-separated part; for example,
        // "A\nB" shows two lines. Single-line text keeps a null style and shows only the plain
        // content text.
        if (messageString.contains("\n")) {
            inboxStyle = new NotificationCompat.InboxStyle();
            String[] lines = messageString.split("\n");
            for (String line : lines) { inboxStyle.addLine(line); }
            inboxStyle.setSummaryText("");
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getBaseContext(), CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_pic_logo2).setOnlyAlertOnce(true).setAutoCancel(true).setContentText(messageString).setStyle(inboxStyle).setContentTitle(title).setExtras(bundle);
        notificationManager.notify(notificationId, builder.build());
        notificationId++;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Data-only messages carry no notification payload and are ignored here.
        if (message.getNotification()!=null) {
            RemoteMessage.Notification notification  = message.getNotification();
            showNotification(notification.getBody());
        }
    }
}
