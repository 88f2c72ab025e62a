package com.rallerix.spotwifi.mobipcs2;

/**
 * Posted by NotificationService.queueNotification, so the queue is shown on the main thread.
 */
class ShowNotificationsTask implements Runnable
{
	final NotificationService owner;

	ShowNotificationsTask(NotificationService owner)
	{
		this.owner = owner;
	}

	public void run()
	{
		owner.showPending();
	}
}
