package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Tracks telephony state and builds one CallRecord per call, from off-hook to the following idle.
 * Call state, service state, signal strength and the call records are static, so every instance
 * shares them.
 */
public class PhoneMonitor
{
	static ServiceState serviceState = null;
	static SignalStrength signalStrength = null;
	private static Long callStartTime =  (long) 0;
	private static Integer callStartOffset =  (int) 0;
	static ArrayList callRecords = new ArrayList();
	private static String phoneNumber = "";
	
	AppContext app = null;
	Handler handler = new Handler(Looper.getMainLooper());
	boolean listening = false;
	/**
	 * The first cell poll runs 60 s after a call ends. Later polls follow every pollDelay, which
	 * is 15 minutes (900,000 ms).
	 */
	private Long callPollInterval = (long) 60000;
	Long pollDelay = (long) (60000 * 15);
	private Boolean allowCalls = false;
	PhoneStateListener listener = null;
	
	private Runnable listenerStarter = new ListenerRegistrar(this);
	Runnable cellPoller = new CellPollTask(this);
	
	public PhoneMonitor(AppContext appContext)
	{
		app = appContext;
		refreshPhoneState();
	}
	public void loadPreferences()
	{
		allowCalls = app.getPreferences().getBoolean("AllowCalls", allowCalls);
		phoneNumber = app.getPreferences().getString("PhoneNumber", phoneNumber);
	}
	/**
	 * The preference is reread on every call, so a changed setting takes effect without
	 * loadPreferences. CellPollTask depends on this to stop polling.
	 */
	public Boolean getAllowCalls()
	{
		allowCalls = app.getPreferences().getBoolean("AllowCalls", allowCalls);
		return allowCalls;
	}
	/**
	 * Any failure while reading the phone type is reported as no phone.
	 */
	public Boolean isPhoneAvailable()
	{
		Boolean hasPhone = false;
		try
		{
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return hasPhone;
	}
	/**
	 * Each getter ending in 2 first makes sure the listener registration is queued, then reads
	 * TelephonyManager directly. It returns "" only when the read throws; otherwise it passes
	 * through whatever TelephonyManager returns, which can be null.
	 */
	public String getNetworkOperatorName2()
	{
		String data = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			data = telephonyManager.getNetworkOperatorName();
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return data;
	}
	public String getSimOperatorName2()
	{
		String data = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			data = telephonyManager.getSimOperatorName();
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return data;
	}
	public String getSimOperator2()
	{
		String data = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			data = telephonyManager.getSimOperator();
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return data;
	}
	public String getSimSerialNumber2()
	{
		String data = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			data = telephonyManager.getSimSerialNumber();
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return data;
	}
	
	public String getNetworkTypeName()
	{
		String name = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Codes not listed here give "".
			switch (telephonyManager.getNetworkType())
			{
				case 1: name = "GPRS"; break;
				case 2: name = "EDGE"; break;
				case 3: name = "UMTS"; break;
				case 4: name = "CDMA"; break;
				case 5: name = "EVDO_0"; break;
				case 6: name = "EVDO_A"; break;
				case 8: name = "HSDPA"; break;
				case 9: name = "HSUPA"; break;
				case 10: name = "HSPA"; break;
				case 7: name = "1xRTT"; break;
				case 11: name = "IDEN"; break;
				case 12: name = "EVDO_B"; break;
				case 13: name = "LTE"; break;
				case 14: name = "EHRPD"; break;
				case 15: name = "HSPAP"; break;
				case 0: name = "Unknown"; break;
				default: break;
			}
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return name;
	}

	public Long getNetworkSpeed()
	{
		Long speed = (long) 0;
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Codes not listed here, and 0, give 0.
			switch (telephonyManager.getNetworkType())
			{
				case 1: speed = (long) 12500; break;		// GPRS
				case 2: speed = (long) 9375; break;		// EDGE
				case 3: speed = (long) 437500; break;		// UMTS
				case 4: speed = (long) 4000; break;		// CDMA
				case 5: speed = (long) 75000; break;		// EVDO_0
				case 6: speed = (long) 125000; break;	// EVDO_A
				case 7: speed = (long) 9375; break;		// 1xRTT
				case 8: speed = (long) 875000; break;	// HSDPA
				case 9: speed = (long) 1375000; break;	// HSUPA
				case 10: speed = (long) 100000; break;	// HSPA
				case 11: speed = (long) 3125; break;		// IDEN
				case 12: speed = (long) 625000; break;	// EVDO_B
				case 13: speed = (long) 1250000; break;	// LTE
				case 14: speed = (long) 125000; break;	// EHRPD
				case 15: speed = (long) 1875000; break;	// HSPAP
				case 0: speed = (long) 0; break;		// Unknown
				default: break;
			}
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return speed;
	}
	
	public String getDeviceId2()
	{
		String data = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			data = telephonyManager.getDeviceId();
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return data;
	}
	
	public String getSubscriberId2()
	{
		String data = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			data = telephonyManager.getSubscriberId();
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return data;
	}
	
	public String getLine1Number2()
	{
		String data = "";
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			data = telephonyManager.getLine1Number();
			// When the platform gives no number, this falls back to the number saved in the
			// PhoneNumber preference.
			if (data == null || data.length() == 0)
				data = phoneNumber;
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return data;
	}
	
	public String getPhoneTypeName()
	{
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// Phone types other than these three give "".
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				return "NONE";
			else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
				return "CDMA";
			else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
				return "GSM";
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return "";
	}
	
	public String getCellId()
	{
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			// CDMA ids read as "systemId:baseStationId" and GSM ids as "operatorNumeric:cid". The
			// GSM prefix stays "0" until a ServiceState has arrived. Without a cell location the
			// result is "".
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA)
			{
				CellLocation cellLocation = telephonyManager.getCellLocation();
				if (cellLocation != null)
				{
					CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
					return Integer.toString(cdmaCellLocation.getSystemId()) + ":" + Integer.toString(cdmaCellLocation.getBaseStationId());
				}
			}
			else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
			{
				String mcc = "0";
				if (serviceState != null) mcc = serviceState.getOperatorNumeric();
				CellLocation cellLocation = telephonyManager.getCellLocation();
				if (cellLocation != null)
				{
					GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
					return mcc + ":" + Integer.toString(gsmCellLocation.getCid());
				}
			}
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return "";
	}
	
	public Integer getCdmaDbm()
	{
		refreshPhoneState();
		// This stays 0 until the listener has delivered a SignalStrength, so the first reads after
		// start return 0.
		if (signalStrength != null)
			return signalStrength.getCdmaDbm();
		return 0;
	}
	
	public String getCarrier()
	{
		return getNetworkOperatorName2();
	}
	
	public String getOperator()
	{
		return getNetworkOperatorName2();
	}
	
	public String getConnection()
	{
		return getPhoneTypeName();
	}
	
	/**
	 * TelephonyManager's network type code; 0 (unknown) when the read throws.
	 */
	public Integer getNetworkType()
	{
		Integer type = 0;
		try
		{
			refreshPhoneState();
			TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			type = telephonyManager.getNetworkType();
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
		return type;
	}
	
	/**
	 * Signal in dBm: GSM strength comes as ASU 0..31, which maps to -113..-51 dBm. 0 until the
	 * listener has delivered a SignalStrength.
	 */
	public int getRssi()
	{
		refreshPhoneState();
		if (signalStrength == null)
			return 0;
		return signalStrength.isGsm() ? -113 + 2 * signalStrength.getGsmSignalStrength() : signalStrength.getCdmaDbm();
	}

	// Android's 0..4 bars, 0 without a signal.
	public int signalLevel()
	{
		refreshPhoneState();
		return signalStrength == null ? 0 : signalStrength.getLevel();
	}

	
	/**
	 * Registration is posted to the handler rather than run inline, so it happens on the handler's
	 * thread, and data asked for now arrives only with later callbacks. Posting several times
	 * before listening turns true does no harm, because the registrar checks again.
	 */
	private void refreshPhoneState()
	{
		try
		{
			if (!listening)
				handler.postDelayed(listenerStarter, 0);
		}
		catch (Exception ex)
		{
			AppContext.logException(ex, false);
		}
	}
	
	final void onPhoneStateChanged(int state, String incomingNumber)
	{
		String text = "";
		switch (state)
	    {
			case TelephonyManager.CALL_STATE_IDLE:
				text = "Idle";
				// An idle state closes a record only after an off-hook has set callStartTime. An
				// idle after ringing alone, or a repeated idle, does nothing. While flag 524288 is
				// set, no record is made and callStartTime stays set.
				if (callStartTime > 0 && !AppContext.isFlagSet(Long.valueOf(524288L)))
				{
					// call just ended
					app.getLocationMonitor().requestUpdate(true, true);
					CallRecord call = new CallRecord(this);
					call.startTime = callStartTime;
					call.durationMs = callStartOffset;
					call.endTime = AppContext.getCurrentTime();
					Calendar cal = Calendar.getInstance();
					int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
					call.utcOffsetMinutes = offset;
					call.latitude = app.getLocationMonitor().getLatitude();
					call.longitude = app.getLocationMonitor().getLongitude();
					call.accuracy = app.getLocationMonitor().getAccuracy();
					call.cellId = app.getLocationMonitor().getCellId();
					call.signalLevel = app.getLocationMonitor().getSignalLevel();
					call.networkSpeed = app.getLocationMonitor().getNetworkSpeed();
					call.cellOperator = app.getPhoneMonitor().getNetworkOperatorName2();
					call.cellStatus = app.getPhoneMonitor().getPhoneTypeName();
					call.cellType = app.getPhoneMonitor().getNetworkTypeName();
					call.cellSignal = app.getPhoneMonitor().getCellId();
					call.cellDbm = app.getPhoneMonitor().getCdmaDbm();
					callRecords.add(call);
					// Cleared so that the next idle event does not add a second record for the
					// same call.
					callStartTime = (long) 0;
					// Keep polling the cell data after the call
					if (getAllowCalls())
						handler.postDelayed(cellPoller, callPollInterval);
					AppContext.log("Call Cell: " + call.cellOperator + " " + call.cellType + " "+ call.cellSignal + " " + call.cellDbm.toString() + " dBm");
					AppContext.log("Call Location: " + call.latitude.toString() + "," + call.longitude.toString() + " (" + call.cellId.toString() + " m)");
					AppContext.log("Call Time: " + DateFormat.format("MM/dd/yyyy kk:mm:ss", new Date(call.startTime)).toString() + " to " + DateFormat.format("MM/dd/yyyy kk:mm:ss", new Date(call.endTime)).toString() + " (" + call.durationMs.toString() + " ms)");
				}
				break;
	        case TelephonyManager.CALL_STATE_OFFHOOK:
	        	text = "Off Hook";
	        	// Off-hook marks the start of a call. Ringing alone starts nothing.
	        	callStartTime = AppContext.getCurrentTime();
	        	Calendar cal = Calendar.getInstance();
	        	callStartOffset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
	        	app.getLocationMonitor().requestUpdate(true, true);
	        	break;
	        case TelephonyManager.CALL_STATE_RINGING:
	        	text = "Ringing";
	        	break;
	    }
		AppContext.log("Phone state change: " + text);
	}
	
	/**
	 * Returns the live shared list, not a copy. CellPollTask updates its last entry and clears it.
	 */
	public ArrayList getCallRecords()
	{
		return callRecords;
	}
}
