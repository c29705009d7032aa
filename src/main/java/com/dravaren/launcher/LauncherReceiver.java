/*
 * Restarts LauncherActivity in a new task with CLEAR_TOP so it re-runs its checks. For a
 * download-complete broadcast it first looks up that download and returns without restarting when
 * there is no cursor, no row, or a FAILED status; any other action restarts it directly.
 */
package com.dravaren.launcher;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

public class LauncherReceiver extends BroadcastReceiver
{
   @Override
   public void onReceive(Context context, Intent intent)
   {
      if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
      {
         // 0 is used when the id extra is missing.
         long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
         DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
         DownloadManager.Query query = new DownloadManager.Query();
         query.setFilterById(downloadId);
         Cursor c = manager.query(query);
         if (c == null)
         {
            return;
         }
         try {
            if (c.moveToFirst())
            {
               int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
               if (status == DownloadManager.STATUS_FAILED)
               {
                  return;
               }
            } else {
               return;
            }
         } finally {
            // Closes the cursor on every exit from the try, including the early returns.
            c.close();
         }
      }
      // Restart our application, at this point it should now be launching the game.
      Intent intentToLaunchThisActivityFromNotification = new Intent(context, LauncherActivity.class);
      intentToLaunchThisActivityFromNotification.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      context.startActivity(intentToLaunchThisActivityFromNotification);
   }
}
