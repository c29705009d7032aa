/*
 * Hosts a WebView in a non-cancelable dialog and lets a caller on another thread drive it
 * synchronously. Each public operation posts a runnable to the UI thread and waits on that
 * runnable's monitor until it calls notify after doing its work. Page events from the
 * WebViewClient go to native callbacks only for URLs that start with m_RootUrl, which loadUrl sets
 * and loadHtmlString clears; the same events keep the loading flag that isLoading returns. Whether
 * a link may load is decided by native shouldLoadUrl. The constructor creates the view and dialog,
 * and dismiss destroys them and nulls the fields, so no other call may follow dismiss.
 */
package com.dravaren.sparkpromo.kernel;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dravaren.sparkpromo.R;

public class WebHost
{
	private final Activity m_Activity;
	private WebView m_WebView;
	/**
	 * Prefix that page-event URLs must start with to be reported to native code.
	 */
	private String m_RootUrl;
	private Dialog m_Dialog = null;
	/**
	 * Volatile because the UI-thread callbacks write it and the caller's thread reads it in
	 * isLoading.
	 */
	private volatile boolean m_IsLoading;

	public WebHost(Activity activity)
	{
		m_Activity = activity;

		m_IsLoading = false;
		m_RootUrl = "";
		m_Dialog = null;

		final WebViewClient client = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Negated because native shouldLoadUrl returns true to allow a URL, while this
				// method returns true to cancel it.
				return !shouldLoadUrl(WebHost.this, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap icon)
			{
				super.onPageStarted(view, url, icon);

				// Only pages under the root prefix change the loading flag and reach native code.
				if(url.startsWith(m_RootUrl))
				{
					m_IsLoading = true;
					onLoadStart(WebHost.this);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);

				if(url.startsWith(m_RootUrl))
				{
					m_IsLoading = false;
					onLoadFinish(WebHost.this);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl)
			{
				super.onReceivedError(view, errorCode, description, failingUrl);

				// Errors are filtered by the failing URL with the same prefix rule.
				if(failingUrl.startsWith(m_RootUrl))
				{
					m_IsLoading = false;
					onLoadError(WebHost.this, description);
				}
			}

		};

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView = new WebView(m_Activity);
				m_WebView.setWebViewClient(client);

				m_Dialog = new Dialog(m_Activity, R.style.WebHost);
				m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_Dialog.setContentView(m_WebView);
				m_Dialog.setCancelable(false);
				m_Dialog.show();

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					// Here this is the anonymous Runnable, the same object the caller locks and
					// waits on.
					this.notify();
				}
			}
		};

		// The lock is taken before posting, and wait releases it, so the runnable's notify cannot
		// run before the wait starts. The caller must not be on the UI thread: there runOnUiThread
		// runs the runnable at once, notify precedes the wait, and the wait does not return.
		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void dismiss()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// The dialog is closed first, then loading stops and the WebView is destroyed and
				// released.
				m_Dialog.dismiss();
				m_Dialog = null;
				m_WebView.stopLoading();
				m_WebView.freeMemory();
				m_WebView.destroy();
				m_WebView = null;

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void setVisible(boolean set)
	{

	}

	public boolean isVisible()
	{
		return true;
	}

	public void loadUrl(final String uri)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				// This string is both stored as the root prefix and loaded, so callback URLs are
				// compared with what was actually loaded.
				String normalizedUri = Uri.parse(uri).toString();

				// Any current load is stopped before the root prefix changes.
				m_WebView.stopLoading();
				m_RootUrl = normalizedUri;
				m_WebView.loadUrl(normalizedUri);

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void loadHtmlString(final String html, final String baseUri)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.stopLoading();
				m_RootUrl = "";

				// Without a base URI the HTML is loaded by loadData; with one, loadDataWithBaseURL
				// resolves relative links against it, with no history URL.
				if (baseUri == null)
				{
					m_WebView.loadData(html,
							"text/html", null);
				}
				else
				{
					m_WebView.loadDataWithBaseURL(baseUri, html,
							"text/html", null, null);
				}

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public boolean isLoading()
	{
		return m_IsLoading;
	}

	public void stop()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.stopLoading();

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void reload()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.reload();

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public boolean canGoBack()
	{
		// The runnable writes the result here on the UI thread; it is read only after the wait,
		// once notify has signalled the write is done.
		final ValueHolder<Boolean> result = new ValueHolder<Boolean>();

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				result.value = m_WebView.canGoBack();

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}

		// Unboxed from the holder the runnable filled before calling notify.
		return result.value;
	}

	public boolean canGoForward()
	{
		final ValueHolder<Boolean> result = new ValueHolder<Boolean>();

		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				result.value = m_WebView.canGoForward();

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}

		return result.value;
	}

	public void goBack()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.goBack();

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void goForward()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				m_WebView.goForward();

				//Note: 待機中の呼び出し元に処理を返します。
				synchronized (this)
				{
					this.notify();
				}
			}
		};

		synchronized (runnable)
		{
			m_Activity.runOnUiThread(runnable);
			try
			{
				runnable.wait();
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/**
	 * Mutable box, because the anonymous runnables can only capture final locals and so cannot
	 * assign a result to one directly.
	 */
	private static class ValueHolder<T>
	{
		T value;
	}

	/**
	 * Native methods; each gets this instance as its webhost argument, and the last three are
	 * called only for URLs under the root prefix.
	 */
	private native boolean shouldLoadUrl(WebHost webhost, String url);
	private native void onLoadStart(WebHost webhost);
	private native void onLoadFinish(WebHost webhost);
	private native void onLoadError(WebHost webhost, String description);
}
