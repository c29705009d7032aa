/*
 * Checks that the download-complete receiver restarts the launcher only for a successful download
 * the download manager knows. The complete helper enqueues a request on the shadow download
 * manager, sets the request's status, then broadcasts the completion with its id. It then idles
 * the main looper so the receiver runs, and returns the next activity the application started, or
 * null.
 */
package com.dravaren.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherReceiverTest
{
	private final Application m_App = RuntimeEnvironment.getApplication();

	/** The system's part: a download with the given status completes and is broadcast. */
	private Intent complete(int status)
	{
		DownloadManager manager = (DownloadManager) m_App.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse("https://example.com/main.obb"));
		long id = manager.enqueue(request);
		// The status is set on the enqueued request's shadow, so a later query by this id returns
		// it.
		shadowOf(request).setStatus(status);
		m_App.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(m_App).getNextStartedActivity();
	}

	@Test
	public void completedDownloadRestartsTheLauncher()
	{
		Intent next = complete(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
		// A start from a receiver needs FLAG_ACTIVITY_NEW_TASK because there is no calling
		// activity; the exact comparison means no other flag may be added.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags());
	}

	@Test
	public void failedOrUnknownDownloadDoesNotRestartIt()
	{
		assertNull(complete(DownloadManager.STATUS_FAILED));
		// Id 999 was never enqueued, so no download matches and nothing is started.
		m_App.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 999L));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(m_App).getNextStartedActivity());
	}
}
