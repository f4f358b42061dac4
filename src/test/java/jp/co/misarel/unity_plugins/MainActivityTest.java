/*
 * Robolectric tests of MainActivity and NotificationUtils. They check that startup publishes the
 * activity to getInstance and UnityPlayer.currentActivity, sets the foreground flag and creates
 * the channel; that a registered handler receives activity results; that a due notification is
 * posted only while the activity is paused; and that cancelling one id leaves the other alarm.
 * notifyIn60s drives one notification through registration, its alarm and the main looper.
 */
package jp.co.misarel.unity_plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndFollowsForeground() {
        ActivityController<MainActivity> controller = UnityHost.start();
        MainActivity activity = controller.get();
        assertSame(activity, MainActivity.getInstance());
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(MainActivity.isForeground);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Boys", manager.getNotificationChannel("jp_co_misarel_boys").getName());
        controller.pause();
        assertFalse(MainActivity.isForeground);
    }

    @Test
    public void handsActivityResultsToRegisteredEvents() {
        MainActivity activity = UnityHost.start().get();
        final Intent[] received = new Intent[1];
        MainActivity.registerOnActivityResultHackedEvent(new MainActivity.HackedEvent() {
            @Override
            public boolean dispatch(int requestCode, int resultCode, Intent data) {
                received[0] = resultCode == Activity.RESULT_OK ? data : null;
                // Returning true for code 7 claims the result, so the superclass never sees it.
                return requestCode == 7;
            }
        });
        Intent data = new Intent();
        shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, data);
        assertSame(data, received[0]);
    }

    private void notifyIn60s(MainActivity activity, String message, int id) {
        // register takes seconds since the epoch. For example, at 1,000,000,000 ms the due time is
        // 1,000,060 s, so the alarm must be set for 1,000,060,000 ms.
        int unixTime = (int) (System.currentTimeMillis() / 1000) + 60;
        NotificationUtils.register(message, unixTime, id);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The long factor keeps the product out of int range: seconds near 1.7 billion times 1000
        // would overflow an int.
        assertEquals(unixTime * 1000L, alarm.getTriggerAtMs());
        // Fires the alarm at once, without waiting; idling then runs whatever its handling posted
        // to the main looper.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void notificationShownOnlyInBackground() {
        ActivityController<MainActivity> controller = UnityHost.start();
        NotificationManager manager = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        notifyIn60s(controller.get(), "in front", 1);
        // Nothing is posted while the activity is in front.
        assertEquals(0, shadowOf(manager).size());

        // Once paused, isForeground is false, so id 2 is shown with the app name as title and the
        // message as text, on the shared channel.
        controller.pause();
        notifyIn60s(controller.get(), "Your stamina is full", 2);
        Notification notification = shadowOf(manager).getNotification(2);
        assertEquals("Boys", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your stamina is full", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("jp_co_misarel_boys", notification.getChannelId());
    }

    @Test
    public void cancelledNotificationNeverFires() {
        MainActivity activity = UnityHost.start().get();
        NotificationUtils.register("one", (int) (System.currentTimeMillis() / 1000) + 60, 1);
        NotificationUtils.register("two", (int) (System.currentTimeMillis() / 1000) + 60, 2);
        NotificationUtils.cancel(2);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The remaining alarm's PendingIntent has request code 1, so the id serves as the request
        // code and cancel(2) removed only its own alarm.
        assertEquals(1, shadowOf(alarms.getScheduledAlarms().get(0).operation).getRequestCode());
    }
}
