/*
 * Text watcher for the search bar that debounces map searches and keeps the search controls in
 * step with the text. In JUMP mode each change restarts a 500 ms delay on mapTask. The clear
 * button is shown only while there is text, and emptying the field clears results and resets the
 * indicator. Any change hides the results list.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

class SearchTextWatcher implements TextWatcher
{
	final SpotWiFi spotWiFi;
	SearchTextWatcher(SpotWiFi spotWiFi){ this.spotWiFi = spotWiFi; }
	
	@Override
	public void afterTextChanged(Editable s){}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after){}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		try
		{
			// In jump mode, restart the delayed search on every keystroke
			if(spotWiFi.mapReady && spotWiFi.mapMode == ResultAction.JUMP)
			{
				spotWiFi.handler.removeCallbacks(spotWiFi.mapTask);
				// Each keystroke pushes the search back. For example, typing "cafe" quickly runs
				// mapTask once, 500 ms after the last letter.
				spotWiFi.handler.postDelayed(spotWiFi.mapTask, 500);		
			}
			
			// mapReady is set only after the check, so the first text change never schedules a
			// search.
			spotWiFi.mapReady = true;
			
			TextView et = (TextView)spotWiFi.findViewById(R.id.search_bar);
			ImageButton ib = (ImageButton)spotWiFi.findViewById(R.id.search_clear);
			// The text is read from the view rather than from the callback's CharSequence.
			if(et.getText().length() > 0)
			{
				if(ib.getVisibility() != View.VISIBLE)
					ib.setVisibility(View.VISIBLE);
			}
			else
			{
				if(ib.getVisibility() != View.INVISIBLE)
					ib.setVisibility(View.INVISIBLE);
				
				// An empty field clears the search results and shows the icon instead of the
				// spinner.
				spotWiFi.clearSearchResults();
				
				ImageView iv = (ImageView)spotWiFi.findViewById(R.id.search_icon);
				ProgressBar pb = (ProgressBar)spotWiFi.findViewById(R.id.search_progress); 
				iv.setVisibility(View.VISIBLE);
				pb.setVisibility(View.INVISIBLE);
			}
			
			// The results list is hidden on every change and is shown again only by the code that
			// displays results.
			ListView lv = (ListView)spotWiFi.findViewById(R.id.search_list);
			if(lv.getVisibility() == View.VISIBLE)
				lv.setVisibility(View.INVISIBLE);
			
			View controlPanel = spotWiFi.findViewById(R.id.control_panel);
			// Invalidates the control panel so it redraws with the new visibilities.
			controlPanel.invalidate();
		}
		catch(Exception e){ AppContext.logException(e); }
	}
}
