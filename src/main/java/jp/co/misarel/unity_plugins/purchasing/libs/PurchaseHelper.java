/*
 * Runs one consumable purchase for a single product and reports the outcome to a Unity object.
 * setup stores the product and payload, starts IabHelper with the key from SecurityUtil, hooks
 * activity results into it, and queries inventory. If the product is already owned, it is consumed
 * first and the purchase is then launched; otherwise the purchase flow starts directly. A
 * successful purchase whose payload matches is consumed, and OnPurchaseSuccess is sent only after
 * that consumption succeeds. Failures go to OnSetupFailed or OnPurchaseFailed as JSON.
 */
package jp.co.misarel.unity_plugins.purchasing.libs;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Locale;

import jp.co.misarel.unity_plugins.MainActivity;
import jp.co.misarel.unity_plugins.purchasing.billing.IabHelper;
import jp.co.misarel.unity_plugins.purchasing.billing.IabResult;
import jp.co.misarel.unity_plugins.purchasing.billing.Inventory;
import jp.co.misarel.unity_plugins.purchasing.billing.Purchase;

public class PurchaseHelper {

    /**
     * Passed to launchPurchaseFlow as the activity request code.
     */
    public static final int PURCHASE_REQUEST_CODE = 1000;
    /**
     * Sent as the response field of OnPurchaseFailed when the developer payload does not match.
     */
    public static final int BILLING_VERIFICATION_FAILED = -2000;

    private Activity mActivity;
    private String mGameObjectName;
    private String mPayload;
    private String mProductId;

    /**
     * True while an already owned item is being consumed before the new purchase. It tells the
     * consume listener to relaunch the purchase instead of reporting success.
     */
    private boolean isPreConsumption = false;

    private IabHelper mIabHelper;

    public PurchaseHelper(Activity activity, final String gameObjectName) {
        mActivity = activity;
        mGameObjectName = gameObjectName;
    }

    /**
     * Returns this object; unlike SecurityUtil it keeps no shared instance.
     */
    public PurchaseHelper getInstance() {
        return this;
    }

    public void setup(String payload, String productId) {
        mPayload = payload;
        mProductId = productId;
        // Each call builds a fresh IabHelper, and all the listeners below use whichever one is
        // stored here.
        mIabHelper = new IabHelper(mActivity, SecurityUtil.getInstance().getPublicKey());
        LogUtil.log("Purchase Helper: Setup starting...");
        mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                LogUtil.log("Purchase Helper: Setup finished.");

                if (result.isFailure()) {
                    LogUtil.log("Purchase Helper: Setup error!");
                    Gson json = new Gson();
                    // The first frame of a new Throwable is the method that creates it, so method
                    // is onIabSetupFinished.
                    String method = new Throwable().getStackTrace()[0].getMethodName();
                    // Gson.toJson quotes and escapes the message, and writes null for a null
                    // message, so the payload stays valid JSON.
                    String error = "{\"method\":\"" + method + "\","
                                    + "\"response\":" + String.valueOf(result.getResponse()) + ","
                                    + "\"message\":" + json.toJson(result.getMessage())
                                    + "}";
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnSetupFailed", error);
                    return;
                }

                LogUtil.log("Purchase Helper: Setup successful.");

                // Registered before any purchase is launched, so MainActivity can forward activity
                // results to mIabHelper; the hook returns whatever handleActivityResult reports.
                MainActivity.registerOnActivityResultHackedEvent(new MainActivity.HackedEvent() {
                    @Override
                    public boolean dispatch(int requestCode, int resultCode, Intent data) {
                        return mIabHelper.handleActivityResult(requestCode, resultCode, data);
                    }
                });

                mIabHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
    }

    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            LogUtil.log("Purchase Helper: Query inventory finished.");

            // A failed query ends the flow without any message to Unity.
            if (result.isFailure()) return;

            LogUtil.log("Purchase Helper: Query inventory was successful.");

            // An item that is still owned must be consumed before the same consumable can be
            // bought again.
            if (inventory.hasPurchase(mProductId)) {
                resumePurchase(inventory.getPurchase(mProductId));
                LogUtil.log("Purchase Helper: Resumed: " + mProductId);
            } else {
                purchase(mProductId);
            }
        }
    };

    public void resumePurchase(Purchase resumedPurchase) {
        // Set before consume so the consume listener takes the relaunch branch.
        isPreConsumption = true;
        consume(resumedPurchase);
    }

    private void consume(Purchase purchase) {
        mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
    }

    public void purchase(String productId) {
        LogUtil.log("Purchase Helper: Begin purchase.");
        mIabHelper.launchPurchaseFlow(mActivity, productId, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener, mPayload);
    }

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            LogUtil.log("Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                LogUtil.log("Purchase Helper: Purchase error!");
                Gson json = new Gson();
                String error = "{\"response\":" + String.valueOf(result.getResponse()) + ","
                                    + "\"message\":" + json.toJson(result.getMessage())
                                    + "}";
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnPurchaseFailed", error);
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                LogUtil.log("Purchase Helper: Purchase payload error!");
                Gson json = new Gson();
                // The result here is a success, so its message is sent alongside the custom code.
                String error = "{\"response\":" + String.valueOf(BILLING_VERIFICATION_FAILED) + ","
                                    + "\"message\":" + json.toJson(result.getMessage())
                                    + "}";
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnPurchaseFailed", error);
                return;
            }

            LogUtil.log("Purchase Helper: Purchase successful.");

            // Only the product this helper was set up for is consumed; any other SKU ends the flow
            // with no message.
            if (purchase.getSku().equals(mProductId)) {
                LogUtil.log("Purchased: " + mProductId);
                consume(purchase);
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            LogUtil.log("Purchase Helper: Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (mIabHelper == null) return;

            if (!isPreConsumption) {
                if (!result.isSuccess()) {
                    Gson json = new Gson();
                    String error = "{\"response\":" + String.valueOf(result.getResponse()) + ","
                                    + "\"message\":" + json.toJson(result.getMessage())
                                    + "}";
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnPurchaseFailed", error);
                    return;
                }

                Gson json = new Gson();
                // purchaseTime is in milliseconds. It is formatted as yyyy-MM-dd HH:mm:ss in the
                // device's default time zone, which SimpleDateFormat uses unless told otherwise.
                Timestamp timestamp = new Timestamp(purchase.getPurchaseTime());
                String purchaseTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN).format(timestamp);
                // The numeric response is written bare while purchaseState is quoted, so a state
                // of 0 becomes "0". The payload and the original JSON go through Gson so their
                // quotes are escaped.
                String success = "{\"response\":" + String.valueOf(result.getResponse()) + ","
                                    + "\"itemType\":\"" + purchase.getItemType() + "\","
                                    + "\"orderId\":\"" + purchase.getOrderId() + "\","
                                    + "\"packageName\":\"" + purchase.getPackageName() + "\","
                                    + "\"sku\":\"" + purchase.getSku() + "\","
                                    + "\"purchaseTime\":\"" + purchaseTime + "\","
                                    + "\"purchaseState\":\"" + String.valueOf(purchase.getPurchaseState()) + "\","
                                    + "\"developerPayload\":" + json.toJson(purchase.getDeveloperPayload()) + ","
                                    + "\"purchaseToken\":\"" + purchase.getPurchaseToken() + "\","
                                    + "\"originalJson\":" + json.toJson(purchase.getOriginalJson()) + ","
                                    + "\"signature\":\"" + purchase.getSignature() + "\""
                                    + "}";
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnPurchaseSuccess", success);
            } else {
                // Cleared before relaunching so the next consumption reports success; on this
                // branch the consume result is not checked.
                isPreConsumption = false;
                purchase(mProductId);
            }
            LogUtil.log("Purchase Helper: End consumption flow.");
        }
    };

    /** Verifies the developer payload of a purchase. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // True only for exactly the payload given to setup; a null payload on the purchase gives
        // false.
        return mPayload.equals(payload);
    }

}
