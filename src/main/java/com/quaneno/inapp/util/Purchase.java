/*
 * Parses one purchase's JSON, throwing JSONException if it isn't an object; each getter returns an
 * empty string for a missing field.
 */
package com.quaneno.inapp.util;

import org.json.*;

public class Purchase {
	private final JSONObject mObject;

	public Purchase(String json, String signature) throws JSONException {
		mObject = new JSONObject(json);
	}

	public String getSku() {
		return mObject.optString("productId");
	}

	public String getDeveloperPayload() {
		return mObject.optString("developerPayload");
	}

	public String getToken() {
		return mObject.optString("purchaseToken");
	}

	@Override
	public String toString() {
		return "Purchase:" + mObject;
	}
}
