package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Entry point for the app. The constructor publishes itself, the context and core in static fields
 * so callbacks, tasks and refreshDispatcher can reach them; a later instance replaces an earlier
 * one there.
 */
public class BxLibrary {
	
	////////////////////////////////////////////////////////////////////////////////
	@SneakyThrows
	public BxLibrary(Context c, String laucheyid){
		// Any failure is logged and rethrown as a plain Exception; SneakyThrows lets it escape
		// without a throws clause.
		try{
			String init = "";
			
			// Each part of the log suffix is optional; a failure only shortens the message and
			// does not abort construction.
			try{init += " for " + c.getPackageName();}catch(Exception e){}

			try{
				Long 	timeZulu = AppContext.getZuluTime();
			    init += " at " + (AppContext.formatTime(timeZulu, false));
			}catch(Exception e){}
			
			log("Library build "+ getVersion() + " instantiated" + init);

			// Store in static instance for easier access to callback code
			BxLibrary.instance	= this;
			BxLibrary.context		= c;
			// Must be set before the steps below, all of which go through core.
			BxLibrary.core		= AppContext.getInstance(context);
			
			// Initialize library

			AppContext.trace("Initialize library");
			
			core.getServer().setServerUrl("https://api.wifi-provider.example/client.php");
			
			core.getServer().setClientId(laucheyid);

			// Usage and the active flag are set only on the first run, guarded by the Initialized
			// preference; the settings after this block are applied on every construction.
			if (!core.getPreferences().getBoolean("Initialized", false)){
				core.getSettings().setUsage(Long.MAX_VALUE, 0);

				core.setActive(true);

				// Mark as initialized
				core.getPreferencesEditor().putBoolean("Initialized", true);
				core.savePreferences();
			}
			core.getAnalyzer().setInterval(300000L);
			core.getSettings().setThreshold(16);
			core.getSettings().setTimings(50L, 100000L, 3000L);
			core.getSettings().setNoSignalRange(0L, 300000L);
			
			core.getFrequents().setAutoFlush(true);

			core.getSettings().setShowNotifications(true);
			
			core.getOptions().setExperimentalHotspotDetection(true);

			core.getOptions().setCarrierCommunityLink(true);
			
			// Subscribe to have our callbacks called by the library
			AppContext.setEventListener(new StateCallbacks(this));
			
			core.getReporter().configure(true, true);
			
			// Time elapsed since the stored suspend moment, plus 30000, becomes the key time;
			// FirstContactTask sets it back to 0 once tracking succeeds.
			Long resumeDelta = AppContext.getZuluTime() - core.getSettings().getSuspendedAt();
			core.getSettings().setKeyTime(resumeDelta + 30000L, true);

			// Spawn background thread to complete the description of this instance at the server
			(new FirstContactTask(this)).execute();
			
			log("Initialization complete");			
		}
		catch (Exception e){
			AppContext.logException(e);
			log(AppContext.describeException(e));
			throw new Exception("Error initializing BxLibrary");
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	@SneakyThrows
	public void start(){
		// The service starts only when it is not already running, so repeated calls do not start a
		// second one.
		try{
			AppContext.trace("Start library");

			core.getSettings().resetSleepTime();

			core.setActive(true);
			
			if (!BxService.isServiceRunning(context)){
				AppContext.trace("Start service from Library");
				log("Service starting");
				
				BxService.startTracking(context);
			}
			else{
				log("Service already started");
			}
		}
		catch(Exception e){
			AppContext.logException(e);
			throw new Exception("Error trying to start BxLibrary");
		}
	}		

	////////////////////////////////////////////////////////////////////////////////
	@SneakyThrows
	public void setCredentials(String username, String password){
		try{
			// An empty username clears both fields and queues CredentialsCheck with res true right
			// away, without contacting the server. A null username throws and is rethrown as a
			// generic Exception. Any other username gets its result later from
			// CredentialsCheckTask.
			if (username.length() == 0) {
				// Clear credentials				
				log("Clear credentials");
				
				core.getSettings().setCredentials("", "");
				
				// Report to application that credentials have now been checked ... too bad we didn't actually check
				try{
					JSONObject payload = buildEvent("CredentialsCheck");
					if (payload != null){
						payload.put("res", true);
						queueEvent(payload);
					}
				}catch(Exception e){AppContext.logException(e);}
			}else{
				// Set credentials... then check them with the server
				log("Set credentials for " + username);
				
				core.getSettings().setCredentials(username, password);

				// Check credentials on background thread
				(new CredentialsCheckTask(this)).execute();
			}
		}catch(Exception e){AppContext.logException(e); throw new Exception("Error setting credentials");}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	public void setAutoConnect(Boolean enable){
		try{
			// Turn on/off auto-connect setting
			core.getSettings().setAutoConnect(enable);
		}catch(Exception e){AppContext.logException(e);}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	public void setEnabled(Boolean enable){
		try{
			// Turn on/off API wide setting
			core.getOptions().setEnabled(enable);
		}catch(Exception e){ AppContext.logException(e); }
	}

	////////////////////////////////////////////////////////////////////////////////
	public void setListener(StatusListener listener){
		// Events are queued only while a listener is set.
		BxLibrary.listener = listener;
	}
	

	////////////////////////////////////////////////////////////////////////////////
	JSONObject buildEvent(String eventName){
		// Returns null if the JSON cannot be built, so callers must check the result before use.
		JSONObject payload = null;
		try{
			// Create callback payload JSON object
			payload = new JSONObject();
			payload.put("nam", eventName);			
			payload.put("zul", AppContext.getZuluTime());
		}catch(Exception e){
			payload = null;
		}
		
		return payload;
	}

	////////////////////////////////////////////////////////////////////////////////
	final void queueCallback(String eventName){
		// With no listener the event is only logged and never queued, so a listener attached later
		// does not receive it.
		if (BxLibrary.listener != null){
			
			// Create callback payload JSON object
			JSONObject payload = buildEvent(eventName);
			
			if (payload != null){
				// Place callback on queue for async dispatch
				pendingCallbacks.add(payload);
				
				// Spawn dispatcher to run the callback thread
				startDispatcher();
			}
		}
		else{
			log("Callback: (" + eventName + ")");
		}
	}
	
	////////////////////////////////////////////////////////////////////////////////
	void queueEvent(JSONObject payload){
		try{
			// Any exception here, including a payload without "nam", is swallowed.
			if (BxLibrary.listener != null){
				// Place callback on queue for async dispatch
				pendingCallbacks.add(payload);
				
				// Spawn dispatcher to run the callback thread
				startDispatcher();				
			}
			else{
				log("Callback: (" + payload.getString("nam") + ")");
			}
		}catch(Exception e){}
	}

	////////////////////////////////////////////////////////////////////////////////
	private void startDispatcher(){
		// Spawn dispatcher to run the callback thread
		if ((BxLibrary.dispatcher == null) && (pendingCallbacks.size() > 0)){
			// Only one dispatcher runs at a time. Its start time is stamped so refreshDispatcher
			// can tell when it has run longer than dispatchTimeout.
			BxLibrary.lastDispatch	= AppContext.getZuluTime();
			BxLibrary.dispatcher = new CallbackThread(this);
			if (BxLibrary.dispatcher != null){
				BxLibrary.dispatcher.start();
			}
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	private void stopDispatcher(){
		// Reset the dispatcher if it is stuck
		if (BxLibrary.dispatcher != null){
			// Pending callbacks stay queued; a later refreshDispatcher call starts a fresh thread
			// for them.
			try{ BxLibrary.dispatcher.interrupt();	}catch(Exception e){}
			BxLibrary.dispatcher = null;			
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	public static void refreshDispatcher(){
		// Refresh/reset the dispatcher if it is dead or hung
		try{
			// A dispatcher older than dispatchTimeout is only stopped on this call; the restart
			// happens on the next call.
			if (BxLibrary.instance != null)
				if((dispatcher != null) && (lastDispatch < AppContext.getZuluTime() - dispatchTimeout))
					instance.stopDispatcher();
				else
					instance.startDispatcher();
		}catch(Exception e){AppContext.logException(e);}
	}

	////////////////////////////////////////////////////////////////////////////////
	static void log(String msg){
		// Write to the system log so we can see what the library is doing
		try{ Log.i("HOTSPOTLIB", msg); } catch (Exception e2){}
	}
	
	static 					AppContext 					core 					= null;
	static 					StatusListener 			listener 				= null;
	static 					CallbackThread 			dispatcher 				= null;
	static 					Long 					lastDispatch				= 0L;
	private static 			Long 					dispatchTimeout			= 30 * 1000L;
	static 					Long 					defaultTimeout			= 30 * 1000L;	 						
	/**
	 * Holds the JSON payloads waiting for the dispatcher; add appends them at the tail.
	 */
	static 					LinkedList 				pendingCallbacks			= new LinkedList();
	
	private static			Long[]					weekSamples 				= {0L, 0L, 0L, 0L, 0L, 0L, 0L};
	private static			Long[]					weekSamplesAlt			= {0L, 0L, 0L, 0L, 0L, 0L, 0L};
	private static 			Long 					sessionStart				= 0L;
	private static 			Long 					retryWait 				= 1000L * 10;
			
	private static  		BxLibrary 				instance 				= null;
	private static 			Context 				context 					= null;
	public static String getVersion(){return AppContext.getBuildVersion();}
	
	public static Boolean isInitialized(){
		Boolean result = false;
		
		try{
			// Any failure, including the lookup of core, yields false.
			if (core == null) core = AppContext.getInstance(context);
			result = core.getPreferences().getBoolean("Initialized", false);
		}
		catch(Exception e){}
		
		return result;
	}	
}
