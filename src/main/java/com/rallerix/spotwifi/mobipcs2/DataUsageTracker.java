package com.rallerix.spotwifi.mobipcs2;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Records data usage for a time, as the startdatausage action asks: UsageRecorderThread reads the
 * counters every coarse and fine interval in turn, and each report keeps the mobile and Wi-Fi bps
 * in their UsageHistory and queues the bytes used since the last one, which sendDataUsage uploads.
 */
public class DataUsageTracker
{
	AppContext app = null;
	Boolean recordingEnabled = false;
	Long usageDuration = 0L;
	Long minFrequency = 5000L;
	UsageRecorderThread pollingThread = null;

	private Long usageTicks = 0L;
	private Long lastTicks = 0L;
	private Long lastFrequency = 0L;
	private Long coarseFrequency = 300000L;
	private Long fineFrequency = 60000L;
	private Boolean speedLoaded = false;

	private Long reportTicks = 0L;
	private Long mobileBytes = 0L;
	private Long wifiBytes = 0L;
	private UsageHistory mobileHistory = null;
	private UsageHistory wifiHistory = null;
	private SampleBatch batch = null;

	public DataUsageTracker(AppContext app)
	{
		this.app = app;
		mobileHistory = new UsageHistory(this, app, "UsageMobile");
		wifiHistory = new UsageHistory(this, app, "UsageWifi");
		batch = new SampleBatch(this);
	}

	/**
	 * Times in ms; speed adds a loaded speed test to each report.
	 */
	public void start(Long duration, Long coarse, Long fine, Boolean speed)
	{
		usageTicks = AppContext.now();
		usageDuration = duration;
		coarseFrequency = coarse;
		fineFrequency = fine;
		speedLoaded = speed;
		lastTicks = 0L;
		lastFrequency = coarseFrequency;
		setRecording(true);

		if (pollingThread == null)
		{
			pollingThread = new UsageRecorderThread(this);
			pollingThread.start();
		}
	}

	public void stop()
	{
		if (pollingThread != null)
		{
			Thread thread = pollingThread;
			try { thread.interrupt(); } catch (Exception e) { }
			pollingThread = null;
		}
		setRecording(false);
	}

	public void setRecording(Boolean value)
	{
		recordingEnabled = value;
	}

	public Boolean isActive() { return recordingEnabled; }

	public Long getUsageTicks() { return usageTicks; }

	public Long getLastTicks() { return lastTicks; }

	public void setLastTicks(Long value) { lastTicks = value; }

	public Long getLastFrequency() { return lastFrequency; }

	public void setLastFrequency(Long value) { lastFrequency = value; }

	/**
	 * A primitive, so that UsageRecorderThread's == against getLastFrequency compares the values.
	 */
	public long getCoarseFrequency() { return coarseFrequency; }

	public Long getFineFrequency() { return fineFrequency; }

	public Long getCellularFrequency() { return getCoarseFrequency(); }

	public Long getWifiFrequency() { return getFineFrequency(); }

	public Boolean isSpeedLoaded() { return speedLoaded; }

	/**
	 * The spans are recorded; save also stores them.
	 */
	public void update(Boolean save)
	{
		app.getUsageMonitor().updateUsage(true, save);
	}

	public void check()
	{
		update(true);
	}

	/**
	 * Called after the usage monitor has read the counters. The first report only sets the
	 * counters it starts from; a counter below the last one (the device restarted) counts whole.
	 */
	public synchronized void reportUsage(Boolean speed)
	{
		try
		{
			Long ticks = AppContext.now();
			Long mobile = app.getUsageMonitor().getMobileBytes();
			Long wifi = app.getUsageMonitor().getWifiBytes();

			if (reportTicks > 0 && ticks > reportTicks)
			{
				Long mobileUsed = mobile >= mobileBytes ? mobile - mobileBytes : mobile;
				Long wifiUsed = wifi >= wifiBytes ? wifi - wifiBytes : wifi;

				mobileHistory.record(mobileUsed * 8000 / (ticks - reportTicks));
				wifiHistory.record(wifiUsed * 8000 / (ticks - reportTicks));

				JSONObject item = new JSONObject();
				item.put("tic", ticks);
				item.put("dur", ticks - reportTicks);
				item.put("mob", mobileUsed);
				item.put("wif", wifiUsed);
				item.put("spd", speed ? app.getSpeedTest().measureDefaultLoad() : 0L);

				// The batch holds at most 100 reports; the oldest goes first.
				if (batch.items.size() >= 100)
					batch.items.remove(0);
				batch.items.add(item);
			}

			reportTicks = ticks;
			mobileBytes = mobile;
			wifiBytes = wifi;
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/**
	 * The batch starts anew once the server has taken it (mid 1000).
	 */
	public synchronized void sendDataUsage()
	{
		try
		{
			if (batch.items.size() > 0)
			{
				JSONObject fields = new JSONObject();
				fields.put("usa", new JSONArray(batch.items));

				String response = app.getServerClient().send("DataUsage", fields);
				batch.status = (int) app.getServerClient().parseMessageId(response);
				batch.message = app.getServerClient().parseResponse(response).optString("mes", "");

				if (batch.status == BxStatusCodes.SUCCESS)
					batch = new SampleBatch(this);
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}
}
