package com.valvirex.iidcontrolbase.gui.lv;

import android.view.View;

import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;
import com.valvirex.iidcontrolbase.model.CarDataModel;
import com.valvirex.iidcontrolbase.model.CarEvent;

class LVDisplayFragment$21$2 implements View.OnClickListener {
  final LVDisplayFragment$21 outer;

  final CustomDialog dialog;
  
  LVDisplayFragment$21$2(LVDisplayFragment$21 outer, CustomDialog dialog) {
    this.outer = outer;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view) {
    // XOR with true flips the trigger flag; it must change before TRIGGER_CHANGED goes out so
    // listeners read the new state.
    CarDataModel.getSharedInstance().setTriggerOn(CarDataModel.getSharedInstance().isTriggerOn() ^ true);
    if (!CarDataModel.getSharedInstance().isLogging())
      LVDisplayFragment.access$1700(this.outer.this$0); 
    LVDisplayFragment.access$1802(this.outer.this$0, true);
    CarDataModel.getSharedInstance().notifyCarDelegate(CarEvent.TRIGGER_CHANGED);
    // The icon is refreshed after the notify, so it matches the flipped flag.
    this.outer.this$0.setTriggerButtonIcon();
    ((TriggerValidationView)this.dialog.getCustomView()).setDialogRef(null);
    this.dialog.dismiss();
  }
}
