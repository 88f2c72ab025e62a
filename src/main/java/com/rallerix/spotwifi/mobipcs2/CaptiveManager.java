package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Captive portals: after association a CaptiveCheckThread pass fetches the probe URL, tells a
 * portal from open internet, signs in automatically where allowed and then polls while
 * connected. The portal's SSID, BSSID and sign-in URL are kept for the sign-in page, and manual
 * sign-ins and scouts are reported to the server. The central object hands this object out under
 * the names its callers use (portal monitor, sign-in, sign-in tracker, probes).
 */
class CaptiveManager
{
	final AppContext app;

	// Timings of a CaptiveCheckThread pass, in ms
	Long sleepStep = 500L;
	Long shortTimeout = 5000L;
	Long mediumTimeout = 15000L;
	Long loginTimeout = 60000L;
	Long loadTimeout = 10000L;
	Long retryDelay = 2000L;
	Long verifyTimeout = 60000L;
	Long probeTimeout = 2000L;
	// How long the ping fallback keeps trying
	Long maxPageSize = 30000L;
	// How many periodic checks may be postponed in a row while the device is idle
	Long maxRedirects = 10L;

	// How long a portal left unaddressed is blocked: by SSID, by BSSID, and a BSSID whose
	// end-to-end certificate failed
	Long cacheDuration = 900000L;
	Long blacklistBssidDuration = 3600000L;
	Long blacklistSslCertDuration = 86400000L;

	// True once a probe got an answer, portal or internet
	Boolean captiveDetected = false;
	Boolean analyzed = false;
	String walledGardenUrl = "";
	CaptiveCheckThread checkThread = null;
	Long checkThreadId = 0L;

	private final NetworkDetails captive = new NetworkDetails(this);
	private String captiveUrl = "";
	private Boolean captiveChecked = false;
	private Boolean attemptedLogin = false;
	private Boolean pending = false;
	private ProbeInfo probeInfo = null;
	private final ArrayList reports = new ArrayList();

	CaptiveManager(AppContext app)
	{
		this.app = app;
	}

	/**
	 * Starts a check pass for the network just associated. A pass still running is interrupted;
	 * it leaves checkThread to the new one.
	 */
	void startCaptiveCheck()
	{
		try
		{
			resetCaptive();

			if (checkThread != null)
				checkThread.interrupt();

			CaptiveCheckThread thread = new CaptiveCheckThread(this);
			checkThread = thread;
			checkThreadId = thread.getId();
			thread.start();
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/**
	 * Probes for a portal; with login, signs in to a portal found and probes again. An attempt
	 * that leaves the portal in place is not repeated until reset or the next association.
	 */
	void checkCaptive(Boolean login)
	{
		try
		{
			captiveDetected = false;
			probe();

			if (login && hasCaptiveBssid())
			{
				pending = true;
				AppContext.log("CAP Sign in to " + captiveUrl);

				if (app.http().signIn(captiveUrl, captive.ssid, getCredential()))
					probe();

				setCaptiveAttemptedLogin(hasCaptiveBssid());
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		pending = false;
	}

	/**
	 * A redirect or a body other than the expected one is a portal, whose sign-in URL is the
	 * redirect's target, else the probe URL itself. No answer leaves captiveDetected false.
	 */
	private void probe()
	{
		walledGardenUrl = app.http().getProbeUrl();

		if (!app.http().fetch(walledGardenUrl, null, false))
			return;

		captiveDetected = true;
		Boolean open = app.http().isOpen();
		probeInfo = new ProbeInfo(this, app.location().latitude(), app.location().longitude(), open ? BxStatusCodes.SUCCESS : 0);

		if (open)
		{
			if (hasCaptiveBssid())
				AppContext.log("CAP Captive portal addressed");

			captive.bssid = "";
			setCaptiveAttemptedLogin(false);
			app.controller().onInternetReached();
		}
		else
		{
			captive.ssid = app.wifi().getSsid();
			captive.bssid = app.wifi().getBssid();
			setCaptiveUrl(app.http().location.length() > 0 ? app.http().location : walledGardenUrl);

			AppContext.log("CAP Captive portal on \"" + captive.ssid + "\" " + captive.bssid + ": " + captiveUrl);
			app.controller().setCaptive(true);
		}
	}

	/**
	 * The captive credential that the server gave the approved hotspot, as name=value pairs of
	 * the portal's form, while the approved hotspot is the one connected.
	 */
	private String getCredential()
	{
		SpotSettings conn = app.controller().getApprovedNetwork();

		if (conn == null || !app.controller().isApprovalValid() || conn.captive.length() == 0)
			return "";

		String credential = app.getDatabase().decrypt(conn.captive);
		return credential != null ? credential : "";
	}

	void clearCaptive()
	{
		captive.ssid = "";
		captive.bssid = "";
	}

	void resetCaptive()
	{
		captiveDetected = false;
		captiveChecked = false;
		attemptedLogin = false;
	}

	Boolean hasCaptiveBssid()
	{
		return captive.bssid.length() > 0;
	}

	String getCaptiveBssid()
	{
		return captive.bssid;
	}

	String getCaptiveSsid()
	{
		return captive.ssid;
	}

	/**
	 * Whether the kept portal's BSSID is among the last scan results.
	 */
	Boolean isPresent()
	{
		try
		{
			WifiManager wm = (WifiManager) app.context.getSystemService(Context.WIFI_SERVICE);

			for (ScanResult sr : wm.getScanResults())
				if (sr.BSSID != null && sr.BSSID.equalsIgnoreCase(captive.bssid))
					return true;
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return false;
	}

	Boolean isActive()
	{
		return hasCaptiveBssid();
	}

	Boolean isCaptive()
	{
		return hasCaptiveBssid();
	}

	Boolean isCheckComplete()
	{
		return captiveChecked;
	}

	void setCaptiveChecked(Boolean value)
	{
		captiveChecked = value;
	}

	void setCaptiveAttemptedLogin(Boolean value)
	{
		attemptedLogin = value;
	}

	Boolean shouldAutoSignIn()
	{
		return getAllowCaptive() && !attemptedLogin;
	}

	Boolean getAllowCaptive()
	{
		return app.getSettings().getBoolean("AllowCaptive", true);
	}

	// ---- the sign-in page

	void setCaptiveUrl(String url)
	{
		captiveUrl = url;
	}

	String getSignInUrl()
	{
		return captiveUrl;
	}

	String getPageUrl()
	{
		return getSignInUrl();
	}

	// The probe URL leads to the portal's page while the portal is in place.
	String getDefaultUrl()
	{
		return app.http().getProbeUrl();
	}

	/**
	 * The saved form fields have changed: a new pass signs in with them.
	 */
	void reset()
	{
		startCaptiveCheck();
	}

	Boolean isPending()
	{
		return pending;
	}

	// ---- notifications: "SignInPrompt" is the preferences screen's sign-in notification choice

	Boolean getAllowCaptiveNotification()
	{
		return app.getSettings().getBoolean("SignInPrompt", true);
	}

	Boolean isNotify()
	{
		return getAllowCaptiveNotification();
	}

	void setNotify(Boolean value)
	{
		app.getSettings().setSignInPrompt(value);
	}

	void showCaptiveInfoNotification()
	{
		app.notifications().show(1031, captive.ssid, NotificationService.TYPE_CALL);
	}

	void hideCaptiveNotification()
	{
		app.notifications().cancel(1031);
	}

	// ---- reports, sent by the periodic task

	void reportCaptive(String type, String text)
	{
		report(type, "", "", "", "", text);
	}

	/**
	 * Keeps a report until sendCaptives; empty SSID, BSSID and URL are those of the current
	 * connection and portal.
	 */
	void report(String type, String ssid, String bssid, String url, String form, String log)
	{
		try
		{
			JSONObject jo = new JSONObject();
			jo.put("typ", type);
			jo.put("sid", ssid.length() > 0 ? ssid : app.wifi().getSsid());
			jo.put("bid", bssid.length() > 0 ? bssid : app.wifi().getBssid());
			jo.put("url", url.length() > 0 ? url : captiveUrl);
			jo.put("frm", form);
			jo.put("log", log);
			jo.put("tim", AppContext.now());

			synchronized (reports)
			{
				reports.add(jo);
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	void sendCaptives()
	{
		try
		{
			ArrayList sent = null;

			synchronized (reports)
			{
				sent = new ArrayList(reports);
			}

			if (sent.size() > 0 && app.getServer().parseMessageId(app.getServer().send("Captives", new JSONObject().put("cps", new JSONArray(sent)))) == 1000L)
			{
				synchronized (reports)
				{
					reports.removeAll(sent);
				}
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	// ---- probe results for the status view

	ProbeInfo getProbeInfo()
	{
		return probeInfo;
	}

	/**
	 * The stored hotspot of the provider's profile, with the result of the last probe; null
	 * when no hotspot has that serial.
	 */
	ProbeInfo lookup(ServiceProvider provider)
	{
		SpotSettings ss = app.getDatabase().getHotspots().get(provider.hotspotSerial);

		if (ss == null)
			return null;

		return new ProbeInfo(this, ss.latitude, ss.longitude, probeInfo != null ? probeInfo.result : 0);
	}
}
