package com.valvirex.iidcontrolbase.gui.lv;

import android.view.View;

import com.valvirex.iidcontrolbase.gui.custom.CustomDialog;

/**
 * Clears the view's reference to this dialog before dismissing it, so the view no longer points at
 * a closed dialog.
 */
class LVDisplayFragment$21$1 implements View.OnClickListener {
  final LVDisplayFragment$21 outer;

  final CustomDialog dialog;
  
  LVDisplayFragment$21$1(LVDisplayFragment$21 outer, CustomDialog dialog) {
    this.outer = outer;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view) {
    ((TriggerValidationView)this.dialog.getCustomView()).setDialogRef(null);
    this.dialog.dismiss();
  }
}
