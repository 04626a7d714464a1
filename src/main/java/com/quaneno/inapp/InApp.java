package com.quaneno.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.quaneno.inapp.util.IabHelper;
import com.quaneno.inapp.util.IabResult;
import com.quaneno.inapp.util.Inventory;
import com.quaneno.inapp.util.Purchase;
import com.quaneno.inapp.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InApp {
	// Callbacks
	public static native void nativePurchaseFinished(String productId);
	public static native void nativePurchaseFailed(boolean wasCancelled);
	public static native void nativeConsumeFinished(String productId);
	public static native void nativeUpdated(String productId, String price, String description, boolean isPurchased);
		
	// Request code for purchase.
	private static final int RC_REQUEST = 23456;
	private static final int REQUERY_INVENTORY = 34567;

	// Purchases are only accepted when this is true
	private boolean mIsSignatureValid = false;
	
	// Activity context
	private Context mContext;
	
	// For adb logging 
	private String mPackageName;
	
	// Specify additional items in the product
  	private List<String> mAdditionalSkuList = new ArrayList<String>();
  	
  	// Purchases are stored in map for future consumption
  	// in case if first time consumption fails next time 
  	// they come from Google Play on startup and can be 
  	// removed from map
  	private Map<String, Purchase> mPurchaseMap = new  HashMap<String, Purchase> ();
  	
  	// Interface to the Google's in-app billing service
	private IabHelper mHelper;

	// Queries inventory again after a failed query
	private Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) {
            // destroy nulls mHelper, so a requery message still pending after it is dropped.
            if (mHelper == null) return; // dispose called already
            switch(msg.what)
            {
            case REQUERY_INVENTORY:
				// Query inventory now
	    		try
	    		{
					// If this throws, no further retry is scheduled.
					mHelper.queryInventoryAsync(true, mAdditionalSkuList,  mGotInventoryListener);
	    		}
	    		catch(Exception e)
	    		{
	    	        Log.e(mPackageName, "QueryInventoryAsync: " + e.toString());
	    		}
				break;
            }
        }
	};
	  
  	// Listener that's called when we finish querying the items and subscriptions we own
  	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
  	  = new IabHelper.QueryInventoryFinishedListener() {
  	 
  	  public void onQueryInventoryFinished(IabResult result, Inventory inventory)   
  	  {
  	     Log.d(mPackageName, "Query inventory finished.");

  		 if (mHelper == null) return;
  		 
  	     if (result.isFailure()) 
  	     {
  	    	Log.e(mPackageName, "Failed to query inventory: " + result);
  	        // Failed queries retry every 5 seconds with no limit, until one succeeds or destroy
  	        // clears mHelper.
  	        mHandler.sendEmptyMessageDelayed(REQUERY_INVENTORY, 5000);
  	    	Log.d(mPackageName, "Start query inventory again in 5 seconds.");
  	      return;
  	     }
  	    Log.d(mPackageName, "Query inventory was successful.");
  	    
  	    // Only SKUs registered through addSku are reported. Owned items with other SKUs are
  	    // ignored.
  	    for (String sku : mAdditionalSkuList)
  	    {
  	    	boolean isPurchased = false;
  	    	
  	    	Purchase purchase = inventory.getPurchase(sku);
  	    	if (purchase != null)
  	    	{
  	    		isPurchased = true;
  	    		addPurchase(purchase);
  	    	}
  	    	
	    	SkuDetails skuDetails= inventory.getSkuDetails(sku);
	    	if (skuDetails != null)
	    	{
	    		String price = skuDetails.getPrice();
	    		String description = skuDetails.getDescription();
    			// An owned SKU without details is stored in the map but not reported to native
    			// code.
    			nativeUpdated(sku, price, description, isPurchased);
	    	}
  	    }
  	 }
  	};
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener 
		= new IabHelper.OnConsumeFinishedListener() 
	{
	    public void onConsumeFinished(Purchase purchase, IabResult result) 
	    {
	        Log.d(mPackageName, "Consumption finished. Purchase: " + purchase + ", result: " + result);

	        if (mHelper == null) return;

	        if (result.isSuccess()) 
	        {
	            Log.d(mPackageName, "Consumption successful. Provisioning.");
	        	String sku = purchase.getSku();
	        	// The entry is removed only on success. A failed consumption keeps it in the map
	        	// so consumeSku can be retried.
	        	erasePurchase(sku);
	        	nativeConsumeFinished(sku);
	        }
	        else 
	        {
	        	Log.e(mPackageName, "Error while consuming: " + result);
	        }
	    }
	};  	
  	
  	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener 
		= new IabHelper.OnIabPurchaseFinishedListener() 
	{
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
	    {
	        Log.d(mPackageName, "Purchase finished: " + result + ", purchase: " + purchase);
	        
	        if (mHelper == null) return;
	        
	        if (result.isFailure()) 
	        {
	    	    Log.e(mPackageName, "Error purchasing: " + result);
	    	    int responseCode = result.getResponse();
	    	    // -1005: purchase cancelled by the user
	        	nativePurchaseFailed(responseCode == -1005);
	            return;
	        }

	        // This runs only after the failure check. A purchase that fails verification is never
	        // stored and can't be consumed through consumeSku.
	        if (!verifyDeveloperPayload(purchase)) 
	        {
	        	Log.e(mPackageName, "Error purchasing. Authenticity verification failed.");
	        	nativePurchaseFailed(false);
	            return;
	        }

	        Log.d(mPackageName, "Purchase successful.");
	        // The purchase is stored before the native callback, so native code can call
	        // consumeSku from inside that callback and find it.
	        addPurchase(purchase);
	        nativePurchaseFinished(purchase.getSku());
	    }
	};
	
	// Initialize class
	public InApp(Context context, String packageName, boolean isSignatureValid)
	{
		mContext = context;
		// Every log line uses this prefixed tag.
		mPackageName = "(InApp) " + packageName;
		mIsSignatureValid = isSignatureValid;
	}
	
	// Specify additional item in products
	public void addSku(String SKU)
	{
		mAdditionalSkuList.add(SKU);
	}
	
	// Starts in-app billing setup, then queries inventory
	public void start(String base64EncodedPublicKey)
	{		
		// Repeated calls are ignored while a helper exists. After destroy, start builds a new one.
		if (mHelper != null) return;
		
	    mHelper = new IabHelper(mContext, base64EncodedPublicKey);

	    // enable debug logging (for a production application, you should set this to false).
	    mHelper.enableDebugLogging(true, mPackageName);

	    // Start setup. This is asynchronous and the specified listener
	    // will be called once setup completes.
	    Log.d(mPackageName, "Starting setup.");
	    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	       public void onIabSetupFinished(IabResult result) {
	          Log.d(mPackageName, "Setup finished.");

	          if (!result.isSuccess()) {
	             // Oh noes, there was a problem.
	             Log.d(mPackageName, "Problem setting up In-app Billing: " + result);
	             return;
	          }

	          // Covers destroy being called while setup was running.
	          if (mHelper == null) return;
	          
	          Log.d(mPackageName, "Setup successful. Querying inventory.");
	          mHelper.queryInventoryAsync(true, mAdditionalSkuList, mGotInventoryListener);
	       }
	    });
	}
	
	public void buySku(String productId, String developerPayload)
	{
		if (mHelper == null) return;
		
	    try
	    {
	    	String payload = getPayload(productId);
	    	
	        Log.d(mPackageName, "buySku: " + productId);
	        // mContext must be an Activity. A failed cast is caught and reported as a non-cancelled
	        // failure.
	        mHelper.launchPurchaseFlow((Activity) mContext, productId, RC_REQUEST,
	        		mPurchaseFinishedListener, payload);
	    }
	    catch(Exception e)
	    {
	        Log.e(mPackageName, "LaunchPurchaseFlow: " + e.toString());
	        nativePurchaseFailed(false);
	    }
	}
	
	public void consumeSku(String productId)
	{
		if (mHelper == null) return;
	    
	    try
	    {
	        Purchase purchase = getPurchase(productId);
	        // An SKU that isn't in the map does nothing and gets no callback.
	        if (purchase != null)
	        {
	        	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	        }
	    }
	    catch(Exception e)
	    {
	        Log.e(mPackageName, "ConsumeAsync: " + e.toString());
	    }
	}
	
	public void destroy()
	{
		try
	    {
			if (mHelper != null)
			{
				mHelper.dispose();
			}
			mHelper = null;
	    }
	    catch(Exception e)
	    {
	    	Log.e(mPackageName, "Dispose: " + e.toString());
	    }
	}		
	
	/**
	 * Returns false when there is no helper or the helper didn't claim the result, so the caller
	 * handles it. The purchase outcome arrives through mPurchaseFinishedListener.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Pass on the activity result to the helper for handling
	    if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data))
	    {
	        // not handled by the billing helper
	    	return false;
	    }
	    else
	    {
	        Log.d(mPackageName, "onActivityResult handled by IABUtil (" + requestCode + ", " + 
	        		resultCode + ", " + data);

	        if (resultCode != Activity.RESULT_OK)
	        {
	        	Log.d(mPackageName, "Purchase unsuccessful.");
	        }
	        
	        return true;
	    }
	}
	
	private void addPurchase(Purchase purchase)
	{
		String sku = purchase.getSku();
		// There is one entry per SKU, and a later purchase replaces an earlier one.
		mPurchaseMap.put(sku, purchase);
	}
	
	private Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}
	
	public void erasePurchase(String sku)
	{
		if (mPurchaseMap.containsKey(sku))
		{
			mPurchaseMap.remove(sku);
		}
	}

	private String getUniqId()
	{
	    String android_id = android.provider.Settings.Secure.getString(mContext.getContentResolver(),  
	    		android.provider.Settings.Secure.ANDROID_ID);
	    // The fields are joined without separators. For example, model "M1", release "9",
	    // manufacturer "Mk" and id "a1b2" give "M19Mka1b2", and sku "coins" then gives the payload
	    // "coinsM19Mka1b2".
	    return android.os.Build.MODEL + android.os.Build.VERSION.RELEASE + android.os.Build.MANUFACTURER +  
	    	android_id;
	}

	// Returns "sku" + UniqId
	private String getPayload(String sku)
	{
		return sku + getUniqId();
	}
	
	// Verifies transaction uniqId
	// Must match for the purchase to be verified
	private boolean verifyDeveloperPayload(Purchase purchase) 
	{
	    // not valid
	    if (!mIsSignatureValid) return false;

	    String payload = purchase.getDeveloperPayload();
	    String validPayload = getPayload(purchase.getSku());
	    
	    // The payload is rebuilt from the returned SKU and this device's fields, so it matches
	    // only when the purchase was made with the same SKU on the same device. A null payload
	    // always fails.
	    return (payload != null && payload.equals(validPayload));
	}
}
