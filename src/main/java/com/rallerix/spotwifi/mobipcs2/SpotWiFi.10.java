package com.rallerix.spotwifi.mobipcs2;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

public class SpotWiFi extends MapActivity {

	static AppContext core = null;
	
	Activity activity = this;
	Context context = this;
	
    private Intent pendingIntent = null;
	Handler handler = new Handler();
	private Boolean busy = false;
	Boolean busy2 = false;
    private Long shortDelayMs = 600L;

	ClusterOverlay navigator = null;
	private MyLocationOverlay locationOverlay = null;
	private static HashMap cacheMap = new HashMap();
	static HashMap bitmapCache = new HashMap();
	private static HashMap hotspotCache = null;
	private static HashMap imageCache = null;
	private String cachedValue = "";
	CheckMapThread refreshThread = null;
	SearchThread wifiScanner = null;
	
	ArrayList mapItems = null;
	ArrayList overlayItems = null;
	
    MapMode mapMode = MapMode.JUMP;
    private String lastMessage = "";
    Boolean autoCenter = true;
    Integer selectedIndex = 0;
    Integer overlayCount = 0;
    private Integer minClusterSize = 10;
    Integer batchSize = 20;
    private Long retryDelay = 5000L;
	ArrayList markers = null;
	
    private Long lastUpdateTime = 0L;
    

    
    Runnable refreshTask3 = new ShowMessageRunnable(this);
    
    
    
 
    
	Runnable checkTask = new CheckTask(this);
 
    public Runnable refreshTask = new CheckMapInternetRunnable(this);
    
    
    
	Runnable mapTask = new RefreshMapRunnable(this);
	
	
	
	Runnable panTask = new ShowSearchListRunnable(this);
 
 
	final void loadHotspotIcons() {
		
		try {
		
			Long t = AppContext.now();

			// Static, so the fixed icons are built once per process and kept across activity
			// instances.
			if (hotspotCache == null) {
				
				AppContext.log("Set hotspot icons by id");
				hotspotCache = new HashMap();
				
				// load some default icons
				hotspotCache.put(R.drawable.pin, loadResourceDrawable(R.drawable.pin, 40, 40));
				hotspotCache.put(R.drawable.pin_home, loadResourceDrawable(R.drawable.pin_home, 1, 1));
				hotspotCache.put(R.drawable.pin_home_m, loadResourceDrawable(R.drawable.pin_home_m, 40, 40));
				hotspotCache.put(R.drawable.pin_custom, loadResourceDrawable(R.drawable.pin_custom, 40, 40));
				hotspotCache.put(R.drawable.pin_phone, loadResourceDrawable(R.drawable.pin_phone, 40, 40));
				hotspotCache.put(R.drawable.location, loadResourceDrawable(R.drawable.location, 20, 20));
				hotspotCache.put(R.drawable.status_connected, loadResourceDrawable(R.drawable.status_connected, 40, 40));
				hotspotCache.put(R.drawable.status_connecting, loadResourceDrawable(R.drawable.status_connecting, 40, 40));
				hotspotCache.put(R.drawable.status_paid, loadResourceDrawable(R.drawable.status_paid, 40, 40));
				hotspotCache.put(R.drawable.status_trial, loadResourceDrawable(R.drawable.status_trial, 40, 40));
				hotspotCache.put(R.drawable.cluster42, loadResourceDrawable(R.drawable.cluster42, 58, 57));
				hotspotCache.put(R.drawable.cluster40, loadResourceDrawable(R.drawable.cluster40, 70, 69));
				hotspotCache.put(R.drawable.cluster41, loadResourceDrawable(R.drawable.cluster41, 77, 76));
				hotspotCache.put(R.drawable.cluster41a, loadResourceDrawable(R.drawable.cluster41a, 94, 93));
				hotspotCache.put(R.drawable.cluster41b, loadResourceDrawable(R.drawable.cluster41b, 114, 113));
			}
		
			
			// Held for the whole rebuild. getHotspotIcon reads bitmapCache under the same lock, so
			// it never sees the map half cleared or half filled.
			synchronized (bitmapCache) {
				
				AppContext.log("Set hotspot icons by tag");
				
				// Bitmaps are recycled before the map is cleared. A failure on one entry is
				// ignored so the rest are still recycled.
				for (Drawable d : (Collection<Drawable>) bitmapCache.values()) {
					
					try {
						((BitmapDrawable)d).getBitmap().recycle();
					} catch (Exception ex) {}
				}
				
				bitmapCache.clear();
				cacheMap.clear();
				
				ArrayList<ConnectionRecord> list;
				list = (ArrayList<ConnectionRecord>) core.getHotspotDatabase().getConnectionRecords();
				
				Drawable d = null;
				Drawable d2;
				Integer i;
	
				for (ConnectionRecord connection : list) {
					if (connection.tag.length() > 0) {
						
						// Round the color to a coarse palette so similar colors share one icon
						i = Color.rgb((Color.red(connection.color) + 25) / 51 * 51, (Color.green(connection.color) + 25) / 51 * 51, (Color.blue(connection.color) + 25) / 51 * 51 );
		
						// Each channel snaps to the nearest multiple of 51, so there are six
						// levels per channel. For example, red 130 becomes (130 + 25) / 51 * 51 =
						// 153, and 0 to 25 become 0. The hex of the rounded color names the saved
						// PNG, so connections with nearby colors share one file.
						final String folder = AppContext.getStorageDirectory() + "/" + getPackageName();
						final String fileName = folder + "/" + connection.tag + ".png";
						final String fileName2 = folder + "/" + Integer.toHexString(i) + ".png";
						
						d = null;
						
						if (connection.customIcon.length() > 0) {
							// Use custom icon
							d = loadScaledBitmap(fileName, 40, 40);
						}
						
						// Use color icon if cached
						String s = (String) cacheMap.get(i);
						
						
						// cacheMap maps a rounded color to the first tag that got a color icon in
						// this pass. A later connection with the same rounded color and no custom
						// icon reuses that tag's drawables instead of loading or tinting again.
						// cacheMap is cleared at the top of each pass; across passes the saved PNG
						// plays that role.
						if (d == null && s != null && s.length() > 0) {
							
							bitmapCache.put("pin_" + connection.tag, bitmapCache.get("pin_" + s));
							bitmapCache.put(connection.tag, bitmapCache.get(s));
						} else {
							
							// A connection with exactly this color value and no custom icon gets
							// no entry at all.
							if (d == null && connection.color != -8355712) {
								
								// Use Saved Color Icon
								d = loadScaledBitmap(fileName2, 40, 40);

								if (d == null) {
									
									// Tint default icon 
									d = tintIcon(i);
									
									// Save Icon
									try {	
									
										// A failed save is only logged. The tinted icon is still
										// used in memory and is tinted again on the next pass
										// until a PNG exists.
										Bitmap b = ((BitmapDrawable)d).getBitmap();
										ByteArrayOutputStream stream = new ByteArrayOutputStream();
										b.compress(Bitmap.CompressFormat.PNG, 100, stream);
										byte[] bytes = stream.toByteArray();
										
										if (bytes != null) {
											saveBitmap(folder, Integer.toHexString(i), bytes);
										}
										
									} catch (Exception ex) {
										AppContext.logException(ex);
									}

								}
								
								// Only the color branch registers a tag, so custom icons are never
								// shared by color.
								cacheMap.put(i, connection.tag);
								
							}
							
							if (d != null) {
								
								bitmapCache.put("pin_" + connection.tag, d);
							
								// The plain tag key gets its own drawable over a copy of the
								// bitmap, separate from the "pin_" entry.
								d2 = new BitmapDrawable(getResources(), Bitmap.createBitmap(((BitmapDrawable)d).getBitmap()));
								if (d2 != null) {
									bitmapCache.put(connection.tag, d2);
								}
							
							}

						}
					}
				}
			}
			
			AppContext.log("Set Hotspot Icons " + Long.toString(AppContext.now() - t) + " ms");
			
		
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	
	}
	
	
	/**
	 * Errors are logged and swallowed, so callers get no signal that the file was not written.
	 */
	private void saveBitmap(String storageDir, String fileName, byte[] bytes) {
		
		try {
			
			File file = null;
			FileOutputStream os = null;
			BufferedOutputStream bos = null;
			
			file = new File(storageDir);
			if (!file.exists()) {
			file.mkdir();
		    }
			
			try {
				os = new FileOutputStream(storageDir + "/" + fileName + ".png");
				bos = new BufferedOutputStream(os);
				bos.write(bytes, 0, bytes.length);
				bos.flush();
				
				AppContext.log("Saved bitmap " + storageDir + "/" + fileName + ".png");
				
			} finally {
				if( bos != null) bos.close();;
				if( os != null) os.close();
			}
			
		} catch (FileNotFoundException e) {
			AppContext.logError(e, false);
		} catch (IOException e) {
			AppContext.logError(e, false);
		} catch (Exception ex) {
			AppContext.log("Unable to save bitmap " + storageDir + "/" + fileName + ".png");
		}
	}
	
	
	private Drawable loadScaledBitmap(String fileName, Integer width, Integer height) {
		BitmapDrawable d = null;
    	
		try {

    		File file = new File(fileName);


    		if (file.exists()) {
	    		final float scale = context.getResources().getDisplayMetrics().density;
	    	    final Integer w = (int) (width * scale + 0.5f);
	    	    final Integer h = (int) (height * scale + 0.5f);
	    		
	    		// A missing file returns null. A failed decode makes createScaledBitmap throw,
	    		// which is caught below, so callers only ever see null.
	    		Bitmap b = BitmapFactory.decodeFile(fileName);

	    		b = Bitmap.createScaledBitmap(b, w, h, false);
	    		
	    		d = new BitmapDrawable(b);
				d.setGravity(Gravity.FILL);
				// The bounds anchor the bottom center on the point. For example, 40 dp at density
				// 1.5 gives (int)(40 * 1.5 + 0.5) = 60 px, so the bounds are -30, -60, 30, 0.
				d.setBounds(-w/2, -h, w/2, 0);
    		}
    		
		} catch (Exception ex) {
			AppContext.log("Unable to get bitmap " + fileName);
		}
		
		return d;
	}
	
	
	private Drawable loadResourceDrawable(Integer resource, Integer width, Integer height) {
    	
		Drawable d = context.getResources().getDrawable(resource);
		
		final float scale = context.getResources().getDisplayMetrics().density;
	    final Integer w = (int) (width * scale + 0.5f);
	    final Integer h = (int) (height * scale + 0.5f);
		
	    // Unlike file icons, resource icons are centered: 40 dp at density 1.5 gives bounds -30,
	    // -30, 30, 30.
	    d.setBounds(-w/2, -h/2, w/2, h/2);
	    
	    return d;
	}
	
	
	private Drawable getHotspotIcon(Integer resource, String tag, Integer defaultResource) {
		// hotspotCache must already be built by loadHotspotIcons, since it is read here without a
		// null check. The lookup order is the preloaded icon, then the resource itself, then the
		// tagged bitmap, then the default icon.
		Drawable d = (Drawable) hotspotCache.get(resource);
		
		if (d == null) {
			
			try {
				if (resource != 0) {
					// A drawable loaded here is not stored, so a resource that was not preloaded
					// is loaded on every call. Resource 0 goes straight to the tagged bitmaps.
					d = context.getResources().getDrawable(resource);
				
					if (d != null) {
						final float scale = context.getResources().getDisplayMetrics().density;
					    final Integer w = (int) (40 * scale + 0.5f);
					    final Integer h = (int) (40 * scale + 0.5f);
						
					    d.setBounds(-w/2, -h, w/2, 0);
					}
				}
				
			} catch (Exception ex) {
				AppContext.log("No icon resource with id " + resource.toString() + " and tag " + tag);
			}
			
			if (d == null) {
				
				synchronized (bitmapCache) {
					
					// Custom and phone pins use the "pin_" copy of the tagged bitmap; other types
					// use the plain copy.
					if (defaultResource == R.drawable.pin_custom || defaultResource == R.drawable.pin_phone) {
						d = (Drawable) bitmapCache.get("pin_" + tag);
					} else {
						d = (Drawable) bitmapCache.get(tag);
					}

				}
				
			}

			if (d == null) {
				d = (Drawable) hotspotCache.get(defaultResource);
			}
			
			
		}
		
		return d;
			
		
	}

	
	
	/**
	 * Returns true only in FILTER mode with a non-empty message. "*" returns true for every type
	 * except SCANNED and USER_ADDED. "!" returns true when no shared spot is found. Any other text
	 * returns true when it occurs in none of title, address, ssid and capabilities. All four
	 * strings must be non-null, and with "!" spot must be non-null when group is null.
	 */
	private Boolean passesFilter(Integer resource, String title, String address, String ssid, String capabilities , SpotGroup group, SpotSettings spot) {
		
		Boolean matches = false;

		if (mapMode == MapMode.FILTER && lastMessage.length() != 0) {

			if (!lastMessage.equals("*")) {

				if (lastMessage.equals("!")) {
					
					SpotSettings spot2 = null;
					
					if (group != null && spot != null) {
						spot2 = core.getHotspotDatabase().findSharedSpot(group.bssid, group.ssid, spot.latitude , spot.longitude);
					} else if (group != null) {
						// A group without a spot is looked up at coordinates 0, 0.
						spot2 = core.getHotspotDatabase().findSharedSpot(group.bssid, group.ssid, (double)0 , (double)0);
					} else {
						spot2 = core.getHotspotDatabase().findSharedSpot(spot.bssid, spot.ssid, spot.latitude, spot.longitude);
					}

					if (spot2 != null) {
						matches = false;
					} else {
						matches = true;
					}
					
				} else {
					
					
					if (title.toLowerCase().indexOf(lastMessage) >= 0) {
						matches = false;
					} else {
						if (address.toLowerCase().indexOf(lastMessage) >= 0) {
							matches = false;
						} else {
							if (ssid.toLowerCase().indexOf(lastMessage) >= 0) {
								matches = false;
							} else {
								if (capabilities.toLowerCase().indexOf(lastMessage) >= 0) {
									matches = false;
								} else {
									matches = true;
								}
							}
						}
					}
						
				}
				
				
				
			} else if (resource != HotspotType.SCANNED && resource != HotspotType.USER_ADDED) {
				matches = true;
			}
		}
		
		return matches;
		
	}
 
	
 
 
	final void showHotspotList() {
		
        ListView list = (ListView)findViewById(R.id.wifimappinpopup_list);
        View title = (View)findViewById(R.id.wifimappinpopup_list_title);
        
        if (list != null) {
            
            // The shared markers list is sorted in place and then cloned, so the click listeners
            // index into a snapshot that later changes to markers cannot shift.
            Collections.sort(markers, new HotspotTimeComparator(this));
            
    		ArrayList markers2 = (ArrayList)markers.clone();
    		ArrayList<String> items = new ArrayList<String>();
    		
    		overlayCount = 0;
    		
    		for (LocationState m : (ArrayList<LocationState>)markers2) {
    			items.add(m.title);
    			overlayCount += 1;
    			// Each row is added before the check, so at most minClusterSize (10) rows are
    			// listed.
    			if (overlayCount >= minClusterSize) {
    				break;
    			}
    		}
    		
            HotspotListAdapter adapter = new HotspotListAdapter(this, context, R.layout.hotspotlistitem, items);
            list.setAdapter(adapter);
            
            // The extra row is added only when markers were cut off; with exactly 10 markers no
            // row is added.
            if (overlayCount < markers2.size()) items.add(getString(R.string.wifimappinpopup_shownearby));
            
            // The title shows only when there are no markers to list.
            if (overlayCount > 0) {
            	title.setVisibility(View.INVISIBLE);
            } else {
            	title.setVisibility(View.VISIBLE);
            }
            
            list.setOnItemClickListener(new HotspotItemClickListener(this, markers2, adapter, list));
            list.setOnItemLongClickListener(new HotspotItemLongClickListener(this, markers2));
            
        }

		
	}
  

	
	private String buildHotspotJson(String bssid, SpotSettings spot, SpotGroup group, TransferItem hotspot, Integer resource, Long distance) {
		StringBuilder s = new StringBuilder(1000);
		
		String networkStatus = "";
		
		s.append("{\"id\":" + bssid.toString());
		s.append(",\"icon\":" + resource.toString());
		s.append(",\"dis\":" + distance.toString());
		s.append(",\"pre\":" + (spot != null ? "true" : "false"));
		
		if (spot != null) {
			s.append(",\"clu\":" + spot.cluster.toString());
			s.append(",\"nam\":\"" + spot.name + "\"");
			s.append(",\"tag\":\"" + spot.tag + "\"");
			s.append(",\"add\":\"" + (spot.address.length() > 0 ? spot.address : spot.altAddress.length() > 0 ? spot.altAddress : "") + "\"");
			s.append(",\"bssid\":\"" + spot.name + "\"");
			s.append(",\"ssid\":\"" + spot.ssid + "\"");
			s.append(",\"cap\":\"" + spot.capabilities + "\"");
			s.append(",\"lat\":" + spot.latitude.toString());
			s.append(",\"lng\":" + spot.longitude.toString());
			s.append(",\"bla\":" + (hotspot != null ? "true" : "false"));
			s.append(",\"typ\":" + spot.type.toString());
			s.append(",\"ran\":" + spot.range.toString());
		} else if (group != null) {
			s.append(",\"nam\":\"" + (group.name.length() > 0 ? group.name : group.ssid) + "\"");
			s.append(",\"add\":\"" + (group.address.length() > 0 ? group.address : group.altAddress) + "\"");
			s.append(",\"bssid\":\"" + group.bssid + "\"");
			s.append(",\"ssid\":\"" + group.ssid + "\"");
			s.append(",\"cap\":\"\"");
			s.append(",\"lat\":" + group.latitude.toString());
			s.append(",\"lng\":" + group.longitude.toString());
		}
		
		// With a group, vis and con come from the group and the live connection. Otherwise con is
		// always false, and vis is built from the hotspot's expiry and paid level, or left empty
		// when hotspot is null.
		if (group != null) {
			
			s.append(",\"vis\":\"" + this.describeNetwork(spot, group) + "\"");
			
			if (core.getConnectionManager().isConnected() && core.getWifiManager().getConnectedBssid().equalsIgnoreCase(group.bssid)) {
				s.append(",\"con\":true");
			} else {
				s.append(",\"con\":false");
			}
			
		} else {
			
			if (hotspot != null) {
				
				long delta = (long)0;
				long hr = (long)0;
				long mi = (long)0;
				long sec = (long)0;
				
				// Long.MAX_VALUE marks a hotspot with no expiry, which gets the plain label and no
				// time. Once expired, delta is negative, hr and mi stay 0, and no time is
				// appended.
				if (hotspot.expiresAt != Long.MAX_VALUE) {
					delta = hotspot.expiresAt - AppContext.now();
					
					sec = delta / 1000;
					
					if (sec <= 900000 && hotspot.paidLevel != 0) {
						networkStatus += getString(R.string.networkleveltrial);
					} else {
						networkStatus += getString(R.string.networkleveltrial2) + " " + getString(R.string.networkleveltrial2b);  
					}	
					
					// For example, 5,430,000 ms left gives sec 5430, then hr 1 with 1830 left,
					// then mi 30 with 30 left. The leftover seconds are dropped from the text.
					if (sec >= 3600) {
						hr = sec / 3600;
						sec = sec - hr * 3600;
					}
					
					if (sec >= 60) {
						mi = sec / 60;
						sec = sec - mi * 60;
					}
					
					// Round a remainder below one minute up to one minute
					if (mi == 0 && sec > 0) {
						mi += 1;
					}
					
					networkStatus += 
							(hr > 0 ? " " + Long.toString(hr) + " " + getString(R.string.d_hr) : "") +
							(mi > 0 ? " " + Long.toString(mi) + " " + getString(R.string.d_min) : "");
					
				} else {
					networkStatus += getString(R.string.networkleveltrial2);
				}
				
				// Nonzero levels without a case below add only the paid label.
				if (hotspot.paidLevel != 0) {
					
					networkStatus += " " + getString(R.string.networkstatuspaid) + " ";
					
					if (hotspot.paidLevel == 1) { networkStatus += getString(R.string.networkstatuspaid_a); }
					if (hotspot.paidLevel == 2) { networkStatus += getString(R.string.networkstatuspaid_b); }
					if (hotspot.paidLevel == 3) { networkStatus += getString(R.string.networkstatuspaid_c); }
					if (hotspot.paidLevel == 4) { networkStatus += getString(R.string.networkstatuspaid_d); }
					if (hotspot.paidLevel == 7) { networkStatus += getString(R.string.networkstatuspaid_e); }
					if (hotspot.paidLevel == 5) { networkStatus += getString(R.string.networkstatuspaid_f); }
					if (hotspot.paidLevel == 6) { networkStatus += getString(R.string.networkstatuspaid_g); }
					if (hotspot.paidLevel == 9) { networkStatus += getString(R.string.networkstatuspaid_h); }
	
				}

			}
		
			s.append(",\"vis\":\"" + networkStatus + "\"");
			s.append(",\"con\":false");
		
		}
		
		s.append("}");
		
		return s.toString();
		
	}
	
    
    
    
    
    
    public void setMapMode(String message, MapMode mode) {
    
    	// This acts only when the mode changes. Calling it with the current mode leaves
    	// lastMessage and the search box untouched.
    	if (mapMode != mode) {
    		mapMode = mode;

    		stopScanThread();
    		
    		TextView text = (TextView) findViewById(R.id.txtMapSearch);
    		ImageButton button = (ImageButton)findViewById(R.id.btnMapSearchClear);
    		text.setText("");
    		button.setVisibility(View.INVISIBLE);
    		
    		lastMessage = message;
    		
    		if (mapMode == MapMode.JUMP) {
    			text.setHint(R.string.googlemap_searchhint);
    		} else if (mapMode == MapMode.FILTER) {
    			text.setHint(R.string.googlemap_filterhint);
    		}
    		
    		refreshHotspots2();
    		
    	}
    }
    
	
    
    
	public void btnMapSearchClear(View v) {

		try {
			
			stopScanThread();

			TextView text = (TextView)findViewById(R.id.txtMapSearch);
			text.setText("");
			
			ImageButton button = (ImageButton)findViewById(R.id.btnMapSearchClear);
			button.setVisibility(View.INVISIBLE);
			
	        ImageView imageView = (ImageView) findViewById(R.id.ivMapSearch);
	        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbMapSearch);

	        imageView.setVisibility(View.VISIBLE);
	        progressBar.setVisibility(View.INVISIBLE);
	        
	        // An empty lastMessage makes passesFilter return false for every item.
	        lastMessage = "";
	        
	        refreshHotspots2();
	        
	        getMapView().invalidate();
	        
			if (navigator != null) navigator.clearClusters();
			
			text.requestFocus();
			showKeyboard(R.id.txtMapSearch);
			
			View l = findViewById(R.id.layoutMap);
			l.invalidate();
			
		} catch (Exception ex) {
			AppContext.logException(ex);
		}
	}

	public void startScanThread() {
		
    	// Only one SearchThread is kept: the previous one is interrupted and its posted runnables
    	// removed before a new one starts.
    	stopScanThread();

    	wifiScanner = new SearchThread(this);
    	
		if (wifiScanner != null) {
			wifiScanner.start();
		}
		
        ImageView imageView = (ImageView) findViewById(R.id.ivMapSearch);
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbMapSearch);

        imageView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
		
	}
	
	public void stopScanThread() {
    	if (wifiScanner != null) {
    		
    		try {
    			// interrupt only asks the thread to stop. Removing the posted runnables below
    			// keeps results already queued by it from showing.
    			wifiScanner.interrupt();
			} catch (Exception ex) {
				
			}
    		
    		wifiScanner = null;
    	}
    	
    	handler.removeCallbacks(mapTask);
    	handler.removeCallbacks(panTask);
    	
    	overlayItems = null;
    	
    	ListView list = (ListView) findViewById(R.id.ivMapSearch_hotspots);
		if (list != null) {
			list.setVisibility(View.INVISIBLE);
		}
		
	}
	
	public void submitMapSearch() {
		
		stopScanThread();
		
		TextView text = (TextView) findViewById(R.id.txtMapSearch);
		
		LinearLayout l = (LinearLayout)findViewById(R.id.layoutSearch);
		l.requestFocus();
		
		hideKeyboardById(R.id.txtMapSearch);
		
		if (text.getText().length() > 0) {
			
			if (mapMode == MapMode.JUMP) {
				
				AppContext.log(">>> MAP SEARCH: " + text.getText().toString());
				
				Double lat, lng;
				lat = 0.0;
				lng = 0.0;
				
				MapView map = getMapView();
				if (map != null) {
	    			GeoPoint g = map.getMapCenter();
	    			// This converts E6 to degrees, so 37,422,000 becomes 37.422. If the map is
	    			// missing, the center stays 0, 0 and the flag passed to search is true.
	    			lat = g.getLatitudeE6() / 1000000d;
	    			lng = g.getLongitudeE6() / 1000000d;
				}
				
				ArrayList<SearchResult> results = core.getGeocoder().search(text.getText().toString().trim(), (lat == 0.0 && lng == 0.0), lat, lng);
								
				if (results.size() == 0) {
					
					
					Toast toast = Toast.makeText(this, getString(R.string.search_noresults), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 100);
					toast.show();
					
					
				} else {

					BxService.setQuietPeriod(1000L);
					
	    			handler.removeCallbacks(checkTask);
	    			
					MapController mapController = map.getController();
					mapController.setZoom(14);
					
					// Only the first result is used.
					SearchResult r = results.get(0);
					
					// This converts degrees to E6 by truncation, so 37.4219999 gives 37,421,999.
					int latPx = (int)(r.latitude * 1E6);
			    	int lngPx = (int)(r.longitude * 1E6);
			    	GeoPoint point = new GeoPoint(latPx, lngPx);
			    	
			    	// When the search indicator is visible, the map jumps and hotspots refresh at
			    	// once. Otherwise the map animates and hands the end of the move to the
			    	// navigator's callback, if there is one.
			    	if (findViewById(R.id.search_indicatorlayout).getVisibility() == View.VISIBLE) {
			    		
			    		mapController.setCenter(point);
			    		
			    		refreshHotspots2();
			    		
				        ImageView imageView = (ImageView) findViewById(R.id.ivMapSearch);
				        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbMapSearch);

				        imageView.setVisibility(View.VISIBLE);
				        progressBar.setVisibility(View.INVISIBLE);
				        
			    	} else {
			    		
			    		mapController.animateTo(point, (navigator != null ? navigator.getAnimationCallback() : null));

			    	}
			    	
					if (navigator != null) {
						// Remove clusters
						navigator.clearClusters();
					}
				}
			} else if (mapMode == MapMode.FILTER) {

				// The filter text is lowercased here and passesFilter lowercases the fields, so
				// matching ignores case.
				lastMessage = text.getText().toString().toLowerCase().trim();
				
				AppContext.log(">>> MAP FILTER: " + lastMessage);
				
				refreshHotspots2();
				
				getMapView().invalidate();

				if (navigator != null) navigator.clearClusters();
				
		        ImageView imageView = (ImageView) findViewById(R.id.ivMapSearch);
		        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbMapSearch);

		        imageView.setVisibility(View.VISIBLE);
		        progressBar.setVisibility(View.INVISIBLE);
				
			}
		}
		
	}
	    
}
