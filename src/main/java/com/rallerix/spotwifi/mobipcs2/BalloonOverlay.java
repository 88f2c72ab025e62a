/*
 * Map overlay that opens a balloon view above a tapped item and can recenter the map so the
 * balloon fits. onTouchEvent starts a 750 ms LongPressRunnable on each touch-down; moving more
 * than 5 px, lifting the finger, or a multi-touch move cancels it or hides the balloon. onTap
 * rebuilds the balloon through attachBalloon and, when needed, posts RecenterRunnable, which fills
 * pendingCenter and calls centerMapOn. All tasks go through one static Handler, created on the
 * looper of the thread that first initialises the class. tapPending is a static flag shared by
 * every instance.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.List;

public abstract class BalloonOverlay extends ItemizedOverlay {
    
    private static Handler handler = new Handler();
    
    MapView mapView;
    BalloonView balloon = null;    
    OverlayItem focusItem = null;
    /**
     * Index of the item last opened through onTap or setFocus.
     */
    private int tappedIndex = -1;
    /**
     * onTap stores the focused marker's pixel height here, and createBalloon passes this value to
     * BalloonView.
     */
    private int selectedIndex;
    
    public void setSelectedIndex(int value) {
    	selectedIndex = value;
    }
    
    public int getSelectedIndex() {
    	return selectedIndex;
    }
    
    /**
     * Map point the last recenter aimed at; RecenterRunnable sets it and hideBalloon clears it.
     */
    GeoPoint pendingCenter = null;
    final MapController mapController;
    private boolean autoCenter = true;
    private boolean balloonVisible = false;
    private boolean allowRecenter = true;
    /**
     * Set by showBalloon to force one recenter on the next onTap even when the item is already on
     * screen; onTap resets it.
     */
    private boolean skipCenter = false;
    /**
     * Index handed from scheduleRecenter to RecenterRunnable.
     */
    int recenterIndex = 0;
    
    private Runnable onBalloonShown = null;
    
    /**
     * Hook called after the balloon is attached, from both onTap and setFocus; the default does
     * nothing.
     */
    protected void onBalloonOpened(int index, View balloon) {
    	; 
    }
    
    /**
     * True after a multi-touch move, so taps during a pinch are ignored by onTap; cleared on
     * touch-down and by showBalloon.
     */
    private Boolean longPressed = false;
    
    public Boolean isLongPressed() {
    	return longPressed;
    }
    
    /**
     * Set by LongPressRunnable; the onTap that follows clicks the balloon's btnBalloon and clears
     * it.
     */
    Boolean longPressFired = false;
    
    float downX = 0;
    float downY = 0;
    
    static boolean tapPending = false;
    private static Runnable resetTask = new ResetPressedRunnable();
    Runnable longPressTask = new LongPressRunnable(this);
        
    public BalloonOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;        
        selectedIndex = 0;
        mapController = this.mapView.getController();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
    	try {
    		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    			longPressed = false;
    			longPressFired = false;
    			
    			// If no move or lift cancels it within 750 ms, LongPressRunnable treats the press
    			// as a long press.
    			handler.postDelayed(longPressTask, 750);
    			
    			downX = event.getX();
    			downY = event.getY();
    		}
    
    		// Movement counts only past 5 px on either axis: a press at (100,100) moving to
    		// (106,100) cancels the long press, while (104,103) does not.
    		if (event.getAction() == MotionEvent.ACTION_MOVE && (Math.abs(downX - event.getX()) > 5 || Math.abs(downY - event.getY()) > 5)) {
    			handler.removeCallbacks(longPressTask);
    		}
    		if (event.getAction() == MotionEvent.ACTION_UP) {
    			handler.removeCallbacks(longPressTask);
    		}
    		// A second finger means a pinch or zoom, so the balloon is closed and further taps are
    		// ignored until the next touch-down.
    		if (event.getAction() == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1) {
    			longPressed = true;
    			hideBalloon();
    		}
    
    		// Any exception is swallowed and the event is reported as not handled.
    		return super.onTouchEvent(event, mapView);
    	} catch(Exception ex) { }
    	return false;
    }
    
    public boolean onTap(int index) {
    	try {
    		if (!longPressed) {
    			
    			// Removing the task before reposting it restarts the 300 ms window from the latest
    			// tap.
    			handler.removeCallbacks(resetTask);
    
    			tapPending = true;
    			handler.postDelayed(resetTask, 300);
    			
    			// Hiding first sets balloon to null, so attachBalloon builds a new view and adds
    			// it to the map.
    			hideBalloon();
            
    			OverlayItem item = createItem(index);
              
    			tappedIndex = index;
    			focusItem = item;
    			setLastFocusedIndex(index);
              
    			AppContext.logInfo(">>> BALLOON " + item.getSnippet());
    
    			setSelectedIndex(focusItem.getMarker(0).getBounds().height());
    
    			attachBalloon();
    			onBalloonOpened(index, balloon);
    
    			// Recenters when the item's point lies outside the map's drawing rect, or when
    			// showBalloon asked for it.
    			if (!isOnScreen(focusItem.getPoint()) || skipCenter) {
    				skipCenter = false;
                  
    				scheduleRecenter(index);
    			}
    
    			if (longPressFired) {
    				try {
    					((Button)balloon.findViewById(R.id.btnBalloon)).performClick();
    				} catch(Exception ex) { }
    				longPressFired = false;
    			}
    		}
    	} catch(Exception ex) {
    		
    		AppContext.logError(ex);
    	}
    
        // Returns true even when the tap was ignored because of longPressed.
        return true;
    }
    
    /**
     * Any pending recenter is removed before posting, so several calls in a row produce a single
     * run using the last index.
     */
    protected void scheduleRecenter(int index) {
        if (allowRecenter) {
              recenterIndex = index;
              handler.removeCallbacks(recenterTask);
              handler.postDelayed(recenterTask, 0);
        }
    }
    
    private Runnable recenterTask = new RecenterRunnable(this);
    
    /**
     * Projects the point to screen pixels and tests it against the map view's drawing rect.
     */
    private Boolean isOnScreen(GeoPoint point) {
         Rect view = new Rect();
         Point origin = new Point();
      
         mapView.getProjection().toPixels(point, origin);
         mapView.getDrawingRect(view);
         
         return view.contains(origin.x, origin.y);
    }

    /**
     * Does nothing when the point already equals the map centre in E6 units, so the onBalloonShown
     * callback is not passed to animateTo in that case; otherwise it sets a 1000 ms quiet period
     * in BxService before animating.
     */
    protected void centerMapOn(int index, GeoPoint point) {      
        GeoPoint center = mapView.getMapCenter();
      
        if (point.getLatitudeE6() != center.getLatitudeE6() || point.getLongitudeE6() != center.getLongitudeE6()) {
        	BxService.setQuietPeriod(1000L);
        	if (onBalloonShown != null)
        		mapController.animateTo(point, onBalloonShown);
        	else
        		mapController.animateTo(point);
        }
    }
    
    protected BalloonView createBalloon() {
        return new BalloonView(getMapView().getContext(), getSelectedIndex());
    }
    
    protected MapView getMapView() {
        return mapView;
    }
    
    public void setBalloonShownCallback(Runnable value) {
    	onBalloonShown = value;
    }
    
    public Runnable getBalloonShownCallback() {
    	return onBalloonShown;
    }
    
    /**
     * Negative indexes are ignored. longPressed is cleared so onTap is not skipped, and
     * needRecenter forces a recenter.
     */
    public void showBalloon(int index, boolean needRecenter) {
    	if (index >= 0) {
    		longPressed = false;
    		skipCenter = needRecenter;
    		onTap(index);
    	}
    }
    
    public void hideBalloon() {
        if (balloon != null) {
            balloon.setVisibility(View.GONE);
            mapView.removeView(balloon);
            balloon = null;
        }
        
        focusItem = null;
        pendingCenter = null;
    }

    /**
     * Only one balloon is open at a time: every other BalloonOverlay on the same map closes its
     * own.
     */
    private void hideOtherBalloons(List overlays) {
        for (Object o : overlays) {
            if (o instanceof BalloonOverlay && o != this) {
                ((BalloonOverlay) o).hideBalloon();
            }
        }
    }
    
    private View.OnTouchListener createTouchListener() {
        return new BalloonTouchListener(this);
    }
    
    public OverlayItem getFocus() {
        return focusItem;
    }
    
    public GeoPoint getPendingCenter() {
    	return pendingCenter;
    }
    
    /**
     * A null item closes the balloon; otherwise the balloon opens for the last focused index.
     * Exceptions are swallowed.
     */
    @Override
    public void setFocus(OverlayItem item) {
    	try {
    		super.setFocus(item);
    		tappedIndex = getLastFocusedIndex();
    		focusItem = item;
    
    		if (focusItem == null)
    			hideBalloon();
    		else {
    			attachBalloon();
    			onBalloonOpened(tappedIndex, balloon);
    		}
    	} catch(Exception ex) {
    		
    	}
    }
    
    private View balloonContent;
    
    /**
     * Needs focusItem to be non-null. Returns true when an existing balloon was reused and only
     * moved; returns false when a new one was created and added to the map.
     */
    private boolean attachBalloon() {
        boolean ret = false;
    	
        if (balloon == null) {
            balloon = createBalloon();
            balloonContent = balloon.findViewById(R.id.balloonMain);
            balloonContent.setOnTouchListener(createTouchListener());
        } else {
            ret = true;
        }
        
        // Kept hidden while its data and position change, then shown again.
        balloon.setVisibility(View.GONE);
        
        List overlays = mapView.getOverlays();
        if (overlays.size() > 1) {
            hideOtherBalloons(overlays);
        }
        
        balloon.setData(focusItem);
               
        GeoPoint point = focusItem.getPoint();
        
        MapView.LayoutParams params = new MapView.LayoutParams(
                MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, point,
                MapView.LayoutParams.BOTTOM_CENTER);
        
        // MODE_MAP with BOTTOM_CENTER pins the balloon's bottom centre to the item's geo point, so
        // it follows the map when panned.
        params.mode = MapView.LayoutParams.MODE_MAP; 
        
        balloon.setVisibility(View.VISIBLE);
        
        if (ret) {
            balloon.setLayoutParams(params);
        } else {
            mapView.addView(balloon, params);
        }
        
        return ret;
    }
}
