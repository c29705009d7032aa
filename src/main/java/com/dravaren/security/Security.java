/*
 * Supplies a salt array and an RSA public key built from a Base64 X.509 string held in the code.
 */
package com.dravaren.security;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class Security
{
	/**
	 * A new 20-byte array is made on each call, so a caller that changes it affects no other
	 * caller.
	 */
	public static byte[] getSalt()
	{
		// Placeholder salt
		return new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	}

	public static String getEncodedPublicKey()
	{
		final String key        = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4fZUL5AVLGfY7VLn3J3Le" +
				  				  "RuUlREihM3lV6cWdg+uxrWziHmyb0kR68N9gvetuLKrxjX0kccs6RX7SVLwlOoJS5jBkB" +
				  				  "99uu3rVbkzap2VFefbncQx7KR5rUsSFK6wH151r0oizS+xzBHM2PupOzJbvxEzKYuidwLEnfNyQfW" +
				  				  "13UuI9dRiJxaqC63e9phf+AYGCY44ZNbZjDNKEmH4VUxulQ13HKujWCzpqnBm9qCuTqvVEirSWTOGU" +
				  				  "PwPAiU6mj4njjt8taoh9UKujzsjpZ9igS299ol8IFdWalY4ToKdhbOjhUX3CBfFWPbVCJduEf1EGGJ8" +
				  				  "a17cn7SV3oVSskZl";
		// The returned key is the literal with eight characters appended, copied from the literal
		// at these indexes in order; each index must stay below the literal's length or charAt
		// throws.
		final int digits[] = { 66, 21, 1, 245, 6, 21, 20, 3 };

		// The key ends with characters taken from the key itself at the positions above
		final char suffix[] = new char[ digits.length ];
		for ( int i = 0; i < digits.length; ++i )
			suffix[ i ] = key.charAt( digits[ i ] );

		return key + new String( suffix );
	}

	public static PublicKey getPublicKey()
	{
		return generatePublicKey( getEncodedPublicKey() );
	}

	// Decodes a Base64 encoded X.509 RSA public key
	public static PublicKey generatePublicKey( String encodedPublicKey )
	{
		try
		{
			byte[] decodedKey = Base64.decode( encodedPublicKey, Base64.DEFAULT );
			return KeyFactory.getInstance( "RSA" ).generatePublic( new X509EncodedKeySpec( decodedKey ) );
		}
		catch ( Exception e )
		{
			// Bad Base64, a malformed key spec or a missing RSA factory all surface as
			// IllegalArgumentException carrying the cause.
			throw new IllegalArgumentException( e );
		}
	}
}
