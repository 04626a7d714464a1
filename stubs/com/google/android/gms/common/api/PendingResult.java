// Play Games stand-in (see README.md).
package com.google.android.gms.common.api;

import android.os.*;

/**
 * No await or cancel here, unlike the library's class.
 */
public class PendingResult<R extends Result> {
	private final R mResult;

	public PendingResult(R result) {
		mResult = result;
	}

	public void setResultCallback(ResultCallback<? super R> callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(mResult));
	}
}
