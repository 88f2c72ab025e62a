/*
 * Keeps one best-known device location and answers queries about it; it also geocodes addresses,
 * reads the serving cell and builds Wi-Fi scan JSON for a server lookup. The location lives in
 * static fields, so every instance shares it. Network, GPS and passive listeners feed
 * updateLocation, which decides whether a new fix replaces it, and the getters first call the
 * throttled refreshLastLocation to pull in last-known fixes. startUpdates runs network first, and
 * ProviderSwitcher, posted as the timeout, stops it and starts GPS only while accuracy is worse
 * than 100 m; stopUpdates cancels all of this.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoUtils {

	private AppContext app = null;
	/**
	 * Best fix held so far, static so all instances share it; null until a fix is accepted, and
	 * again once refreshLastLocation finds it older than maxLocationAge.
	 */
	private static Location lastLocation = null;
	/**
	 * Zone plus DST offset in milliseconds, read from the default Calendar when the held fix was
	 * accepted; e.g. a UTC+1 zone in summer gives 3600000 + 3600000 = 7200000.
	 */
	private static Integer fixTimeOffset = 0;
	/**
	 * Static monitor held by startUpdates and stopUpdates, so starting and stopping listeners
	 * cannot interleave, even across instances.
	 */
	private static final Object lock = new Object();

	/**
	 * Main-looper handler for the starters, the provider timeout and the passive restart, so they
	 * all run on the main thread; the requestLocationUpdates overload used by the starters
	 * delivers on the calling thread's Looper.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Non-null while a network or GPS request is in progress; isListening and startUpdates test
	 * these, and each listener unregisters itself once its field no longer points at it.
	 */
	LocationListener networkListener = null;
	LocationListener gpsListener = null;
	LocationListener passiveListener = null;
	/**
	 * Time of the latest provider request, set by startUpdates, the starters and ProviderSwitcher;
	 * getLastSeenMillis returns it.
	 */
	Long lastRequestTime = 0L;
	/**
	 * Network runs 5000 ms before the timeout fires, GPS 20000 ms, and the passive listener pauses
	 * 600000 ms after each fix before it is registered again.
	 */
	Long networkInterval = 5000L;
	Long gpsInterval = 20000L;
	Long passiveInterval = 600000L;

	/**
	 * Cached AllowLocation preference; the current value is the default when the preference is
	 * absent, so it starts true.
	 */
	private Boolean allowLocation = true;

	/**
	 * refreshLastLocation does its work at most once per minUpdateInterval, measured from
	 * lastUpdateCheck.
	 */
	private Long lastUpdateCheck = 0L;
	private Long minUpdateInterval = 1000L;
	/**
	 * Held fixes older than this are dropped, and last-known fixes older than this are ignored.
	 */
	private Long maxLocationAge = 300000L; // 5 minutes

	public GeoUtils(AppContext application) {
		app = application;
		// The passive listener starts with the object, so fixes requested by other apps arrive
		// even before startUpdates is called.
		startPassive();
	}

	public void loadAllowLocation() {
		allowLocation = app.getPreferences().getBoolean("AllowLocation", allowLocation);
	}

	public Boolean getAllowLocation() {
		// Rereads the preference on each call, so a change takes effect at the next startUpdates.
		allowLocation = app.getPreferences().getBoolean("AllowLocation", allowLocation);
		return allowLocation;
	}

	public Boolean hasGpsProvider() {
		Boolean gps = false;

		try {
			final LocationManager locationManager = (LocationManager) AppContext
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			// Tells whether the device has the provider at all, switched on or not; isGpsEnabled
			// checks the switch. A SecurityException yields false.
			if (locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
				gps = true;
			}
		} catch (SecurityException e) {
		}

		return gps;
	}

	public Boolean isGpsEnabled() {
		Boolean gps = false;

		try {
			final LocationManager locationManager = (LocationManager) AppContext
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				gps = true;
			}
		} catch (SecurityException e) {
		}

		return gps;
	}

	public Boolean hasNetworkProvider() {
		Boolean network = false;

		final LocationManager locationManager = (LocationManager) AppContext
				.getContext().getSystemService(Context.LOCATION_SERVICE);

		if (locationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null) {
			network = true;
		}

		return network;
	}

	public Boolean isNetworkEnabled() {
		Boolean network = false;

		final LocationManager locationManager = (LocationManager) AppContext
				.getContext().getSystemService(Context.LOCATION_SERVICE);

		if (locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			network = true;
		}

		return network;
	}

	public Boolean hasLocation() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		// A fix exactly at 0,0 counts as no fix; updateLocation uses the same test to let any new
		// fix replace such a held one.
		return ((getLatitude() == 0) && (getLongitude() == 0)) ? false : true;
	}

	public Long getLocationTime() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return ((lastLocation == null) ? 0 : lastLocation.getTime());
	}

	public Integer getFixTimeOffset() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		// Reports 0 while no fix is held, even though an older offset stays stored.
		return ((lastLocation == null) ? 0 : fixTimeOffset);
	}

	public Long getLocationAge() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		// With no fix the age is the current time itself, so isLocationFresh is false and
		// isLocationStale true for any maxAge below that.
		return ((lastLocation == null) ? AppContext.currentTime()
				: (AppContext.currentTime() - lastLocation.getTime()));
	}

	public Boolean isLocationFresh(Long maxAge) {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return (getLocationAge() <= maxAge ? true : false);
	}

	public Boolean isLocationStale(Long maxAge) {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return (getLocationAge() >= maxAge ? true : false);
	}

	public Double getLatitude() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return ((lastLocation == null) ? 0.0 : lastLocation.getLatitude());
	}

	public Double getLongitude() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return ((lastLocation == null) ? 0.0 : lastLocation.getLongitude());
	}

	public Long getAltitude() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return ((lastLocation == null) ? 0 : ((Double) lastLocation
				.getAltitude()).longValue());
	}

	public Long getAccuracy() {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return ((lastLocation == null) ? 0 : ((Float) lastLocation
				.getAccuracy()).longValue());
	}

	public Boolean isAccuracyWithin(Long maxAccuracy) {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		// An accuracy of 0, which getAccuracy also returns with no fix, never counts as within.
		// Accuracy is truncated to whole meters first, so 100.9 m passes a limit of 100.
		return (lastLocation == null) ? false
				: ((getAccuracy() == 0) ? false
						: ((getAccuracy() <= maxAccuracy) ? true : false));
	}

	public static Double offsetLatitude(Double latitude, Double longitude,
			Long meters) {
		// Converts meters to degrees of arc: 1000 m / 6371000 × 180/π ≈ 0.008993 degrees added to
		// the latitude; a negative distance moves south.
		final Double earthRadius = 6371000.0; // earth's mean radius in meters
		return latitude
				+ ((meters / earthRadius) * (180.0 / Math.PI));
	}

	public static Double offsetLongitude(Double latitude, Double longitude,
			Long meters) {
		// Same conversion divided by cos(latitude), since meridians converge: at 60° the cosine is
		// 0.5, so 1000 m becomes ≈ 0.017986 degrees. Near the poles the divisor approaches zero
		// and the offset grows without bound.
		final Double earthRadius = 6371000.0; // earth's mean radius in meters
		return longitude
				+ ((meters / (earthRadius * Math.cos(Math.PI * latitude / 180.0))) * (180.0 / Math.PI));
	}

	public static Long distanceMeters(Double latitude1, Double longitude1,
			Double latitude2, Double longitude2) {
		final Double earthRadius = 6371000.0; // earth's mean radius in meters
		// Haversine great-circle distance on a sphere of mean radius. E.g. from 0,0 to 1,0: dLat =
		// 0.0174533 rad, a ≈ 7.615e-5, c = 0.0174533, dist ≈ 111194.9 m, returned as 111194 after
		// truncation.
		double dLat = Math.toRadians(latitude2 - latitude1);
		double dLng = Math.toRadians(longitude2 - longitude1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(latitude1))
				* Math.cos(Math.toRadians(latitude2)) * Math.sin(dLng / 2)
				* Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double dist = earthRadius * c;

		return (long) dist;
	}

	public Long distanceTo(Double latitude, Double longitude) {
		// Refresh to take into account any new locations received before this
		// point
		refreshLastLocation();
		return ((lastLocation == null) ? 0
				: distanceMeters(lastLocation.getLatitude(),
						lastLocation.getLongitude(), latitude, longitude));
	}

	public Long getMaxAge() {
		// 25000 ms with the defaults: the network run plus the GPS run that ProviderSwitcher may
		// start after it.
		return networkInterval + gpsInterval;
	}

	public void refreshLastLocation() {
		try {
			// Throttle: after a check at 5000 ms, a call at 5500 ms is skipped because 5000 is not
			// below 5500 − 1000; the first call after 6000 ms proceeds.
			if (lastUpdateCheck < (AppContext.currentTime() - minUpdateInterval)) {
				lastUpdateCheck = AppContext.currentTime();

				// Expiring first lets a last-known fix of lower accuracy replace a held one that
				// has aged out, because updateLocation takes any fix when none is held.
				if ((lastLocation != null)
						&& (lastLocation.getTime() < (AppContext.currentTime() - maxLocationAge))) {
					lastLocation = null;
				}

				final LocationManager locationManager = (LocationManager) AppContext
						.getContext().getSystemService(Context.LOCATION_SERVICE);
				Location location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

				// Network is offered before GPS, so the GPS fix is judged against whichever fix
				// the network step left in place. Any exception, such as a missing location
				// permission, ends the refresh silently.
				if ((location != null)
						&& (location.getTime() > (AppContext.currentTime() - maxLocationAge))) {
					updateLocation("NETWORK", location);
				}

				location = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);

				if ((location != null)
						&& (location.getTime() > (AppContext.currentTime() - maxLocationAge))) {
					updateLocation("GPS", location);
				}
			}
		} catch (Exception e) {
		}
	}

	public Boolean isListening() {
		// Only the network and GPS listeners count; the passive listener is not considered.
		return ((networkListener == null) && (gpsListener == null)) ? false
				: true;
	}

	public void startUpdates(Boolean useNetwork, Boolean useGps) {
		synchronized (GeoUtils.lock) {
			// Does nothing while a network or GPS request is already running, when neither
			// provider is wanted, or when the AllowLocation preference is false.
			if ((useNetwork || useGps)
					&& ((networkListener == null) && (gpsListener == null) && getAllowLocation())) {
				// Re-arms the passive listener if it is unregistered at the moment, e.g. during
				// its 600000 ms pause.
				startPassive();

				try {
					final LocationManager locationManager = (LocationManager) AppContext
							.getContext().getSystemService(Context.LOCATION_SERVICE);

					refreshLastLocation();

					if (useNetwork) {
						if (isNetworkEnabled()) {
							// The listener object is created now so that isListening and the
							// starter see it; the registration itself is posted through
							// networkStarter onto the main looper.
							networkListener = new NetworkLocationListener(this);
							handler.removeCallbacks(networkStarter);
							handler.postDelayed(networkStarter, 0);
						} else {
							// Clearing the flag makes GPS start at once below and sets the timeout
							// to gpsInterval, instead of waiting for a network phase.
							useNetwork = false;
							AppContext
									.log("Unable to get NETWORK location, provider is disabled");
						}
					}

					if (useGps) {
						if (isGpsEnabled()) {
							gpsListener = new GpsLocationListener(this);
							// With network running, GPS only gets its listener object here;
							// ProviderSwitcher registers it after the network phase if accuracy is
							// still over 100 m.
							if (!useNetwork) {
								handler.removeCallbacks(gpsStarter);
								handler.postDelayed(gpsStarter, 0);
							}
						} else {
							useGps = false;
							AppContext
									.log("Unable to get GPS location, provider is disabled");
						}
					}

					if (useNetwork || useGps) {
						lastRequestTime = AppContext.currentTime();
						handler.removeCallbacks(timeoutTask);
						// E.g. both providers enabled: timeout at 5000 ms, then possibly GPS for
						// 20000 ms. Each starter posts the timeout again when it runs, measured
						// from the actual registration.
						handler.postDelayed(timeoutTask,
								useNetwork ? networkInterval : gpsInterval);
					}

				} catch (Exception e) {
					AppContext.logException(e);
				}
			}
		}
	}

	public void stopUpdates() {
		synchronized (GeoUtils.lock) {
			// Cancels starters that have not run and the pending timeout, then unregisters; the
			// passive listener is left as it is.
			handler.removeCallbacks(networkStarter);
			handler.removeCallbacks(gpsStarter);
			handler.removeCallbacks(timeoutTask);

			final LocationManager locationManager = (LocationManager) AppContext
					.getContext().getSystemService(Context.LOCATION_SERVICE);

			if (networkListener != null) {
				locationManager.removeUpdates(networkListener);
				AppContext
						.log("Stop getting NETWORK location: "
								+ getAccuracy().toString() + " meters");
			}

			if (gpsListener != null) {
				locationManager.removeUpdates(gpsListener);
				AppContext.log("Stop getting GPS location: "
						+ getAccuracy().toString() + " meters");
			}

			// Clearing the fields is what each listener checks on every fix; one that is no longer
			// current unregisters itself.
			networkListener = null;
			gpsListener = null;
		}
	}

	/**
	 * provider is only a label for the log; the same-provider test uses location.getProvider().
	 */
	void updateLocation(String provider, Location location) {
		Calendar calendar = Calendar.getInstance();

		if (location != null) {
			// With no held fix, or one at 0,0, any fix is taken as it is.
			if ((lastLocation == null)
					|| ((lastLocation.getLatitude() == 0) && (lastLocation
							.getLongitude() == 0))) {
				lastLocation = location;
				fixTimeOffset = calendar.get(Calendar.ZONE_OFFSET)
						+ calendar.get(Calendar.DST_OFFSET);
				AppContext.log("Update " + provider + " location: "
						+ getLatitude().toString() + ","
						+ getLongitude().toString() + " "
						+ getAccuracy().toString() + "m" + " ("
						+ AppContext.formatTime(getLocationTime()) + ")");
			} else {
				// A fix without altitude inherits the held one's, which changes the passed
				// Location in place before it is compared.
				if (location.getAltitude() == 0) {
					location.setAltitude(lastLocation.getAltitude());
				}

				// Time rule: more than 120000 ms newer always wins, more than 120000 ms older is
				// dropped, and within that window accuracy decides.
				final Long timeDelta = location.getTime()
						- lastLocation.getTime();
				final Boolean isSignificantlyNewer = timeDelta > 120000;
				final Boolean isSignificantlyOlder = timeDelta < -120000;
				final Boolean isNewer = timeDelta > 0;

				if (isSignificantlyNewer) {
					lastLocation = location;
					fixTimeOffset = calendar.get(Calendar.ZONE_OFFSET)
							+ calendar.get(Calendar.DST_OFFSET);
				} else if (!isSignificantlyOlder) {
					// Accuracy difference in meters, truncated to int; positive means the new fix
					// is worse. E.g. held 20 m, new 90 m, 30 s newer: a delta of 70 is worse but
					// not by over 100, so it wins only when both fixes come from the same
					// provider.
					final int accuracyDelta = (int) (location
							.getAccuracy() - lastLocation.getAccuracy());
					final Boolean isLessAccurate = accuracyDelta > 0;
					final Boolean isMoreAccurate = accuracyDelta < 0;
					final Boolean isSignificantlyLessAccurate = accuracyDelta > 100;
					final Boolean isFromSameProvider = providerEquals(
							location.getProvider(),
							lastLocation.getProvider());

					// Order matters: a more accurate fix wins even if it is older (within 120 s);
					// a newer one must be no worse, or worse by at most 100 m and from the same
					// provider.
					if (isMoreAccurate) {
						lastLocation = location;
						fixTimeOffset = calendar.get(Calendar.ZONE_OFFSET)
								+ calendar.get(Calendar.DST_OFFSET);
						AppContext.log("Update " + provider + " location: "
								+ getLatitude().toString() + ","
								+ getLongitude().toString() + " "
								+ getAccuracy().toString() + "m" + " ("
								+ AppContext.formatTime(getLocationTime()) + ")");
					} else if (isNewer && !isLessAccurate) {
						lastLocation = location;
						fixTimeOffset = calendar.get(Calendar.ZONE_OFFSET)
								+ calendar.get(Calendar.DST_OFFSET);
						AppContext.log("Update " + provider + " location: "
								+ getLatitude().toString() + ","
								+ getLongitude().toString() + " "
								+ getAccuracy().toString() + "m" + " ("
								+ AppContext.formatTime(getLocationTime()) + ")");
					} else if (isNewer && !isSignificantlyLessAccurate
							&& isFromSameProvider) {
						lastLocation = location;
						fixTimeOffset = calendar.get(Calendar.ZONE_OFFSET)
								+ calendar.get(Calendar.DST_OFFSET);
						AppContext.log("Update " + provider + " location: "
								+ getLatitude().toString() + ","
								+ getLongitude().toString() + " "
								+ getAccuracy().toString() + "m" + " ("
								+ AppContext.formatTime(getLocationTime()) + ")");
					}
				}
			}
		}
	}

	private boolean providerEquals(String provider1, String provider2) {
		// Null-aware, case-insensitive match, so "gps" equals "GPS" and two null providers are
		// equal.
		if (provider1 == null) {
			return provider2 == null;
		}

		return provider1.equalsIgnoreCase(provider2);
	}

	Runnable passiveStarter = new PassiveStarter(this);

	final void startPassive() {
		try {
			// Registers only when no passive listener exists; PassiveLocationListener sets the
			// field to null on each fix and schedules this call again.
			if (passiveListener == null) {
				passiveListener = new PassiveLocationListener(this);
				final LocationManager locationManager = (LocationManager) AppContext
						.getContext().getSystemService(Context.LOCATION_SERVICE);
				locationManager.requestLocationUpdates(
						LocationManager.PASSIVE_PROVIDER, 120000, 0,
						passiveListener); // at most one update every 2 minutes
				AppContext.log("Start getting PASSIVE location");
			}
		} catch (Exception e) {
			// A failed registration leaves the field null, so the next startPassive or
			// startUpdates tries again.
			passiveListener = null;
		}
	}

	private Runnable networkStarter = new NetworkStarter(this);

	private Runnable gpsStarter = new GpsStarter(this);

	/**
	 * Posted as the timeout of each provider run; ProviderSwitcher decides what happens when it
	 * fires.
	 */
	Runnable timeoutTask = new ProviderSwitcher(this);

	// /////////// Geocoding /////////////////////////

	public String getAddressName(Double latitude, Double longitude) {
		// Address lines of the first match joined by newlines; an empty string when there is no
		// match or the lookup throws.
		String addr = "";

		try {
			Geocoder geocoder = new Geocoder(AppContext.getContext());
			final List<Address> locations = geocoder.getFromLocation(latitude,
					longitude, 1);

			if (locations.size() > 0) {
				addr = "";

				// getMaxAddressLineIndex is inclusive, hence <=; it is -1 for an address without
				// lines, which adds no text.
				for (int i = 0; i <= locations.get(0).getMaxAddressLineIndex(); i++) {
					addr = addr
							+ ((addr.length() > 0) ? "\n" : "")
							+ locations.get(0).getAddressLine(i);
				}
			}
		} catch (Exception ex) {
			AppContext.log("Get name by coordinates: " + ex.toString());
		}

		return addr;
	}

	public ArrayList findCoordinates(String addressName) {
		return findCoordinatesNear(addressName, false, 0.0, 0.0);
	}

	public ArrayList findCoordinatesNear(String addressName,
			Boolean useCurrentLocation, Double latitude, Double longitude) {
		ArrayList list = new ArrayList();
		SearchResult result;

		try {
			List<Address> locations;
			Geocoder geocoder = new Geocoder(AppContext.getContext());

			try {
				// When asked for and present, the current fix replaces the passed coordinates; 0,0
				// afterwards means no bias.
				if (useCurrentLocation && hasLocation()) {
					latitude = getLatitude();
					longitude = getLongitude();
				}

				// The box spans ±20 degrees: e.g. 10,50 searches from -10,30 to 30,70, up to 10
				// results.
				if ((latitude == 0) && (longitude == 0)) {
					locations = geocoder.getFromLocationName(addressName, 10);
				} else {
					// Limit the search to a box around the coordinates
					locations = geocoder.getFromLocationName(addressName, 10,
							latitude - 20, longitude - 20, latitude + 20,
							longitude + 20);

					// An empty or null bounded result falls back to an unbounded search, as does
					// any exception in this block.
					if ((locations == null) || (locations.size() == 0)) {
						locations = geocoder.getFromLocationName(addressName,
								10);
					}
				}
			} catch (Exception e) {
				locations = geocoder.getFromLocationName(addressName, 10);
			}

			// A null list here throws and, like any other failure in this block, hands the search
			// to findCoordinatesOnWeb, whose results replace anything added so far.
			for (Address loc : locations) {
				result = new SearchResult(this);
				result.latitude = loc.getLatitude();
				result.longitude = loc.getLongitude();

				for (int i = 0; i <= loc.getMaxAddressLineIndex(); i++) {
					// Address lines are joined with spaces here, unlike the newlines in
					// getAddressName.
					result.address = result.address
							+ ((result.address.length() > 0) ? " " : "")
							+ loc.getAddressLine(i);
				}

				list.add(result);
			}
		} catch (Exception e) {
			AppContext.log("Get coordinates by name: " + e.toString());

			try {
				// Uses the possibly replaced coordinates, so the web box is centered on the
				// current fix when one was used.
				return findCoordinatesOnWeb(addressName, latitude, longitude);
			} catch (Exception e2) {
				AppContext.log("Get coordinates from web: " + e2.toString());
			}
		}
		return list;
	}

	private ArrayList findCoordinatesOnWeb(String addressName,
			Double latitude, Double longitude) {
		AppContext.log("Getting coordinates from web");
		ArrayList list = new ArrayList();

		try {
			// The geocoder's address is a setting, so runs and tests can point it at a stand-in.
			String url = System.getProperty("spotwifi.geocoder", app.getPreferences().getString("GeocoderUrl", "http://maps.google.com/maps/api/geocode/json"))
					+ "?address="
					+ URLEncoder.encode(addressName, "UTF-8")
					+ "&ka&sensor=true";
			// The ±20 degree box is always appended; with 0,0 it spans -20 to 20 on both axes. The
			// base address comes from the system property, else the GeocoderUrl preference, else
			// the built-in default.
			url = url
					+ "&bounds="
					+ Double.toString(latitude - 20)
					+ ","
					+ Double.toString(longitude - 20)
					+ "%7C" // '|', which an HTTP server may refuse unencoded in the request line
					+ Double.toString(latitude + 20)
					+ ","
					+ Double.toString(longitude + 20);

			// Any exception other than an encoding or JSON error, such as a network failure,
			// propagates to findCoordinatesNear, which logs it.
			String result = app.getWebClient().httpGet(url);

			JSONObject jsonObject = new JSONObject(result);
			JSONArray jsonArray = (JSONArray) jsonObject.get("results");

			if (jsonArray != null) {
				// Takes at most the first 10 results, the same limit the geocoder gets; a JSON
				// error partway keeps the entries parsed before it.
				int count = Math.min(jsonArray.length(), 10);
				for (int n = 0; n < count; n++) {
					JSONObject jo = jsonArray.getJSONObject(n);

					SearchResult sr = new SearchResult(this);

					sr.latitude = jo.getJSONObject("geometry")
							.getJSONObject("location").getDouble("lat");
					sr.longitude = jo.getJSONObject("geometry")
							.getJSONObject("location").getDouble("lng");
					sr.address = jo.getString("formatted_address");

					list.add(sr);
				}
			}
		} catch (UnsupportedEncodingException e) {
		} catch (JSONException e) {
		}
		return list;
	}

	// /////////// Other names the callers use /////////////////////////

	public static Long distance(Double latitude1, Double longitude1,
			Double latitude2, Double longitude2) {
		return distanceMeters(latitude1, longitude1, latitude2, longitude2);
	}

	public ArrayList search(String addressName, Boolean useCurrentLocation,
			Double latitude, Double longitude) {
		return findCoordinatesNear(addressName, useCurrentLocation, latitude, longitude);
	}

	public ArrayList findLocations(String addressName,
			Boolean useCurrentLocation, Double latitude, Double longitude) {
		return findCoordinatesNear(addressName, useCurrentLocation, latitude, longitude);
	}

	public void enable(Boolean useNetwork, Boolean useGps) {
		startUpdates(useNetwork, useGps);
	}

	public void update(Boolean useNetwork, Boolean useGps) {
		startUpdates(useNetwork, useGps);
	}

	public void requestUpdate(Boolean useNetwork, Boolean useGps) {
		startUpdates(useNetwork, useGps);
	}

	public void requestLocation(Boolean useNetwork, Boolean useGps) {
		startUpdates(useNetwork, useGps);
	}

	public void forceLoad(Boolean useNetwork, Boolean useGps) {
		startUpdates(useNetwork, useGps);
	}

	public void requestFix() {
		// Asks for both providers, so network runs first and GPS follows only while accuracy stays
		// above 100 m.
		startUpdates(true, true);
	}

	public Boolean isEnabled() {
		return isListening();
	}

	public Boolean isTracking() {
		return isListening();
	}

	public Boolean isWaiting() {
		return isListening();
	}

	public Boolean isAccurate(Long maxAccuracy) {
		return isAccuracyWithin(maxAccuracy);
	}

	public Boolean isRecent(Long maxAge) {
		return isLocationFresh(maxAge);
	}

	public void refreshLocation() {
		refreshLastLocation();
	}

	public Integer getLocationTimeout() {
		// 25000 ms with the defaults, narrowed to int.
		return getMaxAge().intValue();
	}

	/**
	 * The time of the fix, which sendLocation takes where others pass the fix's time.
	 */
	public Long getRadius() {
		return getLocationTime();
	}

	public Long getLastUpdateMillis() {
		return getLocationTime();
	}

	public Long getLastSeenMillis() {
		// Time of the latest provider request, not of the fix; 0 until a request is made.
		return lastRequestTime;
	}

	public Double latitude() {
		return getLatitude();
	}

	public Double longitude() {
		return getLongitude();
	}

	public Long accuracy() {
		return getAccuracy();
	}

	/**
	 * "latitude,longitude", or empty while no fix is held.
	 */
	public String getCoordinates() {
		return hasLocation() ? getLatitude().toString() + ","
				+ getLongitude().toString() : "";
	}

	/**
	 * The held fix itself; null while none is held.
	 */
	public Location getLocation() {
		refreshLastLocation();
		// Returns the shared static instance itself, so a caller that changes it changes the held
		// fix.
		return lastLocation;
	}

	public Boolean hasGpsFix() {
		refreshLastLocation();
		// Judged by the held fix's own provider, so a GPS fix taken in through the passive
		// listener also counts.
		return (lastLocation != null)
				&& providerEquals(lastLocation.getProvider(),
						LocationManager.GPS_PROVIDER);
	}

	public Boolean hasNetworkFix() {
		refreshLastLocation();
		return (lastLocation != null)
				&& providerEquals(lastLocation.getProvider(),
						LocationManager.NETWORK_PROVIDER);
	}

	// /////////// Cell position /////////////////////////

	/**
	 * The serving cell's number: the GSM cell id or the CDMA base station id; 0 without a cell
	 * location.
	 */
	public Long getCellId() {
		Long cellId = 0L;

		try {
			final TelephonyManager telephonyManager = (TelephonyManager) AppContext
					.getContext().getSystemService(Context.TELEPHONY_SERVICE);
			final CellLocation cellLocation = telephonyManager.getCellLocation();

			if (cellLocation instanceof GsmCellLocation) {
				// Cell ids are widened to long; a null cell location or any other cell type leaves
				// 0, and an exception such as a missing permission is logged and gives 0.
				cellId = (long) ((GsmCellLocation) cellLocation).getCid();
			} else if (cellLocation instanceof CdmaCellLocation) {
				cellId = (long) ((CdmaCellLocation) cellLocation)
						.getBaseStationId();
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}

		return cellId;
	}

	public Boolean hasCellChanged(Long cellId) {
		// A null argument counts as changed, since equals on the returned Long is false for null.
		return !getCellId().equals(cellId);
	}

	public Long getSignalLevel() {
		return (long) app.getPhoneMonitor().getRssi();
	}

	public Integer getNetworkSpeed() {
		return app.getPhoneMonitor().getNetworkSpeed().intValue();
	}

	// /////////// Wi-Fi based location /////////////////////////

	/**
	 * The scanned networks as a JSON array of {bid: BSSID, sid: SSID, lev: level in dBm}, the
	 * body of the server's location lookup.
	 */
	public String buildScanJson(ArrayList scanResults) {
		JSONArray json = new JSONArray();

		try {
			// Entries are cast to NetworkEntry; an element of another type throws, is logged, and
			// the array built up to that point is returned.
			for (NetworkEntry network : (ArrayList<NetworkEntry>) scanResults) {
				JSONObject jo = new JSONObject();
				jo.put("bid", network.bssid);
				jo.put("sid", network.ssid);
				jo.put("lev", network.level);
				json.put(jo);
			}
		} catch (Exception e) {
			AppContext.logException(e);
		}

		return json.toString();
	}

	// Without a list, the networks of the last scan.
	public String buildKey(ArrayList scanResults) {
		return buildScanJson(scanResults != null ? scanResults : app.getWifi().getScanResults());
	}

	public JSONObject parseResponse(String key) {
		// Forwards the key unchanged to lookupLocation, so the key is expected to be scan JSON
		// such as buildKey produces.
		return lookupLocation(key);
	}

	/**
	 * Asks the server where the scanned networks are; the answer carries lat and lng, and is
	 * empty when the lookup fails.
	 */
	public JSONObject lookupLocation(String scanJson) {
		JSONObject location = new JSONObject();

		try {
			location = app.getServerClient().lookupLocation(scanJson);
		} catch (Exception e) {
			AppContext.logException(e);
		}

		return location;
	}
}
