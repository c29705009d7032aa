// Stand-in for Google Play services (not served): a client that connects on the main looper, to
// onConnected when the services are available, else to onConnectionFailed with their error code.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
	public interface ConnectionCallbacks
	{
		int CAUSE_SERVICE_DISCONNECTED = 1;
		int CAUSE_NETWORK_LOST = 2;

		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder
	{
		private final Context m_Context;
		private final List<ConnectionCallbacks> m_Callbacks = new ArrayList<>();
		private final List<OnConnectionFailedListener> m_Listeners = new ArrayList<>();

		public Builder(Context context)
		{
			m_Context = context;
		}

		public Builder addApi(Api api)
		{
			// The API is dropped, and build accepts a builder with none added, where the library's
			// build refuses it.
			return this;
		}

		public Builder addScope(Scope scope)
		{
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			m_Callbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			m_Listeners.add(listener);
			return this;
		}

		/** The stand-in has one local player, whichever account is named. */
		public Builder setAccountName(String accountName)
		{
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}

	private final Context m_Context;
	private final List<ConnectionCallbacks> m_Callbacks;
	private final List<OnConnectionFailedListener> m_Listeners;
	private boolean m_Connecting = false;
	private boolean m_Connected = false;
	private int m_Attempt = 0;

	private GoogleApiClient(Builder builder)
	{
		m_Context = builder.m_Context;
		m_Callbacks = new ArrayList<>(builder.m_Callbacks);
		m_Listeners = new ArrayList<>(builder.m_Listeners);
	}

	public synchronized void connect()
	{
		if (m_Connected || m_Connecting)
			return;
		m_Connecting = true;
		final int attempt = ++m_Attempt;
		new Handler(Looper.getMainLooper()).post(() -> finishConnect(attempt));
	}

	private void finishConnect(int attempt)
	{
		// The outcome depends only on the stubbed availability code, where the library can also
		// fail for sign-in or network reasons.
		int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Context);
		List<ConnectionCallbacks> callbacks;
		List<OnConnectionFailedListener> listeners;
		synchronized (this)
		{
			if (attempt != m_Attempt || !m_Connecting)
				return;
			m_Connecting = false;
			m_Connected = code == ConnectionResult.SUCCESS;
			callbacks = new ArrayList<>(m_Callbacks);
			listeners = new ArrayList<>(m_Listeners);
		}
		if (code == ConnectionResult.SUCCESS)
		{
			for (ConnectionCallbacks callback : callbacks)
				callback.onConnected(null);
		}
		else
		{
			for (OnConnectionFailedListener listener : listeners)
				listener.onConnectionFailed(new ConnectionResult(code));
		}
	}

	public synchronized void disconnect()
	{
		m_Connecting = false;
		m_Connected = false;
		m_Attempt++;
	}

	public void reconnect()
	{
		disconnect();
		connect();
	}

	public synchronized boolean isConnected()
	{
		return m_Connected;
	}

	public synchronized boolean isConnecting()
	{
		return m_Connecting;
	}

	public synchronized void unregisterConnectionFailedListener(OnConnectionFailedListener listener)
	{
		m_Listeners.remove(listener);
	}
}
