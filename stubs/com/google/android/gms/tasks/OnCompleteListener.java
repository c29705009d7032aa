// Stand-in for Google Play services (not served): told on the main looper that a Task completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T>
{
	void onComplete(Task<T> task);
}
