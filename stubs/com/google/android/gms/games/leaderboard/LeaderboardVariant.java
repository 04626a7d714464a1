// Play Games stand-in (see README.md).
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
	int COLLECTION_PUBLIC = 0;
	int TIME_SPAN_ALL_TIME = 2;
}
