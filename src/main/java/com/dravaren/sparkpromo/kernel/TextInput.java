/*
 * Lays an edit view of type DummyEdit over a requested rectangle of the activity window and opens
 * or closes the soft keyboard for it. showTextInput and hideTextInput set the visibility flag at
 * once and post their work to the UI thread, where it is checked again, so only the latest request
 * takes effect. A global layout listener guesses from the visible window height whether the
 * keyboard closed and then calls Kernel.onNativeKeyboardFocusLost while the input is meant to be
 * visible. The edit view is static, created on the first show, reused afterwards and dropped by
 * initialize.
 */
package com.dravaren.sparkpromo.kernel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

class TextInput
{
	/**
	 * Static, so it is shared by all instances; initialize resets it so the next show creates and
	 * attaches a new view.
	 */
	protected static View mTextEdit;
	private final Activity mActivity;
	// 初期値はfalse(=非表示)としておく。
	private boolean mVisible = false;

	public TextInput(Activity activity)
	{
		mActivity = activity;

		final View activityRootView = mActivity
				.findViewById(android.R.id.content);
		// ソフトキーボードが閉じられたことを検出する
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener()
				{
					@Override
					public void onGlobalLayout()
					{
						Rect r = new Rect();
						// 表示領域を取得する
						activityRootView.getWindowVisibleDisplayFrame(r);

						// Root view height minus the visible frame height; e.g. root 1920 and
						// frame 1100 give 820 > 100, read as keyboard shown, while a small gap
						// such as system bars stays under 100.
						int heightDiff = activityRootView.getRootView()
								.getHeight() - (r.bottom - r.top);
						boolean isShown = heightDiff > 100;
						// キーボードが閉じられていたらネイティブ側に通知する。
						if (!isShown && mVisible)
						{
							Kernel.onNativeKeyboardFocusLost();
						}
					}
				});
	}

	public static void initialize()
	{
		mTextEdit = null;
	}

	public synchronized void showTextInput(int x, int y, int w, int h)
	{
		// Set before posting; the posted tasks re-check it, so a show followed quickly by a hide
		// ends hidden.
		mVisible = true;
		mActivity.runOnUiThread(new ShowTextInputTask(x, y, w, h));
	}

	public synchronized void hideTextInput()
	{
		mVisible = false;
		// Before the first show has created the view there is nothing to hide.
		if (mTextEdit != null)
		{
			mActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// 非表示処理
					if (!mVisible)
					{
						mTextEdit.setVisibility(View.GONE);
						InputMethodManager imm = (InputMethodManager) mActivity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mTextEdit.getWindowToken(),
								0);
					}
				}
			});

		}
	}

	public synchronized boolean isVisible()
	{
		return mVisible;
	}

	class ShowTextInputTask implements Runnable
	{
		public int x, y, w, h;
		/**
		 * Extra pixels added to the requested height h.
		 */
		final static int HEIGHT_PADDING = 15;

		public ShowTextInputTask(int x, int y, int w, int h)
		{
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

		@Override
		public void run()
		{
			// Skips a show task that a later hideTextInput has already overridden.
			if (isVisible())
			{
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						w, h + HEIGHT_PADDING, Gravity.LEFT | Gravity.TOP);
				params.leftMargin = x;
				params.topMargin = y;

				if (mTextEdit == null)
				{
					mTextEdit = new DummyEdit(mActivity);

					View content = mActivity
							.findViewById(android.R.id.content);
					// Climbs from the content view to the topmost ancestor, so the edit view is
					// added to the window's root rather than inside the app's content.
					while (content.getParent() instanceof ViewGroup)
					{
						content = (ViewGroup) content.getParent();
					}

					ViewGroup rootGroup = null;
					if (content instanceof ViewGroup)
					{
						rootGroup = (ViewGroup) content;
					}
					if (rootGroup != null)
					{
						rootGroup.addView(mTextEdit, params);
					}
				}
				else
				{
					mTextEdit.setLayoutParams(params);
				}

				mTextEdit.setVisibility(View.VISIBLE);
				// Focus is requested first so showSoftInput targets this view.
				mTextEdit.requestFocus();

				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(mTextEdit, 0);
			}
		}
	}
}
