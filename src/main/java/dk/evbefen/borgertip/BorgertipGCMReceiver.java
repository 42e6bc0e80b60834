/*
 * Turns incoming cloud-messaging broadcasts into a single high-priority notification that opens
 * the tip detail screen. onReceive drops send-error and deleted events, reads the "besked" extra
 * and hands it to sendNotification. sendNotification splits off the tip id into
 * GlobalState.CurrentTipId, sets the NEW_INTENT preference and GlobalState.CalledFromNotification,
 * and posts the notification. The tip id travels through that shared static rather than through
 * the intent, so the detail screen sees whichever id the latest message set.
 */
package dk.evbefen.borgertip;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import dk.evbefen.borgertip.activity.TipDetailActivity;

public class BorgertipGCMReceiver extends BroadcastReceiver {
    /**
     * Fixed id, so each new message replaces the notification already shown instead of adding
     * another.
     */
    public static final int NOTIFICATION_ID = 123987;
    private NotificationManager mNotificationManager;
    /**
     * Set by onReceive before sendNotification runs, which reads it for the system service, the
     * preferences and the intent.
     */
    private Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        ctx = context;
        String messageType = gcm.getMessageType(intent);
        // Any message type other than send-error or deleted, including a null type, goes on to the
        // notification path.
        if (!GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)
                && !GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
            String besked = intent.getStringExtra("besked");
            // A message without text has nothing to show.
            if (besked != null)
                sendNotification(context, 0, besked);
        }

        // Reported as success on every path, including ignored messages and messages without text.
        setResultCode(Activity.RESULT_OK);
    }

    // Put the message into a notification and post it.
    private void sendNotification(Context context, int antal, String msg) {
        // "besked" is "text#tipId". For example, "Hole in road#42" shows "Hole in road" and sets
        // CurrentTipId to 42. Without a numeric id the text is still shown, and CurrentTipId -1
        // makes the detail screen report that the tip is not found.
        String[] msgParts = msg.split("#");

        String message = msgParts[0];
        // The id must be all digits, so "Pothole#abc" gives -1 just like a message with no "#".
        GlobalState.CurrentTipId = msgParts.length > 1 && msgParts[1].matches("\\d+") ? Integer.parseInt(msgParts[1]) : -1;

        mNotificationManager = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("NEW_INTENT", true);
        // apply writes the flag asynchronously, so the notification is posted without waiting for
        // the disk.
        editor.apply();

        Intent intent = new Intent(ctx, TipDetailActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); // Reuse the activity if it is already on top

        intent.putExtra("FORCE_REFRESH", true);

        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setAutoCancel(true)
                        .setContentTitle(ctx.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(message))
                        .setContentText(message)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setColor(context.getResources().getColor(R.color.primary));


        mBuilder.setContentIntent(contentIntent);
        GlobalState.CalledFromNotification = true;

        Notification n = mBuilder.build();
        // onReceive always passes antal 0, so the notification's count stays 0.
        n.number = antal;
        mNotificationManager.notify(NOTIFICATION_ID, n);
    }
}
