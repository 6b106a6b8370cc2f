/*
 * Robolectric tests of MocaaSDK billing for the playstore, onestore, galaxystore and thirdparty
 * store types. start initializes, logs in as a guest and calls initStore; each store client's
 * markPaid makes the next purchase or refund of a product go through instead of being cancelled.
 * Server holds the catalogue, online payments and refunds. The SDK and the stores keep their state
 * across the tests of the class, so every test uses its own product id.
 */
package com.welbelor.mocaa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.android.billingclient.api.BillingClient;
import com.gaa.sdk.auth.GaaSignInClient;
import com.gaa.sdk.iap.PurchaseClient;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.welbelor.dragonsword.google.cbt.GameActivity;
import com.welbelor.dragonsword.google.cbt.Host;
import com.welbelor.mocaa.client.LoginProviderType;
import com.welbelor.mocaa.result.MocaaApiResult;
import com.welbelor.mocaa.result.MocaaListener;
import com.welbelor.mocaa.result.MocaaResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Consumer;

import standin.server.Server;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private Host host;

    /**
     * Initializes (the config's store is playstore), logs in as a guest, picks the store with initStore and puts the
     * product in the server's catalogue. The test class is one device session: the SDK keeps its first config and the
     * stores keep what was bought, so each test buys its own product.
     */
    private MocaaApiResult start(String storeType, String productId) {
        host = new Host();
        // Added before initStore, whose result carries the server catalogue.
        Server.addProduct(productId, "1.99", "USD");
        call(box -> MocaaSDK.initialize(host.activity(), GameActivity.config(), (result, isOpen, message) -> box[0] = result));
        call(box -> MocaaSDK.login(host.activity(), LoginProviderType.GUEST, (result, id, email) -> box[0] = result));
        return call(box -> MocaaSDK.initStore(host.activity(), storeType, r -> box[0] = r));
    }

    @SuppressWarnings("unchecked")
    private <T> T call(Consumer<Object[]> job) {
        Object[] box = {null};
        job.accept(box);
        // A callback that never fires within the 20000 limit fails the test here instead of
        // hanging it.
        assertTrue(host.await(() -> box[0] != null, 20000));
        return (T) box[0];
    }

    private MocaaApiResult purchase(String productId) {
        return call(box -> MocaaSDK.purchase(host.activity(), productId, "1", "2", "payload", r -> box[0] = r));
    }

    private MocaaApiResult refund(String productId, String transactionId) {
        return call(box -> MocaaSDK.refundPurchaseProduct(host.activity(), productId, transactionId, r -> box[0] = r));
    }

    private JSONObject refundList() {
        return this.<MocaaApiResult>call(box -> MocaaSDK.getRefundProducts(host.activity(), r -> box[0] = r)).getResponse();
    }

    private int releaseBlock() {
        return this.<MocaaApiResult>call(box -> MocaaSDK.releaseRefundBlock(host.activity(), r -> box[0] = r)).getServerReturnCode();
    }

    @Test
    public void initStoreReturnsTheServersCatalogue() throws Exception {
        MocaaApiResult result = start("playstore", "init-gem");
        assertEquals(1, result.getResultCode());
        assertTrue(result.getResponse().getJSONArray("items").toString().contains("\"product_id\":\"init-gem\""));
    }

    @Test
    public void unpaidPurchaseOrRefundEndsAsUserCancel() {
        start("playstore", "unpaid-gem");
        // Without markPaid the store reports no payment, and purchase and refund both end with
        // result code 100302.
        assertEquals(100302, purchase("unpaid-gem").getResultCode());
        assertEquals(100302, refund("unpaid-gem", "TX1").getResultCode());
    }

    /** The server refuses the verify of a refund for a purchase never refunded: the item stays owned until force-consumed. */
    @Test
    public void refusedVerifyLeavesTheItemOwnedUntilForceConsumed() throws Exception {
        start("playstore", "force-gem");
        // Sequence: a paid purchase, then a paid refund the server refuses with 90204, so the item
        // stays owned and the next purchase fails with 103112; after forceConsumeAllProducts a
        // paid purchase succeeds again.
        BillingClient.markPaid("force-gem");
        String transactionId = purchase("force-gem").getResponse().getString("transaction_id");
        BillingClient.markPaid("force-gem");
        assertEquals(90204, refund("force-gem", transactionId).getServerReturnCode());
        assertEquals(103112, purchase("force-gem").getResultCode());
        assertEquals(1, this.<MocaaResult>call(box -> MocaaSDK.forceConsumeAllProducts(host.activity(), r -> box[0] = r)).getResultCode());
        BillingClient.markPaid("force-gem");
        assertEquals(1, purchase("force-gem").getServerReturnCode());
    }

    @Test
    public void purchaseIsCheckedForCatalogueAndLogin() {
        start("playstore", "checked-gem");
        // A product missing from the catalogue is refused by the server with 90212; after logout
        // the purchase fails through result code 103107 instead.
        assertEquals(90212, purchase("not-in-catalogue").getServerReturnCode());
        // The cast selects the logout overload that takes a LogoutListener.
        call(box -> MocaaSDK.logout(host.activity(), (MocaaListener.LogoutListener) r -> box[0] = r));
        assertEquals(103107, purchase("checked-gem").getResultCode());
    }

    /** Paid in each store app: the server verifies the receipt and the item is consumed, so it can be bought again. */
    @Test
    public void paidPurchaseIsVerifiedAndConsumedInEachStore() throws Exception {
        String[] stores = {"playstore", "onestore", "galaxystore"};
        // Parallel to stores: index i pays through that store's own client. The array is raw, so
        // each lambda receives an Object and casts it to String.
        Consumer<String>[] pay = new Consumer[] {p -> BillingClient.markPaid((String) p), p -> PurchaseClient.markPaid((String) p), p -> IapHelper.markPaid((String) p)};
        for (int i = 0; i < stores.length; i++) {
            String productId = stores[i] + "-gem";
            // start runs once per store inside this one test, initializing and logging in again
            // before that store's initStore.
            start(stores[i], productId);
            // Two rounds per store: the second purchase only succeeds if the first one was
            // consumed.
            for (int round = 0; round < 2; round++) {
                pay[i].accept(productId);
                MocaaApiResult result = purchase(productId);
                assertEquals(stores[i], 1, result.getServerReturnCode());
                assertFalse(result.getResponse().getString("order_id").isEmpty());
            }
        }
    }

    /** ONE store signs its user in when it starts: the store is ready, so a second initStore keeps it. */
    @Test
    public void oneStoreSignsInAndStaysReady() {
        // Set before start because onestore signs in during initStore.
        GaaSignInClient.setSignedInAccount("o1");
        start("onestore", "signin-gem");
        MocaaBillingProvider store = MocaaSDK.getSdk().getStoreHelper().getCurrentStore();
        call(box -> MocaaSDK.initStore(host.activity(), "onestore", r -> box[0] = r));
        // assertSame: the second initStore must keep the same provider object, not build a new
        // one.
        assertSame(store, MocaaSDK.getSdk().getStoreHelper().getCurrentStore());
    }

    /** Store thirdparty: a web-shop purchase paid online is verified and delivered by restorePurchase (only then can it be refunded). */
    @Test
    public void paidOnlinePurchaseIsDeliveredByRestore() {
        start("thirdparty", "online-gem");
        // Paid outside the app, the purchase cannot be refunded yet, so Server.refund returns
        // null; once restorePurchase has delivered it, refund returns the same transaction id.
        String transactionId = Server.payOnline(MocaaSDK.getGameAccountNo(), "online-gem");
        assertNull(Server.refund("online-gem"));
        assertEquals(1, this.<MocaaApiResult>call(box -> MocaaSDK.restorePurchase(host.activity(), r -> box[0] = r)).getResultCode());
        assertEquals(transactionId, Server.refund("online-gem"));
    }

    @Test
    public void refundedPurchaseIsBoughtBackAndTheBlockReleased() throws Exception {
        start("playstore", "refund-gem");
        BillingClient.markPaid("refund-gem");
        JSONObject bought = purchase("refund-gem").getResponse();
        // The refund returns the purchase's transaction id, which then heads the refund list;
        // while it is outstanding, releasing the block answers 90206.
        assertEquals(bought.getString("transaction_id"), Server.refund("refund-gem"));
        assertEquals(bought.getString("transaction_id"), refundList().getJSONArray("items").getJSONObject(0).getString("transaction_id"));
        assertEquals(90206, releaseBlock());

        // Paying again through refundPurchaseProduct buys the refunded item back, which empties
        // the list and lets the block be released with 1.
        BillingClient.markPaid("refund-gem");
        assertEquals(1, refund("refund-gem", bought.getString("transaction_id")).getServerReturnCode());
        assertEquals(0, refundList().getInt("total_count"));
        assertEquals(1, releaseBlock());
    }

    @Test
    public void providerIsChosenByStoreType() {
        start("playstore", "type-gem");
        // start used playstore, which is the config's own store, before the loop switches stores.
        assertEquals("playstore", MocaaSDK.getSdk().getConfig().getStoreTypeName());
        String[][] types = {{"onestore", "OneStoreBillingProvider"}, {"galaxystore", "GalaxyStoreBillingProvider"},
                {"thirdparty", "ThirdPartyBillingProvider"}, {"playstore", "PlayStoreBillingProvider"}};
        // The loop ends on playstore, so the shared SDK is left with the config's own store for
        // the other tests of the class.
        for (String[] type : types) {
            call(box -> MocaaSDK.initStore(host.activity(), type[0], r -> box[0] = r));
            MocaaBillingProvider provider = MocaaSDK.getSdk().getStoreHelper().getCurrentStore();
            assertEquals(type[1], provider.getClass().getSimpleName());
            assertEquals(type[0], provider.getStoreType());
        }
    }

    /** The web billing opens the notice's billing_online page with the product; closing it answers the purchase, as does the result the page reports. */
    @Test
    public void webBillingOpensTheBillingPageAndClosingItCancels() {
        start("thirdparty", "web-gem");
        // Two slots, box[0] for the cancelled purchase and box[1] for the paid one, so the second
        // wait cannot see the first answer.
        Object[] box = {null, null};
        MocaaSDK.purchase(host.activity(), "web-gem", "1", "2", "{}", r -> box[0] = r);
        WebView[] web = {null};
        // The assignment inside the condition captures the WebView once it is in the layout; the
        // wait also needs a loaded URL before the URL is checked.
        assertTrue(host.await(() -> (web[0] = host.activity().findViewById(R.id.web)) != null && shadowOf(web[0]).getLastLoadedUrl() != null, 20000));
        String url = shadowOf(web[0]).getLastLoadedUrl();
        assertTrue(url, url.contains("/web/billing_online?") && url.contains("store_product_id=web-gem"));
        // Closing the page answers the pending purchase with the same 100302 as an unpaid store
        // purchase.
        assertTrue(MocaaSDK.dismissWebView());
        assertTrue(host.await(() -> box[0] != null, 20000));
        assertEquals(100302, ((MocaaApiResult) box[0]).getResultCode());
        // paid on the page: the page's result names the server's transaction, which the purchase verifies
        MocaaSDK.purchase(host.activity(), "web-gem", "1", "2", "{}", r -> box[1] = r);
        assertTrue(host.await(() -> host.webView() != null, 20000));
        // payOnline runs before the link, so the transaction already exists on the server when the
        // purchase verifies it.
        String transactionId = Server.payOnline(MocaaSDK.getGameAccountNo(), "web-gem");
        host.link("wmp://Billing#Result={\"return_code\":1,\"store_product_id\":\"web-gem\",\"transaction_id\":\"" + transactionId + "\",\"price\":199}");
        assertTrue(host.await(() -> box[1] != null, 20000));
        assertEquals(1, ((MocaaApiResult) box[1]).getResponse().optInt("return_code"));
    }
}
