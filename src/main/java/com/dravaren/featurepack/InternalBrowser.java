/*
 * Holds a reference to the activity passed at construction.
 */
package com.dravaren.featurepack;

import android.app.Activity;

public class InternalBrowser {
	private final Activity m_Activity;

	public InternalBrowser(Activity activity) {
		m_Activity = activity;
	}
}
