/*
 * Verified purchases and product details keyed by SKU, filled within this package; an absent SKU
 * gives null.
 */
package com.quaneno.inapp.util;

import java.util.*;

public class Inventory {
	final Map<String, Purchase> mPurchaseMap = new HashMap<>();
	final Map<String, SkuDetails> mSkuMap = new HashMap<>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}
}
