package com.dravaren.sparkpromo.kernel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class ScheduleWorker extends Worker
{			
	String TAG = "ScheduleWorker";
	Context m_Context;

	public ScheduleWorker(@NonNull Context context, @NonNull WorkerParameters workerParams)
	{
		super(context, workerParams);	
		m_Context = context;			
	}

	@NonNull
	@Override
	public Worker.Result doWork()
	{		
		String stringUri = getInputData().getString("uri");
		Uri uri = Uri.parse(stringUri);
		Log.d(TAG, "doWork: " + stringUri);			
		if (uri.getScheme().compareTo("scheduler") == 0 
			&& uri.getHost().compareTo("start_service") == 0)
		{
			Intent intent = new Intent();		
			String className = uri.getQueryParameter("class");
			try {
				Class clazz = Class.forName(className);
				String uriString = Uri.decode(uri.getQueryParameter("payload"));				
				intent.setData(Uri.parse(uriString));
				JobIntentService.enqueueWork(m_Context, clazz, 0, intent);				
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Class not found exception: "+ className);
			}			
		}
		else 
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Starting an activity from outside an Activity context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			m_Context.startActivity(intent);						
		}
		// Success is returned even after a ClassNotFoundException, so a failed lookup is never
		// retried.
		return Worker.Result.success();
	}
}
