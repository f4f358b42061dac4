/*
 * Splits a string into ten pieces, encrypts each with DES under a text key and prints every
 * ciphertext as hex. encrypt and decrypt both build the key through toKey and move between bytes
 * and hex with asHex and asByteArray, so a printed piece can be passed back to decrypt with the
 * same key.
 */
package jp.co.misarel.dummy;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CryptUtils {

    /** アルゴリズム */
    public static final String DES_ALGORITHM = "DES";

    public static void main(String[] args) {
        // Takes the key as the first argument and the string to split as the second.
        generateCode(args[0], args[1]);
    }

    public static void generateCode(String key, String pk) {

        try {
            int splitSize = 10;
            // The chunk length is one more than an even tenth, so ten chunks reach the end of the
            // string; a 95-character input gives len 10 and chunks 0-10, 10-20, up to 90-95.
            int len = (pk.length() / splitSize) + 1;
            for (int i = 0; i < splitSize; i++) {
                int n = i * len;
                int nextN = (i + 1) * len;

                // Clamps the last chunk to the string end.
                if (pk.length() < nextN) {
                    nextN = pk.length();
                }

                System.out.println(encrypt(pk.substring(n, nextN), key));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /** 暗号化＆16進数変換 */
    public static String encrypt(String text, String key)
        throws IllegalBlockSizeException, InvalidKeyException
        , NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException {

        // The key and text bytes both come from the platform default charset; DESKeySpec uses only
        // the first 8 key bytes and rejects shorter keys.
        Key k = toKey(key.getBytes());
        // A bare "DES" leaves mode and padding to the provider's defaults, and decrypt relies on
        // the same defaults.
        Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, k);
        byte[] encrypted = cipher.doFinal(text.getBytes());

        return new String(asHex(encrypted));
    }

    /** 16進数変換＆復号 */
    public static String decrypt(String text, String key)
        throws IllegalBlockSizeException, InvalidKeyException
        , NoSuchAlgorithmException, BadPaddingException, NoSuchPaddingException {

        byte[] encrypted = null;

        try {
            encrypted = asByteArray(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Key k = toKey(key.getBytes());
        Cipher cipher = Cipher.getInstance(DES_ALGORITHM );
        cipher.init(Cipher.DECRYPT_MODE, k);
        byte[] decrypted = cipher.doFinal(encrypted);

        return new String(decrypted);
    }

    /**
     * Returns null when the bytes cannot form a DES key, so the caller's cipher.init then fails
     * instead of this method throwing.
     */
    private static SecretKey toKey(byte[] key) {

        SecretKey key1 = null;

        try {
            DESKeySpec dks = new DESKeySpec(key);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_ALGORITHM);
            key1 = keyFactory.generateSecret(dks);
        } catch (Exception e) {
        }

        return key1;
    }

    /**
     * バイト配列を16進数の文字列に変換
     * @param bytes バイト配列
     * @return 16進数の文字列
     */
    public static String asHex(byte bytes[]) {
        StringBuffer strbuf = new StringBuffer(bytes.length * 2);
        int j;
        for (int i=0; i<bytes.length; i++) {
            // Masks the byte to 0-255 and pads single digits with a zero, so byte -1 becomes "ff"
            // and byte 10 becomes "0a".
            j = bytes[i] & 0xff;
            if (j < 16) {
                strbuf.append("0");
            }
            strbuf.append(Integer.toHexString(j));
        }
        return strbuf.toString();
    }

    /**
     * 16進数の文字列をバイト配列に変換
     * @param hex 16進数の文字列
     * @return バイト配列
     */
    public static byte[] asByteArray(String hex) {
        // Reads two characters per byte and drops a trailing odd character; "0aff" gives bytes 10
        // and -1.
        byte bytes[] = new byte[hex.length() / 2];
        int i;
        for (i=0; i<bytes.length; i++) {
            bytes[i] = (byte)Integer.parseInt(hex.substring(i*2, (i+1)*2), 16);
        }
        return bytes;
    }
}
