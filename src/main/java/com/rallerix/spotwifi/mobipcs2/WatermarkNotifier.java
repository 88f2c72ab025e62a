package com.rallerix.spotwifi.mobipcs2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Shows the stored watermark message as a persistent notification with the fixed id 100, and
 * removes that notification when the message is empty.
 */
public class WatermarkNotifier
{
	private AppContext app = null;
	private String appName = "";
	private String watermarkMessage = "";
	
	public WatermarkNotifier(AppContext appContext)
	{
		app = appContext;
	}
	
	public void loadWatermark()
	{
		// The current in-memory text is the default, so a missing preference keeps that text
		// instead of blanking it.
		watermarkMessage = app.getPreferences().getString("MessagesWatermarkMessage", watermarkMessage);
		refreshNotification();
	}
	
	public void refreshNotification()
	{
		// Exceptions are reported here and not passed to the caller, so a failed refresh leaves
		// the previous notification as it was.
		try
		{
			// show watermark message at top of screen
			NotificationManager notificationManager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			// An empty message cancels id 100 instead of posting an empty notification.
			if (watermarkMessage.length() > 0)
			{
				// The app name is looked up only once and cached, and later refreshes reuse it.
				if (appName.length() == 0)
				{
					appName = app.getAppInfo().getAppName(AppContext.getContext().getPackageName());
				}
				if (appName.length() == 0)
				{
					// fall back on the resource name, then the package name
					appName = app.getResourceString("bx_app_name", app.getResourceString("app_name", AppContext.getContext().getPackageName()));
				}
				
				String tickerText = watermarkMessage;
				String title = appName;
				String message = watermarkMessage;
				Notification notification = null;
				// API 16 and up adds BigTextStyle so a long message can expand. API 11 to 15
				// builds the same notification without that style. Below 11, the ongoing and
				// no-clear flags are set by hand.
				if (Build.VERSION.SDK_INT >= 16)
					notification = (new Notification.Builder(AppContext.getContext()))		// builder appeared in API 11, but we need Notification.Style from API 16
							.setContentIntent(null)
							.setSmallIcon(android.R.drawable.stat_notify_error)
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(false)
							.setOngoing(true)
							.setStyle(new Notification.BigTextStyle().bigText(message))
							.setTicker(tickerText)
							.setContentTitle(title)
							.setContentText(message)
							.build();
				// use the Builder class to simplify the creation of notifications that use new features and style
				else if (Build.VERSION.SDK_INT >= 11)
					notification = (new Notification.Builder(AppContext.getContext()))		// builder appeared in API 11, but we need Notification.Style from API 16
							.setContentIntent(null)
							.setSmallIcon(android.R.drawable.stat_notify_error)
							.setWhen(System.currentTimeMillis())
							.setAutoCancel(false)
							.setOngoing(true)
							.setTicker(tickerText)
							.setContentTitle(title)
							.setContentText(message)
							.build();
				else
				{
					notification = new Notification(android.R.drawable.stat_notify_error, tickerText,
							System.currentTimeMillis());
					notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;		// don't allow clearing
					notification.setLatestEventInfo(AppContext.getContext(), title, message, null);
				}
				// Reusing id 100 replaces the previous watermark rather than adding a second one.
				notificationManager.notify(100, notification);
			}
			else notificationManager.cancel(100);
		}
		catch (Exception ex)
		{
			AppContext.reportException(ex);
		}
	}
	
	public void setWatermarkMessage(final String watermark)
	{
		watermarkMessage = watermark;
		// The message is saved before the refresh so that loadWatermark restores the same text
		// after a restart.
		app.getPreferencesEditor().putString("MessagesWatermarkMessage", watermarkMessage);
		app.savePreferences();
		refreshNotification();
	}
	
	public String getWatermarkMessage()
	{
		return watermarkMessage;
	}

	public void postNotification(String message)
	{
		AppContext.queueNotification(1036, NotificationService.TYPE_CALL, message);
	}

	/**
	 * This must use the same id and type as postNotification, or it will not remove that entry.
	 */
	public void dismissNotification()
	{
		AppContext.removeNotification(1036, NotificationService.TYPE_CALL);
	}
}
