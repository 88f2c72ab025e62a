package com.rallerix.spotwifi.mobipcs2;

/**
 * Holds the spot transaction now being built and copies most fields to settings. Each setter
 * commits at once, so loadSettings can restore the fields after a restart.
 */
public class TransactionManager {
	/**
	 * Static so FinalsChecker can reach the context as TransactionManager.app. Each new manager
	 * replaces it for every user.
	 */
	static AppContext app = null;

//Transaction building blocks
	
	//hotspot certainty
	private Integer certainty	= 0;
	
	//if preapproved, preapproval transaction id
	private Long preapprovedId	= 0L;
	
	//if trading, trader tag
	private String traderTag	= "";
		
	//associated BSSID
	private String bssid	= "";
	//associated SSID
	private String ssid		= "";
	
	//network connect
	private Integer connect	= 0;
	
	//access
	private Integer access = 0;
	
	//splash screen
	private Integer screen	= 0;
	
	//spot title (network name), if available
	private String title	= ""; 	
	
	//spot capacity, if known
	private Long capacity	= 0L;
	
	//spot type
	private Integer type 	= 0;
	
	//created by this client or another, if known
	private Boolean created = false;
	
	//captive portal flag, if known
	private Boolean captive = false;
  
    //wifi signal strength and encoding at first reading
    private Integer wifiRssi = 0;
    /**
     * recordQuality treats zero here, and an empty cellEncoding, as "not read yet".
     */
    private Integer wifiEncoding = 0;
	
    //cellular signal strength and encoding at first reading
    private Integer cellRssi = 0;
    private String cellEncoding = "";

    //time of the last recorded transaction
    private Long transactionTime = 0L;
	
	//Transaction policy constants
	
	//RSSI determining ability to connect to spot
	private Integer mFloorRssi = -100;

	//RSSI determining active connection to spot (good signal)
	private Integer mConnectRssi = -75;
	
	//RSSI determining disconnect from spot (bad signal)
	private Integer mDisconnectRssi = -85;
	
	//observed trade network quality overrides
	private Integer overrideRssi =0;
	/**
	 * Zero, or null for overrideCaptive, means no override, and the getters then fall back to the
	 * defaults.
	 */
	private Integer overrideEncoding = 0;
	private Long overrideBytes = 0L;
	private Boolean overrideCaptive = null;
	
	//default bytes estimate (used when no override is set)
	private Long defaultBytes = 75000L;
	
	//Transaction updates
	
	//time of last full check
	private Long lastCheckTime = 0L;
	
	//time of last finals
	private Long lastFinalsTime = 0L;
	
	//server update interval (default 5 seconds)
	private Long updateInterval = 5000L;
	
	//send finals ticks
	private Long sendFinalTicks = 0L;

	//abandoned final timeout
	private Long finalsTimeout = 600000L;
	
	//sessions no longer than this are marked as too short
	Long abandonMillis = 30000L;
	
//Transaction building

    //constructor
    public TransactionManager(AppContext app) {
    	this.app = app;
    }
    
    /**
     * Keys missing from settings fall back to the declared defaults. The RSSI thresholds and
     * update interval fall back to their current field values. mFloorRssi and the overrides are
     * not restored here.
     */
    public void loadSettings() {
		//restore transaction building persistables
		certainty = app.getSettings().getInt("TransactionsCertainty", 0);
		preapprovedId = app.getSettings().getLong("TransactionsPreapprovedId", 0);
		traderTag = app.getSettings().getString("TransactionsTraderTag", "");
		
		bssid = app.getSettings().getString("TransactionsBSSID", "");
		ssid = app.getSettings().getString("TransactionsSSID", "");
		
		connect = app.getSettings().getInt("TransactionsConnect", 0);
		access = app.getSettings().getInt("TransactionsAccess", 0);
		screen = app.getSettings().getInt("TransactionsScreen", 0);		
		
		title = app.getSettings().getString("TransactionsTitle", "");
		capacity = app.getSettings().getLong("TransactionsCapacity", 0);
		type = app.getSettings().getInt("TransactionsType", 0);
		
		created = app.getSettings().getBoolean("TransactionsCreated", false);
		captive = app.getSettings().getBoolean("TransactionsCaptive", false);	
		
		wifiRssi = app.getSettings().getInt("TransactionsWifiRSSI", 0);
		wifiEncoding = app.getSettings().getInt("TransactionsWifiEncoding", 0);
		cellRssi = app.getSettings().getInt("TransactionsCellRSSI", 0);
		cellEncoding = app.getSettings().getString("TransactionsCellEncoding", "");
		
		//restore persistable objects
		mConnectRssi = app.getSettings().getInt("ConnectRSSI", mConnectRssi);
		mDisconnectRssi = app.getSettings().getInt("DisconnectRSSI", mDisconnectRssi);
		updateInterval = app.getSettings().getLong("UpdateServerInterval", updateInterval);
		//send finals ticks
		sendFinalTicks = app.getSettings().getLong("SendFinalTransactionsTicks", 0);
    }

    //set transaction certainty
	public void setCertainty(Integer certainty) {
		// Every setter commits right away, so each call costs one settings write.
		AppContext.logInfo("Transaction certainty: " + certainty.toString());
		this.certainty = certainty;
		app.getSettingsEditor().putInt("TransactionsCertainty", this.certainty);
		app.commitSettings();
	}

    //set preapproval transaction id
	public void setPreapprovedId(Long preapprovedId) {
		AppContext.logInfo("Transaction preapproved: " + preapprovedId.toString());
		this.preapprovedId = preapprovedId;		
		app.getSettingsEditor().putLong("TransactionsPreapprovedId", this.preapprovedId);
		app.commitSettings();
	}
	// which trader was involved
	public void setTraderTag(String traderTag) {
		// traderTag must not be null. An empty tag is logged as "none" but stored as empty.
		AppContext.logInfo("Transaction trader: " + (traderTag.length() > 0 ? traderTag : "none"));
		this.traderTag = traderTag;		
		app.getSettingsEditor().putString("TransactionsTraderTag", this.traderTag);
		app.commitSettings();
	}
	
	//set current client network
	public void setNetwork(String bssid, String ssid) {
		this.bssid = bssid;
		this.ssid = ssid;
		app.getSettingsEditor().putString("TransactionsBSSID", this.bssid);
		app.getSettingsEditor().putString("TransactionsSSID", this.ssid);
		app.commitSettings();
	}
	
	//connect
	public void setConnect(Integer connect) {
		this.connect = connect;
		app.getSettingsEditor().putInt("TransactionsConnect", this.connect);
		app.commitSettings();
	}
	//access
	public void setAccess(Integer access) {
		this.access = access;
		app.getSettingsEditor().putInt("TransactionsAccess", this.access);
		app.commitSettings();
	}
	//splash screen
	public void setScreen(Integer screen) {
		this.screen = screen;
		app.getSettingsEditor().putInt("TransactionsScreen", this.screen);
		app.commitSettings();
	}
	
	//spot title
	public void setTitle(String title) {
		this.title = title;
		app.getSettingsEditor().putString("TransactionsTitle", this.title);
		app.commitSettings();
	}
	
	//spot capacity
	public void setCapacity(Long capacity) {
		this.capacity = capacity;
		app.getSettingsEditor().putLong("TransactionsCapacity", this.capacity);
		app.commitSettings();
	}
	
	//spot qualities
	public void recordQuality(Integer wifiRssi, Integer wifiEncoding, Integer cellRssi, String cellEncoding) {
		// Each field keeps its first nonzero or non-empty reading until reset(). A zero argument
		// leaves that field open for the next call. Once all four are filled, nothing is written
		// or logged again.
		if ((this.wifiRssi == 0) || (this.wifiEncoding == 0) || (this.cellRssi == 0) || (this.cellEncoding.length() == 0)) {
			//only first readings
			if (this.wifiRssi == 0)
				this.wifiRssi = wifiRssi;
			if (this.wifiEncoding == 0)
				this.wifiEncoding = wifiEncoding;
			if (this.cellRssi == 0)
				this.cellRssi = cellRssi;
			if (this.cellEncoding.length() == 0)
				this.cellEncoding = cellEncoding;

			//record only first readings
			app.getSettingsEditor().putInt("TransactionsWifiRSSI", this.wifiRssi);
			app.getSettingsEditor().putInt("TransactionsWifiEncoding", this.wifiEncoding);
			app.getSettingsEditor().putInt("TransactionsCellRSSI", this.cellRssi);
			app.getSettingsEditor().putString("TransactionsCellEncoding", this.cellEncoding);
			app.commitSettings();
			
			//log such
			AppContext.logInfo("Quality: wifi " + this.wifiRssi.toString() + " dBm, " + this.wifiEncoding.toString() + ", cell " + this.cellRssi.toString() + " dBm, " + this.cellEncoding);
		}
	}
		
	//spot type
	public void setType(Integer type) {
		this.type = type;
		app.getSettingsEditor().putInt("TransactionsType", this.type);
		app.commitSettings();
	}

	//spot created
	public void setCreated(Boolean created) {
		this.created = created;
		app.getSettingsEditor().putBoolean("TransactionsCreated", this.created);
		app.commitSettings();
	}
	
	//set the spot captive portal flag
	public void setCaptive(Boolean captive) {
		this.captive = captive;
		app.getSettingsEditor().putBoolean("TransactionsCaptive", this.captive);
		app.commitSettings();
	}	

	//transaction processing
	
	//create or update the stored transaction record
	public void recordTransaction(
			String bssid,
			String ssid,
			Long time,
			Long connectTime,
			Long extr1,
			//location
			Double locLon,
			Double locLat,
			Long locTime,
			String locProvider,
			Integer packetSrcId,
			Integer packetTransps,
			Integer connCapacityRND,
			Long txnBandwidthDown,
			Float extr2,
			String extr3,
			Long extr4,
			//orders
			Float buyPrice,
			String buyTag,
			Long buyExpires,
			String sellTag
		) {

		//update network if it differs
		if ((!this.bssid.equalsIgnoreCase(bssid)) ||
		    (!this.ssid.equalsIgnoreCase(ssid))) {
			// The compare ignores case, so a change in case only keeps the stored spelling and
			// skips the settings write.
			setNetwork(bssid, ssid);
		}		

		//transaction update/create time
		this.transactionTime = time;
		
		//prepare record for insert or update
		ServerSettings settings = app.getTransactionStore().newServerSettings();
		settings.bssid		= bssid;
		settings.ssid		= ssid;

		settings.time	= time;
		settings.connectTime		= connectTime;
		settings.connectLength		= extr1;

		settings.longitude		= locLon;
		settings.latitude		= locLat;
		settings.locationTime		= locTime;
		settings.locationProvider	= locProvider;

		// Connect, access, screen, title, capacity and quality come from this manager's fields,
		// not from the arguments. Set them before recording.
		settings.connect		= this.connect;
		settings.access		= this.access;
		settings.screen		= screen;
		settings.title		= this.title;
		settings.packetSourceId		= packetSrcId;
		settings.packetTransports		= packetTransps;
		settings.connectCapacity		= connCapacityRND;
		settings.capacity	= this.capacity;
		
		settings.wifiRssi	= this.wifiRssi;
		settings.wifiEncoding	= this.wifiEncoding;
		settings.cellRssi	= this.cellRssi;
		settings.cellEncoding	= this.cellEncoding;
		
		settings.bandwidthDown	= txnBandwidthDown;
		settings.observedPrice	= extr2;
		settings.observedTag	= extr3;
		settings.observedExpires	= extr4;

		//orders
		settings.buyPrice	= buyPrice;
		settings.buyTag	= buyTag ;
		settings.buyExpires	= buyExpires;
		//current order string
		settings.orderString	= app.getOrderManager().getOrderString();
		
		//insert or update row
		app.getTransactionStore().upsertTransaction(settings);
	}
	
	//time of the last recorded transaction
	public Long getTransactionTime() { return this.transactionTime; }

	//reset all transaction settings to defaults
	public void reset() {
		// These fields are cleared and stored in settings. Certainty, preapproval, trader tag and network
		// go through their setters below and are committed. Thresholds, update interval and
		// send-finals ticks are kept.
		bssid	= "";
		ssid	= "";
		
		setConnect(0);
		setAccess(0);
		setScreen(0);
		setTitle("");
		setCapacity(0L);
		setType(0);
		setCreated(false);
		setCaptive(false);

		wifiRssi = 0;
		wifiEncoding = 0;
		cellRssi = 0;
		cellEncoding = "";
		app.getSettingsEditor().putInt("TransactionsWifiRSSI", wifiRssi);
		app.getSettingsEditor().putInt("TransactionsWifiEncoding", wifiEncoding);
		app.getSettingsEditor().putInt("TransactionsCellRSSI", cellRssi);
		app.getSettingsEditor().putString("TransactionsCellEncoding", cellEncoding);
		
		//reset persisted values
		setCertainty(HotspotType.NONE);
		setPreapprovedId(0L);
		setTraderTag("");
		//clear network
		setNetwork("", "");
		//reset transaction time
		this.transactionTime = 0L;
		
		//clear overrides
		overrideRssi =0;
		overrideEncoding = 0;
		overrideBytes = 0L;
		overrideCaptive = null;
	}
	
	//send transaction to server
	public void sendTransaction(
		Boolean activating,
		Long timestamp,
		Long lastDownload,
		Long lastUpload,
		Long duration,
		Long transactionDownload,
		Long transactionUpload,
		Double locLon,
		Double locLat,
		Long locTime,
		Long txnUserId,
		Float buyPrice,
		String buyTag,
		Long buyExpires,
		Float sellPrice,
		String sellTag,
		Long sellExpires,
		String orderString
	) {
		// Connect, access and screen times are read live from the network monitor. Network
		// identity, title, capacity and quality come from this manager's fields.
		app.getServer().sendFinals(
			activating, 
			timestamp,
			bssid, 
			ssid, 
			title,  
			app.getNetworkMonitor().getConnectTime(),  
			app.getNetworkMonitor().getAccessTime(), 
			app.getNetworkMonitor().getScreenTime(), 
			capacity, 
			wifiRssi, 
			wifiEncoding, 
			cellRssi, 
			cellEncoding, 
			lastDownload, 
			lastUpload, 
			duration, 
			transactionDownload, 
			transactionUpload, 
			locLon, 
			locLat, 
			locTime, 
			txnUserId, 
			buyPrice, 
			buyTag, 
			buyExpires, 
			sellPrice, 
			sellTag, 
			sellExpires, 
			orderString
		);
	}
	
	//last finals time
	public Long getLastFinalsTime() { return this.lastFinalsTime; }
	/**
	 * Not persisted, so it starts at 0 after each construction.
	 */
	public void setLastFinalsTime(Long value) { this.lastFinalsTime = value; }

	//server update interval
	public Long getUpdateInterval() { return this.updateInterval; }
	public void setUpdateInterval(Long updateInterval) {
		this.updateInterval = updateInterval;
		
		//store server interval as a persistable value (default 5000)
		app.getSettingsEditor().putLong("UpdateServerInterval", this.updateInterval);
		app.commitSettings();
	}

	//send finals ticks
	public Long getSendFinalTicks() { return sendFinalTicks; }

	/**
	 * The window is 8 * 3600000 = 28,800,000 ms past now, which fits in int. A value due inside
	 * that window is kept unless forced, so a pending send is not pushed later. For example, ticks
	 * due in 2 hours stay, while ticks due in 9 hours are replaced.
	 */
	public void setSendFinalTicks(Long value, Boolean force) {
		//if forced, unset, or set at least eight hours ahead
		if ((force) || 
			((this.sendFinalTicks <= 0) || (this.sendFinalTicks >= (AppContext.currentTicks() + (8 * 3600000))))) {
				this.sendFinalTicks = value;
		
				app.getSettingsEditor().putLong("SendFinalTransactionsTicks", this.sendFinalTicks);
				app.commitSettings();
		}
	}
	
	//transactions finals timeout
	public Long getFinalsTimeout() { return finalsTimeout; }
	
//utility
	
//finals checks and abandoned transactions
	public void startFinalsCheck() {
		//initialize
		FinalsChecker task = new FinalsChecker(this);
		
		//execution
		task.execute();
	}

	//delete stored transactions not marked to keep, then refresh spot status
	public void removeInactiveTransactions() {
		// Deletes every transaction whose keep flag is false, across all groups. lastCheckTime is
		// then zeroed and spot status refreshed, even when nothing was deleted.
		for (SpotGroup sg : app.getTransactionStore().getSpotGroups().values()) {
			for (Transaction t : sg.transactions) {
				if (!t.keep) {
					app.getTransactionStore().deleteTransaction(t.id);
				}
			}
		}
		lastCheckTime = 0L;
		app.getSpotManager().refreshStatus();
	}

    //RSSI determining disconnect from spot
	public Integer getDisconnectRssi() {
		return mDisconnectRssi;
	}
	public Integer getFloorRssi() {
		return mFloorRssi;
	}
	//connect threshold
	public Integer getConnectThreshold() {
		// Returns the same value as getConnectRssi.
		return mConnectRssi;
	}
	public Integer getConnectRssi() {
		return mConnectRssi;
	}
	public void setConnectRssi(Integer rssi) {
		mConnectRssi = rssi;

		app.getSettingsEditor().putInt("ConnectRSSI", mConnectRssi);

		//write
		app.commitSettings();
	}
	
	//override values take precedence when set
	public Integer getEffectiveDisconnectRssi() {
		// An override of 0 counts as unset, so by default the stored -85 applies.
		return (overrideRssi != 0 ? overrideRssi : mDisconnectRssi);
	}
	public Integer getOverrideEncoding() {
		return (overrideEncoding != 0 ? overrideEncoding : 0);
	}
	public Long getBytesEstimate() {
		// A set override is divided by 8. For example, 600000 gives 75000, the same as the
		// default.
		return (overrideBytes != 0 ? (overrideBytes / 8) : defaultBytes);
	}
	
	//RSSI determining disconnect from spot (bad signal)
	public void setDisconnectRssi(Integer rssi) {
		mDisconnectRssi = rssi;

		app.getSettingsEditor().putInt("DisconnectRSSI", mDisconnectRssi);

		//write
		app.commitSettings();
	}
	
	//observed settings from trading network
	public void setOverrides(Integer rssi, Integer encoding, Long bytesLeft, Boolean captive) {
		// Held in memory only, and reset() clears them. Passing 0 for rssi, encoding or bytes
		// leaves that value on its default.
		this.overrideRssi = rssi;
		this.overrideEncoding = encoding;
		this.overrideBytes = bytesLeft;
		this.overrideCaptive = captive;
	}	
	
	//on a spot network?
	public Boolean isOnSpotNetwork() {
		// True if the spot manager reports a spot, or if the current spot's type is SPOT. A null
		// current spot gives false.
		if (app.getSpotManager().isOnSpot())
			return true;
		
		SpotSettings spot = this.app.getSpotManager().getCurrentSpot();		
		if ((spot != null) && (spot.type.intValue() == HotspotType.SPOT))
			return true;
		
		return false;
	}
}
