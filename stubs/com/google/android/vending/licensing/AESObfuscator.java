package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library's obfuscator, which hides a cached licence answer on the
 * device. The stand-in caches nothing, so it only keeps what it was given.
 */
public class AESObfuscator
{
	final byte[] salt;
	final String applicationId;
	final String deviceId;

	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
		this.salt = salt;
		this.applicationId = applicationId;
		this.deviceId = deviceId;
	}
}
