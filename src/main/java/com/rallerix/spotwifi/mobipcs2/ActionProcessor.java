/*
 * Works through the queue of server-sent actions kept in the app database, each stored as a record
 * with an action name and a JSON data string. processActions reads the whole queue once and
 * dispatches each record by its name to the manager, Wi-Fi, database, server, data-usage or
 * speed-test objects reached through the shared AppContext. Most actions are removed from the
 * queue before they run, so a failing handler does not repeat on the next pass. Start actions for
 * scans, data usage and speed tests stay queued until their time window and geofence allow them,
 * or until they expire. The public scheduling methods only hand the work to an ActionResponsesTask
 * built on this object.
 */
package com.rallerix.spotwifi.mobipcs2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

public class ActionProcessor
{
	/**
	 * Context set once by the constructor; every method reaches the database, manager, Wi-Fi,
	 * server and other helpers through it.
	 */
	private AppContext app = null;
	
	public ActionProcessor(AppContext appContext)
	{
		app = appContext;
	}
	
	/**
	 * Creates a new ActionResponsesTask for this processor and executes it at once, so each call
	 * starts a separate task.
	 */
	public void scheduleProcessing()
	{
		ActionResponsesTask task = new ActionResponsesTask(this);
		task.execute();
	}
	
	/**
	 * Has the same effect as runPending: both only call scheduleProcessing.
	 */
	public void processResponses()
	{
		scheduleProcessing();
	}
	
	public void runPending()
	{
		scheduleProcessing();
	}
	
	/**
	 * Returns the queued action records exactly as the database supplies them, without filtering
	 * or removing anything.
	 */
	public ArrayList pendingActions()
	{
		return app.getDatabase().getActions();
	}
	
	/**
	 * Joins the action names with ", ", for example two records "flush" and "settings" give
	 * "flush, settings"; an empty list gives "". Each element is cast to SpotRecord, so any other
	 * element type throws ClassCastException.
	 */
	public String describeActions(ArrayList actions)
	{
		String desc = "";
		
		// The separator is added only once desc is non-empty, so the first name has no leading
		// comma.
		for (Object action : actions)
			desc = desc + (desc.length() > 0 ? ", " : "") + ((SpotRecord) action).action;
		
		return desc;
	}
	
	/**
	 * Returns the database's last update time unchanged; nothing else is computed here.
	 */
	public Long nextRunTime()
	{
		return app.getDatabase().getLastUpdateTime();
	}
	
	/**
	 * One pass over the queue. Each record is handled on its own, so a failure in one is reported
	 * and the loop moves on to the next. The stop actions end the pass early with break, and
	 * records after them wait for a later pass.
	 */
	public void processActions()
	{
		// The list is read once at the start; records removed from the database during the pass
		// stay in this list until the loop ends.
		ArrayList<SpotRecord> actions = app.getDatabase().getActions();
		
		for (SpotRecord sr : actions)
		{
			// Catches any failure inside a handler; the record has in most branches already been
			// removed by then, so it is not retried.
			try
			{
				// A record whose data is not valid JSON is removed and reported, then skipped.
				JSONObject jo;
				try
				{
					jo = new JSONObject(sr.data);
				}
				catch (Exception ex)
				{
					app.getDatabase().removeAction(sr.id);
					AppContext.reportException(ex);
					continue;
				}

				String act = sr.action;
				// An action may carry a "package:" prefix. It is stripped only when the app's
				// package name contains that prefix, ignoring case; for example "example:flush"
				// becomes "flush" when the package name is "com.example.app". Otherwise the colon
				// stays, no branch below matches, and the record falls to the unknown-action
				// branch and is deleted.
				if (act.contains(":"))
				{
					String pkg = act.substring(0, act.indexOf(":"));
					
					if (AppContext.getContext().getPackageName().toLowerCase().contains(pkg.toLowerCase()))
					{
						AppContext.log("Action package: " + pkg);
						
						act = act.substring(act.indexOf(":")+1);
					}
				}
				
				if (act.equalsIgnoreCase("blacklist"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					// Removing the record before doing the work is the pattern for nearly all
					// actions: a handler that throws after this point does not leave the action
					// queued to fail again.
					app.getDatabase().removeAction(sr.id);
					
					String bid = jo.optString("bid", "");
					String sid = jo.optString("sid", "");
					
					// With neither "bid" nor "sid" in the data, the network the manager currently
					// sees is blacklisted.
					if (bid.length() == 0 && sid.length() == 0)
					{
						bid = app.getManager().getBssid();
						sid = app.getManager().getSsid();
					}
					
					// "dur" is in seconds and turned into milliseconds, so 3600 gives an expiry of
					// now plus 3,600,000; a missing or non-positive value leaves Long.MAX_VALUE,
					// which never expires.
					Long dur = jo.optLong("dur", 0);
					
					Long exp = Long.MAX_VALUE;
					
					if (dur > 0)
						exp = AppContext.now() + (dur * 1000);
					
					SpotSettings ss = app.getManager().getCurrentHotspot();
					SpotGroup sg = app.getManager().getCurrentGroup();
					
					// The location comes from the current hotspot, otherwise from the current
					// group, otherwise 0.0; lat and lng always come from the same source.
					Double lat = (ss != null ? ss.latitude : (sg != null ? sg.latitude : 0.0));
					Double lng = (ss != null ? ss.longitude : (sg != null ? sg.longitude : 0.0));
					
					app.getDatabase().addBlacklist(bid, sid, lat, lng, exp, false, 0);
				}
				else if (act.equalsIgnoreCase("removeblacklist"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					String bid = jo.optString("bid", "");
					String sid = jo.optString("sid", "");
					
					// Only one key is used per action: a BSSID wins over an SSID, and with neither
					// the whole blacklist is cleared.
					if (bid.length() > 0)
					{
						app.getDatabase().removeBlacklist(bid, "", 0.0, 0.0);
					}
					else if (sid.length() > 0)
					{
						app.getDatabase().removeBlacklist("", sid, 0.0, 0.0);
					}
					else
					{
						app.getDatabase().clearBlacklist();
					}
				}
				else if (act.equalsIgnoreCase("unconfigure"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					String bid = jo.optString("bid", "");
					String sid = jo.optString("sid", "");
					
					String removed = "";
					
					// Wi-Fi is switched on when off so the configured networks can be read and
					// changed; this branch does not switch it off again.
					if (!app.getWifi().isEnabled())
					{
						app.getWifi().enable();
					}
					
					if (bid.length() > 0 || sid.length() > 0)
					{
						ArrayList<NetworkProfile> profiles = app.getWifi().getConfiguredNetworks();
					
						for (NetworkProfile profile : profiles)
						{
							// A profile matches on either field without regard to case, so one
							// action can remove several profiles sharing an SSID.
							if ((bid.length() > 0 && profile.bssid.equalsIgnoreCase(bid)) ||
								(sid.length() > 0 && profile.ssid.equalsIgnoreCase(sid)))
							{
								app.getWifi().removeNetwork(profile.bssid, profile.ssid);
								
								removed = removed + (removed.length() > 0 ? "; " : "") + profile.ssid + (profile.bssid.length() > 0 ? (" " + profile.bssid) : "");
							}
						}
					}
					else
					{
						// With no BSSID or SSID in the data, every network is unconfigured through
						// the manager and nothing is added to the removed list.
						app.getManager().unconfigureAll();
					}
					
					// The list is read again after the removals, so the diagnostic shows what
					// remains configured, followed by what was removed in parentheses.
					ArrayList<NetworkProfile> profiles = app.getWifi().getConfiguredNetworks();
					
					String desc = "";
					
					for (NetworkProfile profile : profiles)
						desc = desc + (desc.length() > 0 ? "; " : "") + profile.ssid + (profile.bssid.length() > 0 ? (" " + profile.bssid) : "");
						
					if (desc.length() == 0)
						desc = "None";
					
					app.getDatabase().addDiagnostic(103, "Configured", desc + (removed.length() > 0 ? (" (" + removed + ")") : ""));
					
					app.getServer().upload();
				}
				else if (act.equalsIgnoreCase("disconnect"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getManager().disconnect(1010, 7L);
				}
				else if (act.equalsIgnoreCase("setcaptive") || act.equalsIgnoreCase("addpreapproved"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					String sid = jo.optString("sid", "");
					String nam = jo.optString("nam", sid);
					String bid = jo.optString("bid", "");
					String add = jo.optString("add", "");
					String key = jo.optString("key", "");
					// An encrypted "xkey" takes precedence over a plain "key"; the same holds for
					// "xcap" over "cap".
					if (jo.optString("xkey", "").length() > 0)
						key = AesCipher.decryptWithDefaultKey(jo.getString("xkey"));
					String capkey = jo.optString("cap", "");
					if (jo.optString("xcap", "").length() > 0)
						capkey = AesCipher.decryptWithDefaultKey(jo.getString("xcap"));
					
					Double lat = jo.optDouble("lat", 0.0);
					Double lng = jo.optDouble("lng", 0.0);
					
					// The range defaults to 100 when "ran" is absent; it is passed both to the
					// hotspot lookup and to saved hotspots.
					Long ran = jo.optLong("ran", 100);
					
					int count = 0;
					
					// A comma-separated BSSID list, e.g. "aa,bb", is treated as several access
					// points of one network.
					if (bid.length() > 0 && bid.contains(","))
					{
						String[] bids = bid.split(",");
						
						if (act.equalsIgnoreCase("addpreapproved"))
						{
							AppContext.log("Add preapproveds: " + sid + " (" + bid + ")");
							
							// addpreapproved with a BSSID list saves a single user-added hotspot
							// that carries every BSSID in the list.
							app.getDatabase().saveHotspot(HotspotType.USER_ADDED, nam, add, "", true, new ArrayList<String>(Arrays.asList(bids)), sid, key, capkey, lat, lng, 0L, ran, 0L, 0L, 0L, 0L, 0.0f, "", 0L, 0.0f, "", Long.MAX_VALUE, 0L, 0L, true);
							count++;
						}
						else
						{
							for (Integer i=0; i<bids.length; i++)
							{
								// setcaptive looks up each listed BSSID on its own; a BSSID with
								// no stored hotspot is skipped silently and adds nothing.
								SpotSettings ss = app.getDatabase().findHotspot(bids[i], sid, lat, lng, ran);
								
								if (ss != null)
								{
									AppContext.log("Set captive: " + AppContext.mask(capkey));
									
									// Every stored field is written back unchanged except the
									// captive key. The stored key is passed through the database's
									// decrypt first, and an empty key stays empty.
									app.getDatabase().saveHotspot(ss.type, ss.name, ss.address, ss.info, ss.preapproved, ss.bssid, ss.ssid, ss.key.length() > 0 ? app.getDatabase().decrypt(ss.key) : "", capkey, ss.latitude, ss.longitude, ss.created, ss.range, ss.modified, ss.firstSeen, ss.lastSeen, ss.hits, ss.score, ss.scoreLabel, ss.checked, ss.speed, ss.speedLabel, ss.expires, ss.bytesUsed, ss.timeUsed, true);
								}
							}
						}
					}
					else
					{
						// The lookup is skipped when neither BSSID nor SSID is given, which leads
						// to the add branch below.
						SpotSettings ss = (bid.length() > 0 || sid.length() > 0 ? app.getDatabase().findHotspot(bid, sid, lat, lng, ran) : null);
						
						// Only setcaptive on a hotspot that was found updates it; a setcaptive
						// with no match and every addpreapproved save a new user-added hotspot
						// instead.
						if (ss != null && act.equalsIgnoreCase("setcaptive"))
						{
							AppContext.log("Set captive: " + AppContext.mask(capkey));
									
							app.getDatabase().saveHotspot(ss.type, ss.name, ss.address, ss.info, ss.preapproved, ss.bssid, ss.ssid, ss.key.length() > 0 ? app.getDatabase().decrypt(ss.key) : "", capkey, ss.latitude, ss.longitude, ss.created, ss.range, ss.modified, ss.firstSeen, ss.lastSeen, ss.hits, ss.score, ss.scoreLabel, ss.checked, ss.speed, ss.speedLabel, ss.expires, ss.bytesUsed, ss.timeUsed, true);
						}
						else
						{
							AppContext.log("Add preapproved: " + sid + " (" + bid + ")");
							
							app.getDatabase().saveHotspot(HotspotType.USER_ADDED, nam, add, "", true, bid, sid, key, capkey, lat, lng, 0L, ran, 0L, 0L, 0L, 0L, 0.0f, "", 0L, 0.0f, "", Long.MAX_VALUE, 0L, 0L, true);
							count++;
						}
					}
					
					// count only rises when a hotspot is added, never on a captive-key update, so
					// the callback fires at most once per action.
					if (count > 0)
					{
						AppContext.onPreapprovedsAdded(count);
					}
				}
				else if (act.equalsIgnoreCase("showmessage"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					String nam = jo.optString("nam", "");
					String ema = jo.optString("ema", "");
					String sub = jo.optString("sub", "");
					String mes = jo.optString("mes", "");
					String lnk = jo.optString("lnk", "");
					
					// Any "{" in the message text sends it down the nested-action path; a message
					// that contains the character but is not valid JSON is reported and dropped,
					// and it is not shown either.
					if (mes.contains("{"))
					{
						// The message holds another action, which is queued and processed instead
						try
						{
							JSONObject nested = new JSONObject(mes);
							
							// The nested object must have "act"; its whole text becomes the new
							// record's data, and "oid" defaults to 0.
							app.getDatabase().addAction(nested.getString("act"), mes, nested.optLong("oid", 0L));
							
							scheduleProcessing();
						}
						catch (Exception ex)
						{
							AppContext.reportException(ex);
						}
						
						// Skips the duplicate check and notification; the nested action runs on a
						// later pass started by scheduleProcessing.
						continue;
					}
					
					if (mes.trim().length() > 0)
					{
						// A message is shown only if no stored server message has exactly the same
						// text, compared case-sensitively; duplicates are logged and skipped.
						Boolean dup = false;
						
						ArrayList<ApprovalRecord> alApprovals = app.getDatabase().getMessages();
						
						for (ApprovalRecord ar : alApprovals)
						{
							if (ar.fromServer && ar.message.equals(mes))
							{
								AppContext.log("Duplicate message: " + mes);
								dup = true;
								break;
							}
						}
						
						if (!dup)
						{
							app.getDatabase().addMessage(nam, ema, sub, mes, lnk, true);
							
							app.getNotifier().showMessage(sub);
						}
					}
				}
				else if (act.equalsIgnoreCase("stopexceptions"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					// Feedback is marked as disabled with the current version string as the stored
					// value; startexceptions overwrites the same key with "resume".
					app.getEditor().putString("FeedbackDisabled", AppContext.getVersion());
					app.commitEditor();
				}
				else if (act.equalsIgnoreCase("startexceptions"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getEditor().putString("FeedbackDisabled", "resume");
					app.commitEditor();
				}
				else if (act.equalsIgnoreCase("settings"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getManager().applySettings(jo, true);
				}
				else if (act.equalsIgnoreCase("login"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					String usr = jo.optString("usr", "");
					String pas = jo.optString("pas", "");
					
					// Without a user name, login only removes the record and changes nothing else.
					if (usr.length() > 0)
					{
						app.getManager().setSessionToken("");
						app.getManager().setSessionKey("");
				        app.getManager().setDeveloper(jo.optBoolean("dev", false));
			            app.getManager().setCredentials(usr, pas);
			            
			            // The same local reset as logout follows: account, frequents, counters,
			            // preapproveds and traders are cleared, so data from the previous user is
			            // not kept.
			            app.getDatabase().resetAccount();
			            app.getAccount().reset();
			            app.getDatabase().removeFrequents();
			            app.getDatabase().resetCounters();
			            
			            app.getDatabase().removePreapproveds(false, true);
			            app.getDatabase().removeTraders();
					}
				}
				else if (act.equalsIgnoreCase("logout"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getManager().setSessionToken("");
					app.getManager().setSessionKey("");
		            app.getManager().setDeveloper(false);
		            app.getManager().setCredentials("", "");
		            
		            app.getDatabase().resetAccount();
		            app.getAccount().reset();
		            app.getDatabase().removeFrequents();
		            app.getDatabase().resetCounters();
		            
		            app.getDatabase().removePreapproveds(false, true);
		            app.getDatabase().removeTraders();
				}
				else if (act.equalsIgnoreCase("suspend"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					// Suspends with a Long.MAX_VALUE duration, then stops the background service.
					app.getManager().suspend(Long.MAX_VALUE, 1);
					
					BxService.stop(AppContext.getContext());
				}
				else if (act.equalsIgnoreCase("resume") || act.equalsIgnoreCase("monitor"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					// resume makes the manager active and monitor makes it inactive; both then
					// apply that state and restart the service if it is enabled but not running.
					if (act.equalsIgnoreCase("resume"))
						app.getManager().setActive(true);
					else
						app.getManager().setActive(false);
					
					app.getManager().applyState();
					
					// Bring the service up again if it should be running
					try
					{
						if (app.isServiceEnabled())
						{
							if (!BxService.isRunning(AppContext.getContext()))
							{
								AppContext.log("Start service from Action");
								
								BxService.start(AppContext.getContext());
							}
						}
					}
					catch (Exception ex)
					{
						AppContext.handleException(ex, false);
					}
				}
				else if (act.equalsIgnoreCase("flush"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getManager().flush();
				}
				else if (act.equalsIgnoreCase("removetransactions"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					// "day" defaults to 0 when absent and is passed to removeTransactions
					// unchanged.
					Long day = jo.optLong("day", 0);
					
					app.getDatabase().removeTransactions(day);
				}
				else if (act.equalsIgnoreCase("removefrequents"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getDatabase().removeFrequents();
				}
				else if (act.equalsIgnoreCase("removepreapproveds"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					// Defaults remove server-side preapproveds but not client-side ones.
					Boolean cli = jo.optBoolean("cli", false);
					Boolean svr = jo.optBoolean("svr", true);
					
					app.getDatabase().removePreapproveds(cli, svr);
				}
				else if (act.equalsIgnoreCase("removetraders"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getDatabase().removeTraders();
				}
				else if (act.equalsIgnoreCase("requestpreapproveds"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
			        Double lat = jo.optDouble("lat", 0.0);
			        Double lng = jo.optDouble("lng", 0.0);
			        Integer ran = jo.optInt("ran", app.getManager().getRange());
			        
			        // Both coordinates being exactly 0.0 means no position was given: the locator
			        // is refreshed and its current location is used, and "ran" is ignored on that
			        // path.
			        if (lat == 0.0 && lng == 0.0)
            		{
                    	app.getLocator().update(true, true);
                    	
                        app.getManager().requestPreapprovedsFor(app.getLocator().getLocation());
            		}
                    else
                    {
                        app.getManager().requestPreapproveds(lat, lng, 0L, ran);
                    }
				}
				else if (act.equalsIgnoreCase("requesttraders"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getServer().requestTraders(0L);
				}
				else if (act.equalsIgnoreCase("requestassets"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getAssetLoader().request(0L, true);
				}
				else if (act.equalsIgnoreCase("setserver"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					String url = jo.getString("url");
					
					app.getServer().setServer(url);
				}
				else if (act.equalsIgnoreCase("startscan"))
				{
					// An expired start action is dropped before its window or geofence is checked.
					if (isExpired(sr, jo))
					{
						AppContext.log("Expire action: " + act + " " + AppContext.mask(sr.data));
						
						app.getDatabase().removeAction(sr.id);
						
						continue;
					}
					
					// Outside its time window or geofence the record is left in the queue and
					// checked again on a later pass.
					if (isWithinTimeframe(sr, jo) && isWithinGeofence(sr, jo))
					{
						AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
						
						app.getDatabase().removeAction(sr.id);
						
						// Values are given in seconds and passed in milliseconds: the defaults
						// give a duration of 1,800,000 and a frequency of 60,000.
						Long dur = (jo.optLong("dur", 1800) * 1000);
						Long fre = (jo.optLong("fre", 60) * 1000);
						
						app.getManager().startScan(dur, fre);
					}
				}
				else if (act.equalsIgnoreCase("stopscan"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getManager().stopScan();
					
					// Queued startscan records are deleted from the database by their raw names;
					// the in-memory list still holds them, which is why the pass ends with break
					// below.
					for (SpotRecord sb : actions)
					{
						if (sb.action.equalsIgnoreCase("startscan"))
						{
							app.getDatabase().removeAction(sb.id);
						}
					}
					
					break;
				}
				else if (act.equalsIgnoreCase("startdatausage"))
				{
					if (isExpired(sr, jo))
					{
						AppContext.log("Expire action: " + act + " " + AppContext.mask(sr.data));
						
						app.getDatabase().removeAction(sr.id);
						
						continue;
					}
					
					if (isWithinTimeframe(sr, jo) && isWithinGeofence(sr, jo))
					{
						AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
						
						app.getDatabase().removeAction(sr.id);
						
						Long dur = (jo.optLong("dur", 1800) * 1000);
						// Defaults reuse the current frequencies, but in whole seconds: a current
						// cellular frequency of 90,500 ms becomes 90 and then 90,000.
						Long frc = (jo.optLong("frc", app.getDataUsage().getCellularFrequency() / 1000) * 1000);
						Long frf = (jo.optLong("frf", app.getDataUsage().getWifiFrequency() / 1000) * 1000);
						Boolean spe = jo.optBoolean("spe", false);
						
						app.getDataUsage().start(dur, frc, frf, spe);
					}
				}
				else if (act.equalsIgnoreCase("stopdatausage"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getDataUsage().stop();
					
					for (SpotRecord sb : actions)
					{
						if (sb.action.equalsIgnoreCase("startdatausage"))
						{
							app.getDatabase().removeAction(sb.id);
						}
					}
					
					break;
				}
				else if (act.equalsIgnoreCase("startspeed"))
				{
					if (isExpired(sr, jo))
					{
						AppContext.log("Expire action: " + act + " " + AppContext.mask(sr.data));
						
						app.getDatabase().removeAction(sr.id);
						
						continue;
					}
					
					if (isWithinTimeframe(sr, jo) && isWithinGeofence(sr, jo))
					{
						AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
						
						app.getDatabase().removeAction(sr.id);
						
						Long dur = (jo.optLong("dur", 1800) * 1000);
						Long fre = (jo.optLong("fre", app.getSpeedTest().getFrequency() / 1000) * 1000);
						
						app.getSpeedTest().start(dur, fre);
					}
				}
				else if (act.equalsIgnoreCase("stopspeed"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
					
					app.getSpeedTest().stop();
					
					for (SpotRecord sb : actions)
					{
						if (sb.action.equalsIgnoreCase("startspeed"))
						{
							app.getDatabase().removeAction(sb.id);
						}
					}
					
					break;
				}
				else if (act.equalsIgnoreCase("postdiagnostic"))
				{
					AppContext.log("Do action: " + act + " " + AppContext.mask(sr.data));
										
					app.getDatabase().removeAction(sr.id);
					
					String title = "";
					String desc = "";
					
					// The "cat" value selects one diagnostic report; a value with no branch adds
					// no diagnostic but still reaches the upload at the end.
					Integer cat = jo.optInt("cat", 0);
					
					if (cat.equals(100))
					{
						// Gap between the app clock and the system clock in seconds; it is added
						// to the title only when more than one second either way.
						Long go = (AppContext.now() - System.currentTimeMillis()) / 1000L;
						title = AppContext.formatDate(AppContext.now(), false) + " " + AppContext.formatTime(AppContext.now(), false) + (Math.abs(go) > 1 ? (" " + go.toString()) : "");
						
						if (app.getManager().isSuspended())
						{
							Long mn = app.getManager().getSuspendDuration();
							// Long.MAX_VALUE reads as "forever"; a duration of 1 or less adds no
							// duration text.
							String dur = (mn == Long.MAX_VALUE ? " forever" : (mn > 1 ? (" for " + AppContext.formatDuration(mn, false)) : ""));
							String ssid = app.getManager().getSuspendSsid();
							desc = "Suspended" + dur + (ssid.length() > 0 ? ((dur.length() > 0 ? " and" : "") + " as long as \"" + ssid + "\" is still available") : "");
						}
						else if (app.getWifi().isConnected())
						{
							desc = "Connected to \"" + app.getWifi().getConnectedSsid() + "\"";
							
							SpotGroup sg = app.getManager().getCurrentGroup();
							
							// Duration and byte count are added only for the newest connection of
							// the current group, and only while it has not ended and has no error
							// code.
							if (sg != null && sg.connections.size() > 0 && !sg.connections.get(0).ended && sg.connections.get(0).errorCode == 0)
							{
								Long ds = sg.connections.get(0).endTime - sg.connections.get(0).startTime;
								Long ts = sg.connections.get(0).endBytes - sg.connections.get(0).startBytes;

								desc = desc + " for " + AppContext.formatDuration(ds, false) + " and " + AppContext.formatBytes(ts, 0);
							}
						}
						else if (app.getWifi().isAirplaneMode())
						{
							desc = "Airplane mode";
						}
						else
						{
							desc = "Not connected";
							
							// Seeing no connection here also notifies the manager of a disconnect,
							// so this report can change manager state.
							app.getManager().onDisconnected();
						}
						
						desc += " at " + title + ", Build " + AppContext.getBuildNumber() + " " + AppContext.getBuildName() + " " + AppContext.getVersion() + " " + app.getDeviceInfo();
						
						app.getDatabase().addDiagnostic(100, "Ping", desc);
					}
					else if (cat.equals(101))
					{					
						// Zero values fall back to the defaults: mask 0 selects every bit, count 0
						// becomes 20 entries, end 0 means no upper limit.
						Integer mask = jo.optInt("fla", 0);
						String filter = jo.optString("fil", "");
						Long count = jo.optLong("cnt", 20);
						Long start = jo.optLong("sta", 0);
						Long end = jo.optLong("end", Long.MAX_VALUE);
						
						if (mask == 0)
							mask = 65535;
						if (count == 0)
							count = 20L;
						if (end == 0)
							end = Long.MAX_VALUE;
						
						desc = "";
						
						title = AppContext.getDiagnostics(false);
						
						String first = "";
						String last = "";
						Integer lines = 0;
								
						// Log entries are separated by a blank line (CRLF twice); the filter
						// string is passed straight to readLog.
						String[] aLog = AppContext.readLog(filter).split("\r\n\r\n");
						
						// Walk the log from the newest entry back
						for (Integer i=aLog.length-1; i>=0; i--)
						{
							Boolean keep = false;
							
							String line = aLog[i];
							
							// Lines holding the ":: === ", ":: --- " or ":: ... " markers are kept
							// whatever the mask. The other kinds need their bit: 1 for UNEXPECTED
							// and stack lines, 2 for SVR lines without "Diagnostic", 16 for APP, 4
							// for ">>>", 8 for CAP.
							if (line.contains(":: === ") || line.contains(":: --- ") || line.contains(":: ... "))
							{
								keep = true;
							}
							else if ((mask & 1) > 0 && (line.contains(":: UNEXPECTED ") || line.startsWith("\tat ")))
							{
								keep = true;
							}
							else if ((mask & 2) > 0 && line.contains(":: SVR ") && !line.contains("Diagnostic"))
							{
								keep = true;
							}
							else if ((mask & 16) > 0 && line.contains(":: APP "))
							{
								keep = true;
							}
							else if ((mask & 4) > 0 && line.contains(":: >>> "))
							{
								keep = true;
							}
							else if ((mask & 8) > 0 && line.contains(":: CAP "))
							{
								keep = true;
							}
							
							try
							{
								if (keep && line.length() > 10)
								{
									String time = "";
									// The timestamp sits between a matching pair of brackets of
									// any of four kinds at the start of the entry; entries with no
									// such prefix keep their mask result and skip the time filter.
									String s1 = line.substring(0, 1);
									if (s1.equals("["))
										time = line.substring(1, line.indexOf("]"));
									if (s1.equals("("))
										time = line.substring(1, line.indexOf(")"));
									if (s1.equals("<"))
										time = line.substring(1, line.indexOf(">"));
									if (s1.equals("{"))
										time = line.substring(1, line.indexOf("}"));
									
									if (time.length() > 0)
									{
										Calendar now = new GregorianCalendar();
										// Log times have no year, so the current year is inserted
										// at each space, turning a value of form "M/d H:mm:ss"
										// into "M/d/yyyy H:mm:ss" for the parser. A parse failure
										// is only logged and leaves the entry kept.
										time = time.replace(" ", "/" + Integer.toString(now.get(Calendar.YEAR)) + " ");
										
										SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy H:mm:ss", Locale.US);
										Date dt = sdf.parse(time);
										Long dl = dt.getTime() / 1000;
										
										// "sta" and "end" are compared as seconds against the
										// parsed local time.
										if (dl < start || dl > end)
										{
											keep = false;
										}
									}
								}
							}
							catch (Exception ex)
							{
								AppContext.log(ex.toString());
							}
							
							if (!keep)
								continue;
							
							// Walking backwards, the first kept entry is the newest and becomes
							// "last"; each later one overwrites "first", which ends as the oldest
							// kept entry.
							if (lines == 0)
								last = line;
							else
								first = line;
							
							lines++;
							
							// Prepending keeps the output in chronological order even though the
							// walk runs newest first.
							desc = line + (desc.length() > 0 ? ("\r\n\r\n" + desc) : "");

							// Only kept entries count toward the limit, so the default stops after
							// 20 matching entries.
							count--;
							if (count <= 0)
								break;
						}
						
						Calendar cl = Calendar.getInstance();
						// Zone plus DST offset in whole hours, e.g. -18,000 s gives -5 and prints
						// "GMT-5"; zero or positive values get a "+".
						Integer off = (cl.get(Calendar.ZONE_OFFSET) + cl.get(Calendar.DST_OFFSET)) / 1000;
						Long hr = Long.valueOf(off.longValue()) / 3600;

						first = AppContext.getLogTime(first);
						last = AppContext.getLogTime(last);

						// The result has the header with range and entry count, the diagnostics
						// text from getDiagnostics, then the entries.
						desc = "Log from " + first + " to " + last + " (" + lines.toString() + " entries) GMT" + (hr >= 0 ? "+" : "") + hr.toString() + "\r\n\r\n" + title + "\r\n\r\n" + desc;
						title = "Log";
						
						app.getDatabase().addDiagnostic(101, title, desc);
					}
					else if (cat.equals(102))
					{
						Integer mask = jo.optInt("fla", 0);
						String filter = jo.optString("fil", "");
						Long count = jo.optLong("cnt", 20);
						Long start = jo.optLong("sta", 0);
						Long end = jo.optLong("end", Long.MAX_VALUE);
						
						if (mask == 0)
							mask = 65535;
						if (count == 0)
							count = 20L;
						if (end == 0)
							end = Long.MAX_VALUE;
					
						// Keys are seeded in a fixed order, all MOBILE periods then all WIFI
						// periods from Lifetime to Hourly, so the report order never depends on
						// the samples.
						String[] aTitles = new String[] { "Lifetime", "Yearly", "Monthly", "Weekly", "Daily", "Hourly" };
						LinkedHashMap<String, String> lhm = new LinkedHashMap<String, String>();
						
						for (Integer i=0; i<6; i++)
							lhm.put("MOBILE " + aTitles[i], "");
						for (Integer i=0; i<6; i++)
							lhm.put("WIFI " + aTitles[i], "");
						
						Long today_wifi = 0L;
						Long today_mobile = 0L;
						
						ArrayList<BandwidthSample> bands = app.getDatabase().getBandwidthSamples();
						
						for (BandwidthSample band : bands)
						{
							// The period indexes aTitles, so only periods 0 to 5 are used; other
							// samples are ignored.
							if (band.period < 6)
							{
								for (KeyedValue kv : band.values)
								{
									// Combines the sample value times 1000 with the sample span
									// divided by 1000 into one Long passed to formatUsage.
									Long delta = ((Long)(kv.value * 1000L)) + ((Long)((kv.end - kv.start) / 1000L));
									
									// Period 4 holds today's figures
									if (band.period == 4)
									{
										if (((KeyedValue)kv).key.contains("MOBILE"))
											today_mobile = delta;
										else if (((KeyedValue)kv).key.contains("WIFI"))
											today_wifi = delta;
									}
									
									String st = kv.key + " " + aTitles[band.period];

									String entries = lhm.get(st);

									// A key is assumed to be one of the seeded ones; several
									// values for the same key and period are joined with ", ".
									lhm.put(st, entries + (entries.length() > 0 ? ", " : "") + AppContext.formatUsage(delta));
								}
							}
						}
						
						desc = "Today's usage " + AppContext.formatUsage(today_mobile) + " cellular, " + AppContext.formatUsage(today_wifi) + " wifi";
						
						desc += "\n\nCELLULAR";
						
						String mobile = "";
						// Two passes over the same map split it into the CELLULAR and WIFI
						// sections, each line having its prefix removed.
						for (String stYear : lhm.keySet())
						{
							String stValues = (String) lhm.get(stYear);
							
							if (stYear.toString().contains("MOBILE"))
								mobile += (mobile.length() > 0 ? "\n" : "") + "- " + stYear.toString().replace("MOBILE ","") + ": " + stValues.toString();
						}
						
						desc += "\n" + mobile;
						
						desc += "\n\nWIFI";
						
						String wifi = "";
						for (String stYear : lhm.keySet())
						{
							String stValues = (String) lhm.get(stYear);
							
							if (stYear.toString().contains("WIFI"))
								wifi += (wifi.length() > 0 ? "\n" : "") + "- " + stYear.toString().replace("WIFI ","") + ": " + stValues.toString();
						}
						
						desc += "\n" + wifi;
						
						app.getDatabase().addDiagnostic(102, "Statistics", desc);
					}
					else if (cat.equals(103))
					{
						// nhc records that Wi-Fi was switched on only for this report, so it is
						// switched off again after the upload.
						Boolean nhc = false;
						
						if (!app.getWifi().isEnabled())
						{
							nhc = true;
							
							app.getWifi().enable();
						}
						
						desc = "";
						
						ArrayList<NetworkProfile> profiles = app.getWifi().getConfiguredNetworks();
						
						for (NetworkProfile profile : profiles)
							desc = desc + (desc.length() > 0 ? "; " : "") + profile.ssid + (profile.bssid.length() > 0 ? (" " + profile.bssid) : "");
						
						ArrayList<CounterRecord> counters = app.getDatabase().getCounters();
						
						for (CounterRecord cr : counters)
							desc = desc + (desc.length() > 0 ? "; " : "") + "(" + cr.ssid + (cr.bssid.length() > 0 ? (" " + cr.bssid) : "") + ")";
							
						if (desc.length() == 0)
							desc = "None";
						
						app.getDatabase().addDiagnostic(103, "Configured", desc);
						
						app.getServer().upload();
						
						if (nhc)
						{
							app.getWifi().disable();
						}
					}
					else if (cat.equals(104))
					{
						desc = "";
						
						Boolean nhc = false;
						
						if (!app.getWifi().isEnabled())
						{
							nhc = true;
							
							app.getWifi().enable();
						}
						
						String uad = "USER-ADDED:";
						Integer uac = 0;
						
						for (SpotSettings ss : app.getDatabase().getHotspots().values())
						{
							if (ss.type != HotspotType.USER_ADDED)
								continue;
							
							try
							{
								uac++;
								
								// Decrypting each stored secret may fail; the raw stored value is
								// then used, null becomes "", and only masked values reach the
								// report.
								String cry = ss.captive;
								try	{
									cry = app.getDatabase().decrypt(ss.captive);
								} catch (Exception e) {}
								if (cry == null)
									cry = "";
									
								uad += "\n- \"" + ss.ssid + "\"" + (ss.key.length() > 0 ? " (Secure)" : " (Open)") + (ss.address.length() > 0 ? (" " + ss.address.replace("\n", " ")) : "") + " " + ss.latitude.toString() + "," + ss.longitude.toString() + (cry.length() > 0 ? (" " + AppContext.mask(cry)) : "");
							}
							catch (Exception ex)
							{
								uad += "\n- \"" + ss.ssid + "\" ERROR";
							}
						}
						// Each section prints "None" when it had no entries.
						if (uac == 0)
							uad += "\nNone";
						
						String ad = "\n\nDOWNLOADED:";
						Integer ac = 0;
						
						for (SpotSettings ss : app.getDatabase().getHotspots().values())
						{
							if (ss.type != HotspotType.DOWNLOADED)
								continue;
							
							try
							{
								ac++;
								
								String cmy = ss.key;
								try	{
									cmy = (ss.key.length() > 0 ? app.getDatabase().decrypt(ss.key) : "");
								} catch (Exception e) {}
								if (cmy == null)
									cmy = "";
								
								String ckey = ss.captive;
								try	{
									ckey = app.getDatabase().decrypt(ss.captive);
								} catch (Exception e) {}
								if (ckey == null)
									ckey = "";
								
								ad += "\n- \"" + ss.ssid + "\"" + (cmy.length() > 0 ? (" " + AppContext.mask(cmy)) : " (Open)") + " " + ss.scoreLabel + " " + ss.speedLabel + " " + ss.address.replace("\n", " ") + " " + ss.latitude.toString() + "," + ss.longitude.toString() + (ckey.length() > 0 ? (" " + AppContext.mask(ckey)) : "");
							}
							catch (Exception ex)
							{
								ad += "\n- \"" + ss.ssid + "\" ERROR";
							}
						}
						
						if (ac == 0)
							ad += "\nNone";
						
						desc += uad + ad;
						
						desc += "\n\nREGIONS:";
						
						Integer rc = 0;
						
						for (SpotSettings ss : app.getDatabase().getRegions())
						{
							try
							{
								rc++;
								
								desc += "\n- " + ss.latitude.toString() + "," + ss.longitude.toString() + " " + ss.range + "m";
							}
							catch (Exception ex)
							{
								desc += "\n- \"" + ss.ssid + "\" ERROR";
							}
						}
						if (rc == 0)
							desc += "\nNone";
						
						desc += "\n\nTRADERS:";
						
						Integer tc = 0;
						
						ArrayList<ConnectionRecord> traders = app.getDatabase().getTraders();
						
						for (ConnectionRecord cr : traders)
						{
							try
							{
								tc++;
								
								String cs1 = cr.key;
								try	{
									cs1 = (cr.key.length() > 0 ? app.getDatabase().decrypt(cr.key) : "");
								} catch (Exception e) {}
								if (cs1 == null)
									cs1 = "";

								String cs2 = cr.credentials;
								try	{
									cs2 = app.getDatabase().decrypt(cr.credentials);
								} catch (Exception e) {}
								if (cs2 == null)
									cs2 = "";

								desc += "\n- " + cr.traderId + " \"" + cr.name + "\"" + (cs1.length() > 0 ? " " + AppContext.mask(cs1) : "") + " " + cr.type + (cs2.length() > 0 ? " " + AppContext.mask(cs2) : "");
							}
							catch (Exception ex)
							{
								desc += "\n- \"" + cr.traderId + "\" ERROR";
							}
						}
						if (tc == 0)
							desc += "\nNone";
						
						// The totals line is put in front of all sections once every count is
						// known.
						desc = uac.toString() + " user-added, " + ac.toString() + " downloaded, " + rc.toString() + " regions, " + tc.toString() + " traders\n\n" + desc;
						
						app.getDatabase().addDiagnostic(104, "Preapproved", desc);
						
						app.getServer().upload();
						
						if (nhc)
						{
							app.getWifi().disable();
						}
					}
					else if (cat.equals(105))
					{
						desc = "";
					
						ArrayList<TransferItem> bl = app.getDatabase().getBlacklist();
						
						// The count includes every entry, even those whose line fails to format
						// and is left out.
						desc = Integer.toString(bl.size()) + " blacklisted\n";
						
						for (TransferItem ti : bl)
						{
							try
							{
								desc += "\n- \"" + ti.ssid + "\" " + ti.bssid + ";" + ti.latitude.toString() + ";" + ti.longitude.toString() + ";" + AppContext.formatTimestamp(ti.expires / 1000L) + ";" + ti.flag.toString() + ";" + ti.code.toString();
							}
							catch (Exception ex)
							{
							}
						}
						
						app.getDatabase().addDiagnostic(105, "Blacklisted", desc);
						
						app.getServer().upload();
					}
					
					// Runs after every category, including values that added no diagnostic.
					app.getServer().upload();
				}
				else
				{
					// Unrecognised names, including ones whose package prefix did not match, are
					// dropped so they do not stay in the queue.
					AppContext.log("Unknown action: " + act + " " + AppContext.mask(sr.data));
					
					app.getDatabase().removeAction(sr.id);
				}
			}
			catch (Exception ex)
			{
				AppContext.reportException(ex);
			}
		}
	}

	/**
	 * Returns true when the action is past its expiry and also when reading it fails, so a record
	 * that cannot be checked is treated as expired and removed.
	 */
	private Boolean isExpired(SpotRecord sr, JSONObject jo)
	{
		try
		{
			// "exp" is compared in seconds with the app clock; without it, the limit is the
			// record's creation value plus 2,592,000.
			Long exp = jo.optLong("exp", sr.created + 2592000);
			
			if (AppContext.now() / 1000 < exp)
				return false;
		}
		catch (Exception ex)
		{
			AppContext.reportException(ex);
		}
		
		return true;
	}
	
	/**
	 * Returns false only when a window is set and the local time of day lies outside it; a failure
	 * while checking counts as inside.
	 */
	private Boolean isWithinTimeframe(SpotRecord sr, JSONObject jo)
	{
		try
		{
			Long tfs = jo.optLong("tfs", 0L);
			Long tfe = jo.optLong("tfe", 0L);
			
			if (tfs != 0 || tfe != 0)
			{
				Date dt = new Date();
				Calendar calendar = Calendar.getInstance();
				Long tz = ((calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 1000L);
				// UTC time of day plus the zone and DST offset, e.g. 08:00 UTC at +2 h gives 28,800
				// + 7,200 = 36,000. The result is wrapped back into one day.
				Long now = ((dt.getTime() / 1000L) % 86400L) + tz;
				
				// Wraps the local time back into 0 to 86,400 seconds after the offset is added;
				// exactly 86,400 is left as it is.
				if (now < 0)
					now += 86400;
				if (now > 86400)
					now -= 86400;
				
				// Both bounds are inclusive seconds of the day and are compared directly, so a
				// window is only matched when tfs is not greater than tfe.
				if (now < tfs || now > tfe)
					return false;
				
				AppContext.log("Action within timeframe: " + sr.action + " " + sr.data + " s=" + tfs.toString() + ",e=" + tfe.toString());
			}
		}
		catch (Exception ex)
		{
			AppContext.reportException(ex);
		}
		
		return true;
	}

	/**
	 * Checks the locator's position against a box of north, south, east and west bounds; returns
	 * true when no box is set or a check fails.
	 */
	private Boolean isWithinGeofence(SpotRecord sr, JSONObject jo)
	{
		try
		{
			Double gfn = jo.optDouble("gfn", 0.0);
			Double gfs = jo.optDouble("gfs", 0.0);
			Double gfe = jo.optDouble("gfe", 0.0);
			Double gfw = jo.optDouble("gfw", 0.0);
			
			// The box is active when north differs from south or east from west, so all four
			// bounds at 0.0 mean no geofence.
			if (gfn - gfs != 0.0 || gfe - gfw != 0.0)
			{
				Double lat = app.getLocator().getLatitude();
				Double lng = app.getLocator().getLongitude();
				
				// Bounds are inclusive: with south 10, north 20, west 30 and east 40, a position
				// of 15, 35 passes and 25, 35 fails.
				if (lat < gfs || lat > gfn || lng < gfw || lng > gfe)
				{
					return false;
				}
				
				AppContext.log("Action within geofence: " + sr.action + " " + sr.data + " n=" + gfn.toString() + ",s=" + gfs.toString() + ",e=" + gfe.toString() + ",w=" + gfw.toString());
			}
		}
		catch (Exception ex)
		{
			AppContext.reportException(ex);
		}
			
		return true;
	}
}
