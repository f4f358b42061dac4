/*
 * Robolectric tests for two gamekit entry points, each run on a fresh MainActivity from
 * UnityHost.start. One checks that AccountService.createAccount returns the same account for one
 * Android ID and a different one after the ID changes. The other checks that
 * LineAndroid._LinePostAndroid starts a view intent for the given URI only once the package
 * jp.naver.line.android is installed.
 */
package jp.co.misarel.gamekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import jp.co.misarel.unity_plugins.MainActivity;
import jp.co.misarel.unity_plugins.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameKitTest {

    @Test
    public void accountIdFollowsAndroidId() {
        MainActivity activity = UnityHost.start().get();
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        String account = AccountService.createAccount(activity);
        // A repeated call with an unchanged ID must give the same account.
        assertEquals(account, AccountService.createAccount(activity));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "1234567890abcdef");
        assertNotEquals(account, AccountService.createAccount(activity));
    }

    @Test
    public void linePostNeedsLine() {
        MainActivity activity = UnityHost.start().get();
        // Without that package, the call returns false and starts nothing.
        assertFalse(LineAndroid._LinePostAndroid(activity, "line://msg/text/hello"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // After the package is added to the shadow package manager, the same call returns true and
        // starts an ACTION_VIEW intent carrying the URI unchanged.
        UnityHost.install("jp.naver.line.android");
        assertTrue(LineAndroid._LinePostAndroid(activity, "line://msg/text/hello"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("line://msg/text/hello"), intent.getData());
    }
}
