/*
 * Turns each library event into a JSON payload and hands it to the owning library for delivery to
 * the application. Each handler traces the event, gets a payload from library.buildEvent (which
 * already holds "nam" and "zul"), adds its own fields and passes it to library.queueEvent, or
 * calls library.queueCallback when the event has no fields of its own. Both queue calls put the
 * payload on the shared pending queue and start the dispatcher only while a listener is set;
 * otherwise they only log the event name. Every handler that has a body catches its exceptions and
 * logs them, so a failure never reaches the code that raised the event.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.TextUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// Define the methods that will be called by the library when it has something to tell the application
class StateCallbacks implements BxEventListener  {
	/**
	 * BxLibrary passes itself here when it registers this object as the event listener during its
	 * own construction.
	 */
	StateCallbacks(BxLibrary bx){
		library = bx;
	}
	
	/**
	 * Used only for building and queuing payloads, and those calls read the library's static
	 * listener, so which instance this is does not change where events go.
	 */
	final BxLibrary library;


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onSuspended(){
		try{
			AppContext.trace("CALLBACK: Suspended");
			
			// A payload from queueCallback holds only the name and the time.
			library.queueCallback("Suspended");
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onResumed(){
		try{
			AppContext.trace("CALLBACK: Resumed");
			
			library.queueCallback("Resumed");
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onUsageUpdated(Double dataUsedMB,
							   Double allocatedMB,
							   Integer sessionSeconds,
							   Integer peakAllowableMbps,
							   Integer peakSustainedMbps,
							   Integer peakBurstMbps
							   ){
	}
	
	
////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onDownloaded(Integer count){
		try{
			AppContext.trace("CALLBACK: Downloaded " + count.toString());
			
			JSONObject payload = library.buildEvent("Downloaded");
			if (payload != null){
				// The count is sent under "cnt" as given.
				payload.put("cnt", count);
				library.queueEvent(payload);
			}
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onFrequentsAvailable(String[] newFrequentsSsids){
		try{
			AppContext.trace("CALLBACK: Frequents available " + TextUtils.join(", ", newFrequentsSsids));

			
			// The listener is a static field reached through the instance. When it is set, the
			// frequents returned by select(false) are deleted before the event is queued. When it
			// is not set, they stay and the event is only logged.
			if (library.listener != null){
				BxLibrary.core.getFrequents().delete(BxLibrary.core.getFrequents().select(false));				
			}		
			
			JSONObject payload = library.buildEvent("FrequentsAvailable");
			if (payload != null){
				// Under "sids" the SSIDs are kept in the order of the incoming array.
				payload.put("sids", new JSONArray(Arrays.asList(newFrequentsSsids)));
				library.queueEvent(payload);
			}
		}
		catch (Exception e){
			AppContext.logException(e);	
		}
	}
	

////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onContactedServer(){
		try{
			AppContext.trace("CALLBACK: Contacted server");
			// Goes to the system log only; no event is queued for the application.
			BxLibrary.log("Contacted server");
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onStatusChanged(ConnectionState oldStatus, ConnectionState newStatus){
		try{
			// oldStatus is used only in this trace. A null status throws here, and the catch below
			// logs it without queuing anything.
			AppContext.trace("CALLBACK: Status from " + oldStatus.toString() + " to " + newStatus.toString());

			JSONObject payload = library.buildEvent("Status");
			if (payload != null){
				// Any value not listed in the switch keeps this starting value of NONE.
				ConnectionStatus status = ConnectionStatus.NONE;
				switch(newStatus){
					case NONE									: status = ConnectionStatus.NONE; break;
					case INITIALIZING							: status = ConnectionStatus.INITIALIZING; break;
					case SUSPENDED								: status = ConnectionStatus.SUSPENDED; break;
					case NOT_CONNECTED						: status = ConnectionStatus.NOT_CONNECTED; break;
					case SCANNING								: status = ConnectionStatus.SCANNING; break;
					case CONNECTING							: status = ConnectionStatus.CONNECTING; break;
					case VERIFYING							: status = ConnectionStatus.VERIFYING; break;
					case TESTING_QUALITY						: status = ConnectionStatus.TESTING_QUALITY; break;		
					case ASSOCIATION_FAILED					: status = ConnectionStatus.ASSOCIATION_FAILED; break;
					case AUTHENTICATION_FAILED				: status = ConnectionStatus.AUTHENTICATION_FAILED; break;
					case IP_ADDRESS_FAILED					: status = ConnectionStatus.IP_ADDRESS_FAILED; break;
					case LOST_CONNECTION						: status = ConnectionStatus.LOST_CONNECTION; break;
					case NOT_APPROVED							: status = ConnectionStatus.NOT_APPROVED; break;
					case NONE_APPROVED						: status = ConnectionStatus.NONE_APPROVED; break;
					case DISCONNECTED							: status = ConnectionStatus.DISCONNECTED; break;
					case ATTEMPTING_SIGN_IN					: status = ConnectionStatus.ATTEMPTING_SIGN_IN; break;
					case SIGN_IN_REQUIRED						: status = ConnectionStatus.SIGN_IN_REQUIRED; break;
					case POOR_CONNECTION						: status = ConnectionStatus.POOR_CONNECTION; break;
					// SLOW_INTERNET is reported as POOR_CONNECTION, so the application receives
					// the same code for both states.
					case SLOW_INTERNET						: status = ConnectionStatus.POOR_CONNECTION; break;
					case NO_INTERNET							: status = ConnectionStatus.NO_INTERNET; break;
					case CONNECTED								: status = ConnectionStatus.CONNECTED; break;
					default										: break;
				}
				// The ordinal is sent instead of the name, so the application decodes it by
				// declaration order. Reordering or inserting ConnectionStatus constants changes
				// every value after that point, for example CONNECTED's number.
				payload.put("sta", status.ordinal());
				library.queueEvent(payload);
			}
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}
	

////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onConnecting(){
		try{
			AppContext.trace("CALLBACK: Connecting");

			library.queueCallback("Connecting");
		}
		catch(Exception e){
			AppContext.logException(e);
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onConnected(String hotspotSSID){
		try{
			AppContext.trace("CALLBACK: Connected " + hotspotSSID);

			JSONObject payload = library.buildEvent("Connected");
			if (payload != null){
				payload.put("sid", hotspotSSID);
				library.queueEvent(payload);
			}
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onDisconnected(){
		try{
			AppContext.trace("CALLBACK: Disconnected");

			library.queueCallback("Disconnected");
		}
		catch(Exception e){
			AppContext.logException(e);
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onAttemptingSignIn(){
		try{
			AppContext.trace("CALLBACK: Attempting sign in");

			library.queueCallback("AttemptingSignIn");
		}
		catch(Exception e){
			AppContext.logException(e);
		}
	}


////////////////////////////////////////////////////////////////////////////////
	@Override	
	public void onSignInRequired(){
		try{
			AppContext.trace("CALLBACK: Sign in required");
			
			library.queueCallback("SignInRequired");
		}
		catch(Exception e){
			AppContext.logException(e);
		}
	}


	/**
	 * Queues a "RadioNeeded" event whose "ena" field holds the requested state; a null flag throws
	 * in the trace and is only logged.
	 */
	@Override
	public void onRadioNeeded(Boolean enable){
		try{
			AppContext.trace("CALLBACK: Radio needed " + enable.toString());

			JSONObject payload = library.buildEvent("RadioNeeded");
			if (payload != null){
				payload.put("ena", enable);
				library.queueEvent(payload);				
			}
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}


	@Override
	public void onHotspotInfo(Integer type, Integer alpha, String beta){
		try{
			// Only this type produces an event; any other type returns without queuing.
			if (type == 1003){
				String  url = BxLibrary.core.getSettings().getWelcomeUrl();
				// An empty welcome URL sends nothing, so the application only sees hotspot info
				// that comes with a URL to open.
				if (url.length() > 0){
					AppContext.trace("CALLBACK: HotspotInfo " + beta + " " + url);
					JSONObject payload = library.buildEvent("HotspotInfo");
					if (payload != null){
						// beta is sent under "inf" next to the stored welcome URL, not a URL
						// passed in by the caller.
						payload.put("inf", beta);
						payload.put("url", url);
						library.queueEvent(payload);
					}
				}
			}
				
		}
		catch(Exception e){
			AppContext.logException(e);			
		}
	}

////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onStatusCode(Integer code, Integer level){
	}
}
