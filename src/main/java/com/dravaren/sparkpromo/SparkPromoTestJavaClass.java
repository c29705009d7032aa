/*
 * Shows a non-cancelable alert with the given text on the UI thread. Pressing OK dismisses it and
 * reports back to native code through notifyTestFinished.
 */
package com.dravaren.sparkpromo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

public class SparkPromoTestJavaClass {

	public boolean someTestMethod(final String myFoos)
	{
		try
		{
			// The method returns true once the dialog is queued, not once it is shown or closed.
			// It returns false only if posting throws, for example when SparkPromo.getInstance()
			// is null.
			SparkPromo.getInstance().getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog ad = new AlertDialog.Builder(SparkPromo.getInstance().getActivity()).create();
					ad.setCancelable(false);
					ad.setCanceledOnTouchOutside(false);
					ad.setTitle("Buuuuhaaaahahaahaa");
					ad.setMessage(myFoos);
					ad.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, int which) {
							SparkPromo.getInstance().getActivity().runOnUiThread(new Runnable() {
								public void run() {
									dialog.dismiss();
									notifyTestFinished("Wow, this is working!");
								}
							});
						}
					});
	
					ad.show();
				}
			});
		}
		catch (Exception ex)
		{
			Log.e("SparkPromoTestJavaClass", "Exception in someTestMethod: " + ex.getMessage(), ex);
			return false;
		}
		return true;
	}
	private native void notifyTestFinished(String myText);
}
