/*
 * Shows the live tunes of the shared car data model's tune pack as a list and lets the user toggle
 * which ones are shown, marking each shown row with a checkmark. Tapping a row flips that tune's
 * shown flag unless it is the pack's current or default tune, then rebinds the list. On back, the
 * shown flags are packed into a bit mask by list position, stored as the pack's default config and
 * sent through the protocol model. The fragment registers with the car data model when born, and
 * removes itself and its pending protocol queries when killed.
 */
package com.valvirex.iidcontrolbase.gui.map;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.GapQueryData;
import com.valvirex.iidcontrolbase.data.LiveTune;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.BaseActivity;
import com.valvirex.iidcontrolbase.framework.BaseBackAction;
import com.valvirex.iidcontrolbase.framework.BaseFragment;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ViewStyle;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;
import com.valvirex.iidcontrolbase.model.GapProtocolListener;
import com.valvirex.iidcontrolbase.model.GapProtocolModel;

import java.util.ArrayList;

public class LiveTuningChooserSelectionFragment extends BaseFragment implements GapProtocolListener, CarDataListener {

    /**
     * The adapter's tunePack is also read by the click handler and by backAllowed, so all three
     * work on the same pack and the same tune objects.
     */
    private LiveTuningSelectionAdapter adapter;
    /**
     * Label of the most recently bound row; it is overwritten on every getView call.
     */
    private TextView mainLabel;

    // Reference to the layout
    private ListView table;

    // Checkmark image of the most recently bound row
    private ImageView image;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setBaseActivity((BaseActivity)getActivity());
        setViewName(getResources().getString(R.string.live_tunes_title));

        // Root view
        LinearLayout form = GlobalFunctions.createVerticalLayout(getBaseActivity());
        form.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        table = GlobalFunctions.createListView(getBaseActivity());

        adapter = new LiveTuningSelectionAdapter(getBaseActivity());

        // A height of 0 with weight 1 makes the list take all vertical space left in the form.
        table.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
        ));

        table.setAdapter(adapter);

        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> unused, View view,
                                    int position, long id) {
                // The current and the default tune cannot be hidden.
                LiveTune curTune = (LiveTune) adapter.getItem(position);
                AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed " + curTune.getTuneName());
                // The comparison is by reference, so the guard relies on the pack returning the
                // same instances that its tune list holds.
                if (curTune != adapter.tunePack.getCurrentTune() && curTune != adapter.tunePack.getDefaultTune()) {
                    curTune.setShown(!curTune.isShown());
                }
                if (view.isShown()) {
                    setImageForValue(curTune, image);
                } else {
                    setImageForValue(curTune, image);
                }
                // Rebinding runs getView again for the visible rows, so each checkmark is reset
                // from its tune's current flag.
                adapter.notifyDataSetChanged();
                table.invalidateViews();
            }
        });

        adapter.notifyDataSetChanged();
        table.invalidateViews();

        // Add parts to view hierarchy
        form.addView(table);

        return finalizeFragment(form);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Configuration change for changing between Portrait and Landscape
    }

    @Override
    public void onResume() {
        super.onResume();
        // While the activity is rebooting, the refresh is skipped.
        if (getBaseActivity().isRebooting()) return;
        getView().invalidate();
        getView().requestLayout();
        // Rebinding here makes the rows reflect the pack's flags as they are now, not as they were
        // when the rows were last drawn.
        adapter.notifyDataSetChanged();
        table.invalidateViews();
    }

    @Override
    public void onBeingBorn() {
        super.onBeingBorn();
        // Paired with the removal in onBeingKilled, so the model holds this fragment only while it
        // is alive.
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void onBeingKilled() {
        super.onBeingKilled();
        CarDataModel.getSharedInstance().removeListener(this);
        // Also drops protocol queries registered for this listener, so none of them reports to the
        // fragment after it is gone.
        GapProtocolModel.removeQueriesFromListener(this);
    }

    @Override
    public BaseBackAction onBackPressed() {
        // backAllowed always returns true and sends the config as a side effect, so every back
        // press commits the selection and then switches away.
        if (backAllowed()) {
            return BaseBackAction.SWITCH_EMPTY;
        }
        return BaseBackAction.IGNORE;
    }

    @Override
    public boolean backAllowed() {
        // Encode the shown tunes as a bit mask and send it
        int cfg = 0;
        // Bit i stands for the tune at position i of the pack list. For example, with tunes [A
        // shown, B hidden, C shown], bits 0 and 2 are set, giving cfg = 1 | 4 = 5.
        int i = 0;
        for(LiveTune lt: adapter.tunePack.getPackTunes()) {
            if (lt.isShown()) cfg = cfg | (1 << i);
            ++i;
        }
        adapter.tunePack.setDefaultConfig(cfg);
        // The mask is stored before sending, so the pack passed on already carries the new config.
        GapProtocolModel.sendLiveTunesConfig(adapter.tunePack);
        return true;
    }

    @Override
    public BaseFragment getPreviousFragment() {
        // Returns a fresh instance of this same fragment.
        return new LiveTuningChooserSelectionFragment();
    }

    @Override
    public void notifyListener(GapQueryData command) {

    }

    @Override
    public void notifyCar(CarEvent event) {
    }

    // Adapter for the live tune list
    private class LiveTuningSelectionAdapter extends BaseAdapter {
        private final Context ctx;
        private final ArrayList<LiveTune> elements;
        /**
         * Field initializers run before the constructor body, so tunePack is already set when
         * elements is read from it.
         */
        LiveTunePack tunePack = CarDataModel.getSharedInstance().getTunePack();

        public LiveTuningSelectionAdapter(Context context) {
            ctx = context;
            // elements is the list the pack returns, so row positions match the bit indices used
            // in backAllowed.
            elements = tunePack.getPackTunes();
        }

        public int getCount() {
            return elements.size();
        }

        public Object getItem(int position) {
            return elements.get(position);
        }

        public long getItemId(int position) {
            return 0;
        }

        // Build a row with a checkmark image and a label for each element in the list
        public View getView(int position, View cachedView, ViewGroup parent) {
            // A recycled row already has its full structure, so only a null cachedView leads to
            // building a new row.
            View v = cachedView;
            if (v == null) {
                LinearLayout view = GlobalFunctions.createHorizontalLayout(ctx);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                View filler = GlobalFunctions.createView(ctx, ViewStyle.FILLER);
                filler.setLayoutParams(new LinearLayout.LayoutParams(
                        GlobalFunctions.getDIP(ctx, 5),
                        ViewGroup.LayoutParams.MATCH_PARENT));

                TextView label = GlobalFunctions.createLabel(ctx, "", LabelStyle.STANDARD);
                LinearLayout.LayoutParams pdata = new LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f);
                pdata.setMargins(GlobalFunctions.getDIP(ctx, 5), 0, 0, 0);
                label.setLayoutParams(pdata);

                // The minimum height keeps each row tall enough to tap, even for a short name.
                label.setMinHeight(GlobalFunctions.getDIP(ctx, 55));
                LinearLayout.LayoutParams imdata = new LinearLayout.LayoutParams(GlobalFunctions.getDIP(ctx, 32), GlobalFunctions.getDIP(ctx, 32));
                imdata.setMargins(GlobalFunctions.getDIP(ctx, 6),GlobalFunctions.getDIP(ctx, 6),GlobalFunctions.getDIP(ctx, 6),GlobalFunctions.getDIP(ctx, 6));
                ImageView rowImage = new ImageView(ctx);
                // getView later reads the image as child 1 of this centered wrapper and the label
                // as child 1 of the row, so this add order must stay.
                view.addView(GlobalFunctions.createCenteredView(ctx, rowImage));
                view.addView(label);

                // Decorate with a line view
                v = GlobalFunctions.createTableDecorator(ctx, view);
            }
            // Add a line drawable and background highlighting for this view
            GlobalFunctions.updateLineDecorator(ctx, (LinearLayout) v, position, getCount());

            // Retrieve the row layout inside the decorator
            LinearLayout view = (LinearLayout) ((LinearLayout) v).getChildAt(1);

            // Retrieve and configure the label using the view
            mainLabel = (TextView) view.getChildAt(1);

            // Looked up by position in the pack list, the same order getItem uses.
            LiveTune element = elements.get(position);

            // Retrieve and configure the image using the view
            image = (ImageView)((LinearLayout)view.getChildAt(0)).getChildAt(1);
            // Build the label based on the current value
            mainLabel.setText(String.format("%s", element.getTuneName()));
            // The padding is applied on every bind, for both new and recycled rows.
            mainLabel.setPadding(GlobalFunctions.getDIP(ctx, 10), 0, 0, 0);
            // Also stores this row's image in the image field, which the click handler then uses.
            setImageForValue(element, image);

            return v;
        }
    }

    /**
     * Shown tunes get the checkmark as the image's background. Others have it cleared with null,
     * which is needed because a recycled row may still carry the checkmark from its previous tune.
     */
    private void setImageForValue(LiveTune bool, ImageView image) {
        if (bool.isShown()) {
            image.setBackgroundResource(R.drawable.checkmark);
        }  else {
            image.setBackground(null);
        }
    }

}
