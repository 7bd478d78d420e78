package com.google.android.vending.licensing;

/**
 * Stand-in for the Play licensing library's Policy, which turns the licence server's answer into
 * a reason code. Only the code that the game reads is here.
 */
public interface Policy
{
	/**
	 * The server answered that this user holds no licence for the game.
	 */
	int NOT_LICENSED = 1;
}
