/*
 * Base class for store-specific purchase controllers, which implement purchase, restore and
 * product lookup and report outcomes through the helper methods here. Each helper passes a named
 * event to MSNative.dispatchInterfaceEvent, with a map of string keys when the event carries data
 * such as a product id, receipt or signature. Readiness is shared state: _isReady stays false
 * until a subclass calls productsReady, which sets it and announces the product list.
 */
package com.talmedor.game.nativeplugin.IAP;

import android.app.Activity;

import com.talmedor.game.nativeplugin.MSNative;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public abstract class MSIAPController {

	/**
	 * These strings are the only identifiers sent with each event, so renaming one changes what
	 * every listener receives.
	 */
	public static String EVENT_STATUS_UPDATED = "iap_status_updated";
	
	public static String EVENT_PRODUCTS_READY = "iap_products_ready";
	
	public static String EVENT_PRODUCT_NEED_RESTORE = "iap_product_need_restore";
	
	public static String EVENT_RESTORE_FAILED = "iap_restore_failed";
	
	public static String EVENT_RESTORE_FINISHED = "iap_restore_finished";
	
	public static String EVENT_RESTORE_SUCCESS = "iap_restore_success";
		
	public static String EVENT_CONSUME_FAILED = "iap_consume_failed";
	
	public static String EVENT_CONSUME_SUCCESS = "iap_consume_success";

	public static String EVENT_TRANSACTION_FAILED = "iap_transaction_failed";

	public static String EVENT_TRANSACTION_START = "iap_transaction_start";
	
	public static String EVENT_TRANSACTION_SUCCESS = "iap_transaction_sucess";


	
	/**
	 * Non-static inner class, so each instance is tied to a controller; its fields are
	 * package-private, which lets MSIAP in this package read them directly.
	 */
	public class ProductInfo
	{
		public ProductInfo(String productId, String title, String descr, String localizedPrice, String currency)
		{
			mProductId = productId;
			mTitle = title;
			mDescription = descr;
			mPrice = localizedPrice;
			mCurrency = currency;
		}
		
		/**
		 * Leaves every field null.
		 */
		public ProductInfo()
		{
		}
		
		String mProductId = null;
		String mTitle = null;
		String mDescription = null;
		String mPrice = null;
		String mCurrency = null;
	}
	
	protected Activity mAct = null;
	
	protected boolean _isReady = false;
	
	/**
	 * Empty defaults, so on a controller that does not override them these calls do nothing; MSIAP
	 * forwards reload and refreshProducts here without any check.
	 */
	public void reload(){};
	
	public void refreshProducts(){};
	
	/**
	 * Captures the Unity activity that is current at construction time; a later change of activity
	 * is not reflected in mAct.
	 */
	public MSIAPController() {
		mAct = UnityPlayer.currentActivity;
	}
	
	public abstract void purchase_product(String productId);
    
	public abstract void restore_products(String productId);
	
	public abstract ProductInfo getProductInfo(String productId);

	public abstract ProductInfo[] getAllProductInfo();
	
	public boolean isReady()
	{
		return _isReady;
	}
	
	public void statusUpdated()
	{
		MSNative.dispatchInterfaceEvent(EVENT_STATUS_UPDATED);
	}
    
    /**
     * The flag is set before dispatching, so isReady already returns true when the event is sent.
     */
    public void productsReady()
    {
    	_isReady = true;
    	MSNative.dispatchInterfaceEvent(EVENT_PRODUCTS_READY);
    }
    
    public void productNeedRestore(String productId)
    {
    	HashMap<String, Object> dict = new  HashMap<String, Object>();
		dict.put("product_id", productId);
		
    	MSNative.dispatchInterfaceEvent(EVENT_PRODUCT_NEED_RESTORE, dict);
    }
    
	public void consumeFailed(String productId)
    {
    	HashMap<String, Object> dict = new  HashMap<String, Object>();
		dict.put("product_id", productId);
    	
    	MSNative.dispatchInterfaceEvent(EVENT_CONSUME_FAILED, dict);
    }
    
	public void consumeSuccess(String productId)
    {
    	HashMap<String, Object> dict = new  HashMap<String, Object>();
		dict.put("product_id", productId);
		
    	MSNative.dispatchInterfaceEvent(EVENT_CONSUME_SUCCESS, dict);
    }
    
	public void restoreFailed()
    {
    	MSNative.dispatchInterfaceEvent(EVENT_RESTORE_FAILED);
    }
    
    public void restoreSuccess(String productId, String receipt, String signature)
    {
    	HashMap<String, Object> dict = new  HashMap<String, Object>();
		dict.put("product_id", productId);
		dict.put("receipt", receipt);
		dict.put("signature", signature);
    	
    	MSNative.dispatchInterfaceEvent(EVENT_RESTORE_SUCCESS, dict);
    }
    
    public void transactionStart(String productId)
    {
    	HashMap<String, Object> dict = new  HashMap<String, Object>();
    	dict.put("product_id", productId);
    	
    	MSNative.dispatchInterfaceEvent(EVENT_TRANSACTION_START, dict);
    }
    
   
    /**
     * price is the only non-string value placed in any event map here, stored as a boxed Double.
     */
    public void transactionSuccess(String productId, String orderId, String currency, double price, String receipt, String signature)
    {
    	HashMap<String, Object> dict = new  HashMap<String, Object>();
    	dict.put("product_id", productId);
    	dict.put("order_id", orderId);
    	dict.put("currency", currency);
    	dict.put("price", price);
    	dict.put("receipt", receipt);
    	dict.put("signature", signature);
    	
    	MSNative.dispatchInterfaceEvent(EVENT_TRANSACTION_SUCCESS, dict);
    }
    
    /**
     * productId can be null when MSIAP rejects a null purchase id; the map then holds product_id
     * mapped to null.
     */
    public void transactionFailed(String productId)
    {
    	HashMap<String, Object> dict = new  HashMap<String, Object>();
    	dict.put("product_id", productId);
    	
    	MSNative.dispatchInterfaceEvent(EVENT_TRANSACTION_FAILED, dict);
    }
}
