// Stand-in for Google Play services (not served): a status code that tells success and interruption.
package com.google.android.gms.common.api;

public final class Status implements Result
{
	private final int m_StatusCode;

	public Status(int statusCode)
	{
		m_StatusCode = statusCode;
	}

	public int getStatusCode()
	{
		return m_StatusCode;
	}

	public boolean isSuccess()
	{
		return m_StatusCode == CommonStatusCodes.SUCCESS;
	}

	public boolean isInterrupted()
	{
		return m_StatusCode == CommonStatusCodes.INTERRUPTED;
	}

	@Override
	public Status getStatus()
	{
		return this;
	}

	@Override
	public String toString()
	{
		return "Status{statusCode=" + m_StatusCode + "}";
	}
}
