/*
 * Runnable that, while holding HotspotType.pendingLock, replays each queued TransferItem through
 * the owner's processTransfer with the final flag false. It then clears the queue by setting it to
 * null.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.util.ArrayList;

class PendingFlushTask implements Runnable
{
	final HotspotType owner;
	
	PendingFlushTask(HotspotType hotspotType)
	{
		this.owner = hotspotType;
	}
	
	@Override
	public void run()
	{
		synchronized (HotspotType.pendingLock)
		{
		    try
		    {
		        if (owner.pendingItems != null)
		        {
		        	// Looping over a clone lets processTransfer change pendingItems without
		        	// disturbing this loop. If any call throws, pendingItems is not cleared.
		        	for (TransferItem p: (ArrayList<TransferItem>)owner.pendingItems.clone())
		        		owner.processTransfer(p.ssid, p.bssid, p.latitude, p.longitude, false);
		        	
		        	owner.pendingItems = null;
		        }
		    }
		    catch (Exception e)
		    {
		    	AppContext.logException(e);
		    }
		}
	}
}
