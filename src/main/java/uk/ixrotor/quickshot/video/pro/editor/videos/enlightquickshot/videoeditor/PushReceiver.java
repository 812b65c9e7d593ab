/*
 * Turns a broadcast carrying an "alarm_message" extra into a notification with that text, which
 * opens the main launcher activity when tapped. Missing extras or any other failure is caught and
 * printed, so no notification appears.
 */
package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    try {
      String message = intent.getExtras().getString("alarm_message");
      NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

      Intent notificationIntent = new Intent(context, Meri_Main_Launcher_Activity.class);
      // CLEAR_TOP with SINGLE_TOP brings an existing launcher activity to the front instead of
      // stacking a new copy above it.
      notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // With request code 0 and FLAG_UPDATE_CURRENT, the same pending intent is reused and its
      // extras updated each time.
      PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

      Notification notification = new Notification.Builder(context)
          .setContentIntent(contentIntent)
          .setSmallIcon(R.drawable.notify)
          .setContentTitle("Makeup Photo Editor")
          .setContentText(message)
          .setAutoCancel(true)
          .setOngoing(false)
          .build();
      // A fixed id of 0 makes each new message replace the previous notification. Auto-cancel
      // removes it once tapped.
      notificationManager.notify(0, notification);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
};
