// Stand-in for Google Play services (not served): a task that completes on the main looper, with a
// result or an exception, and then tells its listeners there.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T>
{
	private final T m_Result;
	private final Exception m_Exception;
	private final List<OnCompleteListener<T>> m_Listeners = new ArrayList<>();
	private boolean m_Complete = false;

	/** Stand-in only: a task to complete with this result, or to fail with this exception when not null. */
	public Task(T result, Exception exception)
	{
		m_Result = result;
		m_Exception = exception;
		new Handler(Looper.getMainLooper()).post(this::complete);
	}

	private void complete()
	{
		List<OnCompleteListener<T>> listeners;
		synchronized (this)
		{
			m_Complete = true;
			listeners = new ArrayList<>(m_Listeners);
			m_Listeners.clear();
		}
		for (OnCompleteListener<T> listener : listeners)
			listener.onComplete(this);
	}

	public synchronized boolean isSuccessful()
	{
		return m_Complete && m_Exception == null;
	}

	public synchronized T getResult()
	{
		if (!m_Complete)
			throw new IllegalStateException("Task is not yet complete");
		return m_Result;
	}

	public synchronized Exception getException()
	{
		return m_Complete ? m_Exception : null;
	}

	public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener)
	{
		synchronized (this)
		{
			if (!m_Complete)
			{
				m_Listeners.add(listener);
				return this;
			}
		}
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}
}
