/*
 * Map popup that shows one overlay item's details and action buttons. The constructor inflates
 * balloon_overlay into a width-capped BalloonContainer, caches its text and button views, and
 * attaches long-press hints. setData parses the item's snippet as JSON; its flags choose which
 * texts appear, the detail colour, and which buttons show.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.maps.OverlayItem;

import org.json.JSONException;
import org.json.JSONObject;

public class BalloonView extends FrameLayout {
	private TextView titleView, addressView, detailView;
	private LinearLayout container;
	private ImageButton navigateButton, callButton, infoButton, reportButton;

	public BalloonView(Context context, int bottomOffset) {
		super(context);
		// Ten pixels of padding on each side; bottomOffset becomes the bottom padding.
		setPadding(10, 0, 10, bottomOffset);
		container = new BalloonContainer(this,
				context);
		container.setVisibility(View.VISIBLE);
		// Inflation fills the cached view fields before setData can use them.
		inflateLayout(context, container);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(container, params);
	}

	protected void inflateLayout(Context context, ViewGroup parent) {
		View view = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.balloon_overlay, parent);
		titleView = (TextView) view.findViewById(R.id.balloon_item_title);
		addressView = (TextView) view.findViewById(R.id.balloon_item_snippet);
		detailView = (TextView) view.findViewById(R.id.balloon_item_details);
		callButton = (ImageButton) view.findViewById(R.id.call_button);
		navigateButton = (ImageButton) view.findViewById(R.id.navigate_button);
		infoButton = (ImageButton) view.findViewById(R.id.info_button);
		reportButton = (ImageButton) view.findViewById(R.id.report_button);
		ViewHintUtils.attachHints(view);
	}

	public void setData(OverlayItem item) {
		this.container.setVisibility(VISIBLE);
		bindItem(item, container);
	}

	/**
	 * Texts are emptied and hidden first, so nothing from the previous item stays visible if
	 * parsing fails.
	 */
	protected void bindItem(OverlayItem item, ViewGroup context) {
		titleView.setText("");
		addressView.setText("");
		detailView.setText("");
		titleView.setVisibility(GONE);
		addressView.setVisibility(GONE);
		detailView.setVisibility(GONE);
		try {
			JSONObject fportion = new JSONObject(item.getSnippet());
			// Missing "nam" or "add" keys throw JSONException and reach the catch. The "vis",
			// "pre", "con", "bla" and "typ" keys are optional, defaulting to empty, false, false,
			// false and DEFAULT_TYPE.
			String name = fportion.getString("nam");
			String address = fportion.getString("add");
			String details = fportion.optString("vis", "");
			Boolean preapproved = fportion.optBoolean("pre");
			Boolean connected = fportion.optBoolean("con");
			Boolean blacklist = fportion.optBoolean("bla");
			Integer type = fportion.optInt("typ", HotspotType.DEFAULT_TYPE);

			titleView.setVisibility(View.VISIBLE);
			
			if (address.length() > 0)
				addressView.setVisibility(VISIBLE);
			else
				addressView.setVisibility(GONE);
			
			if (details.length() > 0)
				detailView.setVisibility(VISIBLE);
			else
				detailView.setVisibility(GONE);
			
			// Colour priority: blacklisted items beat connected ones, which beat the grey default.
			if (blacklist)
				detailView.setTextColor(Color.parseColor("#e13c19"));
			else if (connected)
				detailView.setTextColor(Color.parseColor("#90d100"));
			else
				detailView.setTextColor(Color.parseColor("#7d7d7d"));
			
			titleView.setText(name);
			addressView.setText(address);
			detailView.setText(details);

			// Images
			Integer badge = fportion.optInt("icon", 0);

			// Navigate shows only for preapproved items that have details or are blacklisted.
			if (preapproved && (details.length() > 0 || blacklist))
				navigateButton.setVisibility(View.VISIBLE);
			else
				navigateButton.setVisibility(View.GONE);
			
			// Call shows only for items that are not connected and have a non-empty address.
			if (connected || address.length() <= 0)
				callButton
						.setVisibility(View.GONE);
			else
				callButton
						.setVisibility(View.VISIBLE);
			
			// Preapproved default-type items hide info, and report shows unless R.string.hact
			// reads "false". All other items show info and hide report.
			if (preapproved && type == HotspotType.DEFAULT_TYPE) {
				infoButton.setVisibility(View.GONE);
				if (getContext().getString(R.string.hact).equals("false"))
					reportButton.setVisibility(View.GONE);
				else
					reportButton.setVisibility(View.VISIBLE);
			} else {
				infoButton.setVisibility(View.VISIBLE);
				reportButton.setVisibility(View.GONE);
			}
		} catch (JSONException ex) {
			// All four buttons are hidden; the texts are already empty and hidden from the reset
			// above.
			navigateButton.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
			infoButton.setVisibility(View.GONE);
			reportButton.setVisibility(View.GONE);
			AppContext.log("Balloon Snippet: " + ex.toString());
		}
	}
}
