// Play Games stand-in (see README.md).
package com.google.android.gms.games.achievement;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;

public class Achievements {
	private final ArrayList<String> mUnlocked = new ArrayList<>();
	private final Bundle mSteps = new Bundle();

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return new Intent("SHOW_ACHIEVEMENTS").putExtra("unlocked", mUnlocked).putExtra("steps", mSteps);
	}

	public void unlock(GoogleApiClient client, String id) {
		if (!mUnlocked.contains(id)) {
			mUnlocked.add(id);
		}
	}

	/**
	 * Steps grow without limit and never unlock the achievement, unlike the library.
	 */
	public void increment(GoogleApiClient client, String id, int numSteps) {
		mSteps.putInt(id, mSteps.getInt(id) + numSteps);
	}
}
