// Play Games stand-in (see README.md).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.*;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
	public static boolean sAccountAvailable = true;

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient mClient = new GoogleApiClient();

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
			mClient.mCallbacks = callbacks;
			mClient.mFailedListener = failedListener;
		}

		public Builder addApi(Api api) {
			return this;
		}

		public GoogleApiClient build() {
			return mClient;
		}
	}

	private ConnectionCallbacks mCallbacks;
	private OnConnectionFailedListener mFailedListener;
	private boolean mConnected;

	/**
	 * Reports on the next main-looper turn with no server or account check; the outcome follows
	 * sAccountAvailable alone.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			mConnected = sAccountAvailable;
			if (mConnected) {
				mCallbacks.onConnected(null);
			}
			else {
				mFailedListener.onConnectionFailed(new ConnectionResult());
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	public boolean isConnected() {
		return mConnected;
	}
}
