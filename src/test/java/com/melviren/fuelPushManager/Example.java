/*
 * Drives the real MyService so its output can be watched instead of asserted. The comma-separated
 * -Dtimers values go into the TimeToNotify preferences in MyServiceTest.KEYS order, and the
 * service is then started through Robolectric. The main looper is advanced one second at a time
 * until the service stops itself. Each second, every notification id whose posted object changed
 * is printed, and the stored timers are printed at the end.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Plays the app's part: stores the timers given in -Dtimers, starts MyService, sets StopService at
 * second -Dstop, and prints what the service posts each second. Run it with
 * mvn -q test -Dtest=Example -Dtimers=2500,3,0,5,7,9 [-Dstop=N]
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences settings = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        // Positions map to KEYS by index, so "2500,,0" leaves ReminderCallDuration unset but still
        // stores 0 under healthTimer; with no property the split yields one empty entry and
        // nothing is stored.
        String[] timers = System.getProperty("timers", "").split(",");
        for (int i = 0; i < timers.length; i++) {
            if (!timers[i].isEmpty()) {
                prefEditor.putInt(MyServiceTest.KEYS[i], Integer.parseInt(timers[i]));
            }
        }
        prefEditor.commit();
        // Seconds start at 1, so the default -1 never matches and the flag stays untouched.
        int stop = Integer.getInteger("stop", -1);
        ShadowNotificationManager notifications =
                shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Indexed directly by notification id 1 to 6, with slot 0 unused; the check below compares
        // by reference, so a repost as a new object prints again.
        Notification[] shown = new Notification[7];

        MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
        for (int second = 1; !shadowOf(service).isStoppedBySelf(); second++) {
            if (second == stop) {
                MyService.StopService = true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            for (int id = 1; id <= 6; id++) {
                Notification n = notifications.getNotification(id);
                if (n != shown[id]) {
                    shown[id] = n;
                    System.out.println(second + "s id " + id + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                            + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace('\n', ' ')
                            + " | opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
                }
            }
        }
        // Unset keys print 0, the default given here, which looks the same as a stored 0.
        for (String key : MyServiceTest.KEYS) {
            System.out.println(key + " = " + settings.getInt(key, 0));
        }
    }
}
