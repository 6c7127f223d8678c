/*
 * Shows one gauge, looked up by the id "slider", across the full width of a vertical layout on a
 * full-screen view. onCreateView has the shared car data model request gauges before it loads the
 * gauge view. Web notifications are received and ignored, and back returns SWITCH_EMPTY without
 * switching fragments.
 */
package com.valvirex.iidcontrolbase.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.valvirex.iidcontrolbase.data.WebRequestData;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.lv.gauges.GaugeView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.WebDataListener;

public class TestFragment extends BaseFragment implements WebDataListener {

    @Override
    public void notifyWeb(WebRequestData _data) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setBaseActivity((BaseActivity) getActivity());
        setFullScreen(true);
        getBaseActivity().goFullscreen(true);
        getBaseActivity().bottomOnScreen(true);

        // Gauges are requested from the model before gaugeForID looks one up below; keep that
        // order.
        CarDataModel.getSharedInstance().requestGauges(getBaseActivity());

        GaugeView gaugeView  = CarDataModel.getSharedInstance().loadGlobalGaugeView(getBaseActivity(), CarDataModel.getSharedInstance().gaugeForID("slider"));

        LinearLayout linearLayout = GlobalFunctions.createVerticalLayout(getActivity());
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT height lets the gauge choose its own height while spanning the full width.
        linearLayout.addView(gaugeView, params);

        return super.finalizeFragment(linearLayout);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public BaseBackAction onBackPressed() {
        // Unlike the settings screen, no fragment switch happens before SWITCH_EMPTY is returned.
        return BaseBackAction.SWITCH_EMPTY;
    }

    @Override
    public TestFragment getThis() {
        return this;
    }
}
