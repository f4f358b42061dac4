/*
 * Bridges Unity script calls to Google Play in-app billing. init stores the name of the Unity
 * object that receives every callback via UnitySendMessage. purchase hands the whole buy flow to a
 * new PurchaseHelper. getItemList binds to the Play Store billing service, then runs ItemListTask
 * on a background thread to fetch details for the SKUs gathered by addSku. Results come back to
 * Unity as method calls carrying JSON, and errors as calls with an empty string. purchase does
 * nothing and returns false until init has been called, and item-list callbacks are addressed to
 * the same stored name.
 */
package jp.co.misarel.unity_plugins.purchasing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import jp.co.misarel.unity_plugins.MainActivity;
import jp.co.misarel.unity_plugins.purchasing.billing.IabHelper;
import jp.co.misarel.unity_plugins.purchasing.libs.LogUtil;
import jp.co.misarel.unity_plugins.purchasing.libs.PurchaseHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasePlugin {
    /**
     * Null until init; purchase checks it, and ItemListTask reads it when sending results.
     */
    private String mGameObjectName = null;

    /**
     * Binder interface set on connect and cleared on disconnect. ItemListTask reads it on its
     * worker thread, so a disconnect before the query makes the call throw NullPointerException,
     * which is reported as an error.
     */
    private IInAppBillingService mService;

    /**
     * Accumulates SKUs from addSku, duplicates included; the same list object is handed to each
     * ItemListTask.
     */
    private ArrayList<String> mSkus;

    public PurchasePlugin() {
        mSkus = new ArrayList<String>();
    }

    public void init(String gameObjectName) {
        mGameObjectName = gameObjectName;
    }

    /**
     * Returns true once setup has been started, not when the purchase completes; outcomes arrive
     * later through Unity callbacks. Returns false if init was not called or if setup throws
     * IllegalStateException.
     */
    public boolean purchase(String productId, String payload) {
        if (mGameObjectName != null) {
            PurchaseHelper ph = new PurchaseHelper(UnityPlayer.currentActivity, mGameObjectName);
            try {
                ph.setup(payload, productId);
                return true;
            } catch (IllegalStateException ignored) {
            }
        }
        return false;
    }

    public void addSku(String sku) {
        mSkus.add(sku);
    }

    public void getItemList() {
        LogUtil.log("Sync Billing", "start getItemList");

        // A new connection is created per call, and it passes itself to the task so the task can
        // unbind it once the query ends.
        final ServiceConnection mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.log("Sync Billing", "onServiceDisconnected");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogUtil.log("Sync Billing", "onServiceConnected");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = MainActivity.getInstance().getPackageName();
                new ItemListTask(packageName, this, mSkus).execute();
            }
        };

        // サービスに接続する
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding needs an explicit target package, since Android rejects implicit service intents
        // from API 21 on.
        serviceIntent.setPackage("com.android.vending");
        MainActivity.getInstance().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    class ItemListTask extends AsyncTask<Integer, Integer, Long> {
        private String pName;
        private ServiceConnection pServiceConn;
        private ArrayList<String> pSkus;

        ItemListTask(String packageName, ServiceConnection serviceConn, ArrayList<String> skus) {
            pName = packageName;
            pServiceConn = serviceConn;
            pSkus = skus;
        }

        @Override
        protected Long doInBackground(Integer... arg0) {
            LogUtil.log("Sync Billing", "start billing");

            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", pSkus);

            try {
                // Asks billing API version 3 for product type inapp, with the Bundle listing the
                // SKUs to describe.
                Bundle skuDetails = mService.getSkuDetails(3, pName, "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    // Builds a JSON object keyed by productId by hand. Example: two products a and
                    // b give {"a":{...},"b":{...}, and the trailing comma is stripped before the
                    // closing brace is added; an empty list gives {}.
                    String jsonItems = "{";
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String jsonItem = "\"" + object.getString("productId") + "\":{"
                                + "\"title\":" + JSONObject.quote(object.getString("title")) + ","
                                + "\"description\":" + JSONObject.quote(object.getString("description")) + ","
                                + "\"type\":\"" + object.getString("type") + "\","
                                + "\"price\":\"" + object.getString("price") + "\"},";

                        jsonItems += jsonItem;
                    }
                    if (jsonItems.endsWith(",")) jsonItems = jsonItems.substring(0, jsonItems.length() - 1);
                    jsonItems += "}";
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnDataFromPlayStore", jsonItems);
                } else {
                    LogUtil.log("Sync Billing", "" + response);
                    UnityPlayer.UnitySendMessage(mGameObjectName, "OnErrorFromPlayStore", "");
                }
            } catch (NullPointerException ne) {
                LogUtil.log("Sync Billing", "Error Null Pointer: " + ne.getMessage());
                ne.printStackTrace();
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnErrorFromPlayStore", "");
            } catch (RemoteException e) {
                LogUtil.log("Sync Billing", "Error Remote: " + e.getMessage());
                e.printStackTrace();
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnErrorFromPlayStore", "");
            } catch (JSONException je) {
                LogUtil.log("Sync Billing", "Error JSON: " + je.getMessage());
                je.printStackTrace();
                UnityPlayer.UnitySendMessage(mGameObjectName, "OnErrorFromPlayStore", "");
            }

            // Reached after success and after each handled failure, so the connection is released
            // once per query.
            MainActivity.getInstance().unbindService(pServiceConn);
            return null;
        }
    }
}
