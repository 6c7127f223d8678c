/*
 * Shows the ECUs held by the shared CarDataModel as a reflash list, with one row per ECU giving
 * its reflash capability and a check mark when it is marked for reflash and has a usable package.
 * On resume it starts ECU info loading if needed by sending GAP request 37. When that request
 * completes, the request runs as a task under a HUD, and the task result either validates every
 * ECU and marks the info ready, or returns to the main menu after a short delay. Car events and
 * local button actions keep selectedEcuCount in step with the ECUs' flags, and each change
 * rebuilds the bottom toolbar from that count. The export button builds a plain-text or HTML
 * report of every ECU's parts, option assemblies and rules and hands it to an email chooser.
 */
package com.valvirex.iidcontrolbase.gui.reflash;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.AssemblyData;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.EcuReflashCapabilities;
import com.valvirex.iidcontrolbase.data.EcuReflashState;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.RuleData;
import com.valvirex.iidcontrolbase.data.RulesetData;
import com.valvirex.iidcontrolbase.data.VehPartData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.HUDMode;
import com.valvirex.iidcontrolbase.framework.LabelColor;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.MainMenuFragment;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.interpreters.RuleInterpreter;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;
import com.valvirex.iidcontrolbase.model.PaddedButton;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Registered as a car-data listener from onBeingBorn until onBeingKilled, so it also receives
 * REFLASH_UPDATE events raised while a child screen such as ReflashInfoFragment is shown.
 */
public class ReflashEcuFragment extends BaseFragment implements CarDataListener, GapProtocolListener {
    /**
     * Reads rows straight from CarDataModel's reflash list by position, so any list change needs
     * invalidateViews or notifyDataSetChanged to show.
     */
    private ReflashEcuAdapter adapter;
    /**
     * Bottom toolbar, emptied and rebuilt by setTabElements after each state change.
     */
    private ToolBarView tab;
    private ListView table;

    /**
     * When set before the fragment resumes, ECU info loading is skipped and the list already in
     * CarDataModel is shown as loaded; the flag is also passed on to the log screen and the online
     * data string.
     */
    private boolean offlineMode = false;
    public void setOffline() {
        offlineMode = true;
    }

    /**
     * Number of ECUs marked for reflash whose matched assembly has a package ID other than -1; a
     * value above zero makes the toolbar show the reflash button instead of logs.
     */
    private int selectedEcuCount;
    /**
     * Count of ECUs whose capability is not NOT_UPDATABLE, taken only in loadEcuInfo and compared
     * with selectedEcuCount to pick the select or deselect title.
     */
    private int totalUpdatableEcu;
    private boolean willLoadEcuInfo;
    /**
     * Becomes true once a task has succeeded, in offline mode, or when info was already ready; a
     * later failed reload then keeps the list instead of clearing it.
     */
    private boolean didLoadEcuInfo;
    /**
     * Set just before this fragment raises REFLASH_UPDATE itself, so notifyCar skips its own count
     * update, because the caller has already adjusted selectedEcuCount.
     */
    private boolean selfUpdate;

	/**
	 * For REFLASH_UPDATE raised elsewhere, the selected ECU's flag has just changed, so the count
	 * moves by one toward the new flag. Example: an unchecked ECU with package 12 is set to
	 * reflash on the info screen, the count goes from 0 to 1 and the toolbar shows the reflash
	 * button. ECUs without a matched package or with package -1 never change the count, matching
	 * the rule used in onResume.
	 */
	@Override
	public void notifyCar(CarEvent e) {
        if (e == CarEvent.REFLASH_UPDATE) {
            if (!selfUpdate) {
                EcuData data = CarDataModel.getSharedInstance().getSelectedEcu();
                if (data != null && data.getMatchedAssembly() != null && data.getMatchedAssembly().getPackageID() != -1) {
                    if (data.isToReflash()) {
                        selectedEcuCount++;
                    } else {
                        selectedEcuCount--;
                    }
                }
            }
            // Cleared on every update so that only the one event raised by didPressButton,
            // selectAllEcus or deselectAllEcus is skipped.
            selfUpdate = false;
            table.invalidateViews();
            setTabElements();
        }

        if (e == CarEvent.ECU_FOUND) {
            // A newly found ECU means the reflash module data must be prepared again.
            CarDataModel.getSharedInstance().prepareReflashModule();
        }

        if (e == CarEvent.REFLASH_LOADED) {
            table.invalidateViews();
            setTabElements();
        }
	};

	/**
	 * Two stages: when query 37 completes, it is handed to the HUD as a task under the same ID;
	 * when that task finishes, the outcome decides whether the reflash list is kept.
	 */
	@Override
	public void notifyListener(GapQueryData query) {
        if (query.getQueryState() == GapQueryData.QUERY_STATE_DONE && query.getRequest() == 37) {
            // Sets the GAP task ID to the request just completed, so the HUD's TASK mode tracks
            // request 37.
            GapProtocolModel.setTaskId(37);
            getBaseActivity().showHUDWithMode(HUDMode.TASK, this);
        }

		if (query.getQueryState() == GapQueryData.QUERY_STATE_TASK_DONE) {
			if (GapProtocolModel.success()) {
				// Each ECU is validated on success, so its reflash state reflects the freshly read
				// info before the list is redrawn.
				for (int ii = 0; ii < CarDataModel.getSharedInstance().getEcusReflash().size(); ii++) {
					EcuData data = CarDataModel.getSharedInstance().getEcusReflash().get(ii);
                    data.validateReflash();
				}

                // The online upload only runs when the custom settings report this particular app
                // name; type 3 is passed through to ecuInfoDataAsString unchanged.
                if (GlobalFunctions.customSettings.APP().equals("IIDControl")) {
                    sendDataOnline(3);
                }

				CarDataModel.getSharedInstance().setEcuInfoReady(true);
				table.invalidateViews();
                setTabElements();
                didLoadEcuInfo = true;

                // Backup runs after the ready flag and redraw, so it stores the validated state.
                CarDataModel.getSharedInstance().backupEcuInfo();
			}else {
				// On failure, readiness falls back to whether an earlier load had succeeded, so a
				// failed refresh after a good load keeps showing the old data.
				CarDataModel.getSharedInstance().setEcuInfoReady(didLoadEcuInfo);

				// With nothing ever loaded, the list is cleared and the screen leaves for the main
				// menu.
				if (!didLoadEcuInfo) {
                    CarDataModel.getSharedInstance().getEcusReflash().clear();
                    CarDataModel.getSharedInstance().setFaultLoading(false);

                    // Any earlier pending return is cancelled first, so at most one goBackNow is
                    // queued; the 100 ms delay lets the current callback finish before the
                    // fragment switch.
                    if (hidingTimer != null) {
                        hidingTimer.removeCallbacks(runnable1);
                    }
                    hidingTimer = new Handler();
                    hidingTimer.postDelayed(runnable1, 100);
                }
			}
		}
	};

    /**
     * Non-offline path: loads ECU info only if CarDataModel does not report it ready, then
     * recounts selected ECUs from the model, because flags may have changed while another screen
     * was shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        CarDataModel.getSharedInstance().addListener(this);
        // Offline mode returns early, so selectedEcuCount is left as it was and no request is
        // sent.
        if (offlineMode) {
            didLoadEcuInfo = true;
            setTabElements();
            return;
        }

        willLoadEcuInfo = !CarDataModel.getSharedInstance().isEcuInfoReady();
        if (willLoadEcuInfo) {
           loadEcuInfo();
        }else {
            didLoadEcuInfo = true;
        }

        selectedEcuCount = 0;
        for (EcuData data : CarDataModel.getSharedInstance().getEcusReflash()) {
            // Same counting rule as notifyCar and didPressButton: only marked ECUs with a package
            // ID other than -1 count. The matched assembly is read without a null check here,
            // unlike in notifyCar.
            if (data.isToReflash() && data.getMatchedAssembly().getPackageID() != -1) {
                selectedEcuCount++;
            }
        }

        setTabElements();
    }

    /**
     * Cancels the delayed return to the main menu, so leaving the screen never triggers a later
     * fragment switch from a paused fragment.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (hidingTimer != null) {
            hidingTimer.removeCallbacks(runnable1);
            hidingTimer = null;
        }
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        CarDataModel.getSharedInstance().addListener(this);
    }

    /**
     * Detaches from both models so no car event or GAP query result reaches a dead fragment.
     */
    @Override
    public void onBeingKilled() {
        super.onBeingKilled();

        CarDataModel.getSharedInstance().removeListener(this);
        GapProtocolModel.removeQueriesFromListener(this);
    }

    /**
     * Row index remembered on tablets when a row is tapped; it is set here and not read back in
     * this class.
     */
    private int lastSelected = -1;
    private void init() {
        setViewName(getResources().getString(R.string.general_ecu_infos));
        willLoadEcuInfo = false;
    }

    @Override
    public boolean backAllowed() {
        return true;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base activity must be set before init and the helpers below, which all read it.
		setBaseActivity((BaseActivity) getActivity());
        setViewName(getResources().getString(R.string.general_ecu_infos));
		init();

		LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The adapter is made before the table so it can be attached right away; each row is a
        // CellView in double-vertical style.
        adapter = new ReflashEcuAdapter(getActivity());

        tab = GlobalFunctions.createToolBarView(getBaseActivity());
        tab.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));

        table = GlobalFunctions.createListView(getBaseActivity());
        // Zero height with weight 1 lets the list fill the space left above the 44 dp toolbar.
        table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        table.setAdapter(adapter);
        // A tap selects that ECU in CarDataModel by list position and opens its info screen;
        // positions match the model list because the adapter reads it directly.
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adb, View view, int position, long arg3) {
                CarDataModel.getSharedInstance().setSelectedEcu(CarDataModel.getSharedInstance().getEcusReflash().get(position));
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + CarDataModel.getSharedInstance().getSelectedEcu().getEcuName());
                setTabElements();

                getBaseActivity().switchFragment(new ReflashInfoFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);

                // Force selection on tablet
                if (getBaseActivity().getModel() != BaseModel.PHONE) {
                    // On tablets the detail opens beside the list, so the list is redrawn to show
                    // the tapped row; phones skip this because the list is replaced.
                    lastSelected = position;
                    adapter.notifyDataSetChanged();
                    table.invalidateViews();
                }
            }
        });

		// Table is added before the toolbar, so the toolbar sits at the bottom.
		layout.addView(table);
        layout.addView(tab);

		return finalizeFragment(layout);
	}

    /**
     * Posted through hidingTimer after a failed first load; it switches back to the main menu with
     * a backward animation.
     */
    private final Runnable runnable1 = new Runnable() {
        public void run() {
            goBackNow();
        }
    };

    /**
     * Holds the handler that owns runnable1, so onPause and a repeated failure can cancel the
     * pending return.
     */
    private Handler hidingTimer;

    private void goBackNow() {
        getBaseActivity().switchFragment(new MainMenuFragment(), BaseDestination.LEFT, BaseDirection.BACK);
    }

	@Override
	public BaseBackAction onBackPressed() {
		return BaseBackAction.SWITCH_BACK;
	}
	
	@Override
	public BaseFragment getPreviousFragment() {
		return new MainMenuFragment();
	}

    /**
     * Starts a fresh ECU info load: prepares the reflash module, marks the info not ready, and
     * sends GAP request 37 with argument 0xff, with this fragment as listener. The answer arrives
     * later through notifyListener.
     */
    private void loadEcuInfo() {
        willLoadEcuInfo = false;
        CarDataModel.getSharedInstance().prepareReflashModule();
        CarDataModel.getSharedInstance().setEcuInfoReady(false);
        GapProtocolModel.ecuRequest(37, 0xff, this);

        // Counts are reset here and not on completion; totalUpdatableEcu is counted from the list
        // as it stands right after prepareReflashModule. Example: five ECUs with two NOT_UPDATABLE
        // give a total of 3.
        selectedEcuCount = 0;
        totalUpdatableEcu = 0;

        for (EcuData data : CarDataModel.getSharedInstance().getEcusReflash()) {
            if (data.stateForReflash() != EcuReflashCapabilities.NOT_UPDATABLE) {
                totalUpdatableEcu++;
            }
        }
    }

    /**
     * List adapter that reads the model list on each call; it keeps no copy of the rows.
     */
    private class ReflashEcuAdapter extends BaseAdapter {
        private final Context ctx;
        /**
         * Set to -1 in the constructor and otherwise changed only through the setter.
         */
        private int selectedIndex;

        public ReflashEcuAdapter(Context ctx) {
            this.ctx = ctx;

            setSelectedIndex(-1);
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public void setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }

        /**
         * Reuses a recycled CellView when one is given, else builds a new one; the second label
         * and its color come from the ECU's reflash capability.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellView view;
            if (convertView == null) {
                view = new CellView(ctx, CellViewType.DOUBLE_VERTICAL, true);
            }else {
                view = (CellView) convertView;
            }

            EcuData currentEcuData = CarDataModel.getSharedInstance().getEcusReflash().get(position);
            EcuReflashCapabilities reflashState = currentEcuData.stateForReflash();

            view.setPrimaryLabel(currentEcuData.getEcuName());
            // Position and count are passed so the cell can style itself for its place in the
            // list.
            view.updateCell(position, getCount());

            if (reflashState == EcuReflashCapabilities.LATEST) {
                view.setSecondaryLabel(getResources().getString(R.string.reflash_latest_version), LabelColor.POSITIVE);
            }else if (reflashState == EcuReflashCapabilities.UPDATABLE || (reflashState == EcuReflashCapabilities.CHOICE && currentEcuData.isToReflash())) {
                view.setSecondaryLabel(getResources().getString(R.string.reflash_update_available), LabelColor.WARNING);
            }else if (reflashState == EcuReflashCapabilities.NO_INFO) {
                view.setSecondaryLabel(getResources().getString(R.string.reflash_no_info), LabelColor.NEGATIVE);
            }else if (reflashState == EcuReflashCapabilities.NOT_UPDATABLE) {
                view.setSecondaryLabel(getResources().getString(R.string.reflash_cannot_update), LabelColor.WARNING);
            }else if (reflashState == EcuReflashCapabilities.NO_ASSEMBLIES) {
                view.setSecondaryLabel(getResources().getString(R.string.reflash_no_assembly), LabelColor.NEGATIVE);
            }else if (reflashState == EcuReflashCapabilities.HARDWARE_FOUND) {
                // Example: three matching assemblies give a label of "3" followed by the
                // assemblies-found string.
                view.setSecondaryLabel(String.format("%d %s", currentEcuData.getMatchingAssemblies().size(), getResources().getString(R.string.reflash_assemblies_found)), LabelColor.WARNING);
            }else if (reflashState == EcuReflashCapabilities.CHOICE) {
                view.setSecondaryLabel(String.format("%d %s", currentEcuData.getMatchingAssemblies().size(), getResources().getString(R.string.reflash_assemblies_found)), LabelColor.WARNING);
            }else if (reflashState == EcuReflashCapabilities.OUTDATED) {
                view.setSecondaryLabel(getUpdateState(currentEcuData), LabelColor.WARNING);
            }else {
                view.setSecondaryLabel("", LabelColor.POSITIVE);
            }

            // The check mark uses the same rule as selectedEcuCount, so marks and the toolbar stay
            // in agreement.
            view.setChecked(currentEcuData.isToReflash() && currentEcuData.getMatchedAssembly().getPackageID() != -1);

            return (View)view;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Row count is the live size of the model list, so an emptied list after a failed load
         * shows no rows.
         */
        @Override
        public int getCount() {
            return CarDataModel.getSharedInstance().getEcusReflash().size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
    }

    /**
     * Toggles an ECU's reflash mark from a row button and keeps selectedEcuCount in step, then
     * raises REFLASH_UPDATE with selfUpdate set, so notifyCar redraws without counting again.
     */
    private void didPressButton(Button b) {
        // The button tag holds the row index plus 3. Example: tag 5 means row 2.
        int index = (int) b.getTag() - 3;
        EcuData currentEcuData = CarDataModel.getSharedInstance().getEcusReflash().get(index);

        // An unmarked CHOICE ECU needs an assembly picked first, so the info screen opens instead
        // of toggling the mark.
        if (currentEcuData.getReflashState().getVal() == EcuReflashState.CHOICE.getVal() && !currentEcuData.isToReflash()) {
            CarDataModel.getSharedInstance().setSelectedEcu(currentEcuData);
            getBaseActivity().switchFragment(new ReflashInfoFragment(), BaseDestination.RIGHT, BaseDirection.FORWARD);
            return;
        }

        if (!currentEcuData.isToReflash()) {
            // Marking is only allowed while the count is below 1, so at most one counted ECU can
            // be marked through this path; when the count is 1 or more the press changes nothing
            // but still raises the update.
            if (selectedEcuCount < 1) {
                currentEcuData.setToReflash(!currentEcuData.isToReflash());
                if (currentEcuData.getMatchedAssembly().getPackageID() != -1) {
                    selectedEcuCount++;
                }
            }
        }else {
            currentEcuData.setToReflash(!currentEcuData.isToReflash());
            if (currentEcuData.getMatchedAssembly().getPackageID() != -1) {
                selectedEcuCount--;
            }
            // After unmarking a CHOICE ECU its state is validated again, so the row returns to
            // showing its assembly count.
            if (currentEcuData.getReflashState().getVal() == EcuReflashState.CHOICE.getVal()) {
                currentEcuData.validateReflash();
            }
        }

        selfUpdate = true;
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
    }

    /**
     * Opens the upload screen and passes this fragment as caller.
     */
    private void reflashPressed() {
        ReflashUploadFragment frag = new ReflashUploadFragment();
        frag.setCaller(this);
        getBaseActivity().switchFragment(frag, BaseDestination.LEFT, BaseDirection.FORWARD);
    }

    /**
     * Opens the log screen, carrying over offline mode so it shows the matching data.
     */
    private void showLogs() {
        ReflashInfoLogFragment frag = new ReflashInfoLogFragment();
        if (offlineMode) {
            frag.setOffline();
        }
        getBaseActivity().switchFragment(frag, BaseDestination.RIGHT, BaseDirection.FORWARD);
    }

    private void selectAllEcus() {
        for (EcuData data : CarDataModel.getSharedInstance().getEcusReflash()) {
            data.setToReflash(true);
        }
        // The count is set to the stored total and not recounted, so the toolbar compares the same
        // two numbers it uses for the select-all title.
        selectedEcuCount = totalUpdatableEcu;
        selfUpdate = true;
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
    }

    private void deselectAllEcus() {
        for (EcuData data : CarDataModel.getSharedInstance().getEcusReflash()) {
            data.setToReflash(false);
        }
        selectedEcuCount = 0;
        selfUpdate = true;
        CarDataModel.getSharedInstance().notifyListeners(CarEvent.REFLASH_UPDATE);
    }

    /**
     * Flags read by getMailText and getNextTableContent: useHTML picks HTML markup over plain
     * text, useCSS allows the ECU tables in HTML, and useEmbeddedCSS adds inline styles to them.
     */
    private boolean useHTML = false;
    private boolean useCSS = false;
    private boolean useEmbeddedCSS = false;

    /**
     * Builds an email intent whose body is the ECU report, reduced in size when it exceeds 250000
     * characters, with the full report also attached as a file in that case.
     */
    private void sendMail() {
        useEmbeddedCSS = true;
        useCSS = true;

        // The intent is typed as text/html, so the chooser lists apps that accept that type.
        Intent sendIntent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        sendIntent.setType("text/html");

        String textContent = getMailText();

        // First fallback drops inline styles; if still over 250000, CSS is dropped too, which in
        // HTML mode replaces all ECU tables with the error string.
        if (textContent.length() > 250000) {
            useEmbeddedCSS = false;
            textContent = getMailText();

            if (textContent.length() > 250000) {
                useCSS = false;
                textContent = getMailText();
            }

            // Both flags are restored before the full report is built for the attachment, so the
            // attachment always carries the complete styled report while the body keeps the
            // reduced text.
            useEmbeddedCSS = true;
            useCSS = true;

            String string = getMailText();

            // The file is written to external storage under a fixed name, so each export replaces
            // the previous one.
            String path = GlobalFunctions.getExternalStorageDirectory() + File.separator + "ecu_info.html";
            GlobalFunctions.saveFileAsString(new File(path), string);

            File file = new File(path);
            Uri uri = null;
            // The file is only attached if the write produced it; the FileProvider authority is
            // the package name plus ".provider", which must match the manifest entry.
            if (file.exists()) {
                GlobalFunctions.makeFileWorldReadable(file);
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(getBaseActivity(), getBaseActivity().getApplicationContext().getPackageName() + ".provider", file);
                sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
            }
        }

        // The subject carries the altered VIN unless the user hides it, in which case the
        // hidden-VIN string takes its place.
        if (!GlobalFunctions.userWantsVINHidden()) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s %s %s", getResources().getString(R.string.general_ecu_infos),
                    getResources().getString(R.string.on_string),
                    BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin()));
        }else {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(Locale.getDefault(), "%s %s %s", getResources().getString(R.string.general_ecu_infos),
                    getResources().getString(R.string.on_string),
                    getResources().getString(R.string.email_vin_hidden_user_settings)));
        }

        // The body uses textContent, which may be the reduced version, while the attachment holds
        // the full one.
        sendIntent.putExtra(Intent.EXTRA_TEXT, textContent);
        sendIntent.putExtra(Intent.EXTRA_EMAIL, GlobalFunctions.getDefaultEmail(getBaseActivity()));

        try {
            getBaseActivity().startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.email_chooser)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getBaseActivity(), String.format(Locale.getDefault(), "%s", getResources().getString(R.string.email_chooser_fail)), Toast.LENGTH_SHORT).show();
        }
    }

	/**
	 * Assembles the report: a VIN line, the current date and time, the tool's firmware name, then
	 * one block per ECU in list order; the line break is "<br>" in HTML mode and "\n" otherwise.
	 */
	private String getMailText() {
        // The pattern gives a time such as 2024/03/05 14:07:09, formatted in the device's default
        // locale and time zone.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();

        String newLine = "\n";
        if (useHTML) {
            newLine = "<br>";
        }

		StringBuilder builder = new StringBuilder("");

        if (useHTML) {
            builder = builder.append("<!DOCTYPE html>").append("<html lang='en'>").append("<head>").append("<title>Ecu Info</title>").append("</head>").append("<body>");
        }

        if (!GlobalFunctions.userWantsVINHidden()) {
            builder = builder.append(String.format("%s: %s%s", getResources().getString(R.string.device_connection_vin_found), BluetoothControlModel.getSharedInstance().getCurrentlyUsedDevice().getAlteredVin(), newLine));
        }else {
            builder = builder.append(String.format("%s: %s%s", getResources().getString(R.string.device_connection_vin_found), getResources().getString(R.string.email_vin_hidden_user_settings), newLine));
        }
        builder = builder.append(String.format("%s %s%s", getResources().getString(R.string.email_content_vehicle), dateFormat.format(date), newLine));
        builder = builder.append(String.format("%s %s%s",   getResources().getString(R.string.email_content_tool),
                CarDataModel.getSharedInstance().getDeviceFirmName(getBaseActivity()),
                newLine));

        // Only the HTML form without CSS drops the ECU blocks; plain-text mode always includes
        // them.
        if (!useCSS && useHTML) {
            builder = builder.append(getResources().getString(R.string.error_string));
        }else {
            for (int ii = 0; ii < CarDataModel.getSharedInstance().getEcusReflash().size(); ii++) {
                EcuData data = CarDataModel.getSharedInstance().getEcusReflash().get(ii);

                builder = builder.append(getNextTableContent(data));
            }
        }

        if (useHTML) {
            builder = builder.append("</body>").append("</html>");
        }

		return builder.toString();
	}

    /**
     * Renders one ECU: its name and capability text, a table of installed and hardware parts, an
     * optional module code row, and for HARDWARE_FOUND and CHOICE one table per matching assembly
     * with its parts and rules.
     */
    private String getNextTableContent(EcuData data) {
        String tableStyle = "";
        String headerStyle = "";
        String cellStyle = "";
        String rowOddStyle = "";
        String rowEvenStyle = "";

        // Styles stay empty unless embedded CSS is on, and the style='' attributes are then left
        // blank.
        if (useEmbeddedCSS) {
            // html elements
            tableStyle = "margin: auto; font-family: Segoe UI; box-shadow: 10px 10px 5px #888; border: thin ridge grey;";
            headerStyle = "background: #ab001a; color: #fff; max-width: 400px; padding: 5px 10px; text-align: center;";
            cellStyle = "font-size: 14px; padding: 5px 20px; color: #000;";
            rowOddStyle = "background: #ffeeee;";
            rowEvenStyle = "background: #ffaaaa;";
        }

        StringBuilder builder = new StringBuilder("");

        String rowContent = "";
        int assembliesCount;

        // assembliesCount is a mode and not a count: 1 adds the match column to each part row, 2
        // adds one option table per matching assembly, and 0 adds neither.
        EcuReflashCapabilities reflashState = data.stateForReflash();

        if (reflashState == EcuReflashCapabilities.LATEST) {
            assembliesCount = 0;

            rowContent = getResources().getString(R.string.reflash_latest_version);
        }else if (reflashState == EcuReflashCapabilities.UPDATABLE) {
            assembliesCount = 1;

            rowContent = getResources().getString(R.string.reflash_update_available);
        }else if (reflashState == EcuReflashCapabilities.NO_INFO) {
            assembliesCount = 0;

            rowContent = getResources().getString(R.string.reflash_no_info);
        }else if (reflashState == EcuReflashCapabilities.NOT_UPDATABLE) {
            assembliesCount = 0;

            rowContent = getResources().getString(R.string.reflash_cannot_update);
        }else if (reflashState == EcuReflashCapabilities.NO_ASSEMBLIES) {
            assembliesCount = 0;

            rowContent = getResources().getString(R.string.reflash_no_assembly);
        }else if (reflashState == EcuReflashCapabilities.HARDWARE_FOUND) {
            assembliesCount = 2;

            rowContent = String.format("%d %s", data.getMatchingAssemblies().size(), getResources().getString(R.string.reflash_assemblies_found));
        }else if (reflashState == EcuReflashCapabilities.CHOICE) {
            assembliesCount = 2;

            // CHOICE uses the choose title here, while the list row shows the assembly count
            // instead.
            rowContent = getResources().getString(R.string.choose_title);
        }else if (reflashState == EcuReflashCapabilities.OUTDATED) {
            assembliesCount = 1;

            rowContent = getUpdateState(data);
        }else {
            assembliesCount = 0;
        }

        // HTML puts the name and capability in headings; plain text puts them under a dashed
        // separator line.
        if (useHTML) {
            // first table row title
            builder = builder.append(String.format("<h2 style='text-align: center;'>%s</h2>", data.getEcuName()));
            // second table row title
            builder = builder.append(String.format("<h3 style='text-align: center;'>%s</h3>", rowContent));
        }else {
            builder = builder.append(String.format("\n------------------------------------------------------\n\n%s\n%s\n", data.getEcuName(), rowContent));
        }

        // must show installed assemblies first
        ArrayList<VehPartData> assems = new ArrayList<>(data.getSortedAssemblies());

        // add the hardware PNs
        for (VehPartData pn : data.getCurrentAssemblies()) {
            // Hardware parts already among the sorted assemblies are skipped, so each part appears
            // once before the combined list is sorted again.
            if (!assems.contains(pn)) {
                assems.add(pn);
            }
        }

        assems = data.sortAssemblies(assems);

        // The parts table and the module code are only written when at least one part exists.
        if (assems.size() > 0) {
            if (useHTML) {
                builder = builder.append(String.format(Locale.CANADA, "<table style='%s'><tr style='%s'><th style='%s'>Name</th><th style='%s'>Part</th>", tableStyle, rowEvenStyle, headerStyle, headerStyle));
            }else {
                builder.append("\n");
            }

            // The match header cells are only added in HTML mode with assembliesCount 1, matching
            // the operator column that getNextContent adds to each row.
            if (assembliesCount == 1) {
                if (useHTML) {
                    builder = builder.append(String.format(Locale.CANADA, "<th style='%s'></th><th style='%s'>Part Number</th>", headerStyle, headerStyle));
                }
            }

            if (useHTML) {
                builder = builder.append("</tr>");
            }

            int jj = 0;
            // Even indices get the even style, so the first row matches the header row. jj is
            // declared outside the loop because the module code row below continues the striping.
            for (jj = 0; jj < assems.size(); jj++) {
                VehPartData pn = assems.get(jj);

                String style = rowOddStyle;
                if (jj % 2 == 0) {
                    style = rowEvenStyle;
                }

                builder = builder.append(getNextContent(pn, assembliesCount == 1, style, cellStyle));
            }

            if (data.getModuleCode() != null) {
                if (useHTML) {
                    String style = rowOddStyle;
                    // After the loop, jj equals the number of parts. Example: three parts use
                    // indices 0 to 2, so the module code row gets index 3 and the odd style.
                    if (jj % 2 == 0) {
                        style = rowEvenStyle;
                    }

                    builder = builder.append(String.format("<tr style='%s'><td style='%s' width='150'>%s</td><td style='%s' width='300'>%s</td></tr>", style, cellStyle, "Module Code", cellStyle, data.getModuleCode()));
                }else {
                    // The plain-text module code line ends with no newline, so the next block's
                    // separator follows it directly.
                    builder = builder.append(String.format("Module Code = %s", data.getModuleCode()));
                }
            }

            if (useHTML) {
                builder = builder.append("</table>");
            }
        }

        if (assembliesCount == 2) {
            int idx = 1;

            // Options are numbered from 1 in the order of the matching assemblies.
            for (AssemblyData assemblyData : data.getMatchingAssemblies()) {
                if (useHTML) {
                    builder = builder.append(String.format("<br><table style='%s'><tr style='%s'><th style='%s' colspan='2'>Option %d</th></tr>", tableStyle, rowEvenStyle, headerStyle, idx));
                    builder = builder.append(String.format("<tr style='%s'><th style='%s'>Part</th><th style='%s'>Part Number</th></tr>", rowEvenStyle, headerStyle, headerStyle));
                }else {
                    builder = builder.append(String.format("\n*****\n\nOption %d\n\n", idx));
                }

                // cellIdx counts HTML rows within one option table for striping; plain-text mode
                // never increments it.
                int cellIdx = 0;

                if (assemblyData.getAssemPN() != null) {
                    if (useHTML) {
                        String style = rowOddStyle;
                        if (cellIdx % 2 == 0) {
                            style = rowEvenStyle;
                        }
                        // The alternate part number is preferred when it is not empty, else the
                        // main part number is shown.
                        builder = builder.append(String.format("<tr style='%s'><td style='%s'>%s</td><td style='%s'>%s</td></tr>", style, cellStyle, assemblyData.getAssemPN().getPartName(), cellStyle, !assemblyData.getAssemPN().getPartNumberAlt().equalsIgnoreCase("") ? assemblyData.getAssemPN().getPartNumberAlt() : assemblyData.getAssemPN().getPartNumber()));
                        cellIdx++;
                    }else {
                        builder = builder.append(String.format("%s = %s\n", assemblyData.getAssemPN().getPartName(), !assemblyData.getAssemPN().getPartNumberAlt().equalsIgnoreCase("") ? assemblyData.getAssemPN().getPartNumberAlt() : assemblyData.getAssemPN().getPartNumber()));
                    }
                }

                // the rules header row reuses the style of the last file row
                String rowStyle = "";

                for (VehPartData pn : assemblyData.getFilesPN()) {
                    if (useHTML) {
                        String style = rowOddStyle;
                        if (cellIdx % 2 == 0) {
                            style = rowEvenStyle;
                        }
                        // Remembers the last file row's style for the rules header row; if there
                        // are no files it stays empty.
                        rowStyle = style;
                        builder = builder.append(String.format("<tr style='%s'><td style='%s'>%s</td><td style='%s'>%s</td></tr>", style, cellStyle, pn.getPartName(), cellStyle, !pn.getPartNumberAlt().equalsIgnoreCase("") ? pn.getPartNumberAlt() : pn.getPartNumber()));
                        cellIdx++;
                    }else {
                        builder = builder.append(String.format("%s = %s\n", pn.getPartName(), !pn.getPartNumberAlt().equalsIgnoreCase("") ? pn.getPartNumberAlt() : pn.getPartNumber()));
                    }
                }

                // The rules header is written lazily before the first rule, so an option with no
                // rules gets no rules header.
                boolean showRules = false;
                // Striping restarts at 0 for the rule rows.
                cellIdx = 0;

                for (RulesetData ruleset : assemblyData.getUsefulRules()) {
                    for (RuleData rule : ruleset.getRules()) {
                        String ruleName = null;
                        String ruleValue = null;
                        int ruleState = 0;

                        RuleInterpreter interpreter = RuleInterpreter.getInterpreter(rule);
                        // A known interpreter with a description gives both the rule's label and
                        // its state; otherwise the label is the rule type, with " / subtype" added
                        // when the subtype is not empty.
                        if (interpreter != null && interpreter.getRuleDescription() != null) {
                            ruleState = interpreter.interpretRule(rule);

                            ruleName = interpreter.getRuleDescription();
                            ruleValue = rule.getDescription() != null ? rule.getDescription() : rule.getValue();
                        }else {
                            ruleName = rule.getSubtype() == null || rule.getSubtype().length() == 0 ? rule.getType() : String.format("%s / %s", rule.getType(), rule.getSubtype());
                            ruleValue = rule.getDescription() != null ? rule.getDescription() : rule.getValue();

                            // The fallback state 2 matches neither color below, so uninterpreted
                            // rules keep black text.
                            ruleState = 2;
                        }

                        if (!showRules) {
                            showRules = true;
                            if (useHTML) {
                                builder = builder.append(String.format("<tr style='%s'><th style='%s'>%s</th><th style='%s'>%s</th></tr>", rowStyle, headerStyle, "Rule Name", headerStyle, "Required Value"));
                            }else {
                                builder = builder.append(String.format("\nRequired Rules\n"));
                            }
                        }

                        String textColor = "color:black;";

                        // State 0 shows the required value in red, 1 in green, and any other value
                        // in black; the color only appears in the HTML output.
                        if (ruleState == 0) {
                            textColor = "color:red;";
                        }else if (ruleState == 1) {
                            textColor = "color:green;";
                        }

                        if (useHTML) {
                            String style = rowOddStyle;
                            if (cellIdx % 2 == 0) {
                                style = rowEvenStyle;
                            }
                            builder = builder.append(String.format("<tr style='%s'><td style='%s' width='150'>%s</td><td style='%s%s' width='300'>%s</td></tr>", style, cellStyle, ruleName, cellStyle, textColor, ruleValue));

                            cellIdx++;
                        }else {
                            builder = builder.append(String.format("%s = %s\n", ruleName, ruleValue));
                        }
                    }
                }

                if (useHTML) {
                    builder = builder.append("</table>");
                }

                idx++;
            }
        }

        return builder.toString();
    }

    /**
     * Formats one part row: the VIN may be masked, an alternate number is appended after " = ",
     * and when isUpdatable is true the match is appended after "=" if similar or after "->" with
     * its part number if not.
     */
    private String getNextContent(VehPartData pn, boolean isUpdatable, String rowStyle, String cellStyle) {
        String partNumber = pn.getPartNumber();

        if (pn.getPartType() == 4) { // vin
            if (GlobalFunctions.userWantsVINHidden()) {
                partNumber = getResources().getString(R.string.hidden_vin_title);
            }else if (GlobalFunctions.userWantsVINObfuscated()){
                if (CarDataModel.getSharedInstance().isValidVin(partNumber)) {
                    // Example: a valid 17-character VIN keeps its first 11 characters followed by
                    // six zeros.
                    partNumber = partNumber.substring(0, 11).concat("000000");
                }
            }
        }

        VehPartData match = pn.getMatch();
        String matchPartNumber = "";

        String operator = "";

        if (pn.getPartNumberAlt() != null && !pn.getPartNumberAlt().equalsIgnoreCase("")) {
            partNumber = partNumber.concat(String.format(" = %s", pn.getPartNumberAlt()));
        }

        // With no match, operator and match text stay empty, so an updatable row ends with two
        // spaces.
        if (match != null) {
            // When the part is similar to its match, the up-to-date string replaces the match's
            // part number.
            if (pn.isSimilarTo(match, 0)) {
                matchPartNumber = getResources().getString(R.string.reflash_up_to_date);

                operator = "=";
            }else {
                matchPartNumber = match.getPartNumber();

                operator = "->";
            }
        }

        if (isUpdatable) {
            partNumber = String.format("%s %s %s", partNumber, operator, matchPartNumber);
        }

        if (useHTML) {
            // create a cell for the pn part name
            return String.format("<tr style='%s'><td style='%s' width='150'>%s</td><td style='%s' width='300'>%s</td></tr>", rowStyle, cellStyle, pn.getPartName(), cellStyle, partNumber);
        }

        return String.format("%s = %s\n", pn.getPartName(), partNumber);
    }

    /**
     * Builds the outdated label; with pathfinder resolution on, it adds a support note based on
     * reflash size. Example: 0 gives unknown, 1500000 gives supported, and 2500000 gives not
     * supported.
     */
    private String getUpdateState(EcuData data) {
        if (CarDataModel.getSharedInstance().isPathfinderResolution()) {
            String supported;
            if (data.getReflashSize() == 0) {
                supported = getResources().getString(R.string.reflash_update_support_unknown);
            }else if (data.getReflashSize() < 2000000) {
                supported = getResources().getString(R.string.reflash_update_supported);
            }else {
                supported = getResources().getString(R.string.reflash_update_not_supported);
            }

            return String.format(Locale.CANADA, "%s (%s)", getResources().getString(R.string.reflash_outdated_assemblies), supported);
        }else {
            return getResources().getString(R.string.reflash_outdated_assemblies);
        }
    }

    /**
     * Uploads the ECU info string with an empty comment and a fixed sharing code; the request is
     * tagged with WEB_GOT_REGISTRATION and passes null as its last argument.
     */
    private void sendDataOnline(int type) {
        String data = CarDataModel.getSharedInstance().ecuInfoDataAsString(offlineMode, type);

        HashMap<String,String> params = new HashMap<String,String>();
        params.put("data", data);
        params.put("comment", "");
        params.put("sharingCode", "<ftuner>");

        WebDataModel.getSharedInstance().requestCommand("appEcuInfoUpload", WebEvent.WEB_GOT_REGISTRATION, params, null);
    }

    /**
     * Clears and rebuilds the toolbar from the current counts, so it must run after any change to
     * selectedEcuCount or the list; it reads tab, so it only works once onCreateView has run.
     */
    private void setTabElements() {
        tab.removeAllButtons();

        CarDataModel.getSharedInstance().getMainReflashFiles().size();
        int iconResIdMessage = GlobalFunctions.useLightDisplayMode() ? R.drawable.ic_action_email_light : R.drawable.ic_action_email;

        PaddedButton updateButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), iconResIdMessage);
        Button reflashButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.reflash_title), ButtonStyle.TEXT);

        int iconResIdRefresh = GlobalFunctions.useLightDisplayMode() ? R.drawable.ic_action_refresh_light : R.drawable.ic_action_refresh;
        PaddedButton refreshButton = GlobalFunctions.createButtonWithImage(getBaseActivity(), iconResIdRefresh);
        Button logsButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.live_value_logs), ButtonStyle.TEXT);

        int titleId = R.string.reflash_select_all;
        // The select-all title flips to deselect when the count equals the stored total. Example:
        // a total of 3 with 3 selected shows deselect all.
        if (selectedEcuCount == totalUpdatableEcu){
            titleId = R.string.reflash_deselect_all;
        }
        Button selectAllDeselectAll = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(titleId), ButtonStyle.TEXT);

        // par1 gives text buttons weight 1, so they take the width between the fixed icons and the
        // half-weight spacers.
        LinearLayout.LayoutParams par1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // Icon buttons are 44 dp squares, matching the toolbar height, with 6 dp image padding set
        // below.
        LinearLayout.LayoutParams par2 = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(getBaseActivity(), 44), GlobalFunctions.getDIP(getBaseActivity(), 44));
        View view = new View(getBaseActivity());
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));

        View view2 = new View(getBaseActivity());
        view2.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f));

        // Order from left: export icon, half spacer, reflash or logs, half spacer, refresh icon.
        tab.addButton(updateButton);
        tab.addView(view2);

        // The reflash button replaces logs once at least one counted ECU is selected.
        if (selectedEcuCount > 0) {
            tab.addButton(reflashButton);
        }else {
            tab.addButton(logsButton);
        }

        tab.addView(view);

        tab.addButton(refreshButton);

        reflashButton.setLayoutParams(par1);
        logsButton.setLayoutParams(par1);
        selectAllDeselectAll.setLayoutParams(par1);

        updateButton.setLayoutParams(par2);
        refreshButton.setLayoutParams(par2);

        updateButton.setImagePadding(GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Export");

                sendMail();
            }
        });

        reflashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Reflash");

                reflashPressed();
            }
        });

        refreshButton.setImagePadding(GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6), GlobalFunctions.getDIP(getBaseActivity(), 6));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Load Ecu Info");

                // Refresh restarts the full load even when info is ready, and resets both counts
                // until the next rebuild.
                loadEcuInfo();
            }
        });

        logsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogs();
            }
        });

        selectAllDeselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogging.log(AppLogging.LOG_GUI, 1, "De/Select All");

                // Nothing happens when no updatable ECUs were counted; otherwise it selects all
                // unless every one is already counted as selected, in which case it deselects all.
                if (totalUpdatableEcu > 0) {
                    if (selectedEcuCount != totalUpdatableEcu) {
                        selectAllEcus();
                    }else {
                        deselectAllEcus();
                    }
                }
            }
        });
    }
}
