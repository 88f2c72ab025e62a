package com.rallerix.spotwifi.mobipcs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.maps.MapActivity;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotWiFi extends MapActivity  {
	static AppContext core = null;
	Activity activity = this;
	Context context = this;

	private Intent pendingIntent = null;

	ConnectionHelper navigator = null;
	
	// ===== MESSAGE DISPLAY DATA MEMBERS =====
	Dialog dialog3 = null;
	String dialogTag = "";
	String dialogKey = "";
	
	// ===== BUTTON CLICK DATA MEMBERS =====
	private View.OnClickListener positiveListener = null,
			cancelListener = null;

	// ===== DIALOG UTILITY DATA MEMBERS =====
	DialogInterface.OnClickListener dialogClickListener = null;
	private View homeView = null;

	// ===== INPUT ENTRY DATA MEMBERS =====
	private String inputText = "", cachedValue = "";

	// ===== DROP-DOWN MENU DATA MEMBERS =====
	ArrayList alerts = null;
	private String dropdownSelection = "";
	private Boolean dropdownChecked = false;

	ArrayList scanResults = null;
	private Long lastMinutes = -1L;
	private Integer 
	  maxRetries = 5, 
	  retryCount = 0;

	Integer currentIndex = 0;

	private Integer scanCount = 0;
	MapMode mapMode = MapMode.JUMP;

	// ===== HTML MESSAGE DISPLAY DATA MEMBERS =====
	private String lastMessage = "";
	private HashMap iconMap = new HashMap();


	
	public Runnable refreshTask = new DismissTask(this);
	
	public void btnMessageNegative2(View b) {
		try {
			if (dialog3 != null) {
				// The "don't show again" choice is saved only for messages that have a non-empty
				// key. It is stored under "DontShow" followed by that key.
				if (dialogKey.length() > 0) {
					if (((CheckBox) getMessageView().findViewById(
							R.id.msg_check)).isChecked()) {
						AppContext.log(">>> DON'T SHOW MESSAGE AGAIN");
						core.getPrefsEditor().putString("DontShow" + dialogKey, "negative2");
						core.commitPrefs();
					}
				}

				AppContext.log(">>> DISMISS MESSAGE negative2");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
			
			// Unlike the other negative handlers, this one runs the cancel listener and pops the
			// state even when no dialog is open.
			if (cancelListener != null) {
				// The cancel listener is fired through the button and then cleared, the same way
				// as the positive listener.
				b.setOnClickListener(cancelListener);
				cancelListener = null;
				
				b.performClick();
			}
			
			popMessageState();
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void showInput(String title, String text1, String text2,
			String entry, View.OnClickListener listener) {
		dismissMessage();
		
		// A dialog that is no longer showing is stale and gets discarded. If one is still showing,
		// this call shows nothing new.
		if (dialog3 != null) {
			if (!dialog3.isShowing()) {
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
		}

		if (dialog3 == null) {
			AppContext.log(">>> SHOW INPUT " + entry);

			dialog3 = new Dialog(
					this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog3.setOnCancelListener(new CancelInputListener(this));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			homeView = inflater
					.inflate(R.layout.st_input_small_message, null);

			TextView tv = (TextView) homeView.findViewById(R.id.msg_title);
			tv.setText(title);

			tv = (TextView) homeView.findViewById(R.id.msg_text1);
			if (text1 != null && text1.length() > 0) {
				tv.setText(text1);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_message2);
			if (text2 != null && text2.length() > 0) {
				tv.setText(text2);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_input);
			tv.setText(entry);

			positiveListener = listener;

			setAdjustDialogButtons(homeView);

			dialog3.setContentView(homeView);
			dialog3.show();
		}
	}

	public String getInputText() {
		return inputText;
	}

	public void btnInputPositive(View b) {
		try {
			if (dialog3 != null) {
				// The entered text is read from homeView before dismissing. homeView always holds
				// the content of the dialog that was shown last.
				inputText = ((TextView) homeView.findViewById(R.id.txt_input))
						.getText().toString();
				
				AppContext.log(">>> DISMISS INPUT with \""	+ inputText + "\"");

				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";

				if (positiveListener != null) {
					// The stored listener is attached to the pressed button and fired through
					// performClick, so it receives that button as its view. It is cleared first so
					// it runs only once.
					b.setOnClickListener(positiveListener);
					positiveListener = null;
					
					b.performClick();
				}

				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void btnInputNegative(View b) {
		try {
			if (dialog3 != null) {
				AppContext.log(">>> DISMISS INPUT");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
				
				// The state is popped only when a dialog was actually open.
				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void showDropdown(String title, String text1, String selection,
			String checkText, String entry, ArrayList list,
			View.OnClickListener listener) {
		dismissMessage();
		
		if (dialog3 != null) {
			if (!dialog3.isShowing()) {
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
		}

		if (dialog3 == null) {
			AppContext.log(">>> SHOW DROPDOWN " +
					list.toString());

			dialog3 = new Dialog(
					this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog3.setOnCancelListener(new CancelDropdownListener(this));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			homeView = inflater
					.inflate(R.layout.st_dropdown_small_message, null);

			TextView tv = (TextView) homeView.findViewById(R.id.msg_title);
			tv.setText(title);

			tv = (TextView) homeView.findViewById(R.id.msg_text1);
			if (text1 != null && text1.length() > 0) {
				tv.setText(text1);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_message2);
			if (entry != null && entry.length() > 0) {
				tv.setText(entry);
			} else {
				tv.setVisibility(View.GONE);
			}

			tv = (TextView) homeView.findViewById(R.id.txt_drop);
			// The list must hold at least one item. The first item is shown as the initial choice,
			// and an empty list throws here.
			tv.setText((CharSequence) list.get(0));
			tv.setOnClickListener(new DropdownClickListener(this));

			CheckBox chk = (CheckBox) homeView.findViewById(R.id.chk_drop);
			// checkText must be non-null. An empty string hides the checkbox.
			if (checkText.length() > 0) {
				chk.setVisibility(View.VISIBLE);
				chk.setText(checkText);
			} else {
				chk.setVisibility(View.GONE);
			}

			// The selection is kept as the title for the list that btnDropdownButton opens. The
			// items are kept for that list as well.
			this.cachedValue = selection;
			this.alerts = list;

			this.positiveListener = listener;

			setAdjustDialogButtons(homeView);

			dialog3.setContentView(homeView);
			dialog3.show();
		}
	}

	public String getDropdownSelection() {
		return dropdownSelection;
	}

	public Boolean getDropdownChecked() {
		return dropdownChecked;
	}

	public void btnDropdownButton(View b) {
		try {
			// The dropdown's state is pushed before the list replaces it. The popMessageState call
			// in the list's handlers depends on this push being made first.
			pushMessageState();
			showTitledList(cachedValue, alerts, new DropdownSelectListener(this));
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}
	
	public void btnDropdownPositive(View b) {
		try {
			if (dialog3 != null) {
				dropdownSelection = ((TextView) homeView
						.findViewById(R.id.txt_drop)).getText().toString();
				// The checkbox state is read even when the checkbox is hidden.
				dropdownChecked = ((CheckBox) homeView.findViewById(R.id.chk_drop))
						.isChecked();
				
				AppContext.log(">>> DISMISS DROPDOWN with \"" + dropdownSelection
						+ "\"");

				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";

				if (positiveListener != null) {
					b.setOnClickListener(positiveListener);
					positiveListener = null;
					
					b.performClick();
				}

				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void btnDropdownNegative(View b) {
		try {
			if (dialog3 != null) {
				AppContext.log(">>> DISMISS DROPDOWN");
				dialog3.dismiss();
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
				
				popMessageState();
			}
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}

	public void showList(ArrayList items, DialogInterface.OnClickListener listener) {
		this.showTitledList("", items, listener);
	}

	public void showTitledList(String title, ArrayList items,
			DialogInterface.OnClickListener listener) {
		dismissMessage();
		
		if (dialog3 != null) {
			if (!dialog3.isShowing()) {
				dialog3 = null;
				dialogTag = "";
				dialogKey = "";
			}
		}
		
		if (dialog3 == null) {
			AppContext.log(">>> SHOW LIST " + items.toString());

			dialog3 = new Dialog(
					this, android.R.style.Theme_Translucent_NoTitleBar);
			dialog3.setOnCancelListener(new CancelListListener(this));

			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			homeView = inflater.inflate(R.layout.st_listview_small_message, null);

			// An empty title leaves the title view as the layout defines it, and the title must be
			// non-null.
			if (title.length() > 0) {
				TextView tv = (TextView) homeView.findViewById(R.id.msg_title_list);
				tv.setText(title);
				
				tv.setVisibility(View.VISIBLE);
			}

			ListView lst = (ListView) homeView.findViewById(R.id.list_message2);

			lst.setAdapter(new ListItemAdapter(this, this, R.layout.st_list_line_item, items));

			dialogClickListener  = listener;
			lst.setOnItemClickListener(new ListItemClickListener(this, items));

			setAdjustDialogButtons(homeView);

			dialog3.setContentView(homeView);
			dialog3.show();
		}
	}

	public String buildTitleItem(String title, String description) {
		return buildLineItem(title, description, "", "", "");
	}

	public String buildIconItem(String title, String description, String icon) {
		return buildLineItem(title, description, "", icon, "");
	}

	public String buildIconItem(String title, String description,
			String icon, String status) {
		return buildLineItem(title, description, "", icon, status);
	}

	/**
	 * Empty fields are left out of the JSON. For example, buildTitleItem("A", "") gives
	 * {"tit":"A"}. All arguments must be non-null.
	 */
	public String buildLineItem(String title, String description, String note,
			String icon, String status) {
		JSONObject json = new JSONObject();
		try {
			json.put("tit", title);
			
			if (description.length() > 0)
				json.put("des", description);
			
			if (note.length() > 0)
				json.put("not", note);
			
			if (icon.length() > 0)
				json.put("ico", icon);
			
			if (status.length() > 0)
				json.put("sta", status);
		} catch (JSONException e) {
			AppContext.log(
					"Line Item: " + e.toString());
		}
		return json.toString();
	}

	public String getLineDescription(String json) {
		// The result is "" when "des" is absent or the text is not valid JSON.
		String value = null;
		try {
			JSONObject jsonTest = new JSONObject(json);
			value = jsonTest.optString("des", "");
		} catch (JSONException e) {
			AppContext.log(
					"Line item description: " + e.toString());
			
			value = "";
		}
		return value;
	}
	
	public void setImageByName(ImageView view, String name) {
		// getIdentifier returns 0 when no drawable has this name.
		view.setImageResource(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
	}
	
	public void clearReplacements() {
		iconMap.clear();
	}

	public void putReplacement(String key, String value) {
		// Removing the key first has the same effect as a plain put that overwrites it.
		if (iconMap.containsKey(key)) {
			iconMap.remove(key);
		}
		
		iconMap.put(key, value);
	}
	
	public void loadPageByResId(Integer viewId, Integer resId, Boolean clear) {
		WebView wv = (WebView) findViewById(viewId);
		loadResourceHtml(wv, resId, clear);
	}
	
	public void loadHtmlByResId(Integer viewId, String html, Boolean clear) {
		WebView wv = (WebView) findViewById(viewId);
		loadHtmlInto(wv, html, clear);
	}
	
	public void loadResourceHtml(WebView wv, Integer resId, Boolean clear) {
		loadHtmlInto(wv, core.readRawResource(resId), clear);
	}
	
	public void loadHtmlInto(WebView wv, String html, Boolean clear) {
		try {
			String htmlText = html;

			// APPLY THE REGISTERED TEXT REPLACEMENTS
			if (iconMap != null) {
				Iterator keys = iconMap.keySet().iterator();
				while (keys.hasNext()) {
					String key = (String)keys.next();
					
					// Keys are applied in HashMap order, which is unspecified. If one key is
					// contained in another or in a replacement value, the result depends on that
					// order.
					htmlText = htmlText.replace(key, (String)iconMap.get(key));
				}
			}
			
			// The setup and load are wrapped in a try block, so a failure is only logged and the
			// WebView keeps its previous content.
			wv.getSettings().setJavaScriptEnabled(true);
			wv.getSettings().setDefaultFontSize(18);

			wv.setWebViewClient(new SpotWebViewClient(this));

			// LOAD THE HTML
			wv.loadDataWithBaseURL("file:///android_res/raw/", htmlText,
					"text/html", "utf-8", null);
			wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			// Colour 0 is fully transparent, so whatever lies behind the WebView shows through.
			if (clear) wv.setBackgroundColor(0);
		}
		catch (Exception x) {
    		AppContext.logException(x);
		}
	}
}
