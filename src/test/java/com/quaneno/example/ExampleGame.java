/*
 * Game is the host Activity the tests build: it asks GameCenterActivity for CLIENT_GAMES, creates
 * an unsigned-build InApp with two SKUs in onCreate, and forwards every activity result to it.
 * install registers both products with a billing service and makes bindService return that
 * service. play runs one session in order: log in, start billing and idle the looper, make score
 * and achievement calls, then start a purchase the user cancels.
 */
package com.quaneno.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.*;

import com.android.vending.billing.InAppBillingService;
import com.quaneno.gamecenter.GameCenterActivity;
import com.quaneno.inapp.InApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The example: the host's part, which the tests share, and calls made as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {
	public static class Game extends GameCenterActivity {
		InApp mInApp;

		public Game() {
			super(CLIENT_GAMES);
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContext(this);
			setPackageName(getPackageName());
			mInApp = new InApp(this, mPackageName, false); // an unsigned build
			mInApp.addSku("coins");
			mInApp.addSku("gems");
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Without this forward, purchase screen results never reach InApp.
			mInApp.handleActivityResult(requestCode, resultCode, data);
		}
	}

	public static InAppBillingService install(InAppBillingService playStore) throws Exception {
		playStore.addProduct("coins", "$0.99", "Coins", "Coins to spend");
		playStore.addProduct("gems", "$1.99", "Gems", "Gems to spend");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, playStore);
		return playStore;
	}

	@Test
	public void play() throws Exception {
		Game game = Robolectric.buildActivity(Game.class).setup().get();
		InAppBillingService playStore = install(new InAppBillingService(game));
		game.login();
		game.mInApp.start(playStore.getPublicKey());
		// Idling runs the posted sign-in and billing callbacks before the game calls below.
		shadowOf(Looper.getMainLooper()).idle();
		game.submitScore("high-scores", 1200);
		game.getLeaderboardData("high-scores");
		game.unlockAchievement("first-game");
		game.showAchievements();
		shadowOf(Looper.getMainLooper()).idle();
		game.mInApp.buySku("gems", "");
		// Delivers a cancelled result for the gems purchase through onActivityResult.
		shadowOf(game).callOnActivityResult(23456, Game.RESULT_CANCELED, null);
	}
}
