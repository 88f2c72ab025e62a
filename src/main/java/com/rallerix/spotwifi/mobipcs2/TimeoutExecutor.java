package com.rallerix.spotwifi.mobipcs2;

import java.util.concurrent.Executor;

/**
 * Runs each HttpTimeoutTask on a thread of its own, so its wait does not hold up the app's other
 * tasks, and a daemon one, so a waiting timeout does not keep the process alive.
 */
class TimeoutExecutor implements Executor
{
	public void execute(Runnable task)
	{
		Thread thread = new Thread(task, "HttpTimeout");
		thread.setDaemon(true);
		thread.start();
	}
}
