/*
 * List adapter that renders hotspot rows from a list of strings. A string starting with '{' is
 * parsed as a JSON object carrying a name, tagline, address, distance in meters, visibility text,
 * icon resource, blocked and connected flags and a type. Any other string is shown as the name
 * alone, in the offline style. getView reuses or inflates the row layout and picks colors, masks
 * and images from those fields. It formats the distance in miles or kilometers according to the
 * approval manager's unit setting. Errors are logged, and the row view is returned as far as it
 * was filled.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HotspotListAdapter extends ArrayAdapter {

    final SpotWiFi owner;
    /**
     * The same list given to the ArrayAdapter superclass; rows read their strings from it by
     * position.
     */
    private ArrayList items;

    public HotspotListAdapter(SpotWiFi owner, Context context, int textViewResourceId, ArrayList items) {
        super(context, textViewResourceId, items);
        this.owner = owner;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // textLength stays 0 if the fetch fails, and the zero check below keeps empty strings away
        // from the substring(0, 1) test, which would throw on them.
        int textLength = 0;
        String str = "";

        try {

            // A recycled convertView is reused as is, so a value that a branch below does not set
            // keeps whatever an earlier row left in the view.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.hotspot_list_item, null);
            }

            // A non-String element makes this cast throw; the catch logs it and returns the view
            // unfilled.
            str = (String) this.items.get(position);
            if (str == null) {
                return v;
            }

            textLength = str.length();
        } catch (Exception ex) {
            AppContext.logException(ex);
            return v;
        }

        if (textLength <= 0) {
            return v;
        }

        try {

            try {

                String name = str;
                String address = "";
                String visible = "";
                String tagline = "";
                // 0xffffffff marks a row with no icon; plain-text rows keep it and take the
                // offline style below.
                Integer icon = 0xffffffff;
                Long distance = 0L;
                Boolean blacklisted = false;
                Boolean connected = false;
                Integer hotspotType = HotspotType.DEFAULT;
                
                // Entries starting with '{' are JSON objects.
                if (str.substring(0, 1).equals("{")) {
                    JSONObject d = new JSONObject(str);
                    // A JSON row without an icon key gets 0, not 0xffffffff, so it takes the
                    // online branch.
                    icon = d.optInt("icon", 0);
                    name = d.optString("nam", "");
                    tagline = d.optString("tag","");
                    address = d.optString("add", "");
                    // The distance is in meters: 2500 becomes 2.5 km or 2500 / 1609.34 = 1.55,
                    // which the formatter below shows as 1.6 miles.
                    distance = d.optLong("dis", 0);
                    visible = d.optString("vis","");
                    blacklisted = d.optBoolean("bla");
                    connected = d.optBoolean("con");
                    hotspotType = d.optInt("typ", HotspotType.DEFAULT);
                }
                
                // The default-locale instance picks the decimal separator, and the one-digit limit
                // rounds to a single fraction digit.
                NumberFormat numberFormat = NumberFormat.getInstance();
                numberFormat.setMaximumFractionDigits(1);
                
                Double km = distance / 1000.0000;
                Double miles = distance / 1609.34;

                View bg = (View) v.findViewById(R.id.hotspot_item_bg);
                ImageView img = (ImageView) v.findViewById(R.id.list_item_icon_image);

                TextView distText = (TextView) v.findViewById(R.id.hotspot_item_distance);
                TextView milesText = (TextView) v.findViewById(R.id.hotspot_item_units);
                TextView titleText = (TextView) v.findViewById(R.id.hotspot_item_text2);
                TextView subtitleText = (TextView) v.findViewById(R.id.hotspot_item_text3);
                TextView timeText = (TextView) v.findViewById(R.id.hotspot_item_duration);
                
                ImageView img0b = (ImageView) v.findViewById(R.id.hotspot_item_image0b);
                ImageView img0a = (ImageView) v.findViewById(R.id.hotspot_item_image0a);
                
                View maskRedView = v.findViewById(R.id.hotspot_item_mask);
                
                // Offline rows only hide the background, recolor the title and its shadow, and
                // clear the mask; the images, distance fields and other text colors are not set on
                // this path.
                if (icon == 0xffffffff) {
                    bg.setVisibility(View.INVISIBLE);
                    titleText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_offline_name));
                    titleText.setShadowLayer(1, 0, 0, this.owner.getResources().getColor(R.color.hotspot_offline_name_shadow));
                    maskRedView.setBackgroundColor(Color.parseColor("#00000000"));
                } else {
                    bg.setVisibility(View.VISIBLE);
                    
                    // Four icon resources are swapped for alternates before loading; any other id
                    // passes through unchanged.
                    if (icon.equals(R.drawable.computer1)) {
                        icon = R.drawable.computer5;
                    } else if (icon.equals(R.drawable.phone1)) {
                        icon = R.drawable.phone2;                
                    } else if (icon.equals(R.drawable.phone1_alt)) {
                        icon = R.drawable.phone3;                
                    } else if (icon.equals(R.drawable.apple1)) {
                        icon = R.drawable.apple2;                
                    } 

                    // The fallback resource depends on the tagline: computer5 when one is present,
                    // phone2 when it is empty.
                    img.setImageDrawable(SpotWiFi.loadIconDrawable(this.owner, icon, tagline, tagline.length() > 0 ? R.drawable.computer5 : R.drawable.phone2));
                    
                    // Example: 800 m shows "0.5" with the miles label when the units are
                    // Language.ENGLISH, and "0.8" with the km label otherwise.
                    if (SpotWiFi.appContext.getApprovalManager().getDistanceUnits() == Language.ENGLISH) {
                        distText.setText(numberFormat.format(miles));
                        milesText.setText(this.owner.getString(R.string.text_miles));
                    } else {
                        distText.setText(numberFormat.format(km));
                        milesText.setText(this.owner.getString(R.string.text_km));
                    }

                    // Distance is shown only while autoCenter is on and the hotspot is under
                    // 160000 m. At 160000 m or more, or with autoCenter off after repeated probe
                    // failures on the map thread, both fields are GONE.
                    if (this.owner.autoCenter && distance < 160000) {
                        distText.setVisibility(View.VISIBLE);
                        milesText.setVisibility(View.VISIBLE);
                    } else {
                        distText.setVisibility(View.GONE);
                        milesText.setVisibility(View.GONE);
                    }

                    // Blocked rows show only img0a, hide the icon and img0b, and use the blocked
                    // color for all four texts; this style takes precedence over any highlighted
                    // type.
                    if (blacklisted) {
                        maskRedView.setBackgroundColor(this.owner.getResources().getColor(R.color.hotspot_mask_blocked));
                        img0b.setVisibility(View.INVISIBLE);
                        img0a.setVisibility(View.VISIBLE);
                        img.setVisibility(View.INVISIBLE);
                        distText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_blocked_text));
                        milesText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_blocked_text));
                        titleText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_blocked_text));
                        subtitleText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_blocked_text));
                        timeText.setTextColor(Color.parseColor("#e13c19"));
                    } else {
                        // Any of the three highlighted types shows img0b in place of the icon,
                        // over the alternate mask; other types show the icon over a transparent
                        // mask.
                        if (hotspotType == HotspotType.HIGHLIGHTED || (hotspotType == HotspotType.HIGHLIGHTED_SECONDARY || hotspotType == HotspotType.HIGHLIGHTED_TERTIARY)) {
                            maskRedView.setBackgroundColor(this.owner.getResources().getColor(R.color.hotspot_mask_alt));
                            img0b.setVisibility(View.VISIBLE);
                            img0a.setVisibility(View.INVISIBLE);
                            img.setVisibility(View.INVISIBLE);
                        } else {
                            maskRedView.setBackgroundColor(Color.parseColor("#00000000"));
                            img0b.setVisibility(View.INVISIBLE);
                            img0a.setVisibility(View.INVISIBLE);
                            img.setVisibility(View.VISIBLE);
                        }
                        distText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_dist));
                        milesText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_dist));
                        titleText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_name));
                        subtitleText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_address));
                        // The time text's color tells connected rows apart from the rest.
                        if (connected) {
                            timeText.setTextColor(Color.parseColor("#90d100"));
                        } else {
                            timeText.setTextColor(this.owner.getResources().getColor(R.color.hotspot_connected));                            
                        }
                    }


                    // This shadow applies to blocked and unblocked online rows alike; the offline
                    // branch sets its own above.
                    titleText.setShadowLayer(1, 0, 0, this.owner.getResources().getColor(R.color.hotspot_name_shadow));
                }

                // From here on, the code runs for offline and online rows alike.
                titleText.setText(name);

                if (address.length() > 0) {
                    subtitleText.setVisibility(View.VISIBLE);
                } else {
                    subtitleText.setVisibility(View.GONE);
                }
                subtitleText.setText(address);

                // The time line also appears for blocked or connected rows whose visibility text
                // is empty.
                if (visible.length() > 0 || blacklisted || connected) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.GONE);
                }
                timeText.setText(visible);
            } catch (JSONException ex) {
                try {
                    AppContext.logMessage("Hotspot Snippet: " + ex.toString());
                } catch (Exception ex2) {
                    AppContext.logException(ex2);
                    return v;
                }
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
            return v;
        }
        return v;
    }
}
