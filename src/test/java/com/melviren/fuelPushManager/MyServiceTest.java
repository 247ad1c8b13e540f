/*
 * Tests MyService's countdown by seeding the six timers in the TimeToNotify preferences, starting
 * the service through Robolectric, and idling the main looper one second per step. seconds
 * advances the shared clock and records, per notification id, the second at which a new
 * Notification object first appeared. The assert helpers then check the stored timer values and
 * those post times. JUnit builds a fresh instance per test, so clock, last and postedAt start at
 * zero each time.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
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
 * Runs the real MyService as Android does, through Robolectric's service controller, with the main
 * looper idled one second at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    /**
     * A key's index is also its value's position in start, assertStored and Example's -Dtimers,
     * and its notification id is that index plus one.
     */
    static final String[] KEYS = {"TimeInMilis", "ReminderCallDuration", "healthTimer",
            "dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer"};

    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
    final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    final Notification[] last = new Notification[7];
    /** Per id, the second at which its notification was posted; -1 once it is posted again. */
    final int[] postedAt = new int[7];
    /**
     * Ticks idled so far; it is 0 only before the first tick, so a postedAt of 0 means never
     * posted.
     */
    int clock;

    /**
     * Only as many keys as values are written, so start() with none leaves earlier values for the
     * new service to resume from.
     */
    MyService start(int... timers) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < timers.length; i++) {
            editor.putInt(KEYS[i], timers[i]);
        }
        editor.commit();
        return Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
    }

    void seconds(int n) {
        for (int i = 0; i < n; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            clock++;
            for (int id = 1; id <= 6; id++) {
                Notification posted = notifications.getNotification(id);
                if (posted != last[id]) {
                    // The first change records the current second and any later change sets -1; a
                    // timer posting at second 3 and again at 5 ends at -1, failing assertPostedAt.
                    postedAt[id] = postedAt[id] == 0 ? clock : -1;
                    last[id] = posted;
                }
            }
        }
    }

    void assertStored(int... timers) {
        for (int i = 0; i < KEYS.length; i++) {
            // The default 12345 makes an unwritten key fail, and callers must pass all six values.
            assertEquals(KEYS[i], timers[i], prefs.getInt(KEYS[i], 12345));
        }
    }

    void assertPostedAt(int id, int second) {
        assertEquals("notification " + id, second, postedAt[id]);
    }

    @Test
    public void countsDownEachSecondAndANewInstanceResumes() {
        MyService first = start(5000, 5, 6, 7, 8, 9);
        seconds(1);
        assertStored(4000, 4, 5, 6, 7, 8);
        seconds(1);
        assertStored(3000, 3, 4, 5, 6, 7);

        // The process dies with its queued tick; Android restarts the sticky service.
        first.stopTimer();
        // No values written, so this instance is expected to continue from the 3000, 3, 4 … left
        // behind.
        MyService second = start();
        seconds(1);
        assertStored(2000, 2, 3, 4, 5, 6);

        // Stopped from outside, as stopService does, it counts no further.
        second.onDestroy();
        seconds(2);
        assertStored(2000, 2, 3, 4, 5, 6);
    }

    @Test
    public void eachTimerPostsItsOwnNotificationOnceWhenItRunsOut() {
        start(2500, 3, 0, 5, 7, 9);
        seconds(12);
        // The ms timer goes 2500, 1500, 500, -500 and posts at second 3; a seconds timer n posts
        // at second n+1, so 3 posts at 4 and 0 at 1.
        int[] expected = {3, 4, 1, 6, 8, 10};
        for (int id = 1; id <= 6; id++) {
            assertPostedAt(id, expected[id - 1]);
        }

        Notification n = notifications.getNotification(2);
        assertEquals("Come Back!", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
        // The icon and the activity that a tap opens are the app's own.
        assertNotEquals(0, n.icon);
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), n.icon);
        assertEquals(Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void stopServiceEndsTheTimersAndStops() {
        MyService service = start(60000, 30, 30, 30, 30, 30);
        seconds(1);
        MyService.StopService = true;
        seconds(1);

        // One tick after the flag, every timer is expected at -1000 or -1 regardless of what
        // remained.
        assertStored(-1000, -1, -1, -1, -1, -1);
        assertFalse(MyService.isServiceActive);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // A later start neither resumes the old countdown nor notifies for it.
        MyService again = start();
        seconds(1);
        assertTrue(shadowOf(again).isStoppedBySelf());
        assertTrue(notifications.getAllNotifications().isEmpty());
    }

    @Test
    public void stopsByItselfOnceEveryTimerIsPastItsWindow() {
        // The five unwritten keys end at -4 after four ticks, as if counted down from 0.
        MyService service = start(2000);
        seconds(3);
        assertFalse(shadowOf(service).isStoppedBySelf());
        seconds(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertStored(-2000, -4, -4, -4, -4, -4);

        // Five more seconds change nothing, so no tick stays queued after the self-stop.
        seconds(5);
        assertStored(-2000, -4, -4, -4, -4, -4);
    }

    @Test
    public void msTimerNotifiesOnlyInItsWindowAndUnsetKeysOnTheFirstTick() {
        start(1000);
        seconds(1);
        // At second 1 the ms timer sits at exactly 0 and does not notify, while every unset key
        // does.
        assertPostedAt(1, 0);
        for (int id = 2; id <= 6; id++) {
            assertPostedAt(id, 1);
        }
        seconds(2);
        // Posted at second 2, at -1000, and not again at second 3, or postedAt would read -1.
        assertPostedAt(1, 2);
    }
}
