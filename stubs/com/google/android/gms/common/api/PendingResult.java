// Stand-in for Google Play services (not served): the answer to a call, handed to setResultCallback
// on the main looper or returned by await() (which, as in the services, must not run on the main thread).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result>
{
	private final R m_Result;

	public PendingResult(R result)
	{
		m_Result = result;
	}

	/** The result as it is when handed over. */
	protected R result()
	{
		return m_Result;
	}

	public R await()
	{
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("await must not be called on the UI thread");
		return result();
	}

	public void setResultCallback(final ResultCallback<? super R> callback)
	{
		new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result()));
	}
}
