/*
 * Robolectric tests of GcmPlugin registration. The register helper sets the game object that
 * receives callbacks, asks for an id, settles the main thread and returns all Unity messages so
 * far. The tests check three cases: with Play services installed, two registrations send two
 * identical OnRegistered messages; with no active network, OnError carries SERVICE_NOT_AVAILABLE;
 * and without the package, a dialog shows and nothing is sent.
 */
package jp.co.misarel.unity_plugins.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.List;

import jp.co.misarel.unity_plugins.MainActivity;
import jp.co.misarel.unity_plugins.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GcmPluginTest {

    private List<String> register() throws Exception {
        GcmPlugin.getInstance().setGameObject("GcmObject");
        assertTrue(GcmPlugin.getInstance().getRegistrationId());
        UnityHost.settle();
        return UnityHost.messages();
    }

    @Test
    public void registersWithTheSameToken() throws Exception {
        UnityHost.start();
        UnityHost.install("com.google.android.gms");
        register();
        List<String> messages = register();
        assertEquals(2, messages.size());
        // resultCode -1 is Activity.RESULT_OK, and the registration id may be any non-empty run of
        // characters without quotes.
        assertTrue(messages.get(0).matches("GcmObject\\.OnRegistered \\{\"requestCode\":9100,\"resultCode\":-1,\"error\":null,\"registrationId\":\"[^\"]+\"}"));
        assertEquals(messages.get(0), messages.get(1));
    }

    @Test
    public void offlineSendsError() throws Exception {
        MainActivity activity = UnityHost.start().get();
        UnityHost.install("com.google.android.gms");
        // Null active network info is the offline case.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("GcmObject.OnError {\"requestCode\":9100,\"resultCode\":0,\"error\":\"SERVICE_NOT_AVAILABLE\",\"registrationId\":null}",
                register().get(0));
    }

    @Test
    public void withoutPlayServicesShowsDialog() throws Exception {
        UnityHost.start();
        GcmPlugin.getInstance().setGameObject("GcmObject");
        // Without com.google.android.gms installed, getRegistrationId returns false and only the
        // dialog follows.
        assertFalse(GcmPlugin.getInstance().getRegistrationId());
        UnityHost.settle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(UnityHost.messages().isEmpty());
    }
}
