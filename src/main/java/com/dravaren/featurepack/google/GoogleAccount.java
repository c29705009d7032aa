/*
 * Wraps the Google Sign-In client for one activity and reports every sign-in, sign-out and revoke
 * outcome to native code through the three native notify methods. A stored first-sign-in flag
 * picks the sign-in path: while it is true (the default, and again after any sign-out), signIn
 * signs out and then shows the interactive picker; once false, it tries the cached account, then a
 * silent sign-in, and only then the picker. The interactive path finishes only when the host
 * activity forwards its result to onActivityResult. The client is built lazily by getClient and
 * dropped after sign-out, revoke or a failed sign-in, so the next use builds a new one.
 */
package com.dravaren.featurepack.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class GoogleAccount
{
	private static final String TAG = "GoogleAccount-Spark";
	/**
	 * Private preferences file that holds the first-sign-in flag; onSignedIn writes false on
	 * success and every sign-out writes true.
	 */
	private static final String PREFERENCES_KEY = "com.dravaren.featurepack.google.GoogleAccount.SharedPreferences";
	private static final String PREFERENCES_KEY_FIRST_SIGNIN = "FirstSignIn";

	/**
	 * Request code passed to startActivityForResult; onActivityResult ignores results carrying any
	 * other code.
	 */
	private static final int RC_SIGN_IN = 1150;
	private static final String WEB_CLIENT_ID_KEY = "default_web_client_id";
	/**
	 * Status values sent as the first argument of notifySignInResult.
	 */
	private static final int STATUS_SUCCESS = 1;
	private static final int STATUS_USER_CANCELED = 2;
	private static final int STATUS_ERROR_UNKNOWN = 0;
	private static final int STATUS_ERROR_NETWORK = 3;
	private static final int STATUS_ERROR_BUSY = 4;

	/**
	 * Blocks a second sign-in while one is pending; onSignedIn is the only place that clears it.
	 */
	private boolean m_SigningIn = false;
	private boolean m_SigningOut = false;
	private boolean m_Disconnecting = false;
	/**
	 * Created on demand by getClient and set to null so the next call rebuilds it.
	 */
	private GoogleSignInClient m_Client;
	/**
	 * Non-null exactly when isSignedIn reports true.
	 */
	private GoogleSignInAccount m_Account;
	/**
	 * Null when the resource is missing, in which case no ID token is requested.
	 */
	private String m_WebClientId;

	private Activity m_Activity;

	public GoogleAccount(Activity activity)
	{
		m_Activity = activity;
		// Looks the string up by resource name at run time, so the build does not fail when the
		// resource is absent.
		m_WebClientId = getString(activity, "string", WEB_CLIENT_ID_KEY);
		if (m_WebClientId == null)
			Log.e(TAG, "Could not get " + WEB_CLIENT_ID_KEY + " from app res.");
	}

	public synchronized void signIn()
	{
		// Already signed in: success is reported at once and the client is not touched.
		if (isSignedIn())
		{
			onSignedIn(STATUS_SUCCESS, "");
		}
		else if (!m_SigningIn)
		{
			m_SigningIn = true;

			// Defaults to true, so an install with no saved preferences takes the first-sign-in
			// path.
			boolean isFirst = m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).getBoolean(PREFERENCES_KEY_FIRST_SIGNIN, true);
			if (isFirst)
			{
				// Signs out first and then starts the picker whatever the sign-out outcome;
				// because signOut clears m_Client, forceSignIn builds a new client.
				signOut(new Notifiable()
				{
					@Override
					public void notify(boolean success, String reason)
					{
						forceSignIn();
					}
				});
			}
			else
			{
				// Cached account from an earlier session, read without a network round trip.
				m_Account = GoogleSignIn.getLastSignedInAccount(m_Activity);
				if (m_Account != null)
					onSignedIn(STATUS_SUCCESS, "");
				else
				{
					// The returned task may already be complete, so its result is checked before a
					// listener is attached.
					Task<GoogleSignInAccount> task = getClient().silentSignIn();
					if (task.isSuccessful())
					{
						m_Account = task.getResult();
						onSignedIn(STATUS_SUCCESS, "");
					}
					else
					{
						task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>()
						{
							@Override
							public void onComplete(Task<GoogleSignInAccount> task)
							{
								if (task.isSuccessful())
								{
									m_Account = task.getResult();
									onSignedIn(STATUS_SUCCESS, "");
								}
								else
								{
									// When silent sign-in fails, control falls back to the
									// interactive picker and m_SigningIn stays true until
									// onActivityResult runs.
									task.getException().printStackTrace();
									forceSignIn();
								}
							}
						});
					}
				}
			}
		}
	}

	/**
	 * Public sign-out whose outcome goes to notifySignOutResult.
	 */
	public synchronized void signOut()
	{
		signOut(new Notifiable()
		{
			@Override
			public void notify(boolean success, String errorMessage)
			{
				notifySignOutResult(success, errorMessage);
			}
		});
	}

	private synchronized void signOut(final Notifiable notifiable)
	{
		m_SigningOut = true;

		// Setting the flag back to true makes the next signIn show the picker again.
		m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCES_KEY_FIRST_SIGNIN, true).apply();
		getClient().signOut().addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> task)
			{
				m_SigningOut = false;	
				// The error message is empty on success, and also on failure when the task carries
				// no exception.
				notifiable.notify(task.isSuccessful(), !task.isSuccessful() && task.getException() != null ? task.getException().getMessage() : "");
			}
		});

		// Cleared right after the request is issued, so isSignedIn returns false before the
		// sign-out task completes.
		m_Client = null;
		m_Account = null;
	}

	/**
	 * Revokes the app's access and reports through notifyDisconnectResult; unlike signOut it
	 * leaves the first-sign-in flag unchanged.
	 */
	public synchronized void disconnect()
	{
		m_Disconnecting = true;
		getClient().revokeAccess().addOnCompleteListener(new OnCompleteListener<Void>()
		{
			@Override
			public void onComplete(Task<Void> task)
			{
				m_Disconnecting = false;
				notifyDisconnectResult(task.isSuccessful(), !task.isSuccessful() && task.getException() != null ? task.getException().getMessage() : "");
			}
		});

		m_Client = null;
		m_Account = null;
	}

	public boolean isSignedIn()
	{
		return m_Account != null;
	}

	public boolean isSigningOut()
	{
		return m_SigningOut;
	}

	public boolean isDisconnecting()
	{
		return m_Disconnecting;
	}

	public boolean isSigningIn()
	{
		return m_SigningIn;
	}

	public GoogleSignInAccount getAccount()
	{
		return m_Account;
	}

	/**
	 * The host activity must forward its results here for the interactive path to finish.
	 */
	public synchronized void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == RC_SIGN_IN)
		{
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

			if (result != null && result.isSuccess())
			{
				m_Account = result.getSignInAccount();
				onSignedIn(STATUS_SUCCESS, "");
			}
			else
			{
				m_Account = null;
				// A network error outranks a cancel: a result with NETWORK_ERROR and resultCode
				// RESULT_CANCELED reports STATUS_ERROR_NETWORK.
				if (result != null && result.getStatus().getStatusCode() == CommonStatusCodes.NETWORK_ERROR)
				{
					onSignedIn(STATUS_ERROR_NETWORK, "Network error");
				}
				else if (resultCode == Activity.RESULT_CANCELED)
				{
					onSignedIn(STATUS_USER_CANCELED, "User canceled sign in");
				}
				else
				{
					onSignedIn(STATUS_ERROR_UNKNOWN, "Unknown error");
				}
			}
		}
	}

	/**
	 * The lifecycle hooks below have empty bodies.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
	}

	public void start()
	{
	}

	public void stop()
	{
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
	}

	/**
	 * Single completion point for every sign-in path. It clears the pending flag, stores the
	 * first-sign-in flag on success, drops the client on failure so the next attempt rebuilds it,
	 * and then notifies native code.
	 */
	private void onSignedIn(int status, String reason)
	{
		m_SigningIn = false;
		if (status == STATUS_SUCCESS)
		{
			m_Activity.getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE).edit().putBoolean(PREFERENCES_KEY_FIRST_SIGNIN, false).apply();
		}
		else
		{
			m_Client = null;
		}
		notifySignInResult(status, reason);
	}

	private void forceSignIn()
	{
		// The outcome comes back through onActivityResult with RC_SIGN_IN.
		Intent signInIntent = getClient().getSignInIntent();
		m_Activity.startActivityForResult(signInIntent, RC_SIGN_IN);
	}

	private GoogleSignInClient getClient()
	{
		if (m_Client != null)
			return m_Client;

		// Default sign-in plus email and profile; an ID token is requested only when the web
		// client ID resource was found.
		GoogleSignInOptions.Builder gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().requestProfile();

		if (m_WebClientId != null)
			gso.requestIdToken(m_WebClientId);

		m_Client = GoogleSignIn.getClient(m_Activity, gso.build());
		return m_Client;
	}

	/**
	 * Returns null when the resource name is unknown (identifier 0) or when the lookup throws.
	 */
	private static String getString(Context context, String type, String name)
	{
		try
		{
			int resId = context.getResources().getIdentifier(name, type, context.getPackageName());
			if (resId != 0)
				return context.getResources().getString(resId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Lets the private signOut either forward to native code or chain on to forceSignIn.
	 */
	private interface Notifiable
	{
		void notify(boolean success, String errorMessage);
	}

	/**
	 * Implemented in native code; it receives one of the STATUS_ values and a reason text.
	 */
	private native void notifySignInResult(int errorCode, String reason);

	private native void notifySignOutResult(boolean success, String reason);

	private native void notifyDisconnectResult(boolean success, String reason);
}
