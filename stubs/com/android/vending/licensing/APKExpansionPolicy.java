// Stand-in for the licence verification library's expansion file policy (Play Store licensing,
// not served): a refused licence delivers no expansion URL, file name or size.
package com.android.vending.licensing;

import android.content.Context;

public class APKExpansionPolicy
{
	public APKExpansionPolicy(Context context, AESObfuscator obfuscator)
	{
	}

	public void resetPolicy()
	{
	}

	public int getExpansionURLCount()
	{
		return 0;
	}

	public String getExpansionURL(int index)
	{
		return null;
	}

	public String getExpansionFileName(int index)
	{
		return null;
	}

	public long getExpansionFileSize(int index)
	{
		return -1;
	}
}
