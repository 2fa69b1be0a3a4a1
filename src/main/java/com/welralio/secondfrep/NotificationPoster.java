/*
 * Builds the app's ongoing notification from the activity context's title suffix, icon, icon level
 * and content intent, stores it on that context and posts it under id 1. On Android 8.0 and later
 * it first asks NotificationHelper for a channel and builds against it; without a channel, and on
 * older versions, it falls back to the channel-less builder.
 */
package com.welralio.secondfrep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public final class NotificationPoster  implements Runnable
{
	public final ActivityContext appContext;

	public NotificationPoster(final ActivityContext appContext)
	{
		this.appContext=appContext;
	}

	@Override
	public final void run()
	{
		String text=this.appContext.getText(R.string.notifyapp) + " " + this.appContext.titleSuffix;
		CharSequence form=this.appContext.getText(R.string.notifyappprocess);
		int resId=  this.appContext.iconResId;
		Context context=  this.appContext.getBaseContext();

		Notification notification;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel=NotificationHelper.getChannel(context, false, null);
			if (channel != null)
			{
				notification=new Notification.Builder(context, channel.getId()).
						setWhen(System.currentTimeMillis()).setContentTitle(text).setContentText(form).setOngoing(true).
						setSmallIcon(resId, this.appContext.iconLevel).
						setContentIntent(this.appContext.contentIntent).
						setCustomContentView(NotificationHelper.createRemoteViews(context, text, form, resId))
						.setChannelId(channel.getId()).build();

				this.appContext.notification=notification;
				// Posting again under the same id replaces the notification already shown rather
				// than adding another one.
				this.appContext.notificationManager.notify(1, notification);
				// Returning here keeps the fallback builder below from posting a second build.
				return;
			}
		}
		else
		{
			Uri uri=NotificationHelper.sDefaultNotificationSound;
		}

		notification= new Notification.Builder(context).setWhen(System.currentTimeMillis()).
				setContentTitle(text).setContentText(form).setOngoing(true).setSmallIcon(resId, this.appContext.iconLevel).
				setContentIntent(this.appContext.contentIntent).
				setCustomContentView(NotificationHelper.createRemoteViews(context, text, form, resId)).
				build();

		this.appContext.notification=notification;
		this.appContext.notificationManager.notify(1, notification);
	}
}
