package jp.co.misarel.unity_plugins.purchasing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.android.vending.billing.PlayStore;

import java.util.List;

import jp.co.misarel.unity_plugins.UnityHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchasePluginTest {

    @Test
    public void listsKnownItemsAndUnbinds() throws Exception {
        UnityHost.start();
        PlayStore store = UnityHost.playStore();
        store.addProduct("gem100", "Gems", "120", "100 gems");
        store.addProduct("gem500", "Gems", "480", "500 gems");
        PurchasePlugin plugin = new PurchasePlugin();
        plugin.init("ShopObject");
        plugin.addSku("gem100");
        plugin.getItemList();
        UnityHost.settle();
        plugin.addSku("gem500");
        // gem999 is not in the catalogue, so the store's getSkuDetails drops it; the second
        // message still holds gem100, so SKUs added before the first list carry over into the
        // next.
        plugin.addSku("gem999");
        plugin.getItemList();
        UnityHost.settle();

        List<String> messages = UnityHost.messages();
        // The catalogue's productId becomes the key, and the other fields come back in the order
        // title, description, type, price.
        assertEquals("ShopObject.OnDataFromPlayStore {\"gem100\":{\"title\":\"Gems\",\"description\":\"100 gems\",\"type\":\"inapp\",\"price\":\"120\"}}", messages.get(0));
        assertEquals("ShopObject.OnDataFromPlayStore {\"gem100\":{\"title\":\"Gems\",\"description\":\"100 gems\",\"type\":\"inapp\",\"price\":\"120\"},"
                + "\"gem500\":{\"title\":\"Gems\",\"description\":\"500 gems\",\"type\":\"inapp\",\"price\":\"480\"}}", messages.get(1));
        // Two getItemList calls, two connections expected to be unbound afterwards.
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutPlayStoreSendsError() throws Exception {
        UnityHost.start();
        PurchasePlugin plugin = new PurchasePlugin();
        plugin.init("ShopObject");
        plugin.addSku("gem100");
        plugin.getItemList();
        UnityHost.settle();
        // UnityHost.playStore() is never called in this test, and the error is the only message,
        // with an empty payload.
        assertEquals("[ShopObject.OnErrorFromPlayStore ]", UnityHost.messages().toString());
    }
}
