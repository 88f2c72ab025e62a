/*
 * Runs one captive portal session on a background thread for a CaptiveManager, reading and writing
 * that manager's fields directly. It waits for an IP address, then repeats the portal check until
 * a portal is found or the login timeout passes. It then signs in, notifies the user, or ends a
 * scout connection with a disconnect. If a portal is still present, it waits while the screen
 * stays on, then blacklists the network and ends. Otherwise it verifies the end-to-end certificate
 * and runs periodic checks while connected, restarting the whole sequence when a portal reappears
 * with the screen on.
 */
package com.rallerix.spotwifi.mobipcs2;

import org.json.JSONObject;

class CaptiveCheckThread extends Thread
{
	/**
	 * The thread reads and writes this manager's fields, such as analyzed and captiveDetected,
	 * directly, so they are state shared between the two.
	 */
	final CaptiveManager checker;
	CaptiveCheckThread(CaptiveManager caller) { checker = caller; }

	@Override
	public void run()
	{
		AppContext.beginThread("CaptiveCheck");
		AppContext.log("CAP Start Captive Check Thread");

		try
		{
			// When captive handling is off, or the controller is disabled or suspended, the thread
			// returns at once; the finally block still runs and unregisters it.
			if (!checker.getAllowCaptive() || !checker.app.controller().isEnabled() || checker.app.controller().isSuspended())
				return;

			// Cleared at the start of each run; the scout report below is built only while it is
			// still false.
			checker.analyzed = false;
			// Loop flag: cleared at the top of each pass and set true only when a portal returns
			// with the screen on, which restarts the whole sequence.
			Boolean captiveCheckNow = true;

			while (captiveCheckNow)
			{
				captiveCheckNow = false;

				// Wait for the connection to get an address, up to the login timeout
				Long counter = AppContext.currentTime();
				Long sleep = checker.shortTimeout;
				if (!checker.app.wifi().hasIpAddress())
				{
					// Polls in sleepStep steps until an address appears or loginTimeout has passed
					// since counter; e.g. with loginTimeout 60000 and no address, it gives up
					// after about 60 s.
					while (counter > AppContext.currentTime() - checker.loginTimeout && !checker.app.wifi().hasIpAddress())
					{
						sleep(checker.sleepStep);
					}

					// Restarting counter gives the detection loop a fresh loginTimeout window;
					// without an address the window is already spent, so that loop exits on its
					// first test.
					if (checker.app.wifi().hasIpAddress())
						counter = AppContext.currentTime();
				}

				AppContext.log("CAP Ready to begin captive check");
				// Watchdog is armed for detection and the sign-in decision, and cleared with 0
				// once they finish.
				AppContext.setWatchdog(10000L);

				while (true)
				{
					// Leaves on disconnect or once loginTimeout has passed since counter.
					if (!checker.app.wifi().isConnected() || counter <= AppContext.currentTime() - checker.loginTimeout)
						break;

					// The check runs only with an address and an idle Wi-Fi layer; otherwise
					// counter moves to now, so the timeout counts from the last moment the link
					// was not ready.
					if (checker.app.wifi().hasIpAddress() && !checker.app.wifi().isBusy())
					{
						checker.hasCaptiveBssid();

						// Check the captive portal
						checker.checkCaptive(false);

						// A detected portal ends detection; the portal page is shown only while
						// the captive BSSID is still set.
						if (checker.captiveDetected)
						{
							checker.setCaptiveChecked(true);
							if (checker.hasCaptiveBssid())
								checker.app.http().showPortal();
							break;
						}
					}
					else
						counter = AppContext.currentTime();

					// Poll interval by age of counter: shortTimeout until 30 s, mediumTimeout
					// after; e.g. a counter 40 s old passes both tests and the second wins.
					if (counter < AppContext.currentTime() - 5000L)
						sleep = checker.shortTimeout;
					if (counter < AppContext.currentTime() - 30000L)
						sleep = checker.mediumTimeout;

					sleep(sleep);
				}

				// Portal still needs sign-in: a blacklisted network or disallowed auto sign-in
				// sets status 2 and notifies, otherwise a checkCaptive(true) pass is made.
				if (checker.app.wifi().isConnected() && checker.hasCaptiveBssid())
				{
					if (checker.app.blacklist().contains(checker.app.wifi().getBssid(), checker.app.wifi().getSsid(), 0.0, 0.0))
					{
						AppContext.log("CAP Captive portal requires sign in, but is blacklisted, so do nothing");

						checker.app.controller().setStatus(2);

						// Without captive notifications allowed, notification 1033 of type
						// TYPE_CALL is shown instead.
						if (checker.getAllowCaptiveNotification())
							checker.showCaptiveInfoNotification();
						else
							checker.app.notifications().show(1033, "", NotificationService.TYPE_CALL);

						// Marks the login as attempted although no checkCaptive(true) pass was
						// made.
						checker.setCaptiveAttemptedLogin(true);
					}
					else if (checker.shouldAutoSignIn())
					{
						// Attempt to log in to the captive portal
						AppContext.log("CAP Captive portal requires sign in, give it an attempt");

						// The sign-in attempt logged above; the portal is shown again if it is
						// still present afterwards.
						checker.checkCaptive(true);

						if (checker.app.wifi().isConnected() && checker.hasCaptiveBssid())
							checker.app.http().showPortal();
					}
					else
					{
						AppContext.log("CAP Captive sign in not allowed");

						checker.app.controller().setStatus(2);

						if (checker.getAllowCaptiveNotification())
							checker.showCaptiveInfoNotification();
						else
							checker.app.notifications().show(1033, "", NotificationService.TYPE_CALL);

						checker.setCaptiveAttemptedLogin(true);
					}
				}

				AppContext.setWatchdog(0L);

				// A scout connection ends here, whether it connected or not
				String scoutSsid = checker.app.controller().getScoutSsid();
				// A scout run ends here when a scout SSID is set and the link is either gone or on
				// that SSID; both branches reset the scout and disconnect counters, request a
				// disconnect and break, which ends the thread.
				if (scoutSsid.length() > 0 && (!checker.app.wifi().isConnected() || scoutSsid.equals(checker.app.wifi().getSsid())))
				{
					if (checker.app.wifi().hasIpAddress())
					{
						AppContext.log("CAP Scout complete, so disconnect");

						// A remaining portal only sets status 2; otherwise a network not yet
						// analyzed is reported.
						if (checker.hasCaptiveBssid())
							checker.app.controller().setStatus(2);
						else if (!checker.analyzed)
						{
							String debugMessage = "";

							SpotSettings conn = checker.app.controller().getApprovedNetwork();
							if (conn != null)
							{
								// Describes the approved network, if any, as name, coordinates and
								// details on separate lines.
								debugMessage = conn.name + " " + conn.latitude.toString() +
										"," + conn.longitude.toString() + "\n" +
										conn.details + "\n";
							}

							String type = "Undetected";
							if (checker.app.wifi().getSecurity().equals("Open"))
								type += " Open";

							// First match wins: e.g. mode 0, not preapproved, no approved network
							// gives Manual; mode 0 with isPreapproved true and no approved network
							// falls to Auto; mode 3 gives Approved even with an approved network.
							if (!checker.app.controller().isPreapproved() && conn == null && checker.app.controller().getApprovalMode() == 0)
								type += " Manual";
							else if (checker.app.controller().getApprovalMode() == 3)
								type += " Approved";
							else if (checker.app.controller().getApprovalMode() == 2)
								type += " Trader";
							else if (checker.app.controller().getApprovalMode() == 1 || conn != null)
								type += " Preapproved";
							else
								type += " Auto";

							// Type, screen state, quoted SSID, security, BSSID, location with
							// accuracy in metres, then the network details.
							String message = type + (AppContext.isScreenOn() ? " On" : " Off") + ": \"" + checker.app.wifi().getSsid().toString() + "\" (" + checker.app.wifi().getSecurity() +
									") " + checker.app.wifi().getBssid().toString() + " " + checker.app.location().latitude().toString() +
									"," + checker.app.location().longitude().toString() + " " + checker.app.location().accuracy().toString() + "m\n" +
									debugMessage;

							// An empty SSID skips the report.
							if (checker.app.wifi().getSsid().length() > 0)
								checker.reportCaptive("Scout", message);
						}

						checker.app.controller().resetScoutAttempts();
						checker.app.controller().resetDisconnectAttempts();

						// Code 25 follows a scout that got an address; 27 below follows one that
						// did not.
						checker.app.controller().requestDisconnect(1010, 25L, true);
						break;
					}
					else
					{
						AppContext.log("CAP Scout failed to connect");

						checker.app.controller().resetScoutAttempts();
						checker.app.controller().resetDisconnectAttempts();

						checker.app.controller().requestDisconnect(1010, 27L, true);
						break;
					}
				}

				// Wait for the portal to be addressed or the screen to turn off, whatever occurs first
				while (true)
				{
					// Waits while connected with a portal and the screen on; each round sleeps up
					// to loadTimeout, rechecks and shows the portal again.
					if (!checker.app.wifi().isConnected() || !checker.hasCaptiveBssid())
						break;

					if (!AppContext.isScreenOn())
						break;

					AppContext.log("CAP Captive portal has not been addressed but screen is still on, so keep waiting");

					// Integer division: loadTimeout 30000 gives up to 30 one-second sleeps, and a
					// value under 1000 gives none; the screen turning off cuts the wait short.
					for (int i = 0; i < (checker.loadTimeout / 1000L); i++)
					{
						sleep(1000L);
						if (AppContext.isScreenOff())
							break;
					}

					if (AppContext.isScreenOff())
						break;

					checker.checkCaptive(false);

					if (checker.app.wifi().isConnected() && checker.hasCaptiveBssid())
						checker.app.http().showPortal();
				}

				// Portal never addressed: unless already listed, the SSID is blacklisted for
				// cacheDuration and the BSSID for blacklistBssidDuration; only approved or
				// preapproved networks with cell signal are also disconnected.
				if (checker.app.wifi().isConnected() && checker.hasCaptiveBssid())
				{
					if (checker.app.cellular().signalLevel() > 0)
					{
						if (checker.app.controller().getApprovedNetwork() == null && !checker.app.controller().isPreapproved())
						{
							if (!checker.app.blacklist().contains(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0))
							{
								AppContext.log("CAP Captive portal was not addressed, and not preapproved, so temporarily blacklist it for " + AppContext.formatDuration(checker.blacklistBssidDuration));

								// Blacklist SSID
								checker.app.controller().addBlacklist("", checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.cacheDuration, false, 5);

								// Blacklist BSSID
								checker.app.controller().addBlacklist(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.blacklistBssidDuration, false, 5);
							}
							else
							{
								AppContext.log("CAP Captive portal was not addressed, and not preapproved, so do nothing");
							}
						}
						else
						{
							if (!checker.app.blacklist().contains(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0))
							{
								AppContext.log("CAP Captive portal was not addressed, so disassociate and temporarily blacklist it for " + AppContext.formatDuration(checker.blacklistBssidDuration));

								// Blacklist SSID and BSSID
								checker.app.controller().addBlacklist("", checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.cacheDuration, false, 5);
								checker.app.controller().addBlacklist(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.blacklistBssidDuration, false, 5);
							}
							else
								AppContext.log("CAP Captive portal was not addressed, so disassociate");

							checker.app.controller().setStatus(2);
							// Disconnect code 9 when a portal was detected, 12 otherwise.
							if (checker.captiveDetected)
								checker.app.controller().disconnect(1010, 9L);
							else
								checker.app.controller().disconnect(1010, 12L);
						}
					}
					else
					{
						if (!checker.app.blacklist().contains(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0))
						{
							AppContext.log("CAP Captive portal was not addressed, and no cell signal, so temporarily blacklist it for " + AppContext.formatDuration(checker.blacklistBssidDuration));

							// Blacklist SSID and BSSID
							checker.app.controller().addBlacklist("", checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.cacheDuration, false, 5);
							checker.app.controller().addBlacklist(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.blacklistBssidDuration, false, 5);
						}
						else
						{
							AppContext.log("CAP Captive portal was not addressed, and no cell signal, so do nothing");
						}
					}

					// Inform the user the captive portal was never addressed
					checker.showCaptiveInfoNotification();
					// captiveCheckNow is still false here, so this continue ends the outer loop
					// and the thread.
					continue;
				}

				// Past the portal: verify the certificate if a portal had been detected, then run
				// periodic checks while connected.
				if (checker.app.wifi().isConnected())
				{
					if (checker.captiveDetected)
					{
						checker.hideCaptiveNotification();
						checker.clearCaptive();

						// retries-- > 0 starting from 3 runs three attempts; the retries > 0 test
						// skips the retryDelay sleep after the last one.
						Integer retries = 3;
						while (retries-- > 0)
						{
							AppContext.log("CAP Verify end-to-end certificate");

							String urlBase = checker.app.http().getVerifyUrl();
							JSONObject json = checker.app.http().verifyCertificate(urlBase);

							// mid 2010 is handled as invalid and 1000 as valid; any other value
							// retries. An invalid result on a network neither approved nor
							// preapproved only logs, so the loop tries again.
							if (json.getLong("mid") == 2010L)
							{
								if (checker.app.controller().getApprovedNetwork() == null && !checker.app.controller().isPreapproved())
									AppContext.log("CAP Invalid end-to-end certificate, and not preapproved, so do nothing");
								else
								{
									// Only the BSSID is listed, for blacklistSslCertDuration, and
									// the network is disconnected either way.
									if (!checker.app.blacklist().contains(checker.app.wifi().getBssid(), checker.app.wifi().getSsid(), 0.0, 0.0))
									{
										// Blacklist the BSSID only
										AppContext.log("CAP Invalid end-to-end certificate, possible man in the middle, so disassociate and temporarily blacklist it for " + AppContext.formatDuration(checker.blacklistSslCertDuration));
										checker.app.controller().addBlacklist(checker.app.wifi().getBssid(), checker.app.wifi().getSsid(), 0.0, 0.0, AppContext.currentTime() + checker.blacklistSslCertDuration, false, 9);
									}
									else
									{
										AppContext.log("CAP Invalid end-to-end certificate, possible man in the middle, so disassociate");
									}

									checker.app.controller().disconnect(1010, 30L);
									break;
								}
							}
							else if (json.getLong("mid") == 1000L)
							{
								AppContext.log("CAP End-to-end certificate valid");
								break;
							}

							if (retries > 0)
								sleep(checker.retryDelay);
						}

						// Waits verifyTimeout before the first periodic check.
						if (checker.app.wifi().isConnected())
							sleep(checker.verifyTimeout);
					}
					else
					{
						checker.app.controller().setCaptive(false);
					}

					Boolean wakeLocked = false;
					// counter now counts consecutive delayed checks instead of holding a time.
					counter = 0L;

					// Periodic check while still connected
					while (checker.app.wifi().isConnected())
					{
						Long timeout = checker.verifyTimeout;

						// Delays while stopping or without an address, and while the screen is off
						// and idle over 2 minutes until maxRedirects delays pass; e.g. with
						// maxRedirects 3 the idle case delays three times, then a check runs and
						// resets counter.
						if (BxService.isStopping() || !checker.app.wifi().hasIpAddress() || (!AppContext.isScreenOn() && AppContext.isIdleFor(120000L) && counter < checker.maxRedirects))
						{
							counter++;
							AppContext.log("CAP Delay captive portal periodic check (" + counter.toString() + ")");
							sleep(timeout);
						}
						else
						{
							if (checker.getAllowCaptive() && checker.app.controller().isEnabled() && !checker.app.controller().isSuspended())
							{
								AppContext.log("CAP Captive portal periodic check to see if access has expired (also acts as an internet check)");

								// A true result leads to the captive recheck below; false is
								// treated as reaching the internet and marks the portal detected
								// and checked.
								Boolean result = checker.app.http().periodicCheck();

								if (result)
								{
									// Records whether a portal was known before this round, to
									// tell a newly appeared portal from one already handled.
									Boolean wasLoggedIn = checker.hasCaptiveBssid();

									checker.checkCaptive(false);

									// Auto sign-in is tried only for networks not on the
									// blacklist.
									if (checker.hasCaptiveBssid() && checker.shouldAutoSignIn())
									{
										if (!checker.app.blacklist().contains(checker.app.wifi().getBssid(), checker.app.wifi().getSsid(), 0.0, 0.0))
											checker.checkCaptive(true);
									}

									if (!BxService.isStopping() && checker.app.wifi().hasIpAddress())
									{
										wakeLocked = false;
										// Holds a wake lock for this round when idle over 20
										// minutes and either a portal just appeared or none is
										// detected.
										if (AppContext.isIdleFor(1200000L) && (checker.hasCaptiveBssid() && !wasLoggedIn || !checker.captiveDetected))
										{
											wakeLocked = true;
											AppContext.acquireWakeLock();
										}

										// With no portal, checkCaptive has now run up to three
										// times counting the call above; if all miss, pings run
										// until maxPageSize ms pass, sleeping probeTimeout before
										// each.
										if (!checker.hasCaptiveBssid())
										{
											// Up to three captive checks before falling back to pinging
											if (!checker.captiveDetected)
												checker.checkCaptive(false);

											if (!checker.captiveDetected)
												checker.checkCaptive(false);

											if (!checker.captiveDetected)
											{
												AppContext.log("CAP Captive check failed to reach the internet after three attempts, response: " + checker.walledGardenUrl);

												Long pingStart = AppContext.currentTime();
												while (pingStart > AppContext.currentTime() - checker.maxPageSize)
												{
													sleep(checker.probeTimeout);
													Integer pingTime = checker.app.pinger().ping("www.google.com");
													// Falls back to a second host when the first ping
													// returns zero or less.
													if (pingTime <= 0)
														pingTime = checker.app.pinger().ping("www.pinghost.example");

													if (pingTime > 0)
													{
														AppContext.log("CAP Captive ping reached the internet with a ping of " + pingTime.toString() + "ms");
														checker.captiveDetected = true;
														break;
													}
													else
														AppContext.log("CAP Captive ping failed to reach the internet");
												}
											}

											if (checker.captiveDetected)
												checker.app.controller().onInternetReached();
										}

										// Neither portal nor internet clears the captive state; a
										// newly appeared portal restarts the sequence when the
										// screen is on, otherwise it is blacklisted like an
										// unaddressed one and the loop ends.
										if (!checker.hasCaptiveBssid() && !checker.captiveDetected)
										{
											checker.app.controller().setCaptive(false);
										}
										else if (checker.hasCaptiveBssid() && !wasLoggedIn)
										{
											// The portal came back; with the screen on, start the whole check again
											if (AppContext.isScreenOn())
											{
												// Breaks the periodic loop; the outer while then
												// repeats from the address wait.
												captiveCheckNow = true;
												break;
											}

											if (checker.app.cellular().signalLevel() > 0)
											{
												if (checker.app.controller().getApprovedNetwork() == null && !checker.app.controller().isPreapproved())
												{
													if (!checker.app.blacklist().contains(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0))
													{
														AppContext.log("CAP Captive portal has expired, and not preapproved, so temporarily blacklist it for " + AppContext.formatDuration(checker.blacklistBssidDuration));

														// Blacklist SSID
														checker.app.controller().addBlacklist("", checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.cacheDuration, false, 5);

														// Blacklist BSSID
														checker.app.controller().addBlacklist(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.blacklistBssidDuration, false, 5);
													}
													else
														AppContext.log("CAP Captive portal has expired, and not preapproved, so do nothing");
												}
												else
												{
													if (!checker.app.blacklist().contains(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0))
													{
														AppContext.log("CAP Captive portal has expired, so disassociate and temporarily blacklist it for " + AppContext.formatDuration(checker.blacklistBssidDuration));

														// Blacklist SSID
														checker.app.controller().addBlacklist("", checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.cacheDuration, false, 5);

														// Blacklist BSSID
														checker.app.controller().addBlacklist(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.blacklistBssidDuration, false, 5);
													}
													else
														AppContext.log("CAP Captive portal has expired, so disassociate");

													checker.app.controller().setStatus(2);
													checker.app.controller().disconnect(1010, 9L);
												}
											}
											else
											{
												if (!checker.app.blacklist().contains(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0))
												{
													AppContext.log("CAP Captive portal has expired, and no cell signal, so temporarily blacklist it for " + AppContext.formatDuration(checker.blacklistBssidDuration));

													// Blacklist SSID
													checker.app.controller().addBlacklist("", checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.cacheDuration, false, 5);

													// Blacklist BSSID
													checker.app.controller().addBlacklist(checker.getCaptiveBssid(), checker.getCaptiveSsid(), 0.0, 0.0, AppContext.currentTime() + checker.blacklistBssidDuration, false, 5);
												}
												else
													AppContext.log("CAP Captive portal has expired, and no cell signal, so do nothing");
											}

											// Let the user know there is an issue with the captive portal
											checker.showCaptiveInfoNotification();
											// Ends the periodic loop; a held wake lock is released
											// after the loop.
											break;
										}

										if (wakeLocked)
										{
											AppContext.releaseWakeLock();
											wakeLocked = false;
										}
									}
								}
								else
								{
									if (!checker.captiveDetected)
									{
										AppContext.log("CAP Walled garden: " + result.toString());
										checker.app.controller().onInternetReached();
									}
									checker.captiveDetected = true;
									checker.setCaptiveChecked(true);
								}

								// A completed check resets the delay count.
								counter = 0L;
								sleep(timeout);
							}
							else
							{
								counter++;
								AppContext.log("CAP Delay captive portal periodic check (" + counter.toString() + ")");
								sleep(timeout);
							}
						}
					}

					// Releases a wake lock still held when the loop exited through a break.
					if (wakeLocked)
						AppContext.releaseWakeLock();
				}
			}
		}
		catch (OutOfMemoryError err)
		{
			AppContext.reportOutOfMemory(err, false);
		}
		catch (InterruptedException err)
		{
			// Interrupted, so end the thread quietly
		}
		catch (Exception err)
		{
			AppContext.logException(err);
		}
		finally
		{
			try
			{
				// Clears the captive URL only once disconnected, keeping it while connected.
				if (!checker.app.wifi().isConnected())
					checker.setCaptiveUrl("");
				// Unregisters only if the manager still holds this thread's id, so a newer check
				// thread's reference is kept.
				if (checker.checkThreadId == this.getId())
					checker.checkThread = null;
			}
			catch (Exception x)
			{
				AppContext.logException(x);
			}

			AppContext.log("CAP End Captive Check Thread");
			AppContext.endThread();
		}
	}

}
