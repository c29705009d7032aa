/*
 * Shows a non-cancelable image dialog as a splash screen on the UI thread and removes it again
 * from any thread. showSplashScreen posts a runnable that builds the dialog, picks a scale type
 * and then either shows it or dismisses it at once. removeSplashScreen either marks a removal as
 * pending while that runnable is still queued, or hands the existing dialog to the UI thread to
 * dismiss. The two methods coordinate through the creating and dismiss flags, guarded by this
 * object's lock.
 */
package com.dravaren.sparkpromo.kernel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.dravaren.sparkpromo.R;

public class SplashScreen
{
	private Activity m_Activity = null;
	private Dialog m_SplashDialog = null;
	/**
	 * True from the moment showSplashScreen posts the build runnable until that runnable clears it
	 * under the lock; while true, a second show does nothing and a remove only sets the dismiss
	 * flag.
	 */
	private boolean m_SplashDialogCreating = false;
	/**
	 * Removal requested while the dialog was still being built; the build runnable reads it under
	 * the lock and dismisses instead of showing.
	 */
	private boolean m_SplashDialogDismiss = false;

	public SplashScreen(Activity activity)
	{
		m_Activity = activity;
	}

	public synchronized void showSplashScreen()
	{
		// A repeated call while a dialog exists or is being built is ignored.
		if (m_SplashDialog == null && !m_SplashDialogCreating)
		{
			m_SplashDialogCreating = true;
			// Clears a removal left over from an earlier cycle, where it stayed true after that
			// dialog was dismissed, so it cannot cancel this new dialog.
			m_SplashDialogDismiss = false;

			Runnable showRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					m_SplashDialog = new Dialog(m_Activity,
							R.style.SplashScreen);
					m_SplashDialog
							.setContentView(R.layout.splashscreen);

					ImageView splashScreen = (ImageView) m_SplashDialog
							.findViewById(R.id.splashscreen);

					Drawable image = splashScreen.getDrawable();
					int imageWidth = image.getIntrinsicWidth();
					int imageHeight = image.getIntrinsicHeight();

					WindowManager wm = m_SplashDialog.getWindow()
							.getWindowManager();
					Display display = wm.getDefaultDisplay();

					int displayWidth = display.getWidth();
					int displayHeight = display.getHeight();

					// Note: 横長になるように幅と高さを入れ替えます。
					if (displayWidth < displayHeight)
					{
						int t_displayWidth = displayWidth;
						displayWidth = displayHeight;
						displayHeight = t_displayWidth;
					}

					// Compares the image height that would match the landscape display's aspect
					// ratio at the image's width with the real height, in integer division; e.g.
					// display 1920x1080 and image 1000x600 give 1080*1000/1920 = 562 < 600, so
					// CENTER_INSIDE shows the whole image, while image 1000x500 gives 562 >= 500,
					// so CENTER_CROP fills the screen.
					if (((displayHeight * imageWidth / displayWidth) < imageHeight))
					{
						splashScreen
								.setScaleType(ScaleType.CENTER_INSIDE);
					}
					else
					{
						splashScreen.setScaleType(ScaleType.CENTER_CROP);
					}

					m_SplashDialog.setCancelable(false);

					setSystemUiVisibilityMode(m_SplashDialog.getWindow()
							.getDecorView());

					// Same lock as removeSplashScreen, so a remove call lands either before this
					// block (sets the dismiss flag) or after it (finds a non-null dialog).
					synchronized (SplashScreen.this)
					{
						m_SplashDialogCreating = false;

						// Note: ダイアログが表示準備中に
						// 非表示になるのが予約されていた場合。
						if (m_SplashDialogDismiss)
						{
							m_SplashDialog.dismiss();
							m_SplashDialog = null;
						}
						// Note: 通常。
						else
						{
							m_SplashDialog.show();
						}
					}
				}
			};

			// Note: Dialogを作り表示します。
			m_Activity.runOnUiThread(showRunnable);
		}
	}

	public synchronized void removeSplashScreen()
	{
		// Note: ダイアログが作成中の場合は
		// 作成中断したにして，このメソッドを終了させます。
		if (m_SplashDialogCreating)
		{
			m_SplashDialogDismiss = true;
		}
		// Note: ダイアログが存在する場合はしまいます。
		else if (m_SplashDialog != null)
		{
			final Dialog dialog = m_SplashDialog;
			// The reason is that a following showSplashScreen can start a new dialog right away,
			// and a second remove call posts no second dismiss.
			m_SplashDialog = null; // Note: 先に null にしとく

			Runnable dismissRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					dialog.dismiss();
				}
			};

			// Note: UIスレッドでダイアログを閉じます。
			m_Activity.runOnUiThread(dismissRunnable);
		}
	}

	private void setSystemUiVisibilityMode(View location)
	{
		// These immersive flags need API level 19 (KITKAT); older versions and a null view are
		// skipped.
		if (location != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			location.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}
};
