package com.rallerix.spotwifi.mobipcs2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's store, one SQLite database: hotspots, visited networks with their transactions,
 * blocks, server actions, messages, diagnostics, captive inputs, sessions, speed records,
 * counters, regions, traders and frequents. The record classes take it as their owner, and its
 * constants are the hotspot kinds. Keys and captive credentials are kept encrypted; decrypt gives
 * them back. Hotspots, visited networks and frequents are also held in memory, since the map and
 * the frequents work on the live objects.
 */
public class HotspotType
{
	// Hotspot kinds. Names that stand for the same kind share a value: downloaded hotspots are
	// public, the user's own are private and personal, partner hotspots are the highlighted ones,
	// a received share is a user-shared hotspot, and a saved network of the user is a network.
	public static final int DEFAULT_TYPE = 0;
	public static final int DEFAULT = 0;
	public static final int PUBLIC = 1;
	public static final int DOWNLOADED = 1;
	public static final int PRIVATE = 2;
	public static final int USER_ADDED = 2;
	public static final int PERSONAL = 2;
	public static final int PARTNER = 3;
	public static final int HIGHLIGHTED = 3;
	public static final int REPORTED = 4;
	public static final int SCANNED = 5;
	public static final int SHARED = 6;
	public static final int USER_SHARED = 6;
	public static final int USER_IMPORTED = 7;
	public static final int NETWORK = 8;
	public static final int MyWiFi = 8;
	public static final int GATE = 9;
	public static final int OPEN = 10;
	public static final int Unavailable = 11;
	public static final int Subscription = 12;
	public static final int Consumer = 13;
	public static final int AUTO_SEND = 14;
	public static final int MANAGED = 15;
	public static final int SPOT = 16;
	public static final int HIGHLIGHTED_SECONDARY = 17;
	public static final int HIGHLIGHTED_TERTIARY = 18;
	public static final int DEFAULT_MODE = 1;

	// Certainty of a network found again, in percent: 100 by its BSSID, MIN_CERTAINTY by its SSID
	// nearby.
	public static final int NONE = 0;
	public static final int MIN_CERTAINTY = 50;

	private static final String[] SCHEMA = {
		"CREATE TABLE IF NOT EXISTS hotspots (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, name TEXT, address TEXT, info TEXT, preapproved INTEGER, bssid TEXT, ssid TEXT, wifi_key TEXT, captive_key TEXT, latitude REAL, longitude REAL, created INTEGER, ran INTEGER, modified INTEGER, first_seen INTEGER, last_seen INTEGER, hits INTEGER, score REAL, score_label TEXT, checked INTEGER, speed REAL, speed_label TEXT, expires INTEGER, bytes_used INTEGER, time_used INTEGER, fixed INTEGER, record_key TEXT DEFAULT '')",
		"CREATE TABLE IF NOT EXISTS visiteds (id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT, bssid TEXT, name TEXT, latitude REAL, longitude REAL, location_time INTEGER, hotspot_id INTEGER, server_id INTEGER)",
		"CREATE TABLE IF NOT EXISTS transactions (id INTEGER PRIMARY KEY AUTOINCREMENT, group_id INTEGER, posted INTEGER, start_time INTEGER, end_time INTEGER, connect_time INTEGER, connect_extra INTEGER, ip_time INTEGER, title TEXT, connect INTEGER, access INTEGER, screen INTEGER, capacity INTEGER, wifi_rssi INTEGER, wifi_encoding INTEGER, cell_rssi INTEGER, cell_encoding TEXT, buy_limit INTEGER, buy_price REAL, buy_tag TEXT, sell_limit INTEGER, sell_price REAL, sell_tag TEXT, finals_code INTEGER)",
		"CREATE TABLE IF NOT EXISTS blocks (id INTEGER PRIMARY KEY AUTOINCREMENT, bssid TEXT COLLATE NOCASE, ssid TEXT COLLATE NOCASE, latitude REAL, longitude REAL, expires INTEGER, flag INTEGER, code INTEGER)",
		"CREATE TABLE IF NOT EXISTS actions (id INTEGER PRIMARY KEY AUTOINCREMENT, act TEXT, data TEXT, oid INTEGER, created INTEGER)",
		"CREATE TABLE IF NOT EXISTS messages (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, email TEXT, subject TEXT, body TEXT, link TEXT, from_server INTEGER)",
		"CREATE TABLE IF NOT EXISTS diagnostics (id INTEGER PRIMARY KEY AUTOINCREMENT, category INTEGER, title TEXT, body TEXT, time INTEGER)",
		"CREATE TABLE IF NOT EXISTS inputs (id INTEGER PRIMARY KEY AUTOINCREMENT, network TEXT COLLATE NOCASE, field_id INTEGER, type TEXT, label TEXT, value TEXT, exclusive INTEGER, this_device INTEGER)",
		"CREATE TABLE IF NOT EXISTS sessions (name TEXT PRIMARY KEY, token TEXT, data TEXT, extra TEXT)",
		"CREATE TABLE IF NOT EXISTS speeds (id INTEGER PRIMARY KEY AUTOINCREMENT, ticks INTEGER, carrier TEXT, ssid TEXT, bssid TEXT, network_type INTEGER, rssi INTEGER, cell_id INTEGER, latitude REAL, longitude REAL, accuracy INTEGER)",
		"CREATE TABLE IF NOT EXISTS counters (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, value TEXT, total INTEGER, ssid TEXT, bssid TEXT)",
		"CREATE TABLE IF NOT EXISTS regions (id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, ran INTEGER)",
		"CREATE TABLE IF NOT EXISTS traders (id INTEGER PRIMARY KEY AUTOINCREMENT, trader_id TEXT, name TEXT, type INTEGER, wifi_key TEXT, credentials TEXT, tag TEXT, color INTEGER, custom_icon TEXT, icon_name TEXT, icon_url TEXT, message TEXT, override_message TEXT)",
		"CREATE TABLE IF NOT EXISTS frequents (bssid TEXT PRIMARY KEY COLLATE NOCASE, ssid TEXT, status INTEGER, capabilities TEXT, rssi INTEGER, frequency INTEGER, latitude REAL, longitude REAL, accuracy INTEGER, seen_count INTEGER, daily TEXT)"
	};

	static Object pendingLock = new Object();

	final AppContext app;
	ArrayList<TransferItem> pendingItems = null;
	ArrayList<Exception> errors = new ArrayList<Exception>();

	private SQLiteDatabase db;
	private LinkedHashMap<Long, SpotSettings> hotspots = new LinkedHashMap<Long, SpotSettings>();
	private LinkedHashMap<Long, SpotGroup> groups = new LinkedHashMap<Long, SpotGroup>();
	private ArrayList<RankedSpot> spots = new ArrayList<RankedSpot>();
	private Boolean autoSave = true;
	private Long lastModified = 0L;
	private Long lastRemoved = 0L;
	private Long lastUpdateTime = 0L;

	public HotspotType(AppContext app)
	{
		this.app = app;
		db = app.context.openOrCreateDatabase("spotwifi.db", Context.MODE_PRIVATE, null);

		for (String sql : SCHEMA)
			db.execSQL(sql);

		reload();
	}

	// ---- reading and writing rows

	private static String[] args(Object... values)
	{
		String[] list = new String[values.length];

		for (int i = 0; i < values.length; i++)
			list[i] = String.valueOf(values[i]);

		return list;
	}

	private Cursor query(String sql, Object... values)
	{
		return db.rawQuery(sql, args(values));
	}

	private static String text(Cursor c, String column)
	{
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static Long number(Cursor c, String column)
	{
		return c.getLong(c.getColumnIndexOrThrow(column));
	}

	private static Double real(Cursor c, String column)
	{
		return c.getDouble(c.getColumnIndexOrThrow(column));
	}

	private Long insert(String table, ContentValues cv)
	{
		try
		{
			return db.insert(table, null, cv);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return 0L;
	}

	/** The number of rows changed. */
	private Integer update(String table, ContentValues cv, String where, Object... values)
	{
		try
		{
			return db.update(table, cv, where, args(values));
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return 0;
	}

	/** The number of rows deleted; all rows with no where. */
	private Integer delete(String table, String where, Object... values)
	{
		try
		{
			return db.delete(table, where, args(values));
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return 0;
	}

	// ---- loading

	public void reload()
	{
		try
		{
			LinkedHashMap<Long, SpotSettings> loaded = new LinkedHashMap<Long, SpotSettings>();
			Cursor c = query("SELECT * FROM hotspots ORDER BY id");

			while (c.moveToNext())
			{
				SpotSettings s = readHotspot(c);
				loaded.put(s.id, s);
			}

			c.close();
			hotspots = loaded;
			loadGroups();
			loadSpots();

			// New values, so the screens that watch these times redraw once after a load.
			lastModified = AppContext.now();
			lastUpdateTime = AppContext.now();
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	public void refresh()
	{
		reload();
	}

	/** Drops the downloaded hotspots, with sourceOnly every hotspot, and downloads the whole set again. */
	public void refresh(Boolean sourceOnly, Boolean detailsOnly)
	{
		removePreapproveds(sourceOnly, true);
		new PreapprovalTask(app.getApprovalManager(), 0.0, 0.0, 0L, 0, 0, null, true, false).execute();
	}

	public void refreshDetails()
	{
		linkPreapprovedsToVisiteds();
	}

	// ---- hotspots

	private SpotSettings readHotspot(Cursor c)
	{
		SpotSettings s = new SpotSettings(this);
		s.id = number(c, "id");
		s.type = number(c, "type").intValue();
		s.name = text(c, "name");
		s.address = text(c, "address");
		s.info = text(c, "info");
		s.preapproved = number(c, "preapproved") != 0;
		s.bssid = text(c, "bssid");
		s.ssid = text(c, "ssid");
		s.key = text(c, "wifi_key");
		s.captive = text(c, "captive_key");
		s.latitude = real(c, "latitude");
		s.longitude = real(c, "longitude");
		s.created = number(c, "created");
		s.range = number(c, "ran");
		s.modified = number(c, "modified");
		s.firstSeen = number(c, "first_seen");
		s.lastSeen = number(c, "last_seen");
		s.hits = number(c, "hits");
		s.score = real(c, "score").intValue();
		s.rating = real(c, "score").floatValue();
		s.scoreLabel = text(c, "score_label");
		s.checked = number(c, "checked");
		s.speed = real(c, "speed").floatValue();
		s.speedLabel = text(c, "speed_label");
		s.expires = number(c, "expires");
		s.bytesUsed = number(c, "bytes_used");
		s.timeUsed = number(c, "time_used");
		s.fixed = number(c, "fixed") != 0;
		s.recordKey = text(c, "record_key");

		// The same values under the names other callers read
		s.ssids.add(s.ssid);
		s.bssids.addAll(splitBssids(s.bssid));
		s.network = s.bssids.size() > 0 ? (String) s.bssids.get(0) : "";
		s.detail = s.ssid;
		s.domain = s.ssid;
		s.password = s.key;
		s.encryptedKey = s.key;
		s.credentials = s.captive;
		s.description = s.info;
		s.details = s.info;
		s.label = s.name;
		s.favorite = s.preapproved;
		s.accuracy = s.range;
		s.radius = s.range.intValue();
		s.createdAt = s.created;
		s.captureTime = s.created;
		s.updatedAt = s.modified;
		s.lastConnectedAt = s.lastSeen;
		s.connectCount = s.hits;
		s.ratingComment = s.scoreLabel;
		s.ratingCount = s.checked;
		s.speedComment = s.speedLabel;
		s.expiresAt = s.expires;
		s.expiration = s.expires;
		s.bytesIn = s.bytesUsed;
		s.bytesOut = s.timeUsed;
		s.profileId = s.id;
		return s;
	}

	/** Reads the hotspot again into the map after it was written. */
	private void readHotspot(Long id)
	{
		Cursor c = query("SELECT * FROM hotspots WHERE id = ?", id);

		if (c.moveToFirst())
			hotspots.put(id, readHotspot(c));

		c.close();
		lastModified = AppContext.now();
	}

	private static ArrayList<String> splitBssids(String bssids)
	{
		ArrayList<String> list = new ArrayList<String>();

		for (String bssid : bssids.split(","))
			if (bssid.trim().length() > 0)
				list.add(bssid.trim());

		return list;
	}

	private static Boolean hasBssid(String bssids, String bssid)
	{
		for (String b : splitBssids(bssids))
			if (b.equalsIgnoreCase(bssid))
				return true;

		return false;
	}

	/** Range in meters; 0, or a place at 0,0 on either side, puts no limit. */
	private static Boolean isNear(Double latitude1, Double longitude1, Double latitude2, Double longitude2, Long range)
	{
		if (range <= 0 || (latitude1 == 0 && longitude1 == 0) || (latitude2 == 0 && longitude2 == 0))
			return true;

		float[] meters = new float[1];
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, meters);
		return meters[0] <= range;
	}

	public SpotSettings createHotspot()
	{
		return new SpotSettings(this);
	}

	/**
	 * Saves a hotspot, or updates the one stored with the same SSID, BSSIDs and place, and returns
	 * its id. bssid is one BSSID or a list of them. key and captive come in plain and are stored
	 * encrypted.
	 */
	public Long addHotspot(Integer type, String name, String address, String info, Boolean preapproved, Object bssid, String ssid, String key, String captive, Double latitude, Double longitude, long created, long range, long modified, long firstSeen, long lastSeen, long hits, float score, String scoreLabel, long checked, float speed, String speedLabel, long expires, long bytesUsed, long timeUsed, Boolean fixed)
	{
		try
		{
			String bssids = (bssid instanceof ArrayList) ? TextUtils.join(",", (ArrayList) bssid) : String.valueOf(bssid);

			ContentValues cv = new ContentValues();
			cv.put("type", type);
			cv.put("name", name);
			cv.put("address", address);
			cv.put("info", info);
			cv.put("preapproved", preapproved ? 1 : 0);
			cv.put("bssid", bssids);
			cv.put("ssid", ssid);
			cv.put("wifi_key", AesCipher.encryptWithDefaultKey(key));
			cv.put("captive_key", AesCipher.encryptWithDefaultKey(captive));
			cv.put("latitude", latitude);
			cv.put("longitude", longitude);
			cv.put("created", created);
			cv.put("ran", range);
			cv.put("modified", modified);
			cv.put("first_seen", firstSeen);
			cv.put("last_seen", lastSeen);
			cv.put("hits", hits);
			cv.put("score", score);
			cv.put("score_label", scoreLabel);
			cv.put("checked", checked);
			cv.put("speed", speed);
			cv.put("speed_label", speedLabel);
			cv.put("expires", expires);
			cv.put("bytes_used", bytesUsed);
			cv.put("time_used", timeUsed);
			cv.put("fixed", fixed ? 1 : 0);

			Long id = 0L;

			for (SpotSettings s : hotspots.values())
				if (s.ssid.equalsIgnoreCase(ssid) && s.bssid.equalsIgnoreCase(bssids) && s.latitude.equals(latitude) && s.longitude.equals(longitude))
					id = s.id;

			if (id > 0)
				update("hotspots", cv, "id = ?", id);
			else
				id = insert("hotspots", cv);

			readHotspot(id);
			return id;
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return 0L;
	}

	public void saveHotspot(Integer type, String name, String address, String info, Boolean preapproved, Object bssid, String ssid, String key, String captive, Double latitude, Double longitude, long created, long range, long modified, long firstSeen, long lastSeen, long hits, float score, String scoreLabel, long checked, float speed, String speedLabel, long expires, long bytesUsed, long timeUsed, Boolean fixed)
	{
		addHotspot(type, name, address, info, preapproved, bssid, ssid, key, captive, latitude, longitude, created, range, modified, firstSeen, lastSeen, hits, score, scoreLabel, checked, speed, speedLabel, expires, bytesUsed, timeUsed, fixed);
	}

	/** The editor's names for the same values: description is info, accuracy the range. */
	public void saveSpot(Integer type, String name, String description, String address, Boolean favorite, Object bssid, String ssid, String password, String credentials, Double latitude, Double longitude, long accuracy, long firstSeen, long createdAt, long updatedAt, long lastConnectedAt, long connectCount, float rating, String ratingComment, long ratingCount, float speed, String speedComment, long expiresAt, long bytesIn, long bytesOut, Boolean fixed)
	{
		addHotspot(type, name, address, description, favorite, bssid, ssid, password, credentials, latitude, longitude, createdAt, accuracy, updatedAt, firstSeen, lastConnectedAt, connectCount, rating, ratingComment, ratingCount, speed, speedComment, expiresAt, bytesIn, bytesOut, fixed);
	}

	/** The tag of the trader whose hotspot this is (findRecord). */
	public void setRecordKey(Long id, String recordKey)
	{
		ContentValues cv = new ContentValues();
		cv.put("record_key", recordKey);
		update("hotspots", cv, "id = ?", id);
		readHotspot(id);
	}

	public LinkedHashMap<Long, SpotSettings> getHotspots()
	{
		return hotspots;
	}

	public ArrayList getFavorites()
	{
		return new ArrayList(hotspots.values());
	}

	public SpotSettings getHotspot(Long id)
	{
		return hotspots.get(id);
	}

	public SpotSettings getPreapproved(Long id)
	{
		return getHotspot(id);
	}

	public SpotSettings lookupShare(Long id)
	{
		return getHotspot(id);
	}

	public SpotSettings find(Long id)
	{
		return getHotspot(id);
	}

	public SpotSettings findSettingsById(Long id)
	{
		return getHotspot(id);
	}

	/**
	 * A hotspot holding the BSSID, else one with the SSID within range meters of the place (0:
	 * anywhere).
	 */
	public SpotSettings findSpot(String bssid, String ssid, Double latitude, Double longitude, Long range)
	{
		for (SpotSettings s : hotspots.values())
			if (bssid.length() > 0 && hasBssid(s.bssid, bssid))
				return s;

		for (SpotSettings s : hotspots.values())
			if (ssid.length() > 0 && s.ssid.equalsIgnoreCase(ssid) && isNear(s.latitude, s.longitude, latitude, longitude, range))
				return s;

		return null;
	}

	public SpotSettings findHotspot(String bssid, String ssid, Double latitude, Double longitude, Long range)
	{
		return findSpot(bssid, ssid, latitude, longitude, range);
	}

	public SpotSettings find(String bssid, String ssid, Double latitude, Double longitude, Long range)
	{
		return findSpot(bssid, ssid, latitude, longitude, range);
	}

	public SpotSettings findPreapprovedNear(String bssid, String ssid, Double latitude, Double longitude, Long range)
	{
		return findSpot(bssid, ssid, latitude, longitude, range);
	}

	public Object lookup(String ssid, String bssid, Double latitude, Double longitude, Long range)
	{
		return findSpot(bssid, ssid, latitude, longitude, range);
	}

	public Boolean isHotspotKnown(Object bssid, Object ssid, Double latitude, Double longitude)
	{
		return findSpot(String.valueOf(bssid), String.valueOf(ssid), latitude, longitude, 0L) != null;
	}

	public NetworkRecord findNetwork(String bssid, String ssid, Double latitude, Double longitude, Long range)
	{
		SpotSettings s = findSpot(bssid, ssid, latitude, longitude, range);

		if (s == null)
			return null;

		NetworkRecord network = new NetworkRecord(this);
		network.id = s.id;
		network.ssid = s.ssid;
		network.bssid = s.bssid;
		network.key = s.key;
		network.latitude = s.latitude;
		network.longitude = s.longitude;
		network.certainty = (bssid.length() > 0 && hasBssid(s.bssid, bssid)) ? 100 : MIN_CERTAINTY;
		return network;
	}

	public Boolean isPreapproved(String bssid, String ssid, Double latitude, Double longitude)
	{
		SpotSettings s = findSpot(bssid, ssid, latitude, longitude, 0L);
		return s != null && s.preapproved && s.expires > AppContext.now();
	}

	/** Marks the hotspot found for the network as preapproved and seen now. */
	public void updatePreapproval(String bssid, Object ssid, Double latitude, Double longitude)
	{
		SpotSettings s = findSpot(bssid, String.valueOf(ssid), latitude, longitude, 0L);

		if (s != null)
		{
			ContentValues cv = new ContentValues();
			cv.put("preapproved", 1);
			cv.put("last_seen", AppContext.now());
			update("hotspots", cv, "id = ?", s.id);
			readHotspot(s.id);
		}
	}

	/** Moves the shared hotspots of the network to the new place. */
	public void moveHotspot(String bssid, String ssid, Double latitude, Double longitude, Long range)
	{
		ContentValues cv = new ContentValues();
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		update("hotspots", cv, "type = ? AND ((bssid <> '' AND bssid = ?) OR (ssid <> '' AND ssid = ?))", USER_SHARED, bssid, ssid);
		reload();
	}

	public Object resolveSourceType(Object sourceType)
	{
		return sourceType;
	}

	public void deletePreapproved(Long id, Boolean unlink)
	{
		delete("hotspots", "id = ?", id);
		hotspots.remove(id);

		if (unlink)
		{
			ContentValues cv = new ContentValues();
			cv.put("hotspot_id", 0);
			update("visiteds", cv, "hotspot_id = ?", id);
			loadGroups();
		}

		lastModified = AppContext.now();
		lastRemoved = AppContext.now();
	}

	public void clear()
	{
		delete("hotspots", null);
		hotspots = new LinkedHashMap<Long, SpotSettings>();
		lastModified = AppContext.now();
		lastRemoved = AppContext.now();
	}

	public void clearHotspots()
	{
		clear();
	}

	/** client: the user's own hotspots; server: the downloaded ones, with their regions. */
	public void removePreapproveds(Boolean client, Boolean server)
	{
		if (client)
			delete("hotspots", "type NOT IN (?, ?, ?)", PUBLIC, PARTNER, REPORTED);

		if (server)
		{
			delete("hotspots", "type IN (?, ?, ?)", PUBLIC, PARTNER, REPORTED);
			delete("regions", null);
		}

		reload();
		lastRemoved = AppContext.now();
	}

	/** Drops the hotspots whose time has run out, and the ended blocks. */
	public void cleanUp()
	{
		delete("hotspots", "expires < ?", AppContext.now());
		reload();
		purgeExpired();
	}

	public String decrypt(String value)
	{
		try
		{
			return AesCipher.decryptWithDefaultKey(value);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return null;
	}

	public String decryptKey(Object value)
	{
		return decrypt(String.valueOf(value));
	}

	// ---- the connected network

	private WifiInfo connection()
	{
		return ((WifiManager) app.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
	}

	private SpotSettings getConnectedSpot()
	{
		WifiInfo info = connection();
		return findSpot(String.valueOf(info.getBSSID()), String.valueOf(info.getSSID()).replace("\"", ""), 0.0, 0.0, 0L);
	}

	public Boolean isSpotConnected()
	{
		return getConnectedSpot() != null;
	}

	public String getSpotTitle()
	{
		SpotSettings s = getConnectedSpot();
		return s != null ? s.name : "";
	}

	public SpotGroup getCurrentGroup()
	{
		WifiInfo info = connection();
		return getGroup(String.valueOf(info.getSSID()).replace("\"", ""), info.getBSSID());
	}

	// ---- visited networks and their transactions

	private void loadGroups()
	{
		LinkedHashMap<Long, SpotGroup> loaded = new LinkedHashMap<Long, SpotGroup>();
		Cursor c = query("SELECT * FROM visiteds ORDER BY id");

		while (c.moveToNext())
		{
			SpotGroup g = new SpotGroup(this);
			g.id = number(c, "id");
			g.ssid = text(c, "ssid");
			g.bssid = text(c, "bssid");
			g.name = text(c, "name");
			g.latitude = real(c, "latitude");
			g.longitude = real(c, "longitude");
			g.locationTime = number(c, "location_time");
			g.hotspotId = number(c, "hotspot_id");
			g.serverId = number(c, "server_id");
			g.title = g.name;
			g.detail = g.ssid;
			g.domain = g.ssid;
			g.network = g.bssid;
			g.settingsId = g.hotspotId;
			g.transactions = loadTransactions(g.id);
			g.connections = g.transactions;
			g.spots = g.transactions;
			g.count = g.transactions.size();
			loaded.put(g.id, g);
		}

		c.close();
		groups = loaded;
	}

	/** Newest first. */
	private ArrayList<Transaction> loadTransactions(Long groupId)
	{
		ArrayList<Transaction> list = new ArrayList<Transaction>();
		Cursor c = query("SELECT * FROM transactions WHERE group_id = ? ORDER BY start_time DESC", groupId);

		while (c.moveToNext())
		{
			Transaction t = new Transaction(this);
			t.id = number(c, "id");
			t.posted = number(c, "posted").intValue();
			t.start = number(c, "start_time");
			t.end = number(c, "end_time");
			t.connectTime = number(c, "connect_time");
			t.connectExtra = number(c, "connect_extra");
			t.ipTime = number(c, "ip_time");
			t.title = text(c, "title");
			t.connect = number(c, "connect").intValue();
			t.access = number(c, "access").intValue();
			t.screen = number(c, "screen").intValue();
			t.capacity = number(c, "capacity");
			t.wifiRssi = number(c, "wifi_rssi").intValue();
			t.wifiEncoding = number(c, "wifi_encoding").intValue();
			t.cellRssi = number(c, "cell_rssi").intValue();
			t.cellEncoding = text(c, "cell_encoding");
			t.buyLimit = number(c, "buy_limit");
			t.buyPrice = real(c, "buy_price").floatValue();
			t.buyTag = text(c, "buy_tag");
			t.sellLimit = number(c, "sell_limit");
			t.sellPrice = real(c, "sell_price").floatValue();
			t.sellTag = text(c, "sell_tag");
			t.finalsCode = number(c, "finals_code");
			t.time = t.start;
			t.timestamp = t.start;
			t.startTime = t.start;
			t.endTime = t.end;
			t.startBytes = t.bytesStart;
			t.endBytes = t.bytesEnd;
			t.ended = t.posted != 0;
			t.errorCode = t.finalsCode;
			// Sent ones may go; open and unsent ones are kept.
			t.keep = t.posted != 2;
			list.add(t);
		}

		c.close();
		return list;
	}

	public LinkedHashMap<Long, SpotGroup> getGroups()
	{
		return groups;
	}

	public LinkedHashMap<Long, SpotGroup> getSpotGroups()
	{
		return groups;
	}

	public SpotGroup getVisited(Long id)
	{
		return groups.get(id);
	}

	/** By BSSID; by SSID when either side has no BSSID. */
	private SpotGroup findGroup(String bssid, String ssid)
	{
		for (SpotGroup g : groups.values())
			if (bssid.length() > 0 && g.bssid.equalsIgnoreCase(bssid))
				return g;

		for (SpotGroup g : groups.values())
			if (ssid.length() > 0 && g.ssid.equalsIgnoreCase(ssid) && (bssid.length() == 0 || g.bssid.length() == 0))
				return g;

		return null;
	}

	public SpotGroup getGroup(Object ssid, Object bssid)
	{
		return findGroup(String.valueOf(bssid), String.valueOf(ssid));
	}

	public SpotGroup findVisitedFor(SpotSettings s)
	{
		for (SpotGroup g : groups.values())
			if (g.hotspotId.equals(s.id))
				return g;

		for (SpotGroup g : groups.values())
			if (g.bssid.length() > 0 && hasBssid(s.bssid, g.bssid))
				return g;

		for (SpotGroup g : groups.values())
			if (g.ssid.length() > 0 && g.ssid.equalsIgnoreCase(s.ssid))
				return g;

		return null;
	}

	public SpotGroup getGroup(SpotSettings s)
	{
		return findVisitedFor(s);
	}

	public SpotGroup findGroupForSpot(Object spot)
	{
		return spot != null ? findVisitedFor((SpotSettings) spot) : null;
	}

	public SpotSettings findPreapprovedFor(SpotGroup g)
	{
		if (g.hotspotId > 0 && hotspots.containsKey(g.hotspotId))
			return hotspots.get(g.hotspotId);

		return findSpot(g.bssid, g.ssid, g.latitude, g.longitude, 0L);
	}

	public SpotSettings findSpotForGroup(SpotGroup g)
	{
		return findPreapprovedFor(g);
	}

	public SpotSettings findForGroup(SpotGroup g)
	{
		return findPreapprovedFor(g);
	}

	public SpotSettings getSpot(SpotGroup g)
	{
		return findPreapprovedFor(g);
	}

	/** The id of the network's visited record, made with the hotspot it belongs to if new. */
	private Long saveGroup(String bssid, String ssid, Double latitude, Double longitude, Long locationTime)
	{
		ContentValues cv = new ContentValues();
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("location_time", locationTime);

		SpotGroup g = findGroup(bssid, ssid);

		if (g != null)
		{
			if (latitude != 0 || longitude != 0)
				update("visiteds", cv, "id = ?", g.id);

			return g.id;
		}

		SpotSettings s = findSpot(bssid, ssid, latitude, longitude, 0L);
		cv.put("ssid", ssid);
		cv.put("bssid", bssid);
		cv.put("name", ssid);
		cv.put("hotspot_id", s != null ? s.id : 0L);
		cv.put("server_id", 0L);
		return insert("visiteds", cv);
	}

	public void saveLocation(String bssid, Object ssid, Double latitude, Double longitude)
	{
		saveGroup(bssid, String.valueOf(ssid), latitude, longitude, AppContext.now());
		loadGroups();
		lastModified = AppContext.now();
	}

	public void deleteVisited(Long id)
	{
		delete("transactions", "group_id = ?", id);
		delete("visiteds", "id = ?", id);
		loadGroups();
		lastModified = AppContext.now();
		lastRemoved = AppContext.now();
	}

	/** Gives each visited network without a hotspot the hotspot stored for it, if any. */
	public void linkPreapprovedsToVisiteds()
	{
		for (SpotGroup g : groups.values())
		{
			SpotSettings s = g.hotspotId == 0 ? findSpot(g.bssid, g.ssid, g.latitude, g.longitude, 0L) : null;

			if (s != null)
			{
				ContentValues cv = new ContentValues();
				cv.put("hotspot_id", s.id);
				update("visiteds", cv, "id = ?", g.id);
			}
		}

		loadGroups();
		lastModified = AppContext.now();
	}

	public ServerSettings newServerSettings()
	{
		return new ServerSettings(this);
	}

	/** Updates the open transaction of the settings' network, or starts one at settings.time. */
	public void upsertTransaction(ServerSettings settings)
	{
		Long groupId = saveGroup(settings.bssid, settings.ssid, settings.latitude, settings.longitude, settings.locationTime);

		ContentValues cv = new ContentValues();
		cv.put("end_time", settings.time);
		cv.put("connect_time", settings.connectTime);
		cv.put("connect_extra", settings.connectLength);
		cv.put("title", settings.title);
		cv.put("connect", settings.connect);
		cv.put("access", settings.access);
		cv.put("screen", settings.screen);
		cv.put("capacity", settings.capacity);
		cv.put("wifi_rssi", settings.wifiRssi);
		cv.put("wifi_encoding", settings.wifiEncoding);
		cv.put("cell_rssi", settings.cellRssi);
		cv.put("cell_encoding", settings.cellEncoding);
		cv.put("buy_limit", settings.buyExpires);
		cv.put("buy_price", settings.buyPrice);
		cv.put("buy_tag", settings.buyTag);
		cv.put("sell_limit", settings.observedExpires);
		cv.put("sell_price", settings.observedPrice);
		cv.put("sell_tag", settings.observedTag);

		if (update("transactions", cv, "group_id = ? AND posted = 0", groupId) == 0)
		{
			cv.put("group_id", groupId);
			cv.put("posted", 0);
			cv.put("start_time", settings.time);
			cv.put("ip_time", 0L);
			cv.put("finals_code", 0L);
			insert("transactions", cv);
		}

		loadGroups();
	}

	public void setTransaction(Long id, Integer posted, String bssid, String ssid, Double longitude, Double latitude, Long connectTime, Long connectExtra, Long ipTime, Long finalsCode)
	{
		ContentValues cv = new ContentValues();
		cv.put("posted", posted);
		cv.put("connect_time", connectTime);
		cv.put("connect_extra", connectExtra);
		cv.put("ip_time", ipTime);
		cv.put("finals_code", finalsCode);
		update("transactions", cv, "id = ?", id);
		// FinalsChecker posts a session it has just closed in the same pass, from the record it holds.
		for (SpotGroup g : groups.values())
			for (Transaction t : g.transactions)
				if (t.id.equals(id)) { t.posted = posted; t.finalsCode = finalsCode; }
		loadGroups();
	}

	public void setPosted(Long id, Integer posted)
	{
		ContentValues cv = new ContentValues();
		cv.put("posted", posted);
		update("transactions", cv, "id = ?", id);
		loadGroups();
	}

	public void deleteTransaction(Long id)
	{
		delete("transactions", "id = ?", id);
		loadGroups();
	}

	/** Those started more than day days ago; all with 0. */
	public void removeTransactions(Long day)
	{
		if (day > 0)
			delete("transactions", "start_time < ?", AppContext.now() - day * 86400000L);
		else
			delete("transactions", null);

		loadGroups();
	}

	// ---- blocks: a BSSID entry blocks that access point, an entry without one the whole SSID

	public void addBlacklist(String bssid, String ssid, Double latitude, Double longitude, Long expires, Boolean flag, Integer code)
	{
		delete("blocks", "bssid = ? AND ssid = ?", bssid, ssid);

		ContentValues cv = new ContentValues();
		cv.put("bssid", bssid);
		cv.put("ssid", ssid);
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("expires", expires);
		cv.put("flag", flag ? 1 : 0);
		cv.put("code", code);
		insert("blocks", cv);
		lastModified = AppContext.now();
	}

	public void blacklistSsid(String ssid)
	{
		addBlacklist("", ssid, 0.0, 0.0, Long.MAX_VALUE, false, 0);
	}

	/** Every SSID of the list, and every BSSID of bssids (a list or one text). */
	public void addBlacklisted(ArrayList ssids, Object bssids, Double latitude, Double longitude)
	{
		for (Object ssid : ssids)
			addBlacklist("", (String) ssid, latitude, longitude, Long.MAX_VALUE, false, 0);

		ArrayList list = (bssids instanceof ArrayList) ? (ArrayList) bssids : splitBssids(String.valueOf(bssids));

		for (Object bssid : list)
			addBlacklist((String) bssid, ssids.size() > 0 ? (String) ssids.get(0) : "", latitude, longitude, Long.MAX_VALUE, false, 0);
	}

	public void setBlacklistEnabled(Long id, Boolean enabled)
	{
		SpotSettings s = getHotspot(id);

		if (s != null && enabled)
			addBlacklisted(s.ssids, s.bssids, s.latitude, s.longitude);
		else if (s != null)
			removeFromBlacklist(s.ssids, s.bssid, s.latitude, s.longitude);
	}

	/** Entries of the BSSID, and entries of the SSID; an empty one matches nothing. */
	public void removeBlacklist(String bssid, String ssid, Double latitude, Double longitude)
	{
		delete("blocks", "(bssid <> '' AND bssid = ?) OR (ssid <> '' AND ssid = ?)", bssid, ssid);
		lastModified = AppContext.now();
		lastRemoved = AppContext.now();
	}

	public void removeBlacklisted(String ssid)
	{
		removeBlacklist("", ssid, 0.0, 0.0);
	}

	public void approveHotspot(String ssid, String bssid, Double latitude, Double longitude)
	{
		removeBlacklist(bssid, ssid, latitude, longitude);
	}

	public void removeFromBlacklist(ArrayList ssids, String bssids, Double latitude, Double longitude)
	{
		for (String bssid : splitBssids(bssids))
			removeBlacklist(bssid, "", latitude, longitude);

		for (Object ssid : ssids)
			removeBlacklist("", (String) ssid, latitude, longitude);
	}

	/**
	 * A shared hotspot is the stored hotspot of the SSID and BSSIDs, of type USER_SHARED until
	 * expires, kept apart from the blocks.
	 */
	public void addSharedHotspot(ArrayList bssids, String ssid, Long expires)
	{
		ContentValues cv = new ContentValues();
		cv.put("type", USER_SHARED);
		cv.put("expires", expires);
		update("hotspots", cv, "ssid = ? COLLATE NOCASE AND bssid = ? COLLATE NOCASE", ssid, TextUtils.join(",", bssids));
		reload();
	}

	/** No longer shared, the hotspot is the user's own. */
	public void removeSharedHotspot(ArrayList bssids, String ssid, Double latitude, Double longitude)
	{
		ContentValues cv = new ContentValues();
		cv.put("type", USER_ADDED);
		update("hotspots", cv, "type = ? AND ssid = ? COLLATE NOCASE AND bssid = ? COLLATE NOCASE", USER_SHARED, ssid, TextUtils.join(",", bssids));
		reload();
	}

	public void clearBlacklist()
	{
		delete("blocks", null);
		lastModified = AppContext.now();
		lastRemoved = AppContext.now();
	}

	public void purgeExpired()
	{
		if (delete("blocks", "expires < ?", AppContext.now()) > 0)
		{
			lastModified = AppContext.now();
			lastRemoved = AppContext.now();
		}
	}

	public ArrayList<TransferItem> getBlacklist()
	{
		ArrayList<TransferItem> list = new ArrayList<TransferItem>();
		Cursor c = query("SELECT * FROM blocks ORDER BY id");

		while (c.moveToNext())
		{
			TransferItem t = new TransferItem(this);
			t.id = number(c, "id");
			t.bssid = text(c, "bssid");
			t.ssid = text(c, "ssid");
			t.latitude = real(c, "latitude");
			t.longitude = real(c, "longitude");
			t.expires = number(c, "expires");
			t.expiresAt = t.expires;
			t.flag = number(c, "flag") != 0;
			t.code = number(c, "code").intValue();
			t.transferType = t.code;
			t.paidLevel = t.code;
			list.add(t);
		}

		c.close();
		return list;
	}

	/** The block in force for the network, or null. */
	public TransferItem findTransfer(Object bssid, String ssid, Double latitude, Double longitude)
	{
		String b = String.valueOf(bssid);

		for (TransferItem t : getBlacklist())
			if (t.expires > AppContext.now() && ((t.bssid.length() > 0 && t.bssid.equalsIgnoreCase(b)) || (t.bssid.length() == 0 && t.ssid.length() > 0 && t.ssid.equalsIgnoreCase(ssid))))
				return t;

		return null;
	}

	public TransferItem findPreapproval(String bssid, String ssid, Double latitude, Double longitude)
	{
		return findTransfer(bssid, ssid, latitude, longitude);
	}

	public Boolean isBlacklisted(String bssid, Object ssid, Double latitude, Double longitude)
	{
		return findTransfer(bssid, String.valueOf(ssid), latitude, longitude) != null;
	}

	public Boolean contains(String bssid, String ssid, Double latitude, Double longitude)
	{
		return isBlacklisted(bssid, ssid, latitude, longitude);
	}


	/** The hotspot of a blocked network (a new one if none is stored), or null if not blocked. */
	public SpotSettings findSharedSpot(String bssid, String ssid, Double latitude, Double longitude)
	{
		if (findTransfer(bssid, ssid, latitude, longitude) == null)
			return null;

		SpotSettings s = findSpot(bssid, ssid, latitude, longitude, 0L);
		return s != null ? s : createHotspot();
	}

	/** Applies a block that was waiting in pendingItems. */
	public void processTransfer(String ssid, String bssid, Double latitude, Double longitude, Boolean flag)
	{
		addBlacklist(bssid, ssid, latitude, longitude, Long.MAX_VALUE, flag, 0);
	}

	public void flush()
	{
		new PendingFlushTask(this).run();
	}

	// ---- server actions

	public void addAction(String action, String data, Long oid)
	{
		ContentValues cv = new ContentValues();
		cv.put("act", action);
		cv.put("data", data);
		cv.put("oid", oid);
		// Seconds, as the actions' "exp" is.
		cv.put("created", AppContext.now() / 1000L);
		insert("actions", cv);
	}

	public ArrayList<SpotRecord> getActions()
	{
		ArrayList<SpotRecord> list = new ArrayList<SpotRecord>();
		Cursor c = query("SELECT * FROM actions ORDER BY id");

		while (c.moveToNext())
		{
			SpotRecord r = new SpotRecord(this);
			r.id = number(c, "id");
			r.action = text(c, "act");
			r.data = text(c, "data");
			r.time = number(c, "oid");
			r.created = number(c, "created");
			list.add(r);
		}

		c.close();
		return list;
	}

	public void removeAction(Long id)
	{
		delete("actions", "id = ?", id);
	}

	// ---- messages

	public void addMessage(String name, String email, String subject, String message, String link, Boolean fromServer)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("email", email);
		cv.put("subject", subject);
		cv.put("body", message);
		cv.put("link", link);
		cv.put("from_server", fromServer ? 1 : 0);
		insert("messages", cv);
	}

	public ArrayList<ApprovalRecord> getMessages()
	{
		ArrayList<ApprovalRecord> list = new ArrayList<ApprovalRecord>();
		Cursor c = query("SELECT * FROM messages ORDER BY id");

		while (c.moveToNext())
		{
			ApprovalRecord r = new ApprovalRecord(this);
			r.id = number(c, "id");
			r.name = text(c, "name");
			r.message = text(c, "body");
			r.url = text(c, "link");
			r.fromServer = number(c, "from_server") != 0;
			list.add(r);
		}

		c.close();
		return list;
	}

	public ArrayList<ApprovalRecord> getApprovals()
	{
		return getMessages();
	}

	public void removeApproval(Long id)
	{
		delete("messages", "id = ?", id);
		lastRemoved = AppContext.now();
	}

	public void deleteEntry(Long id)
	{
		removeApproval(id);
	}

	// ---- diagnostics, kept until the server has them

	public void addDiagnostic(Integer category, String title, String text)
	{
		ContentValues cv = new ContentValues();
		cv.put("category", category);
		cv.put("title", title);
		cv.put("body", text);
		cv.put("time", AppContext.now());
		insert("diagnostics", cv);
	}

	public void logEvent(Integer category, String title, String text)
	{
		addDiagnostic(category, title, text);
	}

	/** As records with type the category and note the text. */
	public ArrayList<ServerSettings> getDiagnostics()
	{
		ArrayList<ServerSettings> list = new ArrayList<ServerSettings>();
		Cursor c = query("SELECT * FROM diagnostics ORDER BY id");

		while (c.moveToNext())
		{
			ServerSettings r = new ServerSettings(this);
			r.id = number(c, "id");
			r.type = number(c, "category").intValue();
			r.title = text(c, "title");
			r.note = text(c, "body");
			r.time = number(c, "time");
			list.add(r);
		}

		c.close();
		return list;
	}

	public void clearDiagnostics()
	{
		delete("diagnostics", null);
	}

	/** Drops the diagnostics older than days. */
	public void prune(long days)
	{
		delete("diagnostics", "time < ?", AppContext.now() - days * 86400000L);
	}

	public void runMaintenance()
	{
		try
		{
			db.execSQL("VACUUM");
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	// ---- captive inputs: the sign-in form fields of a network

	/**
	 * Keeps the value form-encoded (encode: it comes plain) and encrypted; decodeValue gives the
	 * plain value back.
	 */
	public void saveCaptiveInput(String network, Integer fieldId, String type, String label, String value, Boolean encode)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("network", network);
			cv.put("field_id", fieldId);
			cv.put("type", type);
			cv.put("label", label);
			cv.put("value", AesCipher.encryptWithDefaultKey(encode ? URLEncoder.encode(value, "UTF-8") : value));
			cv.put("exclusive", 0);
			cv.put("this_device", 0);

			if (update("inputs", cv, "network = ? AND field_id = ?", network, fieldId) == 0)
				insert("inputs", cv);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	private ArrayList<DeviceRecord> readInputs(String sql, Object... values)
	{
		ArrayList<DeviceRecord> list = new ArrayList<DeviceRecord>();
		Cursor c = query(sql, values);

		while (c.moveToNext())
		{
			DeviceRecord r = new DeviceRecord(this);
			r.id = number(c, "id");
			r.network = text(c, "network");
			r.fieldId = number(c, "field_id").intValue();
			r.type = text(c, "type");
			r.label = text(c, "label");
			r.value = decrypt(text(c, "value"));
			r.exclusive = number(c, "exclusive") != 0;
			r.thisDevice = number(c, "this_device") != 0;
			list.add(r);
		}

		c.close();
		return list;
	}

	public ArrayList<DeviceRecord> getCaptiveInputs()
	{
		return readInputs("SELECT * FROM inputs ORDER BY field_id");
	}

	public ArrayList<DeviceRecord> getDevices(String ssid)
	{
		return readInputs("SELECT * FROM inputs WHERE network = ? ORDER BY field_id", ssid);
	}

	public ArrayList<DeviceRecord> getConnections(String bssid)
	{
		return readInputs("SELECT * FROM inputs WHERE network = ? ORDER BY field_id", bssid);
	}

	public void clearDevices()
	{
		delete("inputs", null);
	}

	public String decodeValue(String value)
	{
		try
		{
			return URLDecoder.decode(value, "UTF-8");
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		return value;
	}

	// ---- sessions: named values from the server

	public SessionInfo getSession(String name)
	{
		SessionInfo s = null;
		Cursor c = query("SELECT * FROM sessions WHERE name = ?", name);

		if (c.moveToFirst())
		{
			s = new SessionInfo(this);
			s.name = text(c, "name");
			s.token = text(c, "token");
			s.data = text(c, "data");
			s.extra = text(c, "extra");
		}

		c.close();
		return s;
	}

	public SessionInfo getLink(String name)
	{
		return getSession(name);
	}

	public void saveSession(String name, String token, String data, String extra)
	{
		try
		{
			ContentValues cv = new ContentValues();
			cv.put("name", name);
			cv.put("token", token);
			cv.put("data", data);
			cv.put("extra", extra);
			db.replace("sessions", null, cv);
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}
	}

	/** The server's values and messages of the account. */
	public void resetAccount()
	{
		delete("sessions", null);
		delete("messages", null);
		lastRemoved = AppContext.now();
	}

	// ---- speed records

	public ReportRecord newSpeedRecord()
	{
		return new ReportRecord(this);
	}

	public void saveSpeedRecords(ArrayList records)
	{
		for (Object record : records)
		{
			ReportRecord r = (ReportRecord) record;
			ContentValues cv = new ContentValues();
			cv.put("ticks", r.ticks);
			cv.put("carrier", r.carrier);
			cv.put("ssid", r.ssid);
			cv.put("bssid", r.bssid);
			cv.put("network_type", r.networkType);
			cv.put("rssi", r.rssi);
			cv.put("cell_id", r.cellId);
			cv.put("latitude", r.latitude);
			cv.put("longitude", r.longitude);
			cv.put("accuracy", r.accuracy);
			insert("speeds", cv);
		}
	}

	public ArrayList<ReportRecord> getSpeedRecords()
	{
		ArrayList<ReportRecord> list = new ArrayList<ReportRecord>();
		Cursor c = query("SELECT * FROM speeds ORDER BY id");

		while (c.moveToNext())
		{
			ReportRecord r = new ReportRecord(this);
			r.id = number(c, "id");
			r.ticks = number(c, "ticks");
			r.carrier = text(c, "carrier");
			r.ssid = text(c, "ssid");
			r.bssid = text(c, "bssid");
			r.networkType = number(c, "network_type").intValue();
			r.rssi = number(c, "rssi").intValue();
			r.cellId = number(c, "cell_id");
			r.latitude = real(c, "latitude");
			r.longitude = real(c, "longitude");
			r.accuracy = number(c, "accuracy");
			list.add(r);
		}

		c.close();
		return list;
	}

	public void clearSpeedRecords()
	{
		delete("speeds", null);
	}

	// ---- counters

	public ArrayList<CounterRecord> getCounters()
	{
		ArrayList<CounterRecord> list = new ArrayList<CounterRecord>();
		Cursor c = query("SELECT * FROM counters ORDER BY id");

		while (c.moveToNext())
		{
			CounterRecord r = new CounterRecord(this);
			r.id = number(c, "id");
			r.name = text(c, "name");
			r.value = text(c, "value");
			r.total = number(c, "total");
			r.ssid = text(c, "ssid");
			r.bssid = text(c, "bssid");
			list.add(r);
		}

		c.close();
		return list;
	}

	public ArrayList<CounterRecord> getAnalytics()
	{
		return getCounters();
	}

	public void resetCounters()
	{
		delete("counters", null);
	}

	// ---- regions: the areas hotspots were downloaded for

	public void addRegion(Double latitude, Double longitude, Long range)
	{
		ContentValues cv = new ContentValues();
		cv.put("latitude", latitude);
		cv.put("longitude", longitude);
		cv.put("ran", range);
		insert("regions", cv);
	}

	public ArrayList<SpotSettings> getRegions()
	{
		ArrayList<SpotSettings> list = new ArrayList<SpotSettings>();
		Cursor c = query("SELECT * FROM regions ORDER BY id");

		while (c.moveToNext())
		{
			SpotSettings r = new SpotSettings(this);
			r.id = number(c, "id");
			r.latitude = real(c, "latitude");
			r.longitude = real(c, "longitude");
			r.range = number(c, "ran");
			r.radius = r.range.intValue();
			list.add(r);
		}

		c.close();
		return list;
	}

	public ArrayList<SpotSettings> getAllSettings()
	{
		return getRegions();
	}

	// ---- traders (providers)

	/** key and credentials come plain and are stored encrypted. */
	public void saveTrader(ConnectionRecord trader)
	{
		ContentValues cv = new ContentValues();
		cv.put("trader_id", trader.traderId);
		cv.put("name", trader.name);
		cv.put("type", trader.type);
		cv.put("wifi_key", AesCipher.encryptWithDefaultKey(trader.key));
		cv.put("credentials", AesCipher.encryptWithDefaultKey(trader.credentials));
		cv.put("tag", trader.tag);
		cv.put("color", trader.color);
		cv.put("custom_icon", trader.customIcon);
		cv.put("icon_name", trader.iconName);
		cv.put("icon_url", trader.iconUrl);
		cv.put("message", trader.message);
		cv.put("override_message", trader.overrideMessage);

		if (update("traders", cv, "trader_id = ?", trader.traderId) == 0)
			insert("traders", cv);

		lastUpdateTime = AppContext.now();
	}

	public ArrayList<ConnectionRecord> getTraders()
	{
		ArrayList<ConnectionRecord> list = new ArrayList<ConnectionRecord>();
		Cursor c = query("SELECT * FROM traders ORDER BY id");

		while (c.moveToNext())
		{
			ConnectionRecord r = new ConnectionRecord(this);
			r.id = number(c, "id");
			r.traderId = text(c, "trader_id");
			r.name = text(c, "name");
			r.traderName = r.name;
			r.type = number(c, "type").intValue();
			r.key = text(c, "wifi_key");
			r.credentials = text(c, "credentials");
			r.tag = text(c, "tag");
			r.color = number(c, "color").intValue();
			r.customIcon = text(c, "custom_icon");
			r.iconName = text(c, "icon_name");
			r.iconUrl = text(c, "icon_url");
			r.message = text(c, "message");
			r.overrideMessage = text(c, "override_message");
			list.add(r);
		}

		c.close();
		return list;
	}

	public ArrayList<ConnectionRecord> getConnections()
	{
		return getTraders();
	}

	public ArrayList<ConnectionRecord> getConnectionRecords()
	{
		return getTraders();
	}

	public ConnectionRecord findRecord(String tag)
	{
		for (ConnectionRecord r : getTraders())
			if (r.tag.equals(tag))
				return r;

		return null;
	}

	public void removeTraders()
	{
		delete("traders", null);
		lastUpdateTime = AppContext.now();
	}

	// ---- frequents: networks seen often, by BSSID, with their daily counts

	private void loadSpots()
	{
		ArrayList<RankedSpot> loaded = new ArrayList<RankedSpot>();
		Cursor c = query("SELECT * FROM frequents");

		try
		{
			while (c.moveToNext())
			{
				RankedSpot s = new RankedSpot(this);
				s.bssid = text(c, "bssid");
				s.ssid = text(c, "ssid");
				s.status = number(c, "status").intValue();
				s.capabilities = text(c, "capabilities");
				s.rssi = number(c, "rssi").intValue();
				s.frequency = number(c, "frequency").intValue();
				s.latitude = real(c, "latitude");
				s.longitude = real(c, "longitude");
				s.accuracy = number(c, "accuracy");
				s.stats.seenCount = number(c, "seen_count");

				JSONArray days = new JSONArray(text(c, "daily"));

				for (int i = 0; i < days.length(); i++)
				{
					JSONObject d = days.getJSONObject(i);
					RateRecord r = new RateRecord(this);
					r.day = d.getInt("day");
					r.weekDay = d.getInt("wkd");
					r.count = d.getLong("cnt");
					r.middayCount = d.getLong("mid");
					r.daytimeCount = d.getLong("dat");
					r.eveningCount = d.getLong("eve");
					r.nightCount = d.getLong("nig");
					s.stats.dailyRecords.add(r);
				}

				// Inactive ones (status 1) count as not frequent.
				s.frequentCount = s.status == 1 ? 0L : s.stats.seenCount;
				loaded.add(s);
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		c.close();
		spots = loaded;
	}

	public RankedSpot createSpot()
	{
		return new RankedSpot(this);
	}

	public RateRecord createRateRecord()
	{
		return new RateRecord(this);
	}

	public ArrayList<RankedSpot> getSpots()
	{
		return spots;
	}

	public ArrayList<RankedSpot> getFrequents()
	{
		return spots;
	}

	public ArrayList<RankedSpot> getBlacklisted()
	{
		return spots;
	}

	/** active: only those not marked inactive. */
	public ArrayList<RankedSpot> getFrequent(Boolean active)
	{
		ArrayList<RankedSpot> list = new ArrayList<RankedSpot>();

		for (RankedSpot s : spots)
			if (!active || s.status != 1)
				list.add(s);

		return list;
	}

	public void updateSpots(ArrayList list)
	{
		try
		{
			for (Object spot : list)
			{
				RankedSpot s = (RankedSpot) spot;
				JSONArray days = new JSONArray();

				for (Object record : s.stats.dailyRecords)
				{
					RateRecord r = (RateRecord) record;
					days.put(new JSONObject().put("day", r.day).put("wkd", r.weekDay).put("cnt", r.count).put("mid", r.middayCount).put("dat", r.daytimeCount).put("eve", r.eveningCount).put("nig", r.nightCount));
				}

				ContentValues cv = new ContentValues();
				cv.put("bssid", s.bssid);
				cv.put("ssid", s.ssid);
				cv.put("status", s.status);
				cv.put("capabilities", s.capabilities);
				cv.put("rssi", s.rssi);
				cv.put("frequency", s.frequency);
				cv.put("latitude", s.latitude);
				cv.put("longitude", s.longitude);
				cv.put("accuracy", s.accuracy);
				cv.put("seen_count", s.stats.seenCount);
				cv.put("daily", days.toString());
				db.replace("frequents", null, cv);
			}
		}
		catch (Exception e)
		{
			AppContext.logException(e);
		}

		loadSpots();
	}

	public void removeSpot(String bssid)
	{
		removeSpots(new ArrayList(Arrays.asList(bssid)));
	}

	public void removeSpots(ArrayList bssids)
	{
		for (Object bssid : bssids)
			delete("frequents", "bssid = ?", bssid);

		loadSpots();
	}

	public void removeFrequents()
	{
		delete("frequents", null);
		loadSpots();
	}

	/** SSIDs, with their BSSIDs when withBssid. */
	public String describeSpots(ArrayList list, Boolean withBssid)
	{
		String desc = "";

		for (Object spot : list)
			desc = desc + (desc.length() > 0 ? ", " : "") + ((RankedSpot) spot).ssid + (withBssid ? " " + ((RankedSpot) spot).bssid : "");

		return desc;
	}

	// ---- data spans: the usage monitor's, under the names the usage views read

	public ArrayList getDataSpans()
	{
		return app.getUsageMonitor().getSamples();
	}

	public ArrayList getBandwidthSamples()
	{
		return getDataSpans();
	}

	// ---- service work, errors and change times

	public void startWork()
	{
		linkPreapprovedsToVisiteds();
	}

	public void updateWork()
	{
		purgeExpired();
	}

	public void setAutoSave(Boolean value)
	{
		autoSave = value;
	}

	/** Queued for ErrorFlushTask, which logs them and submits the error log. */
	public void recordError(Exception e)
	{
		errors.add(e);
		new Handler(Looper.getMainLooper()).post(new ErrorFlushTask(this));
	}

	public Boolean isAutoConnect()
	{
		return app.getApprovalManager().isRecordingScans();
	}

	public Integer getRequestRange()
	{
		return app.getApprovalManager().getRequestLongRange();
	}

	public void sendFeedback(String network, String domain, Double latitude, Double longitude, Long time, String name, String email, Integer reason, String subject, String text)
	{
		app.getServer().logEvent(network, domain, latitude, longitude, time, name, email, reason, subject, text);
	}


	public Long getLastModified()
	{
		return lastModified;
	}

	public Long getTouchDownMillis()
	{
		return lastModified;
	}

	public Long getLastRemoved()
	{
		return lastRemoved;
	}

	public Long getTouchUpMillis()
	{
		return lastRemoved;
	}

	/** When the traders last changed; their icons are fetched again then. */
	public Long getLastUpdateTime()
	{
		return lastUpdateTime;
	}

	public Long getLastTapMillis()
	{
		return lastUpdateTime;
	}
}
