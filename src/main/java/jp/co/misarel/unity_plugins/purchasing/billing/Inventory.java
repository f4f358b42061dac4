/*
 * Maps each SKU to the Purchase added by IabHelper's inventory query. addPurchase is
 * package-private, and a repeated SKU replaces the earlier entry.
 */
package jp.co.misarel.unity_plugins.purchasing.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Products owned and not yet consumed, by SKU.
 */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * Null for a SKU that isn't held.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
