/*
 * Bridges push-token registration to Unity. Unity sets the receiving game object's name with
 * setGameObject and then calls getRegistrationId, which checks that Google Play Services is
 * available and starts RegisterTask. The task fetches an InstanceID token off the main thread and
 * reports back with UnitySendMessage, calling OnRegistered or OnError with a JSON string.
 * setGameObject must come first, since the target name is read when the task starts.
 */
package jp.co.misarel.unity_plugins.gcm;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class GcmPlugin {

    private static final String TAG = GcmPlugin.class.getSimpleName();

    /**
     * The resultCode reported in the OnError payload.
     */
    public static final int RESULT_NG = 0;

    private String mGameObject;
    /**
     * The request code for the Play Services error dialog, which both JSON payloads also echo as
     * requestCode.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9100;

    /**
     * Eagerly created single instance, so the game object name set by one caller is shared by all.
     */
    private static GcmPlugin instance = new GcmPlugin();
    private GcmPlugin() {};

    public static GcmPlugin getInstance() {
        return instance;
    }

    public void setGameObject(String gameObject) {
        mGameObject = gameObject;
    }

    /**
     * Registration IDを取得する.
     *
     * @return リクエストの発行処理ができたかどうか
     */
    public boolean getRegistrationId() {
        boolean ret = false;

        // Returns false without starting a task when Play Services is unavailable; Unity then gets
        // no callback.
        if (checkPlayServices()) {

            new RegisterTask(UnityPlayer.currentActivity).execute(mGameObject);
            ret = true;
        }
        return ret;
    }

    /**
     * Google Play Servicesが利用可能かどうかをチェックする.
     *
     * @return Google Play Servicesが利用可能な場合true、それ以外の場合にはfalse
     */
    private boolean checkPlayServices() {
        boolean ret = false;

        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if (resultCode != ConnectionResult.SUCCESS) {
            // For fixable errors, the platform dialog is shown over the current Unity activity;
            // other errors only log.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(UnityPlayer.currentActivity, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * Keeps the activity weakly, so a pending task does not hold it in memory.
     */
    private static class RegisterTask extends AsyncTask<String, String, String> {
        private WeakReference<Activity> activityReference;

        public RegisterTask(Activity activity){
            activityReference = new WeakReference<Activity>(activity);
        }

        @Override
        protected String doInBackground(final String... params) {
            String msg = "";
            try {
                final Activity activity = activityReference.get();
                // getToken blocks on the network, which is why it runs in doInBackground.
                String registrationId = InstanceID.getInstance(activity).getToken(BoysPreferences.SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // Builds the JSON by hand: resultCode carries Activity.RESULT_OK and error is a
                // literal null.
                UnityPlayer.UnitySendMessage(params[0],"OnRegistered", "{\"requestCode\":" + String.valueOf(PLAY_SERVICES_RESOLUTION_REQUEST) +
                                                                   ",\"resultCode\":"  + String.valueOf(Activity.RESULT_OK) +
                                                                   ",\"error\":null" +
                                                                   ",\"registrationId\":\"" + registrationId + "\"}");
            }
            catch (IOException error) {
                Gson gson = new Gson();
                // Gson turns the exception message into a quoted, escaped JSON string, or the
                // literal null when the message is null.
                UnityPlayer.UnitySendMessage(params[0],"OnError", "{\"requestCode\":" + String.valueOf(PLAY_SERVICES_RESOLUTION_REQUEST) +
                                                              ",\"resultCode\":"  + String.valueOf(RESULT_NG) +
                                                              ",\"error\":" + gson.toJson(error.getMessage()) +
                                                              ",\"registrationId\":null}");
            }
            // The return value is unused, because results go to Unity directly and onPostExecute
            // does nothing.
            return msg;
        }

        @Override
        protected void onPostExecute(final String msg) {
            // none
        }

    }
}
