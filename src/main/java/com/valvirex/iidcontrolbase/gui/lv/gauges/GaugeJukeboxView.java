/*
 * Shows a clickable icon for the current live tune pack and keeps it in step with Bluetooth and
 * car events. initialize hides the icon and attaches the click handler. It then shows the icon
 * only if a tuneset file for the pack's ID has content, and registers the view with both shared
 * models. A click is turned into a car event that depends on the pack's download state. Those
 * events and other car events come back through notifyCar, which refreshes the image or the
 * visibility. The icon is hidden when the Bluetooth connection is lost and while a fullscreen
 * gauge is set.
 */
package com.valvirex.iidcontrolbase.gui.lv.gauges;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.valvirex.iidcontrolbase.data.ExtraFileData;
import com.valvirex.iidcontrolbase.data.LiveTunePack;
import com.valvirex.iidcontrolbase.gui.lv.gauges.data.GaugeJukeboxData;
import com.valvirex.iidcontrolbase.model.BluetoothControlModel;
import com.valvirex.iidcontrolbase.model.BluetoothDataListener;
import com.valvirex.iidcontrolbase.model.BluetoothEvent;
import com.valvirex.iidcontrolbase.model.CarDataListener;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

import java.util.Locale;

public class GaugeJukeboxView extends GaugeVisualView implements BluetoothDataListener, CarDataListener {

    private final ImageView jukeboxIcon;

    public GaugeJukeboxView(Context context, GaugeView gaugeView, GaugeJukeboxData gaugeData) {
        super(context, gaugeView, gaugeData);
        this.jukeboxIcon = new ImageView(context);
        this.jukeboxIcon.setTag(gaugeData.getId());
        this.view = this.jukeboxIcon;
        this.addView(this.jukeboxIcon);
    }

    @Override
    public void initialize() {
        this.jukeboxIcon.setVisibility(View.GONE);
        this.jukeboxIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a tune pack the click does nothing.
                LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();
                if (pack == null) { return; }

                // Download state 0 opens tuning only when a current tune exists. State 2 sends the
                // pack-ID event again, which reruns the visibility check in notifyCar. Any other
                // state ignores the click.
                switch (pack.getDownloadState()) {
                    case 0:
                        if (CarDataModel.getSharedInstance().getTunePack().getCurrentTune() == null) { break; }
                        CarDataModel.getSharedInstance().notifyListeners(CarEvent.TUNING_OPENED);
                        break;
                    case 2:
                        CarDataModel.getSharedInstance().notifyListeners(CarEvent.TUNE_PACKID_RECEIVED);
                        break;
                }
            }
        });
        // Visibility is decided before the listeners are registered, so the icon starts hidden
        // unless the tuneset file already has content.
        this.setJukeboxVisibility();
        BluetoothControlModel.getSharedInstance().addListener(this);
        CarDataModel.getSharedInstance().addListener(this);
    }

    @Override
    public void updateValues() {
        this.changeJukeboxImage();
    }

    @Override
    public void notifyBluetooth(BluetoothEvent event) {
        switch (event) {
            case LOST_CONNECTION:
                this.jukeboxIcon.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void notifyCar(CarEvent event) {
        switch (event) {
            case TUNE_PACKID_RECEIVED:
                this.setJukeboxVisibility();
                break;
            case TUNING_END:
                this.changeJukeboxImage();
                break;
            case GAUGE_FULLSCREEN_REQUESTED:
                // When no fullscreen gauge is set, the usual tuneset check decides visibility;
                // otherwise the icon is hidden.
                if (CarDataModel.getSharedInstance().getFullscreenGauge() == null) {
                    this.setJukeboxVisibility();
                } else {
                    this.jukeboxIcon.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void changeJukeboxImage() {
        LiveTunePack pack = CarDataModel.getSharedInstance().getTunePack();
        if (pack == null) { return; }

        Drawable drawable = pack.dynamicImageForCurrentTune(this.getContext());
        // A null drawable keeps the previous image instead of clearing it.
        if (drawable != null) {
            this.jukeboxIcon.setImageDrawable(drawable);
        }
    }

    private void setJukeboxVisibility() {

        // Only show jukebox icon if tunePack with the new format is present
        if (CarDataModel.getSharedInstance().getTunePack() != null) {
            // The file name is the pack ID plus ".xml"; for example, pack 42 gives "42.xml". It is
            // formatted with a fixed locale, so the digits do not change with the device locale.
            ExtraFileData tunesetData = new ExtraFileData(String.format(Locale.CANADA, "%d.xml", CarDataModel.getSharedInstance().getTunePack().getPackID()), "LiveTunes", 1029);
            String tunesetXML = tunesetData.getUTF8();

            // This method only ever shows the icon; hiding is done by the Bluetooth and fullscreen
            // handlers.
            if (!tunesetXML.isEmpty()) {
                changeJukeboxImage();
                this.jukeboxIcon.setVisibility(View.VISIBLE);
            }
        }
    }
}
