// Stand-in for the Play Store's billing service on the device, for the start and the tests: it
// sells the products that its creator adds, and its buy screen answers unpaid (cancelled). Only a
// test's own pay() makes the next buy paid; that purchase is signed with this stand-in's own key,
// never with the app's, so the app's signature check refuses it.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
    private final Context mContext;
    private final Map<String, JSONObject> mCatalogue = new LinkedHashMap<String, JSONObject>();
    // Purchases not yet consumed, by product id: their data, signature and token.
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private PrivateKey mKey;
    private boolean mPaid = false;

    public PlayStore(Context context) {
        mContext = context;
    }

    public void addProduct(String id, String title, String price, String description) throws JSONException {
        mCatalogue.put(id, new JSONObject().put("productId", id).put("type", "inapp").put("price", price)
                .put("title", title).put("description", description));
    }

    /** Makes the next buy screen come back paid. For tests only. */
    public void pay() {
        mPaid = true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // The real service also supports type subs under version 3; here any type but inapp, or
        // any version but 3, gets 3.
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mCatalogue.containsKey(id)) {
                details.add(mCatalogue.get(id).toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        // Ownership is not checked here: the real service answers 7 for a product already owned
        // and not consumed, while here the buy goes ahead and a paid answer replaces the entry in
        // mOwned.
        if (!mCatalogue.containsKey(sku)) {
            return response(4);
        }
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /** What the buy screen started from getBuyIntent's intent gives back to the app. */
    public ActivityResult answer(Intent screen) throws JSONException, GeneralSecurityException {
        Intent data = new Intent();
        if (!mPaid) {
            return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", 1));
        }
        mPaid = false;
        String sku = screen.getStringExtra("sku");
        String token = UUID.randomUUID().toString();
        String purchase = new JSONObject().put("orderId", UUID.randomUUID().toString())
                .put("packageName", screen.getStringExtra("packageName")).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", screen.getStringExtra("developerPayload"))
                .put("purchaseToken", token).toString();
        if (mKey == null) {
            mKey = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();
        }
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKey);
        signer.update(purchase.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        mOwned.put(sku, new String[] {purchase, signature, token});
        return new ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", purchase).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] owned : mOwned.values()) {
            data.add(owned[0]);
            signatures.add(owned[1]);
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> owned : mOwned.entrySet()) {
            if (owned.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(owned.getKey());
                return 0;
            }
        }
        return 8;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
