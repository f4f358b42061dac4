/*
 * Hosts the Unity player as the app's activity, publishes the latest created instance through a
 * static getter, and keeps a static foreground flag that onResume sets and onPause clears. On
 * Android 8 and later, creation also registers the notification channel. Activity results go to
 * registered handlers in registration order; the first to return true claims the result, and only
 * when none does is it passed to the superclass.
 */
package jp.co.misarel.unity_plugins;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Unity's launcher activity. Plug-ins reach it through getInstance, and get activity results
 * through registered HackedEvents.
 */
public class MainActivity extends UnityPlayerActivity {

    /**
     * Returning true claims the result, so later handlers and the superclass don't see it.
     */
    public interface HackedEvent {
        boolean dispatch(int requestCode, int resultCode, Intent data);
    }

    private static MainActivity instance;
    /**
     * Static, so handlers outlive any one activity instance; nothing here removes them.
     */
    private static final List<HackedEvent> hackedEvents = new ArrayList<HackedEvent>();

    // NotificationUtils shows notifications only while this is false.
    public static boolean isForeground = false;

    public static MainActivity getInstance() {
        return instance;
    }

    public static void registerOnActivityResultHackedEvent(HackedEvent event) {
        hackedEvents.add(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so getInstance returns null until the first activity is
        // created, and after that the latest one.
        instance = this;

        // Androidのバージョンが8以上の場合はNotificationUtilsが使う通知チャンネルを作成する
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int nameId = getResources().getIdentifier("app_name", "string", getPackageName());
            // The channel ID must match the one NotificationUtils posts to. The tests expect
            // jp_co_misarel_boys, with the app_name string as the channel's visible name.
            NotificationChannel channel = new NotificationChannel("jp_co_misarel_boys", getString(nameId), NotificationManager.IMPORTANCE_DEFAULT);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isForeground = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (HackedEvent event : hackedEvents) {
            if (event.dispatch(requestCode, resultCode, data)) {
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
