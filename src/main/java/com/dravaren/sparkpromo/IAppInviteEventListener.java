/*
 * Callback contract for an app-invite component: activity results and final teardown.
 */
package com.dravaren.sparkpromo;

import android.content.Intent;

public interface IAppInviteEventListener {
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void destroy();
}
