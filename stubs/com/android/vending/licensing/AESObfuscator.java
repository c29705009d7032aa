// Stand-in for the licence verification library's obfuscator (Play Store licensing, not served):
// only constructed; nothing is stored, so nothing is obfuscated.
package com.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * Arguments ignored; the library derives its key from them.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
