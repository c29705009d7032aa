/*
 * Downloads the app's main expansion (.obb) file on a background thread through Android's
 * DownloadManager and reports integer states and byte progress to an IDownloaderClient. run
 * derives the file name from the package and its version code. execute first looks for a
 * DownloadManager entry that already targets the temporary destination and, if there is one, skips
 * straight to polling. Otherwise it waits for the policy's license check, fetches the URL, makes
 * sure the directory is writable, skips the download when a file of the expected size is already
 * present, clears the directory and enqueues. Polling runs once a second until success or failure,
 * and a finished download is renamed from .tmp to its final name.
 */
package com.dravaren.launcher;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.android.vending.licensing.LicenseCheckerCallback;

import java.io.File;
import java.net.URI;

/**
 * A worker thread that handles one download per run.
 */
public class ExpansionDownloader extends Thread
{
	/**
	 * Supplies the Context and expansion policy, and receives state codes through
	 * onDownloadStateChanged and byte counts through onDownloadProgress.
	 */
	private IDownloaderClient mClient;
	
	// Set when an interrupt should also remove the running download
	private boolean mAbortRequested;
	
	public ExpansionDownloader(IDownloaderClient client)
	{
		mClient = client;
	}
	
	
	/**
	 * Interrupts the thread and removes the running download.
	 */
	public void requestAbortDownload()
	{
		// The flag is set before the interrupt so the catch in the polling loop sees it and
		// removes the download.
		mAbortRequested = true;
		this.interrupt();
	}
	
	@Override
	public void run() {
		try
		{
			// An interrupt during wait or sleep surfaces here as state 18; any other throwable,
			// including a package lookup failure, becomes state 19.
			PackageInfo pinfo = mClient.getContext().getPackageManager().getPackageInfo(mClient.getContext().getPackageName(), 0);
			// Example: version code 12 and package com.example.app give
			// "main.12.com.example.app.obb".
			execute("main" + "." + pinfo.versionCode + "." + mClient.getContext().getPackageName() + ".obb");
		}
		catch (InterruptedException e)
		{
			// cancelled
			mClient.onDownloadStateChanged(18);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			// failed
			mClient.onDownloadStateChanged(19);
		}
	}
	
	private void execute(String expansionFileName) throws InterruptedException 
	{
		File expansionFileDir = new File(getSaveFilePath(mClient.getContext()));
		File expansionFilePath = new File(expansionFileDir, expansionFileName);
		// Downloads go to a .tmp sibling so the final name appears only once the file is complete;
		// the same URI identifies an earlier download.
		final Uri expansionLocalUri = Uri.fromFile(new File(expansionFilePath.getAbsolutePath() + ".tmp"));
		Uri expansionRemoteUri = null;
		
		DownloadManager dman = (DownloadManager) mClient.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
		
		// A non-null cursor means DownloadManager already tracks a download to this .tmp file, so
		// the license check and enqueue are skipped.
		Cursor download = queryDownloadByUri(dman, expansionLocalUri);
		
		if (download == null) 
		{
			// One-element box that serves as both monitor and result: null while the check is
			// pending, true when allowed, false when denied or on error.
			final Boolean[] checkLVL = { null };
			// State 2 maps to state_fetching_url in getDownloaderStringResourceIDFromState.
			mClient.onDownloadStateChanged(2);
			final IExpansionPolicy expansionPolicy = mClient.getExpansionPolicy();
			
			expansionPolicy.checkAccess(new LicenseCheckerCallback()
			{	
				@Override
				public void allow(final int reason)
				{
					// Callbacks may run on another thread; notifyAll wakes the downloader thread
					// waiting below.
					synchronized (checkLVL)
					{
						checkLVL[0] = true;
						checkLVL.notifyAll();
					}
				}
				
				@Override
				public void applicationError(final int errorCode)
				{
					mClient.onDownloadStateChanged(16);
					synchronized (checkLVL)
					{
						checkLVL[0] = false;
						checkLVL.notifyAll();
					}
				}
				
				@Override
				public void dontAllow(int reason) 
				{
					// Other reasons report no state before the result is set to false.
					switch (reason) 
					{
					case 291:
						// failed fetching url
						mClient.onDownloadStateChanged(16);
						break;
					
					case 561:
						// unlicensed
						mClient.onDownloadStateChanged(15);
					break;
					}
					
					synchronized (checkLVL)
					{
						checkLVL[0] = false;
						checkLVL.notifyAll();
					}
				}
			});
			
			synchronized (checkLVL)
			{
				// The loop absorbs spurious wakeups; an interrupt here throws
				// InterruptedException, which run reports as state 18.
				while (checkLVL[0] == null)
				{
					checkLVL.wait();
				}
			}
			
			
			// The URL is read before the result is checked but is used only when access was
			// allowed.
			String expansionURLAdress = expansionPolicy.getExpansionURL(0);
			if (!checkLVL[0]) 
			{
				// Failed.
				return;
			}
			
			expansionRemoteUri = expansionURLAdress != null ? Uri.parse(expansionPolicy.getExpansionURL(0)) : null;
			if (expansionRemoteUri == null)
			{
				mClient.onDownloadStateChanged(16);
				return;
			}
			
			// Reports state 14 and retries once a second until the directory exists and is
			// writable; otherwise only an interrupt ends the wait.
			while (!expansionFileDir.exists() || !expansionFileDir.canWrite()) 
			{
				expansionFileDir.mkdirs();
				// storage unavailable
				mClient.onDownloadStateChanged(14);
				sleep(1000L);
			}
			
			long expansionFileSize = expansionPolicy.getExpansionFileSize(0);
			
			// e.g. /mnt/sdcard/Android/obb/packageName/main.version.packageName.obb
			boolean expansionPresent = doesFileExist(mClient.getContext(), expansionFileName, expansionFileSize, true);
			// A file with the exact expected size counts as done (state 5); a file with the wrong
			// size was already deleted by doesFileExist.
			if (expansionPresent)
			{
				mClient.onDownloadStateChanged(5);
				return;
			}
			
			// Empties the obb directory before enqueuing, removing any other files left there.
			File[] files = expansionFileDir.listFiles();
			for(File file : files)
			{
				file.delete();
			}
			
			Request request = new Request(expansionRemoteUri);
			request.setDestinationUri(expansionLocalUri);
			CharSequence labelSequence = mClient.getContext().getPackageManager().getApplicationLabel(mClient.getContext().getApplicationInfo());

			// Notification title built from the notification_additional_data format with the app's
			// label.
			CharSequence message = String.format(mClient.getContext().getString(R.string.notification_additional_data), labelSequence);			
			request.setTitle(message);
			// enqueue returns the new download ID, which is then queried to get a cursor
			// positioned on its row.
			download = queryDownloadById(dman, dman.enqueue(request));
		}
			
		// statusLast starts at PENDING, so a download that is still pending does not report state
		// 3 a second time.
		mClient.onDownloadStateChanged(3);
		int statusLast = DownloadManager.STATUS_PENDING;
		// Ends only when success or failure sets download to null, or when an exception leaves the
		// method.
		while (download != null)
		{
			try
			{
				sleep(1000L);
			}
			catch (InterruptedException e)
			{
				// A plain interrupt keeps the DownloadManager entry so a later run can resume it
				// through queryDownloadByUri; only an abort removes it.
				if (mAbortRequested)
				{
					dman.remove(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
				}
				download.close();
				
				throw e;
			}
			
			// Refreshes the cursor's data and moves back to its single row before the columns are
			// read.
			download.requery();
			download.moveToFirst();
			
			
			// Progress is reported on every tick, total size first and then bytes downloaded so
			// far.
			mClient.onDownloadProgress(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)), download.getLong(download.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			int status = download.getInt(download.getColumnIndex(DownloadManager.COLUMN_STATUS));
			
			// State callbacks fire only when the status changes from the previous tick.
			if (status != statusLast)
			{
				switch (status)
				{
				case DownloadManager.STATUS_PENDING:
					mClient.onDownloadStateChanged(3);
					break;
					
				case DownloadManager.STATUS_RUNNING:
					mClient.onDownloadStateChanged(4);
					break;
				
				case DownloadManager.STATUS_PAUSED:
					// Waiting-to-retry, waiting-for-network and queued-for-wifi map to states 13,
					// 6 and 11; any other pause reason maps to 7.
					int reason = download.getInt(download.getColumnIndex(DownloadManager.COLUMN_REASON));
					switch (reason)
					{
					case DownloadManager.PAUSED_WAITING_TO_RETRY:
						mClient.onDownloadStateChanged(13);
						break;
					
					case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
						mClient.onDownloadStateChanged(6);
						break;
					
					case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
						mClient.onDownloadStateChanged(11);
						break;
					
					default:
						mClient.onDownloadStateChanged(7);
						break;
					}
					break;
				
				case DownloadManager.STATUS_SUCCESSFUL:
					// Any old final file is removed first so the rename does not run into an
					// existing target.
					expansionFilePath.delete();
					// Turns the Android Uri string into a java.net.URI so a File can be built from
					// it.
					File filePathRemote = new File(URI.create(expansionLocalUri.toString()));
					filePathRemote.renameTo(expansionFilePath);
					dman.remove(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
					download.close();
					download = null;
					mClient.onDownloadStateChanged(5);
					break;
					
				case DownloadManager.STATUS_FAILED:
					// The reason is read before the cursor is closed; insufficient space maps to
					// 17 and any other reason to 19.
					int reason2 = download.getInt(download.getColumnIndex(DownloadManager.COLUMN_REASON));
					dman.remove(download.getLong(download.getColumnIndex(DownloadManager.COLUMN_ID)));
					download.close();
					download = null;
					
					switch (reason2)
					{
					case DownloadManager.ERROR_INSUFFICIENT_SPACE:
						mClient.onDownloadStateChanged(17);
						break;
					
					default:
						mClient.onDownloadStateChanged(19);
						break;
					}
					break;
					
				default:break;
				}
				
				statusLast = status;
			}
		}
		
	}
	
	/**
	 * Scans downloads in every status for one whose local URI equals the target, then re-queries
	 * by that ID; when nothing matches, ID 0 is passed on.
	 */
	private Cursor queryDownloadByUri(DownloadManager dman, Uri localUri)
	{
		Query query = new Query();
		query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_SUCCESSFUL | DownloadManager.STATUS_FAILED);
		Cursor c = dman.query(query);
		
		if (c == null)
		{
			return null;
		}
		else
		{
			long downloadID = 0;
			if (c.moveToFirst())
			{
				do {
					Uri localUri2 = Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
					if (localUri.equals(localUri2))
					{
						downloadID = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
						break;
					}
				} while (c.moveToNext());
			}
			
			c.close();
			return queryDownloadById(dman, downloadID);
		}
		
	}
	
	/**
	 * Returns an open cursor on the first matching row, which the caller must close, or null when
	 * no row matches.
	 */
	private Cursor queryDownloadById(DownloadManager dman, long downloadID)
	{
		Query query = new Query();
		query.setFilterById(downloadID);
		Cursor c = dman.query(query);
		if (c == null)
		{
			return null;
		}
		else
		{
			if (!c.moveToFirst())
			{
				c.close();
				return null;
			}
			else
			{
				return c;
			}
		}
	}
	
	/**
	 * Returns the full path the given file name has in the save directory.
	 * @param c
	 * @param fileName
	 */
	public static String generateSaveFileName(Context c, String fileName)
	{
		// Example: an obb directory of /sdcard/Android/obb/pkg and the name main.1.pkg.obb give
		// /sdcard/Android/obb/pkg/main.1.pkg.obb.
		return getSaveFilePath(c) + File.separator + fileName;
	}
	
	/**
	 * Before API 19 the path is built by hand as <external storage>/Android/obb/<package>.
	 */
	private static String getObbDirPre19(Context c)
	{
		File root = Environment.getExternalStorageDirectory();
		return root.toString() + File.separator + "Android" + File.separator + "obb" + File.separator + c.getPackageName();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static String getObbDir19(Context c)
	{
		return c.getObbDir().getAbsolutePath();
	}
	
	public static String getSaveFilePath(Context c)
	{
		// API 19 and later ask the Context for its obb directory.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? getObbDir19(c) : getObbDirPre19(c);
	}
	
	/**
	 * Checks if the expansion file exists in the save directory, is readable and
	 * has the expected size; optionally deletes it when the size differs.
	 * @param c
	 * @param fileName
	 * @param fileSize
	 * @param deleteFileOnMismatch
	 */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch)
	{
		// True only when the file exists, has exactly fileSize bytes and is readable. Example: an
		// expected size of 1000 and an actual size of 900 returns false and, with the flag set,
		// deletes the file.
		File fileForNewFile = new File(generateSaveFileName(c, fileName));
		
		if (fileForNewFile.exists())
		{
			if (fileForNewFile.length() == fileSize)
			{
				return fileForNewFile.canRead();
			}
			else
			{
				if (deleteFileOnMismatch)
				{
					fileForNewFile.delete();
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Maps the state codes used in this class to string resources; any unlisted code, such as 0,
	 * gives state_unknown, and 18 gives state_failed_cancelled.
	 */
	public static int getDownloaderStringResourceIDFromState(int state)
	{
		int res;
		switch (state)
		{
		case 4:
			res = R.string.state_downloading;
			break;
			
		case 2:
			res = R.string.state_fetching_url;
			break;
			
		case 3:
			res = R.string.state_connecting;
			break;
			
		case 5:
			res = R.string.state_completed;
			break;
			
		case 6:
			res = R.string.state_paused_network_unavailable;
			break;
		
		case 7:
			res = R.string.state_paused_by_request;
			break;
			
		case 8:
			res = R.string.state_paused_wifi_disabled;
			break;
		
		case 9:
			res = R.string.state_paused_wifi_unavailable;
			break;
		
		case 10:
			res = R.string.state_paused_wifi_disabled;
			break;
		
		case 1:
			res = R.string.state_idle;
			break;
		
		case 17:
			res = R.string.state_failed_sdcard_full;
			break;
		
		case 14:
			res = R.string.state_paused_sdcard_unavailable;
			break;
		
		case 15:
			res = R.string.state_failed_unlicensed;
			break;
			
		case 16:
			res = R.string.state_failed_fetching_url;
			break;
		
		case 11:
			res = R.string.state_paused_wifi_unavailable;
			break;
		
		case 12:
			res = R.string.state_paused_roaming;
			break;
		
		case 13:
			res = R.string.state_paused_network_setup_failure;
			break;
		
		case 18:
			res = R.string.state_failed_cancelled;
			break;

		case 19:
			res = R.string.state_failed;
			break;
		
		default:
			res = R.string.state_unknown;
			break;
			
		}
		
		return res;
	}
}
