package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase's push message: its data and, when it carries one, its notification.
 */
public class RemoteMessage
{
	/**
	 * The part of a message that the system shows by itself; the game only asks whether there is
	 * one.
	 */
	public static class Notification
	{
	}

	private final Map<String, String> data;
	private final Notification notification;

	RemoteMessage(Map<String, String> data, Notification notification)
	{
		this.data = data;
		this.notification = notification;
	}

	public Map<String, String> getData()
	{
		return data;
	}

	public Notification getNotification()
	{
		return notification;
	}
}
