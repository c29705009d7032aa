/*
 * Plain accessors for a username, a password and two connection flags.
 */
package com.dravaren.launcher;

public interface IExpansionPolicyCredentials
{
	public String getUsername();

	public String getPassword();

	public boolean useSecureConnection();

	public boolean trustAllCertificates();
}
