/*
 * Connects Google Play in-app billing, through IabHelper, to the MSIAPController interface the
 * game calls. The constructor sorts the product ids into consumable and non-consumable lists,
 * builds the helper and starts setup. After setup, an inventory query fills mProductDetails,
 * consumes any consumables already owned and calls productsReady once details exist for every id.
 * Purchases run in PurchaseActivity, which reaches this object through currentInstance; the result
 * returns to mPurchaseFinishedListener, which re-queries the inventory so that consumables get
 * consumed. The purchase, consume and restore steps each keep their current product in one shared
 * field, so a newer call replaces the id that older callbacks will read.
 */
package com.talmedor.game.nativeplugin.IAP.GooglePlay;

import android.content.Intent;
import android.os.Handler;

import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.IabHelper;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.IabResult;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.Inventory;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.Purchase;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.util.SkuDetails;
import com.talmedor.game.nativeplugin.IAP.MSIAPController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MSIAPGooglePlay extends MSIAPController {

	static final String EXTRA_PRODUCT_ID = "product_id";
	static final String EXTRA_PRODUCT_TYPE = "product_type";
	static final String EXTRA_PURCHASE_PAYLOAD = "purchase_payload";

	private static String LOG_TAG = "MSIAP";
	/**
	 * mSettingUp blocks a second startSetup while one is running; mHasSetup makes later setUpIAP
	 * calls query the inventory again instead of setting up again.
	 */
	boolean mSettingUp = false;
	boolean mHasSetup = false;

	// request code for the purchase flow
	static final int RC_REQUEST = 1049003;

	/**
	 * Stays null when no product ids are given, so every method that checks mIAP for null then
	 * does nothing.
	 */
	IabHelper mIAP;
	/**
	 * Holds the consumable ids first, then the non-consumable ones; getAllProductInfo walks it by
	 * index in this order.
	 */
	ArrayList<String> mProductIdList;
	ArrayList<String> mConsumableSku;
	ArrayList<String> mNonConsumableSku;
	/**
	 * Keyed by product id and filled only from a successful inventory query; cleared whenever some
	 * id has no details, so it is either complete or empty after each query.
	 */
	HashMap<String, SkuDetails> mProductDetails;

	/**
	 * Latest queried inventory; consume_product looks up the Purchase to consume here before it
	 * falls back to a fresh query.
	 */
	Inventory mInventory;

	/**
	 * Assigned at the end of the constructor, so PurchaseActivity uses the helper and listener of
	 * the most recently built instance.
	 */
	public static MSIAPGooglePlay currentInstance;

	/**
	 * An id that is listed twice goes into mProductIdList twice but is only one key in
	 * mProductDetails, so the size check in the inventory listener can never pass.
	 */
	public MSIAPGooglePlay(String[] consumableIds, String[] nonConsumableIds, String publicKey) {
        mProductIdList = new ArrayList<String>(32);
        mConsumableSku = new ArrayList<String>();
        mNonConsumableSku = new ArrayList<String>();
        if (consumableIds != null) {
            for (String id: consumableIds) {
                mProductIdList.add(id);
                mConsumableSku.add(id);
            }
        }
        if (nonConsumableIds != null) {
            for (String id: nonConsumableIds) {
                mProductIdList.add(id);
                mNonConsumableSku.add(id);
            }
        }

		// A null key ends the whole process rather than building a helper without one.
		if (publicKey == null) {
			// kill app
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		// With no product ids, mProductDetails stays null as well as mIAP.
		if(mProductIdList.size() > 0) {
			mProductDetails = new HashMap<String, SkuDetails>();
			mIAP = new IabHelper( mAct,  publicKey);
			setUpIAP();
		}
		currentInstance = this;
	}

	/**
	 * @return OnIabPurchaseFinishedListener
	 */
	public IabHelper.OnIabPurchaseFinishedListener getPurchaseFinishedListener() {
		return mPurchaseFinishedListener;
	}

	/**
	 * @return IabHelper
	 */
	public IabHelper getIabHelper() {
		return mIAP;
	}

	/**
	 * end async iab purchase listener
	 */
	public void endPurchase() {
		if(mIAP != null) {
			mIAP.flagEndAsync();
		}
	}

	/**
	 * All helper calls are posted to the UI thread. A call that comes while setup is running is
	 * dropped. After setup succeeds a call only re-queries the inventory, and before that it
	 * starts setup.
	 */
	private void setUpIAP()
	{
		mAct.runOnUiThread(new Runnable()
		{ 
			@Override 
			public void run() 
			{
				if(mSettingUp)
				{
					return;
				}

				if(mHasSetup)
				{
					// The async flag is cleared first so the query is not rejected with
					// IabAsyncInProgressException.
					mIAP.flagEndAsync();
					try {
						mIAP.queryInventoryAsync(true, mProductIdList, null, mGotInventoryListener);
					}  catch (IabHelper.IabAsyncInProgressException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// Not setup yet
					mSettingUp = true;

					// On a failed setup the callback returns with mHasSetup still false, so
					// nothing retries until refreshProducts or another setUpIAP call starts setup
					// again.
					mIAP.startSetup(new IabHelper.OnIabSetupFinishedListener() {
						public void onIabSetupFinished(IabResult result) {
							mSettingUp = false;
							DebugLog("Setup finished.");

							if (!result.isSuccess()) {
								// Oh noes, there was a problem.
								DebugLog("Problem setting up in-app billing: " + result);
								return;
							}

							// Have we been disposed of in the meantime? If so, quit.
							if (mIAP == null) return;

							// IAB is fully set up. Now, let's get an inventory of stuff we own.
							DebugLog("Setup successful. Querying inventory.");

							// Set before the query so that retries posted by the inventory
							// listener take the re-query branch.
							mHasSetup = true;
							try {
								mIAP.queryInventoryAsync(true, mProductIdList, null, mGotInventoryListener);
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IabHelper.IabAsyncInProgressException e) {
								e.printStackTrace();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		});
	}

	// Listener that's called when we finish querying the items we own
	 IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		 // Runs after each setup or refresh query. It consumes owned consumables, copies the
		 // details and reports readiness, and on a failed or incomplete query it posts another
		 // setUpIAP after 3000 ms.
		 public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			 mSettingUp = false;
			 DebugLog("Query inventory finished.");

			 // Have we been disposed of in the meantime? If so, quit.
			 if (mIAP == null) return;

			 // Is it a failure?
			 if (result.isFailure()) {
				 DebugLog("Failed to query inventory: " + result);
				 DebugLog("Failure message: " + result.getMessage());
				 // A Handler made with no Looper argument posts to the Looper of the thread
				 // running this callback.
				 new Handler().postDelayed(new Runnable(){
					 @Override
					 public void run(){
						 setUpIAP();// try again
					 }
				 }, 3000);
				 return;
			 }

			 DebugLog("Query inventory was successful.");
			 List<String> ownedSkus = inventory.getAllOwnedSkus();
			 for (int i = 0; i < mConsumableSku.size(); i++) {
				 String skuId = mConsumableSku.get(i);
				 if (ownedSkus.contains(skuId)) {
					 // The inventory is stored before consume_product is called so that it can
					 // find the Purchase without another query.
					 mInventory = inventory;
					 MSIAPGooglePlay.this.consume_product(skuId);
				 }
			 }

			 for(int i = 0; i < mProductIdList.size(); ++i)
			 {
				 final String productSKU = mProductIdList.get(i);
				 SkuDetails productDetails = inventory.getSkuDetails(productSKU);
				 if( productDetails != null)
				 { 	
					 DebugLog( productSKU + " details:" + productDetails);
					 mProductDetails.put(productSKU, productDetails);
				 }
			 }

			 DebugLog("Have " + mProductIdList.size() + " products");

			 // For example, with 5 ids and details for only 4, the map is cleared and setup
			 // retried after 3000 ms; statusUpdated still runs in both cases.
			 if (mProductDetails.size() == mProductIdList.size()) {
				 productsReady();
				 mInventory = inventory;
			 } else {
				 mProductDetails.clear();
				 mInventory = null;
				 new Handler().postDelayed(new Runnable(){
					 @Override
					 public void run(){
						 setUpIAP();
					 }
				 }, 3000);
			 }
			 DebugLog("Initial inventory query finished; enabling main UI.");
			 statusUpdated();
		 }
	 };


	/**
	 * Id of the purchase being made; used in place of the SKU when the purchase callback gets a
	 * null Purchase.
	 */
	String mPurchasingProduct;
	/**
	 * Refreshes the inventory after a successful purchase so that a consumable can be consumed. A
	 * failed query is retried every 3000 ms with no limit.
	 */
	IabHelper.QueryInventoryFinishedListener mPurchaseQueryFinished = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			DebugLog("Query inventory finished.");
			// Have we been disposed of in the meantime? If so, quit.
			if (mIAP == null) return;
			// Is it a failure?
			if (result.isFailure()) {
				DebugLog("Failed to querry purchase!");
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){
						try {
							mIAP.queryInventoryAsync(true, mProductIdList, null, mPurchaseQueryFinished);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}, 3000);
			} else {
				mInventory = inventory;
				DebugLog("Success querry purchase: " + inventory.getPurchase(mPurchasingProduct));
				if (mConsumableSku.contains(mPurchasingProduct)) {
					MSIAPGooglePlay.this.consume_product(mPurchasingProduct);
				}
			}
		}
	};

	String mConsumingProduct;
	/**
	 * Follows a consume_product call that found no inventory or no matching Purchase. When the
	 * Purchase is still missing, consume_product queries again, so the two repeat until it appears
	 * or a query throws.
	 */
	IabHelper.QueryInventoryFinishedListener mConsumeQueryFinished = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			DebugLog("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mIAP == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				new Handler().postDelayed(new Runnable(){
					@Override
					public void run(){
						try {
							mIAP.queryInventoryAsync(true, mProductIdList, null, mConsumeQueryFinished);
						} catch (IabHelper.IabAsyncInProgressException e) {
							e.printStackTrace();
						} catch (NullPointerException e) {
							e.printStackTrace();
						}
					}
				}, 3000);
				return;
			}

			DebugLog("Query inventory was successful.");

			mInventory = inventory;
			MSIAPGooglePlay.this.consume_product(mConsumingProduct);
		}
	};

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			DebugLog("Purchase finished: " + result + ", purchase: " + info);
			// if we were disposed of in the meantime, quit.
			if (mIAP == null) return;

			// A null Purchase gives an empty transaction id.
			String productId = (info == null) ? mPurchasingProduct : info.getSku();
			String transactionId = (info == null) ? "" : info.getOrderId();
			SkuDetails pd = MSIAPGooglePlay.this.mProductDetails.get( productId);
			String currencyCode = pd.getPriceCurrencyCode();
			// Converts micro-units to a currency amount, e.g. 990000 micros gives 0.99.
			double price = pd.getPriceAmountMicros() / 1e6;
			if (result.isFailure()) {
				// 7: item already owned
				if(result.getResponse() == 7){
					DebugLog("Purchase need restore.");
					if (mNonConsumableSku.contains(productId)) {
						restoreSuccess(productId, null, null);
						return;
					} else if (mConsumableSku.contains(productId)) {
						// A consumable here is consumed and then still falls through to
						// transactionFailed; only a non-consumable returns early as restored.
						consume_product(productId);
					}
				}
				DebugLog("Purchase failed.");
				transactionFailed(productId);
				return;
			}

			// The re-query is asynchronous, so transactionSuccess is reported before any
			// consumption finishes.
			try {
				mIAP.queryInventoryAsync(true, mProductIdList, null, mPurchaseQueryFinished);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			transactionSuccess(productId, transactionId, currencyCode, price, info.getOriginalJson(), info.getSignature());
		}
	};

	/**
	 * Reports the consume result by the SKU of the Purchase that was passed in.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			DebugLog("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mIAP == null) return;

			if (result.isSuccess()) {
				consumeSuccess(purchase.getSku());
			} else {
				consumeFailed(purchase.getSku());
			}

			DebugLog("End consumption flow.");
		}
	};

	/**
	 * Does nothing once products are ready; otherwise it starts setup or runs the query again.
	 */
	@Override
	public void refreshProducts() {
		if(!_isReady)
		{
			setUpIAP();
		}
	}

	@Override
	public ProductInfo getProductInfo(String productID) {
		// Returns null before the products are ready, when there are no ids, or when the id is
		// null or unknown.
		if( mProductDetails == null || productID == null || !this.isReady() ) { return null; }

		SkuDetails pd = mProductDetails.get( productID );
		if( pd == null ) { return null; }
		DebugLog("details = " + pd);
		DebugLog( "SkuDetails: title=" + pd.getTitle()
		+ "  price=" + pd.getPrice()
		+ "  description:" + pd.getDescription() );

		ProductInfo info = new ProductInfo( productID,
		pd.getTitle(),
		pd.getDescription(),
		pd.getPrice(),
		pd.getPriceCurrencyCode() );
		return info;
	}

	/**
	 * If a single product was asked for, only that id is checked, and mRestoringProduct is cleared
	 * only when it is found. Otherwise each owned consumable is consumed rather than reported, and
	 * every other owned id is reported restored. An empty inventory fails the restore.
	 */
	IabHelper.QueryInventoryFinishedListener mOnRestore = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// Is it a failure?
			if (result.isFailure()) {
				DebugLog("Failed to restore, result=" + result.getMessage());
				restoreFailed();
			} else {
				DebugLog("Success restore");
				List<String> ownedSkus = inventory.getAllOwnedSkus();
				if (ownedSkus.size() > 0) {
					if (mRestoringProduct != null) {
						if(ownedSkus.contains(mRestoringProduct)){
							restoreSuccess(mRestoringProduct, null, null);
							mRestoringProduct = null;
						}else{
							restoreFailed();
						}
						return;
					}
					for (int i = 0; i < ownedSkus.size(); i++) {
						final String productId = ownedSkus.get(i);
						if (mConsumableSku.contains(productId)) {
							consume_product(productId);
						} else {
							restoreSuccess(productId, null, null);
						}
						DebugLog("Owned Sku:" + productId);
					}
				} else {
					restoreFailed();
				}
			}
		}
	};

	/** Accepts every purchase; the developer payload is not checked. */
	private boolean verifyDeveloperPayload(Purchase p) {
		return true;
	}


	@Override
	public ProductInfo[] getAllProductInfo()
	{
		if( !this.isReady() ) { return null; }

		// Once ready, the map size equals the id count, so each id is visited in list order.
		int count = mProductDetails.size();
		ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
		for( int i = 0; i < count; ++i )
		{
			SkuDetails pd = mProductDetails.get( mProductIdList.get(i) );

			if( pd != null)
			{
				ProductInfo info = new ProductInfo( pd.getSku(),
				pd.getTitle(),
				pd.getDescription(),
				pd.getPrice(),
				pd.getPriceCurrencyCode() );
				list.add(info);
			}
		}
		return list.toArray(new ProductInfo[0]);
	}

	@Override
	public void purchase_product(String productID) {

		// A null id, a missing helper or products that are not ready make this return with no
		// callback at all.
		if( mIAP == null || productID == null || !this.isReady() ) { return; }
		mPurchasingProduct = productID;
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mPurchasingProduct != null) {
					transactionStart(mPurchasingProduct);
					// The extras "productId" and "payload" are the keys PurchaseActivity reads.
					Intent intent = new Intent(mAct, PurchaseActivity.class);
					intent.putExtra("productId", mPurchasingProduct);
					intent.putExtra("payload", "");
					mAct.startActivity(intent);
				} else {
					mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(4, ""), null);
				}
			}
		});
	}

	/**
	 * consume product
	 *
	 * @param productId product id
	 */
	public void consume_product(String productId) {
        //FIXME: it can only consume one consumable products.
		if( mIAP == null || productId == null ) { return; }

		// The posted task reads this field when it runs, not the argument.
		mConsumingProduct = productId;
		mAct.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// With an inventory that holds the Purchase it consumes at once; otherwise it
					// queries, and mConsumeQueryFinished calls back here.
					if(mInventory != null)
					{
						Purchase p = mInventory.getPurchase(mConsumingProduct);
						if(p != null) {
							DebugLog("consume_product: going to consume product:" + mConsumingProduct);
							mIAP.consumeAsync(p, mConsumeFinishedListener);
						} else {
							DebugLog("consume_product : can not consume product, not found: " + mConsumingProduct);
							mIAP.queryInventoryAsync(true, mProductIdList, null, mConsumeQueryFinished);
						}
					}
					else {
						mIAP.queryInventoryAsync(true, mProductIdList, null, mConsumeQueryFinished);
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Null means restore every owned product; an id limits the restore to that product.
	 */
	String mRestoringProduct = null;

	@Override
	public void restore_products(String productID) {
		// Stored before the readiness check, so an early failure leaves it set for the next
		// restore.
		mRestoringProduct = productID;
		if( mIAP == null || !this.isReady() )
		{
			restoreFailed();
			return;
		}

		mAct.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					mIAP.queryInventoryAsync(true, mProductIdList, null, mOnRestore);
				} catch (IabHelper.IabAsyncInProgressException e) {
					e.printStackTrace();
					restoreFailed();
				} catch (NullPointerException e) {
					e.printStackTrace();
					restoreFailed();
				}
			}
		});
	}

	/**
	 * Has an empty body, so every log message built by callers is dropped.
	 */
	private void DebugLog(String str)
	{
	}
}
