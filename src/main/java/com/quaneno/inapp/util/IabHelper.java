/*
 * Talks to the Play Store billing service through a bound AIDL interface and reports each outcome
 * as an IabResult to a caller's listener. startSetup binds the service, and the later calls need
 * the bind callback to have set mService. Purchases leave through launchPurchaseFlow and return
 * through handleActivityResult, while inventory and consume work is posted to the main looper.
 * Each purchase this helper builds must pass verifiedPurchase's RSA check against the
 * constructor's key.
 */
package com.quaneno.inapp.util;

import android.app.*;
import android.content.*;
import android.os.*;
import android.util.*;

import com.android.vending.billing.IInAppBillingService;

import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPackageName;
	private final String mSignatureBase64;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog;
	private String mDebugTag = "IabHelper";
	private ServiceConnection mServiceConn;
	private IInAppBillingService mService;
	/**
	 * The one pending purchase: handleActivityResult claims a result only when its request code
	 * matches this and the listener is still set.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context.getApplicationContext();
		mPackageName = context.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				listener.onIabSetupFinished(result(() -> mService.isBillingSupported(3, mPackageName, "inapp"), "Billing v3 support"));
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A false return means binding failed; the listener then gets response 3 at once and
		// onServiceConnected never runs.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	public void dispose() {
		mContext.unbindService(mServiceConn);
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) throws Exception {
		Bundle buyIntent = mService.getBuyIntent(3, mPackageName, sku, "inapp", extraData);
		int response = buyIntent.getInt("RESPONSE_CODE");
		if (response != 0) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
			return;
		}
		// Stored only once the service agreed, so a refused buy keeps any earlier pending purchase
		// in place.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
		// The screen's result comes back through the Activity's onActivityResult with this request
		// code, which must be forwarded to handleActivityResult.
		act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
	}

	/** False for a result that isn't the pending purchase's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		if (requestCode != mRequestCode || listener == null) {
			return false;
		}
		// Cleared before the listener runs, so each purchase is reported once and the listener may
		// start another purchase.
		mPurchaseListener = null;
		IabResult result;
		Purchase purchase = null;
		// Cancel is checked before data, so RESULT_CANCELED with null data gives -1005, not -1002.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(-1005, "User cancelled");
		}
		else if (data == null) {
			result = new IabResult(-1002, "Null data");
		}
		else if (resultCode == Activity.RESULT_OK && data.getIntExtra("RESPONSE_CODE", 0) == 0) {
			purchase = verifiedPurchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			result = purchase != null ? new IabResult(0, "Purchased") : new IabResult(-1003, "Signature verification failed");
		}
		else {
			result = new IabResult(data.getIntExtra("RESPONSE_CODE", -1006), "Problem purchasing item");
		}
		listener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		mHandler.post(() -> {
			Inventory inventory = new Inventory();
			// The listener gets the inventory even when the query fails, holding whatever was
			// added before the failure.
			listener.onQueryInventoryFinished(result(() -> queryInventory(inventory, querySkuDetails, moreSkus), "Inventory query"), inventory);
		});
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		mHandler.post(() -> listener.onConsumeFinished(purchase,
				result(() -> mService.consumePurchase(3, mPackageName, purchase.getToken()), "Consuming " + purchase.getSku())));
	}

	/**
	 * The call's return value is the response code; any exception, including one from a null
	 * mService, becomes -1001 carrying the exception's text.
	 */
	private static IabResult result(Callable<Integer> call, String message) {
		try {
			return new IabResult(call.call(), message);
		}
		catch (Exception e) {
			return new IabResult(-1001, e.toString());
		}
	}

	private int queryInventory(Inventory inventory, boolean querySkuDetails, List<String> moreSkus) throws Exception {
		Bundle owned = mService.getPurchases(3, mPackageName, "inapp", null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != 0) {
			return response;
		}
		ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		// The two lists are parallel: signature i belongs to purchase i. Purchases that fail the
		// check are left out, not reported as errors.
		for (int i = 0; i < purchases.size(); ++i) {
			Purchase purchase = verifiedPurchase(purchases.get(i), signatures.get(i));
			if (purchase != null) {
				inventory.mPurchaseMap.put(purchase.getSku(), purchase);
			}
		}
		if (!querySkuDetails) {
			return 0;
		}
		ArrayList<String> skus = new ArrayList<>(inventory.mPurchaseMap.keySet());
		// moreSkus must not be null here. A SKU both owned and in moreSkus is asked for twice:
		// owned coins with moreSkus [coins, gems] asks for coins, coins, gems.
		skus.addAll(moreSkus);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = mService.getSkuDetails(3, mPackageName, "inapp", query);
		response = details.getInt("RESPONSE_CODE");
		if (response == 0) {
			for (String json : details.getStringArrayList("DETAILS_LIST")) {
				SkuDetails skuDetails = new SkuDetails(json);
				inventory.mSkuMap.put(skuDetails.getSku(), skuDetails);
			}
		}
		return response;
	}

	/** Null unless signature is the SHA1withRSA signature of data under the public key. */
	private Purchase verifiedPurchase(String data, String signature) {
		try {
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, 0))));
			// The signature covers these exact bytes, so one extra trailing space in data makes
			// verify return false.
			verifier.update(data.getBytes());
			if (verifier.verify(Base64.decode(signature, 0))) {
				// Purchase parses data as JSON and may throw, so unparseable data also ends as
				// null.
				return new Purchase(data, signature);
			}
		}
		catch (Exception e) {
			// not verified
		}
		if (mDebugLog) {
			Log.d(mDebugTag, "Purchase not verified: " + data);
		}
		return null;
	}
}
