/*
 * Drives the Amazon purchase path under Robolectric. Each test sets the UMENG_CHANNEL meta-data to
 * pick the store, calls MSIAP.init, and then calls the MSIAPAmazon controller's listener methods
 * directly with responses made by the SDK's builders. Outcomes are read from the events UnityHost
 * records and from the receipts left in PurchaseDataSource's database. Within a test, productData
 * comes first: it answers user data and product data, after which purchases and restores can be
 * answered.
 */
package com.talmedor.game.nativeplugin.IAP.AmazonPlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.ProductBuilder;
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.gson.Gson;
import com.talmedor.game.nativeplugin.IAP.AmazonPlay.utils.PurchaseDataSource;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.MSIAPGooglePlay;
import com.talmedor.game.nativeplugin.IAP.MSIAP;
import com.talmedor.game.nativeplugin.UnityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The tests play the Amazon Appstore: they hand its responses to the listener that MSIAP.init created. */
@RunWith(RobolectricTestRunner.class)
public class MSIAPAmazonTest {

    /**
     * Every response that is not FAILED carries this user. Its marketplace DE is what the tests
     * expect in the currency field, and stored() looks receipts up under user-1.
     */
    static final UserData USER = new UserDataBuilder().setUserId("user-1").setMarketplace("DE").build();

    Activity host;
    /**
     * The game-facing entry point; tests start purchases and restores and read product info
     * through it.
     */
    MSIAP iap = new MSIAP();
    MSIAPAmazon amazon;
    /**
     * The prices productData gives the two SKUs; a test may change them before it calls
     * productData.
     */
    String coinsPrice = "$0.99";
    String noadsPrice = "EUR 2.99";

    @Before
    public void setUp() throws Exception {
        host = UnityHost.start();
        // Amazon is the store in every test; theChannelChoosesTheStore runs init again with other
        // channels.
        amazon = (MSIAPAmazon) init("amazon");
    }

    /**
     * With no Appstore here, the SDK's own requests fail seconds later on the main looper: a
     * listener that drops them keeps those answers out of the tests that follow.
     */
    @After
    public void dropLateAnswers() {
        PurchasingService.registerListener(host, new PurchasingListener() {
            public void onUserDataResponse(UserDataResponse response) {
            }

            public void onProductDataResponse(ProductDataResponse response) {
            }

            public void onPurchaseResponse(PurchaseResponse response) {
            }

            public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            }
        });
    }

    Object init(String channel) throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString("UMENG_CHANNEL", channel);
        // The channel is read from application meta-data, so it is written into the package info
        // that Robolectric reports before init runs.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo.metaData = metaData;
        // The two JSON arrays name coins and noads, the SKUs that the other helpers use.
        iap.init("[\"coins\"]", "[\"noads\"]", "key");
        // The chosen controller sits in a private static field, read by reflection with a null
        // receiver.
        Field controller = MSIAP.class.getDeclaredField("_iapController");
        controller.setAccessible(true);
        return controller.get(null);
    }

    static Product product(String sku, ProductType type, String price) {
        return new ProductBuilder().setSku(sku).setProductType(type).setTitle(sku + " title")
                .setDescription(sku + " description").setPrice(price).setSmallIconUrl("").build();
    }

    /**
     * Sends a successful user-data response, then product data for the given SKUs only: coins as
     * CONSUMABLE at coinsPrice, and any other SKU as ENTITLED at noadsPrice. SKUs left out are
     * simply absent, and no SKU is listed as unavailable.
     */
    void productData(String... skus) {
        Map<String, Product> data = new HashMap<String, Product>();
        for (String sku : skus) {
            data.put(sku, product(sku, sku.equals("coins") ? ProductType.CONSUMABLE : ProductType.ENTITLED,
                    sku.equals("coins") ? coinsPrice : noadsPrice));
        }
        amazon.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(UserDataResponse.RequestStatus.SUCCESSFUL).setUserData(USER).build());
        amazon.onProductDataResponse(new ProductDataResponseBuilder().setRequestId(new RequestId())
                .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
                .setProductData(data).setUnavailableSkus(Collections.<String>emptySet()).build());
    }

    /**
     * A null canceled date gives a receipt still in force; a date marks it canceled.
     */
    static Receipt receipt(String id, String sku, ProductType type, Date canceled) {
        return new ReceiptBuilder().setReceiptId(id).setSku(sku).setProductType(type)
                .setPurchaseDate(new Date()).setCancelDate(canceled).build();
    }

    // A FAILED answer comes without user data, as the SDK sends it.
    void purchaseResponse(PurchaseResponse.RequestStatus status, Receipt receipt) {
        amazon.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(status == PurchaseResponse.RequestStatus.FAILED ? null : USER).setReceipt(receipt).build());
    }

    /**
     * hasMore is false, so each call delivers the complete list of receipts.
     */
    void purchaseUpdates(PurchaseUpdatesResponse.RequestStatus status, List<Receipt> receipts) {
        amazon.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status)
                .setUserData(status == PurchaseUpdatesResponse.RequestStatus.FAILED ? null : USER)
                .setReceipts(receipts).setHasMore(false).build());
    }

    /**
     * Counts every recorded event with this name, for checks that something happened once, or not
     * a second time.
     */
    long count(String eventName) {
        return UnityHost.eventNames().stream().filter(eventName::equals).count();
    }

    PurchaseDataSource.PurchaseStatus stored(String receiptId) {
        // Reads through a separate PurchaseDataSource on the same database file, under user-1, and
        // closes it again; null means there is no row.
        PurchaseDataSource store = new PurchaseDataSource(host);
        store.open();
        MSIAPAmazon.PurchaseRecord record = store.getPurchaseRecord(receiptId, "user-1");
        store.close();
        return record == null ? null : record.getStatus();
    }

    @Test
    public void theChannelChoosesTheStore() throws Exception {
        assertTrue(init("google") instanceof MSIAPGooglePlay);
        assertTrue(init("amazon") instanceof MSIAPAmazon);
    }

    @Test
    public void productsAreReadyWhenEverySkuHasData() {
        // With only coins answered, the store is not ready and has no info even for coins.
        productData("coins");
        assertFalse(iap.isReady());
        assertNull(iap.getProductInfo("coins"));

        productData("coins", "noads");
        assertTrue(iap.isReady());
        // Readiness is announced by a single iap_products_ready event.
        assertEquals(1, count("iap_products_ready"));
        Map<?, ?> info = new Gson().fromJson(iap.getProductInfo("noads"), Map.class);
        assertEquals("noads title", info.get("title"));
        // localizedPrice is the store's price text unchanged, and currency comes from the user's
        // marketplace.
        assertEquals("EUR 2.99", info.get("localizedPrice"));
        assertEquals("DE", info.get("currency"));
        assertEquals(2, amazon.getAllProductInfo().length);
    }

    @Test
    public void aSkuThatTheStoreLacksIsGivenUpAfterTheRetries() {
        // Four product responses that lack noads leave the store waiting; the fifth makes it ready
        // without noads.
        for (int i = 0; i < 4; i++) {
            productData("coins");
        }
        assertFalse(iap.isReady());
        productData("coins");
        assertTrue(iap.isReady());
        assertNull(iap.getProductInfo("noads"));

        // Purchasing the SKU that was given up and answering INVALID_SKU yields a failed event
        // naming noads.
        iap.purchaseProduct("noads");
        purchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        assertEquals("noads", UnityHost.last("iap_transaction_failed").get("product_id"));
    }

    @Test
    public void aPaidConsumableIsFulfilledOnce() {
        productData("coins", "noads");
        iap.purchaseProduct("coins");
        assertEquals("coins", UnityHost.last("iap_transaction_start").get("product_id"));

        Receipt paid = receipt("r-1", "coins", ProductType.CONSUMABLE, null);
        purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, paid);
        Map<String, Object> success = UnityHost.last("iap_transaction_sucess");
        assertEquals("coins", success.get("product_id"));
        assertEquals("r-1", success.get("order_id"));
        assertEquals("DE", success.get("currency"));
        // The text $0.99 is parsed into the number 0.99.
        assertEquals(0.99, (Double) success.get("price"), 1e-9);
        // The consumable is fulfilled at once, so its receipt is stored as FULFILLED rather than
        // PAID.
        assertEquals(PurchaseDataSource.PurchaseStatus.FULFILLED, stored("r-1"));

        // The same receipt, replayed in a purchase-updates response, is already FULFILLED and
        // produces no second success.
        purchaseUpdates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Arrays.asList(paid));
        assertEquals(1, count("iap_transaction_sucess"));
    }

    @Test
    public void pricesWithADecimalCommaOrGroupingMarks() {
        // 2,99 € must parse as 2.99, with the comma as decimal mark, and R$ 1.299,90 as 1299.9,
        // with the dot as grouping mark.
        coinsPrice = "2,99 \u20ac";
        noadsPrice = "R$ 1.299,90";
        productData("coins", "noads");
        iap.purchaseProduct("coins");
        purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r-5", "coins", ProductType.CONSUMABLE, null));
        assertEquals(2.99, (Double) UnityHost.last("iap_transaction_sucess").get("price"), 1e-9);
        iap.purchaseProduct("noads");
        purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r-6", "noads", ProductType.ENTITLED, null));
        assertEquals(1299.9, (Double) UnityHost.last("iap_transaction_sucess").get("price"), 1e-9);
    }

    @Test
    public void consumableReceiptsThatAreNotGranted() {
        productData("coins", "noads");
        iap.purchaseProduct("coins");
        // A receipt with a cancel date is not granted and reports a failed purchase for coins.
        purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r-2", "coins", ProductType.CONSUMABLE, new Date()));
        assertEquals("coins", UnityHost.last("iap_transaction_failed").get("product_id"));

        // a consumable receipt for a SKU that the game no longer sells as one
        purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r-3", "noads", ProductType.CONSUMABLE, null));
        // A consumable receipt for noads, which productData listed as ENTITLED, is stored as
        // UNAVAILABLE.
        assertEquals(PurchaseDataSource.PurchaseStatus.UNAVAILABLE, stored("r-3"));
        // No success event was recorded at any point in this test.
        assertNull(UnityHost.last("iap_transaction_sucess"));
    }

    @Test
    public void entitlementPurchaseResponses() {
        productData("coins", "noads");
        iap.purchaseProduct("noads");
        purchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, receipt("r-4", "noads", ProductType.ENTITLED, null));
        Map<String, Object> success = UnityHost.last("iap_transaction_sucess");
        assertEquals("noads", success.get("product_id"));
        // 2.99 comes from the text EUR 2.99.
        assertEquals(2.99, (Double) success.get("price"), 1e-9);

        iap.purchaseProduct("noads");
        // The failed event names noads even though the FAILED response carries no receipt.
        purchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
        assertEquals("noads", UnityHost.last("iap_transaction_failed").get("product_id"));

        iap.purchaseProduct("noads");
        purchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
        // After INVALID_SKU and ALREADY_PURCHASED answers, a purchase-updates response holding r-4
        // is reported as a restore of noads, with r-4 as its receipt.
        purchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
        purchaseUpdates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Arrays.asList(receipt("r-4", "noads", ProductType.ENTITLED, null)));
        assertEquals("noads", UnityHost.last("iap_restore_success").get("product_id"));
        assertEquals("r-4", UnityHost.last("iap_restore_success").get("receipt"));
    }

    @Test
    public void restoreWithoutEntitlementsFails() {
        productData("coins", "noads");
        // An empty receipt list fails the restore, and a FAILED response fails it as well.
        iap.restoreProducts(null);
        purchaseUpdates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, Collections.<Receipt>emptyList());
        assertEquals(1, count("iap_restore_failed"));
        purchaseUpdates(PurchaseUpdatesResponse.RequestStatus.FAILED, null);
        // Each of the two answers adds one iap_restore_failed, so the count goes from 1 to 2.
        assertEquals(2, count("iap_restore_failed"));
    }
}
