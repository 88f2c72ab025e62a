package com.rallerix.spotwifi.mobipcs2;

import org.json.JSONObject;

/**
 * The app's update check. The server answers with actions (a message with a link) when there is
 * something to update.
 */
public class AppUpdater
{
	private AppContext context = null;

	public AppUpdater(AppContext context)
	{
		this.context = context;
	}

	public boolean isSilentUpdates()
	{
		return context.getSettings().isAutoUpdate();
	}

	public void check(Boolean silent)
	{
		try
		{
			JSONObject fields = new JSONObject();
			fields.put("sil", silent);

			context.getServer().send("Version", fields);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}
}
