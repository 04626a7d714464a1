/*
 * Activity base that owns one GoogleApiClient and turns its connection callbacks into two abstract
 * sign-in hooks. onCreate builds the client and adds the Games API only when the requested-clients
 * mask has the CLIENT_GAMES bit, so a subclass must set the mask before then.
 * beginUserInitiatedSignIn connects, and the client later calls onConnected or onConnectionFailed,
 * which pass on to onSignInSucceeded or onSignInFailed.
 */
package com.quaneno.gamecenter;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class GameCenter extends Activity
		implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public static final int CLIENT_GAMES = 1;

	private int mRequestedClients = CLIENT_GAMES;
	private GoogleApiClient mApiClient;

	/**
	 * Read only in onCreate; a later call leaves the already built client unchanged.
	 */
	protected void setRequestedClients(int requestedClients) {
		mRequestedClients = requestedClients;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this, this, this);
		if ((mRequestedClients & CLIENT_GAMES) != 0) {
			builder.addApi(Games.API);
		}
		mApiClient = builder.build();
	}

	public GoogleApiClient getApiClient() {
		return mApiClient;
	}

	public boolean isSignedIn() {
		return mApiClient.isConnected();
	}

	public void beginUserInitiatedSignIn() {
		if (isSignedIn()) {
			onSignInSucceeded();
		}
		else {
			mApiClient.connect();
		}
	}

	public void signOut() {
		mApiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		onSignInSucceeded();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		onSignInFailed();
	}

	public abstract void onSignInFailed();

	public abstract void onSignInSucceeded();
}
