package com.rallerix.spotwifi.mobipcs2;

import org.json.JSONObject;

/**
 * The log, after errors were queued for it: kept as diagnostic 101 (as the user's send-log keeps
 * it) and sent with the other stored diagnostics.
 */
class ErrorLog {
	final AppContext app;

	ErrorLog(AppContext app) {
		this.app = app;
	}

	void save() {
		try {
			app.getDatabase().logEvent(101, "Log", AppContext.readLog());
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}

	// Queued, not sent: ErrorFlushTask runs on the main looper. The queued request holds them.
	void submit() {
		try {
			app.getServer().queue("Diagnostics", new JSONObject().put("dia", app.getServer().describe(app.getDatabase().getDiagnostics())));
			app.getDatabase().clearDiagnostics();
		} catch (Exception e) {
			AppContext.logException(e);
		}
	}
}
