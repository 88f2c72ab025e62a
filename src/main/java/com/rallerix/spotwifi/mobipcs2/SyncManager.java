package com.rallerix.spotwifi.mobipcs2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Periodic sync with the server: the push registration id and the hotspots the user added or
 * shared. The reply's actions come back through ServerClient.handleResponse.
 */
public class SyncManager
{
	private AppContext context = null;

	public SyncManager(AppContext context)
	{
		this.context = context;
	}

	public Long getLastSyncTime()
	{
		return context.prefs().getLong("LastSyncTime", 0L);
	}

	public void setLastSyncTime(Long time, Boolean commit)
	{
		context.getSettingsEditor().putLong("LastSyncTime", time);

		if (commit)
			context.commitSettings(false);
	}

	public Long getSyncInterval()
	{
		return 3600000L;
	}

	public void sync()
	{
		try
		{
			JSONArray shared = new JSONArray();

			for (SpotSettings ss : context.getDatabase().getHotspots().values())
			{
				if (!Integer.valueOf(HotspotType.USER_ADDED).equals(ss.type) && !Integer.valueOf(HotspotType.USER_SHARED).equals(ss.type))
					continue;

				JSONObject jo = new JSONObject();
				jo.put("sid", ss.ssid);
				jo.put("nam", ss.name);
				jo.put("bid", String.valueOf(ss.bssid));
				jo.put("add", ss.address);
				jo.put("lat", ss.latitude);
				jo.put("lng", ss.longitude);
				jo.put("ran", ss.range);
				shared.put(jo);
			}

			JSONObject fields = new JSONObject();
			fields.put("pid", GCMIntentService.getGcmDeviceId());
			fields.put("shs", shared);

			context.getServer().send("Sync", fields);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}
}
