/*
 * Refreshes the usage-history drill-down in two steps. The background step records data spans
 * through the usage monitor. On the UI thread, the panel then fades in, gets a title for the
 * selected span and a pie chart, and is filled with Wi-Fi and mobile byte totals.
 * activity.columnCount selects the span throughout, mapping 0 to 4 onto history, day, week, month
 * and year. The views passed to the constructor are the ones shown and animated in updateUi.
 */
package com.rallerix.spotwifi.mobipcs2;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

class RecordDataSpansTask extends AsyncTask {

    final SpotWiFi activity;
    final View loadingView;
    final View contentView;
    final View detailsView;
    final TextView summaryText;
    final ImageView chartImage;

    RecordDataSpansTask(SpotWiFi activity, View loadingView, View contentView, View detailsView, TextView summaryText, ImageView chartImage) {
        this.activity = activity;
        this.loadingView = loadingView;
        this.contentView = contentView;
        this.detailsView = detailsView;
        this.summaryText = summaryText;
        this.chartImage = chartImage;
    }

    @Override
    protected Void doInBackground(Object[] params) {
        return recordDataSpans();
    }

    @Override
    protected void onPostExecute(Object result) {
        // onPostExecute runs on the UI thread after doInBackground, so the view work in updateUi
        // happens only after recording has finished or failed.
        updateUi((Void) result);
    }

    protected Void recordDataSpans(Void... params) {
        AppContext.threadStarted("RecordDataSpans");

        try {

            SpotWiFi.core.getUsageMonitor().recordDataSpans();

        } catch (Exception e) {
            AppContext.logException(e);
        }

        AppContext.threadFinished();

        return null;
    }

    protected void updateUi(Void param) {

        try {

            loadingView.setVisibility(View.INVISIBLE);
            contentView.setVisibility(View.VISIBLE);
            detailsView.setVisibility(View.VISIBLE);
            summaryText.setVisibility(View.VISIBLE);
            chartImage.setVisibility(View.VISIBLE);

            // One animation object is shared by the four views, so they fade in together over
            // fadeDuration after a 200 ms delay.
            Animation fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(activity.fadeDuration);
            fadeIn.setStartOffset(200);

            contentView.startAnimation(fadeIn);
            detailsView.startAnimation(fadeIn);
            summaryText.startAnimation(fadeIn);
            chartImage.startAnimation(fadeIn);

            TextView header = (TextView) activity.findViewById(R.id.textDrillHeaderTitle);
            // A columnCount outside 0 to 4 leaves the header title unchanged.
            if (activity.columnCount == 0)
                header.setText(activity.getString(R.string.label_data_usage_history));
            else if (activity.columnCount == 1)
                header.setText(activity.getString(R.string.label_data_span_day));
            else if (activity.columnCount == 2)
                header.setText(activity.getString(R.string.label_data_span_week));
            else if (activity.columnCount == 3)
                header.setText(activity.getString(R.string.label_data_span_month));
            else if (activity.columnCount == 4)
                header.setText(activity.getString(R.string.label_data_span_year));

            Bitmap usageImage = UiDataSpansView.drawPieChart(null, SpotWiFi.core, 300, 300, true, activity.columnCount);
            // A null bitmap leaves the chart's previous image in place.
            if (usageImage != null)
                chartImage.setImageBitmap(usageImage);

            Long wifiBytes = 0L;
            Long mobileBytes = 0L;

            Long referenceTime = 0L;
            BandwidthSample selectedSample = null;
            // Takes the first stored sample for the selected span whose index is 0. If none
            // matches, both totals stay 0 and no start date is shown.
            for (BandwidthSample sample : (ArrayList<BandwidthSample>) SpotWiFi.core.getDatabase().getDataSpans())
                if (sample.spanType == activity.columnCount && sample.index == 0) {
                    selectedSample = sample;
                    break;
                }
            if (selectedSample != null) {
                referenceTime = selectedSample.startTime;
                // Stored total scaled up plus the running difference scaled down
                for (KeyedValue kv : (ArrayList<KeyedValue>) selectedSample.values) {
                    // For example, a key with value 5, start 1000 and end 4000 gives 5 * 1000 +
                    // 3000 / 1000 = 5003. Key names match case-insensitively, and a later
                    // duplicate key overwrites an earlier one.
                    if (kv.key.equalsIgnoreCase("MOBILE"))
                        mobileBytes = (kv.value * 1000L) + ((kv.end - kv.start) / 1000L);
                    else if (kv.key.equalsIgnoreCase("WIFI"))
                        wifiBytes = (kv.value * 1000L) + ((kv.end - kv.start) / 1000L);
                }
            }

            String headerText = "";
            // startTime is multiplied by 1000 below, so it is in seconds. The year span
            // (columnCount 4) and a zero start time get no header.
            if (referenceTime > 0 && activity.columnCount < 4) {
                headerText = DateFormat.format("MMM d, yyyy", new java.util.Date(referenceTime * 1000)).toString();
                // For spans other than history, everything from the last ", " on is cut, which
                // drops the year and leaves month and day.
                if (activity.columnCount != 0)
                    headerText = headerText.substring(0, headerText.lastIndexOf(", "));
                headerText = activity.getString(R.string.status_starting) + " " + headerText;
            }

            TextView headerLabel = (TextView) activity.findViewById(R.id.textUsageLabel);
            TextView wifiLabel = (TextView) activity.findViewById(R.id.textWiFiBytes);
            TextView mobileLabel = (TextView) activity.findViewById(R.id.textMobileBytes);

            // The percentage is Wi-Fi's integer share of the total; for example, 750 Wi-Fi and 250
            // mobile bytes give 75. A zero total passes 0 to avoid dividing by zero, and the
            // per-network labels below pass -1 instead.
            summaryText.setText(activity.buildStatusLabel((wifiBytes + mobileBytes), activity.getString(R.string.label_data_stats_text), (wifiBytes + mobileBytes) > 0 ? (int) ((wifiBytes * 100) / (wifiBytes + mobileBytes)) : 0));
            headerLabel.setText(headerText);
            // An empty header hides the label with GONE so it takes no space.
            if (headerText.length() > 0)
                headerLabel.setVisibility(View.VISIBLE);
            else
                headerLabel.setVisibility(View.GONE);
            wifiLabel.setText(activity.buildStatusLabel(wifiBytes, activity.getString(R.string.label_data_stats_wifi), -1));
            mobileLabel.setText(activity.buildStatusLabel(mobileBytes, activity.getString(R.string.label_data_stats_mobile), -1));

            TextView noUsageText = (TextView) activity.findViewById(R.id.textNoRecordedUsage);
            noUsageText.setText(R.string.label_data_stats_no_usage);

        } catch (Exception ex) {
            AppContext.logException(ex);
        }

    }
}
