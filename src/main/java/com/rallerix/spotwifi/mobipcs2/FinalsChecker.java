/*
 * Background task that makes one pass over all stored transactions, closing abandoned ones and
 * reporting finished ones to the server. Groups come from the transaction store, and each group's
 * list is walked from the last index to the first. A record at posted 0 whose group SSID is not
 * the current network is rewritten at posted 1 with a finals code chosen by session length. A
 * record at posted 1 is either logged and skipped or sent through sendFinals, and an accepted
 * reply moves it to posted 2. A trace is opened at the start and closed on every exit.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.os.AsyncTask;

class FinalsChecker extends AsyncTask<Void, Void, Void> {
	final TransactionManager owner;

	FinalsChecker(TransactionManager owner) {
		super();
		this.owner = owner;
	}

	@Override
    protected Void doInBackground(Void... params) {
		// Runs on the AsyncTask worker thread, so checkFinals must not touch views.
		return checkFinals(params);
	}
	
	protected Void checkFinals(Void... params) {
		// Each exit below calls endTrace: the early return on a refused reply, and the normal end,
		// which the outer catch falls through to.
		AppContext.startTrace("CheckFinals");

		try {
			AppContext.logInfo("Check finals");

			//enumerate groups
        	for (SpotGroup sg: TransactionManager.app.getTransactionStore().getSpotGroups().values()) {
				//enumerate transactions from last to first
        		for (Integer i = (sg.transactions.size() - 1); i >= 0; i--) {
        			// Walking from the last index down means, for a list of three, indexes 2, 1
        			// and 0 are visited in that order.
        			Transaction t = sg.transactions.get(i);
        			
        			//check for abandoned session records
        			if (t.posted == 0) {
            			//not the current network
            			if (!TransactionManager.app.getNetworkMonitor().getCurrentSsid().equalsIgnoreCase(sg.ssid)) {
            				// The SSID match ignores case; a session on the network the device is
            				// still on stays open at posted 0.
            				AppContext.logInfo("Abandoned transaction " + sg.ssid + " (" + sg.bssid + ") will be marked inactive");
            				
            				// Times are in milliseconds. With abandonMillis at 30000, a session
            				// from 1000 to 25000 (24000 ms) gets code 14, and one lasting 40000 ms
            				// gets code 19.
            				if ((t.end - t.start) <= owner.abandonMillis) {
            					//sessions too short to transact
            					TransactionManager.app.getTransactionStore().setTransaction(
                    				t.id,
                    				1,//posted
                    				sg.bssid,
                    				sg.ssid,
                    				sg.longitude,
                    				sg.latitude,
                    				t.connectTime,
                    				t.connectExtra,
                    				t.ipTime,
                    				14L//finalsCode
                    			);
            				}
            				else {
            					TransactionManager.app.getTransactionStore().setTransaction(
                    				t.id,
                    				1,//posted
                    				sg.bssid,
                    				sg.ssid,
                    				sg.longitude,
                    				sg.latitude,
                    				t.connectTime,
                    				t.connectExtra,
                    				t.ipTime,
                    				19L//finalsCode
                    			);
            				}
            			}
        			}
        			
        			//post finished transactions
        			if (t.posted == 1) {
            			String  posted_title = t.title;
            			String	posted_bssid = sg.bssid;
            			String	posted_ssid = sg.ssid;
            			Integer posted_connect = t.connect;
            			Integer posted_access = t.access;
            			Integer posted_screen = t.screen;
            			Long	posted_capacity = t.capacity;
            			Integer posted_wifiRssi = t.wifiRssi;
            			Integer posted_wifiEncoding = t.wifiEncoding;
            			Integer posted_cellRssi = t.cellRssi;
            			String  posted_cellEncoding = t.cellEncoding;
            			// Integer division truncates, so a start of 12345678 ms is sent as 12345
            			// s.
            			Long	posted_session = (t.start / 1000);//Session timestamps in seconds
            			Long	posted_finish = (t.end / 1000);//Session timestamps in seconds
            			// Sent byte and edge figures are differences between end and start
            			// counters, not running totals.
            			Long	posted_bytes = (t.bytesEnd - t.bytesStart);
            			Long	posted_upedge = (t.uploadEnd - t.uploadStart);
            			Long	posted_dnedge = (t.downloadEnd - t.downloadStart);
            			Long	posted_crUL = t.buyLimit;
            			Float	posted_crUA = t.buyPrice;
            			String	posted_crUX = t.buyTag;
            			Long	posted_crDL = t.sellLimit;
            			Float	posted_crDA = t.sellPrice;
            			String	posted_crDX = t.sellTag;
            			Long	posted_finalsCode = t.finalsCode;
            			String	posted_traceRt = t.traceRoute;
            			Double	posted_longitude = sg.longitude;
            			Double	posted_latitude = sg.latitude;
            			Long    posted_location_timestamp = sg.locationTime;
            			
            			Boolean authorized = true;
            			
            			if (authorized) {
            				//default response when nothing needs to be sent
	            			String result = "{\"msg\":{\"mid\":" + AppContext.formatNumber(1000L) + "}}";

	            			//last two digits of the finals code; some codes count as none
	            			Long code = posted_finalsCode - posted_finalsCode / 100L * 100L;
	            			// For a finals code of 214 the remainder is 14, so it counts as 0; for
	            			// 219 the remainder 19 is kept.
	            			if (code == 9L || code == 10L || code == 12L
	            					|| code == 13L || code == 14L || code == 15L) {
	            				code = 0L;
	            			}

	            			// When the group has no server id and the code reduces to 0, nothing
	            			// is sent. The default result with mid 1000 then passes the check
	            			// below, so the record still moves to posted 2.
	            			if (sg.serverId == 0L && code == 0L) {
	            				AppContext.logInfo("No update: " + posted_ssid + " " + posted_session + ", "
	            						+ AppContext.formatLogText("buy \"" + posted_crUX + "\" $"
	            						+ Float.toString(posted_crUA.floatValue()) + ", sell \"" + posted_crDX + "\" $"
	            						+ Float.toString(posted_crDA.floatValue())) + ", duration "
	            						+ AppContext.formatDuration((posted_finish - posted_session) * 1000L) + ", bytes "
	            						+ posted_bytes.toString());
	            			}
	            			else {
		            			// The first argument is the activating flag, false for finals. The
		            			// returned JSON string is checked below.
		            			result = TransactionManager.app.getServer().sendFinals(
		            				false, 
		            				posted_session,
		            				posted_bssid,
		            				posted_ssid, 
		            				posted_title,
		            				posted_connect,
		            				posted_access,
		            				posted_screen, 
		            				posted_capacity, 
		            				posted_wifiRssi,
		            				posted_wifiEncoding,
		            				posted_cellRssi,
		            				posted_cellEncoding,
		            				posted_session,
		            				posted_finish,
		            				posted_bytes,
		            				posted_upedge,
		            				posted_dnedge,
		            				posted_longitude,
		            				posted_latitude, 	            			
		            				posted_location_timestamp,
		            				posted_crUL,
		            				posted_crUA,
		            				posted_crUX,
		            				posted_crDL,
		            				posted_crDA,
		            				posted_crDX,
		            				posted_finalsCode,
		            				posted_traceRt
		            			);
	            			}
		            		
 		            		// An empty reply skips the check, so the record stays at posted 1 and
 		            		// is tried again on a later pass.
 		            		if (result.length() > 0) {
 		            			// A parse failure is swallowed and the loop goes on, leaving this
 		            			// record at posted 1.
 		            			try {
 		            				// A reply without mid defaults to 2007 and counts as refused.
 		            				// Any mid other than 1000 ends the whole pass, leaving all
 		            				// unvisited records for the next run.
 		            				if (TransactionManager.app.getServer().parseJson(result).optLong("mid", 2007L) != 1000L) {
 		            					AppContext.logInfo("Unable to send finals at this time");
 		            					AppContext.endTrace();
 		            					return null;
 		            				}
 		            				//mark the entire transaction posted (all updates and finals)
 		            				TransactionManager.app.getTransactionStore().setPosted(t.id, 2);
	    						} catch (Exception e) {
	    						}
 		            		}
 		            	}
            		}
        		}
        	}
       	}
 	    catch(Exception e) {
 	    	// Any other failure ends the pass early but still reaches endTrace below.
 	    	AppContext.logException(e);
 	    }
       	
   	    AppContext.endTrace();
   	    return null;
	}
}
