// Stand-in for Google Play services (not served): an OAuth scope that a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope
{
	private final String m_Uri;

	public Scope(String uri)
	{
		m_Uri = uri;
	}

	@Override
	public String toString()
	{
		return m_Uri;
	}
}
