/*
 * Adds no members, so it behaves exactly as GoogleMessageHandler does.
 */
package com.velvivia.messageHandler;

import com.velvivia.googleMessageHandler.GoogleMessageHandler;

public class MessageHandler extends GoogleMessageHandler
{
	
	
}
