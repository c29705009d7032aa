/*
 * Bridges Google App Invites to native code. sendInvite opens the invitation screen for a result,
 * and the host activity must forward its results to onActivityResult, which reports the sent
 * invitation ids (or an empty string on failure) through the native invitationResult.
 * checkInvitation builds and connects a GoogleApiClient and asks it for a pending invitation
 * without launching the deep link. It reports an accepted invitation through invitationAccepted.
 * That client is kept in m_GoogleApiClient for convertInvitation, so a conversion only does work
 * after checkInvitation and before destroy or a failed connection releases the client.
 */
package com.dravaren.sparkpromo.google;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dravaren.sparkpromo.IAppInviteEventListener;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

public class GoogleAppInvite implements GoogleApiClient.OnConnectionFailedListener,
        IAppInviteEventListener {

    private final String TAG = "GoogleAppInvite";

    private final Activity m_Activity;
    private GoogleApiClient m_GoogleApiClient;
    /**
     * Request code that marks the invitation screen's result; onActivityResult ignores every other
     * code, so the host can pass all of its results here.
     */
    private final int REQUEST_INVITE = 2001;

    public GoogleAppInvite(final Activity activity) {
        m_Activity = activity;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including invitation) will not
        // be available.
        Log.e(TAG, "GoogleApiClient connection failed: " + connectionResult.getErrorMessage());
        // Dropping the failed client makes later convertInvitation calls log and skip instead of
        // using a dead connection.
        ReleaseGoogleApiClient();
    }

    /**
     * Unregisters this listener and disconnects before clearing the field, so a replaced client no
     * longer reports failures here; does nothing when no client exists.
     */
    private void ReleaseGoogleApiClient() {
        if(m_GoogleApiClient != null){
            m_GoogleApiClient.unregisterConnectionFailedListener(this);
            m_GoogleApiClient.disconnect();
            m_GoogleApiClient = null;
        }
    }

    @Override
    public void destroy() {
        ReleaseGoogleApiClient();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_INVITE) {
            if (resultCode == Activity.RESULT_OK) {
                String[] ids = AppInviteInvitation.getInvitationIds(resultCode, data);
                // The ids become one comma-separated string, so two ids a and b give "a,b",
                // because the native callback takes a single String.
                String joinedIds = TextUtils.join(",", ids);
                Log.d(TAG, "Invitation sent to" + joinedIds);
                invitationResult(resultCode, joinedIds);
            } else {
                Log.d(TAG, "Invitation send failed");
                // Cancellation or any other non-OK code still reaches native code, with the raw
                // result code and an empty id list.
                invitationResult(resultCode, "");
            }
        }
    }

    public void sendInvite(
            String dialogTitle,
            String message,
            String deepLink,
            String customImageUrl,
            String buttonText) {

        Intent intent = new AppInviteInvitation.IntentBuilder(dialogTitle)
                .setMessage(message)
                .setDeepLink(Uri.parse(deepLink))
                .setCustomImage(Uri.parse(customImageUrl))
                .setCallToActionText(buttonText)
                .build();

        // The intent is always built, but the invitation screen is launched only when an activity
        // was supplied.
        if(m_Activity != null) {

            Log.d(TAG, "Show App Invite screen.");

            m_Activity.startActivityForResult(intent, REQUEST_INVITE);
        }

    }

    public void checkInvitation() {

        // Releasing any earlier client first means repeated checks do not leave an older client
        // connected or registered to this listener.
        ReleaseGoogleApiClient();

        try {

            // If building throws, the field stays null from the release above, so the invitation
            // check below is skipped.
            m_GoogleApiClient = new GoogleApiClient.Builder(m_Activity)
                    .addApi(AppInvite.API)
                    .addOnConnectionFailedListener(this)
                    .build();

            if(m_GoogleApiClient != null) {
                m_GoogleApiClient.connect();
            }

        }

        catch (Exception ex){

            Log.e(TAG, "Creating of GoogleApiClient failed: " + ex.getMessage());

        }

        // Check for App Invite invitations without launching the deep-link activity;
        // accepted invitations are passed on to native code instead.
        boolean autoLaunchDeepLink = false;

        //Check App Invite in Asynchronous way.
        if(m_GoogleApiClient != null) {

            Log.i(TAG, "Checking invitation");

            try {

                // The outcome arrives later through the callback; this method returns without
                // waiting for it.
                AppInvite.AppInviteApi.getInvitation(m_GoogleApiClient, m_Activity, autoLaunchDeepLink)
                        .setResultCallback(
                                new ResultCallback<AppInviteInvitationResult>() {
                                    @Override
                                    public void onResult(AppInviteInvitationResult result) {
                                        Log.i(TAG, "getInvitation:onResult:" + result.getStatus());

                                        Intent invitationIntent = result.getInvitationIntent();

                                        // Nothing is reported when there is no invitation intent
                                        // or when it carries no referral data.
                                        if (invitationIntent != null) {

                                            String deepLink = "";
                                            boolean hasInvitationReferralData = AppInviteReferral.hasReferral(invitationIntent);
                                            if (hasInvitationReferralData) {

                                                deepLink = AppInviteReferral.getDeepLink(invitationIntent);

                                                String invitationId = AppInviteReferral.getInvitationId(invitationIntent);

                                                boolean isOpenedFromPlayStore = AppInviteReferral.isOpenedFromPlayStore(invitationIntent);

                                                invitationAccepted(invitationId, deepLink, isOpenedFromPlayStore);
                                            }
                                        }
                                    }
                                });

            }

            catch (Exception ex){

                Log.e(TAG, "Checking invitation failed: " + ex.getMessage());

            }

        }
        else{

            Log.i(TAG, "Checking invitation skipped");

        }

    }

    public void convertInvitation(String invitationId){

        // Needs the client kept by checkInvitation; after a connection failure, after destroy, or
        // with no check made at all, the conversion is only logged as skipped.
        if(m_GoogleApiClient != null){

            Log.i(TAG, "Invited user converted. Updating invitation.");

            try {

                AppInvite.AppInviteApi.convertInvitation(m_GoogleApiClient, invitationId);

            }

            catch (Exception ex){

                Log.e(TAG, "Updating invitation failed: " + ex.getMessage());

            }

        }
        else{

            Log.i(TAG, "Invited user converted, but updating invitation was skipped.");

        }

    }

    /**
     * Both methods are implemented in a loaded native library: invitationResult receives the
     * result code with the comma-joined ids, and invitationAccepted receives the data read from
     * the invitation callback.
     */
    public native void invitationResult(int resultCode, String ids);
    public native void invitationAccepted(String invitationId, String deepLink, boolean openedFromPlayStore);
}
