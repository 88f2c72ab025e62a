/*
 * Wraps Android's WifiManager, ConnectivityManager and system settings to report radio and link
 * state, turn Wi‑Fi on or off with blocking waits, read and filter scan results, and add, connect
 * to or remove saved network configurations. Most queries fetch WIFI_SERVICE afresh on each call
 * and catch exceptions by logging them, then return false, zero or an empty string. The static
 * fields associated and detailedState are shared by every instance. isAssociated refreshes
 * detailedState before it reads the supplicant, and getBssid, getSsid and the other connection
 * readers only answer while isAssociated is true. getNetworks turns ScanResult lists into
 * NetworkEntry objects and can store the full list as lastScan, which getCurrentChannel and
 * getSecurityFor search before they read a fresh scan. Enterprise credentials travel as one
 * pipe-delimited string, built by buildNetworkKey and split again by configureEap and the key
 * getters.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.provider.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Keeps one AppContext for preferences, location, the network filter and settings. The scan list,
 * MAC cache and BSSID mark belong to each instance, while association, detailed state and the last
 * scan timestamp are static.
 */
public class WifiHelper
{
    private AppContext app = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Separator for the credential string fields. Each split escapes it with a backslash because
     * String.split takes a regex, and a bare pipe there is an empty alternation that would split
     * between every character.
     */
    private static final String KEY_DELIM = "|";
    /**
     * Set from outside through setLastTimestamp. isScanPending treats any scanStartTime later than
     * this value as a scan still waiting, so the value has to be on the same clock as
     * AppContext.currentTime.
     */
    private static Long lastTimestamp = 0L;
    public static void setLastTimestamp(Long value) { lastTimestamp = value; }
    public static Long getLastTimestamp() { return lastTimestamp; }
    /**
     * The last answer from isAssociated. It becomes the answer when the platform call throws, and
     * updateDetailedState reads it to decide whether to query the supplicant.
     */
    private static Boolean associated = false;
    private static Long lastCheckTime = 0L;
    private static Long checkIntervalMs = 1000L;
    /**
     * When true, getBssid appends "X" to the BSSID it reports. getBssid clears it whenever
     * isAssociated says no.
     */
    private Boolean bssidMarked = false;
    private Long lastUpdateTime = 0L;
    /**
     * Stamped by startWifiScan and compared by isScanPending against lastTimestamp and the
     * timeout.
     */
    private Long scanStartTime = 0L;
    /**
     * The full list of entries, unfiltered by strength or network filter, from the last
     * getNetworks call that had setLastScan true. It starts empty, so channel and security lookups
     * fall straight through to a fresh read.
     */
    private ArrayList lastScan = new ArrayList();
    /**
     * A DetailedState name stored as a string. updateDetailedState only writes AUTHENTICATING,
     * OBTAINING_IPADDR or CONNECTED into it, and only resetDetailedState puts it back to IDLE.
     */
    private static String detailedState = NetworkInfo.DetailedState.IDLE.toString();

    public WifiHelper(AppContext app)
    {
        this.app = app;
    }

    public ArrayList getLastScan() { return lastScan; }

    private Long enableTimeoutMs = 10000L;    // Max timeout for enabling wifi radio
    private Long disableTimeoutMs = 10000L;    // Max timeout for disabling wifi radio
    /**
     * Makes ensureMacLoaded read preferences only on its first call for each instance. After that,
     * setMacAddress keeps the field current.
     */
    private Boolean needsMacLoad = true;
    private String macAddress = "";
    public void ensureMacLoaded()
    {
        if (needsMacLoad)
        {
            loadMacAddress();
            needsMacLoad = false;
        }
    }
    public void loadMacAddress()
    {
        // The current field is the default, so a missing preference key leaves the cached value
        // unchanged.
        macAddress = app.getPreferences().getString("MacAddress", macAddress);
    }
    /**
     * templ is the regex and the second argument is the text being tested. matches() needs the
     * whole text to match, not only a part of it. The regex is compiled on every call, and an
     * invalid templ throws PatternSyntaxException to the caller.
     */
    public Boolean matchesPattern(String templ, String pattern)
    {
    	return Pattern.compile(templ).matcher(pattern).matches();
    }
    public void setMacAddress(String value)
    {
        // Null becomes empty so that the length check in getMacAddress2 cannot throw. The value is
        // committed to preferences straight away.
        if (value == null) value = "";
        macAddress = value;
        app.getPreferencesEditor().putString("MacAddress", macAddress);
        app.commitPreferences();
    }
    /**
     * Returns the cached or stored MAC first. Only when that is empty does it ask WifiManager for
     * the adapter address and persist it through setMacAddress, so later calls and later instances
     * reuse it. On an exception the field stays as it was, which is empty here.
     */
    public String getMacAddress2()
    {
        String result = "";
        ensureMacLoaded();
        result = macAddress;
        if (result.length() == 0)
        {
            try
            {
                WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
                result = wifiManager.getConnectionInfo().getMacAddress();
        		setMacAddress(result);
            }
            catch (Exception e)
            {
                AppContext.logException(e, false);
            }
    	}
        return macAddress;
    }
    /**
     * Maps a centre frequency in MHz to a channel number. For example, 2437 gives (2437-2412)/5+1
     * = 6, 5180 gives (5180-5035)/5+7 = 36, and 4920 gives 1+183 = 184. A frequency outside all
     * three ranges is returned unchanged, so 5900 comes back as 5900.
     */
    public Integer frequencyToChannel(int frequency)
    {	
        if (frequency >= 2412 && frequency <= 2484)
        {
            // 2484 is handled on its own because the formula would give 15 for it.
            if (frequency == 2484) return 14;
            return (frequency - 2412) / 5 + 1;
        }
        else if (frequency >= 4915 && frequency <= 4980)
        {
            return (frequency - 4915) / 5 + 183;
        }
        else if (frequency >= 5035 && frequency <= 5825)
        {
            return (frequency - 5035) / 5 + 7;
        }
        return frequency;
    }
    /**
     * Returns 24 for the 2412–2484 range and 50 for both 5 GHz ranges. Like frequencyToChannel, it
     * returns the frequency itself when the value is outside every range.
     */
    public Integer frequencyToWidth(int frequency)
    {	
        if (frequency >= 2412 && frequency <= 2484)
        {
            return 24;
        }
        else if (frequency >= 4915 && frequency <= 4980)
        {
            return 50;
        }
        else if (frequency >= 5035 && frequency <= 5825)
        {
            return 50;
        }
        return frequency;
    }
    public Boolean isWifiEnabled()
    {
        WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) return false;
        return wifiManager.isWifiEnabled();
    }
    /**
     * True only when the supplicant state is DORMANT. A null manager, null connection info, a null
     * state or an exception all give false.
     */
    public Boolean isSupplicantDormant()
    {
    	Boolean result = false;
        try
        {
            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return false;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null)
            {
                if (wifiInfo.getSupplicantState() != null)
                {
                    if (wifiInfo.getSupplicantState() == SupplicantState.DORMANT)
                    {
                        result = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
        	AppContext.logException(e, false);
        }
    	return result;
    }
    /**
     * Unlike isSupplicantDormant, this also requires the radio to be enabled before a SCANNING
     * state counts.
     */
    public Boolean isSupplicantScanning()
    {
    	Boolean result = false;
        try
        {
            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null) return false;
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiManager.isWifiEnabled() && wifiInfo != null)
            {
                if (wifiInfo.getSupplicantState() != null)
                {
                    if (wifiInfo.getSupplicantState() == SupplicantState.SCANNING)
                    {
                        result = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
        	AppContext.logException(e, false);
        }
    	return result;
    }
    /**
     * True in the gap where the supplicant has associated or completed but the Wi‑Fi NetworkInfo
     * does not yet report connected.
     */
    public Boolean isAssociatedNotConnected()
    {
    	return (isAssociated() && !isWifiConnected());
    }
    /**
     * Advances detailedState first, then returns true only when the radio is on, BSSID and SSID
     * are non-null, the BSSID is non-empty, and the supplicant is ASSOCIATED or COMPLETED. The
     * answer is saved in the static associated field. updateDetailedState reads that field before
     * this call overwrites it, so it works from the previous answer.
     */
    public Boolean isAssociated()
    {
    	Boolean result = false;
    	updateDetailedState();
        try
        {
            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null && wifiManager.isWifiEnabled())
            {
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            if (wifiInfo != null)
	            {
	                if (wifiInfo.getSupplicantState() != null && wifiInfo.getBSSID() != null && wifiInfo.getSSID() != null)
	                {
	                	// Computed only for the log line in the empty-BSSID branch.
	                	NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
	                    if (wifiInfo.getBSSID().length() > 0)
	                    {
		                    if (wifiInfo.getSupplicantState() == SupplicantState.ASSOCIATED || wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
		                    {
		                        result = true;
		                    }
	                    }
	                    else
	                    {
	                    	AppContext.log("Checking association, BSSID: \"" + wifiInfo.getBSSID() + "\", SSID: \"" + wifiInfo.getSSID() + "\", wifi supplicant state: " + wifiInfo.getSupplicantState().toString() + ", wifi state: " + state.toString());
	                    }
	                }
	            }
            }
        }
        catch (Exception e)
        {
        	AppContext.logException(e, false);
            // Falls back to the last known answer, so one failing platform call does not flip
            // every reader to "not associated".
            result = associated;
        }
        lastCheckTime = AppContext.currentTime();
        associated = result;
    	return associated;
    }
    /**
     * Reads the TYPE_WIFI NetworkInfo from ConnectivityManager. A null info or any exception gives
     * false, and the exception is logged through logError rather than logException.
     */
    public Boolean isWifiConnected()
    {
    	Boolean result = false;
        try
        {
            ConnectivityManager connManager = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi != null)
            {
	            if (wifi.isConnected())
	            {
	                result = true;
	            }
            }
        }
        catch (Exception e)
        {
        	AppContext.logError(e);
        }
    	return result;
    }
    public void resetDetailedState()
    {
    	detailedState = NetworkInfo.DetailedState.IDLE.toString();
    }
    /**
     * Once detailedState is CONNECTED it returns at once, without querying anything, until
     * resetDetailedState runs. Otherwise a live Wi‑Fi connection sets CONNECTED. When not
     * connected but previously associated, the supplicant state is mapped to a DetailedState and
     * kept only if it is AUTHENTICATING, OBTAINING_IPADDR or CONNECTED. For example, from
     * AUTHENTICATING a mapping to OBTAINING_IPADDR is stored, while a later mapping to
     * DISCONNECTED leaves OBTAINING_IPADDR in place.
     */
    public void updateDetailedState()
    {
    	try
    	{
    		if (!detailedState.equals(NetworkInfo.DetailedState.CONNECTED.toString()))
    		{
	    		if (isWifiConnected())
	    		{
	    			if (!detailedState.equals(NetworkInfo.DetailedState.CONNECTED.toString()))
	    			{
		    			detailedState = NetworkInfo.DetailedState.CONNECTED.toString();
	    			}
	    		}
	    		else if (associated)
	    		{
			    	WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
			    	if (wifiManager != null)
			    	{
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						if (wifiInfo != null)
						{
							if (wifiInfo.getSupplicantState() != null)
							{
								String state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState()).toString();
								if (state.equals(NetworkInfo.DetailedState.AUTHENTICATING.toString()) || state.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.toString()) || state.equals(NetworkInfo.DetailedState.CONNECTED.toString()))
								{
					    			if (!detailedState.equals(state))
					    			{
						    			detailedState = state;
					    			}
								}
							}
						}
			    	}
	    		}
    		}
    	}
        catch (Exception e)
        {
        	AppContext.logException(e, false);
        }
    }
    /**
     * Reads only the cached string. Call isAssociated or updateDetailedState first to get a
     * current answer.
     */
    public Boolean isAuthenticating()
    {
    	return detailedState.equals(NetworkInfo.DetailedState.AUTHENTICATING.toString());
    }
    public Boolean isObtainingIp()
    {
    	return detailedState.equals(NetworkInfo.DetailedState.OBTAINING_IPADDR.toString());
    }
    /**
     * The airplane setting moved to Settings.Global at API 17, so older devices read
     * Settings.System. Any failure, such as a missing setting, is silently treated as off.
     */
    public Boolean isAirplaneModeOn()
    {
    	try
    	{
            if (Build.VERSION.SDK_INT < 17)
            {
            	if (Settings.System.getInt(AppContext.getContext().getContentResolver(), Settings.System.AIRPLANE_MODE_ON) != 0) return true;
            }
            else
            {
            	if (Settings.Global.getInt(AppContext.getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON) != 0) return true;
            }
    	}
    	catch (Exception e) {}
    	return false;
    }
    /**
     * Calls getWifiApState through reflection. It splits the returned int into its tens and units
     * digits and treats a units digit of 2 or 3 as enabled. For example, 13 gives tenis 1 and
     * units 3, so true, while 11 gives false. A missing method, a permission error or a null
     * manager all give false.
     */
    public Boolean isWifiApEnabled()
    {
        Boolean result = false;
    	try
    	{
            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("getWifiApState");
            method.setAccessible(true);
            int state = (Integer)method.invoke(wifiManager);
            int tenis = state / 10;
            int units = state - tenis * 10;

            if (units == 3 || units == 2) result = true;
    	}
    	catch (Exception e) {}
        return result;
    }
    /**
     * Returns an empty string unless associated. Otherwise it returns the platform BSSID, with "X"
     * appended while bssidMarked is set.
     */
    public String getBssid()
    {
        String result = "";
        if (isAssociated())
        {
	        try
	        {
	            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	            if (wifiManager == null) return "";
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            if (wifiInfo != null)
	            {
	                if (wifiInfo.getBSSID() != null)
	                {
	                	String x = (bssidMarked ? "X" : "");
	                	result = wifiInfo.getBSSID() + x;
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            result = "";
	        	AppContext.logException(e, false);
	        }
        }
        else
        {
        	bssidMarked = false;
        }
         return result;
    }
    /**
     * Returns the SSID without the single pair of double quotes that WifiInfo puts around text
     * SSIDs. For example, "\"Cafe\"" becomes "Cafe", while an unquoted SSID passes through
     * unchanged.
     */
    public String getSsid()
    {
        String result = "";
        if (isAssociated())
        {
	        try
	        {
	            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	            if (wifiManager == null) return "";
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            if (wifiInfo != null)
	            {
	                if (wifiInfo.getSSID() != null)
	                {
	                	result = wifiInfo.getSSID();
	                	// The length check keeps a one-character value consisting of a single
	                	// quote from being treated as both the opening and the closing quote.
	                	if (result.length() >= 2 && result.substring(0, 1).equals("\"") && result.substring(result.length() - 1, result.length()).equals("\""))
	                	{
	                		result = result.substring(1, result.length() - 1);
	                	}
	                }
	            }
	        }
	        catch (Exception e)
	        {
	            result = "";
	        	AppContext.logException(e, false);
	        }
        }
        return result;
    }
    /**
     * Returns 0 when not associated or when the read fails. Callers read 0 as "no value".
     */
    public Integer getRssi()
    {
        Integer result = 0;
        if (isAssociated())
        {
	        try
	        {
	            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	            if (wifiManager == null) return 0;
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            if (wifiInfo != null)
	            {
	                result = wifiInfo.getRssi();
	            }
	        }
	        catch (Exception e)
	        {
	            result = 0;
	        	AppContext.logException(e, false);
	        }
        }
        return result;
    }
    public Integer getLinkSpeed()
    {
        Integer result = 0;
        if (isAssociated())
        {
	        try
	        {
	            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	            if (wifiManager == null) return 0;
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            if (wifiInfo != null)
	            {
	                result = wifiInfo.getLinkSpeed();
	            }
	        }
	        catch (Exception e)
	        {
	            result = 0;
	        	AppContext.logException(e, false);
	        }
        }
        return result;
    }
    public String getIpAddress()
    {
        String result = "";
        if (isAssociated())
        {
	        try
	        {
	            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	            if (wifiManager == null) return "";
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            if (wifiInfo != null)
	            {
	                int ip = wifiInfo.getIpAddress();
	                result = (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
	            }
	        }
	        catch (Exception e)
	        {
	            result = "";
	        	AppContext.logException(e, false);
	        }
        }
        return result;
    }
    /**
     * Unlike getMacAddress2, nothing is cached or stored, and the value is only read while
     * associated.
     */
    public String getWifiMacAddress()
    {
        String result = "";
        if (isAssociated())
        {
	        try
	        {
	            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	            if (wifiManager == null) return "";
	            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	            if (wifiInfo != null)
	            {
	                result = wifiInfo.getMacAddress();
	            }
	        }
	        catch (Exception e)
	        {
	            result = "";
	        	AppContext.logException(e, false);
	        }
        }
        return result;
    }
    /**
     * Needs both a BSSID and an SSID. It matches them case-insensitively, first against lastScan
     * and then against a fresh getAllNetworks list. It returns 0 when not associated or when
     * nothing matches.
     */
    public Integer getCurrentChannel()
    {
    	Integer result = 0;
    	String bssid = getBssid();
    	String ssid = getSsid();
    	if (bssid.length() > 0 && ssid.length() > 0)
    	{
    		// Look in the last scan first
    		ArrayList scan = getLastScan();
    		if (scan != null)
    		{
		    	// The unchecked cast holds because getNetworks puts only NetworkEntry objects into
		    	// lastScan.
		    	for (NetworkEntry net : (ArrayList<NetworkEntry>)scan)
		        {
		        	if (net.bssid.equalsIgnoreCase(bssid) && net.ssid.equalsIgnoreCase(ssid))
		        	{
		        		return net.channel;
		        	}
		        }
    		}
    		// Not found there, so search a fresh scan
	    	ArrayList networks = getAllNetworks();
	    	for (NetworkEntry net : (ArrayList<NetworkEntry>)networks)
	        {
	        	if (net.bssid.equalsIgnoreCase(bssid) && net.ssid.equalsIgnoreCase(ssid))
	        	{
	        		result = net.channel;
	        		break;
	        	}
	        }
    	}
    	return result;
    }
    /**
     * Passes an empty BSSID, so the first scan entry with the current SSID decides, whichever
     * access point it belongs to.
     */
    public String getCurrentSecurity()
    {
    	String ssid = getSsid();
    	return getSecurityFor("", ssid);
    }
    /**
     * An empty bssid matches any BSSID, and the first match in comparator order wins. The result
     * is "Open", "EAP", "WPA" or "WEP", or an empty string when ssid is empty or the network is
     * not in either list.
     */
    public String getSecurityFor(String bssid, String ssid)
    {
    	String result = "";
    	if (ssid.length() > 0)
    	{
    		// Look in the last scan first
    		ArrayList scan = getLastScan();
    		if (scan != null)
    		{
		    	for (NetworkEntry net : (ArrayList<NetworkEntry>)scan)
		        {
		        	if ((bssid.length() == 0 || net.bssid.equalsIgnoreCase(bssid)) && net.ssid.equalsIgnoreCase(ssid))
		        	{
		        		return net.security;
		        	}
		        }
    		}
    		// Not found there, so search a fresh scan
	    	ArrayList networks = getAllNetworks();
	    	for (NetworkEntry net : (ArrayList<NetworkEntry>)networks)
	        {
	        	if ((bssid.length() == 0 || net.bssid.equalsIgnoreCase(bssid)) && net.ssid.equalsIgnoreCase(ssid))
	        	{
	        		result = net.security;
	        		break;
	        	}
	        }
    	}
    	return result;
    }
    public Boolean ensureWifiEnabled()
    {
    	Boolean result = false;
    	result = enableWifi(false);
    	return result;
    }
    /**
     * Acts only when the radio is off. Without force, it also does nothing while airplane mode or
     * the hotspot is on. It then calls setWifiEnabled and polls every 100 ms for up to
     * enableTimeoutMs, blocking the calling thread. The return value is read fresh, so it is true
     * when the radio was already on.
     */
    public Boolean enableWifi(Boolean force)
    {
    	if (!isWifiEnabled() && (force || (!isAirplaneModeOn() && !isWifiApEnabled())))
    	{
    		Long elapsedStart = AppContext.currentTime();
    		WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	    	try
	    	{
	    		wifiManager.setWifiEnabled(true);
	    	}
	    	catch (Exception e)
	    	{
	    		// If the platform refuses the request, the method returns the current state
	    		// without waiting.
	    		return isWifiEnabled();
	    	}
			// Keeps waiting while less than enableTimeoutMs has passed. For example, with a start
			// of 1000 and a timeout of 10000, at time 10999 the test 1000 > 999 holds, and at
			// 11000 the test 1000 > 1000 fails and the loop stops.
			while (!isWifiEnabled() && elapsedStart > AppContext.currentTime() - enableTimeoutMs)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
				}
			}
			Long elapsedTime =  AppContext.currentTime() - elapsedStart;
			AppContext.log("Wifi enabled: " + Long.toString(elapsedTime) + " ms");
    	}
    	return isWifiEnabled();
    }
    /**
     * Mirrors enableWifi. It polls every 100 ms, bounded by enableTimeoutMs, and returns true when
     * the radio ends up off. setWifiEnabled is called outside any try here, so a platform
     * exception reaches the caller.
     */
    public Boolean disableWifi()
    {
    	if (isWifiEnabled())
    	{
    		Long elapsedStart = AppContext.currentTime();
    		WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
    		wifiManager.setWifiEnabled(false);
			while (isWifiEnabled() && elapsedStart > AppContext.currentTime() - enableTimeoutMs)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
				}
			}
			Long elapsedTime =  AppContext.currentTime() - elapsedStart;
			AppContext.log("Wifi disabled: " + Long.toString(elapsedTime) + " ms");
    	}
    	return !isWifiEnabled();
    }
    /**
     * scanStartTime is stamped before the request so that isScanPending reports true immediately.
     * The results are read later through getScanResults, and the boolean from startScan is
     * ignored.
     */
    public void startWifiScan()
    {
		AppContext.log("Wifi scan started");
		scanStartTime = AppContext.currentTime();
		WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();
    }
    /**
     * Drops the current association but leaves the saved configuration in place.
     */
    public void disconnectWifi()
    {
		WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
		wifiManager.disconnect();
    }
    /**
     * enableNetwork with disableOthers true, followed by reconnect. True means the platform
     * accepted both requests, not that a connection has been made.
     */
    public Boolean connectToSavedNetwork(NetworkProfile network)
    {
		// Try to associate to the network
        WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
		boolean enabled = wifiManager.enableNetwork(network.networkId, true);
		AppContext.log("Network enabled: " + (enabled ? "Yes" : "No"));
		boolean reconnected = wifiManager.reconnect();
		AppContext.log("Network reconnected: " + (reconnected ? "Yes" : "No"));
		return enabled && reconnected;
    }
    /**
     * Returns true early when already associated to the same BSSID. Otherwise it detects a hidden
     * network, reads the capability string from the raw scan, removes one saved config pinned to
     * this BSSID, and builds a new config with security chosen from the capabilities. It then
     * adds, enables and reconnects. The result is false when the configured-network list is null.
     */
    public Boolean connectToNetwork(String bssid, String ssid, String psk)
    {
    	Boolean result = false;
    	if (isAssociated() && getBssid().equalsIgnoreCase(bssid))
    	{
    		AppContext.log("Network already connected to " + ssid + " when attempting to associate");
    		return true;
    	}
        WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
        Boolean isHidden = false;
    	// getAllNetworks also replaces lastScan, and it returns only entries that the network
    	// filter did not match, so hidden detection looks at those entries alone.
    	ArrayList visible = getAllNetworks();
    	if (visible != null)
    	{
	    	for (NetworkEntry net : (ArrayList<NetworkEntry>)visible)
	        {
	        	if (net.bssid.equalsIgnoreCase(bssid) && net.ssid.length() == 0)
	        	{
	        		AppContext.log("Network is hidden");
	        		isHidden = true;
	        		break;
	        	}
	        }
    	}
        String caps = "";
    	List<ScanResult> nets = wifiManager.getScanResults();
		if (nets != null)
    	{
	        for (ScanResult net : nets)
	        {
	        	// A BSSID match always counts. An SSID match counts only when no bssid was given.
	        	// If no entry matches, caps stays empty and an open config is built.
	        	if (net.BSSID.equalsIgnoreCase(bssid) || (bssid.length() == 0 && net.SSID.equalsIgnoreCase(ssid)))
	        	{
	        		caps = net.capabilities;
	        		break;
	        	}
	        }
    	}
		AppContext.log("Capabilities for " + ssid + ": " + caps);
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		if (configs != null)
		{
			for (WifiConfiguration config : configs)
			{
				// Removes at most one existing config, the first with the same BSSID, before the
				// new one is added. Configs without a BSSID are never removed here.
				if (config.BSSID != null && config.BSSID.equalsIgnoreCase(bssid))
				{
					AppContext.getContext().getMainLooper().getThread();
					Thread.yield();
					wifiManager.removeNetwork(config.networkId);
					break;
				}
			}
    		WifiConfiguration wifiConfig = new WifiConfiguration();
			wifiConfig.hiddenSSID = isHidden;
    		wifiConfig.BSSID = bssid;
	    	// WifiConfiguration expects a text SSID wrapped in double quotes.
	    	wifiConfig.SSID = "\"" + ssid + "\"";
	    	wifiConfig.status = WifiConfiguration.Status.ENABLED;
	    	// Capability strings such as "[WPA2-EAP-CCMP]" also contain "[WPA", so EAP has to be
	    	// tested before PSK and WPA.
	    	if (caps.contains("EAP"))
	    	{
	    		configureEap(wifiConfig, bssid, ssid, psk, caps);
	    	}
	    	else if (caps.contains("PSK") || caps.contains("[WPA"))
	    	{
	    		configurePsk(wifiConfig, bssid, ssid, psk, caps);
	        }
	    	else if (caps.contains("WEP"))
	    	{
	    		configureWep(wifiConfig, bssid, ssid, psk, caps);
	    	}
	    	else
	    	{
	    		wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	    	}
	    	// If addNetwork fails, the returned id is unusable, enableNetwork reports false, and
	    	// the method returns false.
	    	int addNet = wifiManager.addNetwork(wifiConfig);
			AppContext.log("Network added: " + Integer.toString(addNet));
			boolean enabled = wifiManager.enableNetwork(addNet, true);
			AppContext.log("Network enabled: " + (enabled ? "Yes" : "No"));
			boolean reconnected = wifiManager.reconnect();
			AppContext.log("Network reconnected: " + (reconnected ? "Yes" : "No"));
			return enabled && reconnected;
		}
    	return result;
    }
	/**
	 * Stores the passphrase quoted, as WifiConfiguration expects for text. The bssid, ssid and
	 * caps arguments are not read.
	 */
	public void configurePsk(WifiConfiguration wifiConfig, String bssid, String ssid, String psk, String caps)
	{
    	wifiConfig.preSharedKey = "\"" + psk + "\"";
	}
	/**
	 * A key made only of hex digits is stored raw, and any other key is quoted as text. For
	 * example, "A1B2C3D4E5" stays unquoted and "secret" becomes "\"secret\"". Slot 0 is used for
	 * transmit, with open key management and the WEP104 group cipher.
	 */
	public void configureWep(WifiConfiguration wifiConfig, String bssid, String ssid, String rawKey, String caps)
	{
		wifiConfig.wepKeys[0] = "\"" + rawKey + "\"";
	    if (rawKey.matches("[0-9A-Fa-f]+"))
		{
	    	wifiConfig.wepKeys[0] = "" + rawKey;
		}
	    wifiConfig.wepTxKeyIndex = 0;
	    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
	    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
	}
	/**
	 * Expects user|password|eap, optionally followed by |phase2 and |anonymous identity. With
	 * fewer than three fields it only logs and leaves the config untouched. Otherwise it resets
	 * key management, ciphers and protocols for WPA or WPA2 enterprise, then fills the enterprise
	 * fields through reflection below API 18 and through WifiEnterpriseConfig from API 18.
	 */
	public void configureEap(WifiConfiguration wifiConfig, String bssid, String ssid, String key, String caps)
	{
	    // split drops trailing empty strings, so "u|p|PEAP||" yields three elements and phase2 and
	    // anonym stay empty. A leading empty username is kept as "".
	    String elems[] = key.split("\\|");
		if (elems.length >= 3)
		{
		    String user = elems[0];
		    String pass = elems[1];
		    String eap = elems[2];						//e.g. PEAP
		    String phase2 = "";
		    if (elems.length >= 4) phase2 = elems[3];	//e.g. MSCHAPV2
		    String anonym = "";
		    if (elems.length >= 5) anonym = elems[4];
		    wifiConfig.allowedKeyManagement.clear();
		    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		    wifiConfig.allowedGroupCiphers.clear();
		    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		    wifiConfig.allowedPairwiseCiphers.clear();
		    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		    wifiConfig.allowedProtocols.clear();
		    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
			// WifiEnterpriseConfig is only available from API 18.
			if (Build.VERSION.SDK_INT < 18)
			{
				// Before API 18 the enterprise fields can only be set through reflection
			    AppContext.log("EAP reflection");
			    try
			    {
			        // The nested EnterpriseField class is located by its binary name among
			        // WifiConfiguration's public member classes.
			        Class[] wcClasses = WifiConfiguration.class.getClasses();
			        // Find the EnterpriseField class
			        Class entClass = null;
			        for (Class wcClass : wcClasses)
			        {
			            String clsName = wcClass.getName();
			            if (clsName.equals("android.net.wifi.WifiConfiguration$EnterpriseField"))
			            {
			                entClass = wcClass;
			                break;
			            }
			        }
					if (entClass == null)
					{
					    AppContext.log("Unable to get EAP class");
					}
					else
					{
					    // Find the enterprise fields
					    Field eapField = null;
					    Field phase2Field = null;
					    Field identityField = null;
					    Field passwordField = null;
					    Field anonAField = null;
					    Field caField = null;
					    // Enterprise fields are found by name. client_cert and private_key are
					    // recognised but never set.
					    Field[] fields = WifiConfiguration.class.getFields();
					    for (Field curField : fields)
					    {
					        String fName = curField.getName();
					        if (fName.equals("anonymous_identity"))
					        {
					            anonAField = curField;
					        }
					        else if (fName.equals("ca_cert"))
					        {
					            caField = curField;
					        }
					        else if (fName.equals("client_cert"))
					        {
					        }
					        else if (fName.equals("eap"))
					        {
					            eapField = curField;
					        }
					        else if (fName.equals("identity"))
					        {
					            identityField = curField;
					        }
					        else if (fName.equals("password"))
					        {
					            passwordField = curField;
					        }
					        else if (fName.equals("phase2"))
					        {
					            phase2Field = curField;
					        }
					        else if (fName.equals("private_key"))
					        {
					        }
					    }
					    // Find the setter of an enterprise field
					    Method typeMethod = null;
					    // The first public method named setValue is used for every field.
					    Method[] methods = entClass.getMethods();
					    for (Method method : methods)
					    {
					        if (method.getName().trim().equals("setValue"))
					        {
					            typeMethod = method;
					            break;
					        }
					    }
					    // Set the enterprise values
					    typeMethod.invoke(eapField.get(wifiConfig), eap);
					    typeMethod.invoke(phase2Field.get(wifiConfig), phase2);
					    typeMethod.invoke(anonAField.get(wifiConfig), anonym);
					    typeMethod.invoke(caField.get(wifiConfig), "");
					    typeMethod.invoke(identityField.get(wifiConfig), user);
					    typeMethod.invoke(passwordField.get(wifiConfig), pass);
					}
				}
			    catch (Exception e)
			    {
					AppContext.logError(e);
			    }
			}
			else
			{
				AppContext.log("EAP native");
			    WifiEnterpriseConfig enConfig = new WifiEnterpriseConfig();
			    enConfig.setIdentity(user);
			    enConfig.setAnonymousIdentity(anonym);
			    enConfig.setPassword(pass);
			    // The names are compared exactly and case-sensitively. An unrecognised name such
			    // as "peap" leaves the method unset, and the same holds for phase2.
			    if (eap.equals("PEAP"))
			    {
				    enConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
			    }
			    else if (eap.equals("TLS"))
			    {
				    enConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
			    }
			    else if (eap.equals("TTLS"))
			    {
				    enConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
			    }
			    else if (eap.equals("PWD"))
			    {
				    enConfig.setEapMethod(WifiEnterpriseConfig.Eap.PWD);
			    }
			    if (phase2.equals("PAP"))
			    {
			    	enConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
			    }
			    else if (phase2.equals("MSCHAP"))
			    {
			    	enConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
			    }
			    else if (phase2.equals("MSCHAPV2"))
			    {
			    	enConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
			    }
			    else if (phase2.equals("GTC"))
			    {
			    	enConfig.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
			    }
			    // Assigned only after every field is populated, so the config is not left holding
			    // a partial enterprise setup.
			    wifiConfig.enterpriseConfig = enConfig;
			}
		}
		else
		{
			AppContext.log("Preshared key must contain username, password, method, and phase2 (pipe-delimited; e.g. jdoe|mypwd123|PEAP|MSCHAPV2)");
		}
	}
	/**
	 * Joins the five fields with KEY_DELIM. For example, ("u","p","PEAP","MSCHAPV2","") gives
	 * "u|p|PEAP|MSCHAPV2|". A field that itself contains "|" would shift every later field when
	 * the string is split.
	 */
	public String buildNetworkKey(String username, String password, String method, String phase2, String anonym)
	{
	    String result = "";
	    result += username;
	    result += KEY_DELIM + password;
	    result += KEY_DELIM + method;
	    result += KEY_DELIM + phase2;
	    result += KEY_DELIM + anonym;
	    return result;
	}
	/**
	 * True when the split yields at least three fields. For example, "a|b" and a plain passphrase
	 * are both false, and "|p|PEAP" is true.
	 */
	public Boolean isValidKeyFormat(String key)
	{
		Boolean result = true;
	    String elems[] = key.split("\\" + KEY_DELIM);
    	if (!(elems.length >= 3)) result = false;
		return result;
	}
    /**
     * Each getter returns an empty string unless the key has at least three fields. getKeyPhase2
     * needs four.
     */
    public String getKeyUsername(String key)
    {
        String result = "";
        String elems[] = key.split("\\" + KEY_DELIM);
        if (elems.length >= 3) result = elems[0];
        return result;
    }
    public String getKeyPassword(String key)
    {
        String result = "";
        String elems[] = key.split("\\" + KEY_DELIM);
        if (elems.length >= 3) result = elems[1];
        return result;
    }
    public String getKeyMethod(String key)
    {
        String result = "";
        String elems[] = key.split("\\" + KEY_DELIM);
        if (elems.length >= 3) result = elems[2];
        return result;
    }
    public String getKeyPhase2(String key)
    {
        String result = "";
        String elems[] = key.split("\\" + KEY_DELIM);
        if (elems.length >= 4) result = elems[3];
        return result;
    }
    /**
     * Passes setLastScan as true and -1000 as the minimum level.
     */
    public ArrayList getAllNetworks()
    {
    	return getNetworks(true, -1000);
    }
    public ArrayList getNetworks(Boolean setLastScan)
    {
        return getNetworks(setLastScan, -1000);
    }
    /**
     * Reads the platform's scan results and returns the entries at or above minSignalLevel that
     * the network filter did not match. Every entry goes into lastScan when setLastScan is true.
     * With setLastScan false the filter is never consulted, so matched is always false and only
     * strength excludes entries.
     */
    public ArrayList getNetworks(Boolean setLastScan, Integer minSignalLevel)
    {
        ArrayList result = new ArrayList();
        ArrayList all = new ArrayList();
        WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
		List nets = wifiManager.getScanResults();
		if (nets != null)
    	{
			// Sorts the list that the platform returned in place, so both passes and lastScan
			// follow SignalLevelComparator's order.
			Collections.sort(nets, new SignalLevelComparator(this));
	        Double lat = app.getLocation().getLatitude();
	        Double lon = app.getLocation().getLongitude();
	        // Holds the matched SSIDs in lower case, each wrapped in brackets. The brackets stop
	        // "cafe" from being found inside "[cafe2]". Once one BSSID of an SSID matches, every
	        // BSSID with that SSID counts as matched.
	        String uniq = "";
	        // Collect the SSIDs that match the filter at the current location
	        for (ScanResult net : (List<ScanResult>)nets)
	        {
	        	if (!uniq.contains("[" + net.SSID.toLowerCase() + "]") && (setLastScan ? app.getNetworkFilter().matches(net.BSSID, net.SSID, lat, lon) : false))
	        	{
	        		uniq += "[" + net.SSID.toLowerCase() + "]";
	        	}
	        }
	        for (ScanResult net : (List<ScanResult>)nets)
	        {
	        	// The comparison is inclusive, so a level equal to minSignalLevel passes.
	        	Boolean strong = net.level >= minSignalLevel;
	        	Boolean matched = uniq.contains("[" + net.SSID.toLowerCase() + "]");
	        	String security = "Open";
	        	// Uses the same order of tests as connectToNetwork, so a network is labelled the
	        	// same way in both places.
	        	if (net.capabilities.contains("EAP"))
		    	{
	        		security = "EAP";
		    	}
		    	else if (net.capabilities.contains("PSK") || net.capabilities.contains("[WPA"))
		    	{
	        		security = "WPA";
		        }
		    	else if (net.capabilities.contains("WEP"))
		    	{
	        		security = "WEP";
		    	}
	            Integer channel = frequencyToChannel(net.frequency);
	            Integer width = frequencyToWidth(net.frequency);
	        	NetworkEntry entry = new NetworkEntry(this);
	        	entry.bssid = net.BSSID;
	        	entry.ssid = net.SSID;
	        	entry.level = net.level;
	        	entry.rssi = net.level;
	        	entry.frequency = net.frequency;
	        	entry.security = security;
	        	entry.capabilities = net.capabilities;
	        	entry.channel = channel;
	        	entry.width = width;
	        	entry.matched = matched;
	        	all.add(entry);
	        	if (strong && !matched)
	        	{
	        		result.add(entry);
	        	}
	        }
	        // The field is given a new list. A list a caller got earlier from getLastScan is not
	        // changed.
	        if (setLastScan) lastScan = all;
    	}
    	return result;
    }
    public Boolean isNetworkInRange(ArrayList bssids, String ssId)
    {
    	return isNetworkInRangeAbove(bssids, ssId, 0);
    }    
    /**
     * Tries each given bssid in order against a fresh, unfiltered scan that does not touch
     * lastScan. An empty bssid or ssId acts as a wildcard, and the first matching entry decides. A
     * non-zero threshold fails that match when its level is at or below the threshold; for
     * example, a threshold of -70 and a level of -75 give false, and other entries are not tried.
     * An empty bssids list gives false.
     */
    public Boolean isNetworkInRangeAbove(ArrayList bssids, String ssId, Integer signalLevel)
    {
        Boolean result = false;
        ArrayList nets = app.getWifiHelper().getNetworks(false);
        for (String bssid : (ArrayList<String>)bssids)
	        {
	        	for (NetworkEntry net : (ArrayList<NetworkEntry>)nets)
		        {
		        	if ((bssid.length() == 0 || bssid.equalsIgnoreCase(net.bssid)) && (ssId.length() == 0 || ssId.equalsIgnoreCase(net.ssid)))
		        	{
		        		return ((signalLevel != 0 && net.level <= signalLevel) ? false : true);
		        	}
		        }
	        }
    	return result;
    }
    public Boolean isNetworkVisible(String bssid, String ssId)
    {
    	return isNetworkVisibleAbove(bssid, ssId, 0);
    }
    /**
     * Works like isNetworkInRangeAbove with a single bssid. A threshold of 0 accepts any level.
     */
    public Boolean isNetworkVisibleAbove(String bssid, String ssId, Integer signalLevel)
    {
        Boolean result = false;
        ArrayList nets = app.getWifiHelper().getNetworks(false);
    	for (NetworkEntry net : (ArrayList<NetworkEntry>)nets)
        {
        	if ((bssid.length() == 0 || bssid.equalsIgnoreCase(net.bssid)) && (ssId.length() == 0 || ssId.equalsIgnoreCase(net.ssid)))
        	{
        		result = ((signalLevel != 0 && net.level <= signalLevel) ? false : true);
        		break;
        	}
        }
    	return result;
    }
    public Integer calculateSignalLevel(Integer rssi, Integer numLevels)
    {
    	return WifiManager.calculateSignalLevel(rssi, numLevels);
    }
    public NetworkProfile findSavedNetwork(String bssId, String ssId)
    {
    	NetworkProfile result = null;
    	result = findNetwork(bssId, ssId, getSavedNetworks());
    	return result;
    }
    /**
     * An empty bssId, or a profile without a BSSID, matches any BSSID, but the SSID must always
     * match case-insensitively. The first match wins, and the result is null when nothing matches.
     */
    public NetworkProfile findNetwork(String bssId, String ssId, ArrayList networks)
    {
    	NetworkProfile result = null;
        for (NetworkProfile network : (ArrayList<NetworkProfile>)networks)
        {
        	if ((bssId.length() == 0 || network.bssid.length() == 0 || bssId.equalsIgnoreCase(network.bssid)) && ssId.equalsIgnoreCase(network.ssid))
        	{
        		result = network;
        		break;
        	}
        }
    	return result;
    }
    /**
     * Returns an empty list while the radio is off. The stored key is never copied. entry.key
     * becomes "*" when the config has a non-empty preSharedKey or any allowed auth algorithm, and
     * enabled is true unless the status is DISABLED.
     */
    public ArrayList getSavedNetworks()
    {
    	ArrayList result = new ArrayList();
        if (app.getWifiHelper().isWifiEnabled())
        {
	        WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	    	List<WifiConfiguration> nets = wifiManager.getConfiguredNetworks();
	    	if (nets != null)
	    	{
		        for (WifiConfiguration net : nets)
		        {
		        	NetworkProfile entry = new NetworkProfile(this);
		        	entry.bssid = (net.BSSID != null ? net.BSSID : "");
		        	entry.ssid = (net.SSID != null ? net.SSID : "");
		        	if (entry.ssid.startsWith("\""))
		        	{
		        		// Removes the first and last characters whenever the SSID begins with a
		        		// quote.
		        		entry.ssid = entry.ssid.substring(1, entry.ssid.length() - 1);
		        	}
		        	if (net.preSharedKey != null && net.preSharedKey.length() > 0)
		        	{
		        		entry.key = "*";
		        	}
		        	if (!net.allowedAuthAlgorithms.isEmpty())
		        	{
		        		entry.key = "*";
		        	}
		        	entry.enabled = (net.status != WifiConfiguration.Status.DISABLED);
		            entry.networkId = net.networkId;
		        	result.add(entry);
		        }
	    	}
        }
        return result;
    }
    /**
     * Matches saved configs on BSSID or on the quoted SSID, removes the first match and saves the
     * configuration, then logs its NONE and WPA_PSK key-management flags. It returns false when
     * the radio is off or nothing matches, and empty values for both arguments never match.
     */
    public Boolean removeSavedNetwork(String bssId, String ssId)
    {
        if (app.getWifiHelper().isWifiEnabled())
        {
        	// Saved configs store text SSIDs in quotes, so the argument is wrapped to compare with
        	// them directly.
        	if (ssId.length() > 0) ssId = "\"" + ssId + "\"";
	        WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
	    	List<WifiConfiguration> nets = wifiManager.getConfiguredNetworks();
	    	if (nets != null)
	    	{
		        for (WifiConfiguration net : nets)
		        {
	        		String bssId2 = (net.BSSID != null ? net.BSSID : "");
	        		String ssId2 = (net.SSID != null ? net.SSID : "");
		        	if ((bssId.length() > 0 && bssId2.equalsIgnoreCase(bssId)) || (ssId.length() > 0 && ssId2.equalsIgnoreCase(ssId)))
		        	{
	        			AppContext.getContext().getMainLooper().getThread();
						Thread.yield();
		    			Boolean none = net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
		    			Boolean wpaPsk = net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK);
		    			net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP);
		    			net.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X);
	
		    			wifiManager.removeNetwork(net.networkId);
	
				    	// The removeNetwork() method should be immediately saved using saveConfiguration();
				    	wifiManager.saveConfiguration();
				    	String action = "";
				    	action = action + (none ? " NONE" : "");
				    	action = action + (wpaPsk ? " WPA_PSK" : "");
				    	String idd = ssId2;
						if (bssId2.length() > 0) idd += " (" + bssId2 + ")";
				    	AppContext.log("Unconfigured: " + idd + action);
			    		return true;
		        	}
		        }
	    	}
        }
    	String idd = ssId;
		if (bssId.length() > 0) idd += " (" + bssId + ")";
    	AppContext.log("Not unconfigured: " + idd);
    	return false;
    }

    // ---- the names the engine, the screens and the services call it by

    public void enable() { enableWifi(false); }
    public Boolean enableWifi() { return enableWifi(false); }
    public void disable() { disableWifi(); }
    public Boolean isEnabled() { return isWifiEnabled(); }
    public Boolean isConnected() { return isWifiConnected(); }
    public Boolean isWifiActive() { return isWifiConnected(); }
    public Boolean isAirplaneMode() { return isAirplaneModeOn(); }
    /**
     * Reads the app setting rather than any radio state.
     */
    public Boolean isScanDisabled() { return app.getSettings().isScanDisabled(); }
    public String getCurrentSsid() { return getSsid(); }
    public String getConnectedSsid() { return getSsid(); }
    public String getCurrentBssid() { return getBssid(); }
    public String getConnectedBssid() { return getBssid(); }
    public String getSecurity() { return getCurrentSecurity(); }
    public Integer getSignalLevel(Integer rssi, Integer numLevels) { return calculateSignalLevel(rssi, numLevels); }
    public ArrayList getScanResults() { return getNetworks(false); }
    public ArrayList getScanResults(Boolean setLastScan) { return getNetworks(setLastScan); }
    public ArrayList getScanResults(Boolean setLastScan, Integer minSignalLevel) { return getNetworks(setLastScan, minSignalLevel); }
    public ArrayList<NetworkEntry> getScanResultList(Boolean setLastScan) { return getNetworks(setLastScan); }
    /**
     * Counts entries from an unfiltered fresh read at the -1000 floor, without touching lastScan.
     */
    public Boolean hasScanResults() { return getScanResults().size() > 0; }
    public Boolean isReady() { return hasScanResults(); }
    /**
     * Delegates to the frequents manager and does not query the radio.
     */
    public ArrayList getHotspots(Boolean frequentInRange) { return app.getFrequentsManager().findFrequents(frequentInRange); }
    public Boolean isAvailable(String ssId) { return isNetworkVisible("", ssId); }
    public ArrayList getConfiguredNetworks() { return getSavedNetworks(); }
    /**
     * Both aliases take ssId before bssId and swap them for findNetwork.
     */
    public NetworkProfile findConfigured(String ssId, String bssId, ArrayList networks) { return findNetwork(bssId, ssId, networks); }
    public NetworkProfile findConfiguredNetwork(String ssId, String bssId, ArrayList networks) { return findNetwork(bssId, ssId, networks); }
    public Boolean connect(NetworkProfile network) { return connectToSavedNetwork(network); }
    public Boolean removeNetwork(String bssId, String ssId) { return removeSavedNetwork(bssId, ssId); }
    public Boolean unconfigure(String bssId, String ssId) { return removeSavedNetwork(bssId, ssId); }
    public String getEapIdentity(String key) { return getKeyUsername(key); }
    public String getEapPassword(String key) { return getKeyPassword(key); }
    public String getEapMethod(String key) { return getKeyMethod(key); }
    public String getEapPhase2(String key) { return getKeyPhase2(key); }
    public String packEapSettings(String username, String password, String method, String phase2, String anonym) { return buildNetworkKey(username, password, method, phase2, anonym); }
    public String buildCredentials(String username, String password, String method, String phase2, String anonym) { return buildNetworkKey(username, password, method, phase2, anonym); }
    public String compose(String username, String password, String method, String phase2, String anonym) { return buildNetworkKey(username, password, method, phase2, anonym); }
    public Boolean isComposite(String key) { return isValidKeyFormat(key); }
    public String getIdentity(String key) { return getKeyUsername(key); }
    public String getPassword(String key) { return getKeyPassword(key); }
    /**
     * False while the hotspot is on or the radio is already off.
     */
    public Boolean canDisableWifi() { return isWifiEnabled() && !isWifiApEnabled(); }
    public Boolean isWifiLocked() { return !canDisableWifi(); }
    /**
     * Reads the app's own status object rather than the supplicant.
     */
    public Boolean isAuthenticated() { return app.getStatus().isConnected(); }
    public Boolean hasIpAddress()
    {
        String ip = getIpAddress();
        return ip.length() > 0 && !ip.equals("0.0.0.0");
    }
    public Boolean isDeviceRestricted()
    {
        UserManager userManager = (UserManager)AppContext.getContext().getSystemService(Context.USER_SERVICE);
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_CONFIG_WIFI);
    }
    /**
     * A scan asked for by startWifiScan whose results have not arrived yet; one older than the
     * enable timeout counts as lost.
     */
    public Boolean isScanPending()
    {
        // Both conditions must hold: the scan started after the last results arrived, and less
        // than enableTimeoutMs ago. For example, with lastTimestamp 5000 and scanStartTime 8000,
        // the scan is pending at time 12000, and at 18000 the test 8000 > 8000 fails.
        return scanStartTime > lastTimestamp && scanStartTime > AppContext.currentTime() - enableTimeoutMs;
    }
    public Boolean isScanning() { return isScanPending(); }
    /**
     * Between choosing a network and getting its address: the supplicant connects,
     * authenticates or waits for DHCP.
     */
    public Boolean isAssociating()
    {
        Boolean result = false;
        try
        {
            WifiManager wifiManager = (WifiManager)AppContext.getContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiManager.isWifiEnabled() && wifiInfo != null && wifiInfo.getSupplicantState() != null)
            {
                NetworkInfo.DetailedState state = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
                // Reads the live supplicant state, unlike isAuthenticating, which reads the cached
                // string. The live Wi‑Fi connection check keeps a finished connection from
                // counting. A null manager throws, is logged, and gives false.
                result = (state == NetworkInfo.DetailedState.CONNECTING || state == NetworkInfo.DetailedState.AUTHENTICATING || state == NetworkInfo.DetailedState.OBTAINING_IPADDR) && !isWifiConnected();
            }
        }
        catch (Exception e)
        {
            AppContext.logException(e, false);
        }
        return result;
    }
    public Boolean isConnecting() { return isAssociating(); }
    public Boolean isBusy() { return isAssociating(); }
    /**
     * One line for the status report: the radio, and the network when associated.
     */
    public String getStatus(Boolean detailed)
    {
        // Gives "Disabled" or "Enabled", followed by the quoted SSID, BSSID and RSSI in dBm while
        // associated, plus the IP address and link speed when detailed is true. Each getter calls
        // isAssociated again, so the parts come from separate reads.
        String result = (isWifiEnabled() ? "Enabled" : "Disabled");
        if (isAssociated())
        {
            result += ", \"" + getSsid() + "\" " + getBssid() + " " + getRssi() + "dBm";
            if (detailed) result += " " + getIpAddress() + " " + getLinkSpeed() + "Mbps";
        }
        return result;
    }

    // ---- scan tracker and network state

    public Long getLastTicks() { return lastTimestamp; }
    /**
     * Only requests a scan. The results have to be read later through the scan getters.
     */
    public void refresh() { startWifiScan(); }
    /**
     * The reset comes before the update, so a lost connection drops the state to IDLE, after which
     * updateDetailedState can move it again.
     */
    public void refreshState()
    {
        // The detailed state only moves forward until it is reset, so a lost connection resets it.
        if (!isWifiConnected()) resetDetailedState();
        updateDetailedState();
    }
    public NetworkInfo getNetworkInfo()
    {
        ConnectivityManager connManager = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when the device has no Wi‑Fi network type.
        return connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    }
    public Boolean isMetered()
    {
        ConnectivityManager connManager = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Describes the active network, which need not be Wi‑Fi.
        return connManager.isActiveNetworkMetered();
    }
    public Boolean isRoaming()
    {
        ConnectivityManager connManager = (ConnectivityManager)AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connManager.getActiveNetworkInfo();
        // False when there is no active network.
        return active != null && active.isRoaming();
    }
}
