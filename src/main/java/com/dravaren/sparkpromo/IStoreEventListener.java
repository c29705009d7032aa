/*
 * Callback contract for a store component, which receives activity results and a final teardown
 * call.
 */
package com.dravaren.sparkpromo;

import android.content.Intent;

public interface IStoreEventListener {
	
	//region Activity Events
	public abstract void onActivityResult(int requestCode, int resultCode, Intent data);
	public abstract void destroy();
	//endregion

}
