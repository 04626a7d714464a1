/*
 * Connects native code to Google Play Games services. It covers sign-in and sign-out, the
 * achievement and leaderboard screens, score submission, achievement progress, and reading the
 * player's own leaderboard entry, all through the API client from the base class. Sign-in outcomes
 * and loaded scores go back to native code through two native callbacks. Screen-opening calls
 * start sign-in instead when the player is signed out, while submit, unlock and increment then do
 * nothing.
 */
package com.quaneno.gamecenter;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;

public abstract class GameCenterActivity extends GameCenter {
	/**
	 * Static, so one context is shared by every instance; it is set through setContext.
	 */
	protected static Context    mContext     = null;
    protected String            mPackageName;
    /**
     * Every screen launched here uses this same request code, so their results cannot be told
     * apart by code.
     */
    private final int           RC_UNUSED    = 5001;

    /**
     * Subclasses choose which clients are requested, and the value goes straight to the base class
     * at construction.
     */
    protected GameCenterActivity(int requestedClients) {
        setRequestedClients(requestedClients);
    }

    protected void setContext(Context context) {
        mContext = context;
    }

    protected void setPackageName(String packageName) {
        mPackageName = packageName;
    }


    public boolean isLoggedIn() {
        return isSignedIn();
    }

    /**
     * Posting to the UI thread lets native threads call this; the outcome arrives later through
     * onSignInSucceeded or onSignInFailed.
     */
    public void login() {
        // start the asynchronous sign in flow
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beginUserInitiatedSignIn();
            }
        });

    }

    public void logout() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                signOut();
            }
        });
    }

    /**
     * When signed out, only sign-in starts, so the caller must request the screen again after
     * success.
     */
    public void showAchievements() {
        if (isSignedIn()) {
            startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()),
                    RC_UNUSED);
        }
        else {
            login();
        }
    }

    public void showLeaderboard(String leaderboardId) {
        if (isSignedIn()) {
            startActivityForResult(Games.Leaderboards.getLeaderboardIntent(getApiClient(), leaderboardId),
                    RC_UNUSED);
        }
        else {
            login();
        }
    }

    public void showLeaderboards() {
        if (isSignedIn()) {
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(getApiClient()),
                    RC_UNUSED);
        }
        else {
            login();
        }
    }


    /**
     * When signed out the score is dropped, not kept for later.
     */
    public void submitScore(String leaderboardId, int score) {
        if (isSignedIn()) {
            Games.Leaderboards.submitScore(getApiClient(), leaderboardId, score);
        }
    }

    public void unlockAchievement(String achievementId) {
        if (isSignedIn()) {
            Games.Achievements.unlock(getApiClient(), achievementId);
        }
    }

    public void incrementAchievement(String achievementId, int steps) {
        if (isSignedIn()) {
            Games.Achievements.increment(getApiClient(), achievementId, steps);
        }
    }

    /**
     * The load is posted to the UI thread and its result arrives asynchronously through the
     * callback below.
     */
    public void getLeaderboardData(final String leaderboardId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getLeaderboardDataInternal(leaderboardId);
            }
        });
    }

    private void getLeaderboardDataInternal(final String leaderboardId) {
         Games.Leaderboards.loadCurrentPlayerLeaderboardScore(getApiClient(), leaderboardId,
                LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC).setResultCallback(new ResultCallback<Leaderboards.LoadPlayerScoreResult>() {
            @Override
            public void onResult(Leaderboards.LoadPlayerScoreResult loadPlayerScoreResult) {
                // Failed or empty loads return without calling native code, so native code cannot
                // tell a failure from a load still pending.
                if ((loadPlayerScoreResult == null)        ||
                        (loadPlayerScoreResult.getStatus().getStatusCode() != GamesStatusCodes.STATUS_OK)) {
                    return;
                }

                LeaderboardScore result = loadPlayerScoreResult.getScore();
                if (result == null){
                    return;
                }

                // For example, a raw score of 1500 at rank 3 reaches native code as
                // (leaderboardId, 1500, 3).
                long score = result.getRawScore();
                long rank = result.getRank();
                nativeLeadeboardDataResult(leaderboardId, score, rank);
            }
        });
    }

    @Override
    public void onSignInFailed() {
        nativeSignInResult(false);
    }

    @Override
    public void onSignInSucceeded() {
        nativeSignInResult(true);
    }


    /**
     * Implemented in a native library that must be loaded before these are called, or the JVM
     * throws UnsatisfiedLinkError.
     */
    private native void nativeSignInResult(boolean success);
    private native void nativeLeadeboardDataResult(String leaderboard, long score, long rank);
}
