/*
 * Forwards the "type" value of incoming Firebase push messages to
 * VelviviaLib.PushNotificationSetAction. It does this from the raw intent extras before normal
 * handling, and from data messages that reach onMessageReceived.
 */
package com.velvivia.pushMessaging;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velvivia.cLib.VelviviaLib;

public class CustomFirebaseMessagingService extends FirebaseMessagingService
{
	private static final String TAG = "FirebaseMsgService";


	@Override
	public void handleIntent(Intent intent)
	{
		if(intent.getExtras() != null)
		{
			for(String key : intent.getExtras().keySet())
			{
				if(key.equals("type"))
				{
					// The extra is cast to String, so a non-string "type" value throws here.
					VelviviaLib.PushNotificationSetAction((String) intent.getExtras().get(key));
				}
			}
		}

		// super still performs the normal handling of the message after the action is set.
		super.handleIntent(intent);
	}
	
	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		// A data message without a "type" entry sets no action.
		if (message.getData().size() > 0 && message.getData().get("type") != null) 
		{  
			VelviviaLib.PushNotificationSetAction(message.getData().get("type").toString());
		}

		// Check if message contains a notification payload.
		if (message.getNotification() != null) 
		{
		}
	}
}
