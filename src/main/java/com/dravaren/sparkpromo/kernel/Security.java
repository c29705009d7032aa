/*
 * Makes a device identifier by appending a salt to the ANDROID_ID setting and hashing the UTF-8
 * bytes with MD5 into 32 lowercase hex digits.
 */
package com.dravaren.sparkpromo.kernel;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public class Security
{
    // unique identifier of this device
    public static String getUniqueDeviceId(Context a_Context)
    {
        return getUniqueDeviceId(a_Context, "");
    }

    // unique identifier of this device mixed with a salt, as an MD5 hex digest
    public static String getUniqueDeviceId(Context a_Context, String a_Salt)
    {
        String l_AndroidId = Settings.Secure.getString(a_Context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try
        {
            byte[] l_Digest = MessageDigest.getInstance("MD5").digest((l_AndroidId + a_Salt).getBytes("UTF-8"));
            StringBuilder l_Hex = new StringBuilder();
            for (byte l_Byte : l_Digest)
            {
                // %02x on a negative byte gives its unsigned value, so -1 prints as ff, keeping
                // every byte at two digits.
                l_Hex.append(String.format("%02x", l_Byte));
            }
            return l_Hex.toString();
        }
        catch (Exception e)
        {
            // Any failure yields null, not an exception.
            return null;
        }
    }
}
