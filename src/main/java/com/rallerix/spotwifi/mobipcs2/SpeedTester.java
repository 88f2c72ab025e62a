/*
 * Coordinates speed checks, throughput measurement, scheduled speed recording and ping probes for
 * the app. Measurements work through shared fields. startMeasure launches a MeasureThread that
 * keeps the peak rate in measuredSpeed, and measureLoadSpeed drives requests from its own thread
 * plus two LoadThreads that read loadUrl, loadDuration and loadTarget. Check and record threads
 * are started and stopped through checkThread and recordThread, and recording settings are
 * persisted through the app's settings editor and read lazily on first use.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;

public class SpeedTester {
	
	/**
	 * Guards checkThread and checking when a check starts, stops or finishes, since these change
	 * on different threads.
	 */
	static final Object LOCK = new Object();
	
	AppContext app = null;
	
	private Handler handler = new Handler(Looper.getMainLooper());
	
	/**
	 * Set to false by the first ensureLoaded call, so loadSettings runs only once through the
	 * getters.
	 */
	private Boolean enabled = true;
	
	Boolean checking = false;
	SpeedCheckThread checkThread = null;
	Long checkWindow = 30000L; // ms
	Long pollDelay = 2000L; // ms
	Long portalDelay = 10000L;
	Long retryDelay = 5000L; // ms
	Long loadedRetryDelay = 120000L; // ms
	Long portalWaitDelay = 30000L; // ms
	Long ongoingDelay = 120000L; // ms
	/**
	 * Set by startCheckThread; unless forced, a check ends early once the absolute speed exceeds
	 * it.
	 */
	Long threshold = 0L;
	Long speed = 0L;
	/**
	 * When true, a check never ends early on the threshold, and the approval manager is given a
	 * speed of 1 instead of the measured value.
	 */
	Boolean forced = false;
	
	private String loadUrl = ""; // Get url for throughput measurement
	private Long loadDuration = 0L;
	/**
	 * Set by measureLoadSpeed before the load threads start; a loadTarget of 0 disables the early
	 * stop.
	 */
	private Long loadTarget = 0L;
	Long defaultLoadDuration = 3000L;
	Long longLoadDuration = 10000L;
	private Integer loadCount = 0;
	/**
	 * Caps requests per run at this many per second of duration; e.g. 6 * 3000 / 1000 = 18
	 * requests at the default duration.
	 */
	private Integer loadMultiplier = 6;
	
	MeasureThread measureThread = null;
	Long measureWindow = 4000L; // ms
	/**
	 * True only after measureLoadSpeed completes, so getSpeedBits can tell loaded readings from
	 * ambient ones.
	 */
	private Boolean loadFinished = false;
	Long measuredSpeed = 0L; // bytes/sec
	
	RecordThread recordThread = null;
	Boolean recording = false;
	private Long recordTicks = 0L;
	Long recordLoadDelay = 30000L; // ms
	/**
	 * Long.MAX_VALUE keeps the recording period open: for non-negative ticks, now minus this value
	 * stays below recordTicks without overflow.
	 */
	Long recordDuration = Long.MAX_VALUE; // ms
	private Long recordFrequency = 120000L; // ms
	private Long recordLastTicks = 0L;
	
	private Boolean pinging = false;
	/**
	 * A value of -1 means no time was parsed; the hop count stays 255 until a ttl is read.
	 */
	private Integer pingMs = -1;
	private Integer pingHops = 255;
	private String pingTarget = "";
	
	/**
	 * Reading isRecording loads the persisted settings, so a recording left on restarts its thread
	 * here.
	 */
	public SpeedTester(AppContext app) {
		this.app = app;
		
		if (this.isRecording()) {
			this.startRecordThread();
		}
	}
	
	// Ensures the settings have been loaded
	public void ensureLoaded() {
		if (enabled) {
			loadSettings();
			enabled = false;
		}
	}
	
	/**
	 * The current field values serve as defaults for absent keys.
	 */
	public void loadSettings() {
		// Speed recording settings
		recording = app.getSettings().getBoolean("SpeedRecording", recording);
		recordTicks = app.getSettings().getLong("SpeedTicks", recordTicks);
		recordDuration = app.getSettings().getLong("SpeedDuration", recordDuration);
		recordFrequency = app.getSettings().getLong("SpeedFrequency", recordFrequency);
		recordLastTicks = app.getSettings().getLong("SpeedLastTicks", recordLastTicks);
	}
	
	public Boolean isRecording() { ensureLoaded(); return this.recording; }
	
	/**
	 * Each setter updates the field, writes it through the settings editor and saves at once, so
	 * loadSettings reads it back after a restart.
	 */
	public void setRecording(Boolean recording) {
		this.recording = recording;
		app.getSettingsEditor().putBoolean("SpeedRecording", recording);
		app.saveSettings();
	}

	public Long getRecordTicks() { ensureLoaded(); return this.recordTicks; }
	
	public void setRecordTicks(Long recordTicks) {
		this.recordTicks = recordTicks;
		app.getSettingsEditor().putLong("SpeedTicks", recordTicks);
		app.saveSettings();
	}

	public void setRecordDuration(Long recordDuration) {
		this.recordDuration = recordDuration;
		app.getSettingsEditor().putLong("SpeedDuration", recordDuration);
		app.saveSettings();
	}

	public Long getRecordFrequency() { ensureLoaded(); return this.recordFrequency; }
	
	public void setRecordFrequency(Long recordFrequency) {
		this.recordFrequency = recordFrequency;
		app.getSettingsEditor().putLong("SpeedFrequency", recordFrequency);
		app.saveSettings();
	}

	
	public Long getRecordLastTicks() { ensureLoaded(); return this.recordLastTicks; }
	
	public void setRecordLastTicks(Long recordLastTicks) {
		this.recordLastTicks = recordLastTicks;
		app.getSettingsEditor().putLong("SpeedLastTicks", recordLastTicks);
		app.saveSettings();
	}
	
	/**
	 * Measures existing traffic without applying load: the measure thread runs for about one
	 * second and its peak is returned. Any exception, including an interrupt, is swallowed, and
	 * the current measuredSpeed is still returned.
	 */
	public Long measureAmbientSpeed() {
		
		try {
			this.startMeasure();
			int count = 0;
			while (count < 1) {
				Thread.sleep(1000);
				count++;
			}
			this.stopMeasure();
			this.loadFinished = false;
		} catch (Exception e) { }
		
		AppContext.log("Ambient Speed: " + AppContext.formatSpeed(this.measuredSpeed, 1));
		
		return this.measuredSpeed;
	}
	
	public Long measureDefaultLoad() {
		return this.measureLoadSpeed("", this.defaultLoadDuration, 0L);
	}
	
	/**
	 * An empty url falls back to the speedtest session token, then to a built-in file, and
	 * durations of 1000 ms or less become defaultLoadDuration. Returns the peak bytes per second
	 * seen while three threads (this one and two LoadThreads) repeat requests.
	 */
	public Long measureLoadSpeed(String url, Long duration, Long target) {

		if (url.length() == 0) {
			SessionInfo si = app.getDatabase().getSession("speedtest");
			if (si != null) url = si.token;
		}
		if (url.length() == 0) url = "http://static.cdnhost.example/_assets/speedtest/500k.bmp";
		
		if (duration <= 1000) duration = defaultLoadDuration; // Minimum duration
		
		AppContext.log("Apply load");
		
		this.startMeasure();
		
		// Load up the threads
		this.loadUrl = url;
		// These must be set before the LoadThreads start, as each of their runLoadRequests loops
		// reads them; loadCount is shared by all three threads.
		this.loadCount = 0;
		this.loadDuration = duration;
		this.loadTarget = target;
		LoadThread ldt1 = new LoadThread(this);
		LoadThread ldt2 = new LoadThread(this);
		ldt1.start();
		ldt2.start();
		
		// Run the requests on this thread as well
		this.runLoadRequests();
		
		// The load threads are not joined; each stops on its own duration, the target or the
		// shared request cap.
		this.stopMeasure();
		this.loadFinished = true;
		
		Long speed = this.measuredSpeed;
		AppContext.log("Loaded Speed: " + AppContext.formatSpeed(speed, 1) + " (" + this.loadCount.toString() + " gets of " + url + ")");
		
		return speed;
	}
	
	/**
	 * Loops until loadDuration ms pass, measuredSpeed reaches a non-zero loadTarget, three
	 * consecutive responses are empty or start with '{', or the shared loadCount hits the request
	 * cap.
	 */
	public void runLoadRequests() {
		try {
			Long startTicks = AppContext.getTicks();
			Integer errors = 0;
			while (AppContext.getTicks() - startTicks < this.loadDuration) {

				if (this.loadTarget != 0 && this.measuredSpeed >= this.loadTarget) {
					AppContext.log("Load ended early, already achieved more than " + AppContext.formatSpeed(this.loadTarget, 1));
					break;
				}
				
				synchronized (this) {
					this.loadCount++;
				}
				// Each timeout is the time still left; e.g. 3000 ms duration with 1200 ms elapsed
				// gives 1800, and with none left no request is sent.
				Integer timeout = (int)(this.loadDuration - (AppContext.getTicks() - startTicks));
				if (timeout > 0) {
					String result = app.getServerClient().sendRequestFull(this.loadUrl, ServerClient.getRetryLimit(), 1000, timeout, false, "", "", false);
					
					if (result.length() == 0 || result.substring(0, 1).equals("{")) {
						errors++;
						if (errors >= 3) {
							// After 3 consecutive errors, stop trying
							break;
						}
						// The short pause spaces retries after a failed response.
						Thread.sleep(100);
					} else {
						errors = 0;
					}
				}
			
				// Short-circuit
				if (this.loadCount >= this.loadMultiplier * this.loadDuration / 1000) {
					break;
				}
			}
		} catch (InterruptedException ex) { }
	}
	
	public Boolean isChecking() { return this.checking; }
	
	public Boolean isForced() { return this.forced; }
	
	/**
	 * Resets speed so a forced check starts from zero.
	 */
	public void setForced(Boolean force) { this.forced = force; this.speed = 0L; }
	
	public void restartCheck(Long threshold) {
		startCheckThread(true, threshold);
	}
	
	public void startCheck(Long threshold) {
		startCheckThread(false, threshold);
	}
	
	/**
	 * A running check is left alone unless restart is true, in which case it is stopped first.
	 * threshold and speed are set before the thread starts because the thread reads them at once.
	 */
	private void startCheckThread(Boolean restart, Long threshold) {
		if (this.checkThread != null) {
			if (!restart) {
				return;
			} else {
				stopCheck();
			}
		}

		app.getTrafficMonitor().refresh();
		this.threshold = threshold;
		this.speed = 0L;
		
		synchronized(LOCK) {
			this.checking = true;
			this.checkThread = new SpeedCheckThread(this);
			if (this.checkThread != null) this.checkThread.start();
		}
	}
	
	/**
	 * The interrupt only takes effect when the thread next sleeps or is blocked; the references
	 * are cleared immediately.
	 */
	public void stopCheck() {
		synchronized(LOCK) {
			if (this.checkThread != null) {
				Thread thread = this.checkThread;
				try { thread.interrupt(); } catch (Exception e) { }
				this.checkThread = null;
				this.checking = false;
			}
		}
	}
	
	/**
	 * Converts bytes to bits and negates the result unless the last measurement was a loaded one;
	 * e.g. 125000 bytes/s gives 1000000 after measureLoadSpeed and -1000000 otherwise.
	 */
	public Long getSpeedBits() {
		return (this.loadFinished ? 1 : -1) * (this.measuredSpeed * 8); // bytes to bits
	}
	
	/**
	 * Stops any running measure thread first, so each measurement's peak starts from 0.
	 */
	public void startMeasure() {
		
		this.stopMeasure();
		
		if (this.measureThread == null) {
			
			app.getTrafficMonitor().refresh();
			this.loadFinished = false;
			this.measuredSpeed = 0L;
			this.measureThread = new MeasureThread(this);
			if (this.measureThread != null) this.measureThread.start();
		}
	}
	
	public void stopMeasure() {
		if (this.measureThread != null) {
			Thread thread = this.measureThread;
			try { thread.interrupt(); } catch (Exception e) { }
			this.measureThread = null;
		}
	}
	
	/**
	 * Does nothing while a record thread exists; otherwise the period starts now, and a
	 * recordLastTicks of 0 makes the first sample due on the thread's first pass.
	 */
	public void startRecording(Long duration, Long frequency) {
		
		if (this.recordThread == null) {
			
			this.setRecordTicks(AppContext.getTicks());
			this.setRecordDuration(duration);
			this.setRecordFrequency(frequency);
			this.setRecordLastTicks(0L);
			
			// Turn on recording and kick off the thread
			this.startRecordThread();
		}
	}
	
	/**
	 * Persists recording as on before starting, because RecordThread exits as soon as recording is
	 * false.
	 */
	private void startRecordThread() {

		setRecording(true);
		
		if (this.recordThread == null) {
			this.recordThread = new RecordThread(this);
			if (this.recordThread != null) this.recordThread.start();
		}
	}
	
	/**
	 * Also clears recording, so the thread's loop condition fails even if the interrupt arrives
	 * outside a sleep.
	 */
	public void stopRecording() {
		if (this.recordThread != null) {
			Thread thread = this.recordThread;
			try { thread.interrupt(); } catch (Exception e) { }
			this.recordThread = null;
		}
		setRecording(false);
	}
	
	public void start(Long duration, Long frequency) { startRecording(duration, frequency); }
	
	public void stop() { stopRecording(); }
	
	public Long getFrequency() { return getRecordFrequency(); }
	
	/**
	 * The last result of the speed check in bytes per second; an ambient reading is kept negative
	 * in speed.
	 */
	public Long getSpeed() { return Math.abs(this.speed); }
	
	/**
	 * Runs a default load test first to refresh the measured speed, ignoring any error. A record
	 * is saved only when the cell ID is non-zero.
	 */
	public void recordSample() {
		
		ArrayList<ReportRecord> records = new ArrayList<ReportRecord>();
		
		// Refresh the speed, but don't care about result
		try { measureDefaultLoad(); } catch (Exception e) { }
		
		if (app.getCellMonitor().getCellId() != 0) {
			ReportRecord speed = app.getDatabase().newSpeedRecord();
			speed.ticks = AppContext.getTicks();
			speed.carrier = app.getPhoneMonitor().getCarrier();
			speed.ssid = app.getWifiMonitor().getSsid();
			speed.bssid = app.getWifiMonitor().getBssid();
			speed.networkType = app.getPhoneMonitor().getNetworkType();
			speed.rssi = app.getWifiMonitor().getRssi();
			speed.cellId = app.getCellMonitor().getCellId();
			speed.latitude = app.getLocationMonitor().getLatitude();
			speed.longitude = app.getLocationMonitor().getLongitude();
			speed.accuracy = app.getLocationMonitor().getAccuracy();
			records.add(speed);
			app.getDatabase().saveSpeedRecords(records);
		}
	}
	
	public void sendSpeeds() { sendPending(); }
	
	/**
	 * Sends only when more than one speed record is stored.
	 */
	public void sendPending() {
		
		try {
			if (app.getDatabase().getSpeedRecords().size() > 1) {
				app.getServerClient().sendSpeeds();
			}
		} catch (Exception ex) { AppContext.logException(ex); }
	}
	
	public Integer ping(String target) {
		return pingDetailed(target, true);
	}

	public Integer probe(String target) {
		return ping(target);
	}

	
	/**
	 * Pings with the maximum TTL first. If the output reports an exceeded TTL, the router named on
	 * the 'From' line is pinged instead. Time and ttl are then parsed from the output. If no time
	 * is found and detail is true, an InetAddress reachability test with a 500 ms timeout supplies
	 * the time.
	 */
	private Integer pingDetailed(String target, boolean detail) {
		
		pingMs = -1;
		pingHops = 255;
		
		if (target.length() == 0) target = "www.vendorhost.example";
		try {
			pinging = true;

			String lastResult = runPing(target, pingHops);
			String routeTarget = target;

			// Use router to route back to real target
			int routeIndex = lastResult.indexOf("Time to live exceeded");
			if (routeIndex >= 0) {

				int fromIndex = lastResult.lastIndexOf("From ", routeIndex);
				int fromEnd = lastResult.lastIndexOf("(", routeIndex);
				if (fromEnd >= 0 && (fromIndex == -1 || fromEnd > fromIndex)) {
					fromIndex = fromEnd + 1;
					fromEnd = lastResult.indexOf(")", fromIndex);
					if (fromEnd >= 0) {
						routeTarget = lastResult.substring(fromIndex, fromEnd);
						lastResult = runPing(routeTarget, 255);
					}

				} else if (fromIndex >= 0) {

					fromIndex += 5;
					fromEnd = lastResult.indexOf(" ", fromIndex);
					if (fromEnd >= 0) {
						routeTarget = lastResult.substring(fromIndex, fromEnd);
						lastResult = runPing(routeTarget, 255);
					}
				}
			}
			pingTarget = routeTarget;

			// Result on second line: "64 bytes from xx.xx.xxx.xx: icmp_seq=0 ttl=236 time=xx.xx ms"

			int timeLabel = lastResult.indexOf("time=");
			if (timeLabel >= 0) {
				timeLabel += 5;
				String lastTime = lastResult.substring(timeLabel);
				// Digits end at the first '.' or, if that is absent or past position 4, at the
				// first space; only 1 to 3 digits are kept, so 'time=23.4 ms' gives 23.
				int pingEnd = lastTime.indexOf(".");
				if (pingEnd < 0 || pingEnd > 4) pingEnd = lastTime.indexOf(" ");
				if (pingEnd >= 0 && pingEnd <= 4) {
					String pingResult = lastTime.substring(0, pingEnd);
					if (pingResult.length() > 0 && pingResult.length() < 4) {
						pingMs = Integer.parseInt(pingResult);
					}
				}
			}

			int ttlLabel = lastResult.indexOf("ttl=");
			if (ttlLabel >= 0) {
				ttlLabel += 4;
				String lastTtl = lastResult.substring(ttlLabel);
				int ttlEnd = lastTtl.indexOf(".");
				if (ttlEnd < 0 || ttlEnd > 4) ttlEnd = lastTtl.indexOf(" ");
				if (ttlEnd >= 0 && ttlEnd <= 4) {
					String ttlResult = lastTtl.substring(0, ttlEnd);
					if (ttlResult.length() > 0 && ttlResult.length() < 4) {
						Integer hops = Integer.parseInt(ttlResult);
						// The remaining ttl is subtracted from the nearest of 63, 127 or 255 at or
						// above it, plus 2; e.g. ttl=236 gives 21 and ttl=50 gives 15.
						if (hops <= 63) hops = 63 - hops + 2;
						else if (hops <= 127) hops = 127 - hops + 2;
						else hops = 255 - hops + 2;
						if (pingHops > hops) pingHops = hops;
					}
				}
			}

			if (pingMs == -1) {
				AppContext.log("Ping failed: ICMP " + pingHops.toString() + " hops " + pingMs.toString() + " ms" + "\n" + lastResult);
			}

		} catch (Exception ex) {
			AppContext.log("Ping failed: " + ex.toString());
		}

		try {
			if (pingMs == -1) {
				pingTarget = target;
				pinging = false;
				if (detail) {
					InetAddress address = InetAddress.getByName(target);
					Long startTicks = AppContext.getTicks();
					if (address.isReachable(NetworkInterface.getByInetAddress(address), 255, 500)) {
						pingMs = (int) (AppContext.getTicks() - startTicks);
						AppContext.log("Ping TCP: " + pingMs.toString() + " ms");
					} else {
						AppContext.log("Ping TCP address not reachable: " + address);
					}
				}
			}
		} catch (Exception ex) {
			AppContext.log("Ping TCP failed: " + ex.toString());
		}
		return pingMs;
	}
	
	/**
	 * Runs a single ping with the given TTL and a 3 second wait. Output is read after the process
	 * exits, with lines joined by carriage returns; any failure returns an empty string.
	 */
	private String runPing(String target, int ttl) {

		Process process = null;
		InputStream is = null;
		InputStreamReader ir = null;
		BufferedReader br = null;

		StringBuffer sb = new StringBuffer();
		try {
			// The target is passed as a single argument
			process = java.lang.Runtime.getRuntime().exec(new String[] { "ping", "-t", Integer.toString(ttl), "-W", "3", "-c", "1", "-v", target });
			process.waitFor();

			is = process.getInputStream();
			ir = new InputStreamReader(is);
			br = new BufferedReader(ir);

			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line).append('\r');
			}
		} catch (Exception ex) {
			return "";
		} finally {
			// Each close has its own try so one failure does not skip the rest, and the process is
			// destroyed last.
			try { if (br != null) br.close(); } catch (Exception ex) {}
			try { if (ir != null) ir.close(); } catch (Exception ex) {}
			try { if (is != null) is.close(); } catch (Exception ex) {}
			if (process != null) {
				try { process.getErrorStream().close(); } catch (Exception ex) {}
				try { process.getOutputStream().close(); } catch (Exception ex) {}
				try { process.destroy(); } catch (Exception ex) {}
			}
		}
		return sb.toString();
	}
}
