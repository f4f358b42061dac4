/*
 * Binds to Play's billing service, checks billing support, then serves inventory queries,
 * purchases and consumes through the bound service. startSetup must finish first: it stores the
 * binder in mService, which every later call uses. Each blocking call runs in a Call's background
 * thread, and its listener fires from onPostExecute; remote errors and bad JSON become IabResults
 * with the helper's negative codes. A purchase takes two steps: launchPurchaseFlow starts Play's
 * buy screen and records the request code and listener, then handleActivityResult, fed the
 * activity's result, checks the signed data and reports it.
 */
package jp.co.misarel.unity_plugins.purchasing.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's billing service, API version 3, "inapp" items only. The calls that block
 * run on AsyncTasks, and every listener is called on the main thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also used by the helper itself when the service can't be bound or is null at setup.
     */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes, kept apart from Play's response codes.
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * Unlike the other listeners, this one takes the purchase first and the result second.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private Activity mActivity;
    private String mSignatureBase64;
    /**
     * Null until setup's connection arrives, and null again after a disconnect, so startSetup must
     * have succeeded before any other call.
     */
    private IInAppBillingService mService;

    // Set while a purchase launched by this helper waits for its activity result.
    private int mRequestCode;
    /**
     * Non-null marks a purchase in progress. handleActivityResult clears it before reporting, so
     * each purchase is reported once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * @param base64PublicKey the app's X.509 public key in base64; with null no purchase verifies.
     */
    public IabHelper(Activity activity, String base64PublicKey) {
        mActivity = activity;
        mSignatureBase64 = base64PublicKey;
    }

    /** One blocking call of the billing service; its result is handed on in onPostExecute. */
    private abstract static class Call extends AsyncTask<Void, Void, IabResult> {
        /**
         * Runs on the background thread; doInBackground turns its checked exceptions into results.
         */
        abstract IabResult call() throws RemoteException, JSONException;

        @Override
        protected IabResult doInBackground(Void... params) {
            try {
                return call();
            } catch (RemoteException e) {
                // For example, a RemoteException gives response -1001, so isFailure is true and
                // the message carries the exception text.
                return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception: " + e.getMessage());
            } catch (JSONException e) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response: " + e.getMessage());
            }
        }
    }

    /**
     * Binding is asynchronous. The listener fires once the connection arrives and
     * isBillingSupported returns, or fires at once if bindService refuses.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        final String packageName = mActivity.getPackageName();
        ServiceConnection serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Any call made after this finds mService null.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // isBillingSupported is a blocking IPC, so it goes to a background task instead of
                // running in this main-thread callback.
                mService = IInAppBillingService.Stub.asInterface(service);
                new Call() {
                    IabResult call() throws RemoteException {
                        // Covers asInterface returning null, or a disconnect before the task runs.
                        if (mService == null) {
                            return new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                        }
                        int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        // Any non-zero response from Play is passed through as the result's code.
                        return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 is not supported.");
                    }

                    @Override
                    protected void onPostExecute(IabResult result) {
                        listener.onIabSetupFinished(result);
                    }
                }.execute();
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // False means nothing answered the bind intent, for instance when there is no Play Store.
        // The listener is then called synchronously, on the caller's thread.
        if (!mActivity.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE)) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /** Owned purchases, page by page; one whose signature doesn't verify fails the query. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Created outside the task so onPostExecute can hand it over even on failure; it then
        // holds whatever was added before the error.
        final Inventory inventory = new Inventory();
        new Call() {
            IabResult call() throws RemoteException, JSONException {
                // Null asks for the first page. Each response may carry a token for the next page,
                // and the loop ends when the token is null or empty.
                String continuationToken = null;
                do {
                    Bundle owned = mService.getPurchases(API_VERSION, mActivity.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
                    int response = owned.getInt("RESPONSE_CODE");
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        return new IabResult(response, "Error refreshing inventory.");
                    }
                    ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The data and signature lists are parallel: index i of each belongs to the
                    // same purchase.
                    for (int i = 0; i < data.size(); i++) {
                        // One bad signature ends the whole query with -1003.
                        if (!verify(data.get(i), signatures.get(i))) {
                            return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
                        }
                        // The Purchase constructor can throw JSONException, which Call turns into
                        // -1002. Inventory is keyed by SKU, so a later entry for the same SKU
                        // replaces an earlier one.
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), signatures.get(i)));
                    }
                    continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                } while (!TextUtils.isEmpty(continuationToken));
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
            }

            @Override
            protected void onPostExecute(IabResult result) {
                listener.onQueryInventoryFinished(result, inventory);
            }
        }.execute();
    }

    /** Asks Play for the buy screen and starts it; its result comes to handleActivityResult. */
    public void launchPurchaseFlow(final Activity activity, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String payload) {
        new Call() {
            // A field of the anonymous task, so onPostExecute can read the bundle that call filled
            // in.
            Bundle buyIntentBundle;

            IabResult call() throws RemoteException {
                buyIntentBundle = mService.getBuyIntent(API_VERSION, mActivity.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Buy intent received." : "Unable to buy item " + sku + ".");
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // Any non-zero code from Play ends the flow here, and the listener gets a null
                // purchase.
                if (result.isFailure()) {
                    listener.onIabPurchaseFinished(result, null);
                    return;
                }
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Recorded before the screen starts, so that handleActivityResult can match the
                // result against it.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                try {
                    // The result arrives at the activity's onActivityResult under requestCode, and
                    // it must be passed to handleActivityResult for the listener to be called.
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    // Cleared so a later result with this request code isn't taken as a purchase.
                    mPurchaseListener = null;
                    listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
                }
            }
        }.execute();
    }

    /**
     * @return false when the result isn't for the purchase that this helper has in progress.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false without touching the result when the code differs or no purchase is
        // pending, so the caller can pass it on. For example, with a purchase started under code
        // 5, a result with code 9100 gives false.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so the same result can't be handled twice and a
        // purchase started from the listener isn't wiped afterwards.
        mPurchaseListener = null;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result."), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK, so the outcome then rests on resultCode and
        // the signature.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Checks run in order: Play's code, then the user's cancel, then the signature. For
        // example, response 0 with resultCode RESULT_CANCELED reports -1005.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase canceled."), null);
        } else if (!verify(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
        } else {
            try {
                // Only the Purchase constructor can throw here, so the listener gets a purchase
                // only when parsing succeeds.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        // True means the result was claimed, whether or not the purchase succeeded.
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Call() {
            IabResult call() throws RemoteException {
                // The token is read from the purchase's JSON, and an absent one is sent as an
                // empty string.
                int response = mService.consumePurchase(API_VERSION, mActivity.getPackageName(), purchase.getPurchaseToken());
                return new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed " + purchase.getSku() + "." : "Error consuming " + purchase.getSku() + ".");
            }

            @Override
            protected void onPostExecute(IabResult result) {
                // The listener gets back the same purchase object it passed in.
                listener.onConsumeFinished(purchase, result);
            }
        }.execute();
    }

    /** SHA1withRSA over the purchase data, against the app's key. */
    private boolean verify(String purchaseData, String signature) {
        // Returns true only when the key decodes to an RSA public key and the signature matches
        // the data's bytes. getBytes uses the platform default charset, so the signed text must
        // encode the same way. The key is decoded again on every call.
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchaseData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // No key, no data or signature, or a malformed one: nothing verifies.
            return false;
        }
    }
}
