package com.rallerix.spotwifi.mobipcs2;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The account's settings backup at the server. Both calls return the server's text (or the error) on failure and
 * an empty string on success.
 */
public class AccountBackup
{
	private AppContext context = null;

	public AccountBackup(AppContext context)
	{
		this.context = context;
	}

	public String backup(Boolean withDevices, Boolean withNotifications, Boolean withSignals, JSONObject extras)
	{
		String message = "";

		try
		{
			JSONObject fields = new JSONObject();
			fields.put("dvc", withDevices);
			fields.put("ntf", withNotifications);
			fields.put("sgn", withSignals);
			fields.put("ext", extras == null ? new JSONObject() : extras);

			JSONObject reply = context.getServer().parseResponse(context.getServer().send("Backup", fields));

			if (reply.optLong("mid", 2007L) != 1000L)
				message = reply.optString("mes", "");
		}
		catch (Exception e)
		{
			AppContext.logException(e);
			message = e.toString();
		}

		return message;
	}

	/** Fills settings with the backed-up values ("dis", "not", "sig", "avo"). */
	public String restore(JSONObject settings)
	{
		String message = "";

		try
		{
			JSONObject reply = context.getServer().parseResponse(context.getServer().send("Restore", new JSONObject()));

			if (reply.optLong("mid", 2007L) != 1000L)
			{
				message = reply.optString("mes", "");
			}
			else
			{
				JSONObject extras = reply.optJSONObject("ext");

				for (Iterator names = (extras == null ? new JSONObject() : extras).keys(); names.hasNext(); )
				{
					String name = (String) names.next();
					settings.put(name, extras.get(name));
				}
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
			message = e.toString();
		}

		return message;
	}
}
