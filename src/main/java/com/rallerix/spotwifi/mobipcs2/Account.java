package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The user's account with the app's server: credentials, session token, name, flags and device,
 * kept in the preferences under the keys AppSettings uses for the same values.
 */
public class Account
{
	private AppContext context = null;

	public Account(AppContext context)
	{
		this.context = context;
	}

	private void put(String key, String value)
	{
		context.getSettingsEditor().putString(key, value);
		context.commitSettings(false);
	}

	private void put(String key, Boolean value)
	{
		context.getSettingsEditor().putBoolean(key, value);
		context.commitSettings(false);
	}

	public String getUsername()
	{
		return context.prefs().getString("Username", "");
	}

	public String getPassword()
	{
		return context.prefs().getString("Password", "");
	}

	public void setCredentials(String username, String password)
	{
		put("Username", username);
		put("Password", password);
	}

	public void setUsername(String name)
	{
		put("DisplayName", name);
	}

	public void setEmail(String email)
	{
		put("Email", email);
	}

	public void setProEnabled(boolean pro)
	{
		put("StaffAccount", pro);
	}

	public boolean isPaid()
	{
		return context.prefs().getBoolean("StaffAccount", false);
	}

	public void setDeveloper(Boolean developer)
	{
		put("Developer", developer);
	}

	public boolean isDeveloper()
	{
		return context.prefs().getBoolean("Developer", false);
	}

	public String getSessionId()
	{
		return context.prefs().getString("AccountToken", "");
	}

	public void setSessionToken(String token)
	{
		put("AccountToken", token);
	}

	public Boolean isVerified()
	{
		return getSessionId().length() > 0;
	}

	/** Signing out also ends the session at the server. */
	public void setSignedIn(Boolean signedIn)
	{
		if (!signedIn && getSessionId().length() > 0)
		{
			context.getServer().send("Logout", new JSONObject());
			setSessionToken("");
		}

		put("SignedIn", signedIn);
	}

	public Boolean isSubscribed()
	{
		return context.prefs().getBoolean("SignedIn", false);
	}

	/** Drops what belonged to the previous user; the credentials set just before stay. */
	public void reset()
	{
		put("DisplayName", "");
		put("Email", "");
		put("StaffAccount", false);
	}

	public void setDeviceInfo(Object os, Object productId, long time, Object data)
	{
		try
		{
			JSONObject device = new JSONObject();
			device.put("os", String.valueOf(os));
			device.put("pid", String.valueOf(productId));
			device.put("tim", time);
			device.put("dat", String.valueOf(data));
			put("DeviceData", device.toString());
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	public String getDeviceData()
	{
		try
		{
			return new JSONObject(context.prefs().getString("DeviceData", "{}")).optString("dat", "");
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return "";
	}

	/** Registers the device with the account at the server. */
	public Boolean provision()
	{
		try
		{
			JSONObject fields = new JSONObject();
			fields.put("dvc", new JSONObject(context.prefs().getString("DeviceData", "{}")));

			return context.getServer().parseMessageId(context.getServer().send("Provision", fields)) == 1000L;
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return false;
	}

	/** The developer dashboard: "dsh" holds {nam, cnt} pairs. */
	public JSONObject request(String session)
	{
		JSONObject reply = null;

		try
		{
			JSONObject fields = new JSONObject();
			fields.put("ses", session);

			reply = context.getServer().parseResponse(context.getServer().send("Dashboard", fields));
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return reply;
	}

	public CharSequence getServerUrl()
	{
		return context.getServer().getServerUrl();
	}

	public boolean isDebugLog()
	{
		return context.getAppSettings().isDebugLog();
	}

	public boolean isHotspotAlerts()
	{
		return context.getAppSettings().isHotspotAlert();
	}

	public Object getDistanceSettings()
	{
		return context.settings().getDistanceUnit();
	}

	public Object getAvoidanceSettings()
	{
		return context.settings().getBoolean("Avoid", false);
	}

	public boolean hasLocation()
	{
		return context.getGeoUtils().hasLocation();
	}

	public Double getLatitude()
	{
		return context.getGeoUtils().getLatitude();
	}

	public Double getLongitude()
	{
		return context.getGeoUtils().getLongitude();
	}

	public ArrayList search(String query, boolean nearHere, double latitude, double longitude)
	{
		return context.getGeoUtils().findCoordinatesNear(query, nearHere, latitude, longitude);
	}
}
