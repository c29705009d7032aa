/*
 * Callbacks for download state and overall progress, plus the Context and IExpansionPolicy the
 * client supplies.
 */
package com.dravaren.launcher;

import android.content.Context;

public interface IDownloaderClient
{
	public void onDownloadStateChanged(int newState);

	public void onDownloadProgress(long overallTotal, long overallProgress);

	public Context getContext();

	public IExpansionPolicy getExpansionPolicy();
}
