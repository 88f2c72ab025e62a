package com.rallerix.spotwifi.mobipcs2;

import android.net.TrafficStats;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the device's traffic counters; Wi-Fi is the total less mobile. Each update gives the rates
 * since the one before (bytes per second) and a sample for the status notification's graph, keeps
 * the session of the connected hotspot group, and the usage per span with the counters at its
 * start and at the last update, saved in the preferences.
 */
public class TrafficMonitor
{
	static final Integer SPAN_HISTORY = 0;
	static final Integer SPAN_DAY = 1;
	static final Integer SPAN_WEEK = 2;
	static final Integer SPAN_MONTH = 3;
	static final Integer SPAN_YEAR = 4;
	static final Integer SPAN_HOUR = 5;
	/**
	 * BandwidthSample.period of each spanType, the order of the bars and the usage report.
	 */
	private static final Integer[] PERIODS = { 0, 4, 3, 2, 1, 5 };

	private AppContext app = null;
	private Long interval = 300000L;
	private Long busyRate = 1000L;
	private Integer sampleCount = 60;
	private Integer spanCount = 12;

	private Long lastTicks = 0L;
	private Long totalRx = 0L;
	private Long totalTx = 0L;
	private Long mobileRx = 0L;
	private Long mobileTx = 0L;
	private Long totalRxRate = 0L;
	private Long totalTxRate = 0L;
	private Long mobileRxRate = 0L;
	private Long mobileTxRate = 0L;
	private ArrayList<Long> downloadSamples = new ArrayList<Long>();
	private ArrayList<Long> uploadSamples = new ArrayList<Long>();

	private ArrayList<BandwidthSample> spans = new ArrayList<BandwidthSample>();
	private Long spanTime = 0L;
	private SessionEntry session = null;
	private Long sessionGroup = 0L;

	public TrafficMonitor(AppContext app)
	{
		this.app = app;
		load();
	}

	/**
	 * Spans are recorded and saved once per interval (setInterval).
	 */
	public void refresh()
	{
		updateUsage(spanTime < AppContext.now() - interval, true);
	}

	public void recordDataSpans()
	{
		updateUsage(true, true);
	}

	public synchronized void updateUsage(Boolean spans, Boolean save)
	{
		try
		{
			Long ticks = SystemClock.elapsedRealtime();
			Long totalRxNow = TrafficStats.getTotalRxBytes();
			Long totalTxNow = TrafficStats.getTotalTxBytes();
			Long mobileRxNow = TrafficStats.getMobileRxBytes();
			Long mobileTxNow = TrafficStats.getMobileTxBytes();

			if (lastTicks > 0 && ticks > lastTicks)
			{
				totalRxRate = rate(totalRxNow - totalRx, ticks - lastTicks);
				totalTxRate = rate(totalTxNow - totalTx, ticks - lastTicks);
				mobileRxRate = rate(mobileRxNow - mobileRx, ticks - lastTicks);
				mobileTxRate = rate(mobileTxNow - mobileTx, ticks - lastTicks);

				downloadSamples.add(totalRxRate);
				uploadSamples.add(totalTxRate);
				while (downloadSamples.size() > sampleCount)
					downloadSamples.remove(0);
				while (uploadSamples.size() > sampleCount)
					uploadSamples.remove(0);
			}
			lastTicks = ticks;
			totalRx = totalRxNow;
			totalTx = totalTxNow;
			mobileRx = mobileRxNow;
			mobileTx = mobileTxNow;

			if (spans)
			{
				recordSpans();
				spanTime = AppContext.now();
				if (save)
					save();
			}

			updateSession();
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/**
	 * A counter that went back (the device restarted) gives no rate for that step.
	 */
	private Long rate(Long bytes, Long ms)
	{
		return bytes > 0 ? bytes * 1000 / ms : 0L;
	}

	public Long getMobileBytes()
	{
		return mobileRx + mobileTx;
	}

	public Long getWifiBytes()
	{
		return totalRx + totalTx - getMobileBytes();
	}

	public Long getTotalRxRate()
	{
		return totalRxRate;
	}

	public Long getTotalTxRate()
	{
		return totalTxRate;
	}

	public Long getSpotRxRate()
	{
		return Math.max(0L, totalRxRate - mobileRxRate);
	}

	public Long getSpotTxRate()
	{
		return Math.max(0L, totalTxRate - mobileTxRate);
	}

	public Long getTotalRate()
	{
		return getTotalRxRate() + getTotalTxRate();
	}

	public Long getWifiRate()
	{
		return getSpotRxRate() + getSpotTxRate();
	}

	public synchronized ArrayList<Long> getDownloadSamples()
	{
		return new ArrayList<Long>(downloadSamples);
	}

	public synchronized ArrayList<Long> getUploadSamples()
	{
		return new ArrayList<Long>(uploadSamples);
	}

	/**
	 * Asked on every pass of the service's work thread, which then runs each second.
	 */
	public Boolean isBusy()
	{
		refresh();
		return getTotalRate() > busyRate;
	}

	public void setInterval(Long value)
	{
		interval = value;
	}

	public synchronized ArrayList<BandwidthSample> getSamples()
	{
		return new ArrayList<BandwidthSample>(spans);
	}

	/**
	 * The current span of each type gets the counters of now; when its hour, day, week, month or
	 * year is over, the older ones move back one index and a new one starts. History never ends.
	 */
	private void recordSpans()
	{
		Long now = AppContext.now();
		for (Integer type = SPAN_HISTORY; type <= SPAN_HOUR; type++)
		{
			BandwidthSample current = null;
			for (BandwidthSample span : spans)
				if (span.spanType.equals(type) && span.index == 0)
					current = span;

			if (current != null)
				updateValues(current);

			if (current == null || (!type.equals(SPAN_HISTORY) && !current.startTime.equals(periodStart(type, now))))
			{
				for (BandwidthSample span : new ArrayList<BandwidthSample>(spans))
				{
					if (span.spanType.equals(type))
					{
						span.index++;
						if (span.index >= spanCount)
							spans.remove(span);
					}
				}
				spans.add(newSpan(type, periodStart(type, now)));
			}
		}
	}

	/**
	 * In seconds, as RecordDataSpansTask reads it.
	 */
	private Long periodStart(Integer type, Long now)
	{
		if (type.equals(SPAN_HISTORY))
			return now / 1000;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(now);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (!type.equals(SPAN_HOUR))
			calendar.set(Calendar.HOUR_OF_DAY, 0);
		if (type.equals(SPAN_WEEK))
			calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		if (type.equals(SPAN_MONTH) || type.equals(SPAN_YEAR))
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		if (type.equals(SPAN_YEAR))
			calendar.set(Calendar.MONTH, Calendar.JANUARY);
		return calendar.getTimeInMillis() / 1000;
	}

	private BandwidthSample newSpan(Integer type, Long start)
	{
		BandwidthSample span = new BandwidthSample(app.getSpotStore());
		span.spanType = type;
		span.period = PERIODS[type];
		span.startTime = start;
		span.values.add(newValue("MOBILE", getMobileBytes()));
		span.values.add(newValue("WIFI", getWifiBytes()));
		return span;
	}

	private KeyedValue newValue(String key, Long counter)
	{
		KeyedValue kv = new KeyedValue(app.getSpotStore());
		kv.key = key;
		kv.start = counter;
		kv.end = counter;
		return kv;
	}

	/**
	 * Bytes used are value (whole megabytes) plus end less start. When the counter went back (the
	 * device restarted), what was counted moves into value and start begins at 0.
	 */
	private void updateValues(BandwidthSample span)
	{
		for (KeyedValue kv : span.values)
		{
			Long counter = kv.key.equals("MOBILE") ? getMobileBytes() : getWifiBytes();
			if (counter < kv.end)
			{
				kv.value += (kv.end - kv.start) / 1000000L;
				kv.start = 0L;
			}
			kv.end = counter;
		}
	}

	public synchronized void save()
	{
		try
		{
			JSONArray array = new JSONArray();
			for (BandwidthSample span : spans)
			{
				JSONObject json = new JSONObject();
				json.put("typ", span.spanType);
				json.put("idx", span.index);
				json.put("sta", span.startTime);
				for (KeyedValue kv : span.values)
					json.put(kv.key, new JSONArray().put(kv.value).put(kv.start).put(kv.end));
				array.put(json);
			}
			app.getSettingsEditor().putString("DataSpans", array.toString());
			app.commitSettings();
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	private void load()
	{
		try
		{
			JSONArray array = new JSONArray(app.prefs().getString("DataSpans", "[]"));
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject json = array.getJSONObject(i);
				BandwidthSample span = newSpan(json.getInt("typ"), json.getLong("sta"));
				span.index = json.getInt("idx");
				for (KeyedValue kv : span.values)
				{
					JSONArray counters = json.getJSONArray(kv.key);
					kv.value = counters.getLong(0);
					kv.start = counters.getLong(1);
					kv.end = counters.getLong(2);
				}
				spans.add(span);
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/**
	 * The session of the connected hotspot group stays first in its sessions, with the time and
	 * the Wi-Fi counter of now in kilobytes, as formatUsage takes it; it is closed once the group
	 * is left.
	 */
	private void updateSession()
	{
		SpotGroup group = app.getSpots().isSpotConnected() ? app.getSpots().getCurrentGroup() : null;
		if (session != null && (group == null || !group.id.equals(sessionGroup)))
		{
			session.closed = true;
			session = null;
		}
		if (group != null)
		{
			if (session == null)
			{
				session = new SessionEntry(app.getSpotStore());
				session.startTime = AppContext.now();
				session.startUsage = getWifiBytes() / 1000L;
				sessionGroup = group.id;
			}
			if (!group.sessions.contains(session))
				group.sessions.add(0, session);
			session.lastSeen = AppContext.now();
			session.endUsage = getWifiBytes() / 1000L;
		}
	}
}
