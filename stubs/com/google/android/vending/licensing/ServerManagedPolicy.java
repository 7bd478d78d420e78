package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the Play licensing library's policy that follows the licence server. The server
 * here always refuses, so there is no answer to cache and the policy only keeps its obfuscator.
 */
public class ServerManagedPolicy implements Policy
{
	final AESObfuscator obfuscator;

	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
		this.obfuscator = obfuscator;
	}
}
