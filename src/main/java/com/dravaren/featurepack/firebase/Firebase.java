/*
 * Holds the activity given at construction and takes the activity's new intents through
 * onNewIntent.
 */
package com.dravaren.featurepack.firebase;

import android.app.Activity;
import android.content.Intent;

public class Firebase {
	private final Activity m_Activity;

	public Firebase(Activity activity) {
		m_Activity = activity;
	}

	public void onNewIntent(Intent intent) {
	}
}
