package com.pelvilio.base.classes;

import android.app.NotificationChannel;

/**
 * NotificationChannel exists only from API 26, so callers must check the SDK level first.
 */
public abstract class NotificationChannels
{
	// No instances

	public static NotificationChannel createChannel(String channelId, CharSequence channelName, int nType)
	{
		return new NotificationChannel(channelId, channelName, nType);
	}
}
