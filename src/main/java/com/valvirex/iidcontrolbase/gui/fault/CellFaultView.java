package com.valvirex.iidcontrolbase.gui.fault;

import android.content.Context;
import android.view.View;

import com.valvirex.iidcontrolbase.data.EcuData;
import com.valvirex.iidcontrolbase.data.FaultData;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellSingleView;
import com.valvirex.iidcontrolbase.gui.custom.cells.CellViewType;
import com.valvirex.iidcontrolbase.model.CarDataModel;

/**
 * Row content for one fault: the formatted fault name (code, name, sub-name and status byte) over
 * a smaller line with the date and the distance the fault was recorded at. The smaller line is
 * hidden when the fault has neither.
 */
public class CellFaultView extends CellSingleView {

    public CellFaultView(Context context) {
        super(context, CellViewType.DOUBLE_VERTICAL);
    }

    /**
     * Shows the given fault. The fault screens pass the ECU the fault was read from as well; the
     * row shows the fault alone, since its group or screen already names the ECU.
     */
    public void setFault(FaultData fault, EcuData ecu) {
        setPrimaryLabel(fault.getFormattedFaultName());

        // -1 means the date or the distance is unknown, as in the fault report.
        StringBuilder details = new StringBuilder();
        if (fault.getFaultDate() != -1) {
            details.append(fault.faultDateAsString());
        }
        if (fault.getFaultKM() != -1) {
            if (details.length() > 0) {
                details.append(" - ");
            }
            details.append(CarDataModel.getSharedInstance().convertK(fault.getFaultKM()));
        }
        setSecondaryLabel(details.toString());
        secondaryLabel.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
