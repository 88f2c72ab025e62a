/*
 * List adapter for general rows built from strings, using the layout passed to the constructor, or
 * list_item when that id is 0. A string starting with '{' is read as JSON for a title, a
 * description, a note and two image names; any other string becomes the title alone. Images are
 * set by name through the owner, and optional views are skipped when the layout lacks them.
 * Description or note text starting with '<' is rendered as HTML.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ListItemAdapter extends ArrayAdapter {

    final SpotWiFi owner;
    /**
     * 0 means no layout was given, and getView falls back to R.layout.list_item.
     */
    private int layoutResourceId = 0;
    private ArrayList items;

    public ListItemAdapter(SpotWiFi owner, Context context, int layoutResourceId, ArrayList items) {
        super(context, layoutResourceId, items);
        this.owner = owner;
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        String str = "";

        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) this.owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(this.layoutResourceId != 0 ? this.layoutResourceId : R.layout.list_item, null);
            }

            // With a null element the early return skips all setting, so a recycled view keeps its
            // previous row's content.
            str = (String) this.items.get(position);
            if (str == null) {
                return v;
            }

        } catch (Exception ex) {
            AppContext.logException(ex);
            return v;
        }

        try {
            String title = str;
            String description = "";
            String note = "";
            String icon = "";
            String statusIcon = "";

            // Entries starting with '{' are JSON objects.
            if (str.substring(0, 1).equals("{")) {
                try {
                    JSONObject d = new JSONObject(str);
                    title = d.optString("tit", "");
                    description = d.optString("des", "");
                    note = d.optString("not", "");
                    icon = d.optString("ico", "");
                    statusIcon = d.optString("sta", "");
                } catch (JSONException ex) {
                    // After a parse error the title stays the raw string and the other fields stay
                    // empty, so the row shows the JSON text as its title.
                    AppContext.logMessage("List Item: " + ex.toString());
                }
            }

            // You can put up to two images
            ImageView iconImg = (ImageView) v.findViewById(R.id.list_item_icon_image);
            if (iconImg != null) {
                // Visibility is reset on every bind, because a recycled view may still carry GONE
                // from an earlier row with no icon.
                iconImg.setVisibility(View.VISIBLE);
                if (icon.length() == 0) {
                    iconImg.setVisibility(View.GONE);
                } else {
                    this.owner.setImageByName(iconImg, icon);
                }
            }

            ImageView statusIconImg = (ImageView) v.findViewById(R.id.list_item_status_icon_image);
            if (statusIconImg != null) {
                statusIconImg.setVisibility(View.VISIBLE);
                if (statusIcon.length() == 0) {
                    statusIconImg.setVisibility(View.GONE);
                } else {
                    this.owner.setImageByName(statusIconImg, statusIcon);
                }
            }

            // The primary text is in the list_item_title TextView
            TextView titleText = (TextView) v.findViewById(R.id.list_item_title);
            // Unlike the image and note views, the title and info views are not null-checked, so a
            // layout without them throws, and the catch returns the view half filled.
            titleText.setText(title);

            // The second line of text is in the list_item_info TextView
            TextView descText = (TextView) v.findViewById(R.id.list_item_info);
            if (description.length() > 0) {
                descText.setVisibility(View.VISIBLE);
                // Only the first character decides: "<b>Open</b>" goes through Html.fromHtml,
                // while "Open" is set as plain text.
                descText.setText(description.substring(0,1).equals("<") ? Html.fromHtml(description) : description);
            } else {
                descText.setVisibility(View.GONE);
            }

            // The third line of text is in the list_item_message TextView
            TextView noteText = (TextView) v.findViewById(R.id.list_item_message);
            if (noteText != null) {
                if (note.length() > 0) {
                    noteText.setVisibility(View.VISIBLE);
                    noteText.setText(note.substring(0,1).equals("<") ? Html.fromHtml(note) : note);
                } else {
                    noteText.setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
            return v;
        }
        return v;
    }
}
