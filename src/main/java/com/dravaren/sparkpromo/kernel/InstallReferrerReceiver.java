/*
 * Saves the "referrer" extra of a received broadcast in app-private shared preferences, and reads
 * it back later through a static getter. Both sides must use the same preferences name and the
 * "referrerUrl" key. The getter returns an empty string, not null, when nothing was saved or
 * reading fails.
 */
package com.dravaren.sparkpromo.kernel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class InstallReferrerReceiver extends BroadcastReceiver
{
    // preferences where the url is saved
    static private String preferencesId = "INSTALL_REFERRER_RECEIVER";

    // text to show as a tag in logs
    static private String TAG = "InstallReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // get url from extra data
            String l_Url = intent.getStringExtra("referrer");
            Log.i(TAG, String.format("Install Referral URL recived: %s", l_Url));

            // save it in shared preferences
            SharedPreferences l_Prefs = context.getSharedPreferences(preferencesId, Context.MODE_PRIVATE);
            if (l_Prefs != null)
            {
                // apply() writes in the background. A broadcast without the extra leaves no
                // readable value, so the getter falls back to the empty string.
                l_Prefs.edit().putString("referrerUrl", l_Url).apply();
                Log.i(TAG, "Install Referral URL saved.");
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("Failed to correctly receive and save Install Referral URL: %s", e.getMessage()));
            e.printStackTrace();
        }
    }

    public static String getReferrerUrl(Context a_Context)
    {
        try
        {
            SharedPreferences l_Prefs = a_Context.getSharedPreferences(preferencesId, Context.MODE_PRIVATE);
            if (l_Prefs != null)
            {
                // The null default tells a missing entry apart from a stored one.
                String l_ReferrerUrl = l_Prefs.getString("referrerUrl", null);
                if (l_ReferrerUrl != null)
                {
                    return l_ReferrerUrl;
                }
            }

            // Reached when the preferences are unavailable or no value is stored.
            Log.e(TAG, "Failed to get Install Referral URL from shared preferences.");
        }
        catch (Exception e)
        {
            Log.e(TAG, String.format("Failed to get Install Referral URL: %s", e.getMessage()));
            e.printStackTrace();
        }
        return "";
    }
}
