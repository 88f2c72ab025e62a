package com.rallerix.spotwifi.mobipcs2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pending queue and the active ids are static, so all instances share them.
 */
public class NotificationService
{
    /**
     * Each pending entry is a JSON string with the keys type, level, message and time.
     */
    private static ArrayList pendingNotifications = new ArrayList();
    private static HashMap activeNotifications = new HashMap();
	
    public static final Integer TYPE_NONE = 0;
    public static final Integer TYPE_CALL = 2;
	
	public static final Integer LEVEL_DEFAULT = 4;
	public static final Integer LEVEL_HIGH = 9;
	
	private AppContext app = null;
	private Handler handler = new Handler(Looper.getMainLooper());
	
    private Integer messageId = 0;
	private Boolean onGoing = false;
	private Integer showLevel = LEVEL_DEFAULT;
	private Boolean showGraph = false;
	private Boolean levelCustomized = false;
	private Boolean muted = false;
	private Integer textResource = 0;
	private Integer iconMax = 4;
	private static SpotWiFiCallbacks callbacks = null;
	/**
	 * 1,800,000 ms is 30 minutes, the window during which isRecentlyShown reports a notification
	 * as recent.
	 */
	private final Long suppressMs = (long) 1800000;

	public NotificationService(AppContext appContext)
	{
		app = appContext;
		loadSettings();
		
		// Overrides the loaded id in memory only. getMessageId rereads the stored value, using 0
		// as its default.
		messageId = 0;
	}
	
	public void loadSettings()
	{
		messageId = app.getPreferences().getInt("NotificationMessage", messageId);
		onGoing = app.getPreferences().getBoolean("NotificationOnGoing", onGoing);
		showLevel = app.getPreferences().getInt("ShowNotificationLevel", showLevel);
		showGraph = app.getPreferences().getBoolean("ShowNotificationGraph", showGraph);
	}
	
	/**
	 * The getters reread preferences, so values written elsewhere are picked up.
	 */
	public Integer getMessageId()
	{
		messageId = app.getPreferences().getInt("NotificationMessage", messageId);
		return messageId;
	}
	public void setMessageId(final Integer value)
	{
		messageId = value;
		app.getPreferencesEditor().putInt("NotificationMessage", messageId);
		app.savePreferences();
	}
	
	public Integer getShowLevel()
	{
		showLevel = app.getPreferences().getInt("ShowNotificationLevel", showLevel);
		return showLevel;
	}
	public void setShowLevel(final Integer value)
	{
		showLevel = value;
		app.getPreferencesEditor().putInt("ShowNotificationLevel", showLevel);
		app.savePreferences();
	}
	
	public Boolean getOnGoing()
	{
		onGoing = app.getPreferences().getBoolean("NotificationOnGoing", onGoing);
		return onGoing;
	}
	public void setOnGoing(final Boolean value)
	{
		onGoing = value;
		app.getPreferencesEditor().putBoolean("NotificationOnGoing", onGoing);
		app.savePreferences();
	}

	public Boolean getShowGraph()
	{
		showGraph = app.getPreferences().getBoolean("ShowNotificationGraph", showGraph);
		return showGraph;
	}
	public void setShowGraph(final Boolean value)
	{
		showGraph = value;
		app.getPreferencesEditor().putBoolean("ShowNotificationGraph", showGraph);
		app.savePreferences();
	}

	public String popNotification()
	{
		String notification = "";
		// In high-priority-only mode, entries at the head whose level is not 2 (TYPE_CALL) are
		// discarded until one with that level is found.
		if (AppContext.isHighPriorityOnly())
		{
			while (pendingNotifications.size() > 0)
			{
				notification = (String) pendingNotifications.get(0);
				if (getNotificationLevel(notification) == TYPE_CALL)
					break;
				pendingNotifications.remove(0);
				notification = "";
			}
		}
		if (pendingNotifications.size() > 0)
		{
			notification = (String) pendingNotifications.get(0);
			pendingNotifications.remove(0);
		}
		return notification;
	}
	
	/**
	 * Malformed JSON or a missing key gives 0. The same holds for the level, and the message falls
	 * back to "".
	 */
	public Integer getNotificationType(String notification)
    {
    	Integer type = (int) 0;
    	try
    	{
    		JSONObject json = new JSONObject(notification);
    		type = json.optInt("type", 0);
    	}
    	catch (JSONException ex)
    	{
    		AppContext.log("Get notification type: " + ex.toString());
    	}
    	return type;
    }

	public Integer getNotificationLevel(String notification)
    {
    	Integer level = (int) 0;
    	try
    	{
    		JSONObject json = new JSONObject(notification);
    		level = json.optInt("level", 0);
    	}
    	catch (JSONException ex)
    	{
    		AppContext.log("Get notification level: " + ex.toString());
    	}
    	return level;
    }

	public String getNotificationMessage(String notification)
    {
    	String message = "";
    	try
    	{
    		JSONObject json = new JSONObject(notification);
    		message = json.optString("message", "");
    	}
    	catch (JSONException ex)
    	{
    		AppContext.log("Get notification message: " + ex.toString());
    	}
    	return message;
    }

	public void queueNotification(Integer type, String message, Integer level)
	{
		// The trim runs before the add, so the queue holds at most three. With three pending, the
		// oldest goes and the new entry becomes the third. The trim happens even when the new
		// entry is then not queued.
		if (pendingNotifications.size() > 2) pendingNotifications.remove(0);		// trim the list
		// Level 2 (TYPE_CALL) is queued even when notifications are disabled.
		if (AppContext.isNotificationsEnabled() || level == TYPE_CALL)
		{
	    	try
	    	{
	    		JSONObject json = new JSONObject();
	    		json.put("type", type);
	    		json.put("level", level);
	    		json.put("message", message);
	    		json.put("time", AppContext.getCurrentTime());
	    		pendingNotifications.add(json.toString());
	    	}
	    	catch (JSONException ex)
	    	{
	    		AppContext.log("Create notification: " + ex.toString());
	    	}
		}
    	AppContext.log("Add notification: " + type.toString() + " " + message + " (level " + level.toString() + ((pendingNotifications.size()>1)?"; " + Long.toString(pendingNotifications.size()) + " pending to be displayed, including this new one":"") + ")");
		handler.post(new ShowNotificationsTask(this));
		AppContext.logHotspotInfo(type, level, message);
	}

	public void showNotification(Integer id, Integer icon, String ticker, String title, String message, String action)
	{
		showNotificationWithAction(id, icon, ticker, title, message, action, "");
	}

	/**
	 * Nothing is shown unless BxService names a notification class that loads. A failed load is
	 * logged and the method returns without showing anything.
	 */
	public void showNotificationWithAction(Integer id, Integer icon, String ticker, String title, String message, String action, String data)
	{
		// Load class
		Class notificationIntentClass = null;
		if (BxService.getNotificationClass().length() > 0)
		{
			try
			{
				notificationIntentClass = Class.forName(BxService.getNotificationClass());
			}
			catch (Exception ex)
			{
				AppContext.logError("Failed to create notification intent class \"" + BxService.getNotificationClass(), ex);
				notificationIntentClass = null;
			}
		}
		if (notificationIntentClass != null)
		{
			// The id is cancelled first, so it is absent from activeNotifications afterwards. The
			// time stored below is therefore always the current one, which restarts the
			// suppression window.
			cancelNotification(id);
			Intent notificationIntent = null;
			if (action.equals(Intent.ACTION_VIEW))
			{
				notificationIntent = new Intent(Intent.ACTION_VIEW);
				notificationIntent.setData(Uri.parse(data));
			}
			else
			{
				// Any other action becomes the package name, a ".", and the action, sent
				// explicitly to the loaded class.
				notificationIntent = new Intent(AppContext.getContext().getPackageName() + "." + action, null, AppContext.getContext(), notificationIntentClass);
			}
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.putExtra("ticker", ticker);
			notificationIntent.putExtra("message", message);
			// With request code 0, a matching PendingIntent already held by the system is reused,
			// and its extras are replaced with the current ones.
			PendingIntent pendingIntent = PendingIntent.getActivity(AppContext.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			long when = AppContext.getCurrentTime();
			Notification notification = new Notification(icon, ticker, when);
			// Tapping removes it from the bar, but its id stays in activeNotifications until it is
			// cancelled or expired by isRecentlyShown.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.setLatestEventInfo(AppContext.getContext(), title, message, pendingIntent);
			AppContext.log("Show notification " + id.toString());
			NotificationManager notificationManager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(id, notification);
			
			if (!activeNotifications.containsKey(id))
				activeNotifications.put(id, AppContext.getCurrentTime());
		}
	}

	public void cancelNotification(Integer id)
	{
		if (activeNotifications.containsKey(id))
		{
			AppContext.log("Cancel notification " + id.toString());
			NotificationManager notificationManager = (NotificationManager)AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(id);
			activeNotifications.remove(id);
		}
	}

	/**
	 * Returns true within 30 minutes of the last show. After that the notification is cancelled
	 * and forgotten, and the method returns false. For example, if shown at minute 0, it is true
	 * at minute 29, and at minute 31 it is cancelled and returns false.
	 */
	public Boolean isRecentlyShown(Integer id)
	{
		if (activeNotifications.containsKey(id))
		{
			Long time = (Long) activeNotifications.get(id);
			if (time > AppContext.getCurrentTime() - suppressMs)
				return true;
			else cancelNotification(id);
		}
		return false;
	}

	/**
	 * Queued notifications go to these callbacks, which hold the text of each id; AppContext.setCallbacks
	 * hands them over.
	 */
	public static void setCallbacks(SpotWiFiCallbacks value)
	{
		callbacks = value;
	}

	/**
	 * Hands each pending entry to the callbacks. An entry above the show level is dropped, except
	 * TYPE_CALL, which queueNotification also lets in when notifications are off.
	 */
	public void showPending()
	{
		try
		{
			if (callbacks == null) return;
			String notification = popNotification();
			while (notification.length() > 0)
			{
				Integer level = getNotificationLevel(notification);
				if (level <= getShowLevel() || level == TYPE_CALL)
					callbacks.onShowNotification(getNotificationType(notification), level, getNotificationMessage(notification));
				notification = popNotification();
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/**
	 * Drops the pending entries of this id and level and cancels the one shown.
	 */
	public void removeNotification(Integer id, Integer level)
	{
		try
		{
			for (Object notification : new ArrayList(pendingNotifications))
				if (getNotificationType((String) notification).equals(id) && getNotificationLevel((String) notification).equals(level))
					pendingNotifications.remove(notification);
			if (callbacks != null)
				callbacks.onCancelNotification(id, level);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	public void show(Integer id, String message, Integer level)
	{
		queueNotification(id, message, level);
	}

	public void logEvent(Integer id, String message, Integer level)
	{
		queueNotification(id, message, level);
	}

	public void showMessage(String message)
	{
		queueNotification(1036, message, TYPE_CALL);
	}

	/**
	 * icon is the drawable id that AppContext.getResourceString gives for a ticker name.
	 */
	public void show(Integer id, Object icon, String ticker, String title, String message, String action)
	{
		showNotification(id, (Integer) icon, ticker, title, message, action);
	}

	public void show(Integer id, Object icon, String ticker, String title, String message, String action, String data)
	{
		showNotificationWithAction(id, (Integer) icon, ticker, title, message, action, data);
	}

	public Boolean isShowing(Integer id)
	{
		return isRecentlyShown(id);
	}

	public void cancel(Integer id)
	{
		cancelNotification(id);
	}

	public Integer getLevel()
	{
		return getShowLevel();
	}
	public void setLevel(Integer value)
	{
		setShowLevel(value);
	}

	public Integer getSettings()
	{
		return getShowLevel();
	}

	public Boolean isActive()
	{
		return getOnGoing();
	}
	public void setActive(Boolean value)
	{
		setOnGoing(value);
	}

	public Boolean isNotificationEnabled()
	{
		return getOnGoing();
	}

	public Boolean isCustomLayout()
	{
		return getShowGraph();
	}

	public void setLevelCustomized(Boolean value)
	{
		levelCustomized = value;
	}

	public void setMuted(Boolean value)
	{
		muted = value;
	}

	/**
	 * The string the ongoing notification shows while not connected; 0 leaves BxService's own text.
	 */
	public Integer getStatusTextId()
	{
		return textResource;
	}
	public void setTextResource(Integer value)
	{
		textResource = value;
	}

	public String getSsid()
	{
		return app.getWifiMonitor().getSsid();
	}

	/**
	 * The signal bars of the connected network, 0 to getIconMax.
	 */
	public Integer getIconLevel(String ssid)
	{
		return WifiManager.calculateSignalLevel(app.getWifiMonitor().getRssi(), getIconMax(ssid) + 1);
	}

	/**
	 * BxService shows the signal icon only while this is at most the show level, so from
	 * LEVEL_DEFAULT on.
	 */
	public Integer getIconMax(String ssid)
	{
		return iconMax;
	}

	public String getTicker(String ssid)
	{
		return ssid;
	}
}
