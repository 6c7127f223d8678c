package com.valvirex.iidcontrolbase.model;

/**
 * Marks a view that should never take the focus, such as the clear button of a search box.
 * Such views are registered with BaseActivity.addIgnorableView.
 */
public interface IgnoreFocus {
}
