package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Chart of mobile versus wifi traffic for one span of samples. It is drawn into a bitmap shared by
 * all instances and redrawn on every onDraw. A tap advances the span.
 */
public class UiDataSpansView extends View {
	/**
	 * Static, so every instance draws into and replaces the same bitmap. The bitmap is reused
	 * while it is at least as large as the view asking for it.
	 */
	private static Bitmap cachedBitmap = null;
	private AppContext helper = null;
	private Boolean showLabels = true;
	public static Integer MODE_PERCENT = 0;
	public static Integer MODE_MAGNITUDE = 1;
	//Constructor - read attributes for sources with a tag containing a semicolon separated list of arguments
	public UiDataSpansView(Context context, AttributeSet attrs) {
		super(context);
		helper = AppContext.getInstance();
		mode = MODE_PERCENT;
		// Span codes also index the label arrays: 0 lifetime, 1 years, 2 months, 3 weeks, 4 days,
		// 5 hours.
		span = 5;
		cyclic = true;
		// The tag attribute must be present, because split is called on it directly. Tokens match
		// ignoring case and unknown ones are skipped. A later token overrides an earlier one of
		// the same kind.
		String s = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
		String[] tokens = s.split(";");
		for(String token : tokens){
			if(token.equalsIgnoreCase("percent")){
				mode = MODE_PERCENT;
			}
			if(token.equalsIgnoreCase("magnitude")){
				mode = MODE_MAGNITUDE;
			}
			if(token.equalsIgnoreCase("hours")){
				span = 5;
			}
			if(token.equalsIgnoreCase("days")){
				span = 4;
			}
			if(token.equalsIgnoreCase("weeks")){
				span = 3;
			}
			if(token.equalsIgnoreCase("months")){
				span = 2;
			}
			if(token.equalsIgnoreCase("years")){
				span = 1;
			}
			if(token.equalsIgnoreCase("cycle")){
				cyclic = true;
			}
			if(token.equalsIgnoreCase("nocycle")){
				cyclic = false;
			}
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try{
			int action = ev.getAction();
			// Masking strips the pointer index, so only the last finger lifting matches ACTION_UP.
			int actionCode = action & MotionEvent.ACTION_MASK;
			if(actionCode == MotionEvent.ACTION_UP){
				stepSpan();
			}
		}catch(Exception e){
			AppContext.logError(e);
		}
		// Returning true for every event, including ACTION_DOWN, keeps the later ACTION_UP coming
		// to this view.
		return true;
	}
	
	//Move to the next longer span, wrapping back to hours after months
	public void stepSpan(){
		// With nocycle the span stays put, except that years (1) still falls through to the reset
		// below.
		if(cyclic){
			span--;
		}
		// Cycling visits 5, 4, 3, 2, then 5 again, so tapping never reaches years or lifetime.
		if(span < 2){
			span = 5;
		}
		invalidate();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		try{
			super.onDraw(canvas);
			if(mode == MODE_PERCENT){	
				cachedBitmap = drawPercentBars(cachedBitmap, helper, this.getWidth(), this.getHeight(), showLabels, span);
			}else if(mode == MODE_MAGNITUDE){
				cachedBitmap = drawLogBars(cachedBitmap, helper, this.getWidth(), this.getHeight(), showLabels, span);
			}
			// The shared bitmap may be larger than this view; whatever lies beyond the view bounds
			// is clipped.
			canvas.drawBitmap(cachedBitmap, 0, 0, null);
		}catch(Exception e){
			AppContext.logError(e);
		}
	}
	/**
	 * These initializers run before the constructor body, which overwrites all three, so these
	 * defaults never reach onDraw.
	 */
	private Integer mode = 0;
	private Integer span = 0;
	private Boolean cyclic = true;
	

	
	/**
	 * Ring chart of mobile versus wifi share for one span, counting only samples at offset 0. The
	 * mobile sector is centred on the 3 o'clock direction. The radius follows width alone.
	 */
	public static Bitmap drawPieChart(Bitmap bm, AppContext helper, Integer width, Integer height, Boolean showLabels, Integer span){
		//Cache the bitmap - this is expensive to render
		if(bm != null){
			// A bitmap that is too small is recycled before it is replaced, so the caller must not
			// keep using the one it passed in. A larger bitmap is reused as is.
			if(bm.getWidth() < width || bm.getHeight() < height){
				bm.recycle();
				bm = null;
			}
		}
		if(bm == null){
			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bm);
		bm.eraseColor(Color.TRANSPARENT);
		
		Paint pWifi = new Paint();
		pWifi.setStyle(Paint.Style.FILL);
		pWifi.setColor(Color.rgb(0, 0, 0));
		
		//Radial gradient for the mobile sector
		Paint pUputb = new Paint();
		pUputb.setStyle(Paint.Style.FILL);
		int cUputb[] = { AppContext.getContext().getResources().getColor(R.color.mobile_gradient_start), AppContext.getContext().getResources().getColor(R.color.rx1_1xx) }; 
		// Stops at 0.7 and 0.99 of the radius place the gradient in the ring left visible around
		// the centre disc. That disc's radius is 70% of half the width, e.g. 70 px for width 200.
		float mUputb[] = { 0.7f, 0.99f };
		RadialGradient rUputb = new RadialGradient(width / 2, height / 2, width / 2, cUputb, mUputb, Shader.TileMode.CLAMP);
		pUputb.setShader(rUputb);
		pUputb.setAntiAlias(true);
		
		//Border for the mobile arc
		Paint pUputbBorder = new Paint();
		pUputbBorder.setStyle(Paint.Style.STROKE);
		pUputbBorder.setColor(AppContext.getContext().getResources().getColor(R.color.rx1_3xx));
		pUputbBorder.setStrokeWidth(2);
		pUputbBorder.setAntiAlias(true);
		
		//Radial gradient for the background circle
		Paint pUputl = new Paint();
		pUputl.setStyle(Paint.Style.FILL);
		int cUputl[] = { AppContext.getContext().getResources().getColor(R.color.wifi_gradient_start), AppContext.getContext().getResources().getColor(R.color.rx2_1xx) }; 
		float mUputl[] = { 0.7f, 0.99f };
		RadialGradient rUputl = new RadialGradient(width / 2, height / 2, width / 2, cUputl, mUputl, Shader.TileMode.CLAMP);
		pUputl.setShader(rUputl);
		pUputl.setAntiAlias(true);
		
		//Border for the wifi arc
		Paint pUputlBorder = new Paint();
		pUputlBorder.setStyle(Paint.Style.STROKE);
		pUputlBorder.setColor(AppContext.getContext().getResources().getColor(R.color.rx2_3xx));
		pUputlBorder.setStrokeWidth(2);
		pUputlBorder.setAntiAlias(true);
		
		//Black outline for the mobile sector
		Paint pUbk = new Paint();
		pUbk.setStyle(Paint.Style.STROKE);
		pUbk.setColor(Color.rgb(0, 0, 0));
		pUbk.setAntiAlias(true);
		
		//Fill for the center
		Paint pCenterfill = new Paint();
		pCenterfill.setStyle(Paint.Style.FILL);
		pCenterfill.setColor(AppContext.getContext().getResources().getColor(R.color.background_graph));
		
		//Sum data
		Long wifiInMBytes[] = new Long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L };
		// There are seven slots indexed by spanType, so it must be 0 to 6. A later sample of the
		// same type overwrites an earlier one rather than adding to it.
		Long wanInMBytes[] = new Long[] { 0L, 0L, 0L, 0L, 0L, 0L, 0L };
		ArrayList<BandwidthSample> samples = helper.getTracker().getSamples();
		for(BandwidthSample bs : samples){
			//Only the samples at offset 0 are counted
			if(bs.index == 0){
				for(KeyedValue kv : (ArrayList<KeyedValue>) bs.values){
					if(kv.key.equalsIgnoreCase("MOBILE")){
						// megabytes*1000 plus the byte delta over 1000 gives kilobytes; 2 MB and
						// 500000 bytes give 2500.
						wanInMBytes[bs.spanType] = kv.value * 1000L + (kv.end - kv.start) / 1000L;
					}else if(kv.key.equalsIgnoreCase("WIFI")){
						wifiInMBytes[bs.spanType] = kv.value * 1000L + (kv.end - kv.start) / 1000L;
					}
				}
			}
		}

		Long wanAngle = 0L; 
		if(wanInMBytes[span] + wifiInMBytes[span] > 0){
			// Long arithmetic truncates: 2500 mobile and 7500 wifi give 360*2500/10000 = 90
			// degrees. With no traffic the angle stays 0 and wifi takes the whole circle.
			wanAngle = 360L * wanInMBytes[span] / (wanInMBytes[span] + wifiInMBytes[span]);
		}
		Long wifiAngle = 360L - wanAngle; 
		
		// The 2dp inset keeps the 2px border strokes inside the bitmap.
		Integer margin = AppContext.toPx(2);
		//background fill
		canvas.drawCircle(width / 2, height / 2, width / 2 - margin, pUputl);
		//mobile sector - fill and outline
		canvas.drawArc(new RectF(margin, margin, width - margin, height - margin), -wanAngle / 2, wanAngle, true, pUputb);
		canvas.drawArc(new RectF(margin, margin, width - margin, height - margin), -wanAngle / 2, wanAngle, true, pUbk);
		//borders - wifi arc, then mobile arc
		canvas.drawArc(new RectF(margin, margin, width - margin, height - margin), wanAngle / 2, wifiAngle, false, pUputlBorder);
		canvas.drawArc(new RectF(margin, margin, width - margin, height - margin), -wanAngle / 2, wanAngle, false, pUputbBorder);
		//center box
		canvas.drawCircle(width / 2, height / 2, (width / 2) * 70 / 100, pCenterfill);
		
		return bm;
	}
	
	/**
	 * Stacked bars, one per sample of the given span in tracker order: mobile on top, wifi below,
	 * each as a share of that bar's total. Layers are drawn as background, bars, dividers, percent
	 * guides, wifi share lines, then span title.
	 */
	public static Bitmap drawPercentBars(Bitmap bm, AppContext helper, Integer width, Integer height, Boolean showLabels, Integer span){
		//Cache the bitmap - this is expensive to render
		if(bm != null){
			if(bm.getWidth() < width || bm.getHeight() < height){
				bm.recycle();
				bm = null;
			}
		}
		if(bm == null){
			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(AppContext.getContext().getResources().getColor(R.color.background_graph));

		Paint pText = new Paint();
		pText.setStyle(Paint.Style.FILL);
		pText.setColor(Color.rgb(255, 255, 255));
		pText.setTextSize((float)AppContext.toPx(10));
		pText.setAntiAlias(true);
		pText.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
		
		Paint pText2 = new Paint();
		pText2.setStyle(Paint.Style.FILL);
		pText2.setColor(Color.rgb(200, 200, 200));
		pText2.setTextAlign(Paint.Align.RIGHT);
		pText2.setTextSize(AppContext.toPx(8));
		pText2.setAntiAlias(true);
		
		//Grid fill
		Paint pGrid = new Paint();
		pGrid.setStyle(Paint.Style.STROKE);
		pGrid.setColor(AppContext.getContext().getResources().getColor(R.color.chart_grid_line));
		pGrid.setAntiAlias(true);
		
		//Grid fill
		Paint pGridText = new Paint();
		pGridText.setStyle(Paint.Style.STROKE);
		pGridText.setColor(Color.argb(40, 255, 255, 255));
		pGridText.setAntiAlias(true);
		
		//Block fill
		Paint pMedianfill = new Paint();
		pMedianfill.setStyle(Paint.Style.FILL);
		pMedianfill.setColor(AppContext.getContext().getResources().getColor(R.color.rx1_1xx));
		
		//100% Border fill for the network block, top
		Paint pUputbBorder = new Paint();
		pUputbBorder.setStyle(Paint.Style.STROKE);
		pUputbBorder.setColor(AppContext.getContext().getResources().getColor(R.color.rx1_3xx));
		pUputbBorder.setStrokeWidth(3);
		pUputbBorder.setAntiAlias(true);
		
		//Block fill
		Paint pMedianfill2 = new Paint();
		pMedianfill2.setStyle(Paint.Style.FILL);
		pMedianfill2.setColor(AppContext.getContext().getResources().getColor(R.color.rx2_1xx));
		
		//100% Border fill for the network block, top
		Paint pUputbBorder2 = new Paint();
		pUputbBorder2.setStyle(Paint.Style.STROKE);
		pUputbBorder2.setColor(AppContext.getContext().getResources().getColor(R.color.rx2_3xx));
		pUputbBorder2.setStrokeWidth(3);
		pUputbBorder2.setAntiAlias(true);
		
		Integer rightMargin = 0; 
		if(showLabels){
			// Reserves a right-hand strip as wide as a label like "100 MB" plus 6dp; the bars
			// share what remains.
			rightMargin = (int)pText2.measureText("100 MB") + AppContext.toPx(6);	
		}
		
		ArrayList<BandwidthSample> samples = helper.getTracker().getSamples();
		ArrayList<BandwidthSample> sSamples = new ArrayList<BandwidthSample>(samples.size());
		for(BandwidthSample bs : samples){
			if(bs.period == span){
				sSamples.add(bs);
			}
		}
		
		//Normalize our widths across our samples 
		float wBar = (float)(width - rightMargin) / (float)sSamples.size(); //number of samples we fit is based on our width
		float wScale = (float)(height) / 5.0f; //percent set is always the same size scaled on the height
		// With no samples wBar is infinite, but every loop that uses it is then skipped.
		float cLeft = 0;
		float cTop = 0;
		float perCurWifi = 0;
		float wanBytes = 0; 
		float wifiBytes = 0;
		Long xBar = 0L;
		for(BandwidthSample bs : sSamples){
			//reset data for each sample
			wanBytes = 0;
			wifiBytes = 0;
			//Compute WAN and WIFI bytes for this sample
			for(KeyedValue kv : (ArrayList<KeyedValue>) bs.values){
				if(kv.key.equalsIgnoreCase("MOBILE")){
					wanBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}else if(kv.key.equalsIgnoreCase("WIFI")){
					wifiBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}
			}
			// A sample with no traffic leaves its slot empty but still advances cLeft.
			if(wanBytes + wifiBytes > 0){
				//Height of the wifi share of this bar
				perCurWifi = height * (wifiBytes / (wanBytes + wifiBytes));
				
				//Draw upper band (wan) then lower band (wifi)
				canvas.drawRect(cLeft, 0, cLeft + wBar, height - perCurWifi, pMedianfill);
				// E.g. 3000 mobile and 1000 wifi at height 200 give a 50 px wifi band at the
				// bottom and 150 px of mobile above it.
				canvas.drawRect(cLeft, height - perCurWifi, cLeft + wBar, height, pMedianfill2);
			}
			cLeft += wBar;
		}

		if(sSamples.size() > 1){
			// One divider between each pair of neighbouring bars, n-1 in all.
			for(xBar = 1L; xBar < sSamples.size(); xBar++){
				cLeft = xBar * wBar;
				canvas.drawLine(cLeft, 0, cLeft, height, pGrid);
			}	
		}

		// Guides sit at 20, 40, 60 and 80% of the height. wScale is a fifth of the height, so 100%
		// would fall on the top edge.
		for(xBar =1L; xBar <= 4L; xBar++){
			cTop = (xBar * wScale);
			if(cTop > height){
				cTop = height;
			}
			if(showLabels){
				canvas.drawLine(0, height - cTop, width, height - cTop, pGridText);
				// Labels are right-aligned 3dp from the right edge, inside the reserved strip,
				// with their baseline 3dp below the guide.
				canvas.drawText(Long.toString(xBar * 20L) + " %", width - AppContext.toPx(3), height - cTop + AppContext.toPx(3), pText2);
			}
		}

		//Now draw a line across representing what portion of this bar is in Wifi 
		float cCurWan = 0;
		cLeft = 0;
		for(BandwidthSample bs : sSamples){
			//reset data for each sample
			wanBytes = 0;
			wifiBytes = 0;
			//Compute WAN and WIFI bytes for this sample
			for(KeyedValue kv : (ArrayList<KeyedValue>) bs.values){
				if(kv.key.equalsIgnoreCase("MOBILE")){
					wanBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}else if(kv.key.equalsIgnoreCase("WIFI")){	
					wifiBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}
			}
			cCurWan = 0;
			if(wanBytes + wifiBytes > 0){
				cCurWan = wifiBytes / (float)(wanBytes + wifiBytes);
			}
			// This uses the same wifi share as the lower band, so the line marks the boundary
			// between the bands. A sample with no traffic gets a line on the bottom edge.
			cTop = (height * cCurWan);
			canvas.drawLine(cLeft, height - cTop, cLeft + wBar, height - cTop, pUputbBorder2);
			
			cLeft += wBar;
		}
		
		if(showLabels){
			// Indexed by span, so span must be 0 to 5.
			canvas.drawText(new String[]{AppContext.getContext().getString(R.string.graph_span_lifetime), AppContext.getContext().getString(R.string.graph_span_years), AppContext.getContext().getString(R.string.graph_span_months), AppContext.getContext().getString(R.string.graph_span_weeks), AppContext.getContext().getString(R.string.graph_span_days), AppContext.getContext().getString(R.string.graph_span_hours)}[span], AppContext.toPx(5), AppContext.toPx(15), pText);
		}
		return bm;		
	}

	/**
	 * Overlaid mobile and wifi bars on a log scale covering five decades above maxSample. Each
	 * decade takes a fifth of the height.
	 */
	public static Bitmap drawLogBars(Bitmap bm, AppContext helper, Integer width, Integer height, Boolean showLabels, Integer span){
		//Cache the bitmap - this is expensive to render
		if(bm != null){
			if(bm.getWidth() < width || bm.getHeight() < height){
				bm.recycle();
				bm = null;
			}
		}
		if(bm == null){
			bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bm);
		canvas.drawColor(AppContext.getContext().getResources().getColor(R.color.background_graph));
	
		Paint pText = new Paint();
		pText.setStyle(Paint.Style.FILL);
		pText.setColor(Color.rgb(255, 255, 255));
		pText.setTextSize((float)AppContext.toPx(10));
		pText.setAntiAlias(true);
		pText.setShadowLayer(3, 0, 0, Color.rgb(0, 0, 0));
		
		Paint pText2 = new Paint();
		pText2.setStyle(Paint.Style.FILL);
		pText2.setColor(Color.rgb(200, 200, 200));
		pText2.setTextAlign(Paint.Align.RIGHT);
		pText2.setTextSize(AppContext.toPx(8));
		pText2.setAntiAlias(true);
		
		//Grid fill
		Paint pGrid = new Paint();
		pGrid.setStyle(Paint.Style.STROKE);
		pGrid.setColor(AppContext.getContext().getResources().getColor(R.color.chart_grid_line));
		pGrid.setAntiAlias(true);
		
		//Grid fill
		Paint pGridText = new Paint();
		pGridText.setStyle(Paint.Style.STROKE);
		pGridText.setColor(Color.argb(40, 255, 255, 255));
		pGridText.setAntiAlias(true);
		
		//Block fill
		Paint pMedianfill = new Paint();
		pMedianfill.setStyle(Paint.Style.FILL);
		pMedianfill.setColor(AppContext.getContext().getResources().getColor(R.color.rx1_1xx));
		
		//100% Border fill for the network block, top
		Paint pUputbBorder = new Paint();
		pUputbBorder.setStyle(Paint.Style.STROKE);
		pUputbBorder.setColor(AppContext.getContext().getResources().getColor(R.color.rx1_3xx));
		pUputbBorder.setStrokeWidth(3);
		pUputbBorder.setAntiAlias(true);
		
		//Block fill
		Paint pMedianfill2 = new Paint();
		pMedianfill2.setStyle(Paint.Style.FILL);
		pMedianfill2.setColor(AppContext.getContext().getResources().getColor(R.color.rx2_1xx));
		
		//100% Border fill for the network block, top
		Paint pUputbBorder2 = new Paint();
		pUputbBorder2.setStyle(Paint.Style.STROKE);
		pUputbBorder2.setColor(AppContext.getContext().getResources().getColor(R.color.rx2_3xx));
		pUputbBorder2.setStrokeWidth(3);
		pUputbBorder2.setAntiAlias(true);
		
		Integer rightMargin = 0; 
		if(showLabels){
			rightMargin = (int)pText2.measureText("100 MB") + AppContext.toPx(6);	
		}
		
		//Remove samples we aren't drawing and check the max in the samples
		Long maxSample = 1L;
		ArrayList<BandwidthSample> samples = helper.getTracker().getSamples();
		ArrayList<BandwidthSample> sSamples = new ArrayList<BandwidthSample>(samples.size());
		for(BandwidthSample bs : samples){
			if(bs.period == span){
				sSamples.add(bs);
				Long sampleAmount = 0L;
				for(KeyedValue kv : (ArrayList<KeyedValue>) bs.values){
					if(kv.key.equalsIgnoreCase("MOBILE")){
						sampleAmount += (kv.value * 1000L + (kv.end - kv.start) / 1000L);
					}else if(kv.key.equalsIgnoreCase("WIFI")){
						sampleAmount += (kv.value * 1000L + (kv.end - kv.start) / 1000L);
					}
				}
				// maxSample grows by tens until every sample total fits within 100000*maxSample,
				// which is five decades. E.g. a largest total of 3000000 ends at maxSample 100.
				while(sampleAmount > 100000L * maxSample){
					maxSample = maxSample * 10L;
				}
			}
		}
		
		//Normalize our widths across our samples 
		float wBar = (float)(width - rightMargin) / (float)sSamples.size(); //number of samples we fit is based on our width
		float wScale = (float)(height) / 5.0f; //We will only display powers of 10 of the max value we find
		float cLeft = 0;
		float cTop = 0;
		float perCurWan = 0;
		float perCurWanTop = 0;
		float perCurWifi = 0;
		float wanBytes = 0; 
		float wifiBytes = 0;
		Long xBar = 0L;
		for(BandwidthSample bs : sSamples){
			//reset data for each sample
			wanBytes = 0;
			wifiBytes = 0;
			//Compute WAN and WIFI bytes for this sample
			for(KeyedValue kv : (ArrayList<KeyedValue>) bs.values){
				if(kv.key.equalsIgnoreCase("MOBILE")){
					wanBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}else if(kv.key.equalsIgnoreCase("WIFI")){
					wifiBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}
			}
			//Compute log-scaled heights of wifi and wan
			if(wanBytes > maxSample){
				// Values at or below maxSample draw no bar. With height 200 (wScale 40) and
				// maxSample 100, a value of 3000000 gives 40*log10(30000), about 179 px.
				perCurWan = wScale * (float)Math.log10((double)wanBytes / (double)maxSample);	
			}else{
				perCurWan = 0;
			}
			// Each part is at most its sample total, which fits five decades, so this only trims
			// float rounding at the top.
			if(perCurWan > height){
				perCurWan = height;
			}
			perCurWanTop = perCurWan; 
			if(wifiBytes > maxSample){
				perCurWifi = wScale * (float)Math.log10((double)wifiBytes / (double)maxSample);
			}else{
				perCurWifi = 0;
			}
			if(perCurWifi > height){
				perCurWifi = height;
			}
			
			//Draw the larger bar first so the smaller one stays visible
			if(perCurWanTop > perCurWifi){
				canvas.drawRect(cLeft, height - perCurWanTop, cLeft + wBar, height, pMedianfill);
				canvas.drawRect(cLeft, height - perCurWifi, cLeft + wBar, height, pMedianfill2);
			}else{
				//draw wan over wifi if wan is small
				canvas.drawRect(cLeft, height - perCurWifi, cLeft + wBar, height, pMedianfill2);
				canvas.drawRect(cLeft, height - perCurWanTop, cLeft + wBar, height, pMedianfill);
			}
			
			cLeft += wBar;
		}
		
		if(sSamples.size() > 1){
			for(xBar = 1L; xBar < sSamples.size(); xBar++){
				cLeft = xBar * wBar;
				canvas.drawLine(cLeft, 0, cLeft, height, pGrid);
			}	
		}

		// Guides sit at 1 to 4 decades above maxSample and are labelled with the raw value xBar.
		for(xBar = 10L * maxSample; xBar <= 10000L * maxSample; xBar *= 10L){
			cTop = wScale * (float)Math.log10((double)xBar / (double)maxSample);
			if(cTop > height){
				cTop = height;
			}
			if(showLabels){
				canvas.drawLine(0, height - cTop, width, height - cTop, pGridText);
				canvas.drawText(AppContext.formatValue(xBar, 3, 0), width - AppContext.toPx(3), height - cTop + AppContext.toPx(3), pText2);
			}
		}
		
		//Now draw a line across the top of each bar for wan and for wifi
		float cCurWan = 0;
		float cCurWifi = 0;
		cLeft = 0;
		for(BandwidthSample bs : sSamples){
			//reset data for each sample
			wanBytes = 0;
			wifiBytes = 0;
			//Compute WAN and WIFI bytes for this sample
			for(KeyedValue kv : (ArrayList<KeyedValue>) bs.values){
				if(kv.key.equalsIgnoreCase("MOBILE")){
					wanBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}else if(kv.key.equalsIgnoreCase("WIFI")){	
					wifiBytes = kv.value * 1000L + (kv.end - kv.start) / 1000L;
				}
			}
			//Compute pixels wifi and wan and plot points
			if(wanBytes > maxSample){
				cCurWan = wScale * (float)Math.log10((double)wanBytes / (double)maxSample);	
			}else{
				cCurWan = 0;
			}
			if(cCurWan > height){
				cCurWan = height;
			}
			if(wifiBytes > maxSample){
				cCurWifi = wScale * (float)Math.log10((double)wifiBytes / (double)maxSample);
			}else{
				cCurWifi = 0;
			}
			if(cCurWifi > height){
				cCurWifi = height;
			}
			//Draw the larger line first so the smaller one stays visible
			if(cCurWan > cCurWifi){
				canvas.drawLine(cLeft, height - cCurWan, cLeft + wBar, height - cCurWan, pUputbBorder);
				canvas.drawLine(cLeft, height - cCurWifi, cLeft + wBar, height - cCurWifi, pUputbBorder2);
			}else{
				//draw wan over wifi if wan is small
				canvas.drawLine(cLeft, height - cCurWifi, cLeft + wBar, height - cCurWifi, pUputbBorder2);
				canvas.drawLine(cLeft, height - cCurWan, cLeft + wBar, height - cCurWan, pUputbBorder);
			}
			
			cLeft += wBar;
		}
				
		if(showLabels){
			// Indexed by span: 0 lifetime through 5 hours.
			canvas.drawText(new String[]{helper.getString("span_lifetime"), helper.getString("span_years"), helper.getString("span_months"), helper.getString("span_weeks"), helper.getString("span_days"), helper.getString("span_hours")}[span], AppContext.toPx(5), AppContext.toPx(15), pText);
		}
		return bm;
	}
	

}
