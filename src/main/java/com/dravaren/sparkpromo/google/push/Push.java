/*
 * Requests a cloud messaging registration id for a sender and hands it to native code. Play
 * Services availability is checked once in the constructor, which may show a recovery dialog, and
 * if the services are missing every later request logs and skips. requestRegistrationId starts an
 * AsyncTask from the UI thread and registers on the task's background thread. It then passes the
 * id, or an empty string on failure, to the native setRegistrationId from onPostExecute. The
 * lifecycle callbacks do nothing.
 */
package com.dravaren.sparkpromo.google.push;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dravaren.sparkpromo.IPushEventListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class Push implements IPushEventListener {

    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_ID = "registration_id";

    private static final String TAG = "Push";

    /**
     * Request code for the recovery dialog shown by checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private final Activity m_Activity;
    /**
     * Set while a registration runs so that overlapping calls are skipped; it is volatile because
     * the background thread clears it.
     */
    private volatile boolean m_RequestInProgress = false;

    private final boolean m_HaveGoogleServices;

    public Push(final Activity activity, final Bundle savedInstanceState){
        m_Activity = activity;
        m_HaveGoogleServices = checkPlayServices();
    }

    @Override
    public void destroy() {
    }

    @Override
    public void pause() {
    }

    public void onNewIntent(Intent intent){
    }

    @Override
    public void resume() {
    }

    public void requestRegistrationId(final String senderId) {

        // A request that arrives while another is running, or on a device without Play Services,
        // is dropped, and native code receives no id for it.
        if (!m_RequestInProgress && m_HaveGoogleServices) {

            m_RequestInProgress = true;

            // The task is created and started from the UI thread so that onPostExecute is
            // delivered there.
            m_Activity.runOnUiThread(new Runnable() {
                public void run() {

                    try {
                        new AsyncTask<Void, Void, String>() {
                            @Override
                            protected String doInBackground(Void... params) {

                                try {

                                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(m_Activity);
                                    return gcm.register(senderId);

                                } catch (Exception ex) {

                                    Log.e(TAG, "Error: " + ex.getMessage());

                                    return "";
                                }
                                finally
                                {
                                    // The flag clears before onPostExecute runs, so a new request
                                    // may start before the previous id reaches native code.
                                    m_RequestInProgress = false;

                                }
                            }

                            @Override
                            protected void onPostExecute(String registrationId) {
                                setRegistrationId(registrationId);
                            }
                        }.execute(null, null, null);

                    } catch (Throwable t) {
                        Log.e(TAG, "Error: " + t.getMessage());
                        // If the task could not even be started, native code still gets the
                        // empty-string failure signal and the flag is reset.
                        setRegistrationId("");
                        m_RequestInProgress = false;
                    }

                }
            });
        }
        else{

            if(!m_HaveGoogleServices) {
                Log.e(TAG, "Error: GoogleServices not available in requestRegistrationId");
            }

            Log.e(TAG, "Info: Skipping requestRegistrationId ");
        }

    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it does not, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(m_Activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, m_Activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            // Any status other than SUCCESS counts as unavailable, even when the dialog lets the
            // user fix it; the result is not checked again after construction.
            return false;
        }
        return true;
    }

    public native void setRegistrationId(final String registrationId);
}
