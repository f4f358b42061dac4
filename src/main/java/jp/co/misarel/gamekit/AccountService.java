/*
 * Turns the device's ANDROID_ID into a name-based UUID string, so the same device id always yields
 * the same account id. The UTF-8 bytes of the id are hashed by UUID.nameUUIDFromBytes; the method
 * returns null only if that encoding were unsupported.
 */
package jp.co.misarel.gamekit;

import android.content.Context;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * GameKitのアカウントを生成します。
 */
public class AccountService {

    /**
     * ANDROID_ID から アカウント ID を生成します。
     */
    public static String createAccount(Context context){

        final String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uniqueId = null;

        try {
            UUID uuid = UUID.nameUUIDFromBytes( android_id.getBytes("UTF-8") );
            uniqueId = uuid.toString();
        } catch (UnsupportedEncodingException e) {
        }
        return uniqueId;
    }
}
