package com.dravaren.sparkpromo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.sparkpromo.kernel.Kernel;

import java.lang.reflect.Constructor;

/**
 * Owns the kernel and the optional store, push and invite modules, and forwards activity lifecycle
 * events to them.
 */
public class SparkPromo {
	
	private final String TAG = "SparkPromo";
	
	public static SparkPromo getInstance()
	{
		// Null before the first construction and after destroy.
		return m_Instance;
	}

	public SparkPromo(Activity activity, Bundle savedInstanceState)
	{
		// Set before any module is spawned, so getInstance already returns this while their
		// constructors run.
		m_Instance = this;
		m_Activity = activity;
		
		m_Kernel = new Kernel(activity);
		
		// Spawn the Google Store
		m_GooglePlayStore = trySpawnStore(activity, "com.dravaren.sparkpromo.google.GooglePlayStore");
		
		// Spawn the Amazon Store
		m_AmazonStore = trySpawnStore(activity, "com.dravaren.sparkpromo.amazon.AmazonStore");

		// Spawn the Samsung Store
		m_SamsungStore = trySpawnStore(activity, "com.dravaren.sparkpromo.samsung.SamsungStore");
		
		// Spawn the Debug Java Object
		m_TestJavaObj = new SparkPromoTestJavaClass();
		
		// Spawn the Google Push
		m_Push = trySpawnPush(activity, savedInstanceState, "com.dravaren.sparkpromo.google.push.Push");
		
		// If the Google failed to spawn, attempt to spawn the Amazon Push.
		if (m_Push == null) {
			// Only one push module is kept. Amazon is tried only when the Google class is absent,
			// fails to construct, or is not an IPushEventListener.
			m_Push = trySpawnPush(activity, savedInstanceState, "com.dravaren.sparkpromo.amazon.push.Push");
		}
		
		// Spawn the Google App Invite
		m_AppInvite = trySpawnAppInvite(activity, "com.dravaren.sparkpromo.google.GoogleAppInvite");
	}
	
	/**
	 * Attempts to spawn a store instance using the provided class name and activity.
	 * @param activity The activity.
	 * @param ClassName The name of the class that needs to be spawned.
	 * @return Returns an instance of the class or null if spawn failed.
	 */
	private IStoreEventListener trySpawnStore(Activity activity, String ClassName)
	{
		// Any failure gives null: a missing class, no public constructor taking an Activity, a
		// throwing constructor, or the wrong type. Callers must null-check every module.
		try
		{
			Class<?> spawnedClass = getClass().getClassLoader().loadClass(ClassName);
			Constructor<?> spawnedClassConstructor = spawnedClass.getConstructor(Activity.class);
			Object spawnedInstance = spawnedClassConstructor.newInstance(activity);
			if (spawnedInstance instanceof IStoreEventListener)
			{
				return (IStoreEventListener)spawnedInstance;
			}
		}
		catch (Exception ex)
		{
			// The store is not part of this build.
		}
		
		return null;
	}

	/**
	 * Attempts to spawn a push instance using the provided class name, activity and bundle.
	 * @param activity The activity.
	 * @param savedInstanceState The bundle.
	 * @param ClassName The name of the class that needs to be spawned.
	 * @return Returns an instance of the class or null if spawn failed.
	 */
	private IPushEventListener trySpawnPush(Activity activity, Bundle savedInstanceState, String ClassName)
	{
		// Same as trySpawnStore, but the constructor must take an Activity and a Bundle, and the
		// Bundle may be null.
		try
		{
			Class<?> spawnedClass = getClass().getClassLoader().loadClass(ClassName);
			Constructor<?> spawnedClassConstructor = spawnedClass.getConstructor(Activity.class, Bundle.class);
			Object spawnedInstance = spawnedClassConstructor.newInstance(activity, savedInstanceState);
			if (spawnedInstance instanceof IPushEventListener)
			{
				return (IPushEventListener)spawnedInstance;
			}
		}
		catch (Exception ex)
		{
			// The push service is not part of this build.
		}
		
		return null;
	}

	/**
	 * Attempts to spawn an app invite instance using the provided class name and activity.
	 * @param activity The activity.
	 * @param ClassName The name of the class that needs to be spawned.
	 * @return Returns an instance of the class or null if spawn failed.
	 */
	private IAppInviteEventListener trySpawnAppInvite(Activity activity, String ClassName)
	{
		try
		{
			Class<?> spawnedClass = getClass().getClassLoader().loadClass(ClassName);
			Constructor<?> spawnedClassConstructor = spawnedClass.getConstructor(Activity.class);
			Object spawnedInstance = spawnedClassConstructor.newInstance(activity);
			if (spawnedInstance instanceof IAppInviteEventListener)
			{
				return (IAppInviteEventListener)spawnedInstance;
			}
		}
		catch (Exception ex)
		{
			// App invites are not part of this build.
		}
		
		return null;
	}

	/**
	 * The invite module is torn down first, then the kernel, then the stores.
	 */
	public void destroy()
	{
		if (m_AppInvite != null) {
			m_AppInvite.destroy();
			m_AppInvite = null;
		}
		m_Kernel.destroy();
		if (m_GooglePlayStore != null)
		{
			m_GooglePlayStore.destroy();
		}
		if (m_AmazonStore != null)
		{
			m_AmazonStore.destroy();
		}
		if (m_SamsungStore != null)
		{
			m_SamsungStore.destroy();
		}
		m_GooglePlayStore = null;
		m_AmazonStore = null;
		m_SamsungStore = null;
		// getInstance returns null from here on.
		m_Instance = null;

		m_TestJavaObj = null;
		
		// The push module is destroyed but not cleared, so getPush still returns it afterwards.
		if ( m_Push != null )
			m_Push.destroy();

	}

	/**
	 * Every present module sees every result, so each must ignore request codes it does not own.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (m_GooglePlayStore != null)
		{
			m_GooglePlayStore.onActivityResult(requestCode, resultCode, data);
		}
		if (m_AmazonStore != null)
		{
			m_AmazonStore.onActivityResult(requestCode, resultCode, data);
		}
		if (m_SamsungStore != null)
		{
			m_SamsungStore.onActivityResult(requestCode, resultCode, data);
		}
        if (m_AppInvite != null)
        {
            m_AppInvite.onActivityResult(requestCode, resultCode, data);
        }
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onNewIntent(Intent intent) {
	}

	public void start()
	{
		m_Kernel.start();
	}
	
	public void stop()
	{
		m_Kernel.stop();
	}
	
	public void pause()
	{
		m_Kernel.pause();
		
		if ( m_Push != null )
			m_Push.pause();
	}
	
	public void resume()
	{
		m_Kernel.resume();
		
		if ( m_Push != null )
			m_Push.resume();
		
	}
	
	private static SparkPromo						m_Instance;

	private Kernel									m_Kernel;
	private final Activity							m_Activity;
	private IStoreEventListener						m_GooglePlayStore;
	private IStoreEventListener						m_AmazonStore;
	private IStoreEventListener						m_SamsungStore;
	private SparkPromoTestJavaClass					m_TestJavaObj;
	private IPushEventListener						m_Push;
	private IAppInviteEventListener					m_AppInvite;
	private final int								REQUEST_INVITE = 999;
	public SparkPromoTestJavaClass getSparkPromoTestJavaObj()
	{
		return m_TestJavaObj;
	}
	
	public Activity getActivity()
	{
		return m_Activity;
	}
	
	public IStoreEventListener getGooglePlayStore()
	{
		return m_GooglePlayStore;
	}
	
	public IStoreEventListener getAmazonStore()
	{
		return m_AmazonStore;
	}
	
	public IStoreEventListener getSamsungStore()
	{
		return m_SamsungStore;
	}

	public IPushEventListener getPush() {
		return m_Push;
	}
	public IAppInviteEventListener getAppInvite() { return m_AppInvite; }
}
