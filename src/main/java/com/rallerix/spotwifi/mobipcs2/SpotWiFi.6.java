package com.rallerix.spotwifi.mobipcs2;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

// Map activity: hotspot connect dialog and the home screen button handlers.
public class SpotWiFi extends MapActivity {

    static AppContext appContext = null;
    private static HashMap sharedMap = null;

    Context context = this;
    private Intent intent = null;

    // handlers
    Handler handler = new Handler();

    private Boolean active = false;
    private Long longDelay = 600L;
    private Long shortDelay = 200L;
    private MyLocationOverlay myLocationOverlay = null;
    Integer count = 0;
    private View.OnClickListener clickListener = null;

    // hotspots
    private ArrayList hotspots = new ArrayList();
    private ArrayList nearby = new ArrayList();
    private ArrayList dialogStack = new ArrayList();
    ArrayList listItems = null;

    private Boolean autoConnect = false;

    // connect
    String bssid = "";
    String lastDetail = "";
    private String deviceId = "";
    private String deviceModel = "";
    private String eapPhase2 = "";
    private String carrier = "";
    String eapPassword = "";

    SpotSettings currentSpot = null;
    SpotGroup currentHotspot = null;

    ArrayList scanResults = null;

    private Long timeout = 20000L;
    private Integer zoomLevel = 19;
    Boolean firstRun = true;
    private Long lastUpdate = 0L;

    /**
     * new Handler() binds to the thread that constructs the activity, so every task posted through
     * handler runs on that thread.
     */
    Runnable connectWatchdog = new ConnectWatchdogTask(this);
    private Runnable reloadTask = new ReloadTask(this);
    Runnable connectTask = new ConnectTask(this);
    private Runnable expireTask = new ExpireTask(this);
    private Runnable loadTask = new LoadTask(this);
    public Runnable refreshTask = new RefreshTask(this);
    public Runnable updateTask = new UpdateTask(this);

    // connect

    public void btnConnectHotspotSSID(View v) {
        try {
            refreshHotspots();
            // Branch order matters: a restricted device gets its own message even when scan
            // results exist. A disabled scan is reported before the generic "none found".
            if (scanResults != null && scanResults.size() != 0 && !appContext.getWifi().isDeviceRestricted()) {
                ArrayList _scanResults = new ArrayList();
                ArrayList ssids = new ArrayList();
                ArrayList lineItems = new ArrayList();
                // Iterate over a copy so that changes to scanResults during the loop cannot break
                // the iteration. _scanResults and lineItems are appended in the same block, so
                // position n in the list always refers to hotspot n in _scanResults.
                for (NetworkEntry hotspot : (ArrayList<NetworkEntry>) scanResults.clone()) {
                    // Blank SSIDs are skipped. Duplicates are matched exactly, including case, and
                    // the first scan entry for an SSID wins.
                    if (hotspot.ssid.trim().length() > 0 && !ssids.contains(hotspot.ssid)) {
                        _scanResults.add(hotspot);
                        String title = hotspot.ssid;
                        String deviceIcon = "hotspot_80";
                        Integer signal = appContext.getWifi().calculateSignalLevel(hotspot.level, Integer.valueOf(4));
                        // Levels 0, 1 and 2 pick the 20, 40 and 60 icons. Any other level keeps
                        // hotspot_80.
                        if (signal.intValue() == 0)
                            deviceIcon = "hotspot_20";
                        else if (signal.intValue() == 1)
                            deviceIcon = "hotspot_40";
                        else if (signal.intValue() == 2)
                            deviceIcon = "hotspot_60";
                        // A signal below the configured minimum replaces the bar icon with the red
                        // one. The comparison is in dBm.
                        if (hotspot.level.intValue() < appContext.getSettings().getMinSignalStrength().intValue()) // signal level
                            deviceIcon = "hotspot_20_red";
                        getString(2131034528);
                        if (!hotspot.security.equalsIgnoreCase("open")) {
                            // This suffix comes after the colour choice, so the red and bar icons
                            // both get a secure variant. Any security other than "open" counts as
                            // secure.
                            deviceIcon = deviceIcon + "_secure";
                            String subDetail = getString(2131034529) + " " + hotspot.security;
                        }
                        Double latitude = appContext.getLocation().getLatitude();
                        Double longitude = appContext.getLocation().getLongitude();
                        SpotSettings s = appContext.getSpots().findSpot(hotspot.bssid, hotspot.ssid, latitude, longitude, Long.valueOf(0L));
                        String name = s != null ? s.name : title;
                        // the line item is html
                        String escapedSsid = hotspot.ssid.replace("&", "&amp;").replace("<", "&lt;");
                        TransferItem preapproved = appContext.getSpots().findPreapproval(hotspot.bssid, hotspot.ssid, latitude, longitude);
                        String detail;
                        // The current connection takes precedence over a preapproval. BSSIDs are
                        // compared ignoring case.
                        if (appContext.getConnection().getBssid().equalsIgnoreCase(hotspot.bssid)) {
                            detail = "<font color='#e13c19'>" + getString(2131034535) + "</font>";
                        } else if (preapproved != null && s != null) {
                            String strPreapproval;
                            // Long.MAX_VALUE means the preapproval never expires, so no time is
                            // shown.
                            if (preapproved.expiresAt.longValue() != Long.MAX_VALUE) {
                                // Worked example: 5,430,000 ms gives 5430 s, which is 1 hour with
                                // 1830 s left, then 30 minutes with 30 s left. The leftover
                                // seconds are dropped once minutes is nonzero. 3630 s gives 1 hour
                                // and 0 minutes with 30 s left, so minutes is raised to 1. 45 s
                                // also shows as 1 minute. An expiry in the past gives negative
                                // seconds, so neither time part is appended.
                                Long millis = preapproved.expiresAt - AppContext.now();
                                Long hours = 0L;
                                Long minutes = 0L;
                                Long seconds = millis / 1000L;
                                String prefix = seconds.longValue() <= 900000L && preapproved.transferType.intValue() != 0
                                        ? "<font color='#e13c19'>" + getString(2131034532)
                                        : "<font color='#e13c19'>" + getString(2131034531) + " " + getString(2131034533);
                                if (seconds >= 3600L) {
                                    hours = seconds / 3600L;
                                    seconds = seconds - hours * 3600L;
                                }
                                if (seconds >= 60L) {
                                    minutes = seconds / 60L;
                                    seconds = seconds - minutes * 60L;
                                }
                                if (minutes.longValue() == 0L && seconds > 0L)
                                    minutes = minutes + 1L;
                                strPreapproval = prefix
                                        + (hours.longValue() > 0L ? " " + hours.toString() + " " + getString(2131034667) : "")
                                        + (minutes.longValue() > 0L ? " " + minutes.toString() + " " + getString(2131034664) : "");
                            } else {
                                strPreapproval = "<font color='#e13c19'>" + getString(2131034531);
                            }

                            // transferType 0 adds nothing. Values 1 to 7 and 9 each add one label.
                            // Any other nonzero value adds only the joining text.
                            if (preapproved.transferType.intValue() != 0) {
                                strPreapproval = strPreapproval + " " + getString(2131034534) + " ";
                                if (preapproved.transferType.intValue() == 1) {
                                    strPreapproval = strPreapproval + getString(2131034293);
                                }
                                if (preapproved.transferType.intValue() == 2) {
                                    strPreapproval = strPreapproval + getString(2131034294);
                                }
                                if (preapproved.transferType.intValue() == 3) {
                                    strPreapproval = strPreapproval + getString(2131034295);
                                }
                                if (preapproved.transferType.intValue() == 4) {
                                    strPreapproval = strPreapproval + getString(2131034297);
                                }
                                if (preapproved.transferType.intValue() == 7) {
                                    strPreapproval = strPreapproval + getString(2131034298);
                                }
                                if (preapproved.transferType.intValue() == 5) {
                                    strPreapproval = strPreapproval + getString(2131034299);
                                }
                                if (preapproved.transferType.intValue() == 6) {
                                    strPreapproval = strPreapproval + getString(2131034300);
                                }
                                if (preapproved.transferType.intValue() == 9) {
                                    strPreapproval = strPreapproval + getString(2131034301);
                                }
                            }
                            // This closes the font tag opened by every branch above.
                            detail = strPreapproval + "</font>";
                        } else {
                            detail = "";
                        }
                        String titleHtml = "<span>" + escapedSsid + "</span>";
                        // Only a non-empty detail is wrapped, so an empty detail adds no markup.
                        if (detail.length() > 0)
                            detail = "<span>" + detail + "</span>";
                        // The SSID is recorded only after its item is built, so later entries with
                        // the same SSID are skipped.
                        ssids.add(hotspot.ssid);
                        lineItems.add(buildLineItem(name, titleHtml, detail, "", deviceIcon));
                    }
                }
                // If every SSID was blank, show the same message as for no scan results.
                if (lineItems.size() > 0) {
                    showTitledList(getString(2131034755),
                            lineItems, new HotspotSelectDialogListener2(this, _scanResults));
                } else {
                    showMessage(getString(2131034523));
                }
            } else if (appContext.getWifi().isDeviceRestricted()) {
                showMessage(getString(2131034807));
            } else if (appContext.getWifi().isScanDisabled()) {
                showMessage(getString(2131034525));
            } else {
                showMessage(getString(2131034523));
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * This sets up the connect dialog for one network. It may post reloadTask and may connect
     * immediately.
     */
    private void updateHotspotDialog(Boolean otherNetwork, String selectedBssid, String selectedSsid,
            String selectedSecurity, Integer selectedSignal) {
        TextView titleOtherNetwork = (TextView) getMessageView().findViewById(2131230767);
        TextView bssidText = (TextView) getMessageView().findViewById(2131230768);
        TextView ssidText = (TextView) getMessageView().findViewById(2131230769);
        ImageButton ssidList = (ImageButton) getMessageView().findViewById(2131230770);
        TextView securityText = (TextView) getMessageView().findViewById(2131230771);
        TextView methodLabel = (TextView) getMessageView().findViewById(2131230772);
        TextView methodText = (TextView) getMessageView().findViewById(2131230773);
        ImageButton methodList = (ImageButton) getMessageView().findViewById(2131230774);
        TextView phase2Label = (TextView) getMessageView().findViewById(2131230775);
        TextView phase2Text = (TextView) getMessageView().findViewById(2131230776);
        ImageButton phase2List = (ImageButton) getMessageView().findViewById(2131230777);
        // stored values take precedence over the editable fields
        TextView identityStored = (TextView) getMessageView().findViewById(2131230779);
        TextView identityLabel = (TextView) getMessageView().findViewById(2131230778);
        TextView identityText = (TextView) getMessageView().findViewById(2131230780);
        TextView passwordStored = (TextView) getMessageView().findViewById(2131230782);
        TextView passwordText = (TextView) getMessageView().findViewById(2131230783);
        ToggleButton showPassword = (ToggleButton) getMessageView().findViewById(2131230784);
        CheckBox autoRenew = (CheckBox) getMessageView().findViewById(2131230785);

        // Only "other network" mode lets the user edit the SSID.
        titleOtherNetwork.setVisibility(otherNetwork.booleanValue() ? View.VISIBLE : View.GONE);

        ssidText.setText(selectedSsid);
        ssidText.setEnabled(otherNetwork);
        ssidList.setEnabled(otherNetwork);

        bssidText.setText(selectedBssid);
        securityText.setText(selectedSecurity);

        methodText.setEnabled(true);
        methodText.setFocusable(true);
        methodList.setEnabled(true);

        phase2Text.setEnabled(true);
        phase2Text.setFocusable(true);
        phase2List.setEnabled(true);

        // Every field is reset to empty and editable before the saved spot is applied, so nothing
        // from an earlier call remains.
        identityStored.setText("");
        identityText.setText("");
        identityText.setEnabled(true);
        identityText.setFocusable(true);
        identityText.setHint(2131034516);
        // -1 is opaque white and -8355712 is opaque grey (0xFF808080). Grey marks fields that are
        // disabled.
        identityText.setHintTextColor(-1);

        passwordStored.setText("");
        passwordText.setText("");
        passwordText.setEnabled(true);
        passwordText.setFocusable(true);
        passwordText.setHint(2131034516);
        passwordText.setHintTextColor(-1);
        showPassword.setEnabled(true);
        showPassword.setChecked(false);
        autoRenew.setChecked(false);
        autoRenew.setEnabled(true);
        autoRenew.setTextColor(-1);

        AppContext.log("Security: " + selectedSecurity);

        // Only "EAP", ignoring case, shows the method, phase 2 and identity rows.
        if (selectedSecurity.equalsIgnoreCase("EAP")) {
            methodLabel.setVisibility(View.VISIBLE);
            methodText.setVisibility(View.VISIBLE);
            methodList.setVisibility(View.VISIBLE);
            phase2Label.setVisibility(View.VISIBLE);
            phase2Text.setVisibility(View.VISIBLE);
            phase2List.setVisibility(View.VISIBLE);
            identityLabel.setVisibility(View.VISIBLE);
            identityText.setVisibility(View.VISIBLE);
        } else {
            methodLabel.setVisibility(View.GONE);
            methodText.setVisibility(View.GONE);
            methodList.setVisibility(View.GONE);
            phase2Label.setVisibility(View.GONE);
            phase2Text.setVisibility(View.GONE);
            phase2List.setVisibility(View.GONE);
            identityLabel.setVisibility(View.GONE);
            identityText.setVisibility(View.GONE);
        }

        SpotSettings s = appContext.getSpots().findSpot(selectedBssid, selectedSsid,
                appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude(), Long.valueOf(0L));
        // A network with no saved spot starts with auto renew checked when autoConnect is on.
        if (s == null && autoConnect)
            autoRenew.setChecked(true);

        if (s != null) {
            // we've seen you before
            if (s.type.intValue() != HotspotType.Unavailable && s.type.intValue() != HotspotType.MyWiFi
                    && s.type.intValue() != HotspotType.Subscription) {
                if (selectedSecurity.equalsIgnoreCase("EAP")) {
                    // For EAP, the decrypted password holds the packed settings built in
                    // connectSelectedHotspot.
                    String password = appContext.getSpots().decrypt(s.password);
                    identityStored.setText(appContext.getWifi().getEapIdentity(password));
                    passwordStored.setText(appContext.getWifi().getEapPassword(password));
                    methodText.setText(appContext.getWifi().getEapMethod(password));
                    phase2Text.setText(appContext.getWifi().getEapPhase2(password));
                    methodText.setEnabled(false);
                    methodText.setFocusable(false);
                    methodList.setEnabled(false);
                    phase2Text.setEnabled(false);
                    phase2Text.setFocusable(false);
                    phase2List.setEnabled(false);
                } else {
                    passwordStored.setText(appContext.getSpots().decrypt(s.password));
                }

                Double latitude = appContext.getLocation().getLatitude();
                Double longitude = appContext.getLocation().getLongitude();
                String help = getString(2131034517);
                // Help text priority: connected first, then preapproved, then the default.
                if (appContext.getConnection().getBssid().equalsIgnoreCase(selectedBssid)) {
                    help = getString(2131034519);
                } else if (appContext.getSpots().isPreapproved(selectedBssid, selectedSsid, latitude, longitude)) {
                    help = getString(2131034518);
                }
                identityText.setHint(help);
                identityText.setHintTextColor(-8355712);
                identityText.setEnabled(false);
                identityText.setFocusable(false);

                // disable the password
                passwordText.setHint(help);
                passwordText.setHintTextColor(-8355712);
                passwordText.setEnabled(false);
                passwordText.setFocusable(false);
                showPassword.setEnabled(false);
                autoRenew.setEnabled(false);
                autoRenew.setTextColor(-8355712);
            } else {
                // For Unavailable, MyWiFi and Subscription spots, the saved credentials are put
                // into the editable fields and auto renew is checked, so a reconnect saves them
                // again.
                if (selectedSecurity.equalsIgnoreCase("EAP")) {
                    String password = appContext.getSpots().decrypt(s.password);
                    identityText.setText(appContext.getWifi().getEapIdentity(password));
                    passwordText.setText(appContext.getWifi().getEapPassword(password));
                    methodText.setText(appContext.getWifi().getEapMethod(password));
                    phase2Text.setText(appContext.getWifi().getEapPhase2(password));
                } else {
                    passwordText.setText(appContext.getSpots().decrypt(s.password));
                }
                autoRenew.setChecked(true);

                if (s.type.intValue() == HotspotType.Subscription) {
                    if (selectedSecurity.equalsIgnoreCase("EAP")) {
                        methodText.setEnabled(false);
                        methodText.setFocusable(false);
                        methodList.setEnabled(false);
                        phase2Text.setEnabled(false);
                        phase2Text.setFocusable(false);
                        phase2List.setEnabled(false);
                    } else {
                        // Subscription without EAP: the password moves to the stored view, so it
                        // is still used while the field stays empty and locked.
                        passwordStored.setText(passwordText.getText());
                        passwordText.setText("");
                        passwordText.setHint(getString(2131034738));
                        passwordText.setHintTextColor(-8355712);
                        passwordText.setEnabled(false);
                        passwordText.setFocusable(false);
                        showPassword.setEnabled(false);
                    }
                }
            }
        } else if (selectedSecurity.equalsIgnoreCase("Open")) {
            // open network: no password
            passwordText.setHint(2131034520);
            passwordText.setHintTextColor(-8355712);
            passwordText.setEnabled(false);
            passwordText.setFocusable(false);
            showPassword.setEnabled(false);
        }

        // A weak signal posts reloadTask at once. removeCallbacks first keeps at most one pending.
        if (selectedSignal.intValue() < appContext.getSettings().getMinSignalStrength().intValue()) {
            AppContext.log("Signal strength " + selectedSignal.toString() + "dBm" +
                    " (connect at " + appContext.getSettings().getMinSignalStrength() + "dBm)");
            handler.removeCallbacks(reloadTask);
            handler.postDelayed(reloadTask, 0L);
        }

        // This runs only after every field above has been filled in, because
        // connectSelectedHotspot reads its values back from these same views. A Consumer spot
        // connects straight away if the device is on the group's BSSID. It also connects if any of
        // three preapproval checks passes: the group's BSSID and SSID, the spot's own values when
        // it has no group, or the selected network at the current location.
        if (s != null) {
            SpotGroup hotspot = appContext.getSpots().findGroupForSpot(s);
            if (s.type.intValue() == HotspotType.Consumer) {
                if (hotspot != null && appContext.getConnection().getBssid()
                        .equalsIgnoreCase(hotspot.bssid)) {
                    connectSelectedHotspot();
                } else if ((hotspot != null && appContext.getSpots().isPreapproved(
                        hotspot.bssid,
                        (hotspot != null) ? hotspot.ssid : s.ssid, s.latitude,
                        s.longitude))
                        || (hotspot == null && appContext.getSpots().isPreapproved(s.bssid,
                                (hotspot != null) ? hotspot.ssid : s.ssid,
                                s.latitude, s.longitude))
                        || (appContext.getSpots().isPreapproved(selectedBssid,
                                selectedSsid,
                                appContext.getLocation().getLatitude(),
                                appContext.getLocation().getLongitude()))) {
                    connectSelectedHotspot();
                }
            }
        }
    }

    public void btnConnectHotspotMethod(View v) {
        try {
            ArrayList gridItems = new ArrayList();
            gridItems.add(getString(2131034727));
            gridItems.add(getString(2131034729));
            showTitledList(getString(2131034726),
                    gridItems, new FirstValueDialogListener(this, gridItems));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnConnectHotspotPhase2(View v) {
        try {
            ArrayList gridItems = new ArrayList();
            gridItems.add(getString(2131034733));
            gridItems.add(getString(2131034734));
            gridItems.add(getString(2131034735));
            gridItems.add(getString(2131034736));
            showTitledList(getString(2131034732),
                    gridItems, new SecondValueDialogListener(this, gridItems));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnConnectHotspotOk(View v) {
        try {
            TextView bssidText = (TextView) getMessageView().findViewById(2131230768);
            TextView ssidText = (TextView) getMessageView().findViewById(2131230769);
            TextView securityText = (TextView) getMessageView().findViewById(2131230771);
            TextView methodText = (TextView) getMessageView().findViewById(2131230773);
            TextView phase2Text = (TextView) getMessageView().findViewById(2131230776);
            TextView identityStored = (TextView) getMessageView().findViewById(2131230779);
            TextView identityText = (TextView) getMessageView().findViewById(2131230780);
            TextView passwordStored = (TextView) getMessageView().findViewById(2131230782);
            TextView passwordText = (TextView) getMessageView().findViewById(2131230783);
            CheckBox autoRenew = (CheckBox) getMessageView().findViewById(2131230785);

            bssid = bssidText.getText().toString();
            lastDetail = ssidText.getText().toString();

            deviceId = securityText.getText().toString();
            deviceModel = methodText.getText().toString();
            eapPhase2 = phase2Text.getText().toString();
            // A stored value wins over a typed one. A disabled typed field gives "". Here deviceId
            // receives the security type and carrier receives the identity.
            carrier = (identityStored.getText().toString().length() > 0) ? identityStored.getText().toString() :
                    (identityText.isEnabled()) ? identityText.getText().toString() : "";
            eapPassword = (passwordStored.getText().toString().length() > 0) ? passwordStored.getText().toString() :
                    (passwordText.isEnabled()) ? passwordText.getText().toString() : "";

            currentSpot = appContext.getSpots().findSpot(bssid, lastDetail,
                    appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude(), Long.valueOf(0L));
            currentHotspot = appContext.getSpots().findGroupForSpot(currentSpot);

            String passwordHint = passwordText.getHint().toString();
            // The checks run in order: empty SSID, then EAP without an identity, then a password
            // of 1 to 7 characters. The length check applies only when the method row is hidden,
            // which means non-EAP. An empty password passes it.
            if (lastDetail.length() == 0) {
                Toast.makeText(this, getString(2131034526), Toast.LENGTH_SHORT).show();
            } else if (carrier.length() == 0 && deviceId.equalsIgnoreCase("EAP")) {
                Toast.makeText(this, getString(2131034678), Toast.LENGTH_SHORT).show();
            } else if (eapPassword.length() > 0 && eapPassword.length() < 8 &&
                    methodText.getVisibility() != View.VISIBLE) {
                Toast.makeText(this, getString(2131034527), Toast.LENGTH_SHORT).show();
            } else if (currentSpot != null && currentSpot.type.intValue() != HotspotType.Unavailable
                    && currentSpot.type.intValue() != HotspotType.MyWiFi || eapPassword.length() != 0
                    || passwordHint.equals(getString(2131034520))) {
                showLoadingDialog();
                // The 10 s watchdog is posted together with the connect task.
                handler.postDelayed(connectWatchdog, 10000L);
                handler.postDelayed(connectTask, 0L);
            } else {
                showMessage(getString(2131034560), getString(2131034561),
                        new RescanClickListener(this), new FocusInputClickListener(this));
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * This reads the dialog fields again instead of relying on btnConnectHotspotOk, because
     * updateHotspotDialog also calls it directly.
     */
    final void connectSelectedHotspot() {
        TextView bssidText = (TextView) getMessageView().findViewById(2131230768);
        TextView ssidText = (TextView) getMessageView().findViewById(2131230769);
        TextView securityText = (TextView) getMessageView().findViewById(2131230771);
        TextView methodText = (TextView) getMessageView().findViewById(2131230773);
        TextView phase2Text = (TextView) getMessageView().findViewById(2131230776);
        TextView identityStored = (TextView) getMessageView().findViewById(2131230779);
        TextView identityText = (TextView) getMessageView().findViewById(2131230780);
        TextView passwordStored = (TextView) getMessageView().findViewById(2131230782);
        TextView passwordText = (TextView) getMessageView().findViewById(2131230783);
        CheckBox autoRenew = (CheckBox) getMessageView().findViewById(2131230785);

        bssid = bssidText.getText().toString();
        lastDetail = ssidText.getText().toString();

        deviceId = securityText.getText().toString();
        deviceModel = methodText.getText().toString();
        eapPhase2 = phase2Text.getText().toString();
        // The first phase-2 choice offered by btnConnectHotspotPhase2 is treated as "no phase 2"
        // and sent as an empty string.
        if (eapPhase2.equals(getString(2131034733)))
            eapPhase2 = "";
        carrier = (identityStored.getText().toString().length() > 0) ? identityStored.getText().toString() :
                (identityText.isEnabled()) ? identityText.getText().toString() : "";
        eapPassword = (passwordStored.getText().toString().length() > 0) ? passwordStored.getText().toString() :
                (passwordText.isEnabled()) ? passwordText.getText().toString() : "";

        currentSpot = appContext.getSpots().findSpot(bssid, lastDetail,
                appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude(), Long.valueOf(0L));
        currentHotspot = appContext.getSpots().findGroupForSpot(currentSpot);

        // For EAP, identity, password, method and phase 2 are packed into the single password
        // string that gets saved. updateHotspotDialog reads them back with the getEap* calls, so
        // both sides must use the same format.
        if (deviceId.equalsIgnoreCase("EAP")) {
            // pack the EAP settings into the password
            eapPassword = appContext.getWifi().packEapSettings(carrier,
                    eapPassword, deviceModel, eapPhase2, "");
        }

        if (autoRenew.isChecked()) {
            if (currentSpot == null) {
                String name = lastDetail;
                // Capitalise only the first character, so "cafe" becomes "Cafe". An empty SSID
                // stays empty.
                if (name.length() == 1) {
                    name = name.toUpperCase();
                } else if (name.length() > 1) {
                    name = name.substring(0, 1).toUpperCase() + name.substring(1);
                }
                // A new network is saved as MyWiFi at the current location with expiresAt set to
                // Long.MAX_VALUE.
                appContext.getSpotEditor().saveSpot(Integer.valueOf(HotspotType.MyWiFi), name, "", "", Boolean.valueOf(false),
                        bssid,
                        lastDetail,
                        eapPassword,
                        "",
                        appContext.getLocation().getLatitude(),
                        appContext.getLocation().getLongitude(),
                        appContext.getLocation().getAccuracy(), 0L, 0L, 0L, 0L, 0L, 0.0f, "", 0L, 0.0f, "",
                        Long.MAX_VALUE, 0L, 0L, Boolean.valueOf(true));
                showMessage(getString(2131034544), getString(2131034545), "ConnectAddHotspot");
            } else if (currentSpot.type.intValue() == HotspotType.Unavailable
                    || currentSpot.type.intValue() == HotspotType.MyWiFi
                    || currentSpot.type.intValue() == HotspotType.Subscription) {
                // This re-saves the existing spot with the new password and carries every other
                // field over. Consumer spots are never re-saved here. The preapproval uses the
                // group's BSSID and SSID when there is a group.
                appContext.getSpotEditor().saveSpot(currentSpot.type, currentSpot.name, currentSpot.description,
                        currentSpot.address, currentSpot.favorite, currentSpot.bssid, currentSpot.ssid, eapPassword,
                        appContext.getSpots().decrypt(currentSpot.credentials), currentSpot.latitude, currentSpot.longitude,
                        currentSpot.accuracy, 0L, currentSpot.createdAt, currentSpot.updatedAt, currentSpot.lastConnectedAt,
                        currentSpot.connectCount, currentSpot.rating, currentSpot.ratingComment, currentSpot.ratingCount,
                        currentSpot.speed, currentSpot.speedComment, currentSpot.expiresAt, currentSpot.bytesIn,
                        currentSpot.bytesOut, Boolean.valueOf(true));
                if (currentHotspot != null)
                    appContext.getSpots().updatePreapproval(currentHotspot.bssid,
                            (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid, currentSpot.latitude, currentSpot.longitude);
                else
                    appContext.getSpots().updatePreapproval(currentSpot.bssid,
                            (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid, currentSpot.latitude, currentSpot.longitude);
            }
        }

        // Consumer spots stop at a choice dialog here. Every other case closes the dialog and
        // starts connecting.
        if (currentSpot != null && currentSpot.type.intValue() == HotspotType.Consumer) {
            View statusView = findViewById(2131230865);
            if (statusView != null && statusView.getVisibility() == View.VISIBLE) {
                updateStatusView();
            }

            if (currentHotspot != null && appContext.getConnection().getBssid().equalsIgnoreCase(currentHotspot.bssid)) {
                showMessage2(getString(2131034538),
                        getString(2131034541),
                        new ConnectClickListener2(this));
            } else if ((currentHotspot != null && appContext.getSpots().isPreapproved(
                    currentHotspot.bssid,
                    (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid, currentSpot.latitude,
                    currentSpot.longitude)) || (currentHotspot == null && appContext.getSpots().isPreapproved(
                            currentSpot.bssid,
                            (currentHotspot != null) ? currentHotspot.ssid : currentSpot.ssid,
                            currentSpot.latitude, currentSpot.longitude))
                    || (appContext.getSpots().isPreapproved(bssid, lastDetail,
                            appContext.getLocation().getLatitude(), appContext.getLocation().getLongitude()))) {
                showMessage2(getString(2131034539),
                        getString(2131034541),
                        new ConnectWithPreapprovalClickListener(this));
            } else {
                showMessage2(getString(2131034540),
                        getString(2131034541),
                        new ReconnectClickListener(this));
            }
            // No connection is started in this branch, so the loading dialog is hidden here.
            hideLoadingDialog();
        } else {
            dismissDialog();

            resetState();

            handler.removeCallbacks(expireTask);

            // If Wi-Fi has to be switched on, expireTask waits 1 s. Otherwise it is posted to run
            // at once. The removeCallbacks call above keeps only one expireTask pending.
            if (!appContext.getWifi().isWifiEnabled() && !appContext.getWifi().isDeviceRestricted()) {
                appContext.getWifi().enableWifi();
                handler.postDelayed(expireTask, 1000L);
            } else {
                handler.postDelayed(expireTask, 0L);
            }
        }
    }

    // handlers (home)

    public void btnHomeScanQrCode(View v) {
        showMessage2(getString(2131034723),
                getString(2131034724),
                new NetworksScanShareClickListener(this));
    }

    public void btnHomeShare(View v) {
        try {
            AppContext.log(">>> HOME SHARE");
            if (getCurrentHotspot() == null) {
                showMessage(getString(2131034784));
            } else {
                findViewById(2131230924).setVisibility(View.INVISIBLE);
                showExpirationRow(getCurrentHotspot(), getSelectedNetwork());
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnHomeMap(View v) {
        try {
            AppContext.log(">>> HOME MAP");
            findViewById(2131230924).setVisibility(View.INVISIBLE);
            SpotGroup g = getSelectedNetwork(); // selected/current
            if (g != null) {
                LocationState point = new LocationState(this);
                SpotSettings s = appContext.getSpots().findSpotForGroup(g);
                if (s != null) {
                    // The spot's id is used as the label. When no spot supplied one, "*" and the
                    // group id are used with the group's coordinates.
                    point.label = s.id.toString();
                    point.latitude = s.latitude;
                    point.longitude = s.longitude;
                }
                if (point.label.length() == 0) {
                    point.label = "*" + g.id.toString();
                    point.latitude = g.latitude;
                    point.longitude = g.longitude;
                }
                centerOnHotspot(point);
            } else {
                showMap();
                handler.postDelayed(loadTask, 0L);
            }
        } catch (ConcurrentModificationException cme) {
            // ignored
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnHomeEdit(View v) {
        try {
            AppContext.log(">>> HOME EDIT");
            if (getCurrentHotspot() == null) {
                // With no current hotspot and the add view showing, Edit behaves like Add.
                if (findViewById(2131230919).getVisibility() == View.VISIBLE) {
                    btnHomeAdd(v);
                } else {
                    showMessage(getString(2131034569));
                }
            } else {
                findViewById(2131230924).setVisibility(View.INVISIBLE);
                showHotspotEditor(getCurrentHotspot(), getSelectedNetwork());
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnHomeAdd(View v) {
        try {
            AppContext.log(">>> HOME ADD");
            findViewById(2131230924).setVisibility(View.INVISIBLE);
            showMessage(getString(2131034255), getString(2131034256), new ScanActionClickListener(this), "HomeAddHotspot");
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }
}
