package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;

import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellSingleView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;

/**
 * Row content for a live value, IO or logged value: its name over its unit and ECU. A favorite
 * list may give the value its own name, shown in place of the value's.
 */
public class CellValueView extends CellSingleView {

    private ValueData data;
    private String customValueName;

    public CellValueView(Context context) {
        super(context, CellViewType.DOUBLE_VERTICAL);
    }

    /**
     * Shows the value; a custom name given for an earlier value is dropped.
     */
    public void setData(ValueData data) {
        this.data = data;
        this.customValueName = null;
        refresh();
    }

    /**
     * Shows this name instead of the value's own; null goes back to the value's name.
     */
    public void setCustomValueName(String name) {
        this.customValueName = name;
        refresh();
    }

    private void refresh() {
        if (data == null) {
            setPrimaryLabel(customValueName == null ? "" : customValueName);
            setSecondaryLabel("");
            return;
        }
        setPrimaryLabel(customValueName != null ? customValueName : data.getDisplayName());

        // Example: "km/h - ECM"; either part is left out when empty.
        String unit = data.getUnit() == null ? "" : data.getUnit().trim();
        String ecu = (data.getParentECU() == null || data.getParentECU().getEcuName() == null) ? "" : data.getParentECU().getEcuName().trim();
        if (!unit.isEmpty() && !ecu.isEmpty()) {
            setSecondaryLabel(unit + " - " + ecu);
        } else {
            setSecondaryLabel(unit.isEmpty() ? ecu : unit);
        }
    }
}
