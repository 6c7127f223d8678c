/*
 * Builds the main-menu panel that shows the connected tool's account and activation state, its
 * VIN, vehicle name, tool version and access notes, and refreshes it from Bluetooth events. The
 * constructor adds every child once in a fixed order; the login, status and welcome widgets exist
 * only when web authentication is enabled. layoutSubView then decides visibility from the current
 * device, the web user and the extended flag, while notifyBluetooth and showTopLabel fill in text.
 * Button clicks are forwarded to the owning MainMenuFragment, so setOwner must run before any
 * click, and removeListeners undoes the listener registration made in the constructor.
 */
package com.valvirex.iidcontrolbase.data;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataModel;

import java.util.Locale;

/**
 * Registers itself with the shared BluetoothControlModel at construction, so the model keeps a
 * reference to this view until removeListeners is called.
 */
public class MainMenuInfoView extends LinearLayout implements BluetoothDataListener {

    private MainMenuFragment owner;
    /**
     * Bit mask gating the optional lines in extraInfoString: 0x02 allows the full-LV line and 0x01
     * the full-CCF line. The default 0xFFFF allows both; the two app names checked in the
     * constructor set it to 0, which suppresses both.
     */
    private int moreInfoMask = 0xFFFF;
    private Button loginButton, linkButton, validateButton, authenticateButton;
    private TextView accountStatusLabel, welcomLabel, userLabel;
    private final TextView labelInfo;
    private final TextView carSerialLable;
    private final TextView vehiculeLabel;
    private final TextView toolVersionLabel;
    private ImageView tunerLogo;
    private final TextView extraInfo;
    private final Button refreshButton;
    /**
     * True when the detail rows (tool version, vehicle, extra info, refresh) are shown; starts
     * false with web authentication and true without it, and flips in toggleExtended.
     */
    private boolean isExtended;

    public MainMenuInfoView(Context context) {
        super(context);

        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            moreInfoMask = 0x0;
        }
        if (GlobalFunctions.customSettings.APP().equals("CopiTrail")) {
            moreInfoMask = 0x0;
        }

        this.setOrientation(LinearLayout.VERTICAL);

        // Horizontal row that holds toolVersionLabel and, for GAP Flasher, a spacer and the tuner
        // logo; it is added to this panel after the VIN and vehicle labels.
        LinearLayout layout = GlobalFunctions.createHorizontalLayout(this.getContext());
        layout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        // These widgets are created only here, so every later use of them sits behind the same
        // HAS_WEB_AUTHENTICATION check. Their add order puts seven children ahead of labelInfo,
        // which the index used when re-inserting vehiculeLabel relies on.
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            welcomLabel = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
            welcomLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
            welcomLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 25)));
            this.addView(welcomLabel);

            userLabel = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
            userLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
            userLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 25)));
            this.addView(userLabel);

            authenticateButton = GlobalFunctions.createButton(getContext(), this.getResources().getString(R.string.authenticate_string), ButtonStyle.TEXT);
            authenticateButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 40)));
            authenticateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both this button and linkButton send the user to the owner's login flow;
                    // owner must already be set or the click fails.
                    owner.goLogin();
                }
            });
            this.addView(authenticateButton);
            accountStatusLabel = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
            accountStatusLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 25)));
            accountStatusLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
            this.addView(accountStatusLabel);

            loginButton = GlobalFunctions.createButton(getContext(), this.getResources().getString(R.string.activation_login), ButtonStyle.TEXT);
            loginButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 40)));
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    owner.goActivate();

                }
            });
            this.addView(loginButton);
            linkButton = GlobalFunctions.createButton(getContext(), this.getResources().getString(R.string.activation_register), ButtonStyle.TEXT);
            linkButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 40)));
            linkButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    owner.goLogin();
                }
            });
            this.addView(linkButton);
            validateButton = GlobalFunctions.createButton(getContext(), this.getResources().getString(R.string.validate_string), ButtonStyle.TEXT);
            validateButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 40)));
            validateButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    owner.goValidate();
                }
            });
            this.addView(validateButton);
        }
        labelInfo = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
        labelInfo.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        labelInfo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 25)));
        labelInfo.setTypeface(GlobalFunctions.getRobotoFont(this.getContext(), Typeface.BOLD));
        this.addView(labelInfo);

        // Starts with the plain VIN-found caption; notifyBluetooth and showTopLabel later replace
        // it with the caption plus the coloured VIN.
        carSerialLable = GlobalFunctions.createLabel(getContext(), this.getResources().getString(R.string.device_connection_vin_found), LabelStyle.STANDARD);
        carSerialLable.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        carSerialLable.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 25)));
        this.addView(carSerialLable);


        vehiculeLabel = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
        vehiculeLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        vehiculeLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 25)));
        this.addView(vehiculeLabel);

        toolVersionLabel = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
        toolVersionLabel.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        // Wraps its content with a 25 dip minimum height so multi-line tool names can grow the
        // row; GAP Flasher raises the minimum to 75 dip to match the logo height.
        toolVersionLabel.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        toolVersionLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 25));
        layout.addView(toolVersionLabel);

        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            tunerLogo = new ImageView(getContext());
            tunerLogo.setPadding(0, 0, GlobalFunctions.getDIP(getContext(), 10), 0);
            tunerLogo.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 75)));
            View view = new View(getContext());
            toolVersionLabel.setMinHeight(GlobalFunctions.getDIP(getContext(), 75));
            toolVersionLabel.setGravity(Gravity.CENTER_VERTICAL);
            // A zero-width spacer with weight 0.60 takes a share of the row's spare width, keeping
            // the logo apart from the version text.
            view.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, (float) 0.60));
            layout.addView(view);
            layout.addView(tunerLogo);

        }
        this.addView(layout);

        extraInfo = GlobalFunctions.createLabel(getContext(), "", LabelStyle.STANDARD);
        extraInfo.setPadding(GlobalFunctions.getDIP(getContext(), 10), 0, 0, 0);
        extraInfo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(extraInfo);

        refreshButton = GlobalFunctions.createButton(getContext(), this.getResources().getString(R.string.refresh_device_info), ButtonStyle.TEXT);
        refreshButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 40)));
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                owner.goRefresh();
            }
        });
        // The refresh button is attached only with web authentication outside demo mode;
        // layoutSubView still changes its visibility, which has no visible effect when it was
        // never attached.
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION())
            if (!BluetoothControlModel.getSharedInstance().isUsingDemoMode())
                this.addView(refreshButton);

        View view = GlobalFunctions.createView(this.getContext(), ViewStyle.FILLER);
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(this.getContext(), 5)));
        this.addView(view);

        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION())
            isExtended = false;
        else
            isExtended = true;
        // Applies the initial visibility now; it does nothing until a device is in use, so later
        // calls from the owner or toggleExtended complete the layout.
        layoutSubView();
        BluetoothControlModel.getSharedInstance().addListener(this);
    }

    /**
     * Click handlers dereference owner, so this must be called before the panel is shown to the
     * user.
     */
    public void setOwner(MainMenuFragment owner) {
        this.owner = owner;
    }

    public boolean isExtended() {
        return isExtended;
    }

    /**
     * Flips between compact and extended mode and immediately recomputes visibility so the change
     * is visible at once.
     */
    public void toggleExtended() {
        isExtended = !isExtended;
        this.layoutSubView();
    }

    /**
     * Must be called when the view is discarded, because the shared model otherwise keeps
     * notifying and referencing this view.
     */
    public void removeListeners() {
        BluetoothControlModel.getSharedInstance().removeListener(this);
    }

    /**
     * Recomputes every child's visibility from the current device, the signed-in user, demo mode
     * and isExtended. Account widgets are first all hidden, then revealed case by case, and
     * finally the compact or extended layout is applied; with no device in use nothing changes.
     */
    public void layoutSubView() {
        DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (currentlyUsedDevice == null)
            return;

        // setActivationString runs before the blanket hide, so the texts it sets survive but any
        // visibility it sets is reset here; visibility is therefore decided only by the checks
        // below.
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            setActivationString();
            userLabel.setVisibility(GONE);
            refreshButton.setVisibility(GONE);
            loginButton.setVisibility(GONE);
            linkButton.setVisibility(GONE);
            validateButton.setVisibility(GONE);
            accountStatusLabel.setVisibility(GONE);
            authenticateButton.setVisibility(GONE);
            welcomLabel.setVisibility(GONE);
        }
        labelInfo.setVisibility(GONE);
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
                tunerLogo.setImageDrawable(GlobalFunctions.customTunerLogo(getContext()));
                tunerLogo.setVisibility(View.VISIBLE);
            }
            // Compact mode hides the detail rows; the extended branch further down re-shows them,
            // so this only matters while isExtended is false.
            if (!isExtended) {
                toolVersionLabel.setVisibility(GONE);
                vehiculeLabel.setVisibility(GONE);
                extraInfo.setVisibility(GONE);
            }

            // Shows the not-authenticated warning and the authenticate button when the user's uid
            // is -1, the car serial is non-zero and the device is not an inactive pro.
            if (WebDataModel.getSharedInstance().getUser().getUid() == -1 && currentlyUsedDevice.getCarSerial() != 0 && !currentlyUsedDevice.isInactivePro()) {
                userLabel.setVisibility(View.VISIBLE);
                userLabel.setText(getResources().getString(R.string.not_auth_device_label));
                userLabel.setGravity(Gravity.CENTER);
                GlobalFunctions.setLabelColor(userLabel, LabelColor.NEGATIVE);
                authenticateButton.setVisibility(VISIBLE);
            }

            if (WebDataModel.getSharedInstance().getUser().getUid() != -1) {
                // Bound value -1 shows the register prompt with linkButton, -2 shows the
                // validation prompt with validateButton, and any other value shows the welcome
                // line instead.
                if (currentlyUsedDevice.getBound() == -1) {
                    userLabel.setVisibility(VISIBLE);
                    userLabel.setText(getResources().getString(R.string.not_registered_tool_string));
                    userLabel.setGravity(Gravity.CENTER);
                    GlobalFunctions.setLabelColor(userLabel, LabelColor.NEGATIVE);
                    linkButton.setVisibility(VISIBLE);
                    validateButton.setVisibility(GONE);

                } else if (currentlyUsedDevice.getBound() == -2) {
                    userLabel.setVisibility(VISIBLE);
                    userLabel.setText(getResources().getString(R.string.not_validated_device_label));
                    userLabel.setGravity(Gravity.CENTER);
                    GlobalFunctions.setLabelColor(userLabel, LabelColor.NEGATIVE);
                    validateButton.setVisibility(VISIBLE);
                } else {
                    welcomLabel.setVisibility(VISIBLE);
                    // Produces text of the form "<welcome caption> <user name>!", formatted with
                    // Locale.CANADA.
                    welcomLabel.setText(String.format(Locale.CANADA, "%s %s!", getContext().getText(R.string.activation_welcome), WebDataModel.getSharedInstance().getUser().getUserName()));
                    GlobalFunctions.setLabelColor(welcomLabel, LabelColor.STANDARD);
                }
            }

            if (!BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                if (currentlyUsedDevice.isLimitedPro()) {
                    accountStatusLabel.setVisibility(View.VISIBLE);
                    accountStatusLabel.setGravity(Gravity.CENTER);
                    loginButton.setText(getResources().getString(R.string.main_menu_activate));
                    loginButton.setVisibility(View.VISIBLE);
                } else if ((currentlyUsedDevice.getToolStateFlags() & 0x01) > 0 || (currentlyUsedDevice.getToolStateFlags() & 0x40) > 0) {
                    accountStatusLabel.setVisibility(View.VISIBLE);
                    accountStatusLabel.setGravity(Gravity.CENTER);
                    GlobalFunctions.setLabelColor(accountStatusLabel, LabelColor.WARNING);
                    loginButton.setText(getResources().getString(R.string.main_menu_activate));
                    loginButton.setVisibility(View.VISIBLE);
                }
            } else {
                accountStatusLabel.setVisibility(VISIBLE);
                accountStatusLabel.setGravity(Gravity.CENTER);
                GlobalFunctions.setLabelColor(accountStatusLabel, LabelColor.WARNING);
            }
            // Compares the unaltered VIN against an exact padded string, including its leading and
            // trailing spaces; when it matches, login and vehicle rows are hidden and the status
            // text is replaced, with a different text when there is no internet.
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin().equals(" IN BOOTLOADER   ")) {
                loginButton.setVisibility(GONE);
                vehiculeLabel.setVisibility(GONE);
                carSerialLable.setVisibility(GONE);
                linkButton.setVisibility(GONE);
                accountStatusLabel.setText(getResources().getString(R.string.main_menu_bootloader_account_status));
                accountStatusLabel.setVisibility(View.VISIBLE);
                if (WebDataModel.getSharedInstance().isNoInternet())
                    accountStatusLabel.setText(getResources().getString(R.string.main_menu_update_fail_account_status));
            }

        }

        // For GAP Flasher, compact mode removes toolVersionLabel from the logo row and puts
        // vehiculeLabel there at index 0 instead. The getParent check makes this move happen once;
        // the extended branch reverses it when toolVersionLabel has no parent.
        if (!isExtended()) {
            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
                if (toolVersionLabel.getParent() != null) {
                    ((LinearLayout) toolVersionLabel.getParent()).removeView(toolVersionLabel);
                    ((LinearLayout) vehiculeLabel.getParent()).removeView(vehiculeLabel);
                    ((LinearLayout) tunerLogo.getParent()).addView(vehiculeLabel, 0);
                    vehiculeLabel.setGravity(Gravity.CENTER_VERTICAL);
                }
                vehiculeLabel.setVisibility(View.VISIBLE);
            }
        } else {
            // Restores the extended arrangement: with the seven account widgets and labelInfo
            // ahead of it, index 8 puts vehiculeLabel back in the main column just before
            // carSerialLable, and toolVersionLabel returns to the start of the logo row.
            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher"))
                if (toolVersionLabel.getParent() == null) {
                    ((LinearLayout) vehiculeLabel.getParent()).removeView(vehiculeLabel);
                    ((LinearLayout) accountStatusLabel.getParent()).addView(vehiculeLabel, 8);
                    ((LinearLayout) tunerLogo.getParent()).addView(toolVersionLabel, 0);
                    vehiculeLabel.setGravity(Gravity.LEFT);
                }
            toolVersionLabel.setVisibility(View.VISIBLE);
            vehiculeLabel.setVisibility(View.VISIBLE);
            extraInfo.setVisibility(VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            carSerialLable.setVisibility(View.VISIBLE);
            if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
                tunerLogo.setVisibility(View.VISIBLE);
            }
            // Refreshes the activation texts again only when a device is selected, since
            // setActivationString reads the current device.
            if (BluetoothControlModel.getSharedInstance().selectedDevice != null)
                this.setActivationString();
            // extraInfo is hidden when extraInfoString returns an empty string, so no blank row is
            // left behind.
            extraInfo.setText(extraInfoString());
            if (extraInfo.getText().length() == 0)
                extraInfo.setVisibility(View.GONE);
            else
                extraInfo.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void notifyBluetooth(BluetoothEvent action) {
        String vin;
        DeviceData deviceData = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (deviceData != null) {
            vin = deviceData.getAlteredVin();
        } else {
            vin = "";
        }
        String colorCode = GlobalFunctions.colorCodeForPositive(getContext());
        if (action == BluetoothEvent.NEWVIN) {
            // Builds "<caption> : <font color='…'>VIN</font>" so that, after Html.fromHtml, only
            // the VIN appears in the positive colour.
            String fmt = String.format(Locale.getDefault(), "%s : <font color ='%s'>%s</font>", this.getResources().getString(R.string.device_connection_vin_found), colorCode, vin);
            carSerialLable.setText(Html.fromHtml(fmt, Html.FROM_HTML_MODE_LEGACY));
        }

        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV1Ready()) {
                String fmt = String.format(Locale.getDefault(), "%s : <font color ='%s'>%s</font>", this.getResources().getString(R.string.device_connection_vin_found), colorCode, vin);
                vehiculeLabel.setText(Html.fromHtml(fmt, Html.FROM_HTML_MODE_LEGACY));
                // accountStatusLabel exists only with web authentication, hence the guard before
                // writing to it.
                if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION())
                    accountStatusLabel.setText(getResources().getString(R.string.main_menu_compatibility_mode));
                toolVersionLabel.setText(GlobalFunctions.customSettings.TOOLNAME());
            }
        }
    }

    /**
     * Reveals the top rows and fills them: the vehicle label gets the display name decoded by
     * VinData from the unaltered VIN, and the serial label gets the caption plus that VIN, both
     * coloured positive. The tool version label always gets the firmware name from CarDataModel.
     */
    public void showTopLabel() {
        carSerialLable.setVisibility(View.VISIBLE);
        vehiculeLabel.setVisibility(View.VISIBLE);
        if (GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            accountStatusLabel.setVisibility(View.VISIBLE);
        }
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher"))
            tunerLogo.setVisibility(View.VISIBLE);

        if (BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice() != null) {
            String vin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin();
            VinData vehicule = VinData.createVin(vin);
            String colorCode = GlobalFunctions.colorCodeForPositive(this.getContext());
            String fmt = String.format(Locale.getDefault(), "<font color ='%s'>%s</font>", colorCode, vehicule.vehicleDisplayName());
            vehiculeLabel.setText(Html.fromHtml(fmt, Html.FROM_HTML_MODE_LEGACY));

            fmt = String.format(Locale.getDefault(), "%s: <font color ='%s'>%s</font>", this.getResources().getString(R.string.device_connection_vin_found), colorCode, vin);
            carSerialLable.setText(Html.fromHtml(fmt, Html.FROM_HTML_MODE_LEGACY));
        }

        toolVersionLabel.setText(CarDataModel.getSharedInstance().getDeviceFirmName(this.getContext()));
        // replaceAll treats " V" as a pattern and inserts a line break before every match, so
        // "Tool V2" becomes "Tool " and "V2" on two lines next to the logo.
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher"))
            toolVersionLabel.setText(toolVersionLabel.getText().toString().replaceAll(" V", " \nV"));
    }

    /**
     * Sets the login button and account-status texts from the device state; it returns early
     * without web authentication because those widgets exist only then. GAP Flasher hides the
     * login button and hides the status label unless the VIN is the bootloader marker; other apps
     * branch on limited pro, then flag bit 0x01, then the remaining states.
     */
    private void setActivationString() {
        DeviceData currentlyUsedDevice = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        if (!GlobalFunctions.customSettings.HAS_WEB_AUTHENTICATION()) {
            return;
        }
        if (GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            loginButton.setVisibility(View.GONE);
            if (currentlyUsedDevice.getUnalteredVin() != null && !currentlyUsedDevice.getUnalteredVin().equals(" IN BOOTLOADER   "))
                accountStatusLabel.setVisibility(GONE);
        } else if (currentlyUsedDevice != null) {
            if (currentlyUsedDevice.isLimitedPro()) {
                loginButton.setText(getResources().getString(R.string.main_menu_unlock));
                accountStatusLabel.setText(getResources().getString(R.string.main_menu_pro_limited));
                GlobalFunctions.setLabelColor(accountStatusLabel, LabelColor.WARNING);
            } else {
                if ((currentlyUsedDevice.getToolStateFlags() & 0x01) > 0) {
                    // With bit 0x01 set, a non-zero car serial on a device that is not an inactive
                    // pro gets the unlock and limited-mode texts; otherwise the activate and
                    // not-activated texts are used.
                    if (currentlyUsedDevice.getCarSerial() != 0 && !currentlyUsedDevice.isInactivePro()) {
                        loginButton.setText(getResources().getString(R.string.main_menu_unlock));
                        accountStatusLabel.setText(getResources().getString(R.string.main_menu_limited_mode));
                    } else {
                        loginButton.setText(getResources().getString(R.string.main_menu_activate));
                        accountStatusLabel.setText(getResources().getString(R.string.main_menu_not_activated));
                    }
                    if (!BluetoothControlModel.getSharedInstance().isUsingDemoMode()) {
                        loginButton.setVisibility(VISIBLE);
                    }
                } else {
                    // Later assignments win: with flags 0x40 on a device that is not V1 ready, the
                    // status is first set to full mode and then overwritten with limited mode.
                    if (!BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().isV1Ready())
                        accountStatusLabel.setText(getResources().getString(R.string.main_menu_full_mode));
                    if ((currentlyUsedDevice.getToolStateFlags() & 0x40) > 0)
                        accountStatusLabel.setText(getResources().getString(R.string.main_menu_limited_mode));
                }
            }
        }
    }

    /**
     * Builds the newline-separated extra info text. Apps other than GAP Flasher start with a
     * limited-mode or full-mode line; limited applies when the device is V1 ready or has flag bit
     * 0x40 or 0x01. The user's fullLV and fullCCF flags then add lines, gated by moreInfoMask, and
     * the CCF line is also skipped when limited.
     */
    private String extraInfoString() {
        UserData user = WebDataModel.getSharedInstance().getUser();
        DeviceData device = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice();
        String output = "";
        boolean isLimited = false;
        if (!GlobalFunctions.customSettings.APP().equals("GAP Flasher")) {
            if (device.isV1Ready() || (device.getToolStateFlags() & 0x40) != 0 || (device.getToolStateFlags() & 0x01) != 0) {
                output = String.format(Locale.CANADA, "%s\n", this.getResources().getString(R.string.main_menu_limited_mode));
                isLimited = true;
            } else {
                output = String.format(Locale.CANADA, "%s\n", this.getResources().getString(R.string.main_menu_full_mode));
            }

        }
        if (user.boolForFlag("fullLV") && (moreInfoMask & 0x02) > 0) {
            output += String.format(Locale.CANADA, "%s\n", this.getResources().getString(R.string.tool_access_full_lv_string));
        }

        // Example: a full-mode device, both user flags set and mask 0xFFFF give the full-mode,
        // full-LV and full-CCF lines; the same user on a limited device loses the CCF line.
        if (user.boolForFlag("fullCCF") && (moreInfoMask & 0x01) > 0 && !isLimited) {
            output += String.format(Locale.CANADA, "%s\n", this.getResources().getString(R.string.tool_access_full_ccf_string));
        }
        // Every appended line ends with a newline, so the last character is dropped; an empty
        // result, such as GAP Flasher with mask 0, returns "" and extraInfo is hidden.
        if (output.length() == 0)
            return "";
        else
            return (output.substring(0, output.length() - 1));
    }

}
