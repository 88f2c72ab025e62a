package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class SpotWiFi extends MapActivity {
	
	static AppContext core = null;
    
    Activity activity = this;
    Context context = this;
    
    private Intent pendingIntent = null;
    
    private static HashMap hotspotCache = null;
    
    Handler handler = new Handler();
    Boolean isBusy = false;
    private Long shortDelayMs = 600L;
    private Long shortDelay = 200L;
    
    private MyLocationOverlay locationOverlay = null;
	
    private View.OnClickListener clickListener = null;
    private View.OnClickListener closeClickListener = null;
    private View.OnClickListener cancelListener = null;
    DialogInterface.OnClickListener dialogClickListener = null;
    
    private View homeView = null;
    private ArrayList hotspots = new ArrayList();
    private ArrayList favoriteList = new ArrayList();
    private ArrayList nearby = new ArrayList();
    private Integer iconResId = R.drawable.cloud_off_sm;
    
    private LinkedHashMap networkMap = null;
    
    private ConnectionState connectionState = ConnectionState.NONE;
    Boolean fetching = false;
    private Long fetchStartTime = 0L; 
    private Long refreshIntervalMs = 45000L;
    
	private Long lastChangeTime = 0L;
	private String networkName = "";
	private String bssidFilter = "";
    private CharSequence detailText = "";
    private String footerText = "";
    private String accountName = "";
    private String accountEmail = "";
	
    private Boolean autoConnect = false;
    String currentHotspot = "";
    ArrayList scanResults = null;
    
	private Long scanIntervalMs = 20000L;
	private String pendingMessage = "";
	private Long lastMinutes = -1L;
	
	private Integer maxRetries = 5;
	private Integer retryCount = 0;
	
	private Long blinkSlowMs = 10000L;
	private Long blinkFastMs = 2000L;

	private Long lastUpdateTime = 0L;
	
	GestureDetector gestureDetector = null;
    
    private Runnable blinkRunnable = new LoadDataRunnable(this);
	
    Runnable connectDialogRunnable = new UpdateAvailablesRunnable(this);
	
	public Runnable refreshTask = new CheckMapInternetRunnable(this);
	
	public Runnable stopTask = new UpdateHotspotsRunnable(this);	

    // Long text is shrunk; shorter text is scaled horizontally to fit the view's width
    void fitTextToWidth(TextView view, Integer maxLength)
    {
    	// A width of 0 means the view is not laid out yet, so nothing is measured and the view is
    	// left unchanged.
    	if (view.getWidth() > 0)
    	{
    		String text = view.getText().toString();
    		if (view.getTag() == null)
    		{
    			// The first text size is kept in the tag so later calls scale from it. Otherwise
    			// each long-text pass would shrink by another 0.8.
    			view.setTag(Float.valueOf(view.getTextSize()));
    		}
    		Float originalSize = (Float)view.getTag();
    		view.setMinLines(1);
    		
    		if (text.length() > maxLength.intValue())
    		{
    			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize.floatValue() * 0.8f);
    			view.setLineSpacing(0.0f, 1.0f);
    			view.setRawInputType(view.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    		}
    		else
    		{
    			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalSize.floatValue());
    			view.setRawInputType(view.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    			Paint paint = view.getPaint();
    			// The paint's scale is reset before measuring so a scale left by an earlier call
    			// does not skew the bounds.
    			paint.setTextScaleX(1.0f);
    			Rect bounds = new Rect();
    			// Dots are added at both ends because getTextBounds measures only inked pixels, so
    			// leading or trailing spaces would otherwise count as zero width. The length is
    			// text.length() + 2 to cover the two dots.
    			paint.getTextBounds("." + text + ".", 0, text.length() + 2, bounds);
    			// For example, a 300 px view with 20 px padding and 350 px bounds gives 280 / 350
    			// = 0.8. Text that already fits gets 1.0, so it is never stretched.
    			float scale = (float)(view.getWidth() - (view.getPaddingLeft() + view.getPaddingRight())) / bounds.width();
    			view.setTextScaleX(scale > 1.0f ? 1.0f : scale);
    		}
    	}
    }

    public void refreshSessionInfo()
    {
    	try
    	{
    		String network = "";
    		String bssid = "";
    		CharSequence elapsedTime = "";
    		String timeElapsed = "";

    		updateCachedList();
    		
        	if (!core.getStatus().hasActiveSession())
        	{
            	if (!core.getNetwork().isConnected() && !core.getNetwork().isConnecting() && !core.getStatus().isAssociated())
            	{
            		lastChangeTime = 0L;
            	}
            	else
	            {
	        		SpotGroup currentNetwork = getSelectedNetwork();
	        		lastChangeTime = 0L;
	        		
	            	if (currentNetwork != null) 
	            	{
	            		if (!lastChangeTime.equals(currentNetwork.id))
	                    {
	                    	// Connected to a new Wi-Fi hotspot, reset timer.
	                    	lastChangeTime = currentNetwork.id;
	                    	pendingMessage = "";
	                    	lastMinutes = -1L;
	                    	
	                    	// Look up whether the connected Wi-Fi is a saved hotspot
	                		SpotSettings connectedSpot = core.getSpotStore().findForGroup(currentNetwork);
	
	                		if (connectedSpot != null) {
	                    		network = connectedSpot.name;
	                    		bssid = connectedSpot.bssid;
	                    	}
	                		
	                		if (network.length() == 0) network = core.getStatus().getNetworkName();
	                    }
	            		else
	            		{
	            			// A null networkName and bssidFilter differ from "". refreshStatusText
	            			// treats null like an empty name.
	            			network = null;
	            			bssid = null;
	            		}
	                    
		                if (currentNetwork.sessions.size() > 0 && 
		                		(!((SessionEntry)currentNetwork.sessions.get(0)).closed && ((SessionEntry)currentNetwork.sessions.get(0)).errorCode == 0))
		                {
		                	// formatDuration's result is split on spaces: token 0 is the number
		                	// and token 1 the unit. A result with no space makes [1] throw, and
		                	// the outer catch logs that.
		                	String[] finalTime = AppContext.formatDuration(((SessionEntry)currentNetwork.sessions.get(0)).lastSeen - ((SessionEntry)currentNetwork.sessions.get(0)).startTime, 0).split(" ");
		                	
		                	if (!pendingMessage.equals(finalTime[0]))
		                	{
		                		pendingMessage = finalTime[0];
			                	
			                	Integer i = 0;
			                	SpannableStringBuilder sb = new SpannableStringBuilder(getString(R.string.connected_status) + " ");
			                	elapsedTime = sb;
			        		    sb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.blue)), i, sb.length(), 0);
			        		    i = sb.length();
			        		    sb.append(finalTime[0]);
			        		    sb.setSpan(new RelativeSizeSpan(1.2f), i, sb.length(), 0);
			        		    i = sb.length();
			        		    
			        		    sb.append(finalTime[1]);
			        		    sb.setSpan(new RelativeSizeSpan(0.8f), i, sb.length(), 0);
		                	}
		                	else
		                	{
		                		elapsedTime = null;
		                	}
		                	
			                Long minutes = ((SessionEntry)currentNetwork.sessions.get(0)).creditLimit - ((SessionEntry)currentNetwork.sessions.get(0)).creditUsed;
			                
			                // As with the elapsed text, a null timeElapsed means the remaining
			                // time is unchanged since the last pass. lastMinutes starts at -1 so
			                // the first pass always formats.
			                if (!lastMinutes.equals(minutes))
		                	{
			                	lastMinutes = minutes;
			                	
		                		// Create time remaining message
		                		NumberFormat nf = NumberFormat.getInstance();
		                		nf.setMaximumFractionDigits(0);
		                		
		                		// The credit difference is in milliseconds. For example, 3,000,000
		                		// gives 50 ("50 minutes") and 7,200,000 gives 120 ("2 hours"). A
		                		// negative or sub-minute balance leaves the footer blank.
		                		Double mins = Math.floor(minutes / 60000D);
		                		if (mins < 1D) { // No credits remaining
		                			timeElapsed = "";
		                		} else if (mins < 2D) {
		                			timeElapsed = nf.format(mins) + " " + getString(R.string.minute);
		                		} else if (mins < 60D) {
		                			timeElapsed = nf.format(mins) + " " + getString(R.string.minutes);
		                		} else if (mins < 120D) {
		                			timeElapsed = nf.format(mins / 60D) + " " + getString(R.string.hour);
		                		} else if (mins < 1440D) {
		                			timeElapsed = nf.format(mins / 60D) + " " + getString(R.string.hours);
		                		} else if (mins < 2880D) {
		                			timeElapsed = nf.format(mins / 1440D) + " " + getString(R.string.day);
		                		} else {
		                			timeElapsed = nf.format(mins / 1440D) + " " + getString(R.string.days);
		                		}
		                	}
			                else
			                {
			                	timeElapsed = null;
			                }
		                }
		                else {
		                	timeElapsed = "";
		                	elapsedTime = "";
		                }
	                }
	                else if (core != null && core.getStatus() != null)
	                {
		            	if (core.getStatus().getNetworkName().length() > 0)
	                	{
	                		network = core.getStatus().getNetworkName();
	                	}
	                	else if (core.getNetwork().getCurrentSsid().length() > 0) {
	                		network = core.getNetwork().getCurrentSsid();
	            		}
	                }
	            }
        	}
	        this.networkName = network;
	        this.bssidFilter = bssid;
	        this.detailText = elapsedTime;
	        this.footerText = timeElapsed;
    	}
        catch (ConcurrentModificationException cme)
        {
        	
        }
        catch (Exception e)
        {
        	AppContext.logError(e);
        }
    	
    }
    
    public void refreshStatusText()
    {
    	try
    	{
    		String statusHeader = "";
    		String statusDetail = "";
   		
    		// The status is built only when no network name is set. Otherwise both accountName and
    		// accountEmail end up "".
    		if (networkName == null || networkName.length() == 0)
    		{
    			if (core.getStatus().hasActiveSession())
    			{
    				Long timeLeft = core.getStatus().getTimeRemaining();
    				// Long.MAX_VALUE marks an unknown remaining time.
    				if (timeLeft == Long.MAX_VALUE)
	    			{
    					statusDetail = getString(R.string.unknown);
	    			}
	    			else
	    			{
			            Long hours = 0L;
			            Long minutes = 0L;
			            // For example, 3,725,000 ms is 3725 s, which becomes 1 h, then 125 s
			            // becomes 2 min and 5 s remain. Seconds are shown only when hours is 0,
			            // giving "1 h 2 min ".
			            Long totalSeconds = (timeLeft / 1000L);
			            
			        	if (totalSeconds > 0)
			        	{
			        		if (totalSeconds >= 3600)
			        		{
			        			hours = (totalSeconds / 3600);
			        			totalSeconds -= hours * 3600;
			        		}
	
			        		if (totalSeconds >= 60)
			        		{
			        			minutes = (totalSeconds / 60);
			        			totalSeconds -= minutes * 60;
			        		}
	
			            	statusDetail = getString(R.string.credits_remaining) + " " + 
		        			(hours > 0 ? hours.toString() + " " + getString(R.string.hours_short) + " " : "") +
		        			(minutes > 0 ? minutes.toString() + " " + getString(R.string.minutes_short) + " " : "") +
		        			(hours == 0 ? totalSeconds.toString() + " " + getString(R.string.seconds) : "");
			            }
			        	else
			        	{
			        		statusDetail = "";
			        	}
	    			}
		        	
	    			statusHeader = getString(R.string.connected_heading);
    			}
	            else if (!core.getNetwork().isConnected()) 
		        {
		            if ((core.getNetwork().hasScanResults() || core.getStatus().isRefreshRequested()) && fetchStartTime > AppContext.now() - refreshIntervalMs)
		        	{
		            	fetching = false;
		            	if (fetchStartTime == 0L)
		            	{
		            		fetchStartTime = AppContext.now();
		            	}
		            	refreshHotspots();
		            }
		            
		        	// The fetching flag expires refreshIntervalMs (45 s) after the fetch started,
		        	// so "loading" is not shown indefinitely.
		        	if (fetching && fetchStartTime < AppContext.now() - refreshIntervalMs)
		        	{
		        		fetching = false;
		        	}
		            
		            // A null scanResults means no scan has been loaded yet, which triggers a
		            // refresh on every pass until one arrives.
		            if (scanResults == null)
		            {
		            	refreshHotspots();
		            }
	
		        	if (core.getNetwork().isSignInRequired())
		        	{
		        		statusHeader = getString(R.string.signin_required);
		            	statusDetail = getString(R.string.tap_here_to_login);
		        	}
		            else if (scanResults != null)
		            {
		        		Boolean approvalRequired = core.getStatus().getConnectionState() == ConnectionState.NOT_APPROVED;
		        		Boolean discovered = false;
		        		Boolean secured = false;
		        		Boolean configured = false;
		            	
		            	for (NetworkEntry result : (ArrayList<NetworkEntry>)scanResults)
		                {
		            		SpotSettings spot = core.getSpotStore().findSpot(result.ssid, result.bssid, core.getLocation().getLatitude(), core.getLocation().getLongitude(), 0L);
		
		            		// The flags only ever turn on. A single matching result sets each one
		            		// for the whole pass.
		            		discovered = result.captive && spot != null ? true : discovered;
		                	secured = result.name.equalsIgnoreCase("Open") ? true : secured;
		                	// configured turns true as soon as any result's SSID differs from the
		                	// current Wi-Fi SSID.
		                	configured = result.ssid.equalsIgnoreCase(core.getWifi().getSsid()) ? configured : true;
		                }
		            	
		            	statusDetail = "";
		
		        		// connectionState is the field captured in btnHomeScan, not re-read from
		        		// the status here.
		        		if (connectionState == ConnectionState.NOT_CONNECTED)
		            	{
		    	            Long hours = 0L;
		    	            Long minutes = 0L;
		    	            Long totalSeconds = core.getStatus().getNextScanDelay() / 1000L;

		    	        	if (fetching || totalSeconds <= 0)
		    	        	{
		    	        		statusDetail = getString(R.string.loading);
		    	        	}
		    	        	else
		    	        	{
		    		        	if (totalSeconds >= 3600)
		    		        	{
		    		        		hours = (totalSeconds / 3600);
		    		        		totalSeconds -= hours * 3600;
		    		        	}
	
				        		if (totalSeconds >= 60)
				        		{
				        			minutes = (totalSeconds / 60);
				        			totalSeconds -= minutes * 60;
				        		}
	
				            	statusDetail = getString(R.string.next_scan) + " " + 
			        			(hours > 0 ? hours.toString() + " " + getString(R.string.hours_short) + " " : "") +
			        			(minutes > 0 ? minutes.toString() + " " + getString(R.string.minutes_short) + " " : "") +
			        			(hours == 0 ? totalSeconds.toString() + " " + getString(R.string.seconds) : "");
				            }
		            	}
		        		else if (connectionState == ConnectionState.SCANNING)
		            	{
		        			fetching = false;
		        			statusDetail = "-";
		        			// accountEmail still holds the previous pass's detail, so while
		        			// scanning the text grows "-", "- -", "- - -" up to "- - - - -"; the
		        			// next step would be 11 characters, which exceeds 10, so it restarts
		        			// at "-".
		        			if (accountEmail.startsWith("-"))
		        			{
		        				String newValue = accountEmail + " -";
		        				statusDetail = newValue.length() > 10 ? statusDetail : newValue;
		        			}
		            	}
		                
		            	// The checks run in priority order, and only the first match sets the
		            	// header. Sign-in overrides any detail text set above.
		            	if (core.getNetwork().isSignInRequired())
			        	{
			        		statusHeader = getString(R.string.signin_required);
			            	statusDetail = getString(R.string.tap_here_to_login);
			        	}
		            	else if (approvalRequired)
		            	{
		            		statusHeader = getString(R.string.payment_not_approved);
		            	}
		            	else if (discovered)
		            	{
		            		statusHeader = getString(R.string.payment_required);
		            	}
		            	else if (secured)
		            	{
		            		statusHeader = getString(R.string.network_secured);
		            	}
		            	else if (configured)
		            	{
		            		statusHeader = getString(R.string.connected_message);
		            	}
		        		else if (core.getNetwork().isOffline())
		        		{
		        			statusHeader = getString(R.string.offline);
		                	statusDetail = getString(R.string.internet_not_detected);
		        		}
		            	else
		            	{
		                	statusHeader = getString(R.string.idle_heading) + " " + getString(R.string.idle_message);
		            	}
		            }
	            }
    		}
    		accountName = statusHeader;
    		accountEmail = statusDetail;
    	}
    	catch (Exception e)
    	{
    		AppContext.logError(e);
    	}
    }
    
    public void blinkStatusIcon() 
	{
		if (findViewById(R.id.statusSummary).getVisibility() != View.VISIBLE) return;
		
		ImageView image = (ImageView)findViewById(R.id.statusIcon);
		
		if (image == null) return;
		
    	Long duration = blinkSlowMs;
    	
    	if (core.getStatus().getTimeRemaining() > 0L) // Credits remaining
    	{
    		// The image is set only on a change, to avoid reloading the same drawable every cycle.
    		if (this.iconResId != R.drawable.cloud_on_sm) image.setImageResource(R.drawable.cloud_on_sm);
    		this.iconResId = R.drawable.cloud_on_sm;
    	}
    	else
    	{
    		// Without credits the icon alternates. The large icon stays up for blinkSlowMs (10 s)
    		// and the small one for blinkFastMs (2 s).
    		if (this.iconResId == R.drawable.cloud_off)
    		{
    			this.iconResId = R.drawable.cloud_off_sm;
    			duration = blinkFastMs;	
    		}
    		else
    		{
    			this.iconResId = R.drawable.cloud_off;
    			duration = blinkSlowMs;
    		}
        	
    		image.setImageResource(this.iconResId);
    	}
    	
    	// Pending posts are removed first so at most one blink is queued. While isBusy is true,
    	// nothing is reposted and the cycle stops.
    	handler.removeCallbacks(blinkRunnable);
    	if (!this.isBusy) handler.postDelayed(blinkRunnable, duration);
    }
    
    
    public void updateStepView(Integer index) {

    	try
    	{
	    	// When the last step is reached, the retry view is swapped for the view remembered by
	    	// advanceStep. Lookup errors are ignored.
	    	if (index == maxRetries)
	    	{
	    		findViewById(R.id.retryView).setVisibility(View.GONE);
	    		findViewById(retryCount).setVisibility(View.VISIBLE);
	    	}
    	}
    	catch (Exception e) 
    	{
    	}
    }
    
    public void hideHomeViews() {
    	
    	try
    	{
	    	findViewById(R.id.step0).setVisibility(View.GONE);
	    	findViewById(R.id.step1).setVisibility(View.GONE);
	    	findViewById(R.id.step2).setVisibility(View.GONE);
	    	findViewById(R.id.step3).setVisibility(View.GONE);
	    	findViewById(R.id.step4).setVisibility(View.GONE);
	    	
	    	findViewById(R.id.step5).setVisibility(View.GONE);
	    	findViewById(R.id.step6).setVisibility(View.GONE);
	    	findViewById(R.id.step7).setVisibility(View.GONE);
	    	findViewById(R.id.step8).setVisibility(View.GONE);
	    	findViewById(R.id.step9).setVisibility(View.GONE);
	
	    	findViewById(R.id.step10).setVisibility(View.GONE);
	    	findViewById(R.id.step11).setVisibility(View.GONE);
	    	findViewById(R.id.step12).setVisibility(View.GONE);
	    	
	    	findViewById(R.id.retryView).setVisibility(View.GONE);
    	}
    	catch (Exception e) 
    	{
    	}
    }
    
    /**
     * mask and nextMask are view ids, and nextMask 0 means none. Once step reaches maxRetries - 1
     * the retry view is shown instead of mask. The result is always step + 1.
     */
    public Integer advanceStep(Integer step, Integer mask, Integer nextMask) 
    {
    	// retryCount holds a view id, not a count; updateStepView later shows that view.
    	retryCount = mask;
    	
    	try
    	{
	    	if (step >= maxRetries - 1) {
	    		findViewById(R.id.retryView).setVisibility(View.VISIBLE);
	    		if (nextMask != 0) findViewById(nextMask).setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		findViewById(mask).setVisibility(View.VISIBLE);
	    	}
    	}
    	catch (Exception e) 
    	{
    	}
    	
    	return step+1;
    }

    /**
     * States not listed here, such as NONE, do nothing on a tap.
     */
    public void btnHomeState(View view)
    {
    	if (connectionState == ConnectionState.SUSPENDED)
    	{  		
    		btnHomeSuspended(view);
    	}
    	else if (connectionState == ConnectionState.NOT_CONNECTED)
    	{ 		
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.SCANNING)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.CONNECTING)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.VERIFYING)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.TESTING_QUALITY)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.CONNECTED)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.NO_INTERNET)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.SLOW_INTERNET)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.POOR_CONNECTION)
    	{
    		btnHomeEdit(view);
    	}
    	else if (connectionState == ConnectionState.ATTEMPTING_SIGN_IN)
    	{
    		btnHomeSignin(view);
    	}
    	else if (connectionState == ConnectionState.SIGN_IN_REQUIRED)
    	{
    		btnHomeSignin(view);
    	}
    	else if (connectionState == ConnectionState.ASSOCIATION_FAILED)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.LOST_CONNECTION)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.NOT_APPROVED)
    	{
    		btnHomeScan(view);
    	}
    	else if (connectionState == ConnectionState.DISCONNECTED)
    	{
    		btnHomeScan(view);
    	}
    }

    public void btnHomeSuspended(View view)
    {
    }

    public void btnHomeScan(View view) 
    {
    	try
    	{
	    	AppContext.logDebug(">>> HOME SCAN");
	    	if (core.getNetwork().isSignInRequired())
	    	{
	    		showNotice(getString(R.string.message_signin));
	    	}
	    	else
	    	{
		    	findViewById(R.id.retryInstruction).setVisibility(View.INVISIBLE);
	    		
		    	if (core.getStatus().hasActiveSession())
		    	{
		    		// An active session is ended and the icon shown as off before scanning.
		    		core.getStatus().endSession();
		    		ImageView image = (ImageView)findViewById(R.id.statusIcon);
		    		image.setImageResource(R.drawable.cloud_off);
		    	}
	
		        if (!core.getNetwork().isConnected())
		        {
		        	// A zero scan delay makes the status text show "loading" instead of a
		        	// countdown.
		        	core.getStatus().setNextScanDelay(0L);
		            
		        	fetching = true;
		        	// The start time begins the 45 s window after which refreshStatusText clears
		        	// fetching.
		        	fetchStartTime = AppContext.now();
		        	resetState();
		        	
		        	// The state is captured before the refreshes because refreshStatusText reads
		        	// this field.
		        	connectionState = core.getStatus().getConnectionState();
			        
			        // Session info must run first, since refreshStatusText only builds text when
			        // networkName is empty.
			        this.refreshSessionInfo();
			        this.refreshStatusText();
		        	updateConnectionUi(true);
			        
		        	showMessage(getString(R.string.scan_title), getString(R.string.scan_details) , "HomeManualScan");
		        }   
	    	}
    	}
        catch (Exception e)
        {
        	AppContext.logError(e);
        }
    }
    
    public void btnHomeScanOk(View view)
    {
        scheduleUpdate(true);
        dismissDialog();
    }

    public void btnHomeConnect(View view) 
    {
    	showConnectDialog("", "", "", 0, false);
    }
    
    private void showConnectDialog(final String insertSSID, final String insertBSSID, final String insertCaps, final Integer insertLevel, final Boolean autoPress) 
    {
        try
        {
        	AppContext.logDebug(">>> HOME CONNECT");
            if (core.getNetwork().isSignInRequired())
	    	{
        		showNotice(getString(R.string.message_signin_connect));
	    	}
            else
            {
            	View connectElements = inflateView(R.layout.hotspotdialog); 
            	
            	final TextView trailerSsid = (TextView)connectElements.findViewById(R.id.topLeft);
            	final TextView trailerBssid = (TextView)connectElements.findViewById(R.id.lblHotspotBSSID);
            	final ImageButton imageSsid = (ImageButton)connectElements.findViewById(R.id.btnSpinnerSSID);

            	final TextView hotspotSsid = (TextView)connectElements.findViewById(R.id.lblHotspotSsidValue);
            	final TextView hotspotBssid = (TextView)connectElements.findViewById(R.id.lblHotspotBSSIDValue);
            	final TextView phase2Name = (TextView)connectElements.findViewById(R.id.lblFieldPhase2Name);
                
            	trailerSsid.setOnClickListener(new ConnectSsidClickListener(this));
        		hotspotSsid.setText(getString(R.string.spinner_select_ssid));
        		hotspotSsid.setOnClickListener(new ConnectHotspotClickListener(this));
        		
        		hotspotBssid.setText(getString(R.string.connect_address_field));
        		hotspotBssid.setOnClickListener(new ConnectPhase2ClickListener(this));
        		
            	final ToggleButton showPwd = (ToggleButton)connectElements.findViewById(R.id.chkHotspotShowPassword);
            	showPwd.setChecked(false);
                showPwd.setOnClickListener(new PasswordToggleClickListener(this));
               
                showDialog(getString(R.string.connect_title), connectElements);
                
                // The flag is set after the dialog is shown, so it applies to this dialog's
                // handlers.
                autoConnect = autoPress;
	    		
                // The dialog is prefilled only when both SSID and BSSID are given. A partial pair
                // is ignored.
                if (insertSSID.length() > 0 && insertBSSID.length() > 0)
                {
    	    		updateHotspotDialog(false, insertSSID,insertBSSID,insertCaps,insertLevel);
                	((CheckBox)getMessageView().findViewById(R.id.chkPhase2)).setChecked(true); 
                }
                
                startScanThread();
                
                updateCachedList();
                
                if (currentHotspot.length() > 0)
                {
                	TextView hotspotText  = (TextView)getMessageView().findViewById(R.id.lblPhase2Value);
                	if (hotspotText != null) hotspotText.setText(currentHotspot);
                }
                
                // With a 0 ms delay the runnable runs after the current message completes, once
                // the dialog has been shown.
                handler.postDelayed(connectDialogRunnable, 0L);
                
                // The first scanned SSID is picked only when no BSSID was supplied and scan
                // results exist.
                if (insertBSSID.length() == 0 && scanResults != null && scanResults.size() > 0) // Show first SSID
                {
                	btnConnectHotspotSSID(null);
                }
            }
        }
        catch (Exception e)
        {
        	AppContext.logError(e);
        }
    }
    
}
