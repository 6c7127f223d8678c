/*
 * A dialog panel that lets the user toggle whether one value belongs to each favorite list, and
 * add new lists. It shows a fixed-height title label above a list. Row 0 is an add cell with a
 * text field and a "+" image. Rows 1 to n map to favoriteLists index i - 1 and show a full or
 * empty star, depending on whether that list contains the value. Tapping a list row toggles
 * membership, saves the favorites through the shared CarDataModel, refreshes the rows and notifies
 * listeners. The lists object passed in is used in place: new lists are appended to it and its
 * size drives the row count.
 */
package com.valvirex.iidcontrolbase.gui.custom;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.EditTextStyle;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.framework.LabelStyle;
import com.valvirex.iidcontrolbase.framework.ListViewStyle;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellLayout;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellSingleView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellView;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.ArrayList;

public class FavoriteEditView extends LinearLayout {

    /**
     * The caller's own list; it must be non-null because the row count and every lookup read it.
     */
    private ArrayList<FavoriteData> favoriteLists;
    /**
     * The single value whose membership the rows show and toggle; changeFavoriteState calls
     * getValueType on it.
     */
    private ValueData selectedValue;
    private FavoriteEditAdapter adapter;
    private ListView table;

    public FavoriteEditView(Context context, ValueData value, ArrayList<FavoriteData> lists) {
        this(context, null, 0, value, lists);
    }

    private FavoriteEditView(Context context, AttributeSet attrs, int defStyle, ValueData value, ArrayList<FavoriteData> lists) {
        super(context, attrs, defStyle);
        init(value, lists);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        // The height spec is turned into EXACTLY at the same size. The panel then takes all the
        // offered height, and the MATCH_PARENT list fills what remains below the label.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightSpec), MeasureSpec.EXACTLY));
    }

    private void init(ValueData value, ArrayList<FavoriteData> lists) {

        selectedValue = value;
        favoriteLists = lists;

        setOrientation(VERTICAL);

        table = GlobalFunctions.createListView(getContext(), ListViewStyle.DIALOG);
        CheckedTextView label = GlobalFunctions.createLabel(getContext(),
                getResources().getString(R.string.add_favorite_list_title), LabelStyle.STANDARD);
        adapter = new FavoriteEditAdapter(getContext());
        table.setAdapter(adapter);
        table.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 is the add cell, which handles its own taps through its field and image,
                // so every later row is shifted by one against favoriteLists.
                if (i != 0) {
                    FavoriteData data = favoriteLists.get(i - 1);
                    changeFavoriteState(data);
                }
            }
        });

        // The title keeps a fixed 35 dp height, while the list takes the rest.
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, GlobalFunctions.getDIP(getContext(), 35)));
        addView(table, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    }

    private class FavoriteEditAdapter extends BaseAdapter {

        private final Context ctx;

        public FavoriteEditAdapter(Context context) {
            ctx = context;
        }

        @Override
        public int getCount() {
            // One extra row for the add cell. With no lists the count is 1, and only the add cell
            // shows.
            return favoriteLists.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types stop the list from recycling an add cell into a list row or the
            // reverse; without them the cast in getView could fail.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0)
                return 0;
            return 1;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // A new cell's kind is picked from the position. Recycled views arrive matching
                // the type given by getItemViewType.
                if (i == 0) {
                    convertView = new CellView(ctx, new CellFavoriteAddCell(ctx), null, true, ListViewStyle.DIALOG);
                } else {
                    convertView = new CellView(ctx, new CellFavoriteEditCell(ctx), null, true, ListViewStyle.DIALOG);
                }
            }
            CellView cellView = (CellView) convertView;
            // The cell gets its position and the total count, here lists plus one.
            cellView.updateCell(i, getCount());
            if (i != 0) {
                // Only list rows are rebound. The add cell keeps its own text field state across
                // rebinds.
                CellFavoriteEditCell innerCell = (CellFavoriteEditCell) cellView.getInnerView();
                innerCell.setFavorite(favoriteLists.get(i - 1));
            }
            return convertView;
        }
    }

    private class CellFavoriteEditCell extends CellSingleView {
        private final ImageView rightImage;

        public CellFavoriteEditCell(Context context) {
            super(context);
            LinearLayout content = (LinearLayout) this.getContentView();
            rightImage = new ImageView(context);
            // The 36 dp left padding inside the 44 dp box leaves a small area for the star on the
            // right.
            rightImage.setPadding(GlobalFunctions.getDIP(context, 36),
                    GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context, 6),
                    GlobalFunctions.getDIP(context, 6));
            content.addView(rightImage,
                    new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 44),
                            GlobalFunctions.getDIP(context, 44)));
        }

        public void setFavorite(FavoriteData data) {
            primaryLabel.setText(data.getName());
            // The star follows membership of selectedValue, and its light or dark drawable follows
            // the display mode.
            if (data.containsValue(selectedValue)) {
                if (GlobalFunctions.useLightDisplayMode()) {
                    rightImage.setBackgroundResource(R.drawable.star_full_light);
                } else {
                    rightImage.setBackgroundResource(R.drawable.star_full);
                }
            } else {
                if (GlobalFunctions.useLightDisplayMode()) {
                    rightImage.setBackgroundResource(R.drawable.star_empty_light);
                } else {
                    rightImage.setBackgroundResource(R.drawable.star_empty);
                }
            }
        }
    }

    private class CellFavoriteAddCell extends CellLayout {

        EditText textField;
        ImageView rightImage;
        /**
         * Set by the watcher and drives whether the "+" image shows.
         */
        private boolean hasText = false;

        public CellFavoriteAddCell(Context context) {
            super(context);
            // Create button with edittext
            textField = GlobalFunctions.createEditText(context,
                    context.getResources().getString(R.string.live_value_favorite_add_title), EditTextStyle.Dialog);
            textField.addTextChangedListener(new ReferencialTextWatcher(textField));
            textField.setPadding(GlobalFunctions.getDIP(context, 20), 0, 0, 0);
            LinearLayout contents = GlobalFunctions.createHorizontalLayout(context);

            rightImage = new ImageView(context);
            // The "+" stays hidden until the field has text, so an empty name cannot be submitted
            // by tapping it.
            rightImage.setVisibility(View.GONE);
            rightImage.setBackground(
                    GlobalFunctions.createImageForTitle(context, "+", 32,
                            GlobalFunctions.colorForAttribute(context, R.attr.color_button_positive_idle)));
            rightImage.setPadding(GlobalFunctions.getDIP(context, 36),
                    GlobalFunctions.getDIP(context, 6), GlobalFunctions.getDIP(context, 6),
                    GlobalFunctions.getDIP(context, 6));
            rightImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The new list takes the typed text as its name and starts with no values; it
                    // is not given selectedValue.
                    FavoriteData data = new FavoriteData();
                    data.setName(textField.getText().toString());
                    AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed new favorite with name " + data.getName());
                    // Appending to the shared list adds one row, at position size.
                    favoriteLists.add(data);
                    // Clearing the field fires afterTextChanged, which hides the "+" image again.
                    textField.setText("");
                    CarDataModel.getSharedInstance().saveFavoriteFile();
                    // Saving comes before the refresh, so the file already holds the new list when
                    // the rows redraw.
                    adapter.notifyDataSetChanged();
                    // invalidateViews also redraws rows whose views the adapter did not rebuild.
                    table.invalidateViews();
                }
            });
            contents.addView(textField, new LinearLayout.LayoutParams(0, GlobalFunctions.getDIP(context, 44), 1));

            contents.addView(rightImage,
                    new LinearLayout.LayoutParams(GlobalFunctions.getDIP(context, 44),
                            GlobalFunctions.getDIP(context, 44)));
            setContentView(contents);
        }

        private class ReferencialTextWatcher implements TextWatcher {

            View referencedView;

            public ReferencialTextWatcher(View view) {
                referencedView = view;
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text counts, including spaces only.
                hasText = editable.toString().length() > 0;
                rightImage.setVisibility(hasText ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Toggles the value's membership in one list, saves, refreshes the rows and broadcasts a
     * selection change.
     */
    private void changeFavoriteState(FavoriteData data) {
        if (data.containsValue(selectedValue)) {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Remove Favorite " + data.getName());
            data.removeValue(selectedValue);
        } else {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed Add Favorite " + data.getName());
            data.addValue(selectedValue);
        }
        // The file is saved on each toggle, not when the dialog closes.
        CarDataModel.getSharedInstance().saveFavoriteFile();
        adapter.notifyDataSetChanged();
        CarEvent event;
        // Bit 0x10 of the value type picks the event. A type of 0x12 has it set and sends
        // LV_SELECTION_CHANGED, while 0x02 does not and sends CCF_SELECTION_CHANGED.
        if ((selectedValue.getValueType() & 0x10) > 0) {
            event = CarEvent.LV_SELECTION_CHANGED;
        } else {
            event = CarEvent.CCF_SELECTION_CHANGED;
        }
        CarDataModel.getSharedInstance().notifyListeners(event);
    }
}
