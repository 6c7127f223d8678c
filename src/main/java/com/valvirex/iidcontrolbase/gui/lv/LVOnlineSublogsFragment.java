/*
 * Shows the sublogs of one VIN log list as the children of a single list group and lets the user
 * download, compare or rename the selected one. Tapping a row stores it in currentSublog and
 * rebuilds the toolbar. Download and Compare set isAddingGhost, put a loading overlay over the
 * frame and ask WebDataModel for the log archive. The archive reply arrives in notifyWeb, which
 * unzips it and calls viewLog; viewLog loads the sublog on a worker thread and opens
 * LVDisplayFragment. Rename sends the new name to the server and applies the name that comes back
 * in the reply.
 */
package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.LVSubLogData;
import com.valvirex.iidcontrolbase.data.VinLogList;
import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.BaseModel;
import com.valvirex.iidcontrolbase.framework.ButtonStyle;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListAdapter;
import com.valvirex.iidcontrolbase.framework.CustomExpandableListView;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ToolBarView;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.WebDataListener;
import com.valvirex.iidcontrolbase.model.WebDataModel;
import com.valvirex.iidcontrolbase.model.WebEvent;
import com.valvirex.iidcontrolbase.model.WebReply;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class LVOnlineSublogsFragment extends BaseFragment implements WebDataListener, CarDataListener {
	private CustomExpandableListView table;
	private GroupAdapter adapter;
	/**
	 * Backing list for the adapter. It comes from vinList when setVinList ran before onCreateView;
	 * otherwise onCreateView creates an empty list.
	 */
	private ArrayList<LVSubLogData> sublogs;
	private VinLogList vinList;
	/**
	 * Sublog picked in the list. Download, compare, rename and viewLog all act on it, so they need
	 * a row tap first.
	 */
	private LVSubLogData currentSublog;
	/**
	 * Sublog the last rename request was sent for. The rename reply is applied to it, not to
	 * currentSublog, which may have changed since the request.
	 */
	private LVSubLogData renamingSublog;
	/**
	 * Row index of the selection. -1 means nothing is picked, and setTabItems then adds no
	 * buttons.
	 */
	private int selectedIndex = -1;
	/**
	 * downloadLog sets this to false and addLog sets it to true before the download starts.
	 * viewLog reads it to choose loadGhostSublog or loadSublog.
	 */
	private boolean isAddingGhost;
	private FrameLayout finalFrame;
	private ToolBarView toolBar;
	/**
	 * Newest overlay made by createLoadingView. It stays null until the first download or compare.
	 */
	private FrameLayout loadingView;
	
	/**
	 * Call before the view is created; onCreateView only falls back to an empty list when sublogs
	 * is still null.
	 */
	public void setVinList(VinLogList tList) {
		vinList = tList;
		sublogs = vinList.getSublogs();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setBaseActivity((BaseActivity) getActivity());
		setViewName(getResources().getString(R.string.online_logs_string));
		finalFrame = new FrameLayout(getBaseActivity());
		LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		TextView _loadingLabel = GlobalFunctions.createLabel(getBaseActivity(), getResources().getString(R.string.loading), LabelStyle.LARGE_CENTERED);
		_loadingLabel.setVisibility(View.GONE);
		_loadingLabel.setClickable(false);
		table = GlobalFunctions.createExpandableListView(getBaseActivity());
		adapter = new GroupAdapter(getBaseActivity());
		
		if (sublogs == null) {
			sublogs = new ArrayList<>();
		}
		table.setAdapter(adapter);
		table.setGroupIndicator(null);
		table.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
		// There is only one group, so childPosition indexes sublogs directly. The toolbar is
		// rebuilt so its buttons appear once a row is chosen. Returning false leaves the click
		// unconsumed.
		table.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				currentSublog = sublogs.get(childPosition);
				selectedIndex = childPosition;
				toolBar.setVisibility(View.VISIBLE);
				table.update();
				setTabItems();
				return false;
			}
		});
		layout.addView(table);
		
		toolBar = GlobalFunctions.createToolBarView(getBaseActivity());
		layout.addView(toolBar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getBaseActivity(), 44)));
		
		layout.addView(_loadingLabel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
		_loadingLabel.setVisibility(View.GONE);
		
		finalFrame.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		finalFrame.addView(layout);
		
		// selectedIndex is still -1 here, so the toolbar stays empty until a row is tapped.
		setTabItems();
		
		return this.finalizeFragment(finalFrame);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		table.update();
	}
	
	@Override
	public void onBeingBorn() {
		super.onBeingBorn();
		CarDataModel.getSharedInstance().setCurrentLVViewMode(CarDataModel.LV_VIEW_MODE_VIEW_LOGS);
		// notifyCar receives events only between this registration and the removal in
		// onBeingKilled.
		CarDataModel.getSharedInstance().addListener(this);
	}
	
	@Override
	public void onBeingKilled() {
		super.onBeingKilled();
		CarDataModel.getSharedInstance().removeListener(this);
	}
	
	@Override
	public void notifyCar(CarEvent event) {
		if (event == CarEvent.ECU_FOUND || event == CarEvent.FAULT_CHANGED) {
			table.update();
		}
		if (event == CarEvent.LOGS_LOADED) {
			table.update();
		}
		if (event == CarEvent.NEW_SUBLOG_CREATED) {
			table.update();
		}
	}
	
	@Override
	public void notifyWeb(WebRequestData data) {
		// Download replies arrive as WEB_GOT_IMAGEFILE. Only a valid reply to the appLogDownload
		// command is unpacked; valid replies to other commands are ignored.
		if (data.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
			if (data.getCommandString().equalsIgnoreCase("appLogDownload")) {
				// The log ID names both the folder and the archive. With ID 42, 42.zip is unpacked
				// into the main dir's OnlineLogs/42/. A fixed locale keeps the digits independent
				// of the device setting.
				String ext = String.format(Locale.CANADA, "%d", currentSublog.getLogID());
				String path = GlobalFunctions.getMainDir() + "OnlineLogs/";
				File rmtLogDiff = new File(path);
				// mkdir creates one level only, so the OnlineLogs parent is made before the
				// per-log folder.
				if (!rmtLogDiff.exists()) {
					rmtLogDiff.mkdir();
				}
				path = path + ext + "/";
				File rmtLogDiffOut = new File(path);
				if (!rmtLogDiffOut.exists()) {
					rmtLogDiffOut.mkdir();
				}
				
				File zip = GlobalFunctions.getFile(String.format(Locale.CANADA, "%d.zip", currentSublog.getLogID()));
				File outDir = new File(path);
				// A failed unzip is printed, the overlay is hidden and viewLog does not run.
				try {
					GlobalFunctions.unzip(zip, outDir);
				} catch (Exception e) {
					e.printStackTrace();
					hideLoadingView();
					return;
				}
				
				viewLog();
			}
		}
		// Any invalid image-file reply, whatever its command string, hides the overlay so the
		// screen does not stay covered.
		if (data.getCommand() == WebEvent.WEB_GOT_IMAGEFILE && data.getResponseResult() != WebReply.WEB_REPLY_VALID) {
			hideLoadingView();
		}
		// The reply body, decoded as UTF-8, becomes the new name. It is applied to the sublog
		// the rename request was sent for.
		if (data.getCommand() == WebEvent.WEB_GOT_REGISTRATION && data.getResponseResult() == WebReply.WEB_REPLY_VALID) {
			if (data.getCommandString().equalsIgnoreCase("appOnlineSubLogsUpdateName")) {
				String name = new String(data.getCurrentFile().getFileData(), StandardCharsets.UTF_8);
				renamingSublog.setName(name);
				CarDataModel.getSharedInstance().saveSublogList();
				table.update();
			}
		}
	}
	
	// This is where a fragment decides what to do upon a back press.
	@Override
	public BaseBackAction onBackPressed() {
		// On any model other than a phone, the bottom pane is first switched to an empty fragment.
		// The caller then returns to the left full pane. IGNORE is returned because the switching
		// is already done here.
		if (getBaseActivity().getModel() != BaseModel.PHONE) {
			getBaseActivity().switchFragment(new BaseFragment(), BaseDestination.BOTTOM, BaseDirection.BACK);
		}
		getBaseActivity().switchFragment(getCaller(), BaseDestination.LEFT_FULL, BaseDirection.BACK);
		return BaseBackAction.IGNORE;
	}
	
	@Override
	public BaseFragment getPreviousFragment() {
		return getCaller();
	}
	
	/**
	 * Presents every sublog as a child of group 0. The group header itself is an empty layout.
	 */
	private class GroupAdapter extends CustomExpandableListAdapter {
		private final Context ctx;
		
		public GroupAdapter(Context context) {
			ctx = context;
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// groupPosition is ignored because only group 0 exists.
			return sublogs.get(childPosition);
		}
		
		@Override
		public Object getGroup(int groupPosition) {
			return 0;
		}
		
		
		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns the number of sublogs, or 0 for an empty list.
			if (sublogs.size() != 0) {
				return sublogs.size();
			}
			return 0;
		}
		
		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			LVSubLogData subLog = sublogs.get(childPosition);
			// A cell is built only when no recycled view is passed in. It is a vertical layout
			// with the name row at index 0 and the details row at index 1, each holding one label.
			// The getChildAt lookups below rely on that order.
			if (convertView == null) {
				LinearLayout parentCell = GlobalFunctions.createVerticalLayout(getBaseActivity());
				convertView = parentCell;
				parentCell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				LinearLayout detailsLayout = GlobalFunctions.createHorizontalLayout(ctx);
				detailsLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				LinearLayout nameLayout = GlobalFunctions.createHorizontalLayout(ctx);
				nameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				
				TextView nameLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
				nameLabel.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
				nameLabel.setLayoutParams(new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(getBaseActivity(), 35), 1.0F));
				nameLabel.setTypeface(GlobalFunctions.getRobotoFont(getActivity(), Typeface.BOLD));
				
				// Details
				TextView detailsLabel = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
				LinearLayout.LayoutParams detailsParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
				detailsParams.setMargins(GlobalFunctions.getDIP(ctx, 0), 0, 0, 0);
				detailsLabel.setLayoutParams(detailsParams);
				detailsLabel.setLineSpacing(8.0F, 1.0F);
				detailsLabel.setPadding(GlobalFunctions.getDIP(ctx, 10), GlobalFunctions.getDIP(ctx, 10), 0, GlobalFunctions.getDIP(ctx, 10));
				
				detailsLayout.addView(detailsLabel);
				
				nameLayout.addView(nameLabel);
				
				parentCell.addView(nameLayout);
				parentCell.addView(detailsLayout);
			}
			
			LinearLayout parentCell = (LinearLayout) convertView;
			LinearLayout nameLayout = (LinearLayout) parentCell.getChildAt(0);
			LinearLayout detailsLayout = (LinearLayout) parentCell.getChildAt(1);
			
			TextView detailsLabel = (TextView) detailsLayout.getChildAt(0);
			TextView nameLabel = (TextView) nameLayout.getChildAt(0);
			
			
			// The details are HTML: bold titles for VIN, log date and duration, separated by <br>.
			// The duration is end time minus start time; for example, start 1000 and end 61000
			// passes 60000 to timeAsString.
			String textOBD = "<b>" + getString(R.string.device_connection_vin_found) + ":</b> " + subLog.getLogRef().getVin()
					+ "<br><b>" + getString(R.string.lv_log_date_title) + ":</b> " + subLog.getLogRef().getDateString() + "<br><b>" + getString(R.string.log_duration_string) + ":</b> " + GlobalFunctions.timeAsString(subLog.getEndTime() - subLog.getStartTime());
			
			nameLabel.setText(subLog.getName());
			detailsLabel.setText(Html.fromHtml(textOBD, Html.FROM_HTML_MODE_LEGACY));
			
			return convertView;
		}
		
		@Override
		public int getGroupCount() {
			return 1;
		}
		
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LinearLayout layout = GlobalFunctions.createVerticalLayout(getBaseActivity());
				convertView = layout;
				layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return convertView;
		}
	}
	
	/**
	 * Sends the sublog's own ID, not its log ID, with the new name. The reply comes back through
	 * notifyWeb as WEB_GOT_REGISTRATION.
	 */
	private void requestSubLogUpdateForLog(LVSubLogData subLog, String name) {
		HashMap<String, String> tParams = new HashMap<>();
		renamingSublog = subLog;
		tParams.put("id", String.format(Locale.CANADA, "%d", subLog.getID()));
		tParams.put("name", name);
		
		WebDataModel.getSharedInstance().requestCommand("appOnlineSubLogsUpdateName", WebEvent.WEB_GOT_REGISTRATION, tParams, this);
	}
	
	/**
	 * Reached only from a download reply, after createLoadingView has set loadingView. Loading
	 * runs off the UI thread, and loadingView.post hands the overlay change and the fragment
	 * switch back to the UI thread.
	 */
	private void viewLog() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed View");
		// On tablets the display fragment opens at once and the sublog loads while it is shown.
		// The overlay is hidden when loading ends.
		if (getBaseActivity().getModel() == BaseModel.TABLET) {
			LVDisplayFragment displayFrag = new LVDisplayFragment();
			displayFrag.setCurrentLog(currentSublog.getLogRef());
			getBaseActivity().switchFragment(displayFrag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isAddingGhost) {
						CarDataModel.getSharedInstance().loadGhostSublog(currentSublog);
					} else {
						CarDataModel.getSharedInstance().loadSublog(currentSublog);
					}
					loadingView.post(new Runnable() {
						@Override
						public void run() {
							loadingView.getChildAt(0).clearAnimation();
							loadingView.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		} else {
			// On other models the display opens only after loading finishes, with hasLogs set. On
			// a phablet the bottom pane is brought on screen first.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (isAddingGhost) {
						CarDataModel.getSharedInstance().loadGhostSublog(currentSublog);
					} else {
						CarDataModel.getSharedInstance().loadSublog(currentSublog);
					}
					loadingView.post(new Runnable() {
						@Override
						public void run() {
							LVDisplayFragment displayFrag = new LVDisplayFragment();
							displayFrag.setCurrentLog(currentSublog.getLogRef());
							displayFrag.hasLogs = true;
							
							if (getBaseActivity().getModel() == BaseModel.PHABLET) {
								getBaseActivity().bottomOnScreen(true);
							}
							getBaseActivity().switchFragment(displayFrag, BaseDestination.BOTTOM, BaseDirection.FORWARD);
							loadingView.getChildAt(0).clearAnimation();
							loadingView.setVisibility(View.GONE);
						}
					});
				}
			}).start();
		}
	}
	
	private void renameLog() {
		AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Rename");
		EditText tInput = GlobalFunctions.createEditText(getBaseActivity(), getResources().getString(R.string.log_name_hint), EditTextStyle.Dialog);
		tInput.hasFocus();
		tInput.setMaxLines(1);
		tInput.setInputType(InputType.TYPE_CLASS_TEXT);
		CustomDialog dialog = new CustomDialog(getBaseActivity(), getResources().getString(R.string.name_log_title), getResources().getString(R.string.new_log_name_description), tInput, DialogButtons.YES_NO);
		dialog.setPositiveButton(getResources().getString(R.string.ok_string), v -> {
			AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
			String input = tInput.getText().toString();
			// An empty name sends no request. A name of only spaces is still sent.
			if (!input.equalsIgnoreCase("")) {
				requestSubLogUpdateForLog(currentSublog, input);
			}
		});
		dialog.setNegativeButton(getResources().getString(R.string.cancel_string), v -> AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Cancel"));
		dialog.create();
	}
	
	/**
	 * Download loads the sublog as the main log, while addLog below loads it as a ghost. Both read
	 * currentSublog, so a row must be selected first.
	 */
	private void downloadLog() {
		isAddingGhost = false;
		createLoadingView();
		WebDataModel.getSharedInstance().downloadLogWithId(currentSublog.getLogID(), this);
	}
	
	private void addLog() {
		isAddingGhost = true;
		createLoadingView();
		WebDataModel.getSharedInstance().downloadLogWithId(currentSublog.getLogID(), this);
	}
	
	/**
	 * Each call adds a fresh overlay on top of the frame. An earlier overlay stays in the frame,
	 * hidden, and only the newest is kept in loadingView.
	 */
	private void createLoadingView() {
		FrameLayout _loadingView = GlobalFunctions.createLoadingView(getBaseActivity());
		loadingView = _loadingView;
		finalFrame.addView(_loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Does nothing when no overlay has been created yet, for example when a failure reply comes
	 * without a prior download.
	 */
	private void hideLoadingView() {
		if (loadingView != null) {
			loadingView.getChildAt(0).clearAnimation();
			loadingView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rebuilds the toolbar from scratch on each call. With a selection, it adds Download; then
	 * Compare, but only when customSettings allows comparing and CarDataModel already has a
	 * selected log; then Rename.
	 */
	private void setTabItems() {
		toolBar.removeAllButtons();
		Button downloadButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.download_string), ButtonStyle.TEXT);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				downloadLog();
			}
		});
		Button downloadTempButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.compare), ButtonStyle.TEXT);
		downloadTempButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addLog();
			}
		});
		Button nameButton = GlobalFunctions.createButton(getBaseActivity(), getResources().getString(R.string.rename), ButtonStyle.TEXT);
		nameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				renameLog();
			}
		});
		
		if (selectedIndex != -1) {
			toolBar.addButton(downloadButton);
			if (GlobalFunctions.customSettings.CAN_COMPARE_LOGS() && CarDataModel.getSharedInstance().getSelectedLog() != null) {
				toolBar.addButton(downloadTempButton);
			}
			toolBar.addButton(nameButton);
		}
	}
}
