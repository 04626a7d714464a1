/*
 * Parses one product's details JSON, failing with JSONException on bad input; each getter reads
 * one field and gives an empty string when it is absent.
 */
package com.quaneno.inapp.util;

import org.json.*;

public class SkuDetails {
	private final JSONObject mObject;

	public SkuDetails(String json) throws JSONException {
		mObject = new JSONObject(json);
	}

	public String getSku() {
		return mObject.optString("productId");
	}

	public String getPrice() {
		return mObject.optString("price");
	}

	public String getDescription() {
		return mObject.optString("description");
	}

	@Override
	public String toString() {
		return "SkuDetails:" + mObject;
	}
}
