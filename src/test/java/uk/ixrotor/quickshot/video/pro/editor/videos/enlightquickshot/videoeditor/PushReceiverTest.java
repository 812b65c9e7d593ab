package uk.ixrotor.quickshot.video.pro.editor.videos.enlightquickshot.videoeditor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushReceiverTest {

    @Test
    public void reminderBroadcastPostsNotificationThatOpensHome() {
        Application app = RuntimeEnvironment.getApplication();
        // the broadcast the home screen's exit alarm sends, delivered as the system delivers it
        Intent alarm = new Intent(app, PushReceiver.class);
        alarm.putExtra("alarm_message", app.getString(R.string.wellcome_msg));
        new PushReceiver().onReceive(app, alarm);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(app.getString(R.string.wellcome_msg), shadowOf(n).getContentText());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Meri_Main_Launcher_Activity.class.getName(), open.getComponent().getClassName());
    }
}
