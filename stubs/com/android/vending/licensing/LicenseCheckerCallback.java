// Stand-in for the licence verification library's callback (Play Store licensing, not served):
// the answers ExpansionDownloader handles.
package com.android.vending.licensing;

public interface LicenseCheckerCallback
{
	void allow(int reason);

	void dontAllow(int reason);

	void applicationError(int errorCode);
}
