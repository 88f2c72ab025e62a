package com.rallerix.spotwifi.mobipcs2;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The named assets the server hands out ("settings", "splash" …), stored as files
 * asset_<name> in the app's files directory.
 */
public class AssetUpdater
{
	private AppContext context = null;

	public AssetUpdater(AppContext context)
	{
		this.context = context;
	}

	/** Waits for the assets changed since the given time. */
	public void request(long since, boolean force)
	{
		try
		{
			save(context.getServer().parseResponse(context.getServer().send("Assets", fields(since, force))));
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/** Asks in the background for the assets changed since the last ones came. */
	public void update(boolean force)
	{
		context.getServer().queue("Assets", fields(context.prefs().getLong("AssetTime", 0L), force));
	}

	public void reset()
	{
		for (File file : AppContext.getContext().getFilesDir().listFiles())
			if (file.getName().startsWith("asset_"))
				file.delete();

		context.getSettingsEditor().putLong("AssetTime", 0L);
		context.commitSettings(false);
	}

	private JSONObject fields(long since, boolean force)
	{
		JSONObject fields = new JSONObject();

		try
		{
			fields.put("snc", since);
			fields.put("frc", force);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return fields;
	}

	/** Writes each asset of a reply ("ast": [{nam, dat (base64)}]). */
	void save(JSONObject reply) throws Exception
	{
		JSONArray assets = reply.optJSONArray("ast");

		for (int i = 0; assets != null && i < assets.length(); i++)
		{
			JSONObject jo = assets.getJSONObject(i);
			FileOutputStream out = new FileOutputStream(new File(AppContext.getContext().getFilesDir(), "asset_" + jo.getString("nam")));
			out.write(Base64.decode(jo.getString("dat"), Base64.DEFAULT));
			out.close();
		}

		if (assets != null && assets.length() > 0)
		{
			context.getSettingsEditor().putLong("AssetTime", AppContext.now());
			context.commitSettings(false);
		}
	}
}
