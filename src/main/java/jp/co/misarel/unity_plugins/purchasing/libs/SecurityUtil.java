/*
 * Lazily builds and caches the billing public key that PurchaseHelper hands to IabHelper.
 * getPublicKey decrypts ten Constant strings with CryptUtils, each with SEQULET as the second
 * argument, and concatenates them in a fixed order. main prints the result when the class is run
 * on its own.
 */
package jp.co.misarel.unity_plugins.purchasing.libs;

import jp.co.misarel.dummy.CryptUtils;

public class SecurityUtil {

    private static SecurityUtil instance;

    private String mPublicKey;

    public static void main(String[] args) {
        System.out.println(getInstance().getPublicKey());
    }

    private SecurityUtil() {}

    public static SecurityUtil getInstance() {
        if(instance == null) {
            instance = new SecurityUtil();
        }
        return instance;
    }

    public String getPublicKey() {
        if(mPublicKey != null) {
            return mPublicKey;
        }
        // If any decryption throws, the trace is printed and the assignment never happens, so null
        // is returned and the next call tries again.
        try {
            // Segment order is fixed here and differs from the declaration order in Constant.
            mPublicKey =
                CryptUtils.decrypt(Constant.FJLAKOAL, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.AJLAFADL, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.BAGLQELA, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.RUAYALGB, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.QYUGPDLB, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.PQYANGBL, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.TRYBAODA, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.DGSJHSJF, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.UDJALGAB, Constant.SEQULET) +
                CryptUtils.decrypt(Constant.CHFUIQLE, Constant.SEQULET);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPublicKey;
    }
}
