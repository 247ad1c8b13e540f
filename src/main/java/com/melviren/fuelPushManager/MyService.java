/*
 * Runs a once-per-second countdown that posts local notifications for six timers kept in the
 * "TimeToNotify" preferences. onCreate queues the first tick on a Handler. On its first pass,
 * updateTime loads the counters; every tick then decrements them, writes them back, and calls
 * showPush for any counter that has just crossed zero. Each tick re-posts itself until every
 * counter is past its notify window or the static StopService flag is seen, and then the service
 * stops itself. Tapping a notification opens the launch activity of the package named in
 * PackageName.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
    /**
     * Guards the one-time load of counters from preferences. It is static, so onCreate clears it
     * to make each new instance read the stored values instead of starting from zeroed fields.
     */
    public static boolean isServiceActive = false;
    /**
     * When true at the next tick, every stored counter is reset and the service stops instead of
     * counting.
     */
    public static boolean StopService = false;
    /**
     * Energy counts down in milliseconds, 1000 per tick. The other five count down by 1 per tick.
     * Each mirrors the value last committed to preferences.
     */
    int energyPushTimeLeft, reminderTimeLeft, healthTimeLeft, dailyTimeLeft, weaklyTimeLeft, monthlyTimeLeft;
    public static String ReminderText, EnergyText;
    public final String PackageName = "com.acg.wwII.warship.fallout";
    private final Handler mHandler = new Handler();
    /**
     * An exception thrown during a tick stops the service. The re-post is the last step of
     * updateTime, so no further tick is queued after a failure.
     */
    Runnable mUpdateTime = new Runnable() {
        public void run() {
            try {
                updateTime();

            } catch (Exception ignored) {
                stopSelf();
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        isServiceActive = false;
        StopService = false;
        // Clears any queued tick so only the one posted below drives the chain. The first tick
        // runs about one second after creation.
        stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs when started.
        return null;
    }

    @Override
    public void onDestroy() {
        // A service stopped from outside queues no further tick.
        stopTimer();
        super.onDestroy();
    }

    void updateTime() {
        Log.e("", " timer started ");
        // Storing every timer as already past its notify window keeps a later start from resuming
        // the old countdown or notifying for it.
        if (StopService) {
            mHandler.removeCallbacks(mUpdateTime);
            Log.e("", " pause service called");
            SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            // These values sit just below each window. On the next run's first tick they become
            // -2000 and -2, so nothing fires and the stop check passes at once.
            prefEditor.putInt("TimeInMilis", -1000);
            prefEditor.commit();
            prefEditor.putInt("ReminderCallDuration", -1);
            prefEditor.commit();
            prefEditor.putInt("healthTimer", -1);
            prefEditor.commit();
            prefEditor.putInt("dailyLeaderBoardTimer", -1);
            prefEditor.commit();
            prefEditor.putInt("weaklyLeaderBoardTimer", -1);
            prefEditor.commit();
            prefEditor.putInt("MonthlyLeaderBoardTimer", -1);
            prefEditor.commit();
            isServiceActive = false;

            stopSelf();
        } else {
            SharedPreferences settings;
            // Counters are read from preferences only on this instance's first tick; later ticks
            // continue from the fields. A missing key reads as 0, which becomes -1 (or -1000 for
            // energy) on the first tick and so lands inside the notify window.
            if (isServiceActive == false) {

                isServiceActive = true;
                settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
                int energyPushTime = settings.getInt("TimeInMilis", 0);

                Log.e("", " energyPushTime = " + energyPushTime);
                int timeReminder = settings.getInt("ReminderCallDuration", 0);
                Log.e("", " timeReminder = " + timeReminder);

                energyPushTimeLeft = energyPushTime;
                reminderTimeLeft = timeReminder;

                healthTimeLeft = settings.getInt("healthTimer", 0);
                dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
                weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
                monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);

            }

            // Each value is committed every tick so a restarted service resumes from the last
            // count. Example: energy stored as 2500 becomes 1500, then 500, then -500, which
            // triggers the energy notice. The next tick gives -1500, outside the window, so that
            // notice fires once.
            energyPushTimeLeft = (energyPushTimeLeft - 1000);
            Log.e("", "" + energyPushTimeLeft);
            settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefEditor = settings.edit();
            prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
            prefEditor.commit();
            reminderTimeLeft = reminderTimeLeft - 1;
            Log.e("", "" + reminderTimeLeft);
            prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
            prefEditor.commit();
            healthTimeLeft--;
            Log.e("Health Time Left", "" + healthTimeLeft);
            prefEditor.putInt("healthTimer", healthTimeLeft);
            prefEditor.commit();
            dailyTimeLeft--;
            Log.e("Daily Time Left", "" + dailyTimeLeft);
            prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
            prefEditor.commit();
            weaklyTimeLeft--;
            Log.e("Weekly Time Left", "" + weaklyTimeLeft);
            prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
            prefEditor.commit();
            monthlyTimeLeft--;
            Log.e("Monthly Time Left", "" + monthlyTimeLeft);
            prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
            prefEditor.commit();

            if ((energyPushTimeLeft < 0) && (energyPushTimeLeft >= -1000)) {
                // energy is full!!!!
                showPush("Energy is Full", "Your Energy is now Full!!\nCome back and take on the enemy ships.", 1);
            }
            // The other counters notify only on the tick they reach exactly -1, so each fires once
            // per countdown.
            if ((reminderTimeLeft < 0) && (reminderTimeLeft >= -1)) {
                showPush("Come Back!", "Enemy ships are advancing, take them on", 2);
            }

            // Each notice has its own id, so it replaces only an earlier notice of the same kind.
            if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
                showPush("Your purchase is complete", "Your purchase is complete", 3);
            }
            if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
                showPush("Your upgrade is complete", "Your upgrade is complete", 4);
            }
            if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) {
                showPush("Weekly competition has ended", "Click to Claim Your Rewards", 5);
            }
            if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
                showPush("Monthly competition has ended", "Click to Claim Your Rewards", 6);
            }
            // The service ends only once every counter is below its window. While any counter is
            // still counting or due, the next tick is queued one second later.
            if (monthlyTimeLeft < -1 && weaklyTimeLeft < -1 && dailyTimeLeft < -1 && healthTimeLeft < -1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000) {
                Log.e("", " Stopping Service ");
                stopSelf();
            } else {

                mHandler.postDelayed(mUpdateTime, 1000);
            }

        }

    }

    void showPush(CharSequence title, CharSequence disc, int id) {
        Log.e("showPush", title.toString());

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Resources res = this.getResources();

        int icon;
        try {
            // The icon comes from the package named in PackageName, not from this service's own
            // package.
            icon = this.getPackageManager().getApplicationInfo(this.PackageName, 0).icon;
        } catch (PackageManager.NameNotFoundException e1) {
            // Package info unavailable, look up the icon drawable by name instead.
            icon = res.getIdentifier("app_icon", "drawable", this.PackageName);


            e1.printStackTrace();
        }


        Notification notification = new Notification(icon, title, System.currentTimeMillis());

        // The launch intent of that package becomes the tap action. Passing id as the request code
        // keeps a separate PendingIntent per kind of notice, and FLAG_UPDATE_CURRENT updates an
        // existing one in place.
        Intent IntentToOPenGame = getPackageManager().getLaunchIntentForPackage(this.PackageName);
        PendingIntent contentIntent = PendingIntent.getActivity(MyService.this, id, IntentToOPenGame, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(this, title, disc, contentIntent);
        // Tapping dismisses the notice; sound and vibration use the system defaults.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;

        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if (mNotificationManager != null) {
            mNotificationManager.notify(id, notification);
        }
    }

    /**
     * Removes every queued tick of mUpdateTime. onCreate calls it before posting the first tick,
     * so only one tick chain runs per instance.
     */
    public void stopTimer() {
        try {
            mHandler.removeCallbacks(mUpdateTime);

        } catch (Exception ignored) {

        }
    }
}
