package com.rallerix.spotwifi.mobipcs2;

import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;

/**
 * Only call state, service state and signal strength are acted on. The other events are registered
 * but ignored.
 */
class PhoneListener extends PhoneStateListener
{
	final ListenerRegistrar registrar;

	PhoneListener(ListenerRegistrar listenerRegistrar)
	{
		registrar = listenerRegistrar;
	}

	public void onCallForwardingIndicatorChanged(boolean cfi)
	{
	}

	public void onCallStateChanged(int state, String incomingNumber)
	{
		try
		{
			// Exceptions are reported here, so one bad event does not escape into the telephony
			// callback.
			registrar.monitor.onPhoneStateChanged(state, incomingNumber);
		}
		catch (Exception ex)
		{
			AppContext.reportException(ex);
		}
	}

	public void onCellLocationChanged(CellLocation location)
	{
	}

	public void onDataActivity(int direction)
	{
	}

	public void onDataConnectionStateChanged(int state)
	{
	}

	public void onMessageWaitingIndicatorChanged(boolean mwi)
	{
	}

	public void onServiceStateChanged(ServiceState serviceState)
	{
		try
		{
			// Stored in PhoneMonitor's static fields, which its getters read. These fields stay
			// null until the first callback.
			PhoneMonitor.serviceState = serviceState;
		}
	    catch (Exception ex)
	    {
	    	AppContext.reportException(ex);
	    }
	}

	public void onSignalStrengthsChanged(SignalStrength signalStrength)
	{
	    try
	    {
	    	 PhoneMonitor.signalStrength = signalStrength;
	    } 
	    catch (Exception ex)
	    {
	    	AppContext.reportException(ex);
	    }
	}
}
