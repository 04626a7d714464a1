/*
 * Robolectric shadows replace the native-named methods of GameCenterActivity and InApp. Each one
 * hands its name and arguments to record, which appends a formatted line to the static calls list
 * and prints it. Tests clear the list and compare it with expected strings, so that format must
 * stay stable.
 */
package com.quaneno;

import com.quaneno.gamecenter.GameCenterActivity;
import com.quaneno.inapp.InApp;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;

import java.util.*;

/** The engine's native side: shadows, installed by robolectric.properties, that record and print each call. */
public class NativeCalls {
	/**
	 * Shared by all shadows and tests and never cleared here; PlayGamesAndBillingTest clears it
	 * before each test.
	 */
	public static final List<String> calls = new ArrayList<>();

	static void record(String name, Object... args) {
		String list = Arrays.toString(args);
		// Brackets are cut from Arrays.toString: record("nativeSignInResult", true) stores
		// nativeSignInResult(true), and no arguments give name().
		calls.add(name + "(" + list.substring(1, list.length() - 1) + ")");
		System.out.println(calls.get(calls.size() - 1));
	}

	@Implements(GameCenterActivity.class)
	public static class ShadowGameCenterActivity extends ShadowActivity {
		@Implementation
		protected void nativeSignInResult(boolean success) {
			record("nativeSignInResult", success);
		}

		@Implementation
		protected void nativeLeadeboardDataResult(String leaderboard, long score, long rank) {
			record("nativeLeadeboardDataResult", leaderboard, score, rank);
		}
	}

	@Implements(InApp.class)
	public static class ShadowInApp {
		@Implementation
		protected static void nativePurchaseFinished(String productId) {
			record("nativePurchaseFinished", productId);
		}

		@Implementation
		protected static void nativePurchaseFailed(boolean wasCancelled) {
			record("nativePurchaseFailed", wasCancelled);
		}

		@Implementation
		protected static void nativeConsumeFinished(String productId) {
			record("nativeConsumeFinished", productId);
		}

		@Implementation
		protected static void nativeUpdated(String productId, String price, String description, boolean isPurchased) {
			record("nativeUpdated", productId, price, description, isPurchased);
		}
	}
}
