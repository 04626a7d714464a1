// Play Games stand-in (see README.md).
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.*;

public class Leaderboards {
	public interface LoadPlayerScoreResult extends Result {
		LeaderboardScore getScore();
	}

	private final Bundle mBestScores = new Bundle();

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return new Intent("SHOW_LEADERBOARD").putExtra("leaderboardId", leaderboardId)
				.putExtra("score", (Long) mBestScores.get(leaderboardId));
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return new Intent("SHOW_LEADERBOARDS").putExtras(mBestScores);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		// Higher always wins here, whatever the board's sort order.
		mBestScores.putLong(leaderboardId, Math.max(score, mBestScores.getLong(leaderboardId, score)));
	}

	/**
	 * Ignores span and collection and always reports rank 1.
	 */
	public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client,
			String leaderboardId, int span, int leaderboardCollection) {
		LeaderboardScore score = mBestScores.containsKey(leaderboardId)
				? new LeaderboardScore(mBestScores.getLong(leaderboardId), 1) : null;
		return new PendingResult<>(new LoadPlayerScoreResult() {
			@Override
			public Status getStatus() {
				return new Status(0);
			}

			@Override
			public LeaderboardScore getScore() {
				return score;
			}
		});
	}
}
