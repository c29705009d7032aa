/*
 * Supplies expansion file URLs, names and sizes by index, a license check that answers through
 * LicenseCheckerCallback, and connection credentials.
 */
package com.dravaren.launcher;

import com.android.vending.licensing.LicenseCheckerCallback;

public interface IExpansionPolicy
{
	public int getExpansionURLCount();
	
	public String getExpansionURL(int index);
	
	public String getExpansionFileName(int index);
	
	public long getExpansionFileSize(int index);
	
	public void checkAccess(LicenseCheckerCallback checkerCallback);
	
	public IExpansionPolicyCredentials getCredentials();
}
