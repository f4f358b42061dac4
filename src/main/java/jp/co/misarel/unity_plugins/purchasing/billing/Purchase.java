/*
 * Wraps one purchase record from Play. It keeps the raw JSON and the signature as given and parses
 * the JSON once in the constructor, which throws JSONException on malformed input, so every
 * Purchase has a parsed object. The getters read fields from that object on each call.
 */
package jp.co.misarel.unity_plugins.purchasing.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Play reports it: its JSON data, item type and signature.
 */
public class Purchase {
    private String mItemType;
    private String mOriginalJson;
    private String mSignature;
    private JSONObject mJson;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mJson = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() {
        return mItemType;
    }

    /**
     * The opt getters return an empty string or 0 for an absent key and never throw. For example,
     * JSON without purchaseToken gives an empty token.
     */
    public String getOrderId() {
        return mJson.optString("orderId");
    }

    public String getPackageName() {
        return mJson.optString("packageName");
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public long getPurchaseTime() {
        return mJson.optLong("purchaseTime");
    }

    public int getPurchaseState() {
        return mJson.optInt("purchaseState");
    }

    public String getDeveloperPayload() {
        return mJson.optString("developerPayload");
    }

    public String getPurchaseToken() {
        return mJson.optString("purchaseToken");
    }

    /**
     * Kept as received, because a re-serialised mJson could differ from the text that was signed.
     */
    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
