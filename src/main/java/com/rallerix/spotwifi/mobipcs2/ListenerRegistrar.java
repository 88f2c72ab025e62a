package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Registers the single PhoneListener with TelephonyManager. It runs through PhoneMonitor's
 * handler.
 */
class ListenerRegistrar implements Runnable
{
	final PhoneMonitor monitor;

	ListenerRegistrar(PhoneMonitor phoneMonitor)
	{
		monitor = phoneMonitor;
	}

	public void run()
	{
		try
		{
			if (!monitor.listening)
			{
				if (monitor.listener == null)
				{
					// If construction fails, listener stays null, nothing is registered, and the
					// next refreshPhoneState tries again.
					try {
						monitor.listener = new PhoneListener(this);	
					} catch (Exception e) {}
				}
				if (monitor.listener != null)
				{
					TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
					telephonyManager.listen(monitor.listener, 
							PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
							| PhoneStateListener.LISTEN_CALL_STATE
							| PhoneStateListener.LISTEN_CELL_LOCATION
							| PhoneStateListener.LISTEN_DATA_ACTIVITY
							| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
							| PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR
							| PhoneStateListener.LISTEN_SERVICE_STATE
							| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS
							);
					// Set only after listen succeeds, so a registration that throws is retried
					// later.
					monitor.listening = true;
					AppContext.log("Set mobile listener");
				}
			}
		}
		catch (Exception ex)
		{
			AppContext.reportException(ex);
		}
	}
}
