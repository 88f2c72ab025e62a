/*
 * Watches touches on the map so markers reload only after the view has really moved. Each touch
 * cancels the pending check task and sets a 1000 ms quiet period. A down event records the map
 * center, a move pushes the flush task 500 ms ahead, and an up event compares the recorded and
 * current centers in screen pixels. It returns false so the map still handles the touch itself.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

class MapTouchListener implements View.OnTouchListener {
    final com.rallerix.spotwifi.mobipcs2.SpotWiFi activity;
    final MapView mapView;

    MapTouchListener(SpotWiFi activity, MapView mapView) {
        this.activity = activity;
        this.mapView = mapView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        try {
            activity.handler.removeCallbacks(activity.checkTask);
            BxService.setQuietPeriod(1000L);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    activity.handler.removeCallbacks(activity.flushTask);
                    activity.mapCenter = mapView.getMapCenter();
                    break;
                case MotionEvent.ACTION_MOVE:
                    activity.handler.removeCallbacks(activity.flushTask);
                    // Removing and then reposting makes the flush run 500 ms after the last move,
                    // not the first.
                    activity.handler.postDelayed(activity.flushTask, 500L);
                    break;
                case MotionEvent.ACTION_UP:
                    activity.handler.removeCallbacks(activity.flushTask);
                    Projection projectionUp = mapView.getProjection();
                    Point fromMap = projectionUp.toPixels(activity.mapCenter, null);
                    Point toMap = projectionUp.toPixels(mapView.getMapCenter(), null);
                    // A shift of more than 3 pixels on either axis counts as a move. Example: 2 px
                    // across and 4 px down triggers a flush; 3 and 3 does not.
                    if (Math.abs(fromMap.x - toMap.x) > 3 || Math.abs(fromMap.y - toMap.y) > 3) {
                        AppContext.logInfo(">>> MAP MOVED");
                        activity.markers = null;
                        activity.handler.postDelayed(activity.flushTask, 0L);
                    }
                    break;
            }

        } catch (Exception err) {
            AppContext.logException(err);
        }
        return false;
    }
}
