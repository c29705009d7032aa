/*
 * Checks that the bundled licence key decodes to a 2048-bit RSA public key equal to the key
 * rebuilt from its encoded form, and that generatePublicKey throws IllegalArgumentException for
 * input that is not a valid key.
 */
package com.dravaren.security;

import static org.junit.Assert.assertEquals;

import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecurityTest
{
	@Test
	public void licenceKeyIsTheEncodedRsaKey()
	{
		RSAPublicKey key = (RSAPublicKey) Security.getPublicKey();

		assertEquals( 2048, key.getModulus().bitLength() );
		assertEquals( key, Security.generatePublicKey( Security.getEncodedPublicKey() ) );
	}

	@Test( expected = IllegalArgumentException.class )
	public void malformedStoreKeyIsRefused()
	{
		Security.generatePublicKey( "bm90IGEga2V5" );
	}
}
