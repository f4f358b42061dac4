package jp.co.misarel.unity_plugins.purchasing.libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.PlayStore;

import java.util.List;

import jp.co.misarel.unity_plugins.MainActivity;
import jp.co.misarel.unity_plugins.UnityHost;
import jp.co.misarel.unity_plugins.purchasing.PurchasePlugin;
import jp.co.misarel.unity_plugins.purchasing.billing.IabResult;
import jp.co.misarel.unity_plugins.purchasing.billing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseHelperTest {

    private PurchasePlugin plugin;

    /**
     * Only gem100 is sold; plugin is kept in a field so buy() can reach it.
     */
    private PlayStore start() throws Exception {
        UnityHost.start();
        plugin = new PurchasePlugin();
        plugin.init("ShopObject");
        PlayStore store = UnityHost.playStore();
        store.addProduct("gem100", "Gems", "120", "100 gems");
        return store;
    }

    /**
     * The messages list holds everything sent since UnityHost.start(), so a second buy in one test
     * also sees the first buy's messages.
     */
    private List<String> buy(String productId) throws Exception {
        assertTrue(plugin.purchase(productId, "payload-1"));
        UnityHost.settle();
        return UnityHost.messages();
    }

    @Test
    public void unpaidPurchaseFails() throws Exception {
        start();
        // Without pay() the buy screen answers RESPONSE_CODE 1, and that code is passed on as the
        // failure's response.
        assertEquals("ShopObject.OnPurchaseFailed {\"response\":1,\"message\":\"Purchase failed.\"}", buy("gem100").get(0));
    }

    @Test
    public void paidPurchaseWithoutTheAppsSignatureIsRefused() throws Exception {
        start().pay();
        assertEquals("ShopObject.OnPurchaseFailed {\"response\":-1003,\"message\":\"Signature verification failed.\"}", buy("gem100").get(0));
        // The refused purchase is now owned, and its signature fails the inventory query: no message.
        assertEquals(1, buy("gem100").size());
    }

    @Test
    public void unknownProductFails() throws Exception {
        start();
        // getBuyIntent answers 4 for an id missing from the catalogue.
        assertTrue(buy("gem999").get(0).startsWith("ShopObject.OnPurchaseFailed {\"response\":4,"));
    }

    @Test
    public void noBillingServiceFailsSetup() throws Exception {
        UnityHost.start();
        plugin = new PurchasePlugin();
        // Before init, purchase is refused outright; after init with no store obtained from
        // UnityHost, setup fails with response 3, reported from onIabSetupFinished.
        assertFalse(plugin.purchase("gem100", "payload-1"));
        plugin.init("ShopObject");
        assertTrue(buy("gem100").get(0).startsWith("ShopObject.OnSetupFailed {\"method\":\"onIabSetupFinished\",\"response\":3,"));
    }

    @Test
    public void payloadMustComeBackUnchanged() throws Exception {
        PurchaseHelper helper = new PurchaseHelper(UnityHost.start().get(), "ShopObject");
        // setup records payload-1 as the value verifyDeveloperPayload compares against.
        helper.setup("payload-1", "gem100");
        assertTrue(helper.verifyDeveloperPayload(new Purchase("inapp", "{\"developerPayload\":\"payload-1\"}", "")));
        // The match is case-sensitive: Payload-1 is refused.
        assertFalse(helper.verifyDeveloperPayload(new Purchase("inapp", "{\"developerPayload\":\"Payload-1\"}", "")));
    }

    @Test
    public void failedConsumeOfANewPurchaseSendsOnlyFailure() throws Exception {
        PurchaseHelper helper = new PurchaseHelper(UnityHost.start().get(), "ShopObject");
        helper.setup("payload-1", "gem100");
        int sent = UnityHost.messages().size();
        // Feeds the consume listener error 8 directly; the sublist from sent onward must hold just
        // the failure, with no success message.
        helper.mConsumeFinishedListener.onConsumeFinished(new Purchase("inapp", "{\"productId\":\"gem100\"}", ""), new IabResult(8, "Error consuming."));
        assertEquals("[ShopObject.OnPurchaseFailed {\"response\":8,\"message\":\"Error consuming.\"}]", UnityHost.messages().subList(sent, UnityHost.messages().size()).toString());
    }
}
