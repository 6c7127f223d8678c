/*
 * Lets the user choose one upgrade available for selectedLicense and apply it through two web
 * commands. On resume, unless the license is already validated or the list was fetched, it sends
 * "appLicenseUpgradesList". notifyWeb parses the XML reply and collapses duplicate upgrades into
 * counted rows, then shows either the list or an empty-state label. Tapping a row toggles it as
 * the single chosen upgrade, which lets setTabItems show Apply. After the user confirms,
 * "appUpgradeLicense" is sent; a valid reply marks the license upgraded, flags regeneration if
 * needed, returns to the caller and broadcasts LICENSE_UPGRADED.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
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
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseListXMLParser;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseObject;
import com.valvirex.iidcontrolbase.gui.DiffOptionsEdit.LicenseUpgradeObject;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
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

public class ReflashOnlineLicenseUpgradeFragment extends BaseFragment implements WebDataListener
{
    private ListView table;
    private ToolBarView tab;

    /**
     * Must be set by the opener before onResume runs: requestUpgradeList and upgradeLicense read
     * its fields with no null check.
     */
    public LicenseObject selectedLicense;
    private ReflashOnlineLicenseUpgradeAdapter adapter;
    /**
     * Replaced wholesale by buildUpgradeListForUpgrades; the adapter reads this field on every
     * call, so the new list is picked up without building a new adapter.
     */
    private ArrayList<LicenseUpgradeObject> availableUpgrades;

    /**
     * Prevents the list from being fetched again on every resume; it stays false after a failed
     * fetch, so the next resume retries.
     */
    private boolean gotUpgradeInfo;
    /**
     * 1 while a row is chosen and 0 otherwise; it gates the Apply button in setTabItems.
     */
    private int selectedUpdate = 0;
    private TextView errorLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        setBaseActivity((BaseActivity)getActivity());
        setViewName(getResources().getString(R.string.upgrades_title));
        LinearLayout parent = GlobalFunctions.createVerticalLayout(getBaseActivity());
        parent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));


        //configure data structures
        availableUpgrades = new ArrayList<>();
        adapter = new ReflashOnlineLicenseUpgradeAdapter(getBaseActivity());

        errorLabel = GlobalFunctions.createLabel(getBaseActivity(), getBaseActivity().getString(R.string.no_upgrade_label), LabelStyle.STANDARD);
        // The label and the table each take half of the height left over by the toolbar.
        errorLabel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float)0.5));
        errorLabel.setVisibility(View.GONE);
        errorLabel.setPadding(GlobalFunctions.getDIP(getBaseActivity(), 15), 1, 0, 0);

        //configure table
        table = GlobalFunctions.createListView(getActivity());
        table.setAdapter(adapter);
        table.setDrawSelectorOnTop(false);
        table.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, (float)0.5));
        table.setClickable(true);
        table.setMinimumHeight(GlobalFunctions.getDIP(getBaseActivity(), 44));

        table.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
            {
                LicenseUpgradeObject upgrade = availableUpgrades.get(position);

                // Selection is single and toggling. Tapping an unchosen row clears every row and
                // then sets it, while tapping the chosen row only clears it. For example, with A
                // chosen, tapping B leaves only B set and selectedUpdate at 1; tapping B again
                // leaves nothing set and selectedUpdate at 0.
                if(!upgrade.used)
                {
                    //make sure only 1 upgrade is chosen
                    for (LicenseUpgradeObject tempUpgrade : availableUpgrades)
                    {
                        tempUpgrade.used = false;
                    }
                }
                upgrade.used = !upgrade.used;
                selectedUpdate = upgrade.used ? 1 : 0;

                // The adapter ignores observer registration, so notifyDataSetChanged reaches no
                // list; invalidateViews is the call that redraws the rows with the new state.
                table.invalidateViews();
                adapter.notifyDataSetChanged();
                setTabItems();


            }
        });

        //configure tab
        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
        // At creation selectedUpdate is 0, so this leaves the toolbar without an Apply button.
        setTabItems();

        // Reset so that onResume fetches the list for this fresh view.
        gotUpgradeInfo = false;
        availableUpgrades = new ArrayList<>();


        parent.addView(table);
        parent.addView(errorLabel);
        parent.addView(tab);
        parent.setGravity(Gravity.CENTER_VERTICAL);

        View result = finalizeFragment(parent);

        return result;
    }

    @Override
    public BaseBackAction onBackPressed()
    {
        // On phones this fragment performs the switch back to the caller itself and tells the
        // framework to ignore the back press; on other models it requests the empty-switch action.
        BaseFragment prev = getCaller();

        if(getBaseActivity().getModel() == BaseModel.PHONE)
        {
            getBaseActivity().switchFragment(prev, getReturnDestination(), BaseDirection.BACK_NO_ANIM);
            return BaseBackAction.IGNORE;

        }

        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // A validated license skips both the redraw and the list fetch.
        if(selectedLicense!=null)
        {
            if(selectedLicense.hasBeenValidated)
            {
                return;
            }
        }

        if(adapter!=null && table!=null)
        {
            adapter.notifyDataSetChanged();
            table.invalidateViews();
        }

        if(!gotUpgradeInfo)
        {
            requestUpgradeList();
        }
    }

    @Override
    public void notifyWeb(WebRequestData data)
    {
        // Replies are dispatched by command string; one reply can only match one of the two
        // commands.
        if(data.getResponseResult() == WebReply.WEB_REPLY_VALID)
        {

            if(data.getCommandString().equals("appLicenseUpgradesList"))
            {
                LicenseListXMLParser parser = new LicenseListXMLParser();
                try
                {
                    parser.parseXML(new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8));
                }
                catch (Exception e)
                {
                    Log.d("Exception", "fail");
                }

                buildUpgradeListForUpgrades(parser.upgrades);

                // An empty result swaps the table for the label, so the setTabItems call below
                // sees the label visible and adds no Apply button.
                if(availableUpgrades.size()==0)
                {
                    table.setVisibility(View.GONE);
                    errorLabel.setVisibility(View.VISIBLE);
                }
                gotUpgradeInfo = true;
                setTabItems();

                table.invalidateViews();
                adapter.notifyDataSetChanged();
            }

            if(data.getCommandString().equals("appUpgradeLicense"))
            {
                // The flag is set as soon as the reply arrives, and set again when OK is pressed.
                selectedLicense.hasBeenUpgraded = true;

                AppLogging.log(16, 1, "License upgrade success");
                CustomDialog dialog = new CustomDialog(getBaseActivity(), "",
                        getBaseActivity().getString(R.string.upgrade_license_success_warning), null, DialogButtons.CONTINUE);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        AppLogging.log(16, 1, "Pressed OK");
                        selectedLicense.hasBeenUpgraded = true;
                        // Regeneration is flagged if any chosen upgrade requires it; with single
                        // selection, that is at most the one chosen row.
                        for (LicenseUpgradeObject tempUpgrade : availableUpgrades)
                        {
                            if (tempUpgrade.used)
                            {
                                if (tempUpgrade.requiresRegen)
                                {
                                    //need to regen license
                                    selectedLicense.requiresRegen = true;
                                }
                            }
                        }
                        // On tablet layouts the right pane is first replaced by an empty fragment,
                        // and then the caller is shown.
                        if(getBaseActivity().getModel() != BaseModel.PHONE)
                        {
                            BaseFragment empty = new BaseFragment();
                            getBaseActivity().switchFragment(empty, BaseDestination.RIGHT, BaseDirection.BACK_NO_ANIM);
                        }
                        getBaseActivity().switchFragment(getCaller(), getReturnDestination(), BaseDirection.BACK_NO_ANIM);

                        // Broadcast after switching back, so the caller is in place when listeners
                        // react.
                        CarDataModel.getSharedInstance().notifyListeners(CarEvent.LICENSE_UPGRADED);
                    }
                });
                dialog.create();

            }
        }

        // Only a failed upgrade shows a warning. A failed list fetch shows nothing and leaves
        // gotUpgradeInfo false, so the list is requested again on the next resume.
        if(data.getResponseResult() == WebReply.WEB_REPLY_FAIL || data.getResponseResult() == WebReply.WEB_REPLY_NO_INTERNET)
        {
            if (data.getCommandString().equals("appUpgradeLicense"))
            {
                AppLogging.log(16, 1, "Upgrade license failed warning");
                CustomDialog dialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string),
                        getBaseActivity().getString(R.string.upgrade_license_failure_warning), null, DialogButtons.CONTINUE);
                dialog.setPositiveButton(getResources().getString(R.string.ok_string), new View.OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        AppLogging.log(16, 1, "Pressed OK");
                    }
                });
                dialog.create();
            }
        }
    }

    /**
     * Adapter without its own storage: count and rows come straight from the fragment's
     * availableUpgrades.
     */
    private class ReflashOnlineLicenseUpgradeAdapter extends BaseAdapter
    {
        private final Context ctx;

        private ReflashOnlineLicenseUpgradeAdapter(Context ctx)
        {
            this.ctx = ctx;
        }

        @Override
        public int getCount()
        {
            return availableUpgrades.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                convertView = new CellView(ctx, CellViewType.SINGLE, true);
            }

            LicenseUpgradeObject upgrade = availableUpgrades.get(position);

            CellView cell = (CellView)convertView;
            // Recycled cells get their label rewritten on every call.
            cell.setPrimaryLabel(buildDisplayUpgradeString(upgrade));

            return convertView;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isEmpty()
        {
            return (getCount() == 0);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        /**
         * Observers are never stored, so the list view is not told about data changes; the callers
         * pair notifyDataSetChanged with invalidateViews to make rows refresh.
         */
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {

        }


    }

    /**
     * Shows the upgrade name in the positive colour, with each literal two-character backslash-n
     * sequence in the name turned into a line break, followed by a second line with the quantity
     * label and count. Locale.CANADA keeps the digits ASCII whatever the device locale.
     */
    private Spanned buildDisplayUpgradeString(LicenseUpgradeObject upgrade)
    {
        Spanned result = Html.fromHtml(String.format(Locale.CANADA, "<font color ='%s'>%s</font><br />%s: %d", GlobalFunctions.colorCodeForPositive(getBaseActivity()), upgrade.getLanguageName().replace("\\n", "<br />"),  getBaseActivity().getString(R.string.quantity_available), upgrade.quantity), Html.FROM_HTML_MODE_LEGACY);
        return result;
    }

    /**
     * Builds the usedUpgrades parameter as comma-joined "objectId|upgradeType" pairs for the
     * chosen rows, dropping the trailing comma. Chosen rows (12, 3) and (15, 1) give "12|3,15|1";
     * with nothing chosen the result is "".
     */
    private String buildUpgradeString()
    {
        String result = "";

        if(availableUpgrades.size() == 0) return result;

        for(LicenseUpgradeObject upgrade : availableUpgrades)
        {
            if(upgrade.used)
            {
                result += String.format(Locale.CANADA, "%d|%d,", upgrade.objectId, upgrade.upgradeType);

            }
        }

        if(result.length()!=0)
        {
            result = result.substring(0, result.length()-1);
        }



        return result;
    }

    /**
     * Collapses entries that share an upgradeId into one row, counting them in quantity. Input ids
     * 7, 7, 9 give two rows: 7 with quantity 2 and 9 with quantity 1. Each row keeps the objectId,
     * names, type and regeneration flag of the first entry seen with that id, so that objectId is
     * the one later sent.
     */
    private void buildUpgradeListForUpgrades(ArrayList<LicenseUpgradeObject> upgradeIds)
    {
        //remove duplicates
        ArrayList<LicenseUpgradeObject> no_duplicates = new ArrayList<>();

        for (LicenseUpgradeObject upgradeObject : upgradeIds)
        {
            boolean addToList = true;
            for(LicenseUpgradeObject duplicate : no_duplicates)
            {
                if(duplicate.upgradeId == upgradeObject.upgradeId)
                {
                    addToList = false;
                    duplicate.quantity ++;
                }
            }

            if(!addToList)
            {
               continue;
            }

            // Rows are fresh copies, starting at quantity 1 and unchosen, so the parser's objects
            // are never modified.
            LicenseUpgradeObject newObject = new LicenseUpgradeObject();
            newObject.objectId = upgradeObject.objectId;
            newObject.setName(upgradeObject.getLanguageName("en"));
            newObject.setNameFr(upgradeObject.getLanguageName("fr"));
            newObject.upgradeId = upgradeObject.upgradeId;
            newObject.upgradeType = upgradeObject.upgradeType;
            newObject.requiresRegen = upgradeObject.requiresRegen;
            newObject.quantity = 1;
            newObject.used = false;
            no_duplicates.add(newObject);
        }

        //setting global
        availableUpgrades = no_duplicates;
    }

    /**
     * Rebuilt after each tap, after the list arrives and at creation. Apply appears only while the
     * list is showing and a row is chosen.
     */
    private void setTabItems()
    {
        tab.removeAllButtons();
        tab.setGravity(Gravity.CENTER);

        Button upgradeButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.apply_string), ButtonStyle.TEXT);

        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
               tryUpgradeLicense();
            }
        });

        if(errorLabel.getVisibility() == View.GONE && selectedUpdate == 1)
        {
            tab.addView(upgradeButton);
        }
    }
    /**
     * Asks for confirmation first; only Yes sends the upgrade request.
     */
    private void tryUpgradeLicense()
    {
        AppLogging.log(16, 1, "Trying to upgrade warning");
        CustomDialog dialog = new CustomDialog(getBaseActivity(), getBaseActivity().getString(R.string.warning_string), getBaseActivity().getString(R.string.upgrade_license_confirmation_warning), null, DialogButtons.YES_NO);
        dialog.setPositiveButton(getResources().getString(R.string.yes_string), new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AppLogging.log(16, 1, "Pressed Yes");
                upgradeLicense();
            }
        });
        dialog.setNegativeButton(getResources().getString(R.string.no_string), new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                AppLogging.log(16, 1, "Pressed No");
            }
        });
        dialog.create();
    }

    private void upgradeLicense()
    {
        HashMap<String, String> params = new HashMap<>();
        // The user id here comes from the license's uId, while the list request uses the signed-in
        // user's uid.
        params.put("licenseId", String.format(Locale.CANADA, "%d", selectedLicense.objectId));
        params.put("usedUpgrades", String.format(Locale.CANADA, "%s", buildUpgradeString()));
        params.put("uid", String.format(Locale.CANADA, "%d", selectedLicense.uId));

        // The reply comes back through notifyWeb because this fragment is passed as the listener.
        WebDataModel.getSharedInstance().requestCommand("appUpgradeLicense", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }

    private void requestUpgradeList()
    {
        HashMap<String, String> params = new HashMap<>();
        // The signed-in user's uid and the license's objectId identify which upgrades the server
        // lists.
        int uid = WebDataModel.getSharedInstance().getUser().getUid();
        params.put("uid", String.format(Locale.CANADA, "%d", uid));
        params.put("licenseId", String.format(Locale.CANADA, "%d", selectedLicense.objectId));

        WebDataModel.getSharedInstance().requestCommand("appLicenseUpgradesList", WebEvent.WEB_GOT_REGISTRATION, params, this);
    }
}
