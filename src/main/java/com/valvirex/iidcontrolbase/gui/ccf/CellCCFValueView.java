package com.valvirex.iidcontrolbase.gui.ccf;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.StateData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellTableViewRow;

import java.util.Locale;

/**
 * Row content for one CCF value: its name over two lines, the state of the current value and,
 * when a new value is wanted, the state of that value. A screen that wants the name alone calls
 * clearRows after setValue.
 */
public class CellCCFValueView extends CellTableView {

    /**
     * Marks "no value" in the current and wanted value lists.
     */
    private static final int NO_VALUE = -123456;

    /**
     * @param hasTitle whether the value's name heads the lines
     */
    public CellCCFValueView(Context context, boolean hasTitle) {
        super(context, hasTitle);
    }

    /**
     * Shows the given value: its name, then its current state and, when one is wanted, its new
     * state. Only the first element of each value list is shown.
     */
    public void setValue(ValueData value) {
        setPrimaryLabel(value.getName());
        clearRows();

        Integer current = value.getCurrentValue().isEmpty() ? null : value.getCurrentValue().get(0);
        if (current != null && current != NO_VALUE) {
            addRow(new CellTableViewRow(titleText(R.string.car_configs_current_label), stateText(value, current)));
        }

        Integer wanted = value.getWantedValue().isEmpty() ? null : value.getWantedValue().get(0);
        if (wanted != null && wanted != NO_VALUE) {
            addRow(new CellTableViewRow(titleText(R.string.car_configs_new_label), stateText(value, wanted)));
        }
    }

    private Spanned titleText(int resource) {
        return Html.fromHtml(String.format("<font color ='%s'>%s:</font>", GlobalFunctions.colorCodeForText(getContext()), getResources().getString(resource)), Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * The name of the value's state for the given raw value, or the raw value itself when no
     * state covers it.
     */
    private String stateText(ValueData value, int raw) {
        StateData state = value.stateForValue(raw);
        if (state != null && state.getStateName() != null) {
            return state.getStateName();
        }
        return String.format(Locale.CANADA, "%d", raw);
    }
}
