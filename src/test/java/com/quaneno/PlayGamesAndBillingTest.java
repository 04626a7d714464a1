/*
 * Drives ExampleGame.Game and InApp under Robolectric against InAppBillingService and the Play
 * Games classes, comparing NativeCalls.calls with expected lines. Each test gets a fresh Game and
 * a newly installed service. run idles the main looper so posted callbacks execute, screen takes
 * the next activity started for result after checking that its request code is 5001, and start
 * builds an InApp with three SKUs and starts it. GoogleApiClient.sAccountAvailable is static, so a
 * test that clears it must restore it.
 */
package com.quaneno;

import static android.app.Activity.*;
import static android.os.Looper.getMainLooper;
import static com.quaneno.NativeCalls.calls;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.quaneno.example.ExampleGame;
import com.quaneno.inapp.InApp;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesAndBillingTest {
	/**
	 * Expected after a successful start: one unowned line per listed product, while unlisted has
	 * no details and adds nothing.
	 */
	private static final List<String> LISTED = List.of("nativeUpdated(coins, $0.99, Coins to spend, false)",
			"nativeUpdated(gems, $1.99, Gems to spend, false)");

	private final ExampleGame.Game game = Robolectric.buildActivity(ExampleGame.Game.class).setup().get();
	private InAppBillingService service;

	@Before
	public void setUp() throws Exception {
		calls.clear();
		// install makes Robolectric's bindService deliver this service, so each test's InApp binds
		// to it.
		service = ExampleGame.install(new InAppBillingService(game));
	}

	private void run(Runnable job) {
		job.run();
		shadowOf(getMainLooper()).idle();
	}

	private Intent screen(Runnable show) {
		show.run();
		assertEquals(5001, shadowOf(game).peekNextStartedActivityForResult().requestCode);
		return shadowOf(game).getNextStartedActivityForResult().intent;
	}

	private InApp start(boolean isSignatureValid) {
		InApp inApp = new InApp(game, "test", isSignatureValid);
		inApp.addSku("coins");
		inApp.addSku("gems");
		inApp.addSku("unlisted");
		run(() -> inApp.start(service.getPublicKey()));
		return inApp;
	}

	private Intent buyAndPay(InApp inApp, String sku) throws Exception {
		inApp.buySku(sku, "");
		// pay marks the SKU owned in the service and returns the result data the purchase screen
		// would deliver.
		return service.pay(sku);
	}

	@Test
	public void signedInJobsReachTheGamesService() {
		run(game::login);
		game.submitScore("board-in", 70);
		game.unlockAchievement("won");
		game.incrementAchievement("wins", 2);
		game.incrementAchievement("wins", 3);
		Intent achievements = screen(game::showAchievements);
		assertEquals(List.of("won"), achievements.getStringArrayListExtra("unlocked"));
		assertEquals(5, achievements.getBundleExtra("steps").getInt("wins"));
		assertEquals(70, screen(() -> game.showLeaderboard("board-in")).getLongExtra("score", 0));
		screen(game::showLeaderboards);
		run(() -> game.getLeaderboardData("board-in"));
		// Score 70 and rank 1 come from Leaderboards, which reports rank 1 for any stored score.
		assertEquals(List.of("nativeSignInResult(true)", "nativeLeadeboardDataResult(board-in, 70, 1)"), calls);
	}

	@Test
	public void signedOutJobsAreDroppedOrSignInFirst() {
		GoogleApiClient.sAccountAvailable = false;
		game.submitScore("board-out", 10);
		game.unlockAchievement("dropped");
		game.incrementAchievement("dropped", 1);
		game.showLeaderboard("board-out");
		game.showLeaderboards();
		run(game::showAchievements);
		// Restored before the assertions so a failing one cannot leave later tests without an
		// account.
		GoogleApiClient.sAccountAvailable = true;
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(Collections.nCopies(3, "nativeSignInResult(false)"), calls);
		run(game::login);
		assertTrue(game.isLoggedIn());
		run(() -> game.getLeaderboardData("board-out"));
		// Three failed sign-ins plus the successful one; the load for board-out, which never got a
		// score, added none.
		assertEquals(4, calls.size());
		Intent achievements = screen(game::showAchievements);
		assertFalse(achievements.getStringArrayListExtra("unlocked").contains("dropped"));
		assertFalse(achievements.getBundleExtra("steps").containsKey("dropped"));
		game.logout();
		assertFalse(game.isLoggedIn());
	}

	@Test
	public void startListsSkusAndDestroyDropsThePendingPurchase() throws Exception {
		InApp inApp = start(true);
		assertEquals(LISTED, calls);
		Intent paid = buyAndPay(inApp, "coins");
		inApp.destroy();
		assertEquals(1, shadowOf(game.getApplication()).getUnboundServiceConnections().size());
		// After destroy the paid result is not claimed, so no purchase callback fires.
		assertFalse(inApp.handleActivityResult(23456, RESULT_OK, paid));
		start(true);
		// Index 2 is the second start's first line: coins now shows as owned because pay left it
		// owned in the service.
		assertEquals("nativeUpdated(coins, $0.99, Coins to spend, true)", calls.get(2));
	}

	@Test
	public void failedInventoryQueryIsRetriedAfterFiveSeconds() throws Exception {
		service = ExampleGame.install(new InAppBillingService(game) {
			private int mQueries;

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle purchases = super.getPurchases(apiVersion, packageName, type, continuationToken);
				// Only the first getPurchases fails, with code 6, so the first inventory query
				// fails and a retry can succeed.
				purchases.putInt("RESPONSE_CODE", mQueries++ == 0 ? 6 : 0);
				return purchases;
			}
		});
		start(true);
		assertEquals(List.of(), calls);
		// Nothing is listed until five seconds of looper time pass; then the retry lists both
		// products.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(LISTED, calls);
	}

	@Test
	public void refusedBindEndsSetupQuietly() {
		shadowOf(game.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		start(true);
		assertEquals(List.of(), calls);
	}

	@Test
	public void paidPurchaseFinishesAndIsConsumed() throws Exception {
		InApp inApp = start(true);
		calls.clear();
		assertTrue(inApp.handleActivityResult(23456, RESULT_OK, buyAndPay(inApp, "coins")));
		inApp.consumeSku("gems");
		run(() -> inApp.consumeSku("coins"));
		inApp.buySku("coins", ""); // no longer owned: the purchase screen opens again
		assertEquals(List.of("nativePurchaseFinished(coins)", "nativeConsumeFinished(coins)"), calls);
	}

	@Test
	public void purchaseFailsWhenCancelledInUnsignedBuildOrWithBadSignature() throws Exception {
		InApp unsigned = start(false);
		InApp signed = start(true);
		calls.clear();
		signed.buySku("coins", "");
		// 5001 is not the purchase's request code, so the result is refused and the purchase stays
		// pending for the cancel below.
		assertFalse(signed.handleActivityResult(5001, RESULT_CANCELED, null));
		signed.handleActivityResult(23456, RESULT_CANCELED, null);
		unsigned.handleActivityResult(23456, RESULT_OK, buyAndPay(unsigned, "coins"));
		Intent paid = buyAndPay(signed, "gems");
		// A trailing space changes the signed bytes, so verification fails and the third call is
		// nativePurchaseFailed(false).
		paid.putExtra("INAPP_PURCHASE_DATA", paid.getStringExtra("INAPP_PURCHASE_DATA") + " ");
		signed.handleActivityResult(23456, RESULT_OK, paid);
		assertEquals(List.of("nativePurchaseFailed(true)", "nativePurchaseFailed(false)", "nativePurchaseFailed(false)"), calls);
	}
}
