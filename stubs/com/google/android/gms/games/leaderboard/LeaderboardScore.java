// Play Games stand-in (see README.md).
package com.google.android.gms.games.leaderboard;

/**
 * A class here; the library's is an interface.
 */
public final class LeaderboardScore {
	private final long mRawScore;
	private final long mRank;

	public LeaderboardScore(long rawScore, long rank) {
		mRawScore = rawScore;
		mRank = rank;
	}

	public long getRawScore() {
		return mRawScore;
	}

	public long getRank() {
		return mRank;
	}
}
