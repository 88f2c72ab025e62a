package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

/**
 * Started once from the BxLibrary constructor. It waits briefly for location coordinates, then
 * sends a single tracking call.
 */
class FirstContactTask extends AsyncTask<Void, String, Void> { 
    final BxLibrary library;

    FirstContactTask(BxLibrary bx){
    	super();
    	library = bx;
    }
    	
	@Override
	protected Void doInBackground(Void... v) {
		AppContext.beginThread("FirstContact");
        try{
        	// Wait up to a minute for the library to have some location info to send to the server
        	Long startWait = AppContext.getZuluTime();
        	// Polls every 2000 ms for up to 60000 of zulu time, about 30 polls. An interrupt or
        	// error ends the wait early, and tracking is still sent.
        	while ((startWait > AppContext.getZuluTime() - 60000L) && BxLibrary.core.getLocation().getCoordinates().length() == 0){
        		Thread.sleep(2000);
        	}
        }
        catch(Exception e){}

        try{
            // Perform tracking call to the server
            BxLibrary.core.getServer().sendTracking();
            
            // Reached only when sendTracking returns without throwing.
            BxLibrary.core.getSettings().setKeyTime(0L, true);
        } catch (ClientException ce){
        	BxLibrary.log("Fatal error: " + ce.getMessage());
        }catch(Exception ex){
        	AppContext.logException(ex);
        }

        AppContext.endThread();
        
        return null;
	}
}
