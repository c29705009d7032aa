/*
 * Builds the app's feature helpers around one Activity and keeps the most recently built object in
 * a static field so other code can reach it with getInstance. The host Activity forwards its
 * lifecycle callbacks here, and each is passed on in a fixed order to GooglePlay, GoogleAccount
 * and SparkPromo. Activity results and saved state are handled the same way. New intents go only
 * to SparkPromo and Firebase. Utilities and InternalBrowser are built here too, but only exposed
 * through getters.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.firebase.Firebase;
import com.dravaren.featurepack.google.GoogleAccount;
import com.dravaren.featurepack.google.GooglePlay;
import com.dravaren.sparkpromo.SparkPromo;

public class FeaturePack {
	private final Activity m_Activity;
	private final Utilities m_Utilities;
	private final GooglePlay m_GooglePlay;
	private final GoogleAccount m_GoogleAccount;
	private final Firebase m_Firebase;
	private final InternalBrowser m_InternalBrowser;
	private final SparkPromo m_SparkPromo;

	private static FeaturePack m_Instance = null;
	
	public FeaturePack(Activity activity, Bundle savedInstanceState) {

		// Assigned before any component is built, so a component constructor that calls
		// getInstance already gets this object.
		m_Instance = this;
		m_Activity = activity;
		m_Utilities = new Utilities(m_Activity);
		m_GooglePlay = new GooglePlay(m_Activity, savedInstanceState);
		m_GoogleAccount = new GoogleAccount(m_Activity);
		m_Firebase = new Firebase(m_Activity);
		m_InternalBrowser =  new InternalBrowser(m_Activity);
		m_SparkPromo = new SparkPromo(m_Activity, savedInstanceState);
	}

	/**
	 * Every result goes to all three components, so each must ignore request codes it did not
	 * issue.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		m_GooglePlay.onActivityResult(requestCode, resultCode, data);
		m_GoogleAccount.onActivityResult(requestCode, resultCode, data);
		m_SparkPromo.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onSaveInstanceState(Bundle outState) {
		m_GooglePlay.onSaveInstanceState(outState);
		m_GoogleAccount.onSaveInstanceState(outState);
		m_SparkPromo.onSaveInstanceState(outState);
	}

	public void destroy() {
		
		m_GooglePlay.destroy();
		m_GoogleAccount.destroy();
		m_SparkPromo.destroy();
		
		// After this, getInstance returns null until another FeaturePack is constructed.
		m_Instance = null;
	}
	
	public void start() {
		
		m_GooglePlay.start();
		m_GoogleAccount.start();
		m_SparkPromo.start();
	}

	public void stop() {
		
		m_GooglePlay.stop();
		m_GoogleAccount.stop();
		m_SparkPromo.stop();
	}

	public void pause() {
		
		m_GooglePlay.pause();
		m_GoogleAccount.pause();
		m_SparkPromo.pause();
	}
	
	public void resume() {
		
		m_GooglePlay.resume();
		m_GoogleAccount.resume();
		m_SparkPromo.resume();
	}
	
	public void onNewIntent(Intent intent) {
		m_SparkPromo.onNewIntent(intent);
		m_Firebase.onNewIntent(intent);
	}
	
	/**
	 * Returns whichever instance was constructed last, or null after destroy or before any
	 * construction.
	 */
	public static FeaturePack getInstance() {
		return m_Instance;
	}
	
	public Activity getActivity() {
		return m_Activity;
	}

	public InternalBrowser getInternalBrowser() {
		return m_InternalBrowser;
	}

	public SparkPromo getSparkPromo() {
		return m_SparkPromo;
	}
	
	public GooglePlay getGooglePlay() {
		return m_GooglePlay;
	}

	public GoogleAccount getGoogleAccount() {
		return m_GoogleAccount;
	}
	
	public Utilities getUtilities() {
		return m_Utilities;
	}
}
