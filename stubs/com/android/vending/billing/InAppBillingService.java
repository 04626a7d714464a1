// Play Store billing stand-in (see README.md); it never pays by itself.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import android.util.Base64;

import org.json.*;

import java.security.*;
import java.util.*;

/**
 * Every method ignores packageName, so all packages share one product list and one set of
 * purchases, unlike the Play Store.
 */
public class InAppBillingService extends IInAppBillingService.Stub {
	private final Context mContext;
	private final KeyPair mKeyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	private final HashMap<String, String> mProducts = new HashMap<>();
	private final HashMap<String, String> mPayloads = new HashMap<>();
	private final HashMap<String, String> mTokens = new HashMap<>();
	private final HashMap<String, Intent> mOwned = new HashMap<>();

	public InAppBillingService(Context context) throws GeneralSecurityException {
		mContext = context;
	}

	public String getPublicKey() {
		return Base64.encodeToString(mKeyPair.getPublic().getEncoded(), 0);
	}

	public void addProduct(String sku, String price, String title, String description) throws JSONException {
		mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
				.put("title", title).put("description", description).toString());
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku));
			}
		}
		Bundle bundle = response(0);
		bundle.putStringArrayList("DETAILS_LIST", details);
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!mProducts.containsKey(sku) || mOwned.containsKey(sku)) {
			return response(mOwned.containsKey(sku) ? 7 : 4); // already owned, unavailable
		}
		mPayloads.put(sku, developerPayload);
		Bundle bundle = response(0);
		bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent("PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
		return bundle;
	}

	/**
	 * Ignores continuationToken and always returns every owned item in one response, never with a
	 * continuation token.
	 */
	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle bundle = response(0);
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", owned("INAPP_PURCHASE_DATA"));
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", owned("INAPP_DATA_SIGNATURE"));
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(mTokens.remove(purchaseToken)) != null ? 0 : 8; // 8: not owned
	}

	/** Pays on the purchase screen of getBuyIntent; returns that screen's result data. */
	public Intent pay(String sku) throws JSONException, GeneralSecurityException {
		String token = UUID.randomUUID().toString();
		// The purchase JSON holds only these three fields; the Play Store's also carries order,
		// package, time and state.
		String json = new JSONObject().put("productId", sku).put("developerPayload", mPayloads.remove(sku))
				.put("purchaseToken", token).toString();
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(mKeyPair.getPrivate());
		signature.update(json.getBytes());
		mTokens.put(token, sku);
		mOwned.put(sku, new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(signature.sign(), 0)));
		return new Intent(mOwned.get(sku));
	}

	private ArrayList<String> owned(String extra) {
		ArrayList<String> values = new ArrayList<>();
		for (Intent paid : mOwned.values()) {
			values.add(paid.getStringExtra(extra));
		}
		return values;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
