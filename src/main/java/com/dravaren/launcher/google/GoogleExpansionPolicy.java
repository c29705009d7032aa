package com.dravaren.launcher.google;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.APKExpansionPolicy;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.dravaren.launcher.IExpansionPolicy;
import com.dravaren.launcher.IExpansionPolicyCredentials;
import com.dravaren.security.Security;

import java.security.PublicKey;

import org.json.JSONObject;

public class GoogleExpansionPolicy implements IExpansionPolicy
{
	final APKExpansionPolicy 	m_AEP;
	final LicenseChecker		m_LicenseChecker;

	public GoogleExpansionPolicy( Context ctx )
	{
		String deviceID = Settings.Secure.getString( ctx.getContentResolver(), Settings.Secure.ANDROID_ID );

		m_AEP = new APKExpansionPolicy(
				ctx, new AESObfuscator( Security.getSalt(), ctx.getPackageName(), deviceID ));
		m_AEP.resetPolicy();

		String 	strPublicKey 	= null;
		// The built-in key is used unless the manifest metadata supplies one. Any exception while
		// reading or parsing that entry is swallowed and leaves this default in place, including a
		// missing RSA_KEY field, for which getString throws.
		PublicKey 				publicKey 		= com.dravaren.security.Security.getPublicKey(); // default

		try
		{
			PackageManager pm 				= ctx.getPackageManager();
	      	ApplicationInfo ai 				= pm.getApplicationInfo( ctx.getPackageName(), PackageManager.GET_META_DATA );
	      	Bundle aBundle 				= ai.metaData;
	      	if ( aBundle != null )
	      	{
	      		// The metadata key is the package name followed by ".STORE_CONFIG". Its string
	      		// form must parse as a JSON object with an RSA_KEY field.
	      		Object objStoreConfig 	= aBundle.get( ctx.getPackageName() + ".STORE_CONFIG" );
	           	if ( objStoreConfig != null )
	           	{
	           		JSONObject storeConfigJSON = new JSONObject( objStoreConfig.toString() );
	           		strPublicKey = storeConfigJSON.getString( "RSA_KEY" );
	           		if ( strPublicKey != null )
	           		{
	           			publicKey = com.dravaren.security.Security.generatePublicKey( strPublicKey );
	           		}
	           	}
	      	}
		}
		catch ( Throwable e )
		{
		}

        m_LicenseChecker = new LicenseChecker( ctx, m_AEP, publicKey );
	}

	@Override
	public void checkAccess( LicenseCheckerCallback callback )
	{
		m_LicenseChecker.checkAccess( callback );
	}

	@Override
	public int getExpansionURLCount()
	{
		return m_AEP.getExpansionURLCount();
	}

	@Override
	public String getExpansionURL( int index )
	{
		return m_AEP.getExpansionURL( index );
	}

	@Override
	public String getExpansionFileName( int index )
	{
		return m_AEP.getExpansionFileName( index );
	}

	@Override
	public long getExpansionFileSize( int index )
	{
		return m_AEP.getExpansionFileSize( index );
	}

	/**
	 * Always null, so this policy hands out no download credentials.
	 */
	@Override
	public IExpansionPolicyCredentials getCredentials()
	{
		return null;
	}
}
