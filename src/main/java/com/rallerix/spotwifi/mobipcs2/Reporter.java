package com.rallerix.spotwifi.mobipcs2;

import org.json.JSONObject;

/**
 * The periodic uploads: frequents, scans (through ScanThread), analytics and status reports, and
 * the requests waiting in the client's outbox (feedback and contact messages).
 */
public class Reporter
{
	private AppContext context = null;
	private Boolean reportStatus = true;
	private Boolean reportLocation = true;

	public Reporter(AppContext context)
	{
		this.context = context;
	}

	public void configure(boolean reportStatus, boolean reportLocation)
	{
		this.reportStatus = reportStatus;
		this.reportLocation = reportLocation;
	}

	/** The Wi-Fi status, sent in the background. */
	public void report(Object status, boolean now)
	{
		try
		{
			if (!reportStatus)
				return;

			JSONObject fields = new JSONObject();
			fields.put("sta", String.valueOf(status));

			if (reportLocation && context.getGeoUtils().hasLocation())
			{
				fields.put("lat", context.getGeoUtils().getLatitude());
				fields.put("lng", context.getGeoUtils().getLongitude());
			}

			context.getServer().queue("Status", fields);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	public void sendFrequents()
	{
		try
		{
			JSONObject fields = new JSONObject();
			fields.put("frq", context.getServer().describe(context.getDatabaseManager().getFrequents()));

			context.getServer().send("Frequents", fields);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	public void sendAnalytics()
	{
		try
		{
			JSONObject fields = new JSONObject();
			fields.put("ana", context.getServer().describe(context.getDatabaseManager().getAnalytics()));

			context.getServer().send("Analytics", fields);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/** One ScanThread at a time; it clears client.sink when it ends. */
	public void sendScans()
	{
		ServerClient client = context.getServer();

		synchronized (ServerClient.lock)
		{
			if (client.sink == null)
			{
				ScanThread thread = new ScanThread(client);
				client.sink = thread;
				thread.start();
			}
		}
	}

	public void sendFeedbacks()
	{
		context.getServer().flush();
	}

	public void sendPendingFeedbacks()
	{
		context.getServer().processCalls();
	}
}
