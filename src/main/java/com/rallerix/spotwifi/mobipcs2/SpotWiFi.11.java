package com.rallerix.spotwifi.mobipcs2;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MyLocationOverlay;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Main map screen. Dialog button handlers read their fields through getMessageView(), so each
 * handler expects the matching dialog layout to be the one currently shown.
 */
public class SpotWiFi extends MapActivity {

    /**
     * Static, so every instance of this activity shares one AppContext.
     */
    static AppContext core = null;

    Activity activity = this;
    Context context = this;


    private Intent pendingIntent = null;

    Handler handler = new Handler();
    private Boolean busy = false;
    Boolean isBusy = false;

    private Long shortDelayMs = Long.valueOf(600);
    private Long shortDelay = Long.valueOf(200);
    private Long hideDurationMs = Long.valueOf(200);
    View currentView = null;

    ClusterOverlay navigator = null;
    private MyLocationOverlay locationOverlay = null;

    Dialog dialog2 = null;

    private View.OnClickListener clickListener = null;
    private ArrayList actionList = new ArrayList();
    Boolean fetching = false;
    private Long fetchStartTime = 0L;
    private Long refreshIntervalMs = 45000L;
    private String networkName = "";
    private String bssidFilter = "";
    private CharSequence detailText = "";
    private String footerText = "";
    private String accountName = "";
    ArrayList scanResults = null;
    private Long scanIntervalMs = Long.valueOf(20000);
    Integer selectedIndex = 0;
    private Long retryDelay = Long.valueOf(5000);

    SpotSettings currentNetwork = null;
    private SpotGroup activeShare = null;
    private Long lastUpdateTime = 0L;

    Boolean allowSidebarAnim = true;
    private Double highSignalThreshold = 5.0;
    String forgotEmail = "";

    String currentTitle = "";

    /**
     * Static, so the cache is shared by every instance of this activity.
     */
    static private HashMap hotspotCache = null;

    Runnable refreshTask3 = new ShowMessageRunnable(this);

    public Runnable refreshTask = new CheckMapInternetRunnable(this);

    /**
     * Despite its name, this runs an UpdateHotspotsRunnable; saveHotspot posts it after a save.
     */
    public Runnable stopTask = new UpdateHotspotsRunnable(this);


    /**
     * Checks the edit dialog in a fixed order. The first failing rule shows a toast or prompt and
     * nothing is saved. Any exception is logged and the dialog stays open.
     */
    public void btnEditHotspotOk(View v) {
        try {
            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotName);
            TextView txtCapabilities = (TextView) getMessageView().findViewById(R.id.txtEditHotspotCapabilities);
            TextView txtSecurityKey = (TextView) getMessageView().findViewById(R.id.txtEditHotspotSecurityKey);
            TextView txtUsername = (TextView) getMessageView().findViewById(R.id.txtEditHotspotUsername);
            TextView txtAccountName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAccountName);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotPassword);
            TextView txtAltPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAltPassword);

            String name = txtName.getText().toString();
            // The username falls back to the account name field, and the password to the alternate
            // password field, when the first field is empty.
            String username = txtUsername.getText().toString().length() > 0 ? txtUsername.getText().toString() : txtAccountName.getText().toString();
            String password = txtPassword.getText().toString().length() > 0 ? txtPassword.getText().toString() : txtAltPassword.getText().toString();

            if (name.length() == 0) {
                Toast.makeText(this, getString(R.string.edit_error_invalid_name), Toast.LENGTH_SHORT).show();
            } else if (password.length() > 0 && password.length() < 8  && txtCapabilities.getVisibility() != View.VISIBLE) {
                Toast.makeText(this, getString(R.string.register_password_length), Toast.LENGTH_SHORT).show();
            } else if (txtAccountName.getVisibility() == View.VISIBLE && username.length() == 0) {
                Toast.makeText(this, getString(R.string.edit_address_required), Toast.LENGTH_SHORT).show();
            } else if ((currentNetwork.type == HotspotType.USER_ADDED || currentNetwork.type == HotspotType.USER_SHARED) && password.length() == 0) {
                showMessage(getString(R.string.edit_paid_password_title), getString(R.string.edit_paid_password_message), new SimpleActionClickListener(this), new FocusFieldClickListener(this));
            } else {
                saveHotspot();
            }

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * Writes the edit dialog back to storage, updates sharing and redraws the map. Requires
     * currentNetwork to be set and the edit dialog to be showing.
     */
    public void saveHotspot() {
        TextView lblTitle = (TextView) getMessageView().findViewById(R.id.lblEditHotspotTitle);
        TextView lblAction = (TextView) getMessageView().findViewById(R.id.lblEditHotspotAction);
        TextView txtName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotName);
        TextView txtCapabilities = (TextView) getMessageView().findViewById(R.id.txtEditHotspotCapabilities);
        TextView txtSecurityKey = (TextView) getMessageView().findViewById(R.id.txtEditHotspotSecurityKey);
        TextView txtUsername = (TextView) getMessageView().findViewById(R.id.txtEditHotspotUsername);
        TextView txtAccountName = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAccountName);
        TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotPassword);
        TextView txtAltPassword = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAltPassword);
        TextView txtAddress = (TextView) getMessageView().findViewById(R.id.txtEditHotspotAddress);
        CheckBox cbxShareHotspot = (CheckBox) getMessageView().findViewById(R.id.cbxEditHotspotShare);

        String title = lblTitle.getText().toString();
        ArrayList actions = new ArrayList();
        // Each ';'-separated segment of the action label becomes one action. "a;b" gives two
        // entries, and an empty label gives one empty entry.
        String[] segments = lblAction.getText().toString().split(";");

        for (String segment : segments) {
            actions.add(segment);
        }

        String name = txtName.getText().toString();
        String capabilities = txtCapabilities.getText().toString();
        String securityKey = txtSecurityKey.getText().toString();

        // Choosing the "auto" button text means no explicit key, which is stored as an empty
        // string.
        if (securityKey.equals(getString(R.string.edit_button_auto))) {
            securityKey = "";
        }

        String username = txtUsername.getText().toString().length() > 0 ? txtUsername.getText().toString() : txtAccountName.getText().toString();
        String password = txtPassword.getText().toString().length() > 0 ? txtPassword.getText().toString() : txtAltPassword.getText().toString();

        // When an account name is asked for, the login details are stored as one combined credential
        if (txtAccountName.getVisibility() == View.VISIBLE) {
            // The combined credential replaces the plain password in everything saved below.
            password = core.getConnector().buildCredentials(username, password, capabilities, securityKey, "");
        }

        String address = txtAddress.getText().toString();

        // Stays the network's own id unless a user hotspot is saved below. It is later used to
        // focus the map pin.
        Long originalId = currentNetwork.id;

        // Only user hotspots have an editable address that can move their pin.
        if (currentNetwork.type == HotspotType.USER_ADDED || currentNetwork.type == HotspotType.USER_SHARED || currentNetwork.type == HotspotType.USER_IMPORTED) {
            if (!address.equals(currentNetwork.address)) {
                AppContext.logDebug("Check if address has a location");

                try {
                    ArrayList results = core.getGeocoder().findLocations(address, false, currentNetwork.latitude, currentNetwork.longitude);

                    if (results.size() > 0) {
                        AppContext.logDebug("Address has a location: " + Double.toString(((SearchResult) results.get(0)).latitude) + ", " + Double.toString(((SearchResult) results.get(0)).longitude));

                        // The MAX_VALUE start means a network with no coordinates (0,0) always
                        // takes the geocoded position.
                        Long distance = Long.MAX_VALUE;

                        if (currentNetwork.latitude != 0.0 || currentNetwork.longitude != 0.0) {
                            core.getGeocoder();

                            distance = GeoUtils.distanceMeters(currentNetwork.latitude, currentNetwork.longitude, ((SearchResult) results.get(0)).latitude, ((SearchResult) results.get(0)).longitude);

                            AppContext.logDebug("Distance of user-added hotspot to address: " + distance.toString() + "m");
                        }

                        // The pin only moves when the address resolves more than 100 m away. A
                        // result 40 m off keeps the current position.
                        if (distance > 100) {
                            currentNetwork.latitude = ((SearchResult) results.get(0)).latitude;
                            currentNetwork.longitude = ((SearchResult) results.get(0)).longitude;

                            AppContext.logDebug("Move map pin for user-added hotspot to address");

                            if (activeShare != null) {
                                // The shared entry is moved too, so it keeps matching the
                                // hotspot's new position.
                                core.getHotspotManager().moveHotspot(activeShare.network, activeShare.domain, currentNetwork.latitude, currentNetwork.longitude, 100L);
                            }
                        }
                    }
                } catch (Exception ex) {

                }
            }

            // Returns the id under which the user hotspot was stored, which replaces originalId.
            originalId = core.getSettings().saveUserHotspot(currentNetwork.type, title, address, currentNetwork.venueName, currentNetwork.venueCategory, actions, name, password, core.getHotspotManager().resolveSourceType(currentNetwork.sourceType), currentNetwork.latitude, currentNetwork.longitude, 100L, 0L, currentNetwork.accessFee, currentNetwork.phone, currentNetwork.website, currentNetwork.openHours, currentNetwork.city, currentNetwork.region, currentNetwork.postalCode, currentNetwork.country, currentNetwork.rating, currentNetwork.reviewCount, currentNetwork.addedBy, currentNetwork.captureTime, true);
        }

        if (cbxShareHotspot.isChecked()) {
            // When a share is active, its domain and position are used instead of the network's
            // own.
            if (activeShare != null) {
                core.getSettings().addSharedHotspot(currentNetwork.networks, activeShare.domain, activeShare.latitude, activeShare.longitude, Long.MAX_VALUE, false, 0);
            } else {
                core.getSettings().addSharedHotspot(currentNetwork.networks, currentNetwork.domain, currentNetwork.latitude, currentNetwork.longitude, Long.MAX_VALUE, false, 0);
            }

            // Syncing only happens while connected to a network the manager already knows.
            if (core.getConnector().isConnected() && core.getHotspotManager().isHotspotKnown(core.getSettings().getCurrentNetwork(), core.getSettings().getCurrentDomain(), 0.0, 0.0)) {
                core.getSettings().syncHotspots();
            }
        } else {
            if (activeShare != null) {
                core.getHotspotManager().removeSharedHotspot(currentNetwork.networks, activeShare != null ? activeShare.domain : currentNetwork.domain, currentNetwork.latitude, currentNetwork.longitude);
            } else {
                core.getHotspotManager().removeSharedHotspot(currentNetwork.networks, activeShare != null ? activeShare.domain : currentNetwork.domain, currentNetwork.latitude, currentNetwork.longitude);
            }
        }

        dismissDialog();

        if (!core.getConnector().isConnected() && !core.getSettings().isScanDisabled()) {
            startScan();
        }

        // A zero delay runs the update on the next pass of the main loop rather than inside this
        // call.
        handler.postDelayed(stopTask, 0L);
        refreshHotspots2();
        
        refreshHotspots3();

        if (navigator != null) {
            navigator.clearItems();
            // Pins are looked up by their id rendered as text.
            navigator.setFocusByTitle(originalId.toString(), false);
        }

        resetState();
    }

    /**
     * Offers connection durations for a hotspot. The share's domain takes precedence over the
     * network's when picking the id passed on. A null network shows a connection-failed message
     * instead.
     */
    public void showHotspotOptions(SpotSettings net, SpotGroup share) {
        if (net != null) {
            String masterId = "";

            if (share != null) {
                masterId = share.domain;
            } else if (net != null) {
                masterId = net.domain;
            }

            ArrayList durationValues = new ArrayList();
            // The listener receives these three choices in this order: 1 hour, 1 day, until
            // cancelled.
            durationValues.add(getString(R.string.connect_options_1_hour));
            durationValues.add(getString(R.string.connect_options_1_day));
            durationValues.add(getString(R.string.connect_options_until_cancelled));

            String notes = "";
            ArrayList devices = core.getHotspotManager().getDevices(masterId);

            for (Object deviceObj : devices) {
                DeviceRecord record = (DeviceRecord) deviceObj;

                // One exclusive device is enough to show the note, so the loop stops at the first.
                if (record.exclusive) {
                    notes = getString(R.string.signin_notes_exclusive);
                    break;
                }
            }

            showDropdown(getString(R.string.connect_options_title), getString(R.string.connect_options_description), getString(R.string.connect_options_label), notes, getString(R.string.connect_options_remember_label), durationValues, new ConnectWithDurationClickListener(this, masterId, share, net));
        } else {
            showMessage2(getString(R.string.connect_options_connection_failed_title), getString(R.string.connect_options_connection_failed_description), new ConnectionOptionClickListener(this));
        }
    }

    /**
     * Reloads hotspots into the map. With sourceOnly, the shared entries of every user hotspot are
     * removed first. With detailsOnly, details are refreshed after the main refresh.
     */
    public void refreshHotspots(Boolean sourceOnly, Boolean detailsOnly) {
        if (navigator != null) {
            navigator.clearItems();
        }

        if (sourceOnly) {
            for (SpotSettings current : (Collection<SpotSettings>) core.getHotspotManager().getHotspots().values()) {
                if (current.type == HotspotType.USER_ADDED || current.type == HotspotType.USER_SHARED || current.type == HotspotType.USER_IMPORTED) {
                    // Coordinates of 0,0 are passed here rather than each hotspot's own position.
                    core.getHotspotManager().removeSharedHotspot(current.networks, current.domain, Double.valueOf(0.0), Double.valueOf(0.0));
                }
            }
        }

        core.getHotspotManager().refresh(sourceOnly, detailsOnly);

        if (detailsOnly) {
            core.getHotspotManager().refreshDetails();
        }
    }

    public void clearAllData() {
        core.getHistory().clear();
        core.getHotspotManager().clearHotspots();
        core.getHotspotManager().clearDevices();
    }

    /**
     * Opens the feedback form when either a network or a share is given. Both are stored for the
     * send handler, even when both are null and nothing is shown.
     */
    public void showFeedbackForm(SpotSettings net, SpotGroup share) {
        currentNetwork = net;
        activeShare = share;

        if (currentNetwork != null || activeShare != null) {
            View body = inflateView(R.layout.dialog_send_hotspot_feedback);

            TextView txtName = (TextView) body.findViewById(R.id.txtSendHotspotFeedbackName);
            txtName.setText(getUserName());

            TextView txtEmail = (TextView) body.findViewById(R.id.txtSendHotspotFeedbackEmail);
            txtEmail.setText(getAccountEmail());

            bindTextWatcher((EditText) body.findViewById(R.id.txtSendHotspotFeedbackEmail));

            TextView txtSubject = (TextView) body.findViewById(R.id.txtSendHotspotFeedbackSubject);
            txtSubject.setOnClickListener(new SendFeedbackSubjectClickListener(this));

            showDialog(getString(R.string.send_feedback_title), body);
        }
    }

    /**
     * Each ';'-separated entry of the subject resource has the form "title:value", and only the
     * part after the first colon is listed. An entry without a colon throws; the error is logged
     * and no list appears.
     */
    public void btnSendHotspotFeedbackSubject(View v) {
        try {
            ArrayList subjects = new ArrayList();
            String[] pairs = getString(R.string.send_feedback_subject_titles_and_values).split(";");

            for (String pair : pairs) {
                subjects.add(pair.split(":")[1]);
            }

            showTitledList(getString(R.string.newtwork_history_titlebar_title), subjects, new SplitPairDialogListener(this, pairs));
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    public void btnSendHotspotFeedbackCancel(View v) {
        try {
            dismissDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Validation runs in order: name, email presence, email format, subject, then comments. The
     * first failure shows a toast and keeps the dialog open.
     */
    public void btnSendHotspotFeedbackSend(View v) {
        try {
            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackName);
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackEmail);
            TextView txtType = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackType);
            TextView txtSubject = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackSubject);
            TextView txtComments = (TextView) getMessageView().findViewById(R.id.txtSendHotspotFeedbackComments);
            String name = txtName.getText().toString().trim();
            String email = txtEmail.getText().toString().trim();
            String reasonId = txtType.getText().toString().trim();
            String subject = txtSubject.getText().toString().trim();
            String comments = txtComments.getText().toString().trim();
            String[] pairs = getString(R.string.send_feedback_subject_titles_and_values).split(";");

            if (name.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_name_required), Toast.LENGTH_SHORT).show();
            } else if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_email_required), Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.feedback_verify_email), Toast.LENGTH_SHORT).show();
            } else if (subject.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_subject_required), Toast.LENGTH_SHORT).show();
            } else if (subject.equals(pairs[pairs.length - 1]) && comments.length() == 0) {
                Toast.makeText(this, getString(R.string.feedback_comments_required), Toast.LENGTH_SHORT).show();
            } else {
                dismissDialog();

                // The network name is the first of the network's names, else the share's network,
                // else empty.
                String network = currentNetwork != null && currentNetwork.networks.size() > 0 ? (String) currentNetwork.networks.get(0) : activeShare != null ? activeShare.network : "";
                String domain = currentNetwork != null ? currentNetwork.domain : activeShare.domain;
                Double lat = currentNetwork != null ? currentNetwork.latitude : activeShare.latitude;
                Double lon = currentNetwork != null ? currentNetwork.longitude : activeShare.longitude;
                // Without a network there is no capture time, so 0 is sent.
                Long captureTime = currentNetwork != null ? currentNetwork.captureTime.longValue() : 0L;

                // The type field must hold integer text. Otherwise parseInt throws after the
                // dialog is already dismissed, and the error is only logged. The message body is
                // sent as "<name> (<email>) - <comments>".
                core.getHotspotManager().sendFeedback(network, domain, lat, lon, captureTime, name, email, Integer.parseInt(reasonId), subject, name + " (" + email + ") - " + comments);
                showMessage2(getString(R.string.send_feedback_sent_title), getString(R.string.send_feedback_success_message), new SendMessageClickListener(this, subject, comments));
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Shows the loading dialog before starting the task; the task is expected to close it.
     */
    public void sendLog(String contents) {
        AppContext.logDebug("Send log");
        showLoadingDialog();

        SendLogTask task = new SendLogTask(this, contents);
        task.execute();
    }


    public String getUserName() {
        return core.getSettings().getStoredName();
    }

    /**
     * The stored email wins. Otherwise the first Google account with a non-empty name is used. If
     * reading accounts throws, the stored email is returned.
     */
    public String getAccountEmail() {
        String email = core.getSettings().getStoredEmail();

        try {
            if (email.length() == 0) {
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("com.google");

                for (Account a : accounts) {
                    if (a.name.length() == 0) {
                        continue;
                    }

                    return a.name;
                }
            }
        } catch (Exception ex) {

        }

        return email;
    }

    // Returns the first Google account whose name starts with the given prefix, or an empty string
    public String findGoogleAccount(String hint) {
        String email = "";

        try {
            if (email.length() == 0) {
                AccountManager accountManager = AccountManager.get(this);
                Account[] accounts = accountManager.getAccountsByType("com.google");

                for (Account a : accounts) {
                    // An empty hint matches every non-empty account name.
                    if (a.name.length() == 0 || !a.name.startsWith(hint))
                    {
                        continue;
                    }

                    return a.name;
                }
            }
        } catch (Exception ex) {

        }

        return email;
    }
    

    /**
     * currentTitle keeps the field's text as it was when the watcher was attached.
     */
    public void bindTextWatcher(EditText field) {
        currentTitle = field.getText().toString();
        field.addTextChangedListener(new FormattingTextWatcher(this, field));
    }

    /**
     * An empty account token means signed out. Register and login are then shown, while logout and
     * change password, with their dividers, are hidden; signed in shows the opposite set.
     */
    public void showAccountView() {
        loadView(R.id.dryAccount, R.layout.account);
        showChildView(findViewById(R.id.dryAccount), currentView);
        
        TextView lblAccountTitle = (TextView) findViewById(R.id.lblAccountTitle);
        TextView lblAccountName = (TextView) findViewById(R.id.lblAccountName);

        if (core.getSettings().getAccountToken().length() == 0) {
            lblAccountTitle.setText(R.string.account_information_title);
            lblAccountName.setVisibility(View.GONE);
            findViewById(R.id.btnAccountRegister).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountLogout).setVisibility(View.GONE);
            findViewById(R.id.dividerAccountLogout).setVisibility(View.GONE);
            findViewById(R.id.btnAccountChangePassword).setVisibility(View.GONE);
            findViewById(R.id.dividerAccountChangePassword).setVisibility(View.GONE);
        } else {
            lblAccountTitle.setText(R.string.myaccount_understanding);
            lblAccountName.setText(core.getSettings().getAccountName());
            lblAccountName.setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountRegister).setVisibility(View.GONE);
            findViewById(R.id.btnAccountLogin).setVisibility(View.GONE);
            findViewById(R.id.btnAccountLogout).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerAccountLogout).setVisibility(View.VISIBLE);
            findViewById(R.id.btnAccountChangePassword).setVisibility(View.VISIBLE);
            findViewById(R.id.dividerAccountChangePassword).setVisibility(View.VISIBLE);
        }

        // When this check passes for the threshold, the scroll area is re-laid full width and
        // centered horizontally.
        if (isNotLargeScreen(highSignalThreshold)) {
            ScrollView scroll = (ScrollView) findViewById(R.id.scrollAccountContents);
            RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layout.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            scroll.setLayoutParams(layout);
        }
    }

    public void btnAccountRegister(View v) {
        try {
            showRegisterDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnAccountLogin(View v) {
        try {
            showLoginDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnAccountChangePassword(View v) {
        try {
            showChangePasswordDialog();
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void btnAccountLogout(View v) {
        try {
            confirmSignOut();

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    public void showLoginDialog() {
        View body = inflateView(R.layout.sign_in);

        EditText txtEmail = (EditText) body.findViewById(R.id.txtSignInEmail);
        TextView txtPassword = (TextView) body.findViewById(R.id.txtSignInPassword);

        ToggleButton tbtnPassword = (ToggleButton) body.findViewById(R.id.tbtnSignInPassword);
        tbtnPassword.setChecked(false);
        tbtnPassword.setOnClickListener(new SecondPasswordVisibilityToggleListener(this));

        txtEmail.setText(getAccountEmail());
        bindTextWatcher((EditText) txtEmail);

        showDialog(getString(R.string.sign_in_title), body);
    }

    /**
     * Email and password are trimmed before the emptiness checks, so whitespace-only input is
     * rejected.
     */
    public void btnLoginOk(View v) {
        try {
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtSignInEmail);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtSignInPassword);
            String email = txtEmail.getText().toString().trim();
            String password = txtPassword.getText().toString().trim();

            if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.sign_in_email_required), Toast.LENGTH_SHORT).show();
            } else if (password.length() == 0) {
                Toast.makeText(this, getString(R.string.sign_in_password_required), Toast.LENGTH_SHORT).show();
            } else {
                showLoadingDialog();

                LoginTask task = new LoginTask(this, email, password);
                task.execute();
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * A connection offers to restore from backup. Otherwise allowSidebarAnim chooses between the
     * intro and the account view.
     */
    public void handleAccountState(Boolean isConnected) {
        if (isConnected) {
            showMessage(getString(R.string.firstsignin_welcome), getString(R.string.firstsignin_restore_from_backup), new RestoreBackupClickListener(this), new SkipRestoreClickListener(this));
        } else if (allowSidebarAnim) {
            continueToIntro();
        } else {
            showAccountView();
        }
    }

    public void btnLoginForgot(View v) {
        try {
            // The current dialog's title is saved before dismissing, so cancelling the reset can
            // return to the dialog it came from.
            TextView lblTitle = (TextView) dialog2.findViewById(R.id.lblDialogTitle);
            forgotEmail = lblTitle.getText().toString();

            dismissDialog();

            View body = inflateView(R.layout.forgot_password);
            EditText txtEmail2 = (EditText) body.findViewById(R.id.txtSignInEmail);

            txtEmail2.setText(getAccountEmail());
            bindTextWatcher((EditText) txtEmail2);

            showDialog(getString(R.string.forgot_password_title), body);
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    public void btnForgotPasswordOk(View v) {
        try {
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtSignInEmail);
            String email = txtEmail.getText().toString().trim();

            if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.forgot_password_name_required), Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.forgot_password_validate_email), Toast.LENGTH_SHORT).show();
            } else {
                showLoadingDialog();

                ForgotPasswordTask task = new ForgotPasswordTask(this, email);
                task.execute();
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }
    

    /**
     * The dialog reopened depends on the saved title: sign in or change password. Any other title
     * just closes the reset dialog.
     */
    public void btnForgotPasswordCancel(View v) {
        try {
            dismissDialog();

            if (forgotEmail.equals(getString(R.string.sign_in_title))) {
                showLoginDialog();
            } else if (forgotEmail.equals(getString(R.string.change_password_title))) {
                showChangePasswordDialog();
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Prefills registration from the stored name and account email, with an empty password.
     */
    public void showRegisterDialog() {
        showVerifyDialog(getUserName(), getAccountEmail(), "");
    }

    public void showVerifyDialog(String name, String email, String password) {
        View body = inflateView(R.layout.register_verify);

        TextView txtName = (TextView) body.findViewById(R.id.txtRegisterName);
        EditText txtEmail = (EditText) body.findViewById(R.id.txtRegisterEmail);
        TextView txtPassword = (TextView) body.findViewById(R.id.txtRegisterPassword);

        ToggleButton tbtnPassword = (ToggleButton) body.findViewById(R.id.tbtnRegisterPassword);
        tbtnPassword.setChecked(false);
        tbtnPassword.setOnClickListener(new PasswordVisibilityListener(this));

        txtName.setText(name);
        txtEmail.setText(email);
        bindTextWatcher((EditText) txtEmail);
        txtPassword.setText(password);

        showDialog(getString(R.string.register_first_verify_title), body);
    }

    /**
     * After validation, the values are shown again in a greyed, read-only dialog for the user to
     * confirm before registering.
     */
    public void btnRegisterVerify(View v) {
        try {
            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtRegisterName);
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtRegisterEmail);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtRegisterPassword);
            String name = txtName.getText().toString().trim();
            String email = txtEmail.getText().toString().trim();
            String password = txtPassword.getText().toString().trim();

            if (name.length() == 0) {
                Toast.makeText(this, getString(R.string.register_name_required), Toast.LENGTH_SHORT).show();
            } else if (email.length() == 0) {
                Toast.makeText(this, getString(R.string.register_email_required), Toast.LENGTH_SHORT).show();
            } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(this, getString(R.string.register_verify_email), Toast.LENGTH_SHORT).show();
            } else if (password.length() == 0) {
                Toast.makeText(this, getString(R.string.register_password_required), Toast.LENGTH_SHORT).show();
            } else {
                dismissDialog();

                View body = inflateView(R.layout.register_recheck);

                TextView txtName2 = (TextView) body.findViewById(R.id.txtRegisterName);
                TextView txtEmail2 = (TextView) body.findViewById(R.id.txtRegisterEmail);
                TextView txtPassword2 = (TextView) body.findViewById(R.id.txtRegisterPassword);

                txtName2.setEnabled(false);
                txtName2.setTextColor(Color.parseColor("#808080"));
                txtEmail2.setEnabled(false);
                txtEmail2.setTextColor(Color.parseColor("#808080"));
                txtPassword2.setEnabled(false);
                txtPassword2.setTextColor(Color.parseColor("#808080"));

                ToggleButton tbtnPassword2 = (ToggleButton) body.findViewById(R.id.tbtnRegisterPassword);
                tbtnPassword2.setChecked(false);
                tbtnPassword2.setOnClickListener(new PasswordVisibilityToggleListener2(this));

                txtName2.setText(name);
                txtEmail2.setText(email);
                txtPassword2.setText(password);

                showDialog(getString(R.string.register_first_recheck_title), body);
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }

    /**
     * While the first-run panel is visible, confirmation goes to the first-time registration path.
     * Otherwise the confirmed values are checked again before registering.
     */
    public void btnRegisterYes(View v) {
        try {
            dismissDialog();

            View firstRun = findViewById(R.id.pnlRegisterIntro);

            if (firstRun != null && firstRun.getVisibility() == View.VISIBLE) {
                btnRegisterFirstTime(v);
            } else {
                TextView txtName = (TextView) getMessageView().findViewById(R.id.txtRegisterName);
                TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtRegisterEmail);
                TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtRegisterPassword);
                String name = txtName.getText().toString().trim();
                String email = txtEmail.getText().toString().trim();
                String password = txtPassword.getText().toString().trim();

                if (name.length() == 0) {
                    Toast.makeText(this, getString(R.string.register_name_required), Toast.LENGTH_SHORT).show();
                } else if (email.length() == 0) {
                    Toast.makeText(this, getString(R.string.register_email_required), Toast.LENGTH_SHORT).show();
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    Toast.makeText(this, getString(R.string.register_verify_email), Toast.LENGTH_SHORT).show();
                } else if (password.length() == 0) {
                    Toast.makeText(this, getString(R.string.register_password_required), Toast.LENGTH_SHORT).show();
                } else {
                    showLoadingDialog();

                    RegistrationTask task = new RegistrationTask(this, name, email, password);
                    task.execute();
                }
            }
        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * During first run this only closes the dialog. Otherwise the editable form reopens with the
     * trimmed values so they can be corrected.
     */
    public void btnRegisterNo(View v) {
        try {
            dismissDialog();

            View firstRun = findViewById(R.id.pnlRegisterIntro);

            if (firstRun != null && firstRun.getVisibility() == View.VISIBLE) {
                return;
            }

            TextView txtName = (TextView) getMessageView().findViewById(R.id.txtRegisterName);
            TextView txtEmail = (TextView) getMessageView().findViewById(R.id.txtRegisterEmail);
            TextView txtPassword = (TextView) getMessageView().findViewById(R.id.txtRegisterPassword);

            showVerifyDialog(txtName.getText().toString().trim(), txtEmail.getText().toString().trim(), txtPassword.getText().toString().trim());

        } catch (Exception ex) {
            AppContext.logException(ex);
        }
    }


    /**
     * Changing the password requires a stored account token. Without one, a notice is shown
     * instead.
     */
    public void showChangePasswordDialog() {
        if (core.getSettings().getAccountToken().length() == 0) {
            showNotice(getString(R.string.myaccount_must_be_signed_in));
        } else {
            View body = inflateView(R.layout.change_password);

            ToggleButton tbtnPassword = (ToggleButton) body.findViewById(R.id.tbtnChangePasswordPassword);
            tbtnPassword.setChecked(false);
            tbtnPassword.setOnClickListener(new PasswordToggleListener(this));

            ToggleButton tbtnPassword2 = (ToggleButton) body.findViewById(R.id.tbtnChangePasswordPassword2);
            tbtnPassword2.setChecked(false);
            tbtnPassword2.setOnClickListener(new ConfirmPasswordToggleListener(this));

            showDialog(getString(R.string.change_password_title), body);
        }
    }

}
