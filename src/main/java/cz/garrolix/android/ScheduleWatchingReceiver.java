/*
 * Shows a reminder notification when a scheduled programme is about to start. It reads the program
 * id and title from the broadcast intent, builds a share link from the id and opens LoginActivity
 * with that link when the notification is tapped. The same program id is then passed to
 * NotificationUtils.eraseScheduledNotification.
 */
package cz.garrolix.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import cz.garrolix.android.util.NotificationUtils;

public class ScheduleWatchingReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_PROGRAM_ID = "PROGRAM_ID";
    public static final String NOTIFICATION_TITLE = "PROGRAM_TITLE";
    /**
     * A single fixed id means each new reminder replaces the one shown before.
     */
    private static final int NOTIFICATION_ID = 0;
    private static final String SHARE_URL = "http://media.example/share/event/";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.WearableExtender wearableExtender =
                new NotificationCompat.WearableExtender()
                        .setHintHideIcon(true);

        // The id becomes the last path segment, which LoginActivity reads as the share id; the
        // "event" segment makes it a non-channel share.
        String uri = SHARE_URL + intent.getStringExtra(
                NOTIFICATION_PROGRAM_ID
        );

        PendingIntent viewPendingIntent =
                PendingIntent.getActivity(context, 0,
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(uri),
                                context,
                                LoginActivity.class),
                                0);


        // The light flashes 500 ms on and 5000 ms off, and the notification disappears once
        // tapped.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(intent.getStringExtra(NOTIFICATION_TITLE))
                        .setContentText(context.getString(R.string.notification_starting))
                        .setContentIntent(viewPendingIntent)
                        .setLights(0xff409CFF, 500, 5000)
                        .setAutoCancel(true)
                        .extend(wearableExtender);

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        NotificationUtils.eraseScheduledNotification(context, intent.getStringExtra(
                NOTIFICATION_PROGRAM_ID));
    }
}
