/*
 * Runnable that calls refreshMap and logs any exception it throws.
 */
package com.rallerix.spotwifi.mobipcs2;

class RefreshMapRunnable implements Runnable
{
	final SpotWiFi spotWiFi;
	RefreshMapRunnable(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public void run()
	{
        try{ spotWiFi.refreshMap(); }
        catch(Exception e){ AppContext.logException(e); }
	}
}
