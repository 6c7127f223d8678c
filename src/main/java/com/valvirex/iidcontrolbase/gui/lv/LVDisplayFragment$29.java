package com.valvirex.iidcontrolbase.gui.lv;

import android.animation.Animator;

import com.valvirex.iidcontrolbase.R;

class LVDisplayFragment$29 implements Animator.AnimatorListener {
  final LVDisplayFragment fragment;

  LVDisplayFragment$29(LVDisplayFragment fragment) {
    this.fragment = fragment;
  }
  
  @Override
  public void onAnimationCancel(Animator animator) {}
  
  @Override
  public void onAnimationEnd(Animator animator) {
    // isSideBarVisible is read when the animation ends, so the arrow and bar follow its value at
    // that moment.
    if (this.fragment.isSideBarVisible) {
      this.fragment.showSideBarButton.setBackgroundResource(R.drawable.map_arrow_right);
      // 4 is View.INVISIBLE, which keeps the bar's layout space. 0 below is View.VISIBLE.
      this.fragment.rightBar.setVisibility(4);
      return;
    } 
    this.fragment.showSideBarButton.setBackgroundResource(R.drawable.map_arrow_left);
    this.fragment.rightBar.setVisibility(0);
  }
  
  @Override
  public void onAnimationRepeat(Animator animator) {}
  
  @Override
  public void onAnimationStart(Animator animator) {}
}
