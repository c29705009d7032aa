/*
 * Wraps a Google Play Games client for one activity: it signs the player in, resolves connection
 * errors through system dialogs, and reports outcomes to native code through the three native
 * notify methods. Achievement progress and leaderboard scores become Request objects in
 * m_Requests, which are stored as JSON in shared preferences and sent only while the client is
 * connected. updateRequests moves each request through RequestState and drops finished ones.
 * Connection results flow from onConnected or onConnectionFailed into handleConnected or
 * handleConnectionFailed. The reset methods call the Games web API on background threads with an
 * OAuth token.
 */
package com.dravaren.featurepack.google;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request code for the account picker result handled in onActivityResult; the extra it returns
	 * carries the chosen account name.
	 */
	private static final int 						REQUEST_CONNECT							= 1002;
	/**
	 * Request code for error resolution and for the error dialog; onActivityResult reconnects on
	 * RESULT_OK for this code.
	 */
	private static final int 						REQUEST_RESOLVE_ERROR 					= 1001;
	/**
	 * Shared preferences key holding the pending request queue as a JSON object with a "requests"
	 * array.
	 */
	private static final String 					REQUESTS_KEY 							= "GOOGLEPLAYGAMES_REQUESTS";
	private static final String						PREFERENCES_KEY							= "GOOGLEPLAYGAMES_PREFERENCES";
	private static final String 					STATE_RESOLVING_ERROR 					= "resolving_error";
	private static final String 					STATE_LAST_ACCOUNT 						= "last_account";
	private static final String 					STATE_SIGN_IN_CANCELLED 				= "sign_in_cancelled";
	private static final String 					TAG										= "Spark-GooglePlay";
	private static final String						KEY_REQUEST_VISIBLE_ACTIONS				= "request_visible_actions";

	private final Activity 							m_Activity;
	private GoogleApiClient 						m_ApiClient 							= null;
	/**
	 * True while a resolution activity or error dialog is in progress. onConnectionFailed uses it
	 * to give up instead of starting a second resolution, and it survives activity recreation via
	 * onSaveInstanceState.
	 */
	private boolean			 						m_ResolvingError						= false;
	/**
	 * Persisted in preferences so it survives restarts. It is set on cancel, on disconnect and on
	 * failed sign-in, and cleared in handleConnected.
	 */
	private boolean									m_SignInCancelled						= false;
	/**
	 * Set only by connect(). While it is false, a SIGN_IN_REQUIRED failure is treated as a quiet
	 * failure rather than opening the sign-in UI.
	 */
	private boolean									m_ExplicitConnect						= false;
	/**
	 * Achievement data loaded in onConnected; findAchievement searches it, and it stays null until
	 * the first load finishes.
	 */
	private AchievementBuffer 						m_Achievements							= null;
	/**
	 * Request code of a Games UI (1 achievements, 2 leaderboards) that closed with
	 * RESULT_RECONNECT_REQUIRED. handleConnected reopens that UI after the reconnect; 0 means
	 * nothing to reopen.
	 */
	private int							 			m_ShowReturnCode						= 0;
	private ArrayList<Request>						m_Requests								= null;
	
	/**
	 * Lifecycle of a queued request: Created or Retry means it is ready to send, Sending means a
	 * callback is pending, and Send or Failed means it is removed on the next updateRequests pass.
	 */
	private enum RequestState {
		Created,
		Sending,
		Send,
		Retry,
		Failed
	}
	
	private interface Response {
		public void onComplete(int statusCode, Result result);
	}
	
	/**
	 * Base for queued operations identified by an achievement or leaderboard id, which is also the
	 * key for findRequest. It is turned into JSON with a "type" tag so Request.create can rebuild
	 * the right subclass.
	 */
	private static abstract class Request {
		public GooglePlay						owner								= null;
		public String							id									= null;
		public RequestState						state								= null;
		
		 /**
		  * Returns null for any type other than "achievement" or "score". getString throws if
		  * "type" is absent, so the null check only guards an explicit null.
		  */
		 public static Request create(GooglePlay owner, JSONObject object) throws JSONException {
			 Request request = null;
			 String type = object.getString("type");
			 if (type != null) {
				 if (type.equals("achievement")) {
					 request = new AchievementRequest(owner, object);
				 } else if (type.equals("score")) {
					 request = new ScoreRequest(owner, object);
				 }
			 }
			 return request;
		 }
		
		public Request(GooglePlay owner, String id, RequestState state) {
			this.owner = owner;
			this.id = id;
			this.state = state;
		}
		
		public Request(GooglePlay owner, JSONObject object) throws JSONException {
			this.owner = owner;
			this.id = object.getString("id");
			// valueOf throws IllegalArgumentException for a state name that is not a RequestState
			// constant; loadRequests catches it and stops loading.
			this.state = RequestState.valueOf(object.getString("state"));
		}
		
		public JSONObject serialize() throws JSONException {
			JSONObject object = new JSONObject();
			object.put("id", this.id);
			object.put("state", this.state.toString());
			
			// The type tag written here must match the strings Request.create checks, or stored
			// requests cannot be rebuilt.
			if (this instanceof AchievementRequest) {
				object.put("type", "achievement");
			} else if (this instanceof ScoreRequest) {
				object.put("type", "score");
			} else {
				throw new JSONException("Unknown request type.");
			}
			
			return object;
		}
		
		public abstract void send(Response response);
	}
	
	/**
	 * Stores progress as a fraction, where 1.0 means complete. send turns it into steps for
	 * incremental achievements or an unlock for standard ones.
	 */
	private static class AchievementRequest extends Request {
		public float							percentage							= 0.0f;
		
		public AchievementRequest(GooglePlay owner, JSONObject object) throws JSONException {
			super(owner, object);
			
			this.percentage = (float)object.getDouble("percentage");
		}
		
		public AchievementRequest(GooglePlay owner, String id, float percentage) {
			super(owner, id, RequestState.Created);
			this.percentage = percentage;
		}
		
		/**
		 * Completes with STATUS_ACHIEVEMENT_UNKNOWN when the id is not in the loaded buffer, which
		 * updateRequests then marks Failed. Zero steps or partial progress on a standard
		 * achievement completes with STATUS_OK and no server call.
		 */
		public void send(final Response response) {
			final Achievement achievement = this.owner.findAchievement(this.id);
			if (achievement == null) {
				response.onComplete(GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN, null);
			} else {
				PendingResult<Achievements.UpdateAchievementResult> result = null;
				if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
					int totalSteps = achievement.getTotalSteps();
					// Rounds progress to whole steps. For example, 0.5 of 10 steps gives 5 and
					// 0.04 of 10 gives round(0.4) = 0, which then skips the call.
					int currentSteps = Math.round(this.percentage * totalSteps);
					if (currentSteps == 0) {
						response.onComplete(GamesStatusCodes.STATUS_OK, null);
						return;
					}
					// setStepsImmediate sets the absolute step count, so resending the same
					// request is not counted twice.
					result = Games.Achievements.setStepsImmediate(this.owner.m_ApiClient, this.id, currentSteps);
				} else {
					// A standard achievement only unlocks at full progress; anything below 1.0 is
					// reported done without contacting the server.
					if (this.percentage >= 1.0f) {
						result = Games.Achievements.unlockImmediate(this.owner.m_ApiClient, this.id);
					} else {
						response.onComplete(GamesStatusCodes.STATUS_OK, null);
						return;
					}
				}
								
				// The response gets the real result, so updateRequests can check isSuccess or
				// isInterrupted on the status.
				result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
					@Override
					public void onResult(Achievements.UpdateAchievementResult result) {
						response.onComplete(result.getStatus().getStatusCode(), result);
					}
				});
			}
		}
		
		public JSONObject serialize() throws JSONException {
			JSONObject object = super.serialize();
			object.put("percentage", this.percentage);
			return object;
		}
	}
	
	/**
	 * Holds a single score for one leaderboard id; a new score for the same id replaces the queued
	 * one in createScoreRequest.
	 */
	private static class ScoreRequest extends Request {
		public long								score								= 0;
		
		public ScoreRequest(GooglePlay owner, JSONObject object) throws JSONException {
			super(owner, object);
			
			this.score = object.getLong("score");
		}
		
		public ScoreRequest(GooglePlay owner, String id, long score) {
			super(owner, id, RequestState.Created);
			this.score = score;
		}

		public void send(final Response response) {
			PendingResult<Leaderboards.SubmitScoreResult> result = Games.Leaderboards.submitScoreImmediate(this.owner.m_ApiClient, this.id, this.score);
			result.setResultCallback(new ResultCallback<Leaderboards.SubmitScoreResult>() {
				@Override
				public void onResult(Leaderboards.SubmitScoreResult result) {
					response.onComplete(result.getStatus().getStatusCode(), result);
				}
			});
		}
		
		public JSONObject serialize() throws JSONException {
			JSONObject object = super.serialize();
			object.put("score", this.score);
			return object;
		}
	}
	
	/**
	 * Restores m_ResolvingError from the saved bundle but m_SignInCancelled from preferences, so
	 * the cancel flag also survives a full restart. The queue is loaded here but not sent until a
	 * connection exists.
	 */
	public GooglePlay(Activity activity, Bundle savedInstanceState) {
		m_Activity = activity;
		m_ResolvingError = savedInstanceState != null && savedInstanceState.getBoolean(STATE_RESOLVING_ERROR, false);
		SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		m_SignInCancelled = preferences.getBoolean(STATE_SIGN_IN_CANCELLED, false);
		
		loadRequests();
		
		isServiceAvailable();
	}
	
	/**
	 * Returns null if building throws; connectForAccount calls connect on the result directly. A
	 * null account name lets the client choose the account.
	 */
	private GoogleApiClient createApiClient(String accountName) {
		GoogleApiClient result = null;
		try {
			GoogleApiClient.Builder builder = new GoogleApiClient.Builder(m_Activity)
				.addApi(Games.API)
				.addScope(Games.SCOPE_GAMES)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this);
			if (accountName != null) {
				builder.setAccountName(accountName);
			}
			result = builder.build();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * REQUEST_CONNECT results start a connection for the picked account or record a cancel.
	 * REQUEST_RESOLVE_ERROR results reconnect, cancel, or fail. Any result code of
	 * RESULT_RECONNECT_REQUIRED stores the request code so handleConnected can reopen the matching
	 * UI.
	 */
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CONNECT) {
			if (resultCode == Activity.RESULT_OK) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				connectForAccount(accountName);
			} else {
				handleConnectionCancel();				
			}
		}
		
		if (m_ApiClient != null) {
			if (requestCode == REQUEST_RESOLVE_ERROR) {
				if (resultCode == Activity.RESULT_OK) {
					m_ResolvingError = false;
					// Guards against starting a second connect while a resolution already led to a
					// connection attempt.
					if (!m_ApiClient.isConnecting() && !m_ApiClient.isConnected()) {
						m_ApiClient.connect();
					}
				} else if (resultCode == Activity.RESULT_CANCELED) {
					handleConnectionCancel();
				} else if (!m_ResolvingError) {
					handleConnectionFailed(activityResultErrorString(resultCode));
				}
			}
			// This check runs for every request code, so closing the achievements (1) or
			// leaderboards (2) UI with this code triggers a reconnect. Any other result resets
			// m_ShowReturnCode to 0.
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
				m_ShowReturnCode = requestCode;
				m_ApiClient.reconnect();
			} else {
				m_ShowReturnCode = 0;
			}
		}
	}

	/**
	 * Keep these keys in step with the constructor, which reads STATE_RESOLVING_ERROR from the
	 * bundle and STATE_SIGN_IN_CANCELLED from preferences.
	 */
	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(STATE_RESOLVING_ERROR, m_ResolvingError);
		outState.putBoolean(STATE_SIGN_IN_CANCELLED, m_SignInCancelled);
	}
	
	public void start() {
	}

	/**
	 * Disconnects but keeps the client object, so resume can reconnect with the same
	 * configuration.
	 */
	public void stop(){
		if (m_ApiClient != null) {
			m_ApiClient.disconnect();
		}
	}
	
	/**
	 * Reconnects only a client that is neither connected nor connecting; nothing happens before
	 * the first connect() has built one.
	 */
	public void resume() {
		if (m_ApiClient != null && !m_ApiClient.isConnected() && !m_ApiClient.isConnecting()) {
			m_ApiClient.reconnect();
		}
	}
	
	public void pause() {
	}
	
	public void destroy() {
	}
	
	/**
	 * Returns false when the check throws. The constructor calls it, but its result is not used
	 * there.
	 */
	public boolean isServiceAvailable() {
		boolean result = false;
		try {
			result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity) == ConnectionResult.SUCCESS;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * An already connected client only re-runs handleConnected, which flushes the queue and
	 * notifies native code again. A connection in progress is left alone. Otherwise a fresh client
	 * is built every time.
	 */
	public synchronized void connect() {
		if (m_ApiClient != null) {
			if (m_ApiClient.isConnected()) {
				handleConnected();
				return;
			} else if (m_ApiClient.isConnecting()) {
				return;
			}
		}
		Log.i(TAG, "Connecting...");
		// Marks this attempt as user-driven, so onConnectionFailed opens the resolution UI for
		// SIGN_IN_REQUIRED.
		m_ExplicitConnect = true;
		String accountName = getLastAccountName();
		connectForAccount(accountName);
	}
	
	private void connectForAccount(String accountName) {
		setLastAccountName(accountName);
		m_ApiClient = createApiClient(accountName);
		m_ApiClient.connect();		
	}
	
	/**
	 * Does nothing unless connected. It blocks the calling thread on signOut().await(), then drops
	 * the client, so later isConnected calls return false until connect() runs again.
	 */
	public synchronized void disconnect() {
		if (m_ApiClient != null && m_ApiClient.isConnected()) {
			// Recorded as cancelled so wasSignInCancelled reports the explicit sign-out.
			setSignInCancelled(true);
			m_ExplicitConnect = false;
			setLastAccountName(null);
			Log.i(TAG, "Disconnecting...");
			if (m_ApiClient.isConnected()) {
				Games.signOut(m_ApiClient).await();
			}
			m_ApiClient.disconnect();
			m_ApiClient = null;
		}
	}
	
	public boolean isConnected() {
		return m_ApiClient != null ? m_ApiClient.isConnected() : false;
	}
	
	public boolean isConnecting() {
		return m_ApiClient != null ? m_ApiClient.isConnecting() : false;
	}
	
	public boolean wasSignInCancelled() {
		return m_SignInCancelled;
	}
	
	/**
	 * Uses commit, so the flag is written before the method returns, unlike saveRequests, which
	 * uses apply.
	 */
	private void setSignInCancelled(boolean cancelled) {
		m_SignInCancelled = cancelled;
		
		SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(STATE_SIGN_IN_CANCELLED, cancelled);
		editor.commit();
	}
	
	private void setLastAccountName(String accountName) {
	}
	
	private String getLastAccountName() {
		return null;
	}
	
	/**
	 * Force-reloads the achievements and calls handleConnected only once they arrive. Queued
	 * achievement requests need the buffer in findAchievement, or they would fail as unknown.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(m_ApiClient, true);
		result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
			@Override
			public void onResult(Achievements.LoadAchievementsResult loadResult) {
				if (m_Achievements != null) {
					// Releases the previous buffer before replacing it on a reconnect, since
					// buffers hold data that must be freed.
					m_Achievements.release();
				}
				m_Achievements = loadResult.getAchievements();
				handleConnected();
			}
		});		
	}

	@Override
	public void onConnectionSuspended(int cause) {
		handleConnectionFailed(connectionSuspendedErrorString(cause));
	}

	/**
	 * Gives up when a resolution already ran or when a passive attempt needs sign-in. Starts the
	 * resolution when one exists. Otherwise shows the Play Services error dialog and marks
	 * resolving until that dialog is dismissed.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (m_ResolvingError || (!m_ExplicitConnect && result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED)) {
			setSignInCancelled(true);
			m_ResolvingError = false;
			handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
		} else if (result.hasResolution()){
			try {
				m_ResolvingError = true;
				result.startResolutionForResult(m_Activity, REQUEST_RESOLVE_ERROR);
			}catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, the client simply tries to connect
				// again.
				m_ApiClient.connect();
			}
		} else {
			showErrorDialog(result.getErrorCode());
			handleConnectionFailed(GooglePlayServicesUtil.getErrorString(result.getErrorCode()));
			m_ResolvingError = true;
		}
	}
	
	/**
	 * Returns an empty string, not null, when disconnected or when no current player is available;
	 * getPlayerName follows the same rule.
	 */
	public String getPlayerID() {
		Player player = isConnected() ? Games.Players.getCurrentPlayer(m_ApiClient) : null;
		if (player != null) {
		    return player.getPlayerId();
		}
		return "";
	}
	
	public String getPlayerName() {
		Player player = isConnected() ? Games.Players.getCurrentPlayer(m_ApiClient) : null;
		if (player != null) {
		    return player.getDisplayName();
		}
		return "";
	}
	
	/**
	 * Returns true once the UI launch is posted, not when it opens. Request code 1 is the value
	 * handleConnected checks to reopen achievements after a reconnect.
	 */
	public boolean showAchievements() {
		boolean result = false;
		Log.i(TAG, "Showing achievements...");
		if (!isConnected()) {
			Log.e(TAG, "Failed to show achievements. Player not signed in.");
		} else {
			final Intent intent = Games.Achievements.getAchievementsIntent(m_ApiClient);
			if (intent != null) {
				// startActivityForResult is posted to the UI thread, since callers may be on
				// another thread.
				m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						m_Activity.startActivityForResult(intent, 1);
					}
				});
				result = true;
			}
		}
		return result;
	}
	
	public boolean showLeaderboards() {
		boolean result = false;
		Log.i(TAG, "Showing leaderboards...");
		if (!isConnected()) {
			Log.e(TAG, "Failed to show leaderboards. Player not signed in.");
		} else {
			final Intent intent = Games.Leaderboards.getAllLeaderboardsIntent(m_ApiClient);
			if (intent != null) {
				m_Activity.runOnUiThread(new Runnable() {
					public void run() {
						// Request code 2 matches the leaderboards branch in handleConnected.
						m_Activity.startActivityForResult(intent, 2);
					}
				});
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Unknown ids, or a buffer not yet loaded, give false; isAchievementCompleted behaves the same
	 * way.
	 */
	public boolean isAchievementHidden(String code) {
		Achievement achievement = findAchievement(code);
		if (achievement != null) {
			return achievement.getState() == Achievement.STATE_HIDDEN;
		}
		return false;
	}
	
	public boolean isAchievementCompleted(String code) {
		Achievement achievement = findAchievement(code);
		if (achievement != null) {
			return achievement.getState() == Achievement.STATE_UNLOCKED;
		}
		return false;
	}
	
	/**
	 * Returns a fraction from 0 to 1. For example, 3 of 8 steps gives 0.375. A standard
	 * achievement gives 1.0 only when unlocked. Zero total steps or an unknown id gives 0.
	 */
	public float getAchievementProgress(String code) {
		float result = 0.0f;
		Achievement achievement = findAchievement(code);
		if (achievement != null) {
			if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
				int totalSteps = achievement.getTotalSteps();
				int currentSteps = achievement.getCurrentSteps();
				if (totalSteps > 0) {
					result = (float)currentSteps / (float)totalSteps;
				}
			} else {
				if (isAchievementCompleted(code)) {
					result = 1.0f;
				}
			}
		}
		return result;
	}
	
	/**
	 * The log shows truncated percent: 0.756 logs as 75%. The request is queued even when
	 * disconnected and sent on the next connection.
	 */
	public void reportAchievementProgress(String code, float progress) {
		Log.i(TAG, "Reporting achievement " + code + " progress: " + Integer.toString((int)(progress * 100)) + "%");
		createAchievementRequest(code, progress);
		updateRequests();
	}
	
	/**
	 * Runs the token fetch and POST on an AsyncTask, then starts resetLeaderboards right away;
	 * both run without waiting for each other.
	 */
	public void resetAchievements() {
		Log.i(TAG, "Requesting achievements state reset...");
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				String accessToken = null;
				try {
					Bundle appActivities = new Bundle();
					appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1management/achievements/reset");
					// getToken blocks and can throw, so it runs in the background; a null token or
					// an exception ends the task quietly.
					accessToken = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", appActivities);
					if (accessToken == null) {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				
				try {
				    URL url = new URL("https://www.googleapis.com/games/v1management/achievements/reset?access_token=" + accessToken);

			        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			        connection.setRequestMethod("POST");
			        connection.setDoOutput(true);
				    
			        // getContent runs the POST and reads the body; the response is only logged.
			        Object response = connection.getContent();
			        Log.d(TAG, "Reset achievements response:\n" + response.toString());
			        connection.disconnect();
				} catch (Exception e) {
					Log.e(TAG, "Reset achievements response failed:\n");
					e.printStackTrace();
				}

				return null;
			}
		};
		task.execute();
		
		resetLeaderboards();
	}
	
	/**
	 * Lists leaderboards page by page with a GET and starts a separate resetLeaderboard task for
	 * each id found.
	 */
	public void resetLeaderboards() {
		Log.i(TAG, "Requesting leaderboards state reset...");
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				String accessToken = null;
				try {
					Bundle appActivities = new Bundle();
					appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1/leaderboards");
					accessToken = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", appActivities);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
								
				// Walk through all pages of the leaderboards list and reset each entry.
				String nextPageToken = null;
				while (true) {
					String requestUrl = "https://www.googleapis.com/games/v1/leaderboards?access_token=" + accessToken;
					if (nextPageToken != null) {
						requestUrl += "&pageToken=" + nextPageToken;
					}
					
					try {
					    URL url = new URL(requestUrl);
				        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				        connection.setRequestMethod("GET");
				        
				        // The "\\A" delimiter makes Scanner return the whole stream as one token;
				        // an empty body yields "", which then fails JSON parsing and ends the
				        // loop.
				        Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				        String response = scanner.hasNext() ? scanner.next() : "";
				        scanner.close();
				        Log.d(TAG, "Received leaderboards list:\n" + response);
						
						JSONObject jsonObject = new JSONObject(response);		
						JSONArray jsonList = jsonObject.optJSONArray("items");
						if (jsonList != null) {
							for (int i=0; i<jsonList.length(); ++i) {
								JSONObject jsonEntry = jsonList.optJSONObject(i);
								if (jsonEntry != null) {
									String leaderboardId = jsonEntry.optString("id");
									// optString returns "" rather than null for a missing id, so
									// an entry without an id is passed on as an empty string.
									if (leaderboardId != null) {
										resetLeaderboard(leaderboardId);
									}
								}
							}
						}
						
						// Another page is fetched only when a token is present and the current
						// page had items. For example, a last page with no "nextPageToken" gives
						// null and stops the loop. Any exception also stops paging.
						nextPageToken = jsonObject.optString("nextPageToken", null);
						if (nextPageToken != null && jsonList != null) {
							if (jsonList.length() != 0) {
								continue;
							}
						}
						break;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				}

				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * Each call starts its own AsyncTask with its own token request, so resetting n leaderboards
	 * makes n token fetches and n POSTs.
	 */
	public void resetLeaderboard(final String leaderboardId) {
		Log.i(TAG, "Requesting state reset of leaderboard " + leaderboardId + "...");
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				String accessToken = null;
				try {
					Bundle appActivities = new Bundle();
					appActivities.putString(KEY_REQUEST_VISIBLE_ACTIONS, "https://www.googleapis.com/games/v1management/leaderboards/" + leaderboardId + "/scores/reset");
					accessToken = GoogleAuthUtil.getToken(m_Activity, Games.getCurrentAccountName(m_ApiClient), "oauth2:https://www.googleapis.com/auth/games", appActivities);
					if (accessToken == null) {
						return null;
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				
				try {
				    URL url = new URL("https://www.googleapis.com/games/v1management/leaderboards/" + leaderboardId + "/scores/reset?access_token=" + accessToken);
			        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			        connection.setRequestMethod("POST");
			        connection.setDoOutput(true);
				    
			        Object response = connection.getContent();
			        Log.d(TAG, "Reset " + leaderboardId + " leaderboards response:\n" + response.toString());
			        connection.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}

				return null;
			}
		};
		task.execute();
	}
	
	/**
	 * Always returns true, as the score is only queued; the send happens now if connected,
	 * otherwise on the next connection.
	 */
	public boolean submitScore(String code, long score) {
		createScoreRequest(code, score);
		updateRequests();
		return true;
	}
	
	/* internal */
	
	private Achievement findAchievement(String code) {
		if (m_Achievements != null) {
			Achievement achievement = null;
			for (int i=0; i<m_Achievements.getCount(); ++i) {
				achievement = m_Achievements.get(i);
				if (achievement.getAchievementId().equals(code)) {
					return achievement;
				}
			}
		}
		return null;
	}
	
	/**
	 * Flushes the queue before clearing the cancel flag. A pending UI reopen takes priority over
	 * the connected notification: code 1 reopens achievements, any other positive code reopens
	 * leaderboards, and native code is not notified in that case.
	 */
	private void handleConnected() {
		View gameView = m_Activity.findViewById(android.R.id.content);
		if (m_ApiClient != null && gameView != null) {
			// Attaching the content view lets Games popups such as achievement toasts appear over
			// the game.
			Games.setViewForPopups(m_ApiClient, gameView);
		}
		m_ExplicitConnect = false;
		updateRequests();
		setSignInCancelled(false);
		if (m_ShowReturnCode > 0) {
			int code = m_ShowReturnCode;
			m_ShowReturnCode = 0;
			Log.i(TAG, "Reconnected.");
			if (code == 1) {
				showAchievements();
			} else {
				showLeaderboards();
			}
		} else {
			Log.i(TAG, "Connected.");
			notifyServiceConnected();
		}
	}
	
	/**
	 * Sets the persisted cancel flag and tells native code; the client object is kept.
	 */
	private void handleConnectionCancel() {
		m_ExplicitConnect = false;
		setLastAccountName(null);
		Log.i(TAG, "Connection cancelled.");
		setSignInCancelled(true);
		notifyServiceConnectionCancel();
	}
	
	/**
	 * Unlike a cancel, this leaves m_SignInCancelled unchanged.
	 */
	private void handleConnectionFailed(String error) {
		m_ExplicitConnect = false;
		setLastAccountName(null);
		Log.i(TAG, "Connection failed: " + error);
		notifyServiceConnectionFailed(error);
	}
	
	private void showErrorDialog(int errorCode) {
	    // A negative code gets no dialog; for the rest, cancelling the dialog clears
	    // m_ResolvingError through onDialogDismissed.
	    if (errorCode >= 0) {
	      Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, m_Activity, REQUEST_RESOLVE_ERROR, new DialogInterface.OnCancelListener() {
	        public void onCancel(DialogInterface dialog) {
	          GooglePlay.this.onDialogDismissed();
	        }
	      });
	      errorDialog.show();
	    }
	}

	public void onDialogDismissed() {
		m_ResolvingError = false;
	}

	/**
	 * An empty array is the default when nothing is stored. Any exception stops the loop and keeps
	 * the requests read so far.
	 */
	private void loadRequests() {
		m_Requests = new ArrayList<Request>();
		try {
			SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
			String json = preferences.getString(REQUESTS_KEY, "{\"requests\":[]}");
			JSONArray array = new JSONObject(json).getJSONArray("requests");
			for (int i = 0; i < array.length(); i++) {
			    JSONObject object = array.getJSONObject(i);
			    Request request = Request.create(this, object);
			    m_Requests.add(request);
			    // A request saved while Sending had its callback lost with the previous process,
			    // so it is marked Retry to be sent again.
			    if (request.state == RequestState.Sending) {
			    	request.state = RequestState.Retry;
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes the whole queue with 4-space indentation and apply(), which stores it in the
	 * background. Any serialization error leaves the stored copy unchanged.
	 */
	private void saveRequests() {
		try {
			SharedPreferences preferences = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			JSONObject object = new JSONObject();
			JSONArray array = new JSONArray();
			for (int i=0; i<m_Requests.size(); ++i) {
				Request request = m_Requests.get(i);
				array.put(request.serialize());
			}
			object.put("requests", array);
			String json = object.toString(4);
			editor.putString(REQUESTS_KEY, json);
			editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Matches by id only, across both request kinds; the first match is returned.
	 */
	private Request findRequest(String code) {
		for (int i=0; i<m_Requests.size(); ++i) {
			Request request = m_Requests.get(i);
			if (request.id.equals(code)) {
				return request;
			}
		}
		return null;
	}
	
	/**
	 * Keeps only the highest progress per id. For example, with 0.6 queued, a report of 0.5 is
	 * ignored and 0.8 replaces it with a fresh Created request, even if the old one was Sending.
	 */
	private void createAchievementRequest(String code, float percentage) {
		AchievementRequest existingRequest = (AchievementRequest)findRequest(code);
		if (existingRequest != null && existingRequest.percentage >= percentage) {
			Log.d(TAG, String.format("%s: AchievementRequest ignored. One with greater progress is executing.", existingRequest.id));
			return;
		}
		if (existingRequest != null) {
			Log.d(TAG, String.format("%s: AchievementRequest replaced by new one.", existingRequest.id));
			m_Requests.remove(existingRequest);
		} else {
			Log.d(TAG, String.format("%s: AchievementRequest created.", code));
		}
		m_Requests.add(new AchievementRequest(this, code, percentage));
		updateRequests();
	}
	
	/**
	 * Always replaces any queued score for the same id, so only the most recent score is kept,
	 * whether or not it is higher.
	 */
	private void createScoreRequest(String code, long score) {
		ScoreRequest existingRequest = (ScoreRequest)findRequest(code);
		if (existingRequest != null) {
			Log.d(TAG, String.format("%s: ScoreRequest replaced by new one.", existingRequest.id));
			m_Requests.remove(existingRequest);
		} else {
			Log.d(TAG, String.format("%s: ScoreRequest created.", code));
		}
		m_Requests.add(new ScoreRequest(this, code, score));
		updateRequests();
	}
	
	/**
	 * Sends Created and Retry requests, removes Send and Failed ones, and leaves Sending ones to
	 * their callbacks. While disconnected it only saves the queue.
	 */
	private void updateRequests() {
		if (m_ApiClient != null && m_ApiClient.isConnected()) {
			// Iterate over a copy, finished requests are removed from m_Requests.
			ArrayList<Request> currentRequests = new ArrayList<Request>();
			currentRequests.addAll(m_Requests);
			boolean dirty = false;
			for (int i=0; i<currentRequests.size(); ++i) {
				Request request = currentRequests.get(i);
				if (request.state == RequestState.Created || request.state == RequestState.Retry) {
					if (request.state == RequestState.Created) {
						Log.d(TAG, String.format("%s: Sending request.", request.id));
					} else {
						Log.d(TAG, String.format("%s: Resending request.", request.id));
					}
					final Request finalRequest = request;
					Response response = new Response() {
						public void onComplete(int statusCode, Result result) {							
							// A null result with STATUS_OK comes from sends that finished without
							// a server call (zero steps or partial standard progress). Any other
							// null result, such as an unknown achievement, is marked Failed.
							if ((result == null && statusCode == GamesStatusCodes.STATUS_OK) || (result != null && result.getStatus().isSuccess())) {
								finalRequest.state = RequestState.Send;
								Log.d(TAG, String.format("%s: Response: Completed.", finalRequest.id));
							} else if (result != null && result.getStatus().isInterrupted()) {
								String statusString = gamesStatusCodeToString(statusCode);
								finalRequest.state = RequestState.Retry;
								Log.d(TAG, String.format("%s: Response: Failed. Will retry later. Status: %s", finalRequest.id, statusString));
							} else {
								String statusString = gamesStatusCodeToString(statusCode);
								finalRequest.state = RequestState.Failed;
								Log.d(TAG, String.format("%s: Response: Failed with status: %s", finalRequest.id, statusString));
							}
							// The callback only changes state and saves. Removal of Send or Failed
							// requests waits for the next updateRequests pass.
							saveRequests();
						}
					};
					// State is set to Sending before send, because send may call the response at
					// once, and that response must then win.
					request.state = RequestState.Sending;
					request.send(response);
					dirty = true;
				} else if (request.state == RequestState.Send) {
					Log.d(TAG, String.format("%s: Removing completed request.", request.id));
					m_Requests.remove(request);
					dirty = true;
				} else if (request.state == RequestState.Failed) {
					Log.d(TAG, String.format("%s: Removing failed request.", request.id));
					m_Requests.remove(request);
					dirty = true;
				}
			}
			if (dirty) {
				saveRequests();
			}
		} else {
			saveRequests();
		}
	}
	
	/**
	 * Unknown causes return a readable message with the number instead of a constant name.
	 */
	private String connectionSuspendedErrorString(int cause) {
		switch (cause) {
			case GoogleApiClient.ConnectionCallbacks.CAUSE_SERVICE_DISCONNECTED:
				return "CAUSE_SERVICE_DISCONNECTED";
			case GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST:
				return "CAUSE_NETWORK_LOST";
		}
		return Integer.toString(cause) + " is no known connection suspension cause.";
	}
	
	/**
	 * Maps result codes from Games activities to their constant names for failure messages; other
	 * values give a message with the number.
	 */
	private String activityResultErrorString(int errorCode) {
		switch (errorCode) {
			case Activity.RESULT_OK:
				return "RESULT_OK";
			case Activity.RESULT_CANCELED:
				return "RESULT_CANCELED";
			case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
				return "RESULT_APP_MISCONFIGURED";
			case GamesActivityResultCodes.RESULT_LEFT_ROOM:
				return "RESULT_LEFT_ROOM";
			case GamesActivityResultCodes.RESULT_NETWORK_FAILURE:
				return "RESULT_NETWORK_FAILURE";
			case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
				return "RESULT_RECONNECT_REQUIRED";
			case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
				return "RESULT_SIGN_IN_FAILED";
			case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
				return "RESULT_LICENSE_FAILED";
		}
		return Integer.toString(errorCode) + " is no activity result.";
	}
	
	/**
	 * Used only for log messages in updateRequests; codes not listed return a message with the
	 * number.
	 */
	private String gamesStatusCodeToString(int statusCode) {
		switch (statusCode) {
			case GamesStatusCodes.STATUS_OK:
				return "STATUS_OK";
			case GamesStatusCodes.STATUS_LICENSE_CHECK_FAILED:
				return "STATUS_LICENSE_CHECK_FAILED";
			case GamesStatusCodes.STATUS_APP_MISCONFIGURED:
				return "STATUS_APP_MISCONFIGURED";
			case GamesStatusCodes.STATUS_GAME_NOT_FOUND:
				return "STATUS_GAME_NOT_FOUND";
			case GamesStatusCodes.STATUS_INTERNAL_ERROR:
				return "STATUS_INTERNAL_ERROR";
			case GamesStatusCodes.STATUS_CLIENT_RECONNECT_REQUIRED:
				return "STATUS_CLIENT_RECONNECT_REQUIRED";
			case GamesStatusCodes.STATUS_NETWORK_ERROR_NO_DATA:
				return "STATUS_NETWORK_ERROR_NO_DATA";
			case GamesStatusCodes.STATUS_NETWORK_ERROR_STALE_DATA:
				return "STATUS_NETWORK_ERROR_STALE_DATA";
			case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_FAILED:
				return "STATUS_NETWORK_ERROR_OPERATION_FAILED";
			case GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED:
				return "STATUS_NETWORK_ERROR_OPERATION_DEFERRED";
			case GamesStatusCodes.STATUS_INTERRUPTED:
				return "STATUS_INTERRUPTED";
			case GamesStatusCodes.STATUS_TIMEOUT:
				return "STATUS_TIMEOUT";
			case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCK_FAILURE:
				return "STATUS_ACHIEVEMENT_UNLOCK_FAILURE";
			case GamesStatusCodes.STATUS_ACHIEVEMENT_UNKNOWN:
				return "STATUS_ACHIEVEMENT_UNKNOWN";
			case GamesStatusCodes.STATUS_ACHIEVEMENT_NOT_INCREMENTAL:
				return "STATUS_ACHIEVEMENT_NOT_INCREMENTAL";
			case GamesStatusCodes.STATUS_ACHIEVEMENT_UNLOCKED:
				return "STATUS_ACHIEVEMENT_UNLOCKED";
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED:
				return "STATUS_MULTIPLAYER_ERROR_CREATION_NOT_ALLOWED";
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER:
				return "STATUS_MULTIPLAYER_ERROR_NOT_TRUSTED_TESTER";
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE:
				return "STATUS_MULTIPLAYER_ERROR_INVALID_MULTIPLAYER_TYPE";
			case GamesStatusCodes.STATUS_MULTIPLAYER_DISABLED:
				return "STATUS_MULTIPLAYER_DISABLED";
			case GamesStatusCodes.STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION:
				return "STATUS_MULTIPLAYER_ERROR_INVALID_OPERATION";
			case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE:
				return "STATUS_MATCH_ERROR_INVALID_PARTICIPANT_STATE";
			case GamesStatusCodes.STATUS_MATCH_ERROR_INACTIVE_MATCH:
				return "STATUS_MATCH_ERROR_INACTIVE_MATCH";
			case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_STATE:
				return "STATUS_MATCH_ERROR_INVALID_MATCH_STATE";
			case GamesStatusCodes.STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION:
				return "STATUS_MATCH_ERROR_OUT_OF_DATE_VERSION";
			case GamesStatusCodes.STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS:
				return "STATUS_MATCH_ERROR_INVALID_MATCH_RESULTS";
			case GamesStatusCodes.STATUS_MATCH_ERROR_ALREADY_REMATCHED:
				return "STATUS_MATCH_ERROR_ALREADY_REMATCHED";
			case GamesStatusCodes.STATUS_MATCH_NOT_FOUND:
				return "STATUS_MATCH_NOT_FOUND";
			case GamesStatusCodes.STATUS_MATCH_ERROR_LOCALLY_MODIFIED:
				return "STATUS_MATCH_ERROR_LOCALLY_MODIFIED";
			case GamesStatusCodes.STATUS_REAL_TIME_CONNECTION_FAILED:
				return "STATUS_REAL_TIME_CONNECTION_FAILED";
			case GamesStatusCodes.STATUS_REAL_TIME_MESSAGE_SEND_FAILED:
				return "STATUS_REAL_TIME_MESSAGE_SEND_FAILED";
			case GamesStatusCodes.STATUS_INVALID_REAL_TIME_ROOM_ID:
				return "STATUS_INVALID_REAL_TIME_ROOM_ID";
			case GamesStatusCodes.STATUS_PARTICIPANT_NOT_CONNECTED:
				return "STATUS_PARTICIPANT_NOT_CONNECTED";
			case GamesStatusCodes.STATUS_REAL_TIME_ROOM_NOT_JOINED:
				return "STATUS_REAL_TIME_ROOM_NOT_JOINED";
			case GamesStatusCodes.STATUS_REAL_TIME_INACTIVE_ROOM:
				return "STATUS_REAL_TIME_INACTIVE_ROOM";
			case GamesStatusCodes.STATUS_OPERATION_IN_FLIGHT:
				return "STATUS_OPERATION_IN_FLIGHT";
		}
		return Integer.toString(statusCode) + " is not known status code.";
	}
	
	/**
	 * Implemented in native code. Called from handleConnected, handleConnectionCancel and
	 * handleConnectionFailed to report connection outcomes.
	 */
	private native void notifyServiceConnected();
	private native void notifyServiceConnectionCancel();
	private native void notifyServiceConnectionFailed(String error);
}
