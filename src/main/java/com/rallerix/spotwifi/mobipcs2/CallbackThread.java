/*
 * Runs on its own thread and takes JSON event records from the shared queue
 * BxLibrary.pendingCallbacks, passing each recent one to BxLibrary.listener according to its "nam"
 * field. Each record carries a "zul" timestamp, and records older than BxLibrary.defaultTimeout
 * are logged and discarded. The loop stops when the queue is empty. The finally block always
 * clears BxLibrary.dispatcher and calls AppContext.exitThread, which pairs with enterThread at the
 * start. If any record throws, the remaining records stay queued for a later run.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CallbackThread extends Thread {
    final BxLibrary cache;

    CallbackThread(BxLibrary cache) {
        this.cache = cache;
    }

    @Override
    public void run() {
        AppContext.enterThread("Callback");
        try {
            // Stores the start time of this drain in shared static state, before any record is
            // read.
            BxLibrary.lastDispatch = AppContext.currentTime();
            // An empty queue yields null, so the loop body never runs and the thread goes straight
            // to cleanup.
            JSONObject callback = (JSONObject) BxLibrary.pendingCallbacks.poll();
            while (callback != null) {
                String callbackName = callback.getString("nam");

                // The timestamp must use the same clock as AppContext.currentTime(). For example,
                // with now = 10000 and timeout = 3000, a record is kept only if its timestamp is
                // greater than 7000, so exactly 7000 is dropped.
                long timestamp = callback.getLong("zul");
                // Events older than the timeout are dropped instead of dispatched
                if (timestamp > AppContext.currentTime() - BxLibrary.defaultTimeout) {
                    // A name that matches none of the branches is dropped without any log line.
                    if (callbackName.equals("Suspended")) {
                        BxLibrary.log("Callback: Suspended");
                        // The listener is checked for each event, so with no listener set the
                        // event is still logged and removed from the queue.
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onSuspended();
                        }
                    } else if (callbackName.equals("Resumed")) {
                        BxLibrary.log("Callback: Resumed");
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onResumed();
                        }
                    } else if (callbackName.equals("Status")) {
                        // "sta" is a position in ConnectionStatus.values(), so 19 gives CONNECTED.
                        // A value outside 0 to 19 throws, which the generic catch below handles,
                        // and that ends the drain.
                        ConnectionStatus s = ConnectionStatus.values()[callback.getInt("sta")];
                        BxLibrary.log("Callback: Status changed to " + s.toString());
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onStatus(s);
                        }
                    } else if (callbackName.equals("Connecting")) {
                        BxLibrary.log("Callback: Connecting");
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onConnecting();
                        }
                    } else if (callbackName.equals("Connected")) {
                        String sid = callback.getString("sid");
                        BxLibrary.log("Callback: Connected " + sid);
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onConnected(sid);
                        }
                    } else if (callbackName.equals("HotspotInfo")) {
                        String inf = callback.getString("inf");
                        String url = callback.getString("url");
                        BxLibrary.log("Callback: HotspotInfo " + inf + " " + url);
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onHotspotInfo(inf, url);
                        }
                    } else if (callbackName.equals("Disconnected")) {
                        BxLibrary.log("Callback: Disconnected");
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onDisconnected();
                        }
                    } else if (callbackName.equals("AttemptingSignIn")) {
                        BxLibrary.log("Callback: Attempting sign in");
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onAttemptingSignIn();
                        }
                    } else if (callbackName.equals("SignInRequired")) {
                        BxLibrary.log("Callback: Sign in required");
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onSignInRequired();
                        }
                    } else if (callbackName.equals("Downloaded")) {
                        Integer cnt = callback.getInt("cnt");
                        BxLibrary.log("Callback: Downloaded " + cnt.toString() + " hotspots");
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onDownloaded(cnt);
                        }
                    } else if (callbackName.equals("FrequentsAvailable")) {
                        // Copies the JSON array of session ids into a String[] so the listener
                        // receives a plain array.
                        List<String> list = new ArrayList<>();
                        JSONArray sids = callback.getJSONArray("sids");
                        for (int i = 0; i < sids.length(); ++i) {
                            list.add(sids.getString(i));
                        }
                        String[] array = list.toArray(new String[list.size()]);
                        BxLibrary.log("Callback: Frequent hotspots available " + TextUtils.join(", ", array));
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onFrequentsAvailable(array);
                        }
                    } else if (callbackName.equals("CredentialsCheck")) {
                        Boolean res = callback.getBoolean("res");
                        BxLibrary.log("Callback: Credentials check " + res.toString());
                        if (BxLibrary.listener != null) {
                            BxLibrary.listener.onCredentialsCheck(res);
                        }
                    } else if (callbackName.equals("RadioNeeded")) {
						// The "ena" field is passed to the listener as its disabledByUser
						// argument.
						Boolean disabledByUser = callback.getBoolean("ena");
						BxLibrary.log("Callback: Radio needed " + disabledByUser.toString());
						if (BxLibrary.listener != null) {
							BxLibrary.listener.onRadioNeeded(disabledByUser);
						}
                    }
                } else {
                    BxLibrary.log("Callback: " + callbackName + " is too old and has been deleted");
                }
                // The next record is fetched only after the current one is handled, so records
                // queued during dispatch are also handled in this run.
                callback = (JSONObject) BxLibrary.pendingCallbacks.poll();
            }
            // This is the only call in the try block that declares InterruptedException.
            CallbackThread.sleep(0);
        } catch (InterruptedException ex) {
            AppContext.logMessage("Callback was interrupted");
            BxLibrary.log("Callback was interrupted");
        } catch (Exception ex) {
            // Missing JSON keys, bad ordinals and exceptions from the listener all end up here.
            // They are logged, and the rest of the queue is left unread.
            AppContext.logException(ex);
        } finally {
            // This runs on every exit path, so the dispatcher reference is reset even after a
            // failure.
            BxLibrary.dispatcher = null;
            AppContext.exitThread();
        }
    }
}
