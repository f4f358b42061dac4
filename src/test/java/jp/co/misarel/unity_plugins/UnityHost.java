/*
 * start resets the billing store and makes AsyncTasks run inline, so IabHelper's tasks finish
 * inside the call that starts them. settle then drains the main looper and answers buy screens.
 * run reads each line and splits it on spaces into at most five words. The first word chooses a
 * plugin call or a device change. After every line it prints, in order: the returned value, the
 * activities started, new UnitySendMessage entries, new notifications and the latest dialog. The
 * counters sent and posted keep entries from being printed twice.
 */
package jp.co.misarel.unity_plugins;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation.ActivityResult;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.billing.PlayStore;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import jp.co.misarel.gamekit.AccountService;
import jp.co.misarel.gamekit.LineAndroid;
import jp.co.misarel.unity_plugins.gcm.GcmPlugin;
import jp.co.misarel.unity_plugins.purchasing.PurchasePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: plays Unity's part, and the device's, under Robolectric. It brings MainActivity up,
 * runs the calls of the file named by -Dcalls, one a line, as the game's scripts make them, and
 * prints what comes back. Not a test: it asserts nothing, and surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * Null until a product line or a playStore call sets it; settle answers buy screens only while
     * it is set.
     */
    private static PlayStore store;

    /** Android starting the game: MainActivity through create, start and resume. */
    public static ActivityController<MainActivity> start() {
        // AsyncTasks run at once, on the main thread.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Cleared so that a store from an earlier start doesn't answer this start's purchases.
        store = null;
        // Runs create, start and resume, so onResume has set isForeground to true by the time
        // start returns.
        return Robolectric.buildActivity(MainActivity.class).create().start().resume();
    }

    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Makes the package visible to the package manager only; nothing is launched.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A device with the Play Store: bindService for billing reaches this stand-in. */
    public static PlayStore playStore() {
        Application app = RuntimeEnvironment.getApplication();
        // A new store on each call, so products added to an earlier store are not carried over.
        store = new PlayStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Ties the bind intent that IabHelper sends to this store, so bindService succeeds and
        // onServiceConnected receives the store as its binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** Runs what is due on the main thread; a buy screen started meanwhile answers as the Play Store would. */
    public static List<Intent> settle() throws Exception {
        List<Intent> started = new ArrayList<Intent>();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Loops because answering a purchase can start further activities, which are drained in
        // turn.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(intent);
            if ("com.android.vending.billing.PURCHASE".equals(intent.getAction()) && store != null) {
                ActivityResult answer = store.answer(intent);
                MainActivity activity = MainActivity.getInstance();
                // The store's answer goes to the live MainActivity under the request code of the
                // last startIntentSenderForResult, so it reaches the registered handlers as a real
                // result would.
                shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, answer.getResultCode(), answer.getResultData());
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        return started;
    }

    /** What UnityPlayer.UnitySendMessage has sent to the game's scripts. */
    public static List<String> messages() {
        List<String> messages = new ArrayList<String>();
        // Returns every entry tagged Unity that has been logged so far, so callers must track how
        // many they have already printed.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void run() throws Exception {
        ActivityController<MainActivity> controller = start();
        MainActivity activity = controller.get();
        PurchasePlugin purchase = new PurchasePlugin();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // The script's clock: wait moves it forward instead of the system clock, and notify adds
        // its delay to it.
        long now = System.currentTimeMillis();
        int sent = 0;
        int posted = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // At most five parts, so the last part of a product line keeps its spaces.
            String[] call = line.trim().split(" ", 5);
            // Skips blank lines and lines that start with #; a # after leading spaces is not
            // treated as a comment.
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            Object returned = null;
            switch (call[0]) {
                case "device-id": Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, call[1]); break;
                case "install": install(call[1]); break;
                case "background": controller.pause(); break;
                case "foreground": controller.resume(); break;
                case "wait":
                    // For example, wait 60 moves now forward by 60,000 ms, and every alarm due by
                    // then fires.
                    now += Long.parseLong(call[1]) * 1000;
                    for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                        if (alarm.getTriggerAtMs() <= now) {
                            alarms.fireAlarm(alarm);
                        }
                    }
                    break;
                case "account": returned = AccountService.createAccount(activity); break;
                case "line": returned = LineAndroid._LinePostAndroid(activity, call[1]); break;
                // The message is everything after the third space, so it may contain spaces. For
                // example, notify 2 60 Your stamina is full schedules Your stamina is full, id 2,
                // for 60 seconds after now.
                case "notify": NotificationUtils.register(line.trim().split(" ", 4)[3], (int) (now / 1000) + Integer.parseInt(call[2]), Integer.parseInt(call[1])); break;
                case "cancel": NotificationUtils.cancel(Integer.parseInt(call[1])); break;
                // Sets the object that receives callbacks before the registration id is requested;
                // returned holds the boolean result.
                case "gcm": GcmPlugin.getInstance().setGameObject(call[1]); returned = GcmPlugin.getInstance().getRegistrationId(); break;
                // The first product line creates and binds the store, and later lines add to that
                // same store.
                case "product": (store != null ? store : playStore()).addProduct(call[1], call[2], call[3], call[4]); break;
                case "init": purchase.init(call[1]); break;
                case "sku": purchase.addSku(call[1]); break;
                case "items": purchase.getItemList(); break;
                case "buy": returned = purchase.purchase(call[1], call[2]); break;
                default: throw new IllegalArgumentException("unknown call: " + line);
            }
            // Calls with no return value leave returned null and print nothing, while a Boolean
            // false is still printed.
            if (returned != null) {
                System.out.println("returned " + returned);
            }
            for (Intent intent : settle()) {
                System.out.println("activity started " + intent);
            }
            List<String> messages = messages();
            for (; sent < messages.size(); sent++) {
                System.out.println("UnitySendMessage " + messages.get(sent));
            }
            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            for (; posted < shown.size(); posted++) {
                Notification notification = shown.get(posted);
                // Title comes from EXTRA_TITLE; the text is read as a CharSequence.
                System.out.println("notification " + notification.extras.getString(Notification.EXTRA_TITLE) + ": " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            if (ShadowAlertDialog.getLatestAlertDialog() != null) {
                System.out.println("dialog " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
                // Reset so the same dialog isn't printed again after later lines.
                ShadowAlertDialog.reset();
            }
        }
    }
}
