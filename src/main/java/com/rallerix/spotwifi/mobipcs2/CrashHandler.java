/*
 * Handles uncaught exceptions by logging each throwable under the tag "UNCAUGHT", except
 * TimeoutException, OutOfMemoryError and IllegalStateException (subclasses included), which are
 * dropped without logging.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.concurrent.TimeoutException;

class CrashHandler implements Thread.UncaughtExceptionHandler {
	final SpotWiFi owner;

	CrashHandler(SpotWiFi owner) {
		this.owner = owner;
	}

    public void uncaughtException(Thread thread, Throwable ex) {
    	if ((ex instanceof TimeoutException) || 
    		(ex instanceof OutOfMemoryError) ||
    		(ex instanceof IllegalStateException))
    		
    	{
    		//ignore some errors
    	}
    	else
    		AppContext.logError("UNCAUGHT", ex);
    }
}
