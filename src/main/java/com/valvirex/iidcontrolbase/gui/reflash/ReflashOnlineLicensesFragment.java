/*
 * Shows the user's online licenses for the connected vehicle, fetched with the "appUserLicenses"
 * web command, and sends the chosen one on to an add-on, edit or upgrade screen. onResume
 * registers for car events and then does one of four things: goes back if the selected license was
 * validated, refetches if it was upgraded, clears the selection, or fetches the list if none has
 * arrived yet for this view. notifyWeb parses the XML reply, keeps per base only the licenses
 * usable on this vehicle, stores the add-ons, and rebuilds the toolbar. The toolbar buttons and
 * the status text both depend on buildAddOnListForLicense, which lists add-ons for the license's
 * base that the license does not already carry. The public fields baseAccess, ecuSerialForBase and
 * unalteredVin are never assigned here, so they must hold values before the request and screen
 * switches that read them.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseAddOnObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseListXMLParser;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseOptionObject;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class ReflashOnlineLicensesFragment extends BaseFragment implements WebDataListener, CarDataListener {
    private ListView table;
    /**
     * Maps a base id, as a decimal string, to an ECU serial; it is read only when a license opened
     * from here lacks a VIN or serial.
     */
    public HashMap<String, String> ecuSerialForBase;
    private LicenseObject selectedLicense;
    /**
     * Set true by a valid list reply and reset in onCreateView; onResume fetches only while it is
     * false.
     */
    private boolean gotLicenseInfo;
    private ToolBarView tab;

    /**
     * Sent unchanged as the "baseAccess" request parameter.
     */
    public String baseAccess;

    /**
     * Rows shown by the adapter, which reads this field directly; cleared and refilled on each
     * valid reply.
     */
    private ArrayList<LicenseObject> licenses;
    /**
     * Taken from the parser on each valid reply; buildAddOnListForLicense loops over it, so it
     * stays null until the first valid reply.
     */
    private ArrayList<LicenseAddOnObject> availableAddOns;

    private ReflashOnlineLicenseAdapter adapter;

    /**
     * Copied into a license that has no VIN or serial before it is handed to another screen;
     * notifyWeb filters with its own local VIN, not this field.
     */
    public String unalteredVin;

    /**
     * Index of the last tapped row, or -1 for none; reset to -1 on phone layouts after a button
     * leaves for another screen.
     */
    private int selectedPosition = -1;
    private TextView errorLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());

        setViewName(getResources().getString(R.string.licenses_title));

        // Root layout //
        LinearLayout root = GlobalFunctions.createVerticalLayout(getActivity());
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootParams);

        // A new list is created per view before the adapter is built, because the adapter reads
        // licenses on every getCount and getView.
        licenses = new ArrayList<LicenseObject>();
        adapter = new ReflashOnlineLicenseAdapter(getBaseActivity());

        table = GlobalFunctions.createListView(getActivity());
        table.setAdapter(adapter);
        table.setDrawSelectorOnTop(false);

        // Height 0 with weight 0.5 shares the leftover space with errorLabel; since only one of
        // the two is visible in the shown code at any time, the visible one fills everything above
        // the 44 dp toolbar.
        LinearLayout.LayoutParams tableParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
        table.setLayoutParams(tableParams);

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The selection is stored before setTabItems, because the buttons that function
                // adds depend on the selected license.
                selectedLicense = licenses.get(i);
                setTabItems();
                selectedPosition = i;
                // Both calls are needed: the adapter ignores observer registration, so
                // notifyDataSetChanged alone reaches no list, while invalidateViews redraws the
                // rows.
                table.invalidateViews();
                adapter.notifyDataSetChanged();
            }
        });

        errorLabel = GlobalFunctions.createLabel(getBaseActivity(), getBaseActivity().getResources().getString(R.string.no_licenses_available), LabelStyle.STANDARD_CENTERED);
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 0.5f);
        errorLabel.setLayoutParams(emptyParams);
        errorLabel.setVisibility(View.GONE);

        // Tab //
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44));
        tab.setLayoutParams(tabParams);

        // Cleared so that the first onResume of a recreated view fetches the list again; the
        // upgrade flag is dropped so that resume clears the selection instead of taking the
        // refetch path.
        gotLicenseInfo = false;
        if(selectedLicense != null) {
            selectedLicense.hasBeenUpgraded = false;
        }

        root.addView(table);
        root.addView(errorLabel);
        root.addView(tab);

        // selectedLicense survives view recreation, so the toolbar can start with buttons for an
        // earlier selection.
        setTabItems();

        return finalizeFragment(root);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so notifyCar only runs while the screen is in
        // front.
        CarDataModel.getSharedInstance().addListener(this);

        // A validated license means the work is done here, so go back
        if(selectedLicense != null && selectedLicense.hasBeenValidated) {
            // Any earlier pending back switch is cancelled first, so repeated resumes queue at
            // most one switch; the switch itself runs 100 ms later, outside onResume.
            if (backHandler != null) {
                backHandler.removeCallbacks(backRunnable);
            }

            backHandler = new Handler();
            backHandler.postDelayed(backRunnable, 100);
            return;
        }

        // The flag is cleared before refetching so the next resume does not refetch again; the
        // selection is kept so notifyWeb can match it by objectId and carry over requiresRegen.
        if(licenses != null && selectedLicense != null && selectedLicense.hasBeenUpgraded) {
            selectedLicense.hasBeenUpgraded = false;
            requestLicenseList();
            return;
        }

        // With no validation or upgrade to act on, the selection is dropped and the toolbar
        // rebuilt empty.
        if(selectedLicense != null) {
            selectedLicense = null;
            setTabItems();
        }

        if(adapter != null && table != null) {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }

        if(!gotLicenseInfo) {
            requestLicenseList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        CarDataModel.getSharedInstance().removeListener(this);
    }

    /* - Car - */
    @Override
    public void notifyCar(CarEvent event) {
        // A license upgrade reported by the car model triggers a fresh list request, like the
        // upgrade path in onResume.
        if(event == CarEvent.LICENSE_UPGRADED) {
            selectedLicense.hasBeenUpgraded = false;
            requestLicenseList();
        }
    }

    /* - Web - */
    @Override
    public void notifyWeb(WebRequestData reqData) {
        // On failure or no connection only the progress indicator is hidden; the list, the table
        // and gotLicenseInfo stay as they were, so the next resume asks again.
        if((reqData.getResponseResult() == WebReply.WEB_REPLY_FAIL || reqData.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET) && reqData.getCommandString().equals("appUserLicenses")) {
            getBaseActivity().hideGlobalProgress();
        }

        if (reqData.getResponseResult() == WebReply.WEB_REPLY_VALID && reqData.getCommandString().equals("appUserLicenses")) {
            getBaseActivity().hideGlobalProgress();

            // A parse error is only printed, and processing goes on with the parser's licenses and
            // addOns as they stand.
            LicenseListXMLParser xmlParser = new LicenseListXMLParser();
            try {
                xmlParser.parseXML(new String(reqData.getCurrentFile().getFileData(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This local shadows the unalteredVin field and is used only for filtering, so the
            // field is not updated here.
            String unalteredVin = BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getUnalteredVin();

            // Group licenses by base id
            HashMap<String, ArrayList<LicenseObject>> vinLicenses = new HashMap<String, ArrayList<LicenseObject>>();

            // Groups licenses by base id string, stamping each with the current user id; base ids
            // 7, 7, 9 give "7" with two licenses and "9" with one.
            for(LicenseObject license : xmlParser.licenses) {
                license.uId = WebDataModel.getSharedInstance().getUser().getUid();
                ArrayList<LicenseObject> availableLicenses = vinLicenses.get(String.valueOf(license.baseId));

                if(availableLicenses == null) {
                    availableLicenses = new ArrayList<LicenseObject>();
                    vinLicenses.put(String.valueOf(license.baseId), availableLicenses);
                }

                availableLicenses.add(license);
            }

            licenses.clear();

            // Per base, keep only the license bound to this VIN, or else all unbound ones
            for(ArrayList<LicenseObject> availableLicenses : vinLicenses.values()) {
                ArrayList<LicenseObject> vinLicensesForDevice = new ArrayList<LicenseObject>();

                // Example with device VIN "X" and group [A "", B "X", C ""]: A is added, B clears
                // it and stays alone, and the break skips C; with device VIN "Y", A and C are kept
                // and B is dropped. Licenses after the break are also never checked against the
                // selection.
                for(LicenseObject license : availableLicenses) {
                    // A refreshed license replaces the old selection by objectId, keeping its
                    // requiresRegen flag so an interrupted regeneration continues after the
                    // reload.
                    if(selectedLicense != null && selectedLicense.objectId == license.objectId) {
                        license.requiresRegen = selectedLicense.requiresRegen;
                        selectedLicense =  license;
                    }

                    if(license.unalteredVin.equals(unalteredVin)) {
                        vinLicensesForDevice.clear();
                        vinLicensesForDevice.add(license);
                        break;
                    }
                    else if(license.unalteredVin.equals("")) {
                        vinLicensesForDevice.add(license);
                    }
                }

                licenses.addAll(vinLicensesForDevice);
            }

            // An empty result hides the table and shows the no-licenses label in its place.
            if(licenses.size() == 0) {
                table.setVisibility(View.GONE);
                errorLabel.setVisibility(View.VISIBLE);
            }

            // Stored before setTabItems and licenseChosen below, since both build add-on lists
            // from it.
            availableAddOns = xmlParser.addOns;

            gotLicenseInfo = true;

            table.invalidateViews();
            adapter.notifyDataSetChanged();

            setTabItems();

            // A reselected license that still needs regeneration is opened right away without a
            // tap.
            if(selectedLicense != null && selectedLicense.requiresRegen) {
                licenseChosen();

                if(getBaseActivity().getModel() == BaseModel.PHONE) {
                    selectedPosition = -1;
                }
            }
        }
    }

    /* - Back - */
    @Override
    public BaseBackAction onBackPressed() {
        // Returns to the caller without animation; IGNORE is returned because the switch has
        // already been made here.
        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);

        return BaseBackAction.IGNORE;
    }

    /* - Helpers - */
    private void requestLicenseList() {
        getBaseActivity().showGlobalProgress();

        HashMap<String, String> params = new HashMap<String, String>();
        int uid = WebDataModel.getSharedInstance().getUser().getUid();
        // Locale.CANADA with %d gives the uid as plain ASCII digits.
        params.put("uid", String.format(Locale.CANADA, "%d", uid));
        params.put("baseAccess", baseAccess);

        // The reply comes back through notifyWeb, which tells it apart by the "appUserLicenses"
        // command string.
        WebDataModel.getSharedInstance().requestCommand("appUserLicenses", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    /**
     * Builds one row's rich text: the base name, the language name in blue, an activation and edit
     * status line, an optional upgrade note, an optional pending warning, and one line per option
     * value. H, C and M are the negative, positive and warning colors.
     */
    private Spanned buildLicenseOptionString(LicenseObject license) {
        String colorH = GlobalFunctions.colorCodeForNegative(getBaseActivity());
        String colorC = GlobalFunctions.colorCodeForPositive(getBaseActivity());
        String colorM = GlobalFunctions.colorCodeForWarning(getBaseActivity());

        String retVal = "";
        String fontColorXLS = "<font color ='%s'>%s</font>";

        //Base and Language Line
        String baseName = license.baseName.length() > 0 ? license.baseName : "License";
        String languageName = license.getLanguageName().length() > 0 ? license.getLanguageName() : "Custom License";
        String baseColor = "0080FF";
        retVal += String.format("%s<br /><font color ='%s'>%s</font><br />", baseName,baseColor,languageName);

        //Activation Line
        String activationLine;
        if(license.hasBeenActivated) {
            activationLine = String.format(Locale.CANADA, fontColorXLS, colorC, getBaseActivity().getString(R.string.activated_string));
        } else {
            activationLine = String.format(Locale.CANADA, fontColorXLS, colorM, getBaseActivity().getString(R.string.not_activated_string));
        }
        //Edit Line
        if(license.editsLeft == -1) {
            retVal += String.format(Locale.CANADA, "%s <font color ='%s'>(%s)</font>", activationLine, colorC, getBaseActivity().getString(R.string.editable_string));
        } else if(license.editsLeft == 0) {
            if(buildAddOnListForLicense(license).size() > 0 && license.selectedGroup != null) {
                retVal += String.format(Locale.CANADA, "%s <font color ='%s'>(%s)</font>", activationLine, colorM, getBaseActivity().getString(R.string.addon_only));
            }
            else {
                retVal += String.format(Locale.CANADA, "%s <font color ='%s'>(%s)</font>", activationLine, colorH, getBaseActivity().getString(R.string.not_editable_string));
            }
        } else {
            retVal += String.format(Locale.CANADA, "%s <font color ='%s'>(%s: %d)</font>", activationLine, colorM, getBaseActivity().getString(R.string.edit_left_title), license.editsLeft);
        }

        // The upgrade note appears only for activated licenses, the same rule setTabItems uses for
        // the upgrade button.
        if(license.hasBeenActivated && license.hasUpgrades) {
            retVal += String.format("<br /><font color ='%s'>%s</font>", colorM, getBaseActivity().getString(R.string.license_message_upgrade_available));
        }


        // Ends the status block; every later line also ends in "<br />", so the string always ends
        // with one.
        retVal += "<br />";

        if(license.isPending){
            retVal += String.format(Locale.CANADA, "<font color ='%s'>%s</font><br />", colorM,getBaseActivity().getString(R.string.license_activation_pending_warning));
        }

        for(LicenseOptionObject licenseOpt:  license.options) {
            retVal += String.format(Locale.CANADA,"%s : <font color ='%s'>%s</font><br />", licenseOpt.option.getLanguageName(), colorC, licenseOpt.value.getLanguageName());
        }

        if(retVal.equals("")) {
            retVal = getBaseActivity().getString(R.string.no_option_string);
            return Html.fromHtml(retVal, 0);
        }

        // Drop the trailing "<br />"
        retVal = retVal.substring(0, retVal.length() - 6);

        return Html.fromHtml(retVal, 0);
    }

    /**
     * Opens the add-on screen when any add-on remains for the selected license, otherwise the edit
     * screen; both return to LEFT_FULL, and both get the VIN and ECU serial filled in when either
     * one is empty.
     */
    private void licenseChosen() {
        ArrayList<LicenseAddOnObject> addOnsLeft = buildAddOnListForLicense(selectedLicense);

        if(addOnsLeft.size() > 0) {
            ReflashOnlineLicensesAddOnsFragment addOnFrag = new ReflashOnlineLicensesAddOnsFragment();

            addOnFrag.selectedLicense = selectedLicense;
            addOnFrag.availableAddOns = addOnsLeft;

            addOnFrag.setCaller(this);
            addOnFrag.setReturnDestination(BaseDestination.LEFT_FULL);

            // If only one of the two is empty, both are still overwritten, the serial coming from
            // ecuSerialForBase keyed by the base id string.
            if(selectedLicense.unalteredVin.equals("") || selectedLicense.ecuSerial.equals("")) {
                selectedLicense.unalteredVin = unalteredVin;
                selectedLicense.ecuSerial = ecuSerialForBase.get(String.valueOf(selectedLicense.baseId));
            }

            getBaseActivity().switchFragment(addOnFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
        } else {
            ReflashOnlineLicenseEditFragment editFrag = new ReflashOnlineLicenseEditFragment();

            editFrag.selectedLicense = selectedLicense;
            editFrag.availableAddOns = addOnsLeft;

            editFrag.setCaller(this);
            editFrag.setReturnDestination(BaseDestination.LEFT_FULL);

            if(selectedLicense.unalteredVin.equals("") || selectedLicense.ecuSerial.equals("")) {
                selectedLicense.unalteredVin = unalteredVin;
                selectedLicense.ecuSerial = ecuSerialForBase.get(String.valueOf(selectedLicense.baseId));
            }

            getBaseActivity().switchFragment(editFrag, BaseDestination.LEFT, BaseDirection.FORWARD);
        }
    }

    /**
     * Opens the upgrade screen on the right side, returning to LEFT_FULL, after the same VIN and
     * serial fill-in used by licenseChosen.
     */
    private void licenseUpgrade() {
        ReflashOnlineLicenseUpgradeFragment editFrag = new ReflashOnlineLicenseUpgradeFragment();
        editFrag.selectedLicense = selectedLicense;

        editFrag.setCaller(this);
        editFrag.setReturnDestination(BaseDestination.LEFT_FULL);

        if(selectedLicense.unalteredVin.equals("") || selectedLicense.ecuSerial.equals("")) {
            selectedLicense.unalteredVin = unalteredVin;
            selectedLicense.ecuSerial = ecuSerialForBase.get(String.valueOf(selectedLicense.baseId));
        }

        getBaseActivity().switchFragment(editFrag, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    /**
     * Rebuilds the toolbar from scratch on every selection change; weight-1 spacers around the
     * buttons space them evenly. No selection or a pending license leaves only the cleared
     * toolbar.
     */
    private void setTabItems() {
        tab.removeAllButtons();
        tab.setGravity(Gravity.CENTER);

        // New spacer views are created on each call, since an Android view can belong to only one
        // parent at a time.
        View spacerLeft = new View(getBaseActivity());
        LinearLayout.LayoutParams spacerLeftParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        spacerLeft.setLayoutParams(spacerLeftParams);

        View spacerMiddle = new View(getBaseActivity());
        LinearLayout.LayoutParams spacerMiddleParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        spacerMiddle.setLayoutParams(spacerMiddleParams);
        View spacerRight = new View(getBaseActivity());
        LinearLayout.LayoutParams spacerRightParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
        spacerRight.setLayoutParams(spacerRightParams);

        Button licenseChosenAction = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.use_license_action), ButtonStyle.TEXT);
        licenseChosenAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                licenseChosen();

                if(getBaseActivity().getModel() == BaseModel.PHONE) {
                    selectedPosition = -1;
                }
            }
        });

        Button licenseUpgradeAction = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.upgrade_license_action), ButtonStyle.TEXT);
        licenseUpgradeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                licenseUpgrade();

                if(getBaseActivity().getModel() == BaseModel.PHONE) {
                    selectedPosition = -1;
                }
            }
        });

        if(selectedLicense != null && !selectedLicense.isPending) {
            tab.addView(spacerLeft);

            // The use button shows for any editsLeft other than 0, including -1, or when add-ons
            // remain and a group is selected, matching the status text in
            // buildLicenseOptionString.
            if(selectedLicense.editsLeft != 0 || (buildAddOnListForLicense(selectedLicense).size() > 0 &&
                    selectedLicense.selectedGroup != null)) {
                tab.addView(licenseChosenAction);
                tab.addView(spacerMiddle);
            }

            if(selectedLicense.hasBeenActivated && selectedLicense.hasUpgrades) {
                tab.addView(licenseUpgradeAction);
                tab.addView(spacerRight);
            }
        }
    }

    /**
     * Lists add-ons valid for the license's base that it does not already carry, merging repeats
     * into one entry with a count. An add-on with base ids "3,12" matches base 12; two add-ons for
     * option 5 and value 8 become one entry with quantity 2.
     */
    private ArrayList<LicenseAddOnObject> buildAddOnListForLicense(LicenseObject license) {
        ArrayList<LicenseAddOnObject> addOnList = new ArrayList<LicenseAddOnObject>();

        String licenseBase = String.valueOf(license.baseId);

        for(LicenseAddOnObject addOn : availableAddOns) {
            boolean validBase = false;
            // Base ids are compared as split strings, case-insensitively, with no trimming of
            // spaces.
            String bases[] = addOn.getBaseIds().split(",");
            for(String base : bases) {
                if(base.equalsIgnoreCase(licenseBase)) {
                    validBase = true;
                    break;
                }
            }

            if(!validBase) {
                continue;
            }

            boolean onLicense = false;
            for(LicenseOptionObject currentOption : license.options) {
                // An add-on is skipped when any option on the license has the same option
                // objectId, whatever its value.
                if(currentOption.option.objectId == addOn.option.objectId) {
                    onLicense = true;
                    break;
                }
            }

            if(!onLicense) {
                boolean alreadyHasEntry = false;
                for(LicenseAddOnObject checkAddOn : addOnList) {
                    if(checkAddOn.option.objectId == addOn.option.objectId && checkAddOn.value.objectId == addOn.value.objectId) {
                        checkAddOn.quantity++;
                        alreadyHasEntry = true;
                        break;
                    }
                }

                if(!alreadyHasEntry) {
                    // A new object is built instead of reusing the parsed one, so quantity and
                    // used change only in the returned list and not in availableAddOns.
                    LicenseAddOnObject newAddOn = new LicenseAddOnObject();
                    newAddOn.objectId = addOn.objectId;

                    newAddOn.option = addOn.option;
                    newAddOn.value = addOn.value;

                    newAddOn.setName(addOn.getLanguageName("en"));
                    newAddOn.setNameFr(addOn.getLanguageName("fr"));
                    newAddOn.setWarning(addOn.getLanguageWarning("en"));
                    newAddOn.setWarningFr(addOn.getLanguageWarning("fr"));

                    newAddOn.quantity = 1;
                    newAddOn.used = false;

                    addOnList.add(newAddOn);
                }
            }
        }

        return addOnList;
    }

    /**
     * Set in onResume to run backRunnable once after a validated license; kept so a later resume
     * can cancel it.
     */
    private Handler backHandler = null;
    private final Runnable backRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns to this fragment's caller and return destination without animation, the same
            // as onBackPressed.
            getBaseActivity().switchFragment(getThis().getCaller(), getThis().getReturnDestination(), BaseDirection.BACK_NO_ANIM);
        }
    };

    /* - Table Adapter - */
    private class ReflashOnlineLicenseAdapter extends BaseAdapter {
        private final Context ctx;

        private ReflashOnlineLicenseAdapter(Context ctx) {
            this.ctx = ctx;
        }

        @Override
        public int getCount() {
            return licenses.size();
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int i) {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return getCount() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int i) {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {}

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {}

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            // Recycled cells are reused and a new one is built only when none is given; every row
            // is fully reset below, so no stale text remains.
            if (convertView == null) {
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }

            LicenseObject myLicense = licenses.get(i);

            CellView cellChild = (CellView) convertView;
            // The cell is given its index and the total row count before its text is set from
            // buildLicenseOptionString.
            cellChild.updateCell(i, getCount());
            cellChild.setPrimaryLabel(buildLicenseOptionString(myLicense));

            return convertView;
        }
    }
}
