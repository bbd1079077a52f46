/*
 * Routes in-app purchase calls to one store-specific controller chosen at init time. init parses
 * the JSON id lists, reads the app's manifest meta-data to choose between the Amazon and Google
 * Play controllers, and stores the result in a static field shared by every instance. Every other
 * public method forwards to that controller, so init must run before any of them or they
 * dereference null. getProductInfo turns the controller's product data into a JSON string for the
 * caller.
 */
package com.talmedor.game.nativeplugin.IAP;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.talmedor.game.nativeplugin.IAP.AmazonPlay.MSIAPAmazon;
import com.talmedor.game.nativeplugin.IAP.GooglePlay.MSIAPGooglePlay;
import com.talmedor.game.nativeplugin.MSNative;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class MSIAP {

	private final static String MARKET_AMAZON = "amazon";
	private final static String MARKET_GOOGLE = "google";

	/**
	 * Static, so a controller created through one MSIAP instance serves all instances; it stays
	 * null until init runs.
	 */
	private static MSIAPController _iapController;
	    
    /**
     * Only the exact meta-data value "amazon" selects Amazon; a missing key, a null lookup result
     * or any other value, including "Amazon" with a capital, falls back to Google.
     */
    private String getMarketName()
    {
    	// check for amazon
		String channel = getAppMetaData(UnityPlayer.currentActivity.getApplicationContext(), "UMENG_CHANNEL"); 
		if(channel != null && channel.equals(MARKET_AMAZON))
			return MARKET_AMAZON;
		
		// otherwise google
		return MARKET_GOOGLE;
    }   
    
    /**
     * Returns null instead of throwing when the context or key is missing, the package lookup
     * fails, or the manifest has no meta-data bundle or no string under the key.
     */
    private String getAppMetaData(Context ctx, String key) {    
        if (ctx == null || TextUtils.isEmpty(key)) {    
            return null;    
        }    
        String resultData = null;    
        try {    
            PackageManager packageManager = ctx.getPackageManager();    
            if (packageManager != null) {    
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);    
                if (applicationInfo != null) {    
                    Bundle metaData = applicationInfo.metaData;    
                    if (metaData != null) {    
                        resultData = metaData.getString(key);    
                    }    
                }    
            }    
    
        } catch (PackageManager.NameNotFoundException e) {    
        		e.printStackTrace();    
        }    
    
        return resultData;    
    }    
	
    private String getInstallerPackageName(Context context)
    {
    	try{
			PackageManager pk = context.getPackageManager();
			return pk.getInstallerPackageName(context.getPackageName());
		}
    	catch(Exception e)
    	{		
		}
    	
    	return null;
    }
    
	public void reload()
	{
		_iapController.reload();
	}
	
    /**
     * Both arguments are JSON arrays of strings, for example ["gold_100","gold_500"]; a null
     * argument leaves that array null rather than empty. Each call replaces the shared controller,
     * and the result is always true.
     */
    public boolean init(String productIds, String secondaryIds, String secret)
    {
    	Gson gson = new Gson();
		String[] consumableIds = null, nonConsumableIds = null;
		if(productIds != null)
			consumableIds = gson.fromJson(productIds, String[].class);
		if(secondaryIds != null)
			nonConsumableIds = gson.fromJson(secondaryIds, String[].class);
		
    	String marketName = getMarketName();	
    	
    	if(marketName.equals(MARKET_AMAZON))
			_iapController = new MSIAPAmazon(consumableIds, nonConsumableIds, secret);
		else 
			_iapController = new MSIAPGooglePlay(consumableIds, nonConsumableIds, secret);
    	
        return true;
    }
    
    public boolean isReady()
    {
    	return _iapController.isReady();
    }
    
	public void refreshProducts()
	{
		_iapController.refreshProducts();
	}
    
    /**
     * A null id is reported at once as a failed transaction with a null product_id, without
     * reaching the store.
     */
    public void purchaseProduct(String productId)
    {
    	if(productId == null)
    	{
    		_iapController.transactionFailed(productId);
    		return;
    	}
    		
    	_iapController.purchase_product(productId);
    }

    public void restoreProducts(String productId)
    {  	
    	_iapController.restore_products(productId);
    }
    
    /**
     * Returns null when the controller has no info for the id; otherwise the map keys here are
     * what the caller reads, with mPrice sent as localizedPrice.
     */
    public String getProductInfo(String productId)
    {
    	String data = null;
    	MSIAPController.ProductInfo info =  _iapController.getProductInfo(productId);
    	if(info != null)
    	{
			HashMap<String, Object> dict = new  HashMap<String, Object>();
			dict.put("productId", productId);
			dict.put("description", info.mDescription);
			dict.put("title", info.mTitle);
			dict.put("localizedPrice", info.mPrice);
			dict.put("currency", info.mCurrency);    		
    		data = MSNative.getJsonString(dict);
    	}
    	
    	return data;
    }
    
}
