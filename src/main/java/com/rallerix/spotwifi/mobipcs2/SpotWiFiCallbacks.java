/*
 * Turns core events into actions on the activity held in spotWiFi. Connection callbacks log the
 * event and ask the activity to redraw its connection UI. onDownloading and onDownloaded drive the
 * activity's startTask and stopTask runnables through its handler, and share the latitude,
 * longitude, totalSpots and totalRoutes fields with the activity. onShowNotification and
 * onCancelNotification map event ids onto notification ids: either the event's own id or the
 * shared id 1. Each callback that does work catches and logs its own exceptions, so a failure is
 * not thrown back into the core that called it.
 */
package com.rallerix.spotwifi.mobipcs2;

/**
 * Receives core events and updates the UI and notifications.
 */
class SpotWiFiCallbacks implements SpotEventListener
{
	/**
	 * The activity whose handler, download fields, connection UI and strings these callbacks read
	 * and change.
	 */
	final SpotWiFi spotWiFi;
	
	SpotWiFiCallbacks(SpotWiFi spotWiFi)
	{
		this.spotWiFi = spotWiFi;
	}

	//Suspended
	@Override
	public void onSuspended()
	{		
		try
		{
			// Suspension is only logged; nothing in the UI changes.
			AppContext.log("CALLBACK: Suspended");
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}

	//Resumed
	@Override
	public void onResumed()
	{
		try
		{
			// Resuming is only logged; no state is restored here.
			AppContext.log("CALLBACK: Resumed");									
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}		
	}

	//Contacted server
	@Override
	public void onContactedServer()
	{
		try
		{
			// Contact with the server is recorded in the log and triggers no UI update.
			AppContext.log("CALLBACK: Contacted server");						
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}

	//Connected state changed
	@Override
	public void onConnectedStateChanged(ConnectionState oldState, ConnectionState newState)
	{
		try
		{
			AppContext.log("CALLBACK: Connected state changed");
			// oldState and newState are not passed on; the connection UI is refreshed the same way
			// for every transition.
			spotWiFi.updateConnectionUi(true);
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}
	
	//Connecting
	@Override
	public void onConnecting()
	{
		try
		{	
			AppContext.log("CALLBACK: Connecting");
			
			// The three activity flags are reset to false for the new attempt before the UI
			// refresh. Keep this order if the refresh reads them.
			spotWiFi.connectAttempted = false;
			spotWiFi.captiveShown = false;
			spotWiFi.isEnabled = false;

			spotWiFi.updateConnectionUi(true);
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}	
	}
			
	//Connected
	@Override
	public void onConnected(String message)
	{		
		try
		{
			AppContext.log("CALLBACK: Connected");

			// The message argument is not used; only the connection UI is refreshed.
			spotWiFi.updateConnectionUi(true);
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}				
	}
				
	//Disconnected
	@Override
	public void onDisconnected()					
	{
		try
		{
			AppContext.log("CALLBACK: Disconnected");
			
			// Same pattern as the other connection events: log, then refresh the connection UI.
			spotWiFi.updateConnectionUi(true);
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}		
	}
				
	//Attempting sign in
	@Override
	public void onAttemptingSignIn()							
	{
		try
		{			
			AppContext.log("CALLBACK: Attempting sign in");						
			
			// The sign-in attempt gets no handling of its own beyond the log line and the shared
			// UI refresh.
			spotWiFi.updateConnectionUi(true);
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}

	//Sign in required
	@Override
	public void onSignInRequired()
	{
		try
		{
			AppContext.log("CALLBACK: Sign in required");												
			// Also refreshed through updateConnectionUi(true); no dialog or notification is raised
			// from here.
			spotWiFi.updateConnectionUi(true);
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}
	
	//Downloading list
	@Override
	public void onDownloading(Double latitude, Double longitude, Integer totalSpots, Integer phase, Integer currentRoute, Integer totalRoutes)
	{
		try
		{
			AppContext.log("CALLBACK: Downloading");												
			
			// Acts only when the reported position and spot count equal the values stored on the
			// activity; every other callback is ignored. Double.equals and Integer.equals compare
			// values, so a stored 51.5 matches a reported 51.5.
			if(spotWiFi.latitude.equals(latitude) && spotWiFi.longitude.equals(longitude) && spotWiFi.totalSpots.equals(totalSpots))
			{				
				// While routes remain, startTask is posted only for phase 1, with the UI visible
				// and the activity not busy. For example, route 2 of 5 in phase 1 stores
				// totalRoutes = 5 and posts startTask.
				if(currentRoute < totalRoutes)
				{
					if(phase == 1)
					{				
						if(AppContext.isUiVisible())
						{
							if(!spotWiFi.isBusy)
							{
								spotWiFi.totalRoutes = totalRoutes;
								// Removing any queued startTask first means this path never leaves
								// two copies pending. The zero delay queues the task on the
								// handler's thread instead of running it inline.
								spotWiFi.handler.removeCallbacks(spotWiFi.startTask);
								spotWiFi.handler.postDelayed(spotWiFi.startTask, 0);
							}
						}
					}
				}
				else
				{
					// Once currentRoute reaches totalRoutes, the count is stored negated, so route
					// 5 of 5 stores -5. startTask is then posted without the phase, visibility or
					// busy checks; the negative sign is what marks the final call in the stored
					// field.
					spotWiFi.totalRoutes = -totalRoutes;
					spotWiFi.handler.removeCallbacks(spotWiFi.startTask);
					spotWiFi.handler.postDelayed(spotWiFi.startTask, 0);
				}
				
				// Every matching callback clears the stored values, even one that posted nothing,
				// such as a phase other than 1. A later callback then only matches if it reports
				// 0.0, 0.0 and 0.
				spotWiFi.latitude = 0.0;
				spotWiFi.longitude = 0.0;
				spotWiFi.totalSpots = 0;				
			}
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}
				
	//Downloading done
	@Override
	public void onDownloaded(Integer totalSpots)
	{
		try
		{
			AppContext.log("CALLBACK: Downloaded " + totalSpots.toString());												
			// stopTask is queued with zero delay on the activity's handler; unlike startTask, no
			// earlier copy is removed first. totalSpots is used only for the log line.
			spotWiFi.handler.postDelayed(spotWiFi.stopTask, 0);						
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}	
	
	//Frequents available
	@Override
	public void onFrequentsAvailable(String[] frequents)
	{
		try
		{
			// The frequents array is not read here; only the event itself is logged.
			AppContext.log("CALLBACK: Frequents available");			
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}

	//Show notification
	@Override
	public void onShowNotification(Integer id, Integer ui, String message)
	{		
		try
		{			
			// An event is skipped with a log line when the notification service reports its id as
			// already showing. Otherwise the switch picks the texts and action for it, and an id
			// that matches no case shows nothing.
			if(!SpotWiFi.core.notifications().isShowing(id))
			{
				AppContext.log("CALLBACK: Show notification " + id.toString());

				//For TYPE_CALL the notification's own ID is used, otherwise the shared ID 1
				switch(id)
				{					
					// The fixed cases, such as this one, always use id 1, the normal ticker, the
					// shared notification_title and the NOTIFICATION action. They pass the event's
					// own string as both text arguments.
					case 1001:	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1001), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1001), "NOTIFICATION"); break;
					
					case 1002:
					{
						// The event string and the caller's message are joined with one space;
						// message X gives the event text followed by " X", in both text arguments.
						// A TYPE_CALL event uses the captive ticker under its own id 1002.
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), (ui == NotificationService.TYPE_CALL ? SpotWiFi.core.getResourceString("captive_ticker") : SpotWiFi.core.getResourceString("normal_ticker")), spotWiFi.getString(R.string.notify_event_1002) + " " + message, spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1002) + " " + message, 
								"".length() > 0 ? "android.intent.action.VIEW" : "CAPTIVE_TERMS", "");
						
						break;
					}
					
					case 1003:
					{
						// Works like 1002, but the caller's message alone is the text, with no
						// event string in front.
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), (ui == NotificationService.TYPE_CALL ? SpotWiFi.core.getResourceString("captive_ticker") : SpotWiFi.core.getResourceString("normal_ticker")), message, spotWiFi.getString(R.string.notification_title), message, 
								"".length() > 0 ? "android.intent.action.VIEW" : "CAPTIVE_TERMS", "");
						
						break;
					}
					
					// 1004 to 1006 append the message to their event string with a space, as 1002
					// does, but always under id 1 with the normal ticker.
					case 1004: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1004) + " " + message, spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1004) + " " + message, "NOTIFICATION"); break;
					case 1005: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1005) + " " + message, spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1005) + " " + message, "NOTIFICATION"); break;
					case 1006: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1006) + " " + message, spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1006) + " " + message, "NOTIFICATION"); break;
						
					case 1007:
					{
						// 1007 to 1009 each have their own ticker, title, text and action name,
						// and ignore the message argument.
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), SpotWiFi.core.getResourceString("no_internet_ticker"), spotWiFi.getString(R.string.notify_no_internet_text), spotWiFi.getString(R.string.notify_no_internet_title), spotWiFi.getString(R.string.notify_no_internet_text), "NO_INTERNET");
						
						break;
					}
					
					case 1008:
					{
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), SpotWiFi.core.getResourceString("slow_internet_ticker"), spotWiFi.getString(R.string.notify_slow_internet_text), spotWiFi.getString(R.string.notify_slow_internet_title), spotWiFi.getString(R.string.notify_slow_internet_text), "SLOW_INTERNET");
						
						break;
					}
					
					case 1009:
					{
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), SpotWiFi.core.getResourceString("poor_connection_ticker"), spotWiFi.getString(R.string.notify_poor_connection_text), spotWiFi.getString(R.string.notify_poor_connection_title), spotWiFi.getString(R.string.notify_poor_connection_text), "POOR_CONNECTION");
						
						break;
					}
					
					case 1010: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1010), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1010), "NOTIFICATION"); break;
					case 1011: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1011), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1011), "NOTIFICATION"); break;
					case 1012: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1012), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1012), "NOTIFICATION"); break;
					case 1013: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1013), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1013), "NOTIFICATION"); break;
					case 1014: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1014), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1014), "NOTIFICATION"); break;
					case 1015: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1015), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1015), "NOTIFICATION"); break;
					case 1016: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1016), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1016), "NOTIFICATION"); break;
					case 1017: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1017), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1017), "NOTIFICATION"); break;
					case 1018: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1018), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1018), "NOTIFICATION"); break;
					case 1019: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1019), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1019), "NOTIFICATION"); break;
					case 1020: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1020), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1020), "NOTIFICATION"); break;
					case 1021: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1021), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1021), "NOTIFICATION"); break;
					case 1022: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1022), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1022), "NOTIFICATION"); break;
					case 1023: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1023), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1023), "NOTIFICATION"); break;
					// 1024 shows the caller's message as it is, while 1027 below appends it to its
					// event string.
					case 1024: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), message, spotWiFi.getString(R.string.notification_title), message, "NOTIFICATION"); break;
					case 1025: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1025), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1025), "NOTIFICATION"); break;
					case 1026: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1026), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1026), "NOTIFICATION"); break;
					case 1027: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1027) + " " + message, spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1027) + " " + message, "NOTIFICATION"); break;
					case 1028: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1028), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1028), "NOTIFICATION"); break;
					case 1029: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1029), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1029), "NOTIFICATION"); break;
					case 1030: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1030), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1030), "NOTIFICATION"); break;
					
					case 1031:
					{
						// These defaults stay when the SSID is empty, because the && stops before
						// the lookup, or when the lookup finds the network. A null lookup result
						// switches them to a VIEW action that carries the network's sign-in URL as
						// data.
						String uri = "CAPTIVE_SIGNIN";
						String data = "";
						
						//Open the sign in page directly when the network is not found in the hotspot list
						if((SpotWiFi.core.network().getSsid().length() > 0) && (SpotWiFi.core.hotspots().lookup(SpotWiFi.core.network().getSsid(), SpotWiFi.core.network().getBssid(), SpotWiFi.core.location().getLatitude(), SpotWiFi.core.location().getLongitude(), 0L) == null))
						{
							uri = "android.intent.action.VIEW";
							data = SpotWiFi.core.network().getSignInUrl();
						}

						// The ticker and title come from dedicated sign-in strings, the caller's
						// message goes in the fifth argument, and uri and data carry the choice
						// made above.
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), SpotWiFi.core.getResourceString("captive_ticker"), spotWiFi.getString(R.string.notify_captive_sign_in_ticker), spotWiFi.getString(R.string.notify_captive_sign_in_title), message, uri, data);
						break;
					}
					
					case 1032: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1032), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1032), "NOTIFICATION"); break;
					case 1033: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1033), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1033), "NOTIFICATION"); break;
					case 1034: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1034), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1034), "NOTIFICATION"); break;
					case 1035: 	SpotWiFi.core.notifications().show(1, SpotWiFi.core.getResourceString("normal_ticker"), spotWiFi.getString(R.string.notify_event_1035), spotWiFi.getString(R.string.notification_title), spotWiFi.getString(R.string.notify_event_1035), "NOTIFICATION"); break;
					
					case 1036:
					{				
						// The message title string fills both the third and fourth arguments, and
						// the caller's message goes in the fifth, where other cases put their main
						// text.
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), SpotWiFi.core.getResourceString("message_ticker"), spotWiFi.getString(R.string.notify_message_title), spotWiFi.getString(R.string.notify_message_title), message, "MESSAGE");
						break;
					}
					
					case 1037:
					{				
						// 1037 ignores the message and uses only the fixed frequents strings.
						SpotWiFi.core.notifications().show((ui == NotificationService.TYPE_CALL ? id : 1), SpotWiFi.core.getResourceString("frequents_ticker"), spotWiFi.getString(R.string.notify_frequents_title), spotWiFi.getString(R.string.notify_frequents_title), spotWiFi.getString(R.string.notify_frequents_text), "FREQUENTS");
						break;
					}
				}
			}
			else
			{
				// Nothing is posted again for an id already on screen, so repeated events do not
				// re-show it.
				AppContext.log("CALLBACK: Notification already showing " + id.toString());
			}
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}
			
	//Cancel notification
	@Override
	public void onCancelNotification(Integer id, Integer ui)
	{
		try
		{
			// Id to cancel; it stays 1 for every event that onShowNotification always posts under
			// the shared id.
			Integer temp = 1;
			
			switch(id)
			{
				// These eight ids are exactly the ones onShowNotification can post under their own
				// id, so this list must change together with those cases. For example, 1031 with
				// TYPE_CALL cancels id 1031, and with any other ui it cancels id 1.
				case 1002:
				case 1003:
				case 1007:
				case 1008:
				case 1009:
				case 1031:
				case 1036:
				case 1037:
					
					temp = (ui == NotificationService.TYPE_CALL ? id : 1);
					break;
			}			
			
			// Cancelling a shared-id event, such as 1010, cancels id 1 itself, whichever event
			// last posted to it.
			if(SpotWiFi.core.notifications().isShowing(temp))
			{
				AppContext.log("CALLBACK: Cancel notification " + id.toString());			
				SpotWiFi.core.notifications().cancel(temp);
			}						
		}
		catch(Exception ex)
		{
			AppContext.logError(ex);
		}
	}

	@Override
	public void onHasNotification(Boolean sound)
	{
	}
}
