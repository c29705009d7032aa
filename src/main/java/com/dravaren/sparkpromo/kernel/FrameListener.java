/*
 * Relays each frame-available event of a SurfaceTexture to a native method, along with the two
 * long values given at construction, which the Java side only stores and passes on.
 */
package com.dravaren.sparkpromo.kernel;

import android.graphics.SurfaceTexture;

public class FrameListener implements SurfaceTexture.OnFrameAvailableListener
{
    /*
     * members
     */

    private final long m_Callback;
    private final long m_UserData;

    /*
     * interface
     */

    public FrameListener(long a_Callback, long a_UserData) { m_Callback = a_Callback; m_UserData = a_UserData; }
    @Override public void onFrameAvailable(SurfaceTexture a_SurfaceTexture) { notifyOnFrameAvailable(a_SurfaceTexture, m_Callback, m_UserData); }
    public native void notifyOnFrameAvailable(SurfaceTexture a_SurfaceTexture, long a_Callback, long a_UserData);
}
