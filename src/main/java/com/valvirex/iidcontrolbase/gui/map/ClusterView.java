/*
 * Hosts a main gauge view and, when one is requested, a fullscreen gauge view, and shows only one
 * of the two at a time. It listens to CarDataModel events to reload a selected gauge's settings,
 * reset and rebuild, end editing, or swap the fullscreen gauge in or out. As a slider delegate, it
 * replaces the main gauge with the one picked in MapGaugeSelectionFragment. A Handler posts
 * UpdateRunnable 100 ms after a refresh request to update both gauges' values. The constructor
 * registers with CarDataModel, and kill has to be called to cancel the pending refresh and
 * unregister.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseDestination;
import com.valvirex.iidcontrolbase.framework.BaseDirection;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeContainerView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeVisualView;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeData;
import com.valvirex.iidcontrolbase.gui.slider.ElementSelectorDelegate;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

public class ClusterView extends LinearLayout implements ElementSelectorDelegate, CarDataListener {

    private final Handler handler = new Handler();
    private final Context ctx;
    private final BaseActivity baseActivity;
    private GaugeView gaugeView;
    private MapGaugeSelectionFragment mapGaugeSelectionFragment;
	private GaugeData gaugeData;
	private boolean isHighSpeed;
	
    /**
     * Updates both gauges and stores the high-speed flag. If another request arrived while it was
     * waiting, it reposts itself once more; otherwise it drops the handler so the next
     * updateLabels starts a new cycle. Example: two updateLabels calls within 100 ms give two
     * runs, then the handler becomes null.
     */
    class UpdateRunnable implements Runnable {
        public boolean highSpeed;
        public void run() {
            if(requestedGaugeView != null) {
                requestedGaugeView.updateValues();
            }

			if(gaugeView != null){
                gaugeView.updateValues();
			}

			if(highSpeed != isHighSpeed){
				isHighSpeed = highSpeed;
			}
            if(needsRefresh == true && updateHandler != null) {
                needsRefresh = false;
                updateHandler.postDelayed(this, 100);
            } else {
                updateHandler = null;
            }
            // getThis is needed because inside this inner class, this refers to the runnable and
            // not to the view being redrawn.
            getThis().invalidate();
		}
	}
	private final UpdateRunnable updateRunnable = new UpdateRunnable();
	
	/**
	 * Null when no refresh cycle is running. updateLabels uses this to decide between posting a
	 * new run and only flagging needsRefresh.
	 */
	private Handler updateHandler = null;
    private boolean needsRefresh = false;

    private GaugeView requestedGaugeView;

    public ClusterView(Context context) {
        super(context);
        ctx = context;
        // The context must be a BaseActivity.
        baseActivity = (BaseActivity) ctx;

        gaugeData = null;
        gaugeView = null;
        requestedGaugeView = null;
        // Gauges are requested before the listener is registered. updateTimer then posts the first
        // refresh, and resetGauge picks the initial gauge data.
        CarDataModel.getSharedInstance().requestGauges(context);
        CarDataModel.getSharedInstance().addListener(this);


        updateTimer();
        resetGauge();
    }

    /**
     * Call this when the view is discarded. Otherwise the model keeps this view as a listener, and
     * a posted refresh may still run.
     */
    public void kill() {
        if(updateHandler != null) {
            updateHandler.removeCallbacks(updateRunnable);
        }
        CarDataModel.getSharedInstance().removeListener(this);
    }

    /**
     * Forces high-speed mode and rebuilds both gauge views from their own GaugeData. The
     * fullscreen view is added after the main one, and changeVisibleViews then shows only one of
     * them.
     */
    public void updateLayout() {
        isHighSpeed = true;
        setOrientation(LinearLayout.VERTICAL);
        removeAllViews();
        updateLabels(isHighSpeed);

        if(gaugeView != null){
            gaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity) getContext(), gaugeView.getGaugeData());
            addView(gaugeView);
        }

        if(requestedGaugeView != null) {
            requestedGaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity) getContext(), requestedGaugeView.getGaugeData());
            addView(requestedGaugeView);
        }

        changeVisibleViews();
    }

    public void updateLabels(boolean highSpeed){
        updateRunnable.highSpeed = highSpeed;

        if(updateHandler == null) {
            needsRefresh = false;
            updateHandler = new Handler();
            updateHandler.postDelayed(updateRunnable, 100);
        } else {
            needsRefresh = true;
        }
	}

    @Override
    public void notifyNewElementSelected(BaseActivity baseActivity, BaseDestination destination, String identifier, int elementIndex) {
        // The "gauge" identifier only works after openMapGaugeSelectionFragment, which sets
        // mapGaugeSelectionFragment. The element index selects from that fragment's list, and the
        // right slider is then closed by swapping in an empty BaseFragment.
        if(identifier.equals("gauge")) {
            GaugeData gaugeData = mapGaugeSelectionFragment.getGaugesList().get(elementIndex);
            removeView(gaugeView);

            gaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity) getContext(), gaugeData);
            addView(gaugeView);

            changeVisibleViews();
            this.baseActivity.switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK);
        } else {
            // For other identifiers, a selection made in either slider only triggers a refresh
            // with the current speed flag.
            switch (destination) {
                case LEFT_SLIDER:
                    updateLabels(isHighSpeed);
                    break;
                case RIGHT_SLIDER:
                    updateLabels(isHighSpeed);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void notifyClose(BaseActivity baseActivity, BaseDestination destination) {
        // Closing a slider replaces its content with an empty fragment, without animation.
        switch (destination) {
            case LEFT_SLIDER:
                baseActivity.switchFragment(new BaseFragment(), BaseDestination.LEFT_SLIDER, BaseDirection.BACK_NO_ANIM);
                break;
            case RIGHT_SLIDER:
                baseActivity.switchFragment(new BaseFragment(), BaseDestination.RIGHT_SLIDER, BaseDirection.BACK_NO_ANIM);
                break;
            default:
                break;
        }
    }

	@Override
	public void notifyCar(CarEvent event) {
		// Looks up the selected id first as a visual view, then as a nested gauge view. If neither
		// matches, the whole interface is rebuilt. Nothing happens while no gauge view is loaded.
		if(event == CarEvent.GAUGE_RELOAD && gaugeView != null) {
			GaugeVisualView gv = gaugeView.viewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
			if(gv == null){
				GaugeView reqView = gaugeView.gaugeViewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
				if (reqView == null) {
					//reset
					loadInterface();
				}
				else {
					reqView.reloadSettings();
				}
			} else {
				gv.reloadSettings();
			}			
		}
		// Reloads the initial gauge from preferences before rebuilding. If that resolves to null,
		// loadInterface only removes the current gauge.
		if(event == CarEvent.GAUGE_RESET) {
			resetGauge();
			loadInterface();
		}
        if(event == CarEvent.GAUGE_END_EDIT && gaugeView != null) {
            gaugeView.setSelected(false);
        }
        if(event == CarEvent.GAUGE_FULLSCREEN_REQUESTED) {
            GaugeData gaugeData = CarDataModel.getSharedInstance().getFullscreenGauge();

            // The old fullscreen view is removed first. A null fullscreen gauge in the model means
            // fullscreen ends, and the main gauge becomes visible again.
            removeView(requestedGaugeView);

            if(gaugeData == null) {
                requestedGaugeView = null;
            } else {
                requestedGaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity) getContext(), gaugeData);
                addView(requestedGaugeView);
            }

            changeVisibleViews();
        }
    }
	
	/**
	 * Clears the current selection, requests the gauges again, and picks the gauge whose id is
	 * stored under "initialGauge" in the "gauge" preferences, using "main" when none is stored.
	 */
	public void resetGauge(){
        CarDataModel.getSharedInstance().setSelectedViewId(null);
        CarDataModel.getSharedInstance().setSelectedGaugeIndex(-1);
        CarDataModel.getSharedInstance().requestGauges(getContext());
		SharedPreferences sp = baseActivity.getApplicationContext().getSharedPreferences("gauge", Context.MODE_PRIVATE);
		
		CarDataModel.getSharedInstance().setRequestedGauge(CarDataModel.getSharedInstance().gaugeForID(sp.getString("initialGauge", "main")));
		GaugeData requestedGauge = CarDataModel.getSharedInstance().getRequestedGauge();
		
		//if requested gauge is the default gauge, reset it to null
		if (requestedGauge != null 
				&& requestedGauge.getId().equalsIgnoreCase("default_gauge"))
			CarDataModel.getSharedInstance().setRequestedGauge(null);
			
		// Null here, either from "default_gauge" or from an id gaugeForID did not match, makes
		// loadInterface show no main gauge.
		gaugeData = CarDataModel.getSharedInstance().getRequestedGauge();
	}
	
	public void openMapGaugeSelectionFragment(){
		
		mapGaugeSelectionFragment = new MapGaugeSelectionFragment();
		mapGaugeSelectionFragment.setClusterViewOwner(getThis());
		mapGaugeSelectionFragment.setSelectedGauge(gaugeView != null ? gaugeView.getGaugeData() : null);
		
		baseActivity.switchFragment(mapGaugeSelectionFragment, BaseDestination.RIGHT_SLIDER, BaseDirection.FORWARD);
	}
	
    /**
     * Order matters: unload, make sure a refresh handler exists, build the gauge, mark the
     * selected part, attach it, and then refresh at once instead of waiting 100 ms.
     */
    public void loadInterface() {
        unloadInterface();

        if(gaugeData != null){
			if(updateHandler == null) {
				updateTimer();
			}

			gaugeData.setHighSpeed(isHighSpeed);
            gaugeView = CarDataModel.getSharedInstance().loadGlobalGaugeView((BaseActivity) getContext(), gaugeData);
			// Marks the selection: a visual view with the selected id wins. If a gauge index is
			// also set, that view is treated as a container and its indexed child is selected.
			// With no such visual view, a nested gauge view with that id is tried.
			GaugeVisualView view = gaugeView.viewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
			if(view == null){
				GaugeView reqView = gaugeView.gaugeViewWithID(CarDataModel.getSharedInstance().getSelectedViewId());
				if (reqView != null) {
					reqView.setSelected(true);
				}
			}
            else{
               if(CarDataModel.getSharedInstance().getSelectedGaugeIndex() != -1){
                  // The cast only holds if a set gauge index always comes with a container view
                  // id. An index past the container's list makes get throw.
                  GaugeContainerView container = (GaugeContainerView)view;
                  GaugeView reqView = container.getGaugeViews().get(CarDataModel.getSharedInstance().getSelectedGaugeIndex());
                  if(reqView != null)
                     reqView.setSelected(true);
               }
               else{
                  view.setSelected(true);
               }
               
            }

            addView(gaugeView);
			gaugeView.didSwitchIn();
            changeVisibleViews();
			
            // updateHandler cannot be null here: unloadInterface can null it, but the check above
            // recreates it. The pending post is removed and the refresh runs immediately on this
            // thread.
            updateHandler.removeCallbacks(updateRunnable);
            updateRunnable.run();
        }

	}
	
	/**
	 * Does nothing while no gauge view is loaded.
	 */
	public void setEditMode(boolean mode){
		if(gaugeView != null) {
			gaugeView.setEditingMode(mode);
		}
	}
	
	/**
	 * Keeps an existing handler and posts another run 100 ms later.
	 */
	private void updateTimer(){
		if(updateHandler == null){
			updateHandler = new Handler();
		}
		
		updateHandler.postDelayed(updateRunnable, 100);
	}
	
	/**
	 * Does nothing when no main gauge is loaded. Otherwise it also stops the refresh cycle, so
	 * loadInterface has to restart it.
	 */
	public void unloadInterface(){
		if(gaugeView != null){
			gaugeView.didSwitchOut();
			removeView(gaugeView);
			gaugeView = null;
			if(updateHandler != null){
				updateHandler.removeCallbacks(updateRunnable);
				updateHandler = null;
			}
		}
	}

    /**
     * A fullscreen gauge, when present, hides the main gauge entirely (GONE); otherwise the main
     * gauge is visible.
     */
    private void changeVisibleViews() {
        int mainGaugeVisibility = View.VISIBLE;
        int fullscreenGaugeVisibility = View.GONE;
        if(requestedGaugeView != null) {
            fullscreenGaugeVisibility = View.VISIBLE;
            mainGaugeVisibility = View.GONE;
        }

        if(gaugeView != null) {
            gaugeView.setVisibility(mainGaugeVisibility);
        }

        if(requestedGaugeView != null) {
            requestedGaugeView.setVisibility(fullscreenGaugeVisibility);
        }
    }
	
	private ClusterView getThis(){
		return this;
	}
}
