/*
 * Forwards each SurfaceTexture frame-available event to native code, together with the two long
 * values given at construction, which are passed back unchanged.
 */
package com.dravaren.spark.kernel;

import android.graphics.SurfaceTexture;

public class FrameListener implements SurfaceTexture.OnFrameAvailableListener
{
	public FrameListener( long callback, long userData )
	{
		m_Callback = callback;
		m_UserData = userData;
	}

	public void onFrameAvailable( SurfaceTexture mST )
	{
		notifyOnFrameAvailable( mST, m_Callback, m_UserData );
	}

  	public native void notifyOnFrameAvailable( SurfaceTexture mST, long callback, long userData );

  	private final long m_Callback;
  	private final long m_UserData;
}
