package com.talmedor.game.nativeplugin.IAP.AmazonPlay;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.talmedor.game.nativeplugin.IAP.AmazonPlay.utils.PurchaseDataSource;
import com.talmedor.game.nativeplugin.IAP.MSIAPController;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Implementation of the PurchasingListener, which responds to events
 * such as onProductDataResponse or onPurchaseResponse.
 *
 */
public class MSIAPAmazon extends MSIAPController implements PurchasingListener
{
    private static final String TAG = "MSIAPAmazon";
    private static final String IAP_HISTORY = "IAP_History";

    private final PurchaseDataSource dataSource;
    private Set<String> mProductIdList = null;
    private Set<String> mConsumableSku = null;
    private Set<String> mNonConsumableSku = null;
    private Set<Receipt> mRestoreProducts;

    private Map<String, Product> mProductDataMap = null;
	private Context context;
	private int mRetryCount = 0;
    private String amazonUserId = "";
    private String amazonMarketplace = "US";
    private String mPurchaseSKU = null;



	public MSIAPAmazon(final String[] consumableSku, final String[] nonConsumableSku, final String publicKey) {
        // Context used by dataSource
        this.context = mAct.getApplicationContext();
        dataSource = new PurchaseDataSource(context);

        Log.d(TAG, "onCreate: registering PurchasingListener");

        PurchasingService.registerListener(context , this);
		activate();

		// Prepare product sku set
		mProductIdList = new HashSet<String>();
		mConsumableSku = new HashSet<String>();
		mNonConsumableSku = new HashSet<String>();

		if(consumableSku != null) {
			for (String id : consumableSku) {
				mProductIdList.add(id);
				mConsumableSku.add(id);
			}
		}

		if(nonConsumableSku != null) {
			for (String id : nonConsumableSku) {
				mProductIdList.add(id);
				mNonConsumableSku.add(id);
			}
		}

		PurchasingService.getProductData(mProductIdList);

        mRestoreProducts = new HashSet<Receipt>();


    }

    @Override
    public void purchase_product(String sku) {
        if (_isReady) {
            if (mProductIdList.contains(sku)) {
                transactionStart(sku);
                mPurchaseSKU = sku;
                PurchasingService.purchase(sku);
            } else {
                Log.d(TAG, "purchase_product :" + sku + " is invalid");
            }
        }
        else {
            Log.d(TAG, "IAP is not ready");
        }
    }

    @Override
    public void restore_products(String productId) {
        if (_isReady) {
            PurchasingService.getPurchaseUpdates(true);
        } else {
            restoreFailed();
        }
    }

    @Override
    public ProductInfo[] getAllProductInfo() {
		if(!isReady())
			return null;

        ArrayList<ProductInfo> pl = new ArrayList<ProductInfo>();
        Collection<Product> productValues = mProductDataMap.values();
        for (final Product v : productValues) {
            pl.add(new ProductInfo(v.getSku(), v.getTitle(), v.getDescription(), v.getPrice(), amazonMarketplace));
        }
        return pl.toArray(new ProductInfo[0]);
    }

    @Override
    public ProductInfo getProductInfo(String sku) {
		if(mProductDataMap == null || sku == null || !isReady())
			return null;

        Product v = mProductDataMap.get(sku);
        return v != null? new ProductInfo(v.getSku(), v.getTitle(), v.getDescription(), v.getPrice(), amazonMarketplace) : null;
    }

    public void setAmazonUserId(final String userId, final String marketplace) {
        if (userId == null) {
            // Don't cache the last user ID if we've received a call with a null user ID from
            // Amazon's service.
            if (amazonUserId != null) {
                amazonUserId = null;
                amazonMarketplace = null;
            }
        } else if ((amazonUserId == null) || (!userId.equals(amazonUserId))) {
            amazonUserId = userId;
            amazonMarketplace = marketplace;
        }
    }

	public void enablePurchaseForSkus(final Map<String, Product> productDataMap) {
		if (productDataMap != null && productDataMap.size() > 0) {
			mProductDataMap = productDataMap;

            if (mProductDataMap.size() >= mProductIdList.size())
            {
                productsReady();
            }
            else if (mRetryCount++ < 4)
            {
                // try getting products data again
                PurchasingService.getProductData(mProductIdList);

            }
            else
            {
                // retries are over: the SKUs that have data can be bought
                productsReady();
            }
		}
	}

    public void disablePurchaseForSkus( final Set<String> unavailableSkus) {
    }

    /**
     * Handles the result of a purchase request.
     *
     * @param purchaseResponse
     */
    public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        final String requestId = purchaseResponse.getRequestId().toString();
        final UserData userData = purchaseResponse.getUserData();
        final PurchaseResponse.RequestStatus status = purchaseResponse.getRequestStatus();
        Log.d(TAG, "onPurchaseResponse: requestId (" + requestId
                + ") userId (" + (userData == null ? null : userData.getUserId())
                + ") purchaseRequestStatus (" + status
                + ")");

        switch (status) {
            case SUCCESSFUL:
                final Receipt receipt = purchaseResponse.getReceipt();
                setAmazonUserId(purchaseResponse.getUserData().getUserId(), purchaseResponse.getUserData().getMarketplace());
                Log.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
                handleReceipt(receipt, purchaseResponse.getUserData());
                break;
            case ALREADY_PURCHASED:
                // Entitled SKUs that are already purchased by the customer cannot be purchased again.
                // If a customer needs to purchase a SKU again, it must have a receipt with a cancellation date.
                mPurchaseSKU = null;
                restore_products("");
                break;
            case INVALID_SKU:
                Log.d(TAG, "onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
                Set<String> invalidSkus = new HashSet<String>();
                invalidSkus.add(mPurchaseSKU);
                disablePurchaseForSkus(invalidSkus);
                transactionFailed(mPurchaseSKU);
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
                transactionFailed(mPurchaseSKU);
                break;
        }
    }

    /**
     * The response of the getPurchaseUpdates service call contains a set of user's previous
     * purchases.  The receipts for consumables will be empty if they were previously fulfilled,
     * while entitlement purchases will have a receipt regardless.
     * @param purchaseUpdatesResponse
     */
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
        Log.d(TAG,
                "onPurchaseUpdatesResponse: requestId (" + purchaseUpdatesResponse.getRequestId()
                        + ") purchaseUpdatesResponseStatus ("
                        + purchaseUpdatesResponse.getRequestStatus()
                        + ") userId (" + (purchaseUpdatesResponse.getUserData() == null ? null : purchaseUpdatesResponse.getUserData().getUserId()) + ")");
        switch (purchaseUpdatesResponse.getRequestStatus()) {
            case SUCCESSFUL:
                // Handle every receipt contained in the purchaseUpdatesResponse and collect the
                // entitlements to report them as restored.
                setAmazonUserId(purchaseUpdatesResponse.getUserData().getUserId(), purchaseUpdatesResponse.getUserData().getMarketplace());
                for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    handleReceipt(receipt, purchaseUpdatesResponse.getUserData());
                    if (receipt.getProductType() == ProductType.ENTITLED) {
                        mRestoreProducts.add(receipt);
                    }
                }
                if (purchaseUpdatesResponse.hasMore()) {
                    PurchasingService.getPurchaseUpdates(false);
                } else {
                    if (mRestoreProducts.size() > 0) {
                        for (final Receipt r : mRestoreProducts) {
                            restoreSuccess(r.getSku(), r.getReceiptId(), "");
                        }
                        mRestoreProducts.clear();
                    } else {
                        restoreFailed();
                    }
                }
                break;
            case FAILED:
                restoreFailed();
                break;
            default:
                break;
        }
    }

    /**
     * Handles the result of a user data request.
     *
     * @param userDataResponse
     */
    public void onUserDataResponse(final UserDataResponse userDataResponse) {
        Log.d(TAG,
                "onGetUserDataResponse: requestId (" + userDataResponse.getRequestId()
                        + ") userIdRequestStatus: " + userDataResponse.getRequestStatus() + ")");

        final UserDataResponse.RequestStatus status = userDataResponse.getRequestStatus();
        switch (status) {
            case SUCCESSFUL:
                final UserData userData = userDataResponse.getUserData();
                Log.d(TAG, "onUserDataResponse: get user id ("
                        + userData.getUserId()
                        + ", marketplace (" + userData.getMarketplace() + ") ");

                setAmazonUserId(userDataResponse.getUserData().getUserId(), userDataResponse.getUserData().getMarketplace());
                break;
            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onUserDataResponse failed, status code is " + status);
                setAmazonUserId(null, null);
                break;
        }
    }

    /**
     * Handles the result of a product data request.
     *
     * @param productDataResponse The resulting data from a getProductData request.
     */
    public void onProductDataResponse(final ProductDataResponse productDataResponse) {
        final ProductDataResponse.RequestStatus status = productDataResponse.getRequestStatus();
        Log.d(TAG, "onProductDataResponse: RequestStatus (" + status + ")");

        switch (status) {
            case SUCCESSFUL:
                Log.d(TAG, "onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");
                Log.d(TAG, "onProductDataResponse: "+productDataResponse.getUnavailableSkus().size() + " unavailable skus");
                // get all valid SKUs
                enablePurchaseForSkus(productDataResponse.getProductData());
                // get all invalid SKUs
                disablePurchaseForSkus(productDataResponse.getUnavailableSkus());
                break;

            case FAILED:
            case NOT_SUPPORTED:
                Log.d(TAG, "onProductDataResponse: failed, should retry request");
                disableAllPurchases();
                break;
        }
    }

    public void disableAllPurchases() {
        _isReady = false;
    }


    /**
     * Closes the local purchase storage.
     */
    public void deactivate() {
        dataSource.close();
    }

    /**
     * Opens the local purchase storage.
     */
    public void activate() {
        dataSource.open();
    }



    /**
     * Used to determine the validity of a receipt and update local storage accordingly.
     * @param receipt
     * @param userData
     */
    public void handleConsumablePurchase(final Receipt receipt, final UserData userData) {
        try {
            if (receipt.isCanceled()) {
                revokeConsumablePurchase(receipt, userData);
            } else {
                if (!verifyReceiptFromYourService(receipt.getReceiptId(), userData)) {
                    Log.d(TAG, "Purchase cannot be verified, please retry later.");
                    return;
                }
                if (receiptAlreadyFulfilled(receipt.getReceiptId(), userData)) {
                    // product is already consumed, acknowledge the receipt
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
                    return;
                }
                grantConsumablePurchase(receipt, userData);
            }
        } catch (Throwable e) {
            Log.d(TAG, "Purchase cannot be completed, please retry");
        }
    }

    /**
     * Used to determine the validity of a receipt and update local storage accordingly.
     * @param receipt
     * @param userData
     */
    private void handleEntitlementPurchase(final Receipt receipt, final UserData userData) {
        try {
            if (receipt.isCanceled()) {
                revokeEntitlement(receipt, userData.getUserId());
            } else {
                if (!verifyReceiptFromYourService(receipt.getReceiptId(), userData)) {
                    Log.d(TAG, "Purchase cannot be verified, please retry later.");
                    return;
                }
                grantEntitlementPurchase(receipt, userData);
            }
        } catch (Throwable e) {
            Log.d(TAG, "Purchase cannot be completed, please retry");
        }
    }

    /**
     * Handles a new purchase receipt according to its product type.
     * @param receipt
     * @param userData
     */
    public void handleReceipt(final Receipt receipt, final UserData userData) {
        switch (receipt.getProductType()) {
            case CONSUMABLE:
                handleConsumablePurchase(receipt, userData);
                break;
            case ENTITLED:
                handleEntitlementPurchase(receipt, userData);
                break;
            default:
                // other product types are ignored
                break;
        }
    }

    @Override
    public void transactionSuccess(final String productId, final String orderId, final String currency, final double price, final String receipt, final String signature)
    {
        if ( mProductIdList.contains(productId) )
            super.transactionSuccess(productId, orderId, currency, price, receipt, signature);
        mPurchaseSKU = null;
    }

    @Override
    public void transactionFailed(final String productId)
    {
        if (mProductIdList.contains(productId))
        {
            super.transactionFailed(productId);
        }
        mPurchaseSKU = null;
    }

    // Receipts are not verified against a server; every receipt is accepted.
    private boolean verifyReceiptFromYourService(final String receiptId, final UserData userData) {
        return true;
    }

    /**
     * Verifies that the receipt is valid and notifies the Amazon Appstore that the purchase has been
     * fulfilled. To verify that a receipt has not been previously fulfilled, we store the receipt
     * Id in local storage.
     *
     * @param receipt
     * @param userData
     */
    private void grantConsumablePurchase(final Receipt receipt, final UserData userData) {
        try {
            createPurchase(receipt.getReceiptId(), userData.getUserId());

            if (!mConsumableSku.contains(receipt.getSku())) {
                Log.w(TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
                updatePurchaseStatus(receipt.getReceiptId(), null, PurchaseDataSource.PurchaseStatus.UNAVAILABLE);
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
                return;
            }

            // Updates the status of the purchase receipt to FULFILLED, if the status of the purchase
            // receipt is currently PAID.
            final boolean updated = updatePurchaseStatus(receipt.getReceiptId(), PurchaseDataSource.PurchaseStatus.PAID, PurchaseDataSource.PurchaseStatus.FULFILLED);
            if (updated) {
                Log.i(TAG, "Successfuly update purchase from PAID->FULFILLED for receipt id " + receipt.getReceiptId());

                Product product = mProductDataMap.get(receipt.getSku());
                String price = product.getPrice(); //$0.99
                // grouping marks go and a decimal comma becomes a point: "1.299,00 €" is 1299.00
                double dprice = Double.parseDouble(Pattern.compile("[^0-9.,]").matcher(price).replaceAll("").replaceAll("[.,](?=\\d{3}(\\D|$))", "").replace(',', '.'));
                transactionSuccess(receipt.getSku(), receipt.getReceiptId(), amazonMarketplace, dprice, receipt.toString(), "");
                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
            } else {
                Log.w(TAG, "Failed to update purchase from PAID->FULFILLED for receipt id " + receipt.getReceiptId() + ", Status already changed.");
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed to grant consumable purchase, with error " + e.getMessage());
        }
    }

    /**
     * Verify receipt is valid then notify the Amazon Appstore SDK that the purchase has successfully
     * been fulfilled.
     *
     * @param receipt
     * @param userData
     */
    private void grantEntitlementPurchase(final Receipt receipt, final UserData userData) {
        if (!mNonConsumableSku.contains(receipt.getSku())) {
            Log.w(TAG, "The SKU [" + receipt.getSku() + "] in the receipt is not valid anymore ");
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);
            return;
        }

        try {
            Product product = mProductDataMap.get(receipt.getSku());
            String price = product.getPrice(); //$0.99
            double dprice = Double.parseDouble(Pattern.compile("[^0-9.,]").matcher(price).replaceAll("").replaceAll("[.,](?=\\d{3}(\\D|$))", "").replace(',', '.'));
            if(mPurchaseSKU != null && mPurchaseSKU.equals(receipt.getSku()))
                transactionSuccess(receipt.getSku(), receipt.getReceiptId(), amazonMarketplace, dprice, receipt.toString(), "");

			PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
		} catch (Throwable e) {
			Log.e(TAG, "Failed to grant entitlement purchase, with error " + e.getMessage());
		}
	}

    /**
     * Runs when Amazon revokes a previously-granted consumable purchase, such as when
     * someone initiates a refund. The transaction is reported as failed.
     * @param receipt
     * @param userData
     */
    private void revokeConsumablePurchase(final Receipt receipt, final UserData userData) {
        transactionFailed(receipt.getSku());
    }

    /**
     * Runs when Amazon revokes a previously-granted entitlement, such as when someone initiates a
     * refund. The transaction is reported as failed.
     * @param receipt
     * @param userId
     */
    private void revokeEntitlement(final Receipt receipt, final String userId) {
        transactionFailed(receipt.getSku());
    }

    /**
     * A method to determine whether a given receipt has been fulfilled. We check the receipt ID is
     * in the local storage, and check the status of the purchase stored for it.
     */
    private boolean receiptAlreadyFulfilled(final String receiptId, final UserData userData) {
        final PurchaseRecord record = dataSource.getPurchaseRecord(receiptId, userData.getUserId());

        if (record == null) {
            return false;
        } else {
            return PurchaseDataSource.PurchaseStatus.FULFILLED == record.getStatus() || PurchaseDataSource.PurchaseStatus.UNAVAILABLE == record.getStatus();
        }
    }

    /**
     * Updates the purchase status in the local storage from the given old status to the given new
     * status.
     */
    private boolean updatePurchaseStatus(final String receiptId, final PurchaseDataSource.PurchaseStatus oldStatus, final PurchaseDataSource.PurchaseStatus newStatus) {
        return dataSource.updatePurchaseStatus(receiptId, oldStatus, newStatus);
    }

    /**
     * Stores the receipt ID in local storage with a purchase status of PAID.
     */
    private void createPurchase(final String receiptId, final String userId) {
        dataSource.createPurchase(receiptId, userId, PurchaseDataSource.PurchaseStatus.PAID);
    }


    public static class PurchaseRecord {
        public PurchaseDataSource.PurchaseStatus getStatus() {
            return status;
        }

        public void setStatus(PurchaseDataSource.PurchaseStatus status) {
            this.status = status;
        }

        public String getReceiptId() {
            return receiptId;
        }

        public void setReceiptId(String receiptId) {
            this.receiptId = receiptId;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }


        private String receiptId;
        private String userId;
        private PurchaseDataSource.PurchaseStatus status;
    }

}
