/*
 * Holds constant keys for push registration; GcmPlugin passes SENDER_ID when it requests a token.
 */
package jp.co.misarel.unity_plugins.gcm;

public class BoysPreferences {

    /**
     * Sender ID
     */
    public static final String SENDER_ID = "";

    /**
     * トークンをサーバに送信完了時の情報
     */
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
