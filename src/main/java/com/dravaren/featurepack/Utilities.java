/*
 * Provides helpers bound to one Activity: a cached parse of the game.json asset, MD5 hex digests,
 * email and store intents, a connectivity check, and message boxes that report back to native
 * code. A message box takes two steps. createMessageBox returns an opaque Runnable, and
 * showMessageBox posts it to the UI thread. The dialog then reports button presses and dismissal
 * through native methods, keyed by that same Runnable. Before the first box is built, a probe
 * dialog fixes which platform button slot each of up to three labels goes to. Load and digest
 * failures log, then finish the Activity, and do not throw.
 */
package com.dravaren.featurepack;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Utilities {
	private final String TAG = "Utilities";
	private Activity m_Activity = null;
	private JSONObject m_GameJson = null;

	public Utilities(Activity activity) {
		m_Activity = activity;
	}

	public JSONObject getGameJson() {

		// Parsed only once and cached; if loading or parsing fails the field stays null, so the
		// next call tries again and returns null meanwhile.
		if (m_GameJson == null) {
			try (BufferedReader streamReader = new BufferedReader(new InputStreamReader(m_Activity.getAssets().open("game.json"), "UTF-8"))) {
				StringBuilder responseStrBuilder = new StringBuilder();

				while (true) {
					String inputStr = streamReader.readLine();

					if (inputStr == null)
						break;

					responseStrBuilder.append(inputStr);
				}

				// Lines are joined without their line breaks, which JSON treats as optional
				// whitespace outside strings.
				m_GameJson = new JSONObject(responseStrBuilder.toString());
			}
			catch (JSONException e) {
				// Parse errors are caught before the general handler so the log tells a malformed
				// file apart from a missing or unreadable one.
				Log.wtf(TAG, "Failed to parse game.json: " + e.getMessage());
				m_Activity.finish();
			}
			catch (Exception e) {
				Log.wtf(TAG, "Failed to load game.json: " + e.getMessage());
				m_Activity.finish();
			}
		}

		return m_GameJson;
	}

	public String MD5(String md5) {
		String mdStr = null;

		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			md.update(md5.getBytes());
			byte[] mdbytes = md.digest();

			//convert the byte to hex format
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < mdbytes.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading one, so
				// every byte gives exactly two: 0x0a becomes 266, "10a", "0a", and 0xff becomes
				// 511, "1ff", "ff".
				sb.append(Integer.toString((mdbytes[i] & 0xff) + 0x100, 16).substring(1));
			}

			// A 16-byte MD5 digest yields a 32-character lowercase string; on failure null is
			// returned after the Activity is told to finish.
			mdStr = sb.toString();
		}
		catch (Exception e) {
			Log.wtf(TAG, "Failed to get MD5 digest. Message: " + e.getMessage());
			m_Activity.finish();
		}

		return mdStr;
	}

	public boolean sendEmail(String recipient, String subject, String message, String intentTitle) {
		/* Create the Intent */
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(String.format("mailto:%s", recipient)));

		/* Fill it with Data */
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);

		/* Send it off to the Activity-Chooser */
		try {
			m_Activity.startActivity(Intent.createChooser(emailIntent, intentTitle));
			return true;
		}
		catch (android.content.ActivityNotFoundException ex) {
			// Lets the caller learn that no app could take the intent instead of crashing.
			return false;
		}
	}

	/**
	 * Slot mapping for buttons[0], [1] and [2], filled by initializeMessageBox and reused by every
	 * later message box from this object.
	 */
	private boolean isMessageBoxInitialized = false;
	private int firstButtonIndex = -1;
	private int secondButtonIndex = -1;
	private int thirdButtonIndex = -1;

	private DialogInterface.OnClickListener createOnClickListener(final Runnable runnable, final int index) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Reports the zero-based position in the caller's buttons array, not the
				// platform's button constant.
				notifyMessageBoxButtonPressed(runnable, index);
			}
		};
	}

	// Shows a probe dialog once to find out in which order the platform lays out the buttons.
	private void initializeMessageBox() {

		if (isMessageBoxInitialized == false) {
			firstButtonIndex = AlertDialog.BUTTON_POSITIVE;
			secondButtonIndex = AlertDialog.BUTTON_NEUTRAL;
			thirdButtonIndex = AlertDialog.BUTTON_NEGATIVE;

			AlertDialog dialog = new AlertDialog.Builder(m_Activity).setTitle("title").setMessage("message").setPositiveButton("positive", null).setNeutralButton("neutral", null).setNegativeButton("negative", null).create();
			dialog.setCanceledOnTouchOutside(false);
			// The probe dialog has to be shown before its button views can be found and their
			// layout order read.
			dialog.show();

			Button button1 = (Button)dialog.findViewById(android.R.id.button1);
			Button button2 = (Button)dialog.findViewById(android.R.id.button2);
			Button button3 = (Button)dialog.findViewById(android.R.id.button3);

			if (button1 != null && button2 != null && button3 != null) {

				Button positiveButton;

				if (button1.getText() == "positive")
					positiveButton = button1;
				else
				if (button2.getText() == "positive")
					positiveButton = button2;
				else
					positiveButton = button3;

				Button neutralButton;

				if (button1.getText() == "neutral")
					neutralButton = button1;
				else
				if (button2.getText() == "neutral")
					neutralButton = button2;
				else
					neutralButton = button3;

				LinearLayout parent = (LinearLayout)button1.getParent();

				if (parent != null) {
					int positiveIndex = parent.indexOfChild(positiveButton);
					int neutralIndex = parent.indexOfChild(neutralButton);

					// When the positive button sits after the neutral one in the layout, the first
					// and third mappings swap, so buttons[0] goes to BUTTON_NEGATIVE and
					// buttons[2] to BUTTON_POSITIVE.
					if (positiveIndex > neutralIndex) {
						int tmp = firstButtonIndex;
						firstButtonIndex = thirdButtonIndex;
						thirdButtonIndex = tmp;
					}
				}
			}

			dialog.dismiss();

			isMessageBoxInitialized = true;
		}
	}

	public Object createMessageBox(final String title, final String message, final String[] buttons) {

		// The Runnable builds a fresh dialog each time it runs. It also serves as the handle that
		// native callbacks receive, so the same object must be passed to showMessageBox.
		return new Runnable() {
			@Override
			public void run() {
				initializeMessageBox();

				AlertDialog dialog = new AlertDialog.Builder(m_Activity).create();

				if (title != null)
					dialog.setTitle(title);
				if (message != null)
					dialog.setMessage(message);

				if (buttons != null) {
					// Only the first three entries are used; extra labels are ignored, and a null
					// or empty array gives a dialog with no buttons.
					if (buttons.length > 0)
						dialog.setButton(firstButtonIndex, buttons[0], createOnClickListener(this, 0));

					if (buttons.length > 1)
						dialog.setButton(secondButtonIndex, buttons[1], createOnClickListener(this, 1));

					if (buttons.length > 2)
						dialog.setButton(thirdButtonIndex, buttons[2], createOnClickListener(this, 2));
				}

				// Captured because inside the listener's anonymous class this would refer to the
				// listener, not the Runnable.
				final Runnable runnable = this;

				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// A button click also dismisses an AlertDialog, so native code receives
						// the button press and then this dismissal.
						notifyDismiss(runnable);
					}
				});

				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		};
	}

	public void showMessageBox(Object dialog) {
		// The argument must be an object returned by createMessageBox, because it is cast straight
		// to Runnable.
		m_Activity.runOnUiThread((Runnable)dialog);
	}

	private native void notifyDismiss(Object runnable);
	private native void notifyMessageBoxButtonPressed(Object runnable, int index);

	public boolean isNetworkConnected() {
		ConnectivityManager connectivityManager = (ConnectivityManager)m_Activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Returns false when there is no active network, since getActiveNetworkInfo gives null
		// then.
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}

	public void launchNookShopIntent(String ean) {
		Intent i = new Intent();
		i.setAction("com.bn.sdk.shop.details");
		i.putExtra("product_details_ean", ean);
		// Unlike sendEmail, this does not catch ActivityNotFoundException, so the exception
		// reaches the caller when no app handles the action.
		m_Activity.startActivity(i);
	}
}
