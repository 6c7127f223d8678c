package com.valvirex.iidcontrolbase.gui.lv;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.R;
import com.valvirex.iidcontrolbase.data.FavoriteData;
import com.valvirex.iidcontrolbase.data.ValueData;
import com.valvirex.iidcontrolbase.framework.AppLogging;
import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.gui.custom.DialogButtons;
import com.valvirex.iidcontrolbase.gui.custom.FavoriteEditView;
import com.valvirex.iidcontrolbase.model.CarDataModel;

import java.util.ArrayList;

/**
 * Star at the right of a live value or CCF row: full when the value is in a favorite list. A tap
 * opens the favorite lists (FavoriteEditView), where the value is added to or removed from them.
 */
public class CellFavoriteButton extends ImageView {

    private ValueData value;

    public CellFavoriteButton(Context context) {
        super(context);
        int padding = GlobalFunctions.getDIP(context, 6);
        setPadding(padding, padding, padding, padding);
        setScaleType(ScaleType.FIT_CENTER);
        // Not focusable, so the list row itself still takes row clicks.
        setFocusable(false);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editFavorites();
            }
        });
    }

    /**
     * Shows the favorite state of the value.
     */
    public void setValue(ValueData value) {
        this.value = value;
        refresh();
    }

    private void refresh() {
        boolean favorite = value != null && CarDataModel.getSharedInstance().isValueFavorite(value);
        if (GlobalFunctions.useLightDisplayMode()) {
            setImageResource(favorite ? R.drawable.star_full_light : R.drawable.star_empty_light);
        } else {
            setImageResource(favorite ? R.drawable.star_full : R.drawable.star_empty);
        }
    }

    /**
     * Opens the live value favorite lists for a live value (type bit 0x10), the CCF lists
     * otherwise.
     */
    private void editFavorites() {
        if (value == null) {
            return;
        }
        AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed favorite star of " + value.getName());
        ArrayList<FavoriteData> lists = (value.getValueType() & 0x10) > 0
                ? CarDataModel.getSharedInstance().getCurrentFavoriteFile().getLvFavorites()
                : CarDataModel.getSharedInstance().getCurrentFavoriteFile().getCcfFavorites();
        FavoriteEditView editView = new FavoriteEditView(getContext(), value, lists);
        CustomDialog dialog = new CustomDialog(getContext(), editView, DialogButtons.CONTINUE);
        dialog.setPositiveButton(getResources().getString(R.string.ok_string), view -> {
            AppLogging.log(AppLogging.LOG_GUI, 1, "Pressed OK");
            refresh();
        });
        dialog.create();
    }
}
