package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's messaging service: a push message arrives as the intent that starts the
 * service. handleIntent turns the intent's extras into the message's data; extras whose keys start
 * with "notification." make it carry a notification instead.
 */
public class FirebaseMessagingService extends Service
{
	private static final String NOTIFICATION_PREFIX = "notification.";

	public void onMessageReceived(RemoteMessage message)
	{
	}

	public void handleIntent(Intent intent)
	{
		Map<String, String> data = new HashMap<String, String>();
		RemoteMessage.Notification notification = null;
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				if (key.startsWith(NOTIFICATION_PREFIX))
					notification = new RemoteMessage.Notification();
				else if (value != null)
					data.put(key, value.toString());
			}
		}
		onMessageReceived(new RemoteMessage(data, notification));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
			handleIntent(intent);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
