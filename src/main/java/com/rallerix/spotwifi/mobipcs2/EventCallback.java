/*
 * Declares callbacks with no return value: an enabled flag, a position with accuracy and bearing
 * fields, a count, a range, messages, text, item arrays, a pair of ConnectionState values, and
 * argument-less start, retry, reset, finish, stop, clear and refresh signals.
 */
package com.rallerix.spotwifi.mobipcs2;

public interface EventCallback {
	void setEnabled(Boolean enabled);

	void onPosition(Double latitude, Double longitude, Integer accuracy,
			Integer compassBearing, Integer compassVar, Integer direction);

	void onCount(Integer count);

	void onRange(Integer fromDBm, Integer toDBm);

	void onMessage(Integer type, Integer id, String text);

	void onText(String text);

	void onItems(String[] items);

	void onRoute(ConnectionState fromState, ConnectionState toState);

	void onStart();

	void onRetry();

	void onReset();

	void onFinish();

	void onStop();

	void onClear();

	void onRefresh();
}
