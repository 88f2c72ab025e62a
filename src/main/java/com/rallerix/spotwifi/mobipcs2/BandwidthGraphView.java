package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Plots recent upload and download rates on a log scale. A tap toggles pause, which keeps showing
 * the last bitmap drawn.
 */
public class BandwidthGraphView extends View {
	
	/**
	 * Static, so every instance of this view shares one cached bitmap and one paused flag.
	 */
	private static Bitmap graphCache = null;
	private static Boolean paused = false;
	private boolean showLabels;
	private AppContext core;	

	public BandwidthGraphView(Context context) {
		super(context);
		core = AppContext.getInstance(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event){
		// Masking drops the pointer-index bits so the action can be compared with the plain
		// constants.
		int action = event.getAction() & MotionEvent.ACTION_MASK;

		if (action == MotionEvent.ACTION_UP) {
			// User tapped, pause/resume
			togglePause();
		}

		// Returning true consumes the gesture from ACTION_DOWN on; otherwise the later ACTION_UP
		// that toggles pause would never arrive here.
		return true;
	}

	public void togglePause() {
		paused = !paused;
		invalidate();
	}
	
    @Override
    protected void onDraw (Canvas canvas) {
    	super.onDraw(canvas);
    	
    	// Create off-screen version of graph ... cache for performance reasons
    	if (!paused) graphCache = drawGraph(graphCache, core, getWidth(), getHeight(), 200, showLabels);

    	// Draw (cached) bitmap version of graph on the screen
    	canvas.drawBitmap(graphCache, 0, 0, null);
    	
    	// While paused, onDraw skips drawGraph, so the bitmap keeps the frame drawn before the
    	// pause.
    	if (paused){
    		// Draw bars to indicate the graph is paused
    		Paint pausePaint = new Paint();
    		pausePaint.setStyle(Style.FILL);
    		pausePaint.setColor(Color.rgb(255, 255, 255));
    		pausePaint.setAntiAlias(true);
    		int gutter = 10;
    		int barWidth = 5;
    		int barHeight = 30;
    		Rect barRect = new Rect(0, 0, barWidth, barHeight);
    		barRect.offset(gutter, gutter);
    		canvas.drawRect(barRect, pausePaint);
    		// Moving by three bar widths puts the second bar at x 25..30 against 10..15, leaving a
    		// gap of two bar widths.
    		barRect.offset(3*barRect.width(), 0);
    		canvas.drawRect(barRect, pausePaint);
    	}

    }

    
    public static Bitmap drawGraph(Bitmap graph, AppContext core, int width, int height, int seconds, boolean showLabels){
    	
		// Create off-screen version of graph that can be drawn to canvas
    	if (graph == null || !graph.isMutable() || graph.getWidth() != width || graph.getHeight() != height) {
    		// Allocated on the first call, whenever the size changes and once a notification has
    		// made it immutable; otherwise later calls clear and redraw the same bitmap.
    		graph = Bitmap.createBitmap(width, height, Config.ARGB_8888);
    	}
		Canvas canvas = new Canvas(graph);

		// Clear graphing area
		canvas.drawColor(Color.BLACK);
		
		// Sanitize range
		if (seconds > 60) seconds = 60;
		
		// Paint for drawing grid lines
		Paint gridPaint = new Paint();
		gridPaint.setStyle(Style.STROKE);
		int lineGray = 120;
		gridPaint.setColor(Color.rgb(lineGray, lineGray, lineGray));
		gridPaint.setAntiAlias(true);
		
		final Paint txtPaint = new Paint();
		txtPaint.setStyle(Style.FILL);
		int textGray = 200;			
		txtPaint.setColor(Color.rgb(textGray, textGray, textGray));
		txtPaint.setTextAlign(Align.RIGHT);
		txtPaint.setTextSize(18f);
		txtPaint.setAntiAlias(true);
		
		// With seconds capped at 60, each sample step is width / 59, so 60 samples span the full
		// width.
		float xRes = (float)width  / (float)(seconds - 1);
		// The height holds five decades of bits per second, starting at 1000 at the baseline.
		float yRes = (float)height / (float)5;
		float yMax = (float)(height - 1);

		// Draw background grid, one line per decade
		Long gridLine = 1000L;
		// Runs for 1e3, 1e4, 1e5, 1e6 and 1e7, giving five lines; x does not affect where they are
		// drawn.
		for (float x = 0.0f; gridLine <= 10000000L; x += xRes) {
			// For example, 1e5 gives log10(100) = 2, which places the line two fifths of the way
			// up.
			float y = (float)Math.log10((double)gridLine / 1000.0) * yRes;
			if (y > yMax) y = yMax;
			
			canvas.drawLine(0, yMax - y, width, yMax - y, gridPaint);

			// Draw label for the line if the line is big enough
			if (showLabels && gridLine > 1000L) {
				// The lines are in bits; dividing by 8 passes bytes to formatBandwidth. The 1000
				// baseline gets no label.
				String label = AppContext.formatBandwidth(gridLine / 8);
				canvas.drawText(label, (float)(width - 5), yMax - y + 5, txtPaint); // Lower right
			}

			// Set after the first line is drawn, so only the baseline stays thin and solid and the
			// rest are dashed.
			gridPaint.setStrokeWidth(1.5f);
			PathEffect dashPattern = new DashPathEffect( new float[] {2.0f , 9.0f}, 0);
			gridPaint.setPathEffect(dashPattern);
			gridLine *= 10;
		}
		
		int shrinkX = 0;
		// Narrows the series by the width of a sample label so the plot stops short of the
		// right-aligned labels.
		if (showLabels) shrinkX = (int)txtPaint.measureText("100 Kbps");
		
		// The series drawn second overlays the first where they cross.
		Boolean drawInReverse = core.getGraphOptions().isReverseOrder();
		if (drawInReverse) {
			drawUploadSeries(  canvas, core, width - shrinkX, height, seconds);			
			drawDownloadSeries(canvas, core, width - shrinkX, height, seconds);
		}
		else {
			drawDownloadSeries(canvas, core, width - shrinkX, height, seconds);			
			drawUploadSeries(  canvas, core, width - shrinkX, height, seconds);
		}

		return graph;
    }
    
    private static void drawUploadSeries(Canvas canvas, AppContext core, int width, int height, int seconds){
		// Paint for drawing upload data
		Paint transmitPaint = new Paint();
		transmitPaint.setColor(Color.RED);
		transmitPaint.setStyle(Style.STROKE);
		transmitPaint.setStrokeWidth(3.0f);
		transmitPaint.setAntiAlias(true);
		
		// Get list of samples
		ArrayList<Long> samples = core.getConnectionInfo().getUploadSamples();
		
		// Sanitize range
		if (seconds > samples.size()) seconds = samples.size();		
		
		// The window shrinks to the number of samples available; an empty list draws nothing.
		float xRes = (float)width  / (float)(seconds - 1);
		float yRes = (float)height / (float)5;
		float yMax = (float)(height - 1);
		
		// Slice to selected time span
		int offset = Math.max(0, samples.size() - seconds);
		// Starting from 0 makes the first segment rise from the baseline at x - xRes, left of the
		// canvas.
		float lastY = 0;
		for(float x=0.0f; offset < samples.size(); x += xRes){
			float y = 0.0f;
			// Samples are scaled by 8 into bits. For example, 125000 becomes 1,000,000 bits,
			// log10(1000) = 3, so y = 3 * yRes. Values at or below 1000 bits stay on the baseline.
			Long sampleInBits = samples.get(offset) * 8;
			if (sampleInBits > 1000) {
				y = (float)Math.log10((double)sampleInBits / 1000.0) * yRes;
			}
			
			// Clamp to canvas height
			if (y > yMax) y = yMax;

			canvas.drawLine(x - xRes, yMax - lastY, x, yMax - y, transmitPaint);
			lastY = y;
			++offset;
		}
    }
    
    /**
     * Same mapping as drawUploadSeries, applied to the download samples in green.
     */
    private static void drawDownloadSeries(Canvas canvas, AppContext core, int width, int height, int seconds){
		// Paint for drawing download data
		Paint receivePaint = new Paint();
		receivePaint.setColor(Color.GREEN);
		receivePaint.setStyle(Style.STROKE);
		receivePaint.setStrokeWidth(3.0f);
		receivePaint.setAntiAlias(true);

		// Get list of samples
		ArrayList<Long> samples = core.getConnectionInfo().getDownloadSamples();

		// Sanitize range
		if (seconds > samples.size()) seconds = samples.size();

		float xRes = (float)width  / (float)(seconds - 1);
		float yRes = (float)height / (float)5;
		float yMax = (float)(height - 1);
		
		// Slice to selected time span
		int offset = Math.max(0, samples.size() - seconds);
		float lastY = 0;
		for(float x=0.0f; offset < samples.size(); x += xRes){
			float y = 0.0f;
			Long sampleInBits = samples.get(offset) * 8;
			if (sampleInBits > 1000) {
				y = (float)Math.log10((double)sampleInBits / 1000.0) * yRes;
			}

			// Clamp to canvas height
			if (y > yMax) y = yMax;
			
			canvas.drawLine(x - xRes, yMax - lastY, x, yMax - y, receivePaint);
			lastY = y;
			++offset;
		}
    }
}
